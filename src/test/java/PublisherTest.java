import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 12: the publisher's menu and the player's name on the main menu (through the MenuState
// stand-in). A fixed language is used without asking.
public class PublisherTest {
    @Test
    public void thePlayersNameOpensThePublishersMenu() throws Exception {
        Phone.start("Player-Name: Ann\nFixed-Language: fr\n");
        Phone.at(128);
        Phone.press(Phone.FIRE);
        // With a fixed language, page 135 takes the place of the language page 26 after the
        // splash.
        Phone.at(135);
        assertEquals("the fixed language, not asked for", "fr", KeyInput.getLanguageCode());
        Phone.press(Phone.FIRE, 1, 130);
        Phone.press(Phone.FIRE, 1, 14);
        Phone.press(Phone.FIRE, 1, 0);
        // Item 0 shows the name from the properties.
        assertEquals("Ann", Phone.lines(Phone.form(), 0)[0]);
        Phone.choose(0, 137);
        Phone.press(Phone.SOFT_RIGHT, 1, 0);
    }
}

/*
 * Changes the sound level and the language on the options page, checks that the music layer
 * follows the sound, builds a second GameScene to see that both settings were saved, and resets
 * the progress to clear a campaign under way.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 9: sound on and off, the language, and resetting the progress; the settings are kept.
public class OptionsTest {
    @Test
    public void soundLanguageAndResetAreAppliedAndKept() throws Exception {
        Phone.startToMainMenu(null);
        assertEquals("the menu music plays", 65545, GameScene.lastLayer);
        Phone.choose(4, 8);
        assertEquals("sound on at the start is the loudest", 3, Phone.form().getChoiceIndex(1));
        // Three LEFT presses take the level from 3 to 0; two RIGHT presses later bring it to 2,
        // the level that survives the restart.
        Phone.press(Phone.LEFT, 3, 8);
        assertEquals(0, KeyInput.getSoundLevel());
        Phone.press(Phone.SOFT_RIGHT, 1, 0);
        assertEquals("no music with the sound off", -1, GameScene.lastLayer);
        Phone.choose(4, 8);
        Phone.press(Phone.RIGHT, 2, 8);
        Phone.press(Phone.SOFT_RIGHT, 1, 0);
        assertEquals(65545, GameScene.lastLayer);

        Phone.choose(4, 8);
        Phone.choose(4, 34);
        Phone.choose(1, 8);
        assertEquals("fr", KeyInput.getLanguageCode());
        assertEquals("Son", Phone.lines(Phone.form(), 1)[0]);
        Phone.press(Phone.SOFT_RIGHT, 1, 0);
        // A fresh scene loads the stored settings, and language entry 1 is the French one chosen
        // above.
        GameScene restarted = new GameScene(Phone.game, null, null, null);
        assertEquals("the language is kept", 1, Phone.getInt(restarted, "savedLanguage"));
        assertEquals("the sound is kept", 2, KeyInput.getSoundLevel());

        // a campaign under way is forgotten when the progress is reset
        Phone.choose(1, 3);
        Phone.choose(0, 5);
        Phone.choose(0, 4);
        Phone.press(Phone.SOFT_RIGHT, 2, 3);
        // After backing out of a started campaign, the page shows text 97; once the progress is
        // reset, it shows text 98 instead.
        assertEquals(KeyInput.getText(97), Phone.lines(Phone.form(), 0)[0]);
        Phone.press(Phone.SOFT_RIGHT, 1, 0);
        Phone.choose(4, 8);
        Phone.choose(3, 12);
        Phone.choose(1, 8);
        Phone.press(Phone.SOFT_RIGHT, 1, 0);
        Phone.choose(1, 3);
        assertEquals(KeyInput.getText(98), Phone.lines(Phone.form(), 0)[0]);
    }
}

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// Starts the real MIDlet headless in MicroEmulator (once per test JVM) and drives it with keys.
final class Phone {
    /**
     * Digit keys use their character codes: '2' is 50, '4' 52, '5' 53, '6' 54 and '8' 56. The soft
     * keys use -6 and -7.
     */
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Set once by start and shared by all helpers.
     */
    static DCJack game;

    // app properties are "Name: value" lines, as in a JAD
    static void start(String appProperties) throws Exception {
        // An in-memory record store means each JVM starts with no saved data.
        String[] args = {"--appclassloader", "system", "--logCallLocation", "false", "--rms", "memory", "DCJackMIDlet"};
        if (appProperties != null) {
            File jad = File.createTempFile("dcjack", ".jad");
            FileWriter out = new FileWriter(jad);
            // MIDlet-Name, MIDlet-Version and MIDlet-Vendor are required JAD attributes. The
            // caller's lines follow them.
            out.write("MIDlet-Name: DC Jack\nMIDlet-Version: 1.0\nMIDlet-Vendor: DC Jack\n" + appProperties);
            out.close();
            args = new String[]{"--appclassloader", "system", "--logCallLocation", "false", "--rms", "memory",
                    "--propertiesjad", jad.getPath(), "DCJackMIDlet"};
        }
        // The engine is ready only once it exists and reports initialized, so the helper polls for
        // that before taking the instance.
        org.microemu.app.Headless.main(args);
        waitFor("the game starts", new Condition() {
            public boolean holds() {
                // The null check must come first, because there is no instance to read until the
                // MIDlet creates one.
                return Engine.getInstance() != null && (Boolean) get(Engine.getInstance(), "initialized");
            }
        });
        game = (DCJack) Engine.getInstance();
    }

    // from the splash to the main menu, choosing the first language and sound on
    static void startToMainMenu(String appProperties) throws Exception {
        start(appProperties);
        // Each press of 5 moves one page on: 128, then 26, 130 and 14, and finally the main menu
        // at 0.
        at(128);
        press(FIRE);
        at(26);
        press(FIRE);
        at(130);
        press(FIRE);
        at(14);
        press(FIRE);
        at(0);
    }

    // from the main menu to a match against the computer on the first level, on a side
    static void versusMatch(int side) throws Exception {
        choose(1, 3);
        choose(2, 5);
        choose(side, 4);
        press(FIRE);
        press(FIRE, 1, 25);
        press(FIRE, 1, 129);
    }

    // ends the match at once with its own debug keys (1: the first side wins, 3: the second),
    // gives the first side a bonus, and leaves the results and the end screen
    static void endMatch(final int key, final int bonus) throws Exception {
        // Must start on match page 129. The loop ends as soon as the game leaves that page.
        at(129);
        set(match(), "debugKeys", Boolean.TRUE);
        play(new Condition() {
            public boolean holds() throws Exception {
                if (state() == 3)
                    press(key);
                if (state() == 12) {
                    set(match(), "bonusOne", new Integer(bonus));
                    press(FIRE);
                }
                if (state() == 13)
                    press(SOFT_RIGHT);
                // Each pass presses only for the state it finds, so a state can be met several
                // times before the page changes.
                return page() != 129;
            }
        });
    }

    static GameScene view() {
        return (GameScene) get(game, "view");
    }

    static RaceScreen match() {
        return (RaceScreen) get(view(), "match");
    }

    static int page() {
        return (Integer) get(game, "currentPage");
    }

    static FormList form() {
        return (FormList) get(game, "activePage");
    }

    // waits until the game shows page id, settled
    static void at(final int id) throws Exception {
        waitFor("page " + id, new Condition() {
            public boolean holds() {
                // "Settled" means no page switch is pending, input isn't blocked and the view's
                // state equals the page. Pages below 128 also need a form list.
                return page() == id && (Integer) get(game, "pendingPage") == -1 && !(Boolean) get(game, "blocked")
                        && getInt(view(), "currentState") == id && (id >= 128 || form() != null);
            }
        });
    }

    // the lines item index of the current page shows, null when hidden
    static String[] lines(FormList form, int index) {
        // The index must be within the page's items.
        return ((String[][]) get(form, "itemLines"))[index];
    }

    static void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        // The 80 ms pause lets the game handle one key before the next arrives.
        Thread.sleep(80);
    }

    // presses key n times, then waits for page id
    static void press(int key, int n, int id) throws Exception {
        for (int i = 0; i < n; i++)
            press(key);
        at(id);
    }

    /**
     * The key stays down until the condition holds, within waitFor's 60-second limit.
     */
    static void hold(int key, Condition until) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        waitFor("while holding " + key, until);
        display.keyReleased(key);
    }

    // selects item index of the current menu page (focus starts at the first shown item)
    static void choose(int index, int id) throws Exception {
        // Index must be a shown item: focus skips hidden ones, so it could never equal a hidden
        // index.
        waitFor("a focused item", new Condition() {
            public boolean holds() {
                return form().focusIndex >= 0;
            }
        });
        while (form().focusIndex != index)
            press(form().focusIndex < index ? DOWN : UP);
        press(FIRE);
        at(id);
    }

    static int state() {
        return getInt(match(), "state");
    }

    // plays the match as a player would until the condition holds: dismisses the hints,
    // steps up with 5, holds 5 to charge the power that lands the ball short of the jack, as
    // the computer's rolling throws do, and sets the direction at the centre
    static void play(Condition until) throws Exception {
        // A whole play gets five minutes, against sixty seconds for waitFor.
        long end = System.currentTimeMillis() + 300000;
        while (!until.holds()) {
            assertTrue("timed out playing", System.currentTimeMillis() < end);
            final RaceScreen match = match();
            // The meter is read before the branches, for the direction check below.
            int meter = getInt(match, "meterValue");
            // Away from page 129 the loop only waits.
            if (page() != 129) {
                Thread.sleep(20);
            } else if ((Boolean) get(match, "tutorialMode") && getInt(match, "tutorialStep") != 0) {
                // A hint is dismissed only after its timer passes 1000, so that press isn't lost.
                if (getInt(match, "tutorialTimer") > 1000)
                    press(FIRE);
            } else if (state() == 3 && getInt(match, "aimAction") != 5) {
                // In state 3, 5 is pressed until aimAction reads 5.
                press(FIRE);
            } else if (state() == 8 && !(Boolean) get(match, "charging")) {
                // Charging starts only when not already charging. The key is released at the
                // target power, or if the state moves on.
                final int power = power(match);
                hold(FIRE, new Condition() {
                    public boolean holds() {
                        return getInt(match, "meterValue") >= power || state() != 8;
                    }
                });
            } else if (state() == 9 && getInt(match, "directionLocked") < 0
                    && Math.abs((meter > 10000 ? 20000 - meter : meter) - 5000) < 700) {
                // The meter is folded at 10000: a value v above 10000 counts as 20000 - v, so
                // 13000 reads as 7000. 5 is pressed within 700 of 5000, that is at 4300 to 5700 or
                // 14300 to 15700.
                press(FIRE);
            }
            Thread.sleep(10);
        }
    }

    // the power meter value whose throw lands at 73% of the way to the jack
    private static int power(RaceScreen match) {
        // For example, with the jack at 60000 and start - 2 * spacing = 0, spacing 5 gives 43800 *
        // 10000 / 30000 = 14600. The result is never below 1500.
        int level = getInt(match, "level");
        int start = ((int[]) get(match, "markerStart"))[level];
        int spacing = ((int[]) get(match, "markerSpacing"))[level];
        int jack = ((int[]) get(match, "posX"))[getInt(match, "jackIndex")];
        return Math.max(1500, (73 * jack / 100 - (start - 2 * spacing) * 1000) * 10000 / (6 * spacing * 1000));
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Each wait fails after sixty seconds and names what it waited for.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static Object get(Object target, String name) {
        try {
            // A Class target reads a static field.
            Field field = find(target instanceof Class ? (Class) target : target.getClass(), name);
            return field.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            // Reflection errors are rethrown unchecked, so a wrong field name fails the test at
            // once.
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            find(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // calls a method of the game's own, as the game calls it
    static Object call(Object target, String name, Class[] types, Object[] args) {
        try {
            // Only methods declared on the target's own class are found, not inherited ones,
            // unlike find.
            java.lang.reflect.Method method = target.getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(Object target, String name) {
        return (Integer) get(target, name);
    }

    private static Field find(Class type, String name) throws NoSuchFieldException {
        // The walk goes up through the superclasses, so fields declared in a parent are found.
        for (Class c = type; c != null; c = c.getSuperclass())
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        throw new NoSuchFieldException(name);
    }
}

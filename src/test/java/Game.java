import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs TankRacer in MicroEmulator with no window, gives it keys and commands through the host and
 * reads the game's fields. The game's classes live in MicroEmulator's class loader, so they are
 * reached by reflection.
 */
final class Game {
    /**
     * Arrow and centre keys go in as these negative codes; digit keys go in as their character
     * codes, see type.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * Values of the game's state field; other states appear as bare numbers in the tests.
     */
    static final int RACE = 1, RACE_RESULTS = 20, PLAYER_PLACE = 21, CUP_RESULTS = 23, MENU = 90, TEXT_PAGE = 91;

    /**
     * The host is started only once per JVM; restarts go through launch instead.
     */
    private static boolean started;
    static Object canvas;

    /** Starts the MIDlet once per JVM and waits for the main menu. */
    static synchronized void start() {
        if (!started) {
            // Set before the host starts, so AWT opens no window.
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"TankRacer"});
            started = true;
            attach();
            // Either screen is accepted as the first one shown.
            awaitState(MENU, TEXT_PAGE);
        }
    }

    /** Ends the MIDlet and starts it again in the same host, keeping the record store. */
    static void restart() {
        launch();
        awaitState(MENU, TEXT_PAGE);
    }

    /** Starts the MIDlet again and returns as soon as its canvas exists. */
    static void launch() {
        start();
        // Only the game is destroyed; after a quit the host's current MIDlet may be another one.
        if (running()) {
            try {
                MIDletBridge.getMIDletAccess().destroyApp(true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    /** Whether the host's current MIDlet is the game. */
    static boolean running() {
        return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("TankRacer");
    }

    private static void attach() {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // The old canvas stays in canvas until the new MIDlet has made its own, so only a
            // different object counts; 20 s at most.
            Object game = running() ? get(MIDletBridge.getCurrentMIDlet(), "game") : null;
            if (game != null && game != canvas) {
                canvas = game;
                return;
            }
            sleep(10);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** The main menu, restarting the game when a test left it elsewhere. */
    static void mainMenu() {
        start();
        // The game counts as ready only idle on the main list with mode 1; anything else restarts
        // it, keeping the record store.
        if (!running() || state() != MENU || (Integer) get("listId") != 0 || (Integer) get("mode") != 1) restart();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then lets the game run two frames. */
    static void key(int code) {
        // The 60 ms hold lets the game see the key down; the 200 ms after lets it act before the
        // next check.
        display().keyPressed(code);
        sleep(60);
        display().keyReleased(code);
        sleep(200);
    }

    /** Chooses the command the screen shows with this label, as a soft key press does. */
    static void command(String label) {
        // Commands may be added just after a state change, so the lookup retries for 2 s.
        long end = System.currentTimeMillis() + 2000;
        do {
            Displayable current = display().getCurrent();
            // getCommands is reached by name, as MIDP's Displayable has no public method for it.
            for (Object c : (Vector<?>) call(current, "getCommands")) {
                Command command = (Command) c;
                if (command.getLabel().equals(label)) {
                    display().commandAction(command, current);
                    sleep(250);
                    return;
                }
            }
            sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no command " + label + " in state " + state());
    }

    static int state() {
        return (Integer) get("state");
    }

    static void awaitState(int... states) {
        // Waits up to 30 s for any one of the given states.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            int s = state();
            for (int wanted : states) if (s == wanted) return;
            sleep(20);
        }
        throw new AssertionError("state stayed " + state());
    }

    /** Types digits, as a player does on the keypad. */
    static void type(String digits) {
        // A char widens to its code, so '2' is sent as 50.
        for (char c : digits.toCharArray()) key(c);
    }

    /** From the main menu: a new game, its first tank picked, up to cup select. */
    static void toCupSelect() {
        choose(0);
        awaitState(10);
        key(FIRE);
        awaitState(12);
    }

    /** From the main menu: a new game with the first tank and the given cup, up to its first race. */
    static void startCup(int cup) {
        toCupSelect();
        // Cup select opens on cup 0, so cup RIGHT presses reach the wanted cup.
        for (int i = 0; i < cup; i++) key(RIGHT);
        key(FIRE);
        awaitState(RACE);
    }

    /** In a race: lets it run, then finishes it with the code 2 9 0 9 typed in the pause menu. */
    static void finishByCode() {
        // 3 s lets the race run before it is paused.
        sleep(3000);
        command(commandLabel(2));
        awaitState(MENU);
        type("2909");
        // Label 12 resumes; with the code typed the race ends at once.
        choose(12);
        awaitState(RACE_RESULTS);
    }

    static String commandLabel(int index) {
        return ((String[]) get("commandLabels"))[index];
    }

    static String message(int index) {
        return ((String[]) get("messages"))[index];
    }

    static String[] menuItems() {
        return (String[]) get("items");
    }

    static String menuText(int index) {
        return ((String[]) get("menuTexts"))[index];
    }

    /** Moves the menu cursor to the entry with this menu.bin label and chooses it. */
    static void choose(int label) {
        String wanted = menuText(label);
        // At most ten DOWN presses; FIRE then chooses whatever is selected, even if the label was
        // not reached.
        for (int i = 0; i < 10 && !menuItems()[(Integer) get("selected")].equals(wanted); i++) key(DOWN);
        key(FIRE);
    }

    static Object get(String field) {
        return get(canvas, field);
    }

    static Object get(Object target, String field) {
        try {
            // A Class target reads a static field; Field.get ignores its argument for statics.
            return field(target instanceof Class ? (Class<?>) target : target.getClass(), field).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String field, Object value) {
        try {
            field(target instanceof Class ? (Class<?>) target : target.getClass(), field).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField sees one class only, so the superclasses are searched too.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method of the game, matching it by name and argument count. */
    static Object call(Object target, String name, Object... args) {
        Class<?> start = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = start; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method found with this name and argument count is called; same-count
                // overloads are not told apart.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        // A null receiver calls a static method.
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Unwraps the game's own exception so the failure shows it.
                        throw new AssertionError(e.getCause());
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /**
     * A second RaceCanvas of the running MIDlet whose thread is never started, with its font and
     * texts loaded by its own first loading step, for the rules tests. The running game is left
     * in the main menu meanwhile, as the two share the game's static tables.
     */
    static Object quietCanvas() {
        mainMenu();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        try {
            // The first public constructor, called with the MIDlet and its display.
            java.lang.reflect.Constructor<?> make = canvas.getClass().getConstructors()[0];
            Object quiet = make.newInstance(midlet, get(midlet, "display"));
            call(quiet, "loadNextAsset");
            return quiet;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A class of the game, from the host's MIDlet class loader. */
    static Class<?> gameClass(String name) {
        try {
            return Class.forName(name, true, canvas.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Drives the player's tank as a player would, holding LEFT or RIGHT to turn toward the middle
     * of the checkpoint line ahead, until the race is over for it.
     */
    static void drive() {
        drive(120000);
    }

    /** Drives for at most the given time. */
    static void drive(long millis) {
        Object car = get("playerCar");
        Class<?> race = canvas.getClass();
        int[] x1 = (int[]) get(race, "checkpointX1"), y1 = (int[]) get(race, "checkpointY1");
        int[] x2 = (int[]) get(race, "checkpointX2"), y2 = (int[]) get(race, "checkpointY2");
        int[] sin = (int[]) get(gameClass("Kart"), "sinTable"), cos = (int[]) get(gameClass("Kart"), "cosTable");
        int held = 0;
        long end = System.currentTimeMillis() + millis;
        do {
            if (state() != RACE) break;
            int count = (Integer) get("checkpointCount");
            // segment is the checkpoint last passed, so the target is the one after, wrapping past
            // the last.
            int next = ((Integer) get(car, "segment") + 1) % count;
            int dx = 0, dy = 0;
            // Aims at the next checkpoint unless it is within 480 by |dx| + |dy|, then at the one
            // after: 300 across and 100 down give 400, so the tank aims past it.
            for (int ahead = 0; ahead < 2; ahead++, next = (next + 1) % count) {
                dx = (x1[next] + x2[next]) / 2 - (Integer) get(car, "posX");
                dy = (y1[next] + y2[next]) / 2 - (Integer) get(car, "posY");
                if (Math.abs(dx) + Math.abs(dy) > 480) break;
            }
            int heading = (Integer) get(car, "heading");
            // The target offset turned by the tank's heading; the sign of the angle picks the key,
            // and within 0.25 rad of straight none is held.
            double turn = Math.atan2((double) cos[heading] * dy + (double) sin[heading] * dx,
                    (double) cos[heading] * dx - (double) sin[heading] * dy);
            int want = turn > 0.25 ? RIGHT : turn < -0.25 ? LEFT : 0;
            // Keys change only when the wanted turn changes, so a key stays held across polls.
            if (want != held) {
                if (held != 0) display().keyReleased(held);
                if (want != 0) display().keyPressed(want);
                held = want;
            }
            sleep(40);
        } while (System.currentTimeMillis() < end);
        // Releases a held key so none carries into the next test.
        if (held != 0) display().keyReleased(held);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}

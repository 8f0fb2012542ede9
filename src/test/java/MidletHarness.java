/*
 * Runs the game inside MicroEmulator's headless device for JUnit tests and gives them reflective
 * access to it. start loads GameMIDlet from target/classes in a strict class loader. Every later
 * lookup goes through that loader, so type, get, set and call see the running game's own static
 * state, not copies on the test's class path. Tests press keys through press, which calls
 * TransitionCanvas's key handlers and waits a set number of frames. They keep in step with the
 * game loop by polling frame counts and fields with await, and stop asks the loop to end and waits
 * for the emulator to release the MIDlet.
 */
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/** Starts GameMIDlet under MicroEmulator's headless device, each start in a class loader of its
 *  own (so the game's static state is new), and drives it through TransitionCanvas: keys go to
 *  its key handlers, and fields are read by reflection.
 */
public final class MidletHarness {
    /**
     * Key codes passed straight to the canvas's key handlers; number keys are passed as their
     * character codes, such as '0'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    public final MIDlet midlet;
    private final ClassLoader loader;
    /**
     * Taken from MIDletBridge when the harness is built, so it is the store the game uses in this
     * run, including one passed to start.
     */
    private final RecordStoreManager store;

    private MidletHarness(MIDlet midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
        this.store = MIDletBridge.getRecordStoreManager();
    }

    /** Starts the game with an empty record store. */
    public static MidletHarness start() {
        return start(null);
    }

    /** Starts the game; `store` (from an earlier run's recordStore()) keeps its save data. */
    public static MidletHarness start(RecordStoreManager store) {
        Logger.setLocationEnabled(false);
        // Noted so that the MIDlet current before the launch is not mistaken for the new game.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--appclasspath", new File("target/classes").getAbsolutePath(), "--appclassloader", "strict", "GameMIDlet"});
        if (store != null) {
            // Save data is first read when the splash ends, long after this.
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
        }
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || midlet == before || !midlet.getClass().getName().equals("GameMIDlet")) {
            fail("GameMIDlet did not start");
        }
        return new MidletHarness(midlet);
    }

    public RecordStoreManager recordStore() {
        return store;
    }

    /** The game's save record as it stands in the record store. */
    public byte[] savedData() {
        try {
            // Opens without creating, so a run that never saved fails here, with the store's
            // exception wrapped in an AssertionError.
            RecordStore records = store.openRecordStore("save", false);
            byte[] data = records.getRecord(1);
            records.closeRecordStore();
            return data;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public Class<?> type(String name) {
        try {
            // Loading through the game's loader gives the class whose statics the running game
            // uses.
            return loader.loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // getDeclaredField sees one class only, so the search climbs the superclass chain;
        // setAccessible opens private fields.
        for (; c != null; c = c.getSuperclass()) {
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

    /** A field of `target`, or a static one when `target` is a class name. */
    public Object get(Object target, String name) {
        try {
            if (target instanceof String) {
                // A null receiver reads a static field.
                return field(type((String) target), name).get(null);
            }
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public int getInt(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    public void set(Object target, String name, Object value) {
        try {
            if (target instanceof String) {
                field(type((String) target), name).set(null, value);
            } else {
                field(target.getClass(), name).set(target, value);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of `target`, or a static one when `target` is a class name. */
    public Object call(Object target, String name, Object... args) {
        try {
            // The first method with a matching name and argument count is taken, searching from
            // the class upwards. Argument types are not compared, so same-count overloads cannot
            // be told apart. Boxed arguments such as Integer are unboxed by invoke.
            Class<?> c = target instanceof String ? type((String) target) : target.getClass();
            for (; c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                        m.setAccessible(true);
                        return m.invoke(target instanceof String ? null : target, args);
                    }
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            // Reflection errors, including exceptions thrown by the game method, become
            // AssertionErrors, so the test fails with the cause.
            throw new AssertionError(e);
        }
    }

    public int byteValue(int n) {
        return ((Number) call("TransitionCanvas", "getByteValue", n)).intValue();
    }

    public int intValue(int n) {
        return ((Number) call("TransitionCanvas", "getIntValue", n)).intValue();
    }

    public Object screen() {
        return get("TransitionCanvas", "currentScreen");
    }

    public int frame() {
        return ((Number) call("TransitionCanvas", "getFrameCount")).intValue();
    }

    public void waitFrames(int n) {
        // n frames on from TransitionCanvas's frame count, with a 20-second limit.
        int end = frame() + n;
        await("frame " + end, () -> frame() >= end, 20000);
    }

    public interface Condition {
        boolean holds();
    }

    public void await(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Polls every 5 ms; the condition is checked before the deadline, so one that holds late
        // still passes.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until `name` is the current screen and no transition runs. */
    public Object waitForScreen(String name) {
        await(name, () -> screen() != null && screen().getClass().getName().equals(name)
                && !(Boolean) call("TransitionCanvas", "isTransitioning")
                && !(Boolean) get("TransitionCanvas", "loading"), 30000);
        // One more frame lets the new screen run at least one update after the transition before
        // the test reads it.
        waitFrames(1);
        return screen();
    }

    /** Presses and releases a key through TransitionCanvas, one frame each way. */
    public void press(int key) {
        // Keys go in only once no transition runs.
        await("the end of the transition", () -> !(Boolean) call("TransitionCanvas", "isTransitioning"), 30000);
        Object canvas = get("TransitionCanvas", "instance");
        call(canvas, "keyPressed", key);
        // The key stays down for two frames so a frame-by-frame poll sees it held, and one frame
        // after release separates it from the next press.
        waitFrames(2);
        call(canvas, "keyReleased", key);
        waitFrames(1);
    }

    /** Types digits with the number keys. */
    public void typeKeys(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // The char widens to its code, so '5' sends 53.
            press(digits.charAt(i));
        }
    }

    /** Starts the game, skips the splash with a key per logo, and returns at the wheel menu
     *  (ring 0). */
    public static MidletHarness atMenu(RecordStoreManager store) {
        MidletHarness game = start(store);
        game.waitForScreen("SplashScreen");
        // Each press skips one splash logo; the loop ends when the splash is gone.
        while (game.screen().getClass().getName().equals("SplashScreen")) {
            game.press('0');
        }
        game.waitForScreen("WheelScreen");
        return game;
    }

    public static MidletHarness atMenu() {
        return atMenu(null);
    }

    /** Ends the game loop, as the exit item does, and waits until MicroEmulator has let the
     *  MIDlet go, so that the next start is not disturbed by it. */
    public void stop() {
        set("Resources", "exitRequested", true);
        // Waits until the bridge no longer reports this MIDlet.
        await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
    }
}

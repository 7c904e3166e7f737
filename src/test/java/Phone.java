import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMIDlet in MicroEmulator's Headless mode (240x320) and reaches into the
 * game on its event thread, between frames. The game's classes live in MicroEmulator's MIDlet
 * class loader, so they are reached by name.
 */
final class Phone {
    /**
     * MIDP game key codes as MicroEmulator delivers them to the canvas.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static MIDlet midlet;

    static void start() throws Exception {
        Thread emulator = new Thread(() -> Headless.main(new String[] {"--resizableDevice", "240", "320",
                "--appclasspath", "target/classes", "GameMIDlet"}));
        // A daemon thread, so the JVM can exit when the tests end.
        emulator.setDaemon(true);
        emulator.start();
        // read directly until the canvas shows: an early Display.getDisplay would race the emulator's own
        waitUntil(() -> {
            midlet = MIDletBridge.getCurrentMIDlet();
            // game stays null until the canvas is built.
            Object canvas = midlet == null ? null : field("GameCanvas", "game").get(null);
            return canvas != null && ((Canvas) canvas).isShown();
        }, 30000);
    }

    /** Starts a new game and goes through the first scene's script (no tutorial, stay in the village). */
    static Object startOnTheFirstMap() throws Exception {
        start();
        waitForScreen(25);
        press(FIRE);
        waitForScreen(11);
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        waitForScreen(11);
        press(FIRE);
        // The first scene's script has ended once the player is in control.
        waitUntil(() -> (Boolean) get("GameState", "inControl"), 10000);
        return ((Object[]) get("GameMain", "npcs"))[0];
    }

    /** Runs task on the event thread and returns its result. */
    static Object onEventThread(Callable<Object> task) throws Exception {
        Object[] result = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        // Never call this from the event thread itself: the task would queue behind the waiting
        // caller, and await would block forever.
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                result[0] = task.call();
            } catch (Throwable t) {
                result[1] = t;
            }
            done.countDown();
        });
        done.await();
        if (result[1] != null) {
            // Rethrown on the test thread, so a failure inside the game fails the test.
            throw new AssertionError(result[1]);
        }
        return result[0];
    }

    static Class<?> type(String name) throws Exception {
        // Only valid after start(), since midlet must be set.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Field field(Object target, String name) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        // Walks up the superclasses so inherited fields are found; the first name match wins.
        for (; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of an object, or a static field when target is a class name. */
    static Object get(Object target, String name) throws Exception {
        return onEventThread(() -> field(target, name).get(target instanceof String ? null : target));
    }

    static void set(Object target, String name, Object value) throws Exception {
        onEventThread(() -> {
            field(target, name).set(target instanceof String ? null : target, value);
            return null;
        });
    }

    static int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    /** Calls a method (found by name and argument count) of an object, or a static one of a class name. */
    static Object call(Object target, String name, Object... args) throws Exception {
        return onEventThread(() -> invoke(target, name, args));
    }

    /** call(), on the thread that is already the event thread. */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Overloads with the same argument count are not told apart: whichever
                // getDeclaredMethods lists first is called.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses and releases each key on the game canvas, a few frames apart. */
    static void press(int... keys) throws Exception {
        Object canvas = get("GameCanvas", "game");
        for (int key : keys) {
            call(canvas, "keyPressed", key);
            call(canvas, "keyReleased", key);
            // The pause lets the game's frame loop see each press before the next.
            Thread.sleep(250);
        }
    }

    static int screen() throws Exception {
        return getInt("GameCanvas", "screenState");
    }

    static void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polled every 50 ms; the condition runs at least once, and a timeout fails the test.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    static void waitForScreen(int screen) throws Exception {
        waitUntil(() -> screen() == screen, 30000);
    }
}

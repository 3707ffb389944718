package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in headless MicroEmulator. The emulator loads the game's classes in its own class
 * loader, so their members are reached by reflection on the objects it hands out.
 */
final class Emulator {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    final MIDlet midlet;
    // The game's GameScreen, current or not.
    final Object canvas;

    private Emulator(MIDlet previous) {
        this.midlet = awaitGame(previous);
        this.canvas = get(this.midlet, "gameScreen");
    }

    /** A new emulator with an empty record store. */
    static Emulator start() {
        Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclasspath", "target/classes",
                "--propertiesjad", "target/SellaNia.jad", "SellaNia.GloftGLMH"});
        return new Emulator(null);
    }

    /** Ends this MIDlet and starts a fresh copy of the game in the same emulator and record store. */
    Emulator restart() {
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new Emulator(this.midlet);
    }

    private static MIDlet awaitGame(MIDlet previous) {
        for (int i = 0; i < 500; i++) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if ((m != null) && (m != previous) && m.getClass().getName().equals("SellaNia.GloftGLMH")
                    && (display().getCurrent() != null)) {
                return m;
            }
            sleep(20);
        }
        throw new AssertionError("the game did not start");
    }

    void stop() {
        if (running()) {
            try {
                MIDletBridge.getMIDletAccess(this.midlet).destroyApp(true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    boolean running() {
        return MIDletBridge.getCurrentMIDlet() == this.midlet;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    Displayable screen() {
        return display().getCurrent();
    }

    int state() {
        return intField("state");
    }

    private int intField(String name) {
        return ((Integer) get(name)).intValue();
    }

    /**
     * Sends each key as a press and its release, then waits until a tick has taken it and ended.
     * The emulator delivers keys and paints, and so ticks, in order on its event thread.
     */
    void tap(int... keyCodes) {
        for (int keyCode : keyCodes) {
            display().keyPressed(keyCode);
            display().keyReleased(keyCode);
            sync();
            // Until no key is left that a tick has not taken as an edge.
            for (int i = 0; (i < 1000) && ((intField("keys") & ~intField("prevKeys")) != 0); i++) {
                sleep(10);
            }
            sync();
        }
    }

    /** Returns once the emulator's event thread has handled all that was sent before. */
    void sync() {
        DisplayAccess access = display();
        if (access == null) {
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        access.getDisplay().callSerially(done::countDown);
        try {
            // An ended MIDlet's events may never run.
            for (int i = 0; (i < 1000) && running() && !done.await(10, TimeUnit.MILLISECONDS); i++) {
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    void awaitState(int state) {
        await("state", state);
    }

    /** Polls a field of the game's GameScreen until it holds value, for at most ten seconds. */
    void await(String name, Object value) {
        for (int i = 0; (i < 1000) && !same(get(name), value); i++) {
            sleep(10);
        }
        assertTrue(name + " is " + get(name) + ", not " + value, same(get(name), value));
    }

    private static boolean same(Object a, Object b) {
        return Arrays.deepEquals(new Object[]{a}, new Object[]{b});
    }

    /** Waits until the MIDlet has ended, as the emulator's launcher takes its place. */
    void awaitEnd() {
        for (int i = 0; (i < 1000) && running(); i++) {
            sleep(10);
        }
        assertEquals("the MIDlet ended", false, running());
    }

    /** Start, Spanish, the title question's yes and the loading bar: the main menu. */
    static Emulator atMainMenu() {
        Emulator game = start();
        game.awaitState(13);
        game.tap(FIRE);
        game.awaitState(0);
        game.tap(LEFT_SOFT);
        game.awaitState(2);
        return game;
    }

    /** The main menu's first item, opened: the selection screen. */
    static Emulator atSelection() {
        Emulator game = atMainMenu();
        game.tap(FIRE);
        game.awaitState(3);
        return game;
    }

    /** A field of the game's GameScreen. */
    Object get(String name) {
        return get(this.canvas, name);
    }

    void set(String name, Object value) {
        try {
            field(this.canvas.getClass(), name).set(this.canvas, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of one of the game's classes, as the emulator loaded it. */
    Object getStatic(String className, String name) {
        try {
            return field(this.midlet.getClass().getClassLoader().loadClass("SellaNia." + className), name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of target, or a static one where target is a Class. */
    Object call(Object target, String name, Object... args) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().equals(name) && (m.getParameterTypes().length == args.length)) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}

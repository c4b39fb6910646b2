package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import portinglib.Framework;

/**
 * Starts the MIDlet in MicroEmulator without a window and plays it as a player does: device key
 * codes in, the game's screens and state out.
 */
public final class Emulator {

    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int SELECT = -5;
    public static final int LEFT_SOFTKEY = -6;
    public static final int RIGHT_SOFTKEY = -7;

    /** Starts the MIDlet with the descriptor's properties and waits for the first game screen. */
    public static void start(String jad, String... extraArguments) {
        List<String> args = new ArrayList<String>();
        for (String a : extraArguments) {
            args.add(a);
        }
        String[] fixed = {"--appclassloader", "system", "--resizableDevice", "240", "320",
                "portinglib.Framework", "--propertiesjad", jad};
        for (String a : fixed) {
            args.add(a);
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(args.toArray(new String[0]));
        waitFor("the end of the splash", () -> Game.currentScreen != null && !splashShowing());
    }

    /** A condition on the game's state. */
    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Lets the game loop run for about ms milliseconds. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key through the emulated display, then lets two frames pass. */
    public static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        sleep(120);
    }

    /** Whether the canvas still shows its splash (and ignores keys). */
    public static boolean splashShowing() {
        try {
            java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("splashEnabled");
            field.setAccessible(true);
            return field.getBoolean(Framework.canvas);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static Screen screen() {
        return Game.currentScreen;
    }

    public static int menuPage() {
        return Framework.a;
    }
}

package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayAccess;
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

    /** The messages MicroEmulator gave, among them the URLs the MIDlet handed to platformRequest. */
    public static final List<String> messages = new java.util.concurrent.CopyOnWriteArrayList<String>();

    /** Starts the MIDlet with the descriptor's properties and waits for the first game screen. */
    public static void start(String jad, String... extraArguments) {
        launch(jad, extraArguments);
        waitFor("the end of the splash", () -> Game.currentScreen != null && !splashShowing());
    }

    /** Starts the MIDlet with the descriptor's properties. */
    public static void launch(String jad, String... extraArguments) {
        org.microemu.app.ui.Message.addListener((level, title, text, throwable) -> messages.add(String.valueOf(text)));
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
    }

    /** Whether a message of MicroEmulator's names the URL. */
    public static boolean requested(String url) {
        for (String message : messages) {
            if (message.contains(url)) {
                return true;
            }
        }
        return false;
    }

    /** Types digits on the keypad. */
    public static void type(String digits) {
        for (char digit : digits.toCharArray()) {
            press(digit);
        }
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
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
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

    /** Starts the MIDlet, answers the sound question with "Yes" and waits for the main menu. */
    public static void startAtMainMenu(String jad, String... extraArguments) {
        start(jad, extraArguments);
        press(DOWN);
        press(SELECT);
        waitFor("the main menu", () -> screen() instanceof MenuScreen2 && form().findItem(7) != null);
    }

    /** The form of the current menu page. */
    public static MenuForm form() {
        Screen screen = screen();
        return screen instanceof MenuState ? ((MenuState) screen).form : ((MenuScreen2) screen).form;
    }

    /** Moves the selection down to the item id (up first when it lies above) and selects it. */
    public static void choose(int id) {
        for (int i = 0; i < 12 && form().getSelectedId() != id; i++) {
            press(UP);
        }
        for (int i = 0; i < 12 && form().getSelectedId() != id; i++) {
            press(DOWN);
        }
        if (form().getSelectedId() != id) {
            throw new AssertionError("no item " + id + " on this page");
        }
        press(SELECT);
    }

    /** The entries of a form, in order. */
    @SuppressWarnings("unchecked")
    public static java.util.List<MenuForm.Item> entries(MenuForm form) {
        try {
            java.lang.reflect.Field field = MenuForm.class.getDeclaredField("entries");
            field.setAccessible(true);
            return new ArrayList<MenuForm.Item>((java.util.Vector<MenuForm.Item>) field.get(form));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Holds a key down until release. */
    public static void hold(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        sleep(120);
    }

    /** Runs a change of the game's state between two frames. */
    public static void inGame(Runnable change) {
        synchronized (Game.instance) {
            change.run();
        }
    }

    public static Screen screen() {
        return Game.currentScreen;
    }

    public static int menuPage() {
        return Framework.menuPageId;
    }
}

package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import portinglib.Framework;

/**
 * The game's state between screens. It turns device key codes into key bits, drives the current
 * screen and keeps the frame clock.
 */
public final class Game {

    public static Game instance;

    public HighScoreTable highScores;
    public GameBoard board;
    public GameBoard nextBoard;
    public MenuState menuState;
    public MenuScreen2 mainMenu;
    public MenuScreen2 audioMenu;
    public Achievements2 achievements;
    public Screen savedScreen;
    public boolean survivalMode;
    public Hashtable session = new Hashtable();
    /** Milliseconds since the previous frame. */
    public int frameTime;

    public static Screen currentScreen;
    /** The time of the current frame. */
    public static long clock;
    public static boolean cheatUnlocked;
    public static int[] translateTable;
    public static boolean releaseAllKeys;
    public static Image backBuffer;
    public static boolean loading;
    public static boolean introStarted;
    public static boolean fullRepaint;

    // The main menu's animation: effect slots (-1 free), the panel and the banner.
    public static int[] effectFrames = {-1, -1, -1};
    public static int[] effectY = new int[3];
    public static int panelOffset = 234;
    public static int bannerY = 0;
    public static int bannerSpeed = 30;
    public static int logoFrame = 0;

    private static int heldKeys;
    private static int typedDigits;
    /** Set by resetGame: the next frame's time counts from this value. */
    private static int frameStart = -1;

    public Game() {
        instance = this;
        highScores = new HighScoreTable();
        highScores.load();
        setScreen(MenuScreen2.createSoundQuestion());
    }

    public final synchronized void setScreen(Screen screen) {
        if (currentScreen != null) {
            currentScreen.onExit();
            // A screen left for another starts without a next screen when it is shown again.
            currentScreen.nextScreen = null;
        }
        currentScreen = screen;
        fullRepaint = true;
        screen.onEnter();
    }

    public final synchronized void update() {
        long now = System.currentTimeMillis();
        if (frameStart >= 0 || clock == 0) {
            frameTime = Math.max(frameStart, 0);
            frameStart = -1;
        } else {
            frameTime = (int) (now - clock);
        }
        clock = now;
        logoFrame++;
        if (GameCanvas.keyRepeatEnabled && GameCanvas.lastKey != 0
                && now - Math.max(GameCanvas.lastKeyPressTime, GameCanvas.lastKeyUpdate) >= GameCanvas.keyHoldDelay) {
            GameCanvas.lastKeyUpdate = now;
            keyPressed(GameCanvas.lastKey);
        }
        if (GameCanvas.delayedKeyReleaseEnabled && GameCanvas.delayedKeyReleaseCode != 0 && now >= GameCanvas.nextKeyChange) {
            int code = GameCanvas.delayedKeyReleaseCode;
            GameCanvas.delayedKeyReleaseCode = 0;
            keyReleased(code);
        }
        if (currentScreen != null) {
            currentScreen.update();
        }
    }

    private static int translate(int code) {
        int[] table = translateTable;
        if (table != null) {
            for (int i = 0; i + 1 < table.length; i += 2) {
                if (table[i] == code) {
                    return table[i + 1];
                }
            }
        }
        return code;
    }

    /** The key bit of a device code, 0 for a key the game does not use. */
    private static int keyBit(int code) {
        if (code == Screen.leftKeyCode) {
            return Screen.LEFT_SOFTKEY;
        }
        if (code == Screen.rightKeyCode || code == Screen.backKeyCode) {
            return Screen.RIGHT_SOFTKEY;
        }
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            return Screen.DIGIT_0 << (code - Canvas.KEY_NUM0);
        }
        if (code == Canvas.KEY_STAR) {
            return Screen.STAR;
        }
        if (code == Canvas.KEY_POUND) {
            return Screen.POUND;
        }
        int action;
        try {
            action = Framework.canvas.getGameAction(code);
        } catch (Exception e) {
            return 0;
        }
        switch (action) {
            case Canvas.UP:
                return Screen.UP;
            case Canvas.DOWN:
                return Screen.DOWN;
            case Canvas.LEFT:
                return Screen.LEFT;
            case Canvas.RIGHT:
                return Screen.RIGHT;
            case Canvas.FIRE:
                return Screen.FIRE;
        }
        return 0;
    }

    public final synchronized void keyPressed(int deviceCode) {
        int code = translate(deviceCode);
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            typedDigits = (typedDigits * 10 + code - Canvas.KEY_NUM0) % 10000;
        }
        int key = keyBit(code);
        Screen screen = currentScreen;
        if (key == 0 || screen == null) {
            return;
        }
        heldKeys |= key;
        screen.keyPressed(key);
        screen.onKey(key);
    }

    public final synchronized void keyReleased(int deviceCode) {
        int key = keyBit(translate(deviceCode));
        heldKeys = releaseAllKeys ? 0 : heldKeys & ~key;
        if (key != 0 && currentScreen != null) {
            currentScreen.keyReleased(key);
        }
    }

    /** Ends the MIDlet. */
    public final void restart() {
        Framework.exit();
    }

    public static void setBufferSize(int width, int height) {
        backBuffer = Image.createImage(width, height);
    }

    public static void setLoading(boolean on) {
        loading = on;
    }

    /** The next frame's time counts from the given value instead of the time since the last one. */
    public static void resetGame(int time) {
        frameStart = time;
    }

    /** Whether any held key is in the mask. */
    public static boolean isKeyDown(int mask) {
        return (heldKeys & mask) != 0;
    }

    /** Whether the last digits typed spell code; a match is used up. */
    public static boolean wasPressed(int code) {
        if (typedDigits != code) {
            return false;
        }
        typedDigits = 0;
        return true;
    }

    /** Drops every held key. */
    public static void clearKeys() {
        heldKeys = 0;
    }
}

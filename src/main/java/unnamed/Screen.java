package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. Game drives the current screen through these hooks; for each key press
 * it calls keyPressed and then onKey with the key's bit.
 */
public abstract class Screen {

    // Key bits: the arrows and fire, the two softkeys, digits 0..9 from 128 up, then * and #.
    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int FIRE = 16;
    public static final int LEFT_SOFTKEY = 32;
    public static final int RIGHT_SOFTKEY = 64;
    public static final int DIGIT_0 = 128;
    public static final int STAR = 131072;
    public static final int POUND = 262144;

    // Device codes of the softkeys and the back key; Config.load may replace them.
    public static int leftKeyCode = -6;
    public static int rightKeyCode = -7;
    public static int backKeyCode = -8;

    private static final Random generator = new Random();

    /** Milliseconds left before goToNextScreen; 0 for screens that are not timed. */
    public int duration;
    public Screen nextScreen;
    public Screen backScreen;
    public int backgroundId;

    public void paint(Canvas2 canvas) {
    }

    public void keyPressed(int key) {
    }

    public void onKey(int key) {
    }

    public void keyReleased(int key) {
    }

    public void update() {
        if (duration > 0) {
            duration -= Game.instance.frameTime;
            if (duration <= 0) {
                goToNextScreen();
            }
        }
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    /** Called when the game is interrupted; screens with a pause menu open it here. */
    public void openMenu() {
    }

    public void goToNextScreen() {
        if (nextScreen != null) {
            Game.instance.setScreen(nextScreen);
        }
    }

    private static int digit(int n) {
        return DIGIT_0 << n;
    }

    public static boolean isUp(int key) {
        return key == UP || key == digit(2);
    }

    public static boolean isDown(int key) {
        return key == DOWN || key == digit(8);
    }

    public static boolean isLeft(int key) {
        return key == LEFT || key == digit(4);
    }

    public static boolean isRight(int key) {
        return key == RIGHT || key == digit(6);
    }

    public static boolean isSelect(int key) {
        return key == FIRE || key == digit(5) || key == LEFT_SOFTKEY;
    }

    public static boolean isJump(int key) {
        return key == FIRE || key == digit(5);
    }

    /** A number from 0 to n - 1. */
    public static int random(int n) {
        return (generator.nextInt() >>> 1) % n;
    }

    public static int abs(int a) {
        return a < 0 ? -a : a;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    /** Replaces the first occurrence of token in text with the value. */
    public static String format(String text, String token, String value) {
        int at = text.indexOf(token);
        if (at < 0) {
            return text;
        }
        return text.substring(0, at) + value + text.substring(at + token.length());
    }

    public static String format(String text, String token, int value) {
        return format(text, token, Integer.toString(value));
    }

    public static int defaultButtonFlags() {
        return Graphics.HCENTER;
    }

    public static int defaultSoftkeyAlign() {
        return Graphics.RIGHT;
    }

    public static int swappedSoftkeyAlign() {
        return Graphics.LEFT;
    }

    /** The x of a softkey label with that horizontal alignment. */
    public static int softkeyX(int align) {
        if ((align & Graphics.LEFT) != 0) {
            return 2 + Config.leftKeyOffset;
        }
        return Display.getWidth() - 2 - Config.rightKeyOffset;
    }

    public final void drawBackground(Canvas2 canvas) {
        canvas.color = 0;
        canvas.fillMode = 1;
        canvas.fillRect(0, 0, Display.getWidth(), Display.getHeight());
        if (backgroundId != 0) {
            canvas.drawSprite(backgroundId, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The menu panel: width wide and height tall, standing on row 257 and centred; offset pixels
     * of it are pushed below that row (0 shows all of it).
     */
    public final void drawPanel(Canvas2 canvas, int width, int offset, int height) {
        if (offset >= height) {
            return;
        }
        canvas.color = 0x3a2a1a;
        canvas.fillMode = 1;
        canvas.fillRect((Display.getWidth() - width) / 2, 257 - height + offset, width, height - offset);
    }

    public static void drawLogo(Canvas2 canvas, int id, int x, int y) {
        canvas.drawSprite(id, x, y, Graphics.BOTTOM | Graphics.LEFT);
    }

    /** Draws frame (frame mod count) of the logo's animation, the sprites after id. */
    public static void drawLogoFrame(Canvas2 canvas, int id, int x, int y, int count, int frame) {
        canvas.drawSprite(id + 1 + frame % count, x, y, Graphics.BOTTOM | Graphics.LEFT);
    }

    /** Draws the w x h part at (sx, sy) of a sprite with its top left corner at (x, y). */
    public static void drawSpriteTile(Canvas2 canvas, int id, int x, int y, int sx, int sy, int w, int h) {
        canvas.setClip(x, y, w, h);
        canvas.drawSprite(id, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        canvas.setClip(0, 0, Display.getWidth(), Display.getHeight());
    }

    /**
     * A filled triangle h pixels tall with its flat side at x; its tip lies |dx| pixels away, to
     * the right for a negative dx.
     */
    public static void drawArrow(Canvas2 canvas, int x, int y, int dx, int h, int rgb) {
        canvas.color = rgb;
        int step = dx < 0 ? 1 : -1;
        for (int i = 0; i <= abs(dx); i++) {
            int inset = i * (h / 2) / max(1, abs(dx));
            canvas.drawLine(x + i * step, y + inset, x + i * step, y + h - 1 - inset);
        }
    }
}

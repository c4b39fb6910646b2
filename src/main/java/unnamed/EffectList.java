package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text shown in a box: the message box above the bottom of the screen, or a speech bubble.
 * Its owner decides how long it shows.
 */
public final class EffectList {

    private int font;
    private String text = "";

    public EffectList(int font) {
        this.font = font;
    }

    public final void showText(String text) {
        this.text = text;
    }

    /** The message box, centred above the softkeys. */
    public final void draw(Canvas2 canvas) {
        draw(canvas, Display.getWidth() / 2, Display.getHeight() - 2 * Canvas2.getFontHeight(2) - 6);
    }

    /** A box whose bottom middle is at (x, y). */
    public final void draw(Canvas2 canvas, int x, int y) {
        int w = Canvas2.getStringWidth(font, text) + 6;
        int h = Canvas2.getFontHeight(font) + 4;
        canvas.color = 0x202020;
        canvas.fillMode = 1;
        canvas.fillRect(x - w / 2, y - h, w, h);
        canvas.setFont(font);
        canvas.drawString(text, x, y - h + 2, Graphics.TOP | Graphics.HCENTER);
    }
}

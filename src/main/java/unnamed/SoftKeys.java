package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A softkey label; while showArrows is set, left and right arrows at the bottom centre tell that
 * those keys change the selected value.
 */
public final class SoftKeys {

    public static boolean showArrows;

    private int textId;
    private int font;
    private int x;
    private int y;
    private int anchor;

    public SoftKeys(int textId, int font, int x, int y, int anchor) {
        this.textId = textId;
        this.font = font;
        this.x = x;
        this.y = y;
        this.anchor = anchor;
    }

    public final void draw(Canvas2 canvas) {
        canvas.setFont(font);
        canvas.drawString(Strings.get(textId), x, y, anchor);
        if (showArrows) {
            int h = Canvas2.getFontHeight(font) - 4;
            int middle = Display.getWidth() / 2;
            Screen.drawArrow(canvas, middle - 4, y - h - 2, 6, h, 0xffffff);
            Screen.drawArrow(canvas, middle + 4, y - h - 2, -6, h, 0xffffff);
        }
    }
}

/*
 * Draws onto whatever Graphics was set last, which Framework.render swaps between the screen and
 * the back buffer. Images are loaded lazily by id into a static cache shared by all instances, and
 * a failed load caches the placeholder, so the load is not retried. The instance fields color,
 * fillMode, alpha and font affect all later drawing calls until they are changed. Fonts are chosen
 * by index into a fixed table.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws on a Graphics by sprite id and font number. Sprite id n is the image /n.png; where that
 * art is missing a blank (transparent) placeholder of 16x16 stands in for it.
 */
public final class Canvas2 {

    private static final int PLACEHOLDER_SIZE = 16;
    private static final int TEXT_COLOR = 0xffffff;

    /**
     * Entries stay until unloadImage or clearImages removes them.
     */
    private static Hashtable images = new Hashtable();
    /**
     * Font numbers index this table: 0 small plain, 1 medium plain, 2 medium bold, 3 large bold.
     * Any other number throws ArrayIndexOutOfBoundsException.
     */
    private static Font[] fonts = {
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)
    };

    public int color;
    /** 1 fills rectangles, anything else outlines them. */
    public int fillMode;
    /** -1 draws sprites opaque, otherwise their opacity in percent. */
    public int alpha = -1;

    private Graphics graphics;
    private int font;

    public final void setGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public final Graphics getGraphics() {
        return graphics;
    }

    public static void loadImage(int id) {
        Integer key = new Integer(id);
        if (images.get(key) == null) {
            Image image;
            try {
                image = Image.createImage("/" + id + ".png");
            } catch (Exception e) {
                // The placeholder is cached under the id, so later draws of that id reuse it and
                // do not retry the file.
                image = Image.createRGBImage(new int[PLACEHOLDER_SIZE * PLACEHOLDER_SIZE], PLACEHOLDER_SIZE, PLACEHOLDER_SIZE, true);
            }
            images.put(key, image);
        }
    }

    private static Image image(int id) {
        loadImage(id);
        return (Image) images.get(new Integer(id));
    }

    public static void unloadImage(int id) {
        images.remove(new Integer(id));
    }

    public static void clearImages() {
        images.clear();
    }

    public static int getSpriteWidth(int id) {
        return image(id).getWidth();
    }

    public static int getSpriteHeight(int id) {
        return image(id).getHeight();
    }

    public final void drawSprite(int id, int x, int y, int anchor) {
        Image image = image(id);
        // For partial opacity, every pixel's alpha is scaled into a new image on each call, and
        // the cached image is left as it is. At 50, alpha 255 becomes 127. Values of 100 or more
        // draw the image unchanged.
        if (alpha >= 0 && alpha < 100) {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] argb = new int[w * h];
            image.getRGB(argb, 0, w, 0, 0, w, h);
            for (int i = 0; i < argb.length; i++) {
                // The unsigned shift reads the alpha byte as 0 to 255, not as a negative number.
                argb[i] = (((argb[i] >>> 24) * alpha / 100) << 24) | (argb[i] & 0xffffff);
            }
            image = Image.createRGBImage(argb, w, h, true);
        }
        graphics.drawImage(image, x, y, anchor);
    }

    public final void drawSpriteTransformed(int id, int x, int y, int anchor, int transform) {
        Image image = image(id);
        // Draws the whole image with the given transform.
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    public final void fillRect(int x, int y, int width, int height) {
        graphics.setColor(color);
        if (fillMode == 1) {
            graphics.fillRect(x, y, width, height);
        } else {
            graphics.drawRect(x, y, width, height);
        }
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public final void setFont(int font) {
        this.font = font;
    }

    public static int getStringWidth(int font, String text) {
        return fonts[font].stringWidth(text);
    }

    public static int getFontHeight(int font) {
        return fonts[font].getHeight();
    }

    /** How far below the top of a line of that font its bottom lies. */
    public static int getTextOffset(int font) {
        return fonts[font].getHeight();
    }

    /** Draws one line of text; a VCENTER anchor centres it on y. */
    public final void drawString(String text, int x, int y, int anchor) {
        // An anchor of 0 is treated as top-left.
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        // MIDP text anchors do not accept VCENTER, so the text is drawn TOP-anchored half a line
        // higher: with a font height of 16 at y 100, the top lands at 92.
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            y -= getFontHeight(font) / 2;
        }
        graphics.setFont(fonts[font]);
        // Text is always white; the color field is ignored here.
        graphics.setColor(TEXT_COLOR);
        graphics.drawString(text, x, y, anchor);
    }

    /** Twice n on a screen 240 or more pixels wide, n on a smaller one. */
    public static int scale(int n) {
        // For example, scale(5) gives 10 on a 240-pixel-wide screen and 5 on a 176-pixel-wide one.
        return Display.getWidth() >= 240 ? 2 * n : n;
    }

    public static void clearInput() {
        Game.clearKeys();
    }
}

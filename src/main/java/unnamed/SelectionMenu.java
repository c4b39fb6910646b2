/*
 * Pop-up list drawn over its parent screen, with two entries whose labels come from Strings ids
 * 116 and 117. paint draws the parent, then a frame built from tiles of sprite 89 at the bottom
 * right, then the title, the labels, an arrow at the selected entry and the softkeys. onKey moves
 * the selection, or on select calls the parent's onAction with the entry's index and returns to
 * the parent. The right softkey returns without an action.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SelectionMenu extends Screen {
    public Screen parentScreen;
    public int itemWidth;
    public String title;
    public int[] itemIds;
    public String[] itemLabels;
    public int itemCount;
    public int selectedIndex;

    /**
     * Shared by every menu built through create; the constructor keeps this same array as itemIds.
     */
    public static int[] selectionCodes = { 116, 117 };

    /**
     * Set on each paint and cleared whenever the menu closes.
     */
    public static boolean menuOpen = false;

    public static SelectionMenu create(Screen parent) {
        return new SelectionMenu(parent, selectionCodes, selectionCodes.length);
    }

    private SelectionMenu(Screen parent, int[] ids, int count) {
        this.parentScreen = parent;
        this.itemCount = count;
        this.selectedIndex = 0;
        this.itemWidth = 0;
        this.itemIds = ids;
        this.title = Strings.get(113);
        this.itemLabels = new String[count];

        for (int i = 0; i < count; i++) {
            this.itemLabels[i] = Strings.get(ids[i]);
            int labelWidth = Canvas2.getStringWidth(1, this.itemLabels[i]);
            if (this.itemWidth < labelWidth) {
                this.itemWidth = labelWidth;
            }
        }

        // itemWidth ends as the widest label in font 1, plus 2 pixels.
        this.itemWidth += 2;
    }

    public final void onKey(int key) {
        // The right softkey returns to the parent without choosing anything.
        if (key == RIGHT_SOFTKEY) {
            Game.instance.setScreen(this.parentScreen);
            menuOpen = false;
        } else if (isSelect(key)) {
            // The parent must be an Achievements2, or the cast throws. Item 116 maps to action 0
            // and item 117 to action 1, and control then returns to the parent.
            switch (this.itemIds[this.selectedIndex]) {
                case 116:
                    ((Achievements2) this.parentScreen).onAction(0);
                    menuOpen = false;
                    break;
                case 117:
                    ((Achievements2) this.parentScreen).onAction(1);
                    menuOpen = false;
                    break;
            }
            Game.instance.setScreen(this.parentScreen);
            menuOpen = false;
        } else if (Screen.isDown(key)) {
            // The selection is clamped to 0 .. itemCount - 1 without wrapping.
            if (this.selectedIndex < this.itemCount - 1)
                this.selectedIndex += 1;
        } else if (Screen.isUp(key)) {
            if (this.selectedIndex > 0)
                this.selectedIndex -= 1;
        }
    }

    public final void paint(Canvas2 canvas) {
        menuOpen = true;
        // Sprite 89 is cut into a 3x3 grid of equal tiles, so a 48x48 sprite gives 16x16 tiles,
        // each drawn by its column and row offset.
        int tileWidth = Canvas2.getSpriteWidth(89);
        int tileHeight = Canvas2.getSpriteHeight(89);

        // The border sprite is split into a 3x3 grid of tiles
        tileWidth /= 3;
        tileHeight /= 3;
        int lineHeight = Canvas2.getFontHeight(1);
        int listHeight = lineHeight * this.itemCount;

        int titleWidth = Canvas2.getStringWidth(2, this.title) * 2;
        int titleHeight = Canvas2.getFontHeight(2);

        // The box sits at the bottom right, 3 pixels from the right edge, with its list ending 25
        // pixels plus half a tile above the bottom. For example, a width of 240, itemWidth 60 and
        // 16-pixel tiles give boxWidth 81 and boxX 156.
        int boxWidth = this.itemWidth + 5 + tileWidth;
        int boxX = Display.getWidth() - boxWidth - 3;
        int boxY = Display.getHeight() - listHeight - tileHeight / 2 - 25;
        // The parent is painted first so the menu overlays it.
        this.parentScreen.paint(canvas);
        canvas.color = 10878988;
        canvas.fillMode = 1;

        // The first fill is the title tab, twice the title's width, and the second is the area
        // behind the list.
        canvas.fillRect(boxX + tileWidth, boxY - titleHeight + tileHeight / 2, titleWidth, titleHeight + tileHeight / 2);
        canvas.fillRect(boxX + tileWidth, boxY + tileHeight, boxWidth, listHeight);

        drawSpriteTile(canvas, 89, boxX, boxY - titleHeight - tileHeight / 2, 0, 0, tileWidth, tileHeight);
        drawSpriteTile(canvas, 89, boxX + titleWidth, boxY - titleHeight - tileHeight / 2, 2 * tileWidth, 0, tileWidth, tileHeight);
        drawSpriteTile(canvas, 89, boxX + titleWidth, boxY - titleHeight + tileHeight / 2, 2 * tileWidth, tileHeight, tileWidth, tileHeight);

        for (int x = boxX + tileWidth; x < boxX + titleWidth; x += tileWidth)
            drawSpriteTile(canvas, 89, x, boxY - titleHeight - tileHeight / 2, tileWidth, 0, tileWidth, tileHeight);
        for (int x = boxX + titleWidth + tileWidth - 4; x < Display.getWidth(); x += tileWidth)
            drawSpriteTile(canvas, 89, x, boxY, tileWidth, 0, tileWidth, tileHeight);
        for (int y = boxY - titleHeight + tileHeight / 2; y < Display.getHeight() - 25; y += tileHeight)
            drawSpriteTile(canvas, 89, boxX, y, 0, tileHeight, tileWidth, tileHeight);
        drawSpriteTile(canvas, 89, boxX, Display.getHeight() - 25, 0, 2 * tileHeight, tileWidth, tileHeight);
        for (int x = boxX + tileWidth; x < Display.getWidth(); x += tileWidth) {
            drawSpriteTile(canvas, 89, x, Display.getHeight() - 25, tileWidth, 2 * tileHeight, tileWidth, tileHeight);
        }
        canvas.setClip(0, 0, Display.getWidth(), Display.getHeight());
        canvas.setFont(2);
        canvas.drawString(this.title, boxX + tileWidth / 2, boxY - titleHeight, 20);
        canvas.setFont(1);
        for (int item = 0; item < this.itemCount; item++) {
            // The selected label sits 5 pixels further left than the others.
            canvas.drawString(this.itemLabels[item], item == this.selectedIndex ? boxX + tileWidth + 3 : boxX + 5 + tileWidth + 3, boxY + tileHeight / 2 + item * lineHeight, 20);
        }
        int cursorX = boxX + tileWidth;
        int cursorY = boxY + (tileHeight + 7) / 2 + this.selectedIndex * lineHeight;
        // The arrow is drawn twice in two colours, the second one pixel up and left of the first,
        // so the first shows as an offset copy behind it.
        drawArrow(canvas, cursorX + 1, cursorY + 1, -3, 7, 8629);
        drawArrow(canvas, cursorX, cursorY, -3, 7, 16777215);

        // A reversed softkey setting swaps the alignment, which sets both the softkey x position
        // and its anchor.
        int softkeyAnchor = Screen.defaultSoftkeyAlign();
        if (Config.softkeyReversed)
        {
            softkeyAnchor = Screen.swappedSoftkeyAlign();
        }
        // BOTTOM is added to the chosen horizontal alignment, placed 2 pixels above the screen
        // bottom.
        SoftKeys softkeys = new SoftKeys(184, 2, softkeyX(softkeyAnchor), Display.getHeight() - 2, Graphics.BOTTOM | softkeyAnchor);

        softkeys.draw(canvas);
        canvas.drawSprite(93, boxX, boxY - titleHeight, 33);
    }
}

/*
 * Keeps a page's entries in a Vector in the order they were added. Every add clears laidOut, and
 * the first item added becomes the selection. paint and maxScroll call layout lazily to wrap the
 * texts, then paint stacks the entries downward from the top, inside an optional titled box
 * centred on the screen and an optional clipped scroll window, and finally draws the softkey
 * labels. handleKey changes either the selection index or one scroll counter. That counter counts
 * lines for a text with a line cap, and 4-pixel steps for the scroll area.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A menu page: entries stacked from the top (items, labels, texts, spaces and images) and the
 * softkey labels at the bottom of the screen. A list form moves its selection with up and down;
 * otherwise up and down scroll the capped text or the scroll area.
 */
public final class MenuForm {

    /**
     * The kind decides both entryHeight and drawEntry.
     */
    static final int ITEM = 0;
    static final int LABEL = 1;
    static final int TEXT = 2;
    static final int SPACE = 3;
    static final int IMAGE = 4;

    /**
     * Items are drawn in font 2, and their value line below them in font 1.
     */
    private static final int ITEM_FONT = 2;
    private static final int VALUE_FONT = 1;

    /** One entry of the form; items are the selectable ones. */
    public static final class Item {
        int kind;
        public int id;
        /**
         * A text id shown under the item; 0 means no value line, which also makes the item
         * shorter.
         */
        int value;
        String text;
        int font;
        int anchor;
        /**
         * Line cap for a TEXT entry; 0 or less shows every line.
         */
        int lines;
        /**
         * Pixels of a SPACE entry, or the gap after an IMAGE.
         */
        int size;
        boolean selector;
        boolean leftArrow;
        boolean rightArrow;
        /**
         * Filled by layout; null until then.
         */
        String[] wrapped;

        public final void setValue(int value) {
            this.value = value;
        }

        public final void setValueWithArrows(int value, boolean leftArrow, boolean rightArrow) {
            this.value = value;
            this.leftArrow = leftArrow;
            this.rightArrow = rightArrow;
        }
    }

    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * -1 draws no title box; only the three-argument constructor sets a title.
     */
    private int titleId = -1;
    private boolean list;
    private Vector entries;
    /**
     * An index into entries, not an id; -1 until the first item is added.
     */
    private int selected = -1;
    private int leftSoftkey = -1;
    private int rightSoftkey = -1;
    private boolean leftEnabled = true;
    private boolean rightEnabled = true;
    private int leftNeighbor;
    private int rightNeighbor;
    /**
     * -1 means the form has no scroll area.
     */
    private int scrollFrom = -1;
    private int scrollTo;
    private int scrollHeight;
    /**
     * Lines for a capped text, or 4-pixel steps for the scroll area.
     */
    private int scroll;
    /**
     * Cleared by every add, so new text is wrapped before the next paint or scroll.
     */
    private boolean laidOut;

    /** A page in a box with a title, centred on the screen. */
    public MenuForm(int titleId, int capacity, boolean list) {
        // A 10-pixel margin on each side and a height of the screen less 70: on 240x320 this gives
        // x 10, width 220 and height 250. The y of 0 is recomputed in paint because a title is
        // set.
        this(10, 0, Display.getWidth() - 20, Display.getHeight() - 70, capacity, list);
        this.titleId = titleId;
    }

    public MenuForm(int x, int y, int width, int height, int capacity, boolean list) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.list = list;
        // The capacity is only the Vector's initial size; more entries can still be added.
        entries = new Vector(capacity);
    }

    private Item add(int kind, int id, int font, int anchor) {
        Item item = new Item();
        item.kind = kind;
        item.id = id;
        item.font = font;
        item.anchor = anchor;
        entries.addElement(item);
        laidOut = false;
        // Only the first item becomes the selection; later items leave it alone.
        if (kind == ITEM && selected < 0) {
            selected = entries.size() - 1;
        }
        return item;
    }

    public final void addItem(int id, int valueId, int anchor) {
        add(ITEM, id, ITEM_FONT, anchor).value = valueId;
    }

    /** An item that shows text instead of the text of its id. */
    public final void addTextItem(String text, int id, int valueId, int anchor) {
        Item item = add(ITEM, id, ITEM_FONT, anchor);
        item.text = text;
        item.value = valueId;
    }

    /** An item whose value is changed with left and right; the arrows show where it can go. */
    public final void addSelector(int id, int valueId, int anchor, boolean leftArrow, boolean rightArrow) {
        Item item = add(ITEM, id, ITEM_FONT, anchor);
        item.selector = true;
        item.setValueWithArrows(valueId, leftArrow, rightArrow);
    }

    public final void addLabel(int textId, int font, int anchor) {
        add(LABEL, textId, font, anchor);
    }

    /** Text wrapped to the form's width; with lines above 0 only that many lines show at once. */
    public final void addText(String text, int font, int lines, int anchor) {
        Item item = add(TEXT, 0, font, anchor);
        item.text = text;
        item.lines = lines;
    }

    public final void addSpace(int pixels) {
        add(SPACE, 0, 0, 0).size = pixels;
    }

    /** Sprite id followed by space pixels of gap. */
    public final void addImage(int id, int anchor, int space) {
        add(IMAGE, id, 0, anchor).size = space;
    }

    public final void select(int id) {
        for (int i = 0; i < entries.size(); i++) {
            Item item = entry(i);
            // There is no break, so with duplicate ids the last match wins; an unknown id leaves
            // the selection as it was.
            if (item.kind == ITEM && item.id == id) {
                selected = i;
            }
        }
    }

    /** Text ids of the softkey labels, -1 for none. */
    public final void setSoftkeys(int left, int right) {
        setSoftkeysEnabled(left, right, true, true);
    }

    public final void setSoftkeysEnabled(int left, int right, boolean leftEnabled, boolean rightEnabled) {
        leftSoftkey = left;
        rightSoftkey = right;
        this.leftEnabled = leftEnabled;
        this.rightEnabled = rightEnabled;
    }

    /** The ids handleKey returns for left and right. */
    public final void setNeighbors(int left, int right) {
        leftNeighbor = left;
        rightNeighbor = right;
    }

    /** Entries from..to show in a window height pixels tall that up and down scroll. */
    public final void setScrollArea(int from, int to, int height) {
        // from and to are inclusive entry indices; height is the pixel height of the clipped
        // window.
        scrollFrom = from;
        scrollTo = to;
        scrollHeight = height;
    }

    public final Item findItem(int id) {
        for (int i = 0; i < entries.size(); i++) {
            Item item = entry(i);
            // Returns the first match, unlike select; null when no item has the id.
            if (item.kind == ITEM && item.id == id) {
                return item;
            }
        }
        return null;
    }

    public final Item getSelected() {
        // null when the form has no items.
        return selected < 0 ? null : entry(selected);
    }

    public final int getSelectedId() {
        // 0 when the form has no items, which is the same as an item whose id is 0.
        return selected < 0 ? 0 : entry(selected).id;
    }

    private Item entry(int i) {
        return (Item) entries.elementAt(i);
    }

    private int itemCount() {
        int count = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (entry(i).kind == ITEM) {
                count++;
            }
        }
        return count;
    }

    /**
     * Moves the selection (list forms with several items) or scrolls with up and down, and
     * returns the neighbour id for left and right; 0 otherwise.
     */
    public final int handleKey(int key) {
        boolean up = Screen.isUp(key);
        if (up || Screen.isDown(key)) {
            // Non-list forms, and lists with a single item, scroll instead.
            if (list && itemCount() > 1) {
                int step = up ? -1 : 1;
                // Steps past non-items to the next item and stops at the ends without wrapping.
                // With entries LABEL, ITEM, TEXT, ITEM and index 1 selected, down skips the TEXT
                // and selects index 3.
                for (int i = selected + step; i >= 0 && i < entries.size(); i += step) {
                    if (entry(i).kind == ITEM) {
                        selected = i;
                        break;
                    }
                }
            } else {
                // The scroll is clamped to 0..maxScroll: with a maximum of 3, pressing down at 3
                // stays at 3.
                scroll = Screen.max(0, Screen.min(maxScroll(), scroll + (up ? -1 : 1)));
            }
            return 0;
        }
        if (Screen.isLeft(key)) {
            return leftNeighbor;
        }
        if (Screen.isRight(key)) {
            return rightNeighbor;
        }
        return 0;
    }

    /** Wraps the texts to the form's width. */
    public final void layout() {
        for (int i = 0; i < entries.size(); i++) {
            Item item = entry(i);
            if (item.kind == TEXT) {
                // 4 pixels narrower, matching the 2-pixel insets in anchorX.
                item.wrapped = wrap(item.text, item.font, width - 4);
            }
        }
        laidOut = true;
    }

    private static String[] wrap(String text, int font, int width) {
        Vector lines = new Vector();
        // Each newline starts a new line, however short the one before it.
        String[] paragraphs = StringUtils.split(text, '\n');
        for (int p = 0; p < paragraphs.length; p++) {
            String[] words = StringUtils.split(paragraphs[p], ' ');
            // The line grows word by word; when the next word would push it past width, the line
            // is stored and that word starts the next one. A single word wider than width keeps a
            // line to itself.
            String line = words[0];
            for (int w = 1; w < words.length; w++) {
                String longer = line + " " + words[w];
                if (Canvas2.getStringWidth(font, longer) > width) {
                    lines.addElement(line);
                    line = words[w];
                } else {
                    line = longer;
                }
            }
            lines.addElement(line);
        }
        return StringUtils.toStringArray(lines);
    }

    /** How far up and down can scroll: lines of a capped text, or steps of 4 px in the area. */
    private int maxScroll() {
        if (!laidOut) {
            layout();
        }
        if (scrollFrom >= 0) {
            // The overflow is rounded up to 4-pixel steps: 130 pixels of content in a 100-pixel
            // window gives (30 + 3) / 4 = 8 steps, which is 32 pixels.
            return Screen.max(0, (heightOf(scrollFrom, scrollTo) - scrollHeight + 3) / 4);
        }
        // Without a scroll area, the first capped text decides: 10 wrapped lines with 4 shown give
        // 6.
        for (int i = 0; i < entries.size(); i++) {
            Item item = entry(i);
            if (item.kind == TEXT && item.lines > 0) {
                return Screen.max(0, item.wrapped.length - item.lines);
            }
        }
        return 0;
    }

    /** The height of entries from..to, as far as they exist. */
    private int heightOf(int from, int to) {
        int content = 0;
        // A to index past the last entry stops at the end.
        for (int i = from; i <= to && i < entries.size(); i++) {
            content += entryHeight(entry(i));
        }
        return content;
    }

    private static int shownLines(Item item) {
        // With no cap, every wrapped line counts.
        return item.lines > 0 ? Screen.min(item.lines, item.wrapped.length) : item.wrapped.length;
    }

    private int entryHeight(Item item) {
        switch (item.kind) {
            case ITEM:
                // An item is the item font's height plus 4, plus one value-font line when it has a
                // value.
                return Canvas2.getFontHeight(ITEM_FONT) + 4 + (item.value != 0 ? Canvas2.getFontHeight(VALUE_FONT) : 0);
            case LABEL:
                return Canvas2.getFontHeight(item.font) + 2;
            case TEXT:
                return shownLines(item) * Canvas2.getFontHeight(item.font);
            case SPACE:
                return item.size;
            default:
                // Covers IMAGE: the sprite's height plus its gap.
                return Canvas2.getSpriteHeight(item.id) + item.size;
        }
    }

    /**
     * The x for the anchor: the form's centre, or 2 pixels inside its right or left edge.
     */
    private int anchorX(int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x + width / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x + width - 2;
        }
        return x + 2;
    }

    private static int horizontal(int anchor) {
        int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        // Keeps the horizontal bits, using LEFT when there are none, and always adds TOP, since
        // entries are drawn downward from their top y.
        return (h == 0 ? Graphics.LEFT : h) | Graphics.TOP;
    }

    public final void paint(Canvas2 canvas) {
        if (!laidOut) {
            layout();
        }
        int top = y;
        // The title row is the large bold font plus 6 pixels.
        int titleHeight = titleId >= 0 ? Canvas2.getFontHeight(3) + 6 : 0;
        if (titleId >= 0) {
            // The box fits the title, all the entries and 8 pixels, but is never taller than the
            // form's height.
            int boxHeight = Screen.min(titleHeight + heightOf(0, entries.size() - 1) + 8, height);
            // Centred in the screen height less 20: a 200-pixel box on a 320-pixel screen gets its
            // top at 50.
            top = (Display.getHeight() - 20 - boxHeight) / 2;
            // A fill and then an outline of the same rectangle give a brown box with a white
            // border.
            canvas.color = 0x5a3a1a;
            canvas.fillMode = 1;
            canvas.fillRect(x, top, width, boxHeight);
            canvas.color = 0xffffff;
            canvas.fillMode = 0;
            canvas.fillRect(x, top, width, boxHeight);
            canvas.setFont(3);
            canvas.drawString(Strings.get(titleId), x + width / 2, top + 3, Graphics.TOP | Graphics.HCENTER);
        }
        int cy = top + titleHeight + 2;
        int windowTop = 0;
        for (int i = 0; i < entries.size(); i++) {
            Item item = entry(i);
            // The clip starts at the window's top, and cy moves up by scroll times 4, so the
            // entries slide while the window stays put.
            if (i == scrollFrom) {
                windowTop = cy;
                canvas.setClip(0, cy, Display.getWidth(), scrollHeight);
                cy -= scroll * 4;
            }
            drawEntry(canvas, item, i == selected, cy);
            cy += entryHeight(item);
            // After the last scrolled entry, drawing resumes at the window's bottom whatever the
            // content's height, and the full clip returns.
            if (i == scrollTo && scrollFrom >= 0) {
                cy = windowTop + scrollHeight;
                canvas.setClip(0, 0, Display.getWidth(), Display.getHeight());
            }
        }
        // Restored again in case scrollTo lies past the last entry.
        canvas.setClip(0, 0, Display.getWidth(), Display.getHeight());
        // The right softkey's label stands at the default (right) side unless the softkeys are
        // reversed; the left one's at the other side.
        int rightAlign = Config.softkeyReversed ? Screen.swappedSoftkeyAlign() : Screen.defaultSoftkeyAlign();
        int leftAlign = Config.softkeyReversed ? Screen.defaultSoftkeyAlign() : Screen.swappedSoftkeyAlign();
        if (leftSoftkey >= 0 && leftEnabled) {
            // Labels use font 2 and sit 2 pixels above the bottom; a label of -1 or a disabled one
            // is skipped.
            new SoftKeys(leftSoftkey, 2, Screen.softkeyX(leftAlign), Display.getHeight() - 2, Graphics.BOTTOM | leftAlign).draw(canvas);
        }
        if (rightSoftkey >= 0 && rightEnabled) {
            new SoftKeys(rightSoftkey, 2, Screen.softkeyX(rightAlign), Display.getHeight() - 2, Graphics.BOTTOM | rightAlign).draw(canvas);
        }
    }

    private void drawEntry(Canvas2 canvas, Item item, boolean isSelected, int top) {
        int ax = anchorX(item.anchor);
        int anchor = horizontal(item.anchor);
        switch (item.kind) {
            case ITEM: {
                int h = entryHeight(item);
                // The highlight spans the form's width and is 2 pixels shorter than the entry,
                // leaving a gap between items.
                if (isSelected) {
                    canvas.color = 0xa0600c;
                    canvas.fillMode = 1;
                    canvas.fillRect(x, top, width, h - 2);
                }
                canvas.setFont(ITEM_FONT);
                // A text item's own text takes the place of its id's text.
                canvas.drawString(item.text != null ? item.text : Strings.get(item.id), ax, top + 2, anchor);
                if (item.value != 0) {
                    int vy = top + 2 + Canvas2.getFontHeight(ITEM_FONT);
                    canvas.setFont(VALUE_FONT);
                    canvas.drawString(Strings.get(item.value), ax, vy, anchor);
                    // The arrows are 4 pixels shorter than the value font's height and are drawn 8
                    // pixels inside each edge, with widths of 4 and -4.
                    int arrowHeight = Canvas2.getFontHeight(VALUE_FONT) - 4;
                    if (item.selector && item.leftArrow) {
                        Screen.drawArrow(canvas, x + 8, vy + 2, 4, arrowHeight, 0xffffff);
                    }
                    if (item.selector && item.rightArrow) {
                        Screen.drawArrow(canvas, x + width - 8, vy + 2, -4, arrowHeight, 0xffffff);
                    }
                }
                break;
            }
            case LABEL:
                canvas.setFont(item.font);
                canvas.drawString(Strings.get(item.id), ax, top, anchor);
                break;
            case TEXT: {
                canvas.setFont(item.font);
                int first = item.lines > 0 ? scroll : 0;
                int lineHeight = Canvas2.getFontHeight(item.font);
                for (int l = 0; l < shownLines(item); l++) {
                    canvas.drawString(item.wrapped[first + l], ax, top + l * lineHeight, anchor);
                }
                break;
            }
            case IMAGE:
                // The sprite is drawn at the top of its slot, with the anchor reduced to its
                // horizontal part plus TOP.
                canvas.drawSprite(item.id, ax, top, anchor);
                break;
            default:
                break;
        }
    }
}

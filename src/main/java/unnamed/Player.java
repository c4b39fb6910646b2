package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One of the five team members on the story map. The current one stands on a tile and drops
 * into it; a member lost in the mine is no longer available.
 */
public final class Player {

    /** How long the drop plays, in ms. */
    private static final int DROP_TIME = 1000;

    public int index;
    public int col;
    public int row;
    /** Still available (shown at the top right). */
    public boolean showIcon = true;
    /** Ms the drop has played; -1 when not dropping. */
    private int dropTime = -1;

    public Player(int index, int col, int row) {
        this.index = index;
        this.col = col;
        this.row = row;
    }

    /** Map pixels: 20 a column. */
    public final int centerX() {
        return col * 20;
    }

    /** Map pixels: 10 a row. */
    public final int centerY() {
        return row * 10;
    }

    public final void moveTo(int col, int row) {
        this.col = col;
        this.row = row;
    }

    /** Starts the drop. */
    public final void startDrop() {
        dropTime = 0;
    }

    public final void update() {
        if (dropTime >= 0) {
            dropTime += Game.instance.frameTime;
        }
    }

    /** Whether the drop has played out. */
    public final boolean isDropDone() {
        return dropTime >= DROP_TIME;
    }

    public final void finishDrop() {
        dropTime = -1;
    }

    /** Lets go of the drop, played or not. */
    public final void release() {
        dropTime = -1;
    }

    /** The member is no longer available. */
    public final void retire() {
        showIcon = false;
    }

    public final void save(DataOutputStream out) throws IOException {
        out.writeInt(col);
        out.writeInt(row);
        out.writeBoolean(showIcon);
        out.writeInt(dropTime);
    }

    public final void load(DataInputStream in) throws IOException {
        col = in.readInt();
        row = in.readInt();
        showIcon = in.readBoolean();
        dropTime = in.readInt();
    }

    /** Only the current member shows on the map, sinking into its tile while it drops. */
    public final void draw(Canvas2 canvas, Player current, int scrollX, int scrollY) {
        if (this != current || !showIcon) {
            return;
        }
        int sink = dropTime > 0 ? Screen.min(dropTime, DROP_TIME) * 20 / DROP_TIME : 0;
        canvas.drawSprite(126, centerX() - scrollX, centerY() - scrollY + sink, Graphics.BOTTOM | Graphics.HCENTER);
    }
}

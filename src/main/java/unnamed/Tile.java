package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A piece on the story map. Its first tick activates it; once it has been active for its time it
 * resolves. While active a marker bounces above it.
 */
public final class Tile {

    /** How long a tile stays active, in ms. */
    private static final int ACTIVE_TIME = 20000;

    /** Per session (capped at 29), how many pieces of kinds 0 to 3 the board places. */
    public static int[][] countsTable = {
            {4, 1, 0, 0}, {4, 1, 1, 0}, {5, 1, 1, 0}, {5, 2, 1, 0}, {5, 2, 1, 1},
            {6, 2, 1, 1}, {6, 2, 2, 1}, {6, 3, 2, 1}, {7, 3, 2, 1}, {7, 3, 2, 2},
            {7, 3, 3, 2}, {8, 3, 3, 2}, {8, 4, 3, 2}, {8, 4, 3, 3}, {9, 4, 3, 3},
            {9, 4, 4, 3}, {9, 5, 4, 3}, {10, 5, 4, 3}, {10, 5, 4, 4}, {10, 5, 5, 4},
            {11, 5, 5, 4}, {11, 6, 5, 4}, {11, 6, 5, 5}, {12, 6, 5, 5}, {12, 6, 6, 5},
            {12, 7, 6, 5}, {13, 7, 6, 5}, {13, 7, 6, 6}, {13, 7, 7, 6}, {14, 8, 7, 6}
    };

    public int x;
    public int y;
    public int kind;
    /** Active ms left; -1 before the tile is activated. */
    private int timeLeft = -1;
    public int offsetX;
    public int offsetY;
    public int velX;
    public int velY;

    public Tile(int col, int row, int kind) {
        x = col;
        y = row;
        this.kind = kind;
    }

    public Tile(DataInputStream in) throws IOException {
        x = in.readInt();
        y = in.readInt();
        kind = in.readInt();
        timeLeft = in.readInt();
        offsetX = in.readInt();
        offsetY = in.readInt();
        velX = in.readInt();
        velY = in.readInt();
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(kind);
        out.writeInt(timeLeft);
        out.writeInt(offsetX);
        out.writeInt(offsetY);
        out.writeInt(velX);
        out.writeInt(velY);
    }

    public final boolean isActive() {
        return timeLeft > 0;
    }

    /**
     * Activates the tile on its first call; later calls run its time down and bounce its marker.
     * True once the time has run out and the tile resolves.
     */
    public final boolean tick(long startTime) {
        if (timeLeft < 0) {
            timeLeft = ACTIVE_TIME;
            velY = -4;
            return false;
        }
        timeLeft -= Game.instance.frameTime;
        offsetX += velX;
        offsetY += velY;
        velY++;
        if (offsetY > 0) {
            offsetY = 0;
            velY = -4;
        }
        return timeLeft <= 0;
    }

    public final void draw(Canvas2 canvas, int px, int py) {
        if (isActive()) {
            canvas.drawSprite(130 + kind, px + offsetX, py - 10 + offsetY, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}

package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A fire in one cell of the mine level. It grows from kind 0 to 2, burns its cell's floor,
 * spreads to the cells beside it once at kind 2, and goes out under enough water.
 */
public final class Block {

    // Power of a fire; every 100 a kind.
    private static final int POWER_PER_KIND = 100;
    private static final int MAX_POWER = 3 * POWER_PER_KIND - 1;
    // Points for putting out a fire.
    private static final int SCORE = 100;

    public Achievements2 world;
    public int col;
    public int row;
    /** 0 to 2; at 2 the fire burns actors and people. */
    public int kind;
    private int power;
    private int age;

    public Block(Achievements2 world, int col, int row, int kind) {
        this.world = world;
        this.col = col;
        this.row = row;
        this.kind = kind;
        power = kind * POWER_PER_KIND;
    }

    public final void update() {
        age++;
        world.hitBlock(col, row);
        if (power < MAX_POWER) {
            power++;
            kind = power / POWER_PER_KIND;
        }
        if (kind == 2 && Screen.random(100) == 0) {
            world.spawnBlock(col + (Screen.random(2) == 0 ? -1 : 1), row);
        }
    }

    /** Water: hp less power; a fire with none left goes out and scores. */
    public final void hit(int hp) {
        power -= hp;
        if (power < 0) {
            world.clearBlock(col, row);
            world.spawnParticle(SCORE, Achievements2.centerX(col), 23 + 41 * row);
            return;
        }
        kind = power / POWER_PER_KIND;
    }

    public final void draw(Canvas2 canvas, int originX, int originY) {
        canvas.drawSprite(440 + 3 * kind + age % 3, Achievements2.centerX(col) - originX, Achievements2.centerY(row) - originY,
                Graphics.BOTTOM | Graphics.HCENTER);
    }
}

/*
 * Runs one enemy as a tick-driven state machine on a grid whose columns are 32 units wide from x =
 * 40 and whose rows are 41 units apart. Each update applies floor damage, counts down the stun
 * cooldown, advances the frame, chains finished animations into the next state, then moves the
 * enemy for its current state. setState is the single place that picks a frame table (A tables
 * when mirrored, B otherwise), sets frameLength, applies the position jumps of falling, climbing
 * and exiting, and resets frameIndex. State 0 means inactive: draw, drawLabel and takeDamage
 * ignore it and update returns without moving.
 */
package unnamed;

public final class Enemy {

    // Reference
    public Achievements2 game;

    // States
    private static final int REST = 1;
    private static final int SHAKE = 2;
    private static final int WALK_LEFT = 3;
    private static final int WALK_RIGHT = 4;
    private static final int FALL = 5;
    private static final int DIE = 6;
    private static final int CLIMB_START = 7;
    private static final int CLIMB = 8;
    private static final int DESCEND_START = 9;
    private static final int DESCEND = 10;
    private static final int DRAGGED = 11;
    private static final int CARRIED = 12;
    private static final int EXIT = 13;

    /// Fields
    public int health;
    public long lastFireTime;

    /// Position
    public int x;
    public int y;
    public int minX;
    public int maxX;

    /// Animation
    public int state;
    public int[] frames;
    public int frameIndex;
    public int frameLength;
    /**
     * True unless Screen.random(3) returns 0 in the constructor; every animation then uses the A
     * tables when true and the B tables when false.
     */
    public boolean mirrored;
    public boolean facingLeft;
    /**
     * Set by takeDamage when a resting or shaking enemy is hit, so that SHAKE ends in a walk
     * instead of REST; cleared when the cooldown runs out or REST is entered.
     */
    public boolean stunned;

    /// Misc.
    public boolean dead;
    /**
     * Reset to 40 ticks by every hit; when it counts down to zero the enemy stops being stunned
     * and a walking enemy goes back to REST.
     */
    public int cooldown;
    /**
     * Rebuilt on each drawLabel call while the enemy is in SHAKE.
     */
    public EffectList label;

    /// Animation tables
    public static int[] shakeFramesA = new int[]{362, 363, 364, 363, 362, 363, 364, 363, 362, 363, 364, 363};
    public static int[] shakeFramesB = new int[]{623, 624, 625, 624, 623, 624, 625, 624, 623, 624, 625, 624};
    public static int[] restFramesA = new int[]{365};
    public static int[] restAltFramesA = new int[]{366};
    public static int[] restFramesB = new int[]{626};
    public static int[] restAltFramesB = new int[]{627};
    public static int[] fallFramesA = new int[]{387, 388, 389, 390, 391, 392, 393};
    public static int[] fallFramesB = new int[]{648, 649, 650, 651, 652, 653, 654};
    public static int[] dieFramesA = new int[]{367, 368, 369, 370, 371, 372, 373, 374, 375, 376, 377, 378, 379, 380, 381, 382, 383, 384, 385, 386};
    public static int[] dieFramesB = new int[]{628, 629, 630, 631, 632, 633, 634, 635, 636, 637, 638, 639, 640, 641, 642, 643, 644, 645, 646, 647};
    public static int[] walkRightFramesA = new int[]{394, 395, 396, 397, 398, 399};
    public static int[] walkRightFramesB = new int[]{655, 656, 657, 658, 659, 660};
    public static int[] walkLeftFramesA = new int[]{518, 519, 520, 521, 522, 523};
    public static int[] walkLeftFramesB = new int[]{691, 692, 693, 694, 695, 696};
    public static int[] descendStartFramesA = new int[]{406, 407, 408, 409, 410, 411};
    public static int[] descendStartFramesB = new int[]{667, 668, 669, 670, 671, 672};
    public static int[] descendFramesA = new int[]{400, 401, 402, 403, 404, 405};
    public static int[] descendFramesB = new int[]{661, 662, 663, 664, 665, 666};
    public static int[] climbStartFramesA = new int[]{418, 419, 420, 421, 422, 423};
    public static int[] climbStartFramesB = new int[]{679, 680, 681, 682, 683, 684};
    public static int[] climbFramesA = new int[]{412, 413, 414, 415, 416, 417};
    public static int[] climbFramesB = new int[]{673, 674, 675, 676, 677, 678};
    public static int[] grabbedLeftFramesA = new int[]{524, 525, 526, 527, 528, 529};
    public static int[] grabbedLeftFramesB = new int[]{697, 698, 699, 700, 701, 702};
    public static int[] grabbedRightFramesA = new int[]{491, 492, 493, 494, 495, 496};
    public static int[] grabbedRightFramesB = new int[]{685, 686, 687, 688, 689, 690};
    /**
     * Six copies of one image match the frameLength of 6 set for CARRIED, so the carried pose
     * holds still without changing frameLength.
     */
    public static int[] grabbedLeftStillFramesA = new int[]{525, 525, 525, 525, 525, 525};
    public static int[] grabbedRightStillFramesA = new int[]{492, 492, 492, 492, 492, 492};
    public static int[] grabbedLeftStillFramesB = new int[]{698, 698, 698, 698, 698, 698};
    public static int[] grabbedRightStillFramesB = new int[]{686, 686, 686, 686, 686, 686};
    public static int[] exitFramesA = new int[]{390, 388};
    public static int[] exitFramesB = new int[]{651, 649};

    /// Constructor

    public Enemy(Achievements2 reference, int minX, int minY, int maxX, int maxY, int x, int y) {
        // mirrored must be chosen before setState(REST), because setState reads it to pick the
        // rest table.
        game = reference;
        health = 250;
        this.minX = minX;
        this.maxX = maxX;
        stunned = false;
        facingLeft = false;
        state = 0;
        cooldown = 0;
        this.x = x;
        this.y = y;
        lastFireTime = Game.clock;
        mirrored = Screen.random(3) > 0;
        dead = false;
        setState(REST);
    }


    /// Drawing

    public final void draw(Canvas2 canvas, int x, int y) {
        if (state == 0) {
            return;
        }

        // Screen y grows downward while world y grows upward, so the world y is subtracted from
        // the camera value; camera 300 and enemy y 100 give screen y 200.
        int screenY = y - this.y;
        boolean visible = true;

        // Hidden while carried and the player is in one of these states
        if (state == CARRIED) {
            // A carried enemy is not drawn while the player is in states 5 to 8.
            Actor player = Achievements2.getPlayerCursor();
            switch (player.state) {
                case 5:
                case 6:
                case 7:
                case 8:
                    visible = false;
                    break;
            }
        }
        if (visible) {
            canvas.drawSprite(frames[frameIndex], this.x - x, screenY, 3);
        }
    }

    public final void drawLabel(Canvas2 canvas, int x, int y) {
        if (state == 0) {
            return;
        }
        int screenY = y - this.y;
        // Only a shaking enemy shows text string 199, placed 10 right of and 20 above its sprite.
        if (state == SHAKE) {
            label = new EffectList(0);
            label.showText(Strings.get(199));
            label.draw(canvas, (this.x - x) + 10, screenY - 20);
        }
    }

    /// Update

    private void settleGround() {
        // Cell 25 climbs (CLIMB_START) unless the Enemy is already on the second-last row or
        // beyond, where it walks left. Cell 24 starts DESCEND_START. Anything else rests.
        int cell = game.spriteAt(x, y);
        if (cell == 25) {
            if (Achievements2.rowOf(y) < game.floors - 1) {
                setState(CLIMB_START);
            } else {
                setState(WALK_LEFT);
            }
        } else if (cell == 24) {
            setState(DESCEND_START);
        } else {
            setState(REST);
        }
    }

    public final void update() {
        // Standing on block type 2 costs 5 health on every tick; from 250 health it takes 51
        // ticks, because health must fall below zero before DIE starts.
        if (game.blockAt(x, y) == 2) {
            takeDamage(5);
        }
        // The cooldown is only decremented while it is nonzero, so it stops at zero instead of
        // going negative.
        if (cooldown != 0 && --cooldown == 0) {
            stunned = false;
            if (state == WALK_LEFT || state == WALK_RIGHT) {
                setState(REST);
            }
        }
        // Every state set through setState gives frameLength a value of at least 1; state 0 keeps
        // the previous length, so the modulo never divides by zero.
        frameIndex = (frameIndex + 1) % frameLength;
        if (frameIndex == 0) {
            // Chains: CLIMB_START to CLIMB (y += 41) to walk, and DESCEND_START to DESCEND
            // (y -= 41) to walk. DIE ends in state 0.
            switch (state) {
                case SHAKE:
                    if (stunned) {
                        setState(Screen.random(2) == 0 ? WALK_RIGHT : WALK_LEFT);
                    } else {
                        setState(REST);
                    }
                    break;

                case FALL:
                    if (facingLeft) {
                        setState(WALK_LEFT);
                    } else {
                        setState(WALK_RIGHT);
                    }
                    break;

                // The death animation leaves the enemy in state 0, inactive but not dead.
                case DIE:
                    setState(0);
                    break;

                case CLIMB_START:
                    setState(CLIMB);
                    break;

                case CLIMB:
                case DESCEND:
                    if (facingLeft) {
                        setState(WALK_LEFT);
                    } else {
                        setState(WALK_RIGHT);
                    }
                    break;

                case DESCEND_START:
                    setState(DESCEND);
                    break;
                
                case EXIT:
                    // EXIT holds on its last frame instead of looping.
                    frameIndex = frameLength - 1;
                    break;
            }
        }
        // States without a case here (0, SHAKE, FALL, DIE and the climb and descend states) only
        // animate and do not move.
        switch (state) {
            default:
                return;

            case REST:
                // A diggable cell under a resting enemy takes priority over everything else and
                // makes it fall.
                if (game.canDig(x, y)) {
                    setState(FALL);
                    return;
                }
                // Roughly 1 tick in 20 the enemy acts: 1 in 7 of those start SHAKE, the rest swap
                // between the two rest poses of its table set.
                if (Screen.random(20) == 0) {
                    if (Screen.random(7) == 0) {
                        setState(SHAKE);
                        return;
                    }
                    if (mirrored) {
                        frames = frames == restFramesA ? restAltFramesA : restFramesA;
                    } else {
                        frames = frames == restFramesB ? restAltFramesB : restFramesB;
                    }
                }
                break;

            case WALK_LEFT:
                // Moves 3 units a tick; reaching minX is tested before the ground, so at the limit
                // settleGround decides the next state.
                x -= 3;
                if (x < minX) {
                    x = minX;
                    settleGround();
                    return;
                } else if (game.canDig(x, y)) {
                    setState(FALL);
                    return;
                }
                // About 1 tick in 140 a walking enemy stops to shake.
                if (Screen.random(140) == 0) {
                    setState(SHAKE);
                    return;
                }
                break;

            case WALK_RIGHT:
                x += 3;
                if (game.canDig(x, y)) {
                    setState(FALL);
                    return;
                }
                if (x > maxX) {
                    x = maxX;
                    settleGround();
                } else {
                    if (Screen.random(140) == 0) {
                        setState(SHAKE);
                        return;
                    }
                }
                break;

            // Pulled left 5 units a tick until it reaches minX, where it starts to exit.
            case DRAGGED:
                x -= 5;
                if (x < minX) {
                    x = minX;
                    setState(EXIT);
                }
                break;

            case CARRIED:
                // Carried along with the player
                Actor player = Achievements2.getPlayerCursor();
                // Position and facing are copied from the player on every tick, so the enemy moves
                // only with the player.
                x = player.posX;
                y = player.posY;
                facingLeft = player.facingLeft;
                // Player states 28, 9 and 1 use tables of six identical frames, so the image holds
                // still while frameIndex cycles.
                if (player.state == 28 || player.state == 9 || player.state == 1) {
                    if (facingLeft) {
                        if (mirrored) {
                            frames = grabbedLeftStillFramesA;
                        } else {
                            frames = grabbedLeftStillFramesB;
                        }
                    } else if (mirrored) {
                        frames = grabbedRightStillFramesA;
                    } else {
                        frames = grabbedRightStillFramesB;
                    }
                } else if (facingLeft) {
                    if (mirrored) {
                        frames = grabbedLeftFramesA;
                    } else {
                        frames = grabbedLeftFramesB;
                    }
                } else if (mirrored) {
                    frames = grabbedRightFramesA;
                } else {
                    frames = grabbedRightFramesB;
                }
                // Being carried to minX ends the carry: the enemy starts to exit and the player is
                // put in state 1.
                if (x <= minX) {
                    x = minX;
                    setState(EXIT);
                    player.setState(1);

                }
                break;

            case EXIT:
                // Rises 15 units a tick; setState(EXIT) has already added 5, so from y 128 it
                // starts at 133 and passes 0 after 9 ticks (133 − 135 = −2).
                y -= 15;
                if (y <= 0) {
                    // Reaching the top counts a rescue, queues sound 3, spawns a particle of 100,
                    // shows message 132 and leaves the enemy inactive and dead for good.
                    game.rescueCount++;
                    Achievements2.pendingSound = 3;
                    game.spawnParticle(100, x, y);
                    game.showMessage(132);
                    setState(0);
                    dead = true;
                }
                break;
        }
    }

    /// Misc

    public final void setState(int state) {
        if (dead && state != 0) {
            return;
        }
        // Asking for the current state does nothing, so the running animation is not restarted.
        if (this.state == state) {
            return;
        }
        switch (state) {
            // Entering REST clears the stun and the cooldown, so a rest reached by any path ends
            // the hit reaction.
            case REST:
                stunned = false;
                cooldown = 0;
                if (mirrored) {
                    frames = restFramesA;
                } else {
                    frames = restFramesB;
                }
                frameLength = 1;
                break;

            case SHAKE:
                if (mirrored) {
                    frames = shakeFramesA;
                } else {
                    frames = shakeFramesB;
                }
                frameLength = 12;
                break;

            case WALK_LEFT:
                facingLeft = true;
                if (mirrored) {
                    frames = walkLeftFramesA;
                } else {
                    frames = walkLeftFramesB;
                }
                frameLength = 6;
                break;

            case WALK_RIGHT:
                facingLeft = false;
                if (mirrored) {
                    frames = walkRightFramesA;
                } else {
                    frames = walkRightFramesB;
                }
                frameLength = 6;
                break;

            case FALL:
                // Snaps to its column centre, then drops one 41-unit row at once; the fall frames
                // play after the move.
                alignToGrid();
                y -= 41;
                if (mirrored) {
                    frames = fallFramesA;
                } else {
                    frames = fallFramesB;
                }
                frameLength = 7;
                break;

            case DIE:
                if (mirrored) {
                    frames = dieFramesA;
                } else {
                    frames = dieFramesB;
                }
                frameLength = 20;
                // Message 131 is shown when the death animation starts.
                game.showMessage(131);
                break;

            case CLIMB_START:
                alignToGrid();
                if (mirrored) {
                    frames = climbStartFramesA;
                } else {
                    frames = climbStartFramesB;
                }
                frameLength = 6;
                break;

            case CLIMB:
                // The row change happens only when CLIMB begins, after CLIMB_START has played.
                // Columns from index 4 on face left: x 152 gives (112 / 32) = 3 and faces right, x
                // 184 gives 4 and faces left.
                y += 41;
                facingLeft = (x - 40) / 32 > 3;
                if (mirrored) {
                    frames = climbFramesA;
                } else {
                    frames = climbFramesB;
                }
                frameLength = 6;
                break;

            case DESCEND_START:
                alignToGrid();
                if (mirrored) {
                    frames = descendStartFramesA;
                } else {
                    frames = descendStartFramesB;
                }
                frameLength = 6;
                break;

            case DESCEND:
                y -= 41;
                // Same rule as CLIMB, but the row drops 41 units at the start of DESCEND.
                facingLeft = (x - 40) / 32 > 3;
                if (mirrored) {
                    frames = descendFramesA;
                } else {
                    frames = descendFramesB;
                }
                frameLength = 6;
                break;

            case DRAGGED:
                // facingLeft is forced to false first, so a dragged enemy always uses the
                // right-facing grab tables.
                facingLeft = false;
                if (facingLeft) {
                    if (mirrored) {
                        frames = grabbedLeftFramesA;
                    } else {
                        frames = grabbedLeftFramesB;
                    }
                } else if (mirrored) {
                    frames = grabbedRightFramesA;
                } else {
                    frames = grabbedRightFramesB;
                }
                frameLength = 6;
                break;

            case CARRIED:
                // The carried pose takes its facing from the player at the moment of capture;
                // update keeps it in step afterwards.
                facingLeft = Achievements2.getPlayerCursor().facingLeft;
                if (facingLeft) {
                    if (mirrored) {
                        frames = grabbedLeftFramesA;
                    } else {
                        frames = grabbedLeftFramesB;
                    }
                } else if (mirrored) {
                    frames = grabbedRightFramesA;
                } else {
                    frames = grabbedRightFramesB;
                }
                frameLength = 6;
                break;

            case EXIT:
                // Exit always starts from x = 10, nudged 5 units up, and its last frame is held by
                // update.
                x = 10;
                y += 5;
                if (mirrored) {
                    frames = exitFramesA;
                } else {
                    frames = exitFramesB;
                }
                frameLength = 2;
                break;
        }
        // State and frameIndex are written for every value, including 0 and values with no case,
        // which keep the old frames.
        this.state = state;
        frameIndex = 0;
    }

    private void alignToGrid() {
        // Snaps x to the centre of its 32-wide column from x = 40; x 100 gives (60 / 32) = 1, so
        // 40 + 32 + 16 = 88. Java division truncates toward zero, so x 30 gives 56.
        x = 40 + ((x - 40) / 32) * 32 + 16;
    }

    public final boolean isNear(int targetX, int targetY, int distance) {
        // True only on exactly the same y and with a horizontal gap of at most distance,
        // inclusive.
        return y == targetY && Screen.abs(x - targetX) <= distance;
    }

    private void takeDamage(int amount) {
        // No damage while inactive, carried, dragged, leaving or in the DIE animation.
        if (state == 0 || state == DRAGGED || state == CARRIED || state == EXIT || state == DIE) {
            return;
        }
        // Every hit that gets through resets the cooldown to 40, even if the enemy was already
        // counting down.
        health -= amount;
        cooldown = 40;
        // Health must fall below zero; a hit that leaves exactly 0 does not kill.
        if (health < 0) {
            game.spawnParticle(-300, x, y);
            health = 0;
            Achievements2.pendingSound = 2;
            setState(DIE);
        }
        // This runs after a killing hit too. DIE then matches none of these branches, so
        // the death animation is kept.
        if (state == REST || state == SHAKE) {
            stunned = true;
            setState(Screen.random(2) == 0 ? WALK_RIGHT : WALK_LEFT);
        } else if (state == WALK_LEFT) {
            // A walking enemy that is hit turns around with a chance of about one in three.
            if (Screen.random(3) == 0) {
                setState(WALK_RIGHT);
            }
        } else if (state == WALK_RIGHT) {
            if (Screen.random(3) == 0) {
                setState(WALK_LEFT);
            }
        }
    }

    /**
     * Sets the position directly, with no clamping to minX or maxX and no change of state.
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}

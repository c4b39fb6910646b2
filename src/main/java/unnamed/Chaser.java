package unnamed;

public final class Chaser {

    // Hits left before the Chaser dies
    public int hitPoints;

    // Position related
    public int x;
    public int y;
    public int leftLimit;     // Left patrol limit
    public int rightLimit;    // Right patrol limit
    public int lowerY;        // Y boundary checked at the left limit
    public int startY;        // Y position at start

    // State machine
    public int state;         // Current behavior state (0 = none yet)
    public int ticks;         // Number of updates so far
    public int directionMode; // Row direction: 0 or 1 = which way to change rows, 2 = none
    public boolean isFlipped;

    // Animation
    public int[] frames;      // Frames of the current animation
    public int frameIndex;    // Current frame index in the animation sequence
    public int frameCount;    // Total frames in current animation

    // Technical
    public Achievements2 game;


    // Animation Frame Sequences (image ids)
    public int[] dieFrames = new int[]{599, 600, 601, 602, 603, 604, 605, 606, 607, 608, 609, 610, 611, 612, 613, 614, 615, 616, 617, 618, 619, 620, 621, 622};
    public int[] attackFrames = new int[]{560, 561, 562};
    public int[] shiftRightFrames = new int[]{569, 570, 571, 572, 573, 574, 575};
    public int[] shiftLeftFrames = new int[]{582, 583, 584, 585, 586, 587, 588};
    public int[] walkRightFrames = new int[]{576, 577, 578};
    public int[] walkLeftFrames = new int[]{579, 580, 581};
    public int[] enterStairFrames = new int[]{565, 566};
    public int[] enterStairAltFrames = new int[]{567, 568};
    public int[] climbUpFrames = new int[]{563, 564};
    public int[] leaveStairFrames = new int[]{566, 565};
    public int[] climbDownFrames = new int[]{564, 563};



    // Constructor
    public Chaser(Achievements2 game, int startX, int startY, int leftLimit, int rightLimit, int lowerY) {
        this.game = game;
        this.x = startX;
        this.y = startY;
        this.startY = startY;
        this.leftLimit = leftLimit;
        this.rightLimit = rightLimit;
        this.lowerY = lowerY;
        this.hitPoints = 3;
        this.directionMode = 0;
        // state starts at 0 and frames is null until this call. draw and update need the frames
        // and frameCount it sets.
        setState(1);
    }

    public final void draw(Canvas2 canvas, int cameraX, int cameraY) {
        canvas.drawSprite(frames[frameIndex], x - cameraX, cameraY - y, 3);
    }

    public final void update() {

        // frames iteration and performing actions for end of animations
        ticks++;
        frameIndex++;
        // A wrap to 0 means the current animation has just played through, so the end-of-animation
        // moves below fire once per loop. The constructor's setState(1) makes sure frameCount is
        // never 0 here.
        frameIndex %= frameCount;
        if (frameIndex == 0) {
            // Animation chains: 3 or 4 lead to 5 (y -= 41), then walk. 6 leads to 7 (y += 41),
            // then walk. 8 or 9 end in attack (11) with row changes stopped. 10 ends the game.
            switch (state) {
                case 3:
                case 4:
                    setState(5);
                    break;
                case 5:
                    setState(isFlipped ? 1 : 2);
                    break;
                case 6:
                    setState(7);
                    break;
                case 7:
                    setState(isFlipped ? 1 : 2);
                    break;
                case 8:
                case 9:
                    directionMode = 2;
                    setState(11);
                    break;
                case 10:
                    game.clearOverlay();
                    // Returning here leaves the dying Chaser where it is for the rest of the
                    // update.
                    return;
            }
        }
        // While the 24-frame death animation plays, the Chaser neither moves nor reacts to the
        // player.
        if (state == 10) {
            return;
        }


        // Retrieving player position
        Actor player = Achievements2.getPlayerCursor();
        int playerX = Achievements2.columnOf(player.posX);
        int playerY = Achievements2.rowOf(player.posY);
        // Is 1 only when the player's row equals game.floors.
        int playerOnRoof = playerY == game.floors ? 1 : 0;
        int borderMax = Achievements2.columnOf(rightLimit);
        int borderMin = Achievements2.columnOf(leftLimit);
        int curY = Achievements2.rowOf(y);
        int curX = Achievements2.columnOf(x);



        // At a patrol limit, one row below the player's row index and next to the player: attack
        if (curY == playerY + 1) {
            if (directionMode == 0 && curX == borderMax && (playerX == borderMax || playerX == borderMax - 1)) {
                directionMode = 2;
                setState(11);
            } else if (directionMode == 0 && curX == borderMin && (playerX == borderMin || playerX == borderMin + 1)) {
                directionMode = 2;
                setState(11);
            }
        }


        // At a patrol limit, one row above the player's row index and next to the player: attack
        if (curY == playerY - 1) {
            if (directionMode == 1 && curX == borderMax && (playerX == borderMax || playerX == borderMax - 1)) {
                directionMode = 2;
                setState(11);
            } else if (directionMode == 1 && curX == borderMin && (playerX == borderMin || playerX == borderMin + 1)) {
                directionMode = 2;
                setState(11);
            }
        }



        // Player on the last row: usually head for the player's row at once
        boolean rushPlayer = true;
        // rushPlayer stays true only when the player is on row game.floors and the roll is below 30
        // of 40.
        if (playerOnRoof == 0 || Screen.random(40) >= 30) {
            rushPlayer = false;
        }



        // Player's row index is lower: switch to direction mode 0
        if (curY > playerY && directionMode != 0) {
            // Without a rush, the switch needs a roll of 0 or 1 out of 20.
            if (Screen.random(20) < 2 || rushPlayer) {
                directionMode = 0;
                // Row parity picks the walking direction. In mode 0 an even row walks left (state
                // 2) and an odd row walks right. Mode 1 is the reverse; for example curY 4 gives
                // state 1 there.
                setState((curY & 1) == 0 ? 2 : 1);
            }
        }




        // Player's row index is higher: switch to direction mode 1
        if (curY < playerY && directionMode != 1) {
            if (Screen.random(20) < 2 || rushPlayer) {
                directionMode = 1;
                setState((curY & 1) == 0 ? 1 : 2);
            }
        }



        // Same row as the player
        if (curY == playerY) {
            if (playerOnRoof != 0) {
                // A player at or right of the Chaser turns it to walk right.
                if (player.posX >= x) {
                    directionMode = 0;
                    setState(1);
                }
            } else if (Screen.random(40) < 2) {
                game.setIndestructible(Achievements2.columnOf(x), Achievements2.rowOf(y));
            }
        }



        if (directionMode == 0) {
            switch (state) {
                case 1:
                    x += 8;
                    if (x >= rightLimit) {
                        x = rightLimit;
                        // At the right limit the Chaser enters the stair with alternate frames (4)
                        // on its start row, otherwise with 3. Both chain into state 5.
                        setState(startY == y ? 4 : 3);
                    }
                    break;
                case 2:
                    x -= 8;
                    if (x <= leftLimit) {
                        x = leftLimit;
                        // At the left limit, above lowerY it takes the stair. Otherwise it shifts
                        // right (8), which then chains into an attack.
                        setState(y > lowerY ? 3 : 8);
                    }
                    break;
            }
        } else if (directionMode == 1) {
            switch (state) {
                case 1:
                    x += 8;
                    if (x >= rightLimit) {
                        x = rightLimit;
                        // With y at or past startY, the Chaser shifts away from the limit and then
                        // attacks. Otherwise it takes stair states 6 then 7, which add 41 to y.
                        if (startY <= y) {
                            setState(9);
                        } else {
                            setState(6);
                        }
                    }
                    break;
                case 2:
                    x -= 8;
                    if (x <= leftLimit) {
                        x = leftLimit;
                        if (startY <= y) {
                            setState(8);
                        } else {
                            setState(6);
                        }
                    }
                    break;
            }
        }




        // Randomly leave the attack state and walk on

        if (state == 11) {
            curY = Achievements2.rowOf(y);
            // Two independent rolls. A first roll below 5 goes to mode 1. Failing that, a second
            // roll below 5 goes to mode 0. Otherwise the attack continues.
            if (Screen.random(10) < 5) {
                directionMode = 1;
                setState((curY & 1) == 0 ? 1 : 2);
                return;
            } else if (Screen.random(10) < 5) {
                directionMode = 0;
                setState((curY & 1) == 0 ? 2 : 1);
            }
        }
    }

    private void setState(int state) {
        // Calling with the current state does nothing. The frame index is not reset, and the y ±41
        // and x ±23 moves below are not applied twice.
        if (this.state == state) {
            return;
        }
        switch (state) {
            case 1:
                isFlipped = false;
                frames = walkRightFrames;
                frameCount = walkRightFrames.length;
                break;
            case 2:
                isFlipped = true;
                frames = walkLeftFrames;
                frameCount = walkLeftFrames.length;
                break;
            case 3:
                frames = enterStairFrames;
                frameCount = enterStairFrames.length;
                break;
            case 4:
                frames = enterStairAltFrames;
                frameCount = enterStairAltFrames.length;

                break;
            case 5:
                y -= 41;
                frames = climbUpFrames;
                frameCount = climbUpFrames.length;
                break;
            case 6:
                frames = climbDownFrames;
                frameCount = climbDownFrames.length;
                break;
            case 7:
                // Changes level: y moves by 41
                y += 41;
                frames = leaveStairFrames;
                frameCount = leaveStairFrames.length;
                break;
            case 8:
                // Shifted right, not past the right limit
                x += 23;
                if (x >= rightLimit) {
                    x = rightLimit;
                }
                frames = shiftRightFrames;
                frameCount = shiftRightFrames.length;
                break;
            case 9:
                // Shifted left, not past the left limit
                x -= 23;
                if (x <= leftLimit) {
                    x = leftLimit;
                }
                frames = shiftLeftFrames;
                frameCount = shiftRightFrames.length;
                break;
            case 10:
                // Dying also stops row changes for good.
                directionMode = 2;
                frames = dieFrames;
                frameCount = dieFrames.length;
                break;
            case 11:
                frames = attackFrames;
                frameCount = attackFrames.length;
                break;
        }
        frameIndex = 0;
        this.state = state;
    }

    public final void checkHit(int playerX, int playerY) {
        // Only exact level matches count. Horizontally the window is open on both sides: with
        // playerX 100, x from 87 to 113 is hit.
        if (y == playerY) // On same level with the player
        {
            if (x > playerX - 14 && x < playerX + 14) {
                // Chaser is walking, shifted or attacking
                if (state == 2 || state == 9 || state == 1 || state == 8 || state == 11) {
                    // hitPoints starts at 3, so the third hit kills.
                    hitPoints--;
                    if (hitPoints <= 0) {
                        setState(10);

                        // Create popup for defeated Chaser
                        Achievements2.pendingSound = 5;
                        game.spawnParticle(50, x, y);
                    } else {
                        // A surviving Chaser is knocked toward one side: right (8) if it lies past
                        // |Actor.lastX|, otherwise left (9).
                        if (x > Math.abs(Actor.lastX)) {
                            setState(8);
                        } else {
                            setState(9);
                        }
                    }
                }
            }
        }
    }

    public final boolean isTouching(int playerX, int playerY) {
        if (state == 10) {
            return false;
        }
        if (state == 8) {
            if (y == playerY) {
                // During a right shift the touch zone spans from 27 before x up to leftLimit + 7.
                // For example, with leftLimit 100 and x 123, playerX from 96 to 107 touches.
                if (playerX < leftLimit + 8 && playerX >= x - 23 - 4) {
                    return true;
                }
            }
        } else {
            if (y == playerY) {
                // Otherwise a touch needs x strictly within 8 of playerX: playerX 100 touches x
                // from 93 to 107.
                if (x > playerX - 8 && x < playerX + 8) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean onTouched(int x, int y) {
        if (isTouching(x, y)) {
            // Within 23 of a limit the shift always points away from that limit, so the 23-step
            // move stays inside the patrol range.
            if (this.x < leftLimit + 23) {
                setState(8);
            } else if (this.x > rightLimit - 23) {
                setState(9);
            } else {
                setState(this.x >= x ? 8 : 9);
            }
            return true;
        } else {
            return false;
        }
    }
}

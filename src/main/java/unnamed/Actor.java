/*
 * Runs one on-screen character, either the keyboard-driven player or a helper, as an integer state
 * machine over the world grid held by Achievements2. onKeyPressed and onKeyReleased turn keys into
 * setState calls. update runs once per frame: it applies hazards, advances the animation, and
 * moves the actor according to its state. When an animation wraps back to frame 0, update picks a
 * follow-up state, using decideNextState for helpers. setState picks the frame table and its
 * length and resets frameIndex, so every real state change restarts the animation. draw and
 * drawLadder split the sprite drawing so ladder frames go in their own pass, while drawSpeech and
 * drawLives draw the player's speech and life icons; lastX, shakeOffset and alertShown are static
 * and shared by every Actor.
 */
package unnamed;

public final class Actor {
    /**
     * Shared world grid; every block, sprite, room and energy query below goes through it.
     */
    public Achievements2 world;
    /**
     * Set by launch; when a helper in Run Right with actionMode 3 decides its next state, it puts
     * this partner into state 23.
     */
    public Actor partner;
    /**
     * Enemy picked up in tryStartAction. isMounted counts it only while its state is 12, and
     * loseLife, state 11/25 entry and several canDig falls put it back to state 1.
     */
    public Enemy mount;
    /**
     * Milliseconds left before a released jump may end the charge state; update lowers it by the
     * frame time for the player and clamps it at 0.
     */
    public int cooldown;
    /**
     * Records a jump release during state 9 so that update can end the charge once cooldown
     * reaches 0.
     */
    public boolean jumpReleased;
    /**
     * 0 means the actor can be hurt. Once set to 1 after a flash, update counts it up to 30 and
     * then back to 0. Odd values hide the sprite in draw, which makes it blink, and loseLife
     * ignores hits while it is nonzero.
     */
    public int blinkTimer;
    /**
     * When true, skips the hazard checks in update and every canDig-triggered fall.
     */
    public boolean ignoresWalls;
    public boolean isHelper;
    public int lives;
    /**
     * Runs from 0 to 100. State 9 drains one point per update; refillCharge or a helper's return
     * through state 15 puts it back to 100.
     */
    public int charge;
    /**
     * Cleared when a helper's Attack state 21 finishes, set again when it returns through state
     * 15, and passed to world.hasRoom.
     */
    public boolean ready;
    public int posX;
    public int posY;
    /**
     * minX and maxX clamp horizontal movement; baseY is the reference height for snapping to
     * 41-pixel rows.
     */
    public int minX;
    public int baseY;
    public int maxX;
    public int velocityY;
    /**
     * 0 means inactive: no drawing and no key handling, and update stops after its speech and
     * player checks.
     */
    public int state;
    /**
     * Mode given to a helper by launch; decideNextState and the Run Left/Right cases read it to
     * choose actions.
     */
    public int actionMode;
    /**
     * Stopping x for a helper running right, and the target y for the vertical moves in states 13
     * and 15.
     */
    public int limitX;
    public int limitY;
    public boolean facingLeft;
    /**
     * frameIndex wraps modulo frameLength, so frameLength must not exceed the length of the
     * current frames table.
     */
    public int[] frames;
    public int frameLength;
    public int frameIndex;
    public int age;
    public boolean stateChanged;
    /**
     * Index into the dash effect tables; it cycles through effectFrameCount (3) frames while
     * charging.
     */
    public int effectFrame;
    public int effectFrameCount;
    /**
     * Shared by all actors: the posX most recently drawn.
     */
    public static int lastX = 0;
    /**
     * Shared by all actors; setState(12) sets it to -30 when the landing frames are not used.
     */
    public static int shakeOffset = 0;

    /**
     * 27 entries, matching frameLength 27 for states 1 and 27. The carry idle tables below repeat
     * these values for state 28.
     */
    public static int[] idleLeftFrames = {291, 291, 291, 291, 291, 291, 291, 291,
        291, 291, 292, 292, 292, 292, 292, 291,
        291, 291, 291, 291, 292, 293, 292, 293,
        292, 293, 292};
    public static int[] idleRightFrames = {198, 198, 198, 198, 198, 198, 198, 198,
        198, 198, 199, 199, 199, 199, 199, 198,
        198, 198, 198, 198, 199, 200, 199, 200,
        199, 200, 199};
    public static int[] runLeftFrames = {285, 286, 287, 288, 289, 290};
    public static int[] runRightFrames = {168, 169, 170, 171, 172, 173};
    public static int[] ladderEnterFrames = {180, 181, 182, 183, 184, 185};
    public static int[] ladderClimbFrames = {174, 175, 176, 177, 178, 179};
    public static int[] ladderExitFrames = {192, 193, 194, 195, 196, 197};
    public static int[] ladderDescendFrames = {186, 187, 188, 189, 190, 191};
    public static int[] chargeLeftFrames = {294, 295};
    public static int[] chargeRightFrames = {201, 202};
    public static int[] attackLeftFrames = {296, 297};
    public static int[] attackRightFrames = {203, 204};
    public static int[] dashEffectLeft = {501, 502, 503};
    public static int[] dashEffectRight = {498, 499, 500};
    public static int[] fallLeftFrames = {298, 299, 300, 301, 302, 303, 304, 305};
    public static int[] fallRightFrames = {205, 206, 207, 208, 209, 210, 211, 212};
    public static int[] landFrames = {213, 214, 215, 216, 217, 218, 219, 220, 221,
        222, 223, 224, 225, 226};
    public static int[] bounceFrames = {227, 228};
    public static int[] knockbackFrames = {229, 230, 231, 232, 233, 234, 235};
    public static int[] stunFrames = {236, 237, 238, 239};
    public static int[] deathFrames = {240, 241, 242, 241, 240, 243};
    public static int[] fallFrames = {248, 249, 250, 251, 252, 253};
    public static int[] attackFrames = {254, 255, 256, 257, 258};
    public static int[] dragFrames = {285, 286, 287, 288, 289, 290};
    public static int[] carryIdleLeftFrames = {291, 291, 291, 291, 291, 291, 291, 291,
        291, 291, 292, 292, 292, 292, 292, 291,
        291, 291, 291, 291, 292, 293, 292, 293,
        292, 293, 292};
    public static int[] carryIdleRightFrames = {198, 198, 198, 198, 198, 198, 198, 198,
        198, 198, 199, 199, 199, 199, 199, 198,
        198, 198, 198, 198, 199, 200, 199, 200,
        199, 200, 199};
    public static int[] carryRunLeftFrames = {285, 286, 287, 288, 289, 290};
    public static int[] carryRunRightFrames = {168, 169, 170, 171, 172, 173};
    public static int[] crouchFrames = {312, 313, 314, 315, 316, 317};
    public static int[] diveFrames = {251, 249};
    public static int[] skidRightFrames = {271, 272, 273, 273, 273};
    public static int[] skidLeftFrames = {318, 319, 320, 320, 320};
    public static int[] stumbleFrames = {274, 275, 276, 275};
    public static int[] victoryLeftFrames = {321};
    public static int[] victoryRightFrames = {277};
    public static int[] hitEffectLeft = {322, 323, 324, 325, 326, 327, 328};
    public static int[] hitEffectRight = {278, 279, 280, 281, 282, 283, 284};
    /**
     * Counts from 1 to 15 after state 26 ends, and draw shows the hit effect while it is nonzero.
     * attackFacingLeft, attackX and attackY freeze the facing and position at that moment, so the
     * effect stays put while the actor moves.
     */
    public int attackTimer;
    public boolean attackFacingLeft;
    public int attackX;
    public int attackY;
    /**
     * Milliseconds the current speech stays visible; only the player uses it.
     */
    public int speechTimer;
    public int speechRepeat;
    /**
     * Speech list created only for the player; it stays null for helpers.
     */
    public EffectList speech;
    /**
     * Static, so once one player reaches feet row 1, no Actor shows that alert again.
     */
    public static boolean alertShown = false;

    public static final int lifeIconX = 1 + Config.networkOffset;

    /**
     * Width of sprite 86, so life icons sit side by side with no gap.
     */
    public static final int lifeIconSpacing = Canvas2.getSpriteWidth(86);

    public Actor(Achievements2 world, boolean isHelper, boolean ignoresWalls, int minX, int baseY, int maxX, int y) {
        this.world = world;
        this.isHelper = isHelper;
        this.ignoresWalls = ignoresWalls;
        blinkTimer = 0;
        // Helpers start with 2 lives. The player gets 9, 6 or 3 for difficulty 0, 1, or anything
        // higher.
        if (isHelper) {
            lives = 2;
        } else if (world.difficulty == 0) {
            lives = 9;
        } else if (world.difficulty == 1) {
            lives = 6;
        } else {
            lives = 3;
        }
        charge = 100;
        ready = true;
        this.minX = minX;
        this.baseY = baseY;
        this.maxX = maxX;
        facingLeft = false;
        actionMode = 0;
        state = 0;
        jumpReleased = false;
        // The player starts idle at (minX, baseY). A helper stays in state 0 until launch.
        if (!isHelper) {
            posX = minX;
            posY = baseY;
            // state is still 0 here, so setState's same-state guard does not skip this call.
            setState(1);
        }
        speech = null;
        if (!isHelper) {
            speech = new EffectList(0);
        }
        // say shows nothing for a helper, so only the player greets here.
        say(172);
    }

    /**
     * Handles a key in order: the surface check runs first, so the key branches see state 10 if it
     * fired. charRow is the row of posY + 20, the same row update calls feetRow.
     */
    public final void onKeyPressed(int key) {
        if (state == 0) {
            return;
        }
        int charRow = Achievements2.rowOf(posY + 20);
        // The player checks for surface 1 just ahead before the key is handled, so the key then
        // acts on state 10.
        if (!isHelper && (state == 1 || state == 3 || state == 4 || isCarryState(state))) {
            int lookX = facingLeft ? posX - 6 : posX + 6;
            if (world.blockAt(lookX, posY) == 1) {
                setState(10);
            }
        }
        // Jump tries an action from the ground and carry states. From state 14 it goes to state 16
        // only while charRow is below world.floors.
        if (Screen.isJump(key)) {
            if (state == 1 || state == 3 || state == 4 || state == 10 || isCarryState(state)) {
                tryStartAction();
            } else if (state == 14 && charRow < world.floors) {
                setState(16);
            }
        } else if (Screen.isLeft(key)) {
            // In state 28 or 29, Left starts or keeps the carrying run 29 instead of the plain
            // run.
            if (state == 1 || state == 4 || state == 10) {
                setState(3);
            } else if (state == 29 || state == 28 || state == 10) {
                setState(29);
            }
        } else if (Screen.isRight(key)) {
            // Right mirrors Left: in state 14 it acts like jump and goes to state 16 while a row
            // remains, and in state 28 or 30 it starts the carrying run 30.
            if (state == 1 || state == 3 || state == 10) {
                setState(4);
            } else if (state == 14) {
                if (charRow < world.floors) {
                    setState(16);
                }
            } else if (state == 30 || state == 28 || state == 10) {
                setState(30);
            }
        } else if (Screen.isDown(key)) {
            // From the ground, Down enters the ladder (state 5) on sprite cell 25; otherwise it
            // starts the hop in state 27.
            if (state == 1 || state == 3 || state == 4 || isCarryState(state)) {
                int cell = world.spriteAt(posX, posY);
                // Enters a ladder only when a row remains below it. Row floors - 1 is allowed
                // only when the actor is not carrying.
                if (cell == 25 && (charRow < world.floors - 1 || (charRow == world.floors - 1 && !isCarryState(state)))) {
                    setState(5);
                } else {
                    setState(27);
                }
            } else {
                // In state 14 the drop needs charRow to be at most floors - 2; every other state
                // ignores Down.
                if (state != 14 || charRow >= world.floors - 1) {
                    return;
                }
                // Target y for dropping one row, with rows 41 high above an offset of 28. charRow
                // 2 gives 28 + 3 * 41 = 151. This is reached only while charRow is at least two
                // rows short of floors.
                limitY = 28 + (charRow + 1) * 41;
                setState(13);
            }
        } else if (Screen.isUp(key)) {
            // In state 14, Up climbs one row. charRow 3 gives limitY = 28 + 2 * 41 = 110. On row 0
            // it goes to state 16 instead.
            if (state == 14) {
                if (charRow > 0) {
                    limitY = 28 + (charRow - 1) * 41;
                    setState(15);
                    return;
                }
                setState(16);
            } else if (state == 1 || state == 3 || state == 4 || isCarryState(state)) {
                int cell = world.spriteAt(posX, posY);
                // Column test with a 10-pixel offset: posX 250 gives (250 - 10) / 32 = 7, so on
                // the row equal to floors, posX 234 to 265 counts as nearDoor.
                boolean nearDoor = charRow == world.floors && (posX - 10) / 32 == 7;
                if (cell == 24 || nearDoor) {
                    setState(7);
                }
            }
        }
    }

    /**
     * Returns running, charging or state 10 to rest: carry states go to carry idle 28, all others
     * to idle 1. State 9 counts as a carry state only while mounted.
     */
    public final void stopMoving() {
        if (state == 9 || state == 10 || state == 3 || state == 4 || isCarryState(state)) {
            setState(isCarryState(state) ? 28 : 1);
        }
    }

    /**
     * A mount counts only while its state is 12; after loseLife or a fall sets it to 1, this
     * returns false even though mount is still set.
     */
    private boolean isMounted() {
        if (mount == null || mount.state != 12) {
            return false;
        }
        return true;
    }

    /**
     * Ends the action whose key was released. Releasing jump in state 9 ends the charge at once
     * only if cooldown has run out; otherwise jumpReleased lets update end it later.
     */
    public final void onKeyReleased(int key) {
        if (state == 0) {
            return;
        }
        if (state == 9 && Screen.isJump(key)) {
            jumpReleased = true;
        }
        // Ends the charge, a run whose own direction key was released, or state 10; the actor
        // rests in carry idle if mounted.
        if ((state == 9 && Screen.isJump(key) && cooldown <= 0)
            || (state == 3 && Screen.isLeft(key))
            || (state == 4 && Screen.isRight(key))
            || (state == 10 && Screen.isJump(key))) {
            setState(isMounted() ? 28 : 1);
        }
        // Ends a carrying run when its own direction key is released.
        if ((state == 29 && Screen.isLeft(key))
            || (state == 30 && Screen.isRight(key))) {
            setState(28);
        }
    }

    /**
     * Draws the actor in screen space: x is posX - cameraX, and y is flipped as cameraY - posY.
     */
    public final void draw(Canvas2 canvas, int cameraX, int cameraY) {
        if (state == 0) {
            return;
        }
        // On odd blinkTimer values nothing is drawn, which gives the blink after a flash.
        if ((blinkTimer & 1) == 0) {
            int dx = posX - cameraX;
            int dy = cameraY - posY;
            lastX = posX;
            // The dash effect sits 6 pixels ahead of the sprite on the facing side, and only while
            // charge remains.
            if (state == 9 && charge != 0) {
                if (facingLeft) {
                    canvas.drawSprite(dashEffectLeft[effectFrame], dx - 6, dy - 16, 10);
                } else {
                    canvas.drawSprite(dashEffectRight[effectFrame], dx + 6, dy - 16, 6);
                }
            }
            // Helpers draw with alpha -1 and the player with 60.
            canvas.alpha = isHelper ? -1 : 60;
            // ladder frames are drawn separately by drawLadder
            if (frames != ladderEnterFrames && frames != ladderClimbFrames
                && frames != ladderExitFrames && frames != ladderDescendFrames) {
                canvas.drawSprite(frames[frameIndex], dx, dy, 3);
            }
            if (state == 9) {
                // Bar height rises from 0 to 9 with charge: 100 gives 108 * 9 / 100 = 9, 50 gives
                // 5, and 1 gives 0. It is drawn upward from dy - 6 and moves by 1 pixel on odd
                // frames.
                int barHeight = (charge + 9 - 1) * 9 / 100;
                canvas.color = 16711680;
                canvas.fillMode = 1;
                canvas.fillRect(dx + (facingLeft ? -11 : 8), dy + (frameIndex & 1) - 6 - barHeight, 3, barHeight);
            }
            // The hit effect shows only while dx lies in a range that depends on the current
            // facing. Frame attackTimer - 1 is used for timer values 1 to 6, and frame 6 is held
            // for timer values 7 to 15.
            if (attackTimer != 0 && ((facingLeft && dx > minX + 40) || (!facingLeft && dx > minX && dx < maxX - 80))) {
                int frame = attackTimer < 7 ? attackTimer - 1 : 6;
                canvas.drawSprite(attackFacingLeft ? hitEffectLeft[frame] : hitEffectRight[frame], attackX - cameraX, cameraY - attackY, 3);
            }
        }
    }

    public final void callForHelp(int x, int y) {
        if (state == 0) {
            return;
        }
        // Speaks only in state 2, and only while the actor is not hidden by a blink.
        if ((blinkTimer & 1) == 0 && state == 2) {
            say(199);
        }
    }

    /**
     * Draws only the ladder frame tables that draw skips, so the caller can layer ladder climbing
     * in its own pass.
     */
    public final void drawLadder(Canvas2 canvas, int cameraX, int cameraY) {
        if (state == 0) {
            return;
        }
        if ((blinkTimer & 1) == 0) {
            if (frames == ladderEnterFrames || frames == ladderClimbFrames
                || frames == ladderExitFrames || frames == ladderDescendFrames) {
                int dx = posX - cameraX;
                int dy = cameraY - posY;
                canvas.alpha = isHelper ? -1 : 60;
                canvas.drawSprite(frames[frameIndex], dx, dy, 3);
            }
        }
    }

    /**
     * Returns true when it started an action. The checks run in order: a helper attacks a broken
     * block, the player picks up a faller, the player charges (or hops when charge is empty), or a
     * helper charges at a solid surface.
     */
    private boolean tryStartAction() {
        int col = Achievements2.columnOf(posX + (facingLeft ? -5 : 5));
        // A ready helper facing a block with strength 0 or less snaps close to the column edge and
        // enters Attack 21. Facing left, posX 100 gives 40 + (60 / 32) * 32 + 5 = 77.
        if (isHelper && ready && world.getBlockStrength(col, Achievements2.rowOf(posY)) <= 0) {
            if (facingLeft) {
                posX = 40 + ((posX - 40) / 32) * 32 + 5;
            } else {
                posX = 40 + col * 32 - 5;
            }
            setState(21);
            return true;
        }
        Enemy enemy = world.findFallerAt(posX, posY);
        int lookX = facingLeft ? posX - 6 : posX + 6;
        int surface;
        // Pickup needs open space (-1) just ahead and a faller at the actor's position. The enemy
        // moves onto the actor and enters state 12, which is what isMounted tests.
        if ((surface = world.blockAt(lookX, posY)) == -1 && enemy != null) {
            if (!isHelper && !isMounted()) {
                mount = enemy;
                enemy.setPosition(posX, posY);
                enemy.setState(isHelper ? 11 : 12);
                setState(isHelper ? 22 : 28);
                say(179);
                return true;
            }
        }
        // With charge 0 the player hops into state 27 but still returns false.
        if (!isHelper) {
            if (charge != 0) {
                // With cooldown at 300 ms, update keeps the player in state 9 until the jump is
                // released and the cooldown has run out.
                cooldown = 300;
                jumpReleased = false;
                setState(9);
                return true;
            }
            setState(27);
        } else if (surface >= 2) {
            setState((charge == 0 && facingLeft) ? 2 : 9);
            return true;
        }
        return false;
    }

    /**
     * One frame: speech timer, player checks, hazards, player upkeep, animation step, follow-up on
     * a finished animation, then movement for the current state.
     */
    public final void update() {
        updateSpeechTimer();
        // Repeats this speech every update while a faller sits at the player with open space
        // ahead.
        if (!isHelper && !isMounted()) {
            Enemy enemy = world.findFallerAt(posX, posY);
            int lookX = facingLeft ? posX - 6 : posX + 6;
            if (world.blockAt(lookX, posY) == -1 && enemy != null) {
                say(180);
            }
        }
        // Idle or carry idle with surface 1 just ahead switches to state 10, which damages that
        // block each update.
        if (!isHelper && (state == 1 || state == 28)) {
            int lookX = facingLeft ? posX - 6 : posX + 6;
            if (world.blockAt(lookX, posY) == 1) {
                setState(10);
            }
        }
        // The speech and player checks above run even in state 0; nothing below does.
        if (state == 0) {
            return;
        }
        int col = Achievements2.columnOf(posX);
        int row = Achievements2.rowOf(posY);
        // Counts only once started. The increment that reaches 31 resets it to 0, giving about 30
        // updates of blinking.
        if (blinkTimer != 0 && ++blinkTimer > 30) {
            blinkTimer = 0;
        }
        // Hazards apply only in columns 0 to 6. If two fire in one update, the later loseLife
        // calls return early because the first set state 25 or 11.
        if (!ignoresWalls && col >= 0 && col < 7) {
            if (world.blockAt(posX, posY) == 2) {
                loseLife();
            }
            // The overlay check is skipped in states 27 and 11 and while blinking.
            if (state != 27 && state != 11 && blinkTimer == 0 && world.overlayContains(posX, posY)) {
                loseLife();
            }
            if (world.touchesEnergyBar(posX, posY)) {
                loseLife();
            }
        }
        if (!isHelper) {
            int feetRow = Achievements2.rowOf(posY + 20);
            // feetRow is the row of posY + 20; a feetRow at or past world.floors is the bottom
            // edge that the other checks use.
            if (feetRow == 1 && !alertShown) {
                alertShown = true;
                say(175);
            }
            if (feetRow >= world.floors) {
                if (world.isEnergyDepleted()) {
                    say(177);
                }
            } else if (world.getBlockStrength(Achievements2.columnOf(posX + (facingLeft ? -10 : 10)), Achievements2.rowOf(posY)) <= 0) {
                say(178);
            }
            cooldown -= Game.instance.frameTime;
            if (cooldown < 0) {
                cooldown = 0;
            }
            // Ends a charge whose jump was released before the cooldown ran out.
            if (state == 9 && jumpReleased && cooldown <= 0) {
                setState(isMounted() ? 28 : 1);
            }
            // While charge stays at 0, this speech and trySpawnAt repeat on every update.
            if (charge <= 0) {
                if (feetRow < world.floors) {
                    say(174);
                } else {
                    say(176);
                }
                world.trySpawnAt(row, true);
            }
        }
        // The index is raised before the check below, so frameIndex 0 means a full cycle has just
        // ended, not that a state was just set. States with frameLength 1, such as 26, finish on
        // the first update after entry.
        frameIndex = (frameIndex + 1) % frameLength;
        age++;
        if (state == 9) {
            effectFrame = (effectFrame + 1) % effectFrameCount;
        }
        if (attackTimer != 0) {
            // Runs the hit effect for 15 updates.
            if (++attackTimer > 15) {
                attackTimer = 0;
            }
        }
        // animation finished: advance to the follow-up state
        if (frameIndex == 0) {
            switch (state) {
                case 2:
                case 16:
                case 20:
                    if (isHelper) {
                        decideNextState();
                    } else {
                        setState(1);
                    }
                    break;
                case 5: // Enter Ladder
                    setState(6);
                    break;
                case 6: // Descend Ladder
                case 8: // Ascend Ladder
                    setState(isMounted() ? 28 : 1);
                    break;
                case 7: // Ladder Up
                    setState(8);
                    break;
                case 11: // Death
                    // Death hands the actor to the world cursor before holding its last frame.
                    world.attachCursor(this);
                    // fall through
                case 12:
                case 24:
                    // Parking frameIndex on the last frame makes the next update wrap it to 0
                    // again. This case then runs on every update while the state lasts: the last
                    // frame stays on screen, and in state 11 attachCursor is called each time.
                    frameIndex = frameLength - 1;
                    break;
                case 17:
                    if (isHelper) {
                        decideNextState();
                    } else {
                        setState(14);
                    }
                    break;
                case 18:
                    // Finishing state 18 marks a block on this row before the helper decides
                    // again.
                    world.markBlock(row);
                    decideNextState();
                    break;
                case 21: // Attack
                    // Finishing Attack hits the block in the neighbouring column on the facing
                    // side.
                    world.hitBlock(col + (facingLeft ? -1 : 1), row);
                    decideNextState();
                    break;
                case 25: // flash
                    // Starts the blink, so the actor is immune to loseLife for about 30 updates.
                    blinkTimer = 1;
                    if (isHelper) {
                        decideNextState();
                    } else {
                        setState(1);
                    }
                    break;
                case 26:
                    // The hit effect starts at the actor's current spot and facing.
                    attackTimer = 1;
                    attackFacingLeft = facingLeft;
                    attackX = posX;
                    attackY = posY;
                    if (isHelper) {
                        decideNextState();
                    } else {
                        setState(isMounted() ? 28 : 1);
                    }
                    break;
                default:
                    break;
            }
        }
        // Movement for the current state: 5 pixels per update sideways, 4 vertically in states 13
        // and 15, and 15 upward in state 24.
        switch (state) {
            case 1: // Idle
                // canDig under the actor starts the fall into state 20.
                if (world.canDig(posX, posY)) {
                    setState(20);
                    break;
                }
                refillCharge();
                break;
            case 3: // Run Left
                posX -= 5;
                if (posX < minX) {
                    posX = minX;
                    // At the left edge a helper picks its next state. The player enters the stun
                    // state 17 only when its row is open.
                    if (isHelper) {
                        decideNextState();
                    } else if (world.isBottomRow(posY)) {
                        setState(17);
                    }
                } else if (!ignoresWalls && world.canDig(posX, posY)) {
                    setState(20);
                } else if (actionMode == 4 || actionMode == 6) {
                    tryStartAction();
                }
                refillCharge();
                break;
            case 4: // Run Right
                posX += 5;
                if (posX > maxX) {
                    posX = maxX;
                }
                // Unlike Run Left, Run Right does not call refillCharge.
                if (!ignoresWalls && world.canDig(posX, posY)) {
                    setState(20);
                    break;
                }
                // A helper running right stops at the limitX given to launch.
                if (isHelper && posX >= limitX) {
                    posX = limitX;
                    decideNextState();
                    break;
                }
                if (actionMode == 4 || actionMode == 6) {
                    tryStartAction();
                }
                break;

            case 9: // Charge
                if (world.canDig(posX, posY)) {
                    setState(20);
                } else if (charge != 0) {
                    // Each update costs one charge point, so a full charge lasts 100 updates. The
                    // block 21 pixels ahead takes damage 30 with the true flag, and state 26
                    // follows once charge is empty.
                    charge--;
                    int drillX = facingLeft ? posX - 21 : posX + 21;
                    if (!world.damageBlock(drillX, posY, 30, true)) {
                        // If the sweep ahead fails while attack frames are showing, the plain
                        // charge frames are used instead, and a helper then picks its next state.
                        if (frames == attackLeftFrames || frames == attackRightFrames) {
                            frames = facingLeft ? chargeLeftFrames : chargeRightFrames;
                            if (isHelper) {
                                decideNextState();
                            }
                        }
                    }
                } else {
                    setState(26);
                }
                break;
            case 10:
                if (world.canDig(posX, posY)) {
                    setState(20);
                    break;
                }
                int lookX = facingLeft ? posX - 6 : posX + 6;
                // State 10 damages the block 6 pixels ahead with the false flag and lasts until
                // that call fails.
                if (!world.damageBlock(lookX, posY, 30, false)) {
                    if (isHelper) {
                        decideNextState();
                    } else {
                        setState(isMounted() ? 28 : 1);
                    }
                }
                break;

            case 13: {
                // Drops 4 per update. From 110 toward 151, ten updates reach 150 and the eleventh
                // reaches 154, which is clamped to 151.
                posY += 4;
                if (posY >= limitY) {
                    posY = limitY;
                    if (isHelper) {
                        decideNextState();
                    } else {
                        setState(14);
                    }
                }
                break;
            }
            case 15:
                // The player stops at limitY; a helper keeps rising until baseY, and its posY is
                // then set to 0.
                posY -= 4;
                if (isHelper) {
                    if (posY <= baseY) {
                        posY = 0;
                        decideNextState();
                    }
                } else if (posY <= limitY) {
                    posY = limitY;
                    setState(14);
                }
                break;
            case 22:
                // Drag Left: a canDig fall releases the mount to state 1 before the actor falls.
                posX -= 5;
                if (posX <= minX) {
                    posX = minX;
                    if (isHelper) {
                        decideNextState();
                    } else {
                        setState(1);
                    }
                    break;
                }
                if (!ignoresWalls && world.canDig(posX, posY)) {
                    mount.setState(1);
                    setState(20);
                    break;
                }
                break;
            case 23:
                posX -= 5;
                if (posX < minX) {
                    posX = minX;
                    setState(24);
                    break;
                }
                break;
            case 24:
                // Rises until posY reaches 0 or less, then leaves play in state 0.
                posY -= 15;
                if (posY <= 0) {
                    setState(0);
                    break;
                }
                break;
            case 27:
                // A hop that starts with velocityY 10 moves posY by 10, 5, 0, -5 and -10. The
                // velocity then reaches -15 and the hop ends back at its starting height after 5
                // updates.
                posY += velocityY;
                velocityY -= 5;
                if (velocityY < -10) {
                    setState(isMounted() ? 28 : 1);
                    break;
                }
                break;
            case 28: {
                // Every carry state drops the mount to state 1 when the ground gives way.
                if (!ignoresWalls && world.canDig(posX, posY)) {
                    mount.setState(1);
                    setState(20);
                }
                break;
            }
            case 29:
                posX -= 5;
                // Carrying runs set facing every update, since no setState runs while they
                // continue.
                facingLeft = true;
                if (posX < minX) {
                    posX = minX;
                    setState(28);
                    break;
                }
                if (!ignoresWalls && world.canDig(posX, posY)) {
                    mount.setState(1);
                    setState(20);
                    break;
                }
                break;
            case 30:
                posX += 5;
                facingLeft = false;
                if (posX > maxX) {
                    posX = maxX;
                    setState(28);
                    break;
                }
                if (!ignoresWalls && world.canDig(posX, posY)) {
                    mount.setState(1);
                    setState(20);
                    break;
                }
                break;
        }
    }

    /**
     * Setting the current state again does nothing, so the animation is not restarted. this.state
     * still holds the old state until the assignment at the end, which is what states 12, 11 and
     * 25 test.
     */
    public final void setState(int state) {
        if (state == this.state) {
            return;
        }
        stateChanged = false;
        switch (state) {
            case 27:
                // The hop shares the idle frames; only the starting velocity differs.
                velocityY = 10;
                // fall through
            case 1: // Idle
                stateChanged = true;
                frames = facingLeft ? idleLeftFrames : idleRightFrames;
                frameLength = 27;
                break;

            case 2:
                actionMode = 5;
                frames = stumbleFrames;
                frameLength = 4;
                break;
            case 3: // Run Left
                stateChanged = true;
                facingLeft = true;
                frames = runLeftFrames;
                frameLength = 6;
                break;
            case 4: // Run Right
                stateChanged = true;
                facingLeft = false;
                frames = runRightFrames;
                frameLength = 6;
                break;
            case 5: // Enter Ladder
                snapToLadder();
                frames = ladderEnterFrames;
                frameLength = 6;
                break;
            case 6: // Descend Ladder
                // Moves one 41-pixel row. facingLeft is set for columns 4 and above: posX 200
                // gives (200 - 40) / 32 = 5.
                posY += 41;
                facingLeft = (posX - 40) / 32 > 3;
                frames = ladderClimbFrames;
                frameLength = 6;
                break;
            case 7: // Ladder Up
                snapToLadder();
                frames = ladderExitFrames;
                frameLength = 6;
                break;
            case 8: // Ascend Ladder
                posY -= 41;
                facingLeft = (posX - 40) / 32 > 3;
                frames = ladderDescendFrames;
                frameLength = 6;
                break;
            case 9: // Charge
                stateChanged = true;
                // Attack frames need a positive block 21 pixels ahead. A helper with nothing there
                // is sent to Run Left and returns early, so it never enters state 9.
                if (world.blockAt(facingLeft ? posX - 21 : posX + 21, posY) > 0) {
                    frames = facingLeft ? attackLeftFrames : attackRightFrames;
                } else {
                    if (isHelper) {
                        setState(3);
                        return;
                    }
                    frames = facingLeft ? chargeLeftFrames : chargeRightFrames;
                }
                frameLength = 2;
                effectFrame = 0;
                effectFrameCount = 3;
                break;
            case 10:
                stateChanged = true;
                frames = facingLeft ? skidLeftFrames : skidRightFrames;
                frameLength = 5;
                break;
            case 12: {
                // dist is the actor's x relative to the world's scroll and shake.
                int dist = posX - (world.scrollX + world.shakeX);
                // Leaving a carry state with a mount resets the mount. The previous frames and
                // frameLength then stay as they were, which also happens in the else branch below.
                if ((isCarryState(this.state) && mount != null)) {
                    mount.setState(1);
                }
                if (!(isCarryState(this.state) && mount != null) && dist > minX + 40 && dist < maxX - 80) {
                    frames = landFrames;
                    frameLength = 14;
                } else {
                    shakeOffset = -30;
                }
                break;
            }
            case 13:
                stateChanged = true;
                if (isHelper) {
                    posY = baseY;
                }
                // States 13, 14 and 15 pin posX to 20; for a helper, state 13 also starts from
                // baseY.
                posX = 20;
                frames = bounceFrames;
                frameLength = 2;
                break;
            case 14:
                stateChanged = true;
                posX = 20;
                frames = bounceFrames;
                frameLength = 1;
                break;
            case 15:
                stateChanged = true;
                posX = 20;
                frames = bounceFrames;
                frameLength = 2;
                break;
            case 16:
                facingLeft = false;
                // Knockback shifts the actor 45 right and 5 down-screen in one step.
                posX += 45;
                posY -= 5;
                frames = knockbackFrames;
                frameLength = 7;
                break;
            case 17:
                actionMode = 0;
                posX = 20;
                frames = stunFrames;
                frameLength = 4;
                break;
            case 18:
                frames = deathFrames;
                frameLength = 6;
                break;
            case 20:
                snapToLadder();
                // Falling snaps to the column centre and moves one row.
                posY -= 41;
                frames = fallFrames;
                frameLength = 6;
                break;
            case 21: // Attack
                stateChanged = true;
                frames = attackFrames;
                frameLength = 5;
                break;
            case 22: // Drag Left
                stateChanged = true;
                facingLeft = true;
                frames = dragFrames;
                frameLength = 6;
                break;
            case 23:
                facingLeft = true;
                frames = crouchFrames;
                frameLength = 6;
                break;
            case 24:
                posX = 10;
                posY += 5;
                frames = diveFrames;
                frameLength = 2;
                break;
            // Death and the flash share the row snap and the fall animation. Death only adds the
            // helper's message and clears actionMode. loseLife picks between the two by the
            // remaining lives.
            case 11: // Death
                actionMode = 0;
                if (isHelper) {
                    world.showMessage(130);
                }
                // fall through
            case 25: // flash
                // Snaps posY to a whole row above baseY: baseY 28 and posY 100 give (72 / 41) * 41
                // + 28 = 69.
                posY = (posY - baseY) / 41 * 41 + baseY;
                if (this.state == 22) {
                    mount.setState(1);
                }
                frames = facingLeft ? fallLeftFrames : fallRightFrames;
                frameLength = 8;
                break;
            case 26:
                stateChanged = true;
                frames = facingLeft ? victoryLeftFrames : victoryRightFrames;
                frameLength = 1;
                break;
            case 28:
                stateChanged = true;
                frames = facingLeft ? carryIdleLeftFrames : carryIdleRightFrames;
                frameLength = 27;
                break;
            case 29:
                stateChanged = true;
                facingLeft = true;
                frames = carryRunLeftFrames;
                frameLength = 6;
                break;
            case 30:
                stateChanged = true;
                facingLeft = false;
                frames = carryRunRightFrames;
                frameLength = 6;
                break;
        }
        this.state = state;
        // Every state change restarts the new animation from its first frame.
        frameIndex = 0;
    }

    /**
     * Starts a helper: state 13 places it at posX 20 and baseY and lowers it to limitY, where
     * decideNextState acts on the mode stored here.
     */
    public final void launch(int mode, int limitX, int limitY, Actor partner) {
        setState(13);
        actionMode = mode;
        this.limitX = limitX;
        this.limitY = limitY;
        this.partner = partner;
    }

    /**
     * A helper's follow-up choice, called when an animation or movement step finishes. Each case
     * reads actionMode and world room to pick the next state.
     */
    private void decideNextState() {
        switch (state) {
            case 1:
                if (actionMode == 6) {
                    if (world.hunter != null && Achievements2.rowOf(posY) == Achievements2.rowOf(world.hunter.state)) {
                        setState(9);
                        return;
                    }
                }
                break;
            case 2:
                if (world.blockAt(posX - 6, posY) < 2) {
                    if (!tryStartAction()) {
                        setState(3);
                        return;
                    }
                }
                break;
            case 3: // Run Left
            case 22: // Drag Left
                if (actionMode == 6) {
                    setState(4);
                    break;
                }
                // Outside mode 6, a helper at the left edge turns back right only in mode 4 with
                // room on its row; otherwise it is stunned.
                if (actionMode != 4 || !world.hasRoom(Achievements2.rowOf(posY), charge, ready)) {
                    setState(17);
                    break;
                }
                setState(4);
                break;
            case 4: // Run Right
                if (actionMode == 6) {
                    // In mode 6 with no room on the row and the game not paused, the helper enters
                    // a ladder; otherwise it runs back left.
                    if (!(world.hasRoom(Achievements2.rowOf(posY), charge, ready)) && !Achievements2.paused) {
                        setState(5);
                        return;
                    }
                    setState(3);
                    return;
                }
                // Mode 3 starts the drag: the partner crouches in state 23 while this helper drags
                // left.
                if (actionMode == 3) {
                    partner.setState(23);
                    setState(22);
                    break;
                }
                setState(3);
                break;
            case 9: // Charge
            case 10:
            case 21: // Attack
                if (state == 21) {
                    ready = false;
                }
                if (actionMode == 6) {
                    if (world.hunter != null && Achievements2.rowOf(posY) == Achievements2.rowOf(world.hunter.state)) {
                        setState(9);
                        return;
                    }
                }
                // After an action, a helper tries another at once. With no room it runs left;
                // otherwise it tries once more and then runs in its facing direction.
                if (!tryStartAction()) {
                    if (!world.hasRoom(Achievements2.rowOf(posY), charge, ready)) {
                        setState(3);
                        break;
                    }
                    if (!tryStartAction()) {
                        setState(facingLeft ? 3 : 4);
                        break;
                    }
                    return;
                }
                break;
            case 13:
                // Mode 4 or 3 leads to knockback 16, mode 1 to 18 and mode 2 to 19. Any other mode
                // stays in 13, so this is asked again on the next update.
                if (actionMode == 4 || actionMode == 3) {
                    setState(16);
                    break;
                }
                if (actionMode == 1) {
                    setState(18);
                    break;
                }
                if (actionMode != 2) {
                    break;
                }
                setState(19);
                break;
            case 15: {
                // Writes state 0 directly and skips setState, so frames stay as they were. Charge,
                // ready and mode are reset for the next launch, and isReady is then true while
                // lives remain.
                charge = 100;
                ready = true;
                actionMode = 0;
                state = 0;
                break;
            }
            case 16:
                if (!ignoresWalls && !world.hasRoom(Achievements2.rowOf(posY), charge, ready)) {
                    setState(17);
                    break;
                }
                setState(4);
                break;
            case 17:
            case 18:
            case 19:
                setState(15);
                break;
            case 20:
                actionMode = 5;
                setState(3);
                return;
            case 23:
                setState(24);
                return;
            case 25:
            case 26:
                setState(3);
                break;
            default:
                break;
        }
    }

    /**
     * Ignored while blinking and in the inactive, dying, flashing, crouch, dive and stun states.
     * Otherwise it releases any mount, costs a life and enters the flash, or death when no lives
     * remain: 1 life becomes 0, which gives state 11.
     */
    private void loseLife() {
        if (blinkTimer != 0) {
            return;
        }
        if (state == 0 || state == 11 || state == 23 || state == 24 || state == 17 || state == 25) {
            return;
        }
        if (state == 22 || state == 29 || state == 30 || state == 28 || isMounted()) {
            if (!isHelper) {
                // Before release, the player's mount is placed on the player's row, using the same
                // snap as setState.
                mount.y = (posY - baseY) / 41 * 41 + baseY;
            }
            mount.setState(1);
        }
        if (!isHelper) {
            Achievements2.pendingSound = 2;
        }
        // With infiniteLives set, the actor still flashes but keeps its life count.
        if (!Achievements2.infiniteLives) {
            lives--;
        }
        setState(lives > 0 ? 25 : 11);
        say(173);
    }

    public final void drawLives(Canvas2 canvas) {
        // Draws one icon per remaining life along the top edge, from lifeIconX to the right.
        for (int i = 0; i < lives; i++) {
            canvas.drawSprite(86, lifeIconX + i * lifeIconSpacing, 1, 20);
        }
    }

    private void snapToLadder() {
        // Centres x in its 32-pixel column: posX 100 gives 40 + 16 + 1 * 32 = 88.
        posX = 40 + 16 + ((posX - 40) / 32) * 32;
    }

    private void refillCharge() {
        // Refills only in column 0, only when charge is empty, and only if the world grants a mark
        // for this row.
        if (Achievements2.columnOf(posX) == 0 && charge == 0 && world.consumeMark(Achievements2.rowOf(posY))) {
            charge = 100;
        }
    }

    public final boolean isReady() {
        // A helper counts as ready for launch when it is inactive and has lives left.
        if (state == 0 && lives > 0) {
            return true;
        }
        return false;
    }

    public final boolean isAlive() {
        // State 2 counts as not alive, and so does an actor with no lives left; drawSpeech uses
        // this.
        if (state == 2 || lives <= 0) {
            return false;
        }
        return true;
    }

    private void say(int textId) {
        if (!isHelper) {
            // Speech bubbles last 2000 ms. Only the player owns a speech list, so this guard also
            // keeps a helper away from the null list.
            speechTimer = 2000;
            speech.showText(Strings.get(textId));
        }
    }

    private void updateSpeechTimer() {
        // When the timer passes below 0 it restarts at 2000 if speechRepeat is positive; otherwise
        // it stops at 0.
        if (!isHelper && speechTimer > 0) {
            speechTimer -= Game.instance.frameTime;
            if (speechTimer < 0) {
                if (speechRepeat > 0) {
                    speechTimer = 2000;
                } else {
                    speechTimer = 0;
                }
            }
        }
    }

    public final void drawSpeech(Canvas2 canvas, int cameraX, int cameraY) {
        if (!isAlive()) {
            return;
        }
        // The speech is hidden in state 24 and placed above the actor at the height of sprite 149.
        if (!isHelper && speechTimer > 0) {
            if (state == 24) {
                return;
            }
            int sprite = 149;
            int dx = posX - cameraX;
            int dy = cameraY - posY - Canvas2.getSpriteHeight(sprite);
            speech.draw(canvas, dx, dy);
        }
    }

    /**
     * Carry states are the drag, the two carrying runs and carrying idle, plus charging while
     * mounted.
     */
    private boolean isCarryState(int state) {
        // State 9 counts as carrying only while the mount is in state 12, so the same charge ends
        // in 28 or 1 depending on the mount.
        if (state == 22 || state == 29 || state == 30 || state == 28
            || (state == 9 && isMounted())) {
            return true;
        }
        return false;
    }
}

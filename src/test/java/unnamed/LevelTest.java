/*
 * Drives the mine level through the emulator in name order from one session, so each test starts
 * on the screen the test before it left. Test a starts a level through quick-play setup and test b
 * passes its tip page. Later tests build an empty level with newLevel and steer the player with
 * held or pressed keys. Code that touches game objects runs inside Emulator.inGame, and waits poll
 * Emulator.waitFor until a condition holds. Tests that build their own Achievements2 objects put
 * the shared level and player cursor back afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import portinglib.Framework;

/** The mine level: quick play's setup, then Achievements2 with its actors, fires and menus. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    /**
     * The level built by the latest newLevel call, which the tests then read and change.
     */
    private static Achievements2 level;

    @BeforeClass
    public static void startGame() {
        Emulator.startAtMainMenu("unnamed.jad");
    }

    /**
     * Read on every call, because tests that build levels replace the static cursor and then
     * restore it.
     */
    private static Actor player() {
        return Achievements2.playerCursor;
    }

    /** A fresh level on screen with no fires, furniture or people, the player at (col, row). */
    private static void newLevel(int col, int row) {
        // The changes run inside the game through inGame, and the 100 ms sleep afterwards gives
        // the loop time to show the new level.
        Emulator.inGame(() -> {
            level = new Achievements2(0, 1);
            level.running = false;
            for (int i = 0; i < level.cellCount; i++) {
                level.blocks[i] = null;
                level.blockSprites[i] = 0;
            }
            // State 0 stands for an absent person here; test f brings one in by setting state 1.
            for (Enemy person : level.fallers) {
                person.setState(0);
            }
            place(col, row);
            Game.instance.setScreen(level);
        });
        Emulator.sleep(100);
    }

    private static void place(int col, int row) {
        // Rows are 41 pixels apart with row 0 at y 23, so row 2 is at 23 + 82 = 105. State 1 is
        // the state the player returns to when a key is released in test c.
        player().posX = Achievements2.centerX(col);
        player().posY = 23 + 41 * row;
        player().setState(1);
    }

    private static void waitFor(String what, Emulator.Condition condition) {
        Emulator.waitFor(what, condition);
    }

    private static MenuForm form() {
        return Emulator.form();
    }

    /** The text in the player's speech bubble. */
    private static String speech() {
        // The bubble text is a private field, so it is read by reflection. A missing field becomes
        // a RuntimeException that fails the test.
        try {
            java.lang.reflect.Field field = EffectList.class.getDeclaredField("text");
            field.setAccessible(true);
            return (String) field.get(player().speech);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void a_quickPlaySetupStartsTheChosenLevel() {
        // Item 7 on the main menu opens page 21, and the row below the first one is the level row,
        // id 23.
        Emulator.choose(7);
        assertEquals(21, Emulator.menuPage());
        Emulator.press(Emulator.DOWN);
        MenuForm.Item levelRow = form().getSelected();
        assertEquals(23, levelRow.id);
        // Three presses right reach level 3, and the row shows value 29 with only its left arrow,
        // so 3 is the top. Four presses left end at 0 with only the right arrow, so presses below
        // 0 do nothing.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(3, Game.instance.highScores.level);
        assertEquals(29, levelRow.value);
        assertTrue(levelRow.leftArrow && !levelRow.rightArrow);
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.LEFT);
        }
        assertEquals(0, Game.instance.highScores.level);
        assertTrue(!levelRow.leftArrow && levelRow.rightArrow);
        // The next row is speed: two presses right give speed 2 and value 32.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, Game.instance.highScores.speed);
        assertEquals(32, form().getSelected().value);
        // Item 25 starts the level. The chosen level becomes the level's difficulty and the chosen
        // speed becomes its mode, and the table loaded from storage already holds both.
        Emulator.choose(25);
        Achievements2 started = Game.instance.achievements;
        assertEquals(0, started.difficulty);
        assertEquals(2, started.mode);
        HighScoreTable saved = new HighScoreTable();
        saved.load();
        assertEquals(0, saved.level);
        assertEquals(2, saved.speed);
    }

    @Test
    public void b_aLevelBuildsForEveryLevelAndSpeedAndOpensWithItsTip() {
        // The level opens behind a tip page with 119 selected. Select returns to the same
        // Achievements2 object rather than building a new one.
        waitFor("the tip page", () -> Emulator.screen() instanceof MenuState);
        assertEquals(119, form().getSelectedId());
        Achievements2 started = Game.instance.achievements;
        Emulator.press(Emulator.SELECT);
        assertSame(started, Emulator.screen());
        // Expected floors by difficulty and energy by speed. For example, difficulty 3 gives 11
        // floors and 11 fallers, and speed 1 gives 4000 energy.
        int[] floors = {3, 5, 7, 11, 7};
        int[] energy = {3000, 4000, 5000};
        Actor startedPlayer = player();
        Emulator.inGame(() -> {
            for (int difficulty = 0; difficulty < 5; difficulty++) {
                for (int speed = 0; speed < 3; speed++) {
                    Achievements2 built = new Achievements2(difficulty, speed);
                    assertEquals(floors[difficulty], built.floors);
                    assertEquals(floors[difficulty], built.fallers.length);
                    assertEquals(energy[speed], built.energy);
                    // Cells are indexed col + 7 * row. Columns 1 to 5 of each floor are searched
                    // for at least one fire.
                    for (int row = 0; row < built.floors; row++) {
                        boolean fire = false;
                        for (int col = 1; col < 6; col++) {
                            fire |= built.blocks[col + 7 * row] != null;
                        }
                        assertTrue("a fire on every floor", fire);
                    }
                }
            }
            // Building the levels replaced the shared level and player, so both are put back
            // before the next test uses them.
            Game.instance.achievements = started;
            Achievements2.playerCursor = startedPlayer;
        });
    }

    @Test
    public void bb_fuseStagesHolesAndTheRoofFollowTheirRules() {
        Actor shown = player();
        Emulator.inGame(() -> {
            // With 7 cells to a row, cell 10 is column 3 on floor 1.
            Achievements2 built = new Achievements2(0, 0);
            int cell = 3 + 7;
            built.spriteIds[cell] = 27;
            built.blockSprites[cell] = 0;
            // Hits add up across stages. After 25 hits the fuse is 200 with sprite 8, after 50 it
            // is 150 with sprite 9, and after 100 it is 50 with sprite 10. Ten more hits leave it
            // at 50.
            int[] hits = {25, 25, 50, 10};
            int[] fuses = {200, 150, 50, 50};
            int[] sprites = {8, 9, 10, 10};
            for (int stage = 0; stage < hits.length; stage++) {
                for (int i = 0; i < hits[stage]; i++) {
                    built.hitBlock(3, 1);
                }
                assertEquals(fuses[stage], built.blockFuses[cell]);
                assertEquals(sprites[stage], built.spriteIds[cell]);
            }
            // An indestructible cell still has a fuse of 10000 after a hit.
            built.setIndestructible(4, 1);
            built.hitBlock(4, 1);
            assertEquals(10000, built.blockFuses[4 + 7]);

            // canDig always fails on the ground floor at y 23. On floor 1 the first call fails but
            // drops the fuse from 50 to 0. The next call fails too, and only after regenTimers for
            // the cell is set to -1 does it succeed.
            int x = Achievements2.centerX(3);
            assertFalse("never on the ground floor", built.canDig(x, 23));
            assertFalse("a fuse at 50 gives way", built.canDig(x, 23 + 41));
            assertEquals(0, built.blockFuses[cell]);
            assertFalse("not before the 2 s", built.canDig(x, 23 + 41));
            built.regenTimers[cell] = -1;
            assertTrue(built.canDig(x, 23 + 41));

            // The roof is one row above the top floor, at y 23 + 41 * floors. With frameTime 50, a
            // roof hit at x 152 returns false and takes energy from 1000 to 950, while a hit at x
            // 56 takes nothing. At energy 10, one more hit moves the level to stage 3.
            int roof = 23 + 41 * built.floors;
            built.energy = 1000;
            Game.instance.frameTime = 50;
            assertFalse(built.damageBlock(152, roof, 30, true));
            assertEquals(950, built.energy);
            built.damageBlock(56, roof, 30, true);
            assertEquals("the edge column is off the bar", 950, built.energy);
            built.energy = 10;
            built.damageBlock(152, roof, 30, true);
            assertEquals(3, built.stage);

            // setState(20) at (100, 64) moves the player to x 88 and y 23, which is 64 - 41.
            // setState(27) sets velocityY to 10, and a second setState(27) keeps frameIndex 3.
            // State 6 returns y to 64.
            Actor actor = Achievements2.playerCursor;
            actor.posX = 100;
            actor.posY = 64;
            actor.setState(20);
            assertEquals("a fall snaps to the ladder and drops a row", 88, actor.posX);
            assertEquals(23, actor.posY);
            actor.setState(27);
            assertEquals(10, actor.velocityY);
            actor.frameIndex = 3;
            actor.setState(27);
            assertEquals("the same state does not restart", 3, actor.frameIndex);
            actor.setState(6);
            assertEquals(64, actor.posY);

            // A faller at column 2 of floor 0 with a size-2 fire in cell 2 ends one update at 245
            // health and stunned. At 2 health, the next update sets state 6.
            Enemy person = built.fallers[0];
            person.setPosition(Achievements2.centerX(2), 23);
            built.blocks[2] = new Block(built, 2, 0, 2);
            person.update();
            assertEquals(245, person.health);
            assertTrue(person.stunned);
            person.health = 2;
            person.update();
            assertEquals("the fire kills", 6, person.state);
            // Puts back the player that was on screen before the level above was built.
            Achievements2.playerCursor = shown;
        });
    }

    @Test
    public void c_thePlayerRunsClimbsAndSprays() {
        // Holding right for 300 ms gives state 4. Release returns state 1 at once, and after that
        // the position does not change.
        newLevel(3, 0);
        Emulator.hold(Emulator.RIGHT);
        Emulator.sleep(300);
        assertEquals(4, player().state);
        Emulator.release(Emulator.RIGHT);
        assertEquals(1, player().state);
        int stopped = player().posX;
        assertTrue(stopped > Achievements2.centerX(3));
        Emulator.sleep(200);
        assertEquals(stopped, player().posX);
        Emulator.hold(Emulator.RIGHT);
        // x stops at 248 at the right edge, and the view then scrolls so that scrollX is above 0.
        waitFor("the right edge", () -> player().posX == 248);
        Emulator.release(Emulator.RIGHT);
        waitFor("the view to follow", () -> level.scrollX > 0);

        // The sprite under the player is 25 at the right edge. Down leads to row 1, where the
        // sprite is 24, and up leads back to row 0.
        assertEquals(25, level.spriteAt(player().posX, player().posY));
        Emulator.press(Emulator.DOWN);
        waitFor("the ladder to row 1", () -> player().state == 1 && Achievements2.rowOf(player().posY) == 1);
        assertEquals(24, level.spriteAt(player().posX, player().posY));
        Emulator.press(Emulator.UP);
        waitFor("the ladder back to row 0", () -> player().state == 1 && Achievements2.rowOf(player().posY) == 0);

        // Holding select for 300 ms gives state 9 and a charge below 100, and release returns
        // state 1.
        Emulator.hold(Emulator.SELECT);
        Emulator.sleep(300);
        assertEquals(9, player().state);
        assertTrue(player().charge < 100);
        Emulator.release(Emulator.SELECT);
        assertEquals(1, player().state);

        // At column 0 of row 1, with 7 in markers[1], an empty charge refills to 100 and the
        // marker goes to 0.
        Emulator.inGame(() -> {
            place(0, 1);
            player().charge = 0;
            level.markers[1] = 7;
        });
        waitFor("the refill", () -> player().charge == 100);
        assertEquals(0, level.markers[1]);
    }

    @Test
    public void d_firesGrowBurnSpreadAndGoOutUnderWater() {
        newLevel(1, 0);
        // A size-1 fire in cell 3 brings that cell's fuse below 250 within 300 ms.
        Emulator.inGame(() -> level.blocks[3] = new Block(level, 3, 0, 1));
        Emulator.sleep(300);
        assertTrue("the floor burns", level.blockFuses[3] < 250);
        Emulator.inGame(() -> {
            // A size-2 fire is updated up to 2000 times until cell 2 or cell 4 catches fire. Both
            // are then cleared so that only cell 3 burns while the player at column 2 sprays it.
            // Putting it out raises the score from 0 to 100.
            Block fire = new Block(level, 3, 0, 2);
            level.blocks[3] = fire;
            for (int i = 0; i < 2000 && level.blocks[2] == null && level.blocks[4] == null; i++) {
                fire.update();
            }
            assertTrue("a big fire spreads", level.blocks[2] != null || level.blocks[4] != null);
            level.blocks[2] = null;
            level.blocks[4] = null;
            place(2, 0);
            Achievements2.score = 0;
        });
        Emulator.hold(Emulator.SELECT);
        waitFor("the fire to go out", () -> level.blocks[3] == null);
        Emulator.release(Emulator.SELECT);
        waitFor("the score", () -> Achievements2.score == 100);
    }

    @Test
    public void e_aBigFireCostsTheLastLifeAndThePlayerIsCarriedOff() {
        newLevel(3, 0);
        Emulator.inGame(() -> {
            // With 2 lives and a size-2 fire on the player's cell, one life is lost, the player
            // blinks or is in state 25, then the last life goes. The retry page then opens with
            // 134 selected.
            player().lives = 2;
            level.blocks[3] = new Block(level, 3, 0, 2);
        });
        waitFor("a lost life", () -> player().lives == 1);
        assertTrue(player().blinkTimer > 0 || player().state == 25);
        waitFor("the blink to end", () -> player().blinkTimer == 0 && player().state != 25);
        waitFor("death", () -> player().lives == 0);
        waitFor("the retry page", () -> Emulator.screen() instanceof MenuState);
        assertEquals(134, form().getSelectedId());
        // With survivalMode set, select on the retry page leads to the main menu.
        Game.instance.survivalMode = true;
        Emulator.press(Emulator.SELECT);
        assertNotNull(form().findItem(7));
    }

    @Test
    public void f_peopleAreCarriedOutAtTheLeftEdge() {
        newLevel(3, 0);
        // A person in state 1 placed 6 pixels right of the player is picked up by select into
        // state 12. Carried left, the person reaches state 13 at the edge and then leaves.
        // rescueCount goes from 2 to 3, hitCounts[7] becomes 1 and quickRescue is set.
        Enemy person = level.fallers[0];
        Emulator.inGame(() -> {
            person.setState(1);
            person.setPosition(player().posX + 6, player().posY);
            level.rescueCount = 2;
        });
        Emulator.press(Emulator.SELECT);
        assertEquals(12, person.state);
        Emulator.hold(Emulator.LEFT);
        waitFor("the left edge", () -> person.state == 13);
        Emulator.release(Emulator.LEFT);
        waitFor("the person to leave", () -> person.dead);
        assertEquals(3, level.rescueCount);
        waitFor("the rescue achievement", () -> Game.instance.highScores.hitCounts[7] == 1);
        assertTrue(level.quickRescue);
    }

    @Test
    public void g_theHelperMenuLaunchesAHelperOrClosesOnBack() {
        // The right softkey opens the helper menu and a second press closes it. Opening it again,
        // moving down and selecting returns to the level with a message timer running and at least
        // one of the two helpers launched.
        newLevel(3, 1);
        Emulator.press(Emulator.RIGHT_SOFTKEY);
        assertTrue(Emulator.screen() instanceof SelectionMenu);
        Emulator.press(Emulator.RIGHT_SOFTKEY);
        assertSame(level, Emulator.screen());
        Emulator.press(Emulator.RIGHT_SOFTKEY);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        assertSame(level, Emulator.screen());
        assertTrue(level.messageTimer > 0);
        boolean launched = level.helperCursors[0].state != 0 || level.helperCursors[1].state != 0;
        assertTrue(launched);
    }

    @Test
    public void h_sprayingTheRoofEndsTheLevelWithTheStatusPage() {
        // On row 3 with energy 200, the bubble does not show string 177 yet. Spraying until stage
        // 3 makes it show that string.
        newLevel(2, 3);
        Emulator.inGame(() -> level.energy = 200);
        Emulator.sleep(100);
        assertFalse("the roof still burns", Strings.get(177).equals(speech()));
        Emulator.hold(Emulator.SELECT);
        waitFor("stage 3", () -> level.stage == 3);
        Emulator.release(Emulator.SELECT);
        assertEquals("the roof is out", Strings.get(177), speech());
        // The chaser is cleared first, and then the status page opens with 123 selected. In quick
        // play, select from there leads to the main menu.
        Emulator.inGame(() -> level.hunter = null);
        waitFor("the status page", () -> Emulator.screen() instanceof MenuState);
        assertEquals(123, form().getSelectedId());
        Emulator.press(Emulator.SELECT);
        assertNotNull("quick play goes back to the main menu", form().findItem(7));
    }

    @Test
    public void i_aChaserAppearsAtStageFourAndDiesOnTheThirdHit() {
        newLevel(3, 0);
        // Energy one below half of startEnergy brings a chaser.
        Emulator.inGame(() -> level.energy = Achievements2.startEnergy / 2 - 1);
        waitFor("the chaser", () -> level.hunter != null);
        Chaser hunter = level.hunter;
        // The chaser is put on the roof at column 2 in state 2 with the player at column 4. One
        // update sets state 1 and directionMode 0. A hit one floor lower or 14 pixels aside leaves
        // hitPoints at 3, and three hits at its own spot give state 10. The level then drops that
        // chaser.
        Emulator.inGame(() -> {
            hunter.x = Achievements2.centerX(2);
            hunter.y = 23 + 41 * level.floors;
            place(4, level.floors);
            hunter.state = 2;
            hunter.frameIndex = 0;
            hunter.directionMode = 1;
            hunter.update();
            assertEquals("on the roof it turns to the player on its right", 1, hunter.state);
            assertEquals(0, hunter.directionMode);
            hunter.checkHit(hunter.x, hunter.y + 41);
            assertEquals("another floor is no hit", 3, hunter.hitPoints);
            hunter.checkHit(hunter.x + 14, hunter.y);
            assertEquals(3, hunter.hitPoints);
            for (int i = 0; i < 3; i++) {
                hunter.checkHit(hunter.x, hunter.y);
            }
            assertEquals(10, hunter.state);
        });
        waitFor("the chaser to go", () -> level.hunter != hunter);
    }

    @Test
    public void j_thePauseMenuResumesOpensOptionsHelpAndQuits() {
        // The left softkey opens the pause menu with 17 selected. Select resumes the level, and
        // elapsedMs grows again.
        newLevel(3, 0);
        Emulator.press(Emulator.LEFT_SOFTKEY);
        Screen pause = Emulator.screen();
        assertEquals(17, form().getSelectedId());
        Emulator.press(Emulator.SELECT);
        assertSame(level, Emulator.screen());
        int elapsed = level.elapsedMs;
        Emulator.sleep(300);
        assertTrue("the timer runs", level.elapsedMs > elapsed);

        // In the pause menu, item 18 opens the options. A select flips soundOff, and the right
        // softkey saves it and returns to the pause menu.
        Emulator.press(Emulator.LEFT_SOFTKEY);
        Emulator.choose(18);
        int soundOff = Game.instance.highScores.soundOff;
        Emulator.press(Emulator.SELECT);
        Emulator.press(Emulator.RIGHT_SOFTKEY);
        assertEquals(1 - soundOff, loadedSoundOff());
        assertNotNull(form().findItem(17));

        // Item 19 opens help at page 57, and right moves to page 59.
        Emulator.choose(19);
        assertEquals(57, Emulator.menuPage());
        Emulator.press(Emulator.RIGHT);
        assertEquals(59, Emulator.menuPage());
        Emulator.press(Emulator.RIGHT_SOFTKEY);
        assertNotNull(form().findItem(17));

        // Item 20 asks first, with 0 selected. The right softkey keeps the level and the pause
        // menu. The left softkey quits to the main menu and sets Game.instance.achievements to
        // null.
        Emulator.choose(20);
        assertEquals(0, form().getSelectedId());
        Emulator.press(Emulator.RIGHT_SOFTKEY);
        assertNotNull("back keeps the level", form().findItem(17));
        Emulator.choose(20);
        Emulator.press(Emulator.LEFT_SOFTKEY);
        assertNotNull(form().findItem(7));
        assertNull(Game.instance.achievements);
        assertFalse(pause == Emulator.screen());
    }

    /**
     * Loads a new table from storage, so the check sees the saved value rather than the live one.
     */
    private static int loadedSoundOff() {
        HighScoreTable table = new HighScoreTable();
        table.load();
        return table.soundOff;
    }

    @Test
    public void k_hidingTheMidletOpensThePauseMenu() {
        // hideNotify sets Framework.paused and shows the pause menu. While paused, a select does
        // not move elapsedMs for 200 ms, and showNotify clears the pause so the level goes on.
        newLevel(3, 0);
        Framework.canvas.hideNotify();
        assertTrue(Framework.paused);
        assertNotNull(form().findItem(17));
        int elapsed = level.elapsedMs;
        Emulator.press(Emulator.SELECT);
        Emulator.sleep(200);
        assertEquals("the loop stands still", elapsed, level.elapsedMs);
        Framework.canvas.showNotify();
        assertFalse(Framework.paused);
        Emulator.waitFor("the level to go on", () -> level.elapsedMs > elapsed);
    }
}

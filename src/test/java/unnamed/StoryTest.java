/*
 * Plays story mode in one emulator session, with the tests run in name order so each leaves the
 * game where the next expects it. The static board and target carry state across tests, and board
 * is read again from Game.instance.board after each mine level or session page before being
 * compared with the screen. Outcomes such as winning or losing a mine or a tile expiring are
 * forced by writing game fields inside Emulator.inGame, and the tests then wait for the page each
 * outcome brings up, identified by its selected id.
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

/** Story mode: the map of tiles, the drops into the mine, its pages and its saved board. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    private static GameBoard board;
    /**
     * Chosen in test b; test c checks the mine's difficulty against its kind, and test d checks
     * where the next player stands against it.
     */
    private static Tile target;

    @BeforeClass
    public static void startGame() {
        Emulator.startAtMainMenu("unnamed.jad");
    }

    private static MenuForm form() {
        return Emulator.form();
    }

    private static Player current() {
        return GameBoard.players[board.currentIndex];
    }

    /**
     * Taken as the count of team members left: it starts at 2, drops when a mine is lost and
     * reaches 3 at session 5.
     */
    private static int available() {
        int count = 0;
        for (Player player : GameBoard.players) {
            count += player.showIcon ? 1 : 0;
        }
        return count;
    }

    /** Starts a new story game and waits on its speed page, with no tile lit before the map shows. */
    private static void newGame() {
        Emulator.choose(9);
        Emulator.choose(76);
        Emulator.waitFor("the speed page", () -> Emulator.screen() instanceof MenuState && form().getSelectedId() == 152);
        board = Game.instance.board;
        board.firstMove = false;
    }

    /** Wins the mine level on screen: its tip, then the roof's energy at 0 and stage 3 played out. */
    private static void winTheMine() {
        Emulator.waitFor("the tip", () -> Emulator.screen() instanceof MenuState && form().getSelectedId() == 119);
        Emulator.press(Emulator.SELECT);
        Achievements2 level = Game.instance.achievements;
        // Empties all cellCount block and sprite slots before the damageBlock call, so no block is
        // left once it runs.
        Emulator.inGame(() -> {
            for (int i = 0; i < level.cellCount; i++) {
                level.blocks[i] = null;
                level.blockSprites[i] = 0;
            }
            level.energy = 0;
            level.damageBlock(152, 23 + 41 * level.floors, 30, true);
        });
        Emulator.waitFor("the status page", () -> {
            // hunter is cleared again on every poll, inside Emulator.inGame, until the page with
            // id 123 appears.
            Emulator.inGame(() -> level.hunter = null);
            return Emulator.screen() instanceof MenuState && form().getSelectedId() == 123;
        });
    }

    /** Loses the mine level on screen: the player's last life goes to a big fire. */
    private static void loseTheMine() {
        Emulator.waitFor("the tip", () -> Emulator.screen() instanceof MenuState && form().getSelectedId() == 119);
        Emulator.press(Emulator.SELECT);
        Achievements2 level = Game.instance.achievements;
        Emulator.inGame(() -> {
            // With lives at 1, a new Block is placed at index 3, the same index passed to centerX
            // for the player's x, so the next hit is the last one.
            Actor player = Achievements2.playerCursor;
            player.lives = 1;
            player.posX = Achievements2.centerX(3);
            player.posY = 23;
            level.blocks[3] = new Block(level, 3, 0, 2);
        });
        Emulator.waitFor("the retry page", () -> Emulator.screen() instanceof MenuState && form().getSelectedId() == 134);
    }

    @Test
    public void a_aNewGameBuildsTheBoardThenShowsTheSpeedPage() {
        // Before any game is saved, story page 72 has no item 75, the continue choice used in test
        // f; the right softkey backs out of it.
        Emulator.choose(9);
        assertEquals(72, Emulator.menuPage());
        assertNull(form().findItem(75));
        Emulator.press(Emulator.RIGHT_SOFTKEY);
        newGame();
        assertEquals(2, available());
        int[] placed = new int[5];
        int[][] cells = board.cells;
        for (int x = 0; x < board.cols; x++) {
            for (int y = 0; y < board.rows; y++) {
                Tile tile = board.tiles[x][y];
                int cell = cells[x][y];
                if (tile != null) {
                    placed[tile.kind]++;
                    // Pairs of (dx, dy) offsets name the extra cells each kind covers, which must
                    // hold -11, while low and high bound the tile's own cell. For example, kind 4
                    // holds -1 and covers (x-1, y-1), (x+1, y-1), (x, y-2) and (x, y-3); kinds 0
                    // and 3 cover only their own cell.
                    int[][] covered = {{}, {1, -1}, {-1, -1}, {}, {-1, -1, 1, -1, 0, -2, 0, -3}};
                    int[] low = {-10, -7, -4, -2, -1};
                    int[] high = {-8, -5, -3, -2, -1};
                    assertTrue(cell >= low[tile.kind] && cell <= high[tile.kind]);
                    int[] offsets = covered[tile.kind];
                    for (int i = 0; i < offsets.length; i += 2) {
                        assertEquals(-11, cells[x + offsets[i]][y + offsets[i + 1]]);
                    }
                }
                if (cell > 0) {
                    // Positive cells carry one bit per diagonal neighbour: 2 for (x-1, y-1), 1 for
                    // (x-1, y+1), 4 for (x+1, y-1) and 8 for (x+1, y+1), and each set bit requires
                    // that neighbour to be positive. A cell of 6 thus needs (x-1, y-1) and (x+1,
                    // y-1) positive.
                    assertTrue((cell & 2) == 0 || cells[x - 1][y - 1] > 0);
                    assertTrue((cell & 1) == 0 || cells[x - 1][y + 1] > 0);
                    assertTrue((cell & 4) == 0 || cells[x + 1][y - 1] > 0);
                    assertTrue((cell & 8) == 0 || cells[x + 1][y + 1] > 0);
                }
            }
        }
        assertTrue(placed[0] > 0);
        for (int kind = 0; kind < 4; kind++) {
            assertTrue(placed[kind] <= Tile.countsTable[0][kind]);
        }
        assertTrue(placed[4] <= 1);
        Emulator.press(Emulator.SELECT);
        assertSame(board, Emulator.screen());
        // timeLeft is read after the board shows, so it may already have fallen below 120000, by
        // less than 10000.
        assertTrue(board.timeLeft > 110000 && board.timeLeft <= 120000);
    }

    @Test
    public void b_selectWantsALitTileAndArrowsMoveToTheNearestOne() {
        Emulator.press(Emulator.SELECT);
        assertEquals(Strings.get(138), Emulator.entries(form()).get(0).text);
        Emulator.press(Emulator.SELECT);
        assertSame(board, Emulator.screen());

        Player player = current();
        for (Tile[] column : board.tiles) {
            for (Tile tile : column) {
                int dx = tile == null ? 0 : tile.x - player.col;
                // Takes the first tile, column by column, that lies in another column and whose
                // row distance is no more than its column distance. A null slot gives dx 0, so
                // tile.y is never read for it.
                if (dx != 0 && Math.abs(tile.y - player.row) <= Math.abs(dx) && target == null) {
                    target = tile;
                }
            }
        }
        if (target == null) {
            // About one board in six has no tile within an arrow's reach of the start: the player
            // then stands two columns left of a tile.
            for (Tile[] column : board.tiles) {
                for (Tile tile : column) {
                    if (tile != null && tile.kind != 4 && target == null) {
                        target = tile;
                    }
                }
            }
            Emulator.inGame(() -> player.moveTo(target.x - 2, target.y));
        }
        // Ticking at the board's start time lights the target, so SELECT now gives string 139
        // instead of 138.
        Emulator.inGame(() -> target.tick(board.startTime));
        Emulator.press(Emulator.SELECT);
        assertEquals(Strings.get(139), Emulator.entries(form()).get(0).text);
        Emulator.press(Emulator.SELECT);
        // UP moves toward higher columns and DOWN toward lower ones; one press lands exactly on
        // the target's column and row.
        Emulator.press(target.x > player.col ? Emulator.UP : Emulator.DOWN);
        assertEquals(target.x, player.col);
        assertEquals(target.y, player.row);
    }

    @Test
    public void c_aDropPlaysTheMineAndAWinComesBackToTheSavedBoard() {
        Emulator.press(Emulator.SELECT);
        // Choosing 142 declines the drop and keeps the board; 141 accepts it, and the mine has
        // begun once Game.instance.board is null.
        assertEquals("Send team member 1?", Emulator.entries(form()).get(0).text);
        Emulator.choose(142);
        assertSame(board, Emulator.screen());
        Emulator.press(Emulator.SELECT);
        Emulator.choose(141);
        Emulator.waitFor("the mine", () -> Emulator.screen() instanceof MenuState && Game.instance.board == null);
        assertEquals(target.kind, Game.instance.achievements.difficulty);
        winTheMine();
        // Read before the counter page, id 133, opens; it must rise by exactly one for the won
        // mine.
        int counts = Game.instance.highScores.hitCounts[6];
        Emulator.press(Emulator.SELECT);
        assertEquals("the counter page of the floors kept", Strings.get(171), Emulator.entries(form()).get(0).text);
        assertEquals(133, form().getSelectedId());
        assertEquals(counts + 1, Game.instance.highScores.hitCounts[6]);
        Emulator.press(Emulator.SELECT);
        board = Game.instance.board;
        assertSame(board, Emulator.screen());
        assertEquals(target.x, current().col);
        assertEquals(1, board.dropCount);
    }

    @Test
    public void d_aLostMineCostsAPlayerAndTheLastOneEndsTheGame() {
        Emulator.press(Emulator.SELECT);
        Emulator.choose(141);
        loseTheMine();
        Emulator.press(Emulator.SELECT);
        board = Game.instance.board;
        assertSame(board, Emulator.screen());
        // A lost mine clears player 0's icon and passes the turn to player 1, who is placed on the
        // target tile.
        assertFalse(GameBoard.players[0].showIcon);
        assertEquals(1, board.currentIndex);
        assertEquals(target.x, current().col);
        assertEquals(target.y, current().row);

        Emulator.press(Emulator.SELECT);
        Emulator.choose(141);
        loseTheMine();
        Emulator.press(Emulator.SELECT);
        // The second loss uses up both players: page 158 shows while the saved board, resource
        // 117, still exists. Leaving it deletes the save, returns to the main menu with item 7 and
        // resets lastSession to 0.
        assertEquals(158, form().getSelectedId());
        assertTrue(ResourceManager.exists(117));
        Emulator.press(Emulator.SELECT);
        assertNotNull(form().findItem(7));
        assertFalse(ResourceManager.exists(117));
        assertEquals(0, HighScoreTable.lastSession);
    }

    @Test
    public void e_expiredTilesRaiseTheLevelAndTimeRunsOutIntoTheNextSession() {
        newGame();
        Emulator.press(Emulator.SELECT);
        Emulator.inGame(() -> {
            int lit = 0;
            for (Tile[] column : board.tiles) {
                for (Tile tile : column) {
                    // Each of the first three non-kind-4 tiles is ticked twice, the second time
                    // with frameTime at 19990, so all three expire and the level becomes 1.
                    if (tile != null && tile.kind != 4 && lit < 3) {
                        tile.tick(board.startTime);
                        Game.instance.frameTime = 19990;
                        tile.tick(board.startTime);
                        lit++;
                    }
                }
            }
        });
        Emulator.waitFor("three expired tiles", () -> board.tilesCleared == 3);
        assertEquals(1, board.level);

        Emulator.inGame(() -> {
            // With 1 of timeLeft, time runs out: the counter page comes first, then the time-up
            // page for session 1.
            board.level = 0;
            board.timeLeft = 1;
        });
        Emulator.waitFor("the counter page", () -> Emulator.screen() instanceof MenuState);
        assertEquals(133, form().getSelectedId());
        assertTrue(Game.instance.highScores.hitCounts[2] > 0);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor("the time-up page", () -> Emulator.screen() instanceof MenuState && form().getSelectedId() == 151);
        assertEquals("the session just played", "Session 1 is over.", Emulator.entries(form()).get(0).text);
        Emulator.press(Emulator.SELECT);
        board = Game.instance.board;
        assertSame(board, Emulator.screen());
        assertEquals(1, HighScoreTable.lastSession);

        Emulator.inGame(() -> {
            // With lastSession at 4, the next time-up counts as session 5: its page with string
            // 190 comes before the board, and a third team member becomes available.
            HighScoreTable.lastSession = 4;
            board.timeUp = true;
            board.timeLeft = 1;
        });
        Emulator.waitFor("the time-up page", () -> Emulator.screen() instanceof MenuState && form().getSelectedId() == 151);
        Emulator.press(Emulator.SELECT);
        assertEquals("session 5 shows its milestone page first", 152, form().getSelectedId());
        assertEquals(Strings.get(190), Emulator.entries(form()).get(0).text);
        Emulator.press(Emulator.SELECT);
        board = Game.instance.board;
        assertSame(board, Emulator.screen());
        assertEquals(3, available());

        // Cells are copied before any tile is ticked, so each later difference comes from the
        // tiles expiring here.
        int[][] before = new int[board.cols][];
        int[] lit = {0};
        Emulator.inGame(() -> {
            for (int x = 0; x < board.cols; x++) {
                before[x] = board.cells[x].clone();
                for (Tile tile : board.tiles[x]) {
                    if (tile != null && (tile.kind == 2 || tile.kind == 3) && !tile.isActive()) {
                        tile.tick(board.startTime);
                        Game.instance.frameTime = 19990;
                        tile.tick(board.startTime);
                        lit[0]++;
                    }
                }
            }
        });
        assertTrue("session 5 places kinds 2 and 3, and its first move lights one tile at most", lit[0] > 0);
        Emulator.waitFor("the kind 2 and 3 tiles to expire", () -> board.tilesCleared == lit[0]);
        for (int x = 0; x < board.cols; x++) {
            for (int y = 0; y < board.rows; y++) {
                if (board.cells[x][y] != before[x][y]) {
                    assertEquals("an expired tile clears only the cells its piece covered", -11, before[x][y]);
                }
            }
        }
    }

    @Test
    public void f_leavingSavesTheBoardAndContinueRestoresIt() {
        // The left softkey opens page 17 and SELECT returns. The left softkey, item 20 and the
        // left softkey again then leave to the main menu with the board saved as resource 117.
        Emulator.press(Emulator.LEFT_SOFTKEY);
        assertEquals(17, form().getSelectedId());
        Emulator.press(Emulator.SELECT);
        assertSame(board, Emulator.screen());
        Emulator.press(Emulator.LEFT_SOFTKEY);
        Emulator.choose(20);
        Emulator.press(Emulator.LEFT_SOFTKEY);
        assertNotNull(form().findItem(7));
        assertTrue(ResourceManager.exists(117));
        int timeLeft = board.timeLeft;
        int index = board.currentIndex;
        int col = current().col;
        int[][] cells = board.cells;

        Emulator.choose(9);
        Emulator.choose(75);
        Emulator.waitFor("the milestone page", () -> Emulator.screen() instanceof MenuState);
        board = Game.instance.board;
        // Continue, item 75 under 9, restores timeLeft, the current player and their column, every
        // cell and lastSession 5 as saved.
        assertEquals(timeLeft, board.timeLeft);
        assertEquals(index, board.currentIndex);
        assertEquals(col, current().col);
        for (int x = 0; x < board.cols; x++) {
            for (int y = 0; y < board.rows; y++) {
                assertEquals(cells[x][y], board.cells[x][y]);
            }
        }
        assertEquals(5, HighScoreTable.lastSession);
    }
}

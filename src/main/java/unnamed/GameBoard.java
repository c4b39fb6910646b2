/*
 * Builds and runs one round on a diamond grid: initBoard fills the cells with lines of blocked
 * cells and randomly placed pieces, each piece's anchor cell gets a Tile, and five Player objects
 * start together on the largest piece. Each update frame counts timeLeft down, eases the scroll
 * toward the selected player and ticks tiles; when a tile reports it is done, update marks its
 * cells cleared and raises level. Phase 1 covers a drop begun by startDropping and ends on an
 * Achievements2 screen. onKey moves the selection between active tiles or opens menu pages, and
 * paint draws the grid, tiles, players and HUD from the same arrays. saveState and loadState write
 * and read the whole round as one byte blob in resource slot 117, and several steps save right
 * after they change state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Only cells whose x and y have the same parity are used: every grid loop starts x at y & 1 and
 * steps by 2, and a cell's diagonal neighbours sit at x ± 1, y ± 1.
 */
public final class GameBoard extends Screen {

    /**
     * Pixel step per column and per row. drawBoard places cell (x, y) at x * CELL_W and y * CELL_H
     * minus the scroll, so column 3, row 5 sits at 60, 50 before scrolling.
     */
    private static final int CELL_W = 20;
    private static final int CELL_H = 10;
    /**
     * Cell code written into a piece's partner cells when its tile finishes; toSpriteId gives it
     * its own sprite.
     */
    private static final int TILE_BASE = -13;



    /**
     * update turns each of these flags into one counter page and clears the flag once that page is
     * set.
     */
    public boolean pendingQuickRescue;
    public boolean pendingNotice;
    /**
     * Static, so it carries over to new boards. resetTileState adds one per call, update opens a
     * page once it equals 30 and then bumps it to 31, and saveState stores it.
     */
    public static int progress;

    public HighScoreTable highScores;

    /**
     * Current scroll in pixels, clamped to minX..maxX and minY..maxY by setScroll. The target pair
     * is the point that followTarget eases toward, three pixels per frame along the longer axis.
     */
    public int scrollX;
    public int scrollY;
    public int targetScrollX;
    public int targetScrollY;

    /**
     * Scroll limits. initBoard sets the maxima so that the last column and row reach the screen
     * edge, and loadState restores them from the save.
     */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;

    /**
     * Effects are painted only while flashTimer is positive, and update lowers flashTimer by one
     * per frame on its non-drop branch.
     */
    public EffectList effects;
    public int flashTimer;

    /**
     * Taken from Game.clock at construction and passed to every Tile.tick call.
     */
    public long startTime;

    public int cols;
    public int rows;

    /**
     * Cell codes, indexed [column][row]. 0 is empty. Positive means blocked: markBlocked writes 15
     * and trimNeighbors then reduces it to a four-bit neighbour mask. Codes -10 to -1 mark piece
     * anchors, -11 marks a partner cell of a multi-cell piece, and TILE_BASE marks a cleared
     * partner.
     */
    public int[][] cells;
    /**
     * Holds a Tile only at a piece's anchor cell; every other entry is null.
     */
    public Tile[][] tiles;
    /**
     * Caches toSpriteId of each cell for drawBoard and is kept in step wherever a cell code
     * changes.
     */
    public int[][] cellSprites;

    /**
     * 0 while a tile is being chosen, and 1 from startDropping until the current player's drop is
     * done. onKey acts only in phase 0.
     */
    public int phase;
    /**
     * The constructor sets this from the session only to decide how many players start unretired;
     * initBoard then sets it to 5.
     */
    public int playerCount;
    public int currentIndex;

    /**
     * Static and replaced by each initBoard, so only the newest board's players are reachable.
     */
    public static Player[] players;

    /**
     * Milliseconds left. update subtracts the frame time, and drawTimer and the cursor blink in
     * drawBoard read it.
     */
    public int timeLeft;
    /**
     * Equals tilesCleared / 3, except that clearing the last -1 piece sets it to 5. drawLevelLabel
     * shows it, and update opens the map clear page once it is above 4.
     */
    public int level;
    public int tilesCleared;
    public int moveCount;

    public boolean timeUp;
    public boolean pendingBonus;
    public boolean pendingNoFloorBurnt;
    public boolean pendingFastFinish;

    /**
     * Drops since the last tryAdvancePlayer. update shows a page once when it reaches 3 and then
     * bumps it to 4.
     */
    public int dropCount;
    /**
     * Cell recorded by rememberCell before a player retires. It is -1 until then, so checkSameCell
     * cannot match at first.
     */
    public int lastX;
    public int lastY;
    /**
     * Stays set until the first tile ticks; that tile moves the current player onto itself and
     * clears the flag.
     */
    public boolean firstMove;
    public boolean pendingStart;
    public boolean pendingMilestone;

    /**
     * Set to 5 + random(20) by initBoard. update lowers it once for each tile it visits, not once
     * per frame. When it reaches 0 while firstMove is still set, the next tile visited ticks.
     */
    public int countdown;
    /**
     * Static. While it is positive, update ticks tiles in the lower-right part of the grid. Every
     * tick of any tile lowers it by one, so it can go below 0.
     */
    public static int chainTimer;



    /**
     * Registers itself as Game.instance.board before building the grid. The session sets the
     * number of ready players as 2 + session / 5, capped at 5: session 7 gives 3 ready players and
     * two retired ones. milestone and start only set flags, which update turns into pages on its
     * first frames.
     */
    public GameBoard(boolean milestone, int session, boolean start) {
        MenuScreen2.tapEnabled = false;
        pendingMilestone = milestone;
        highScores = Game.instance.highScores;
        Game.instance.board = this;
        startTime = Game.clock;
        effects = new EffectList(0);
        flashTimer = 0;
        HighScoreTable.lastSession = session;
        playerCount = 2 + session / 5;
        if (session >= 15) {
            playerCount = 5;
        }
        initBoard();
        // 120000 ms, plus 10 s per session. Session 3 gives 150000, shown as 2:30.
        timeLeft = 120000 + (session * 10000);
        firstMove = true;
        pendingStart = start;
        tilesCleared = 0;
        level = 0;
        moveCount = 0;
        dropCount = 0;
        pendingBonus = false;
        timeUp = false;
        pendingNoFloorBurnt = false;
        pendingFastFinish = false;
        pendingQuickRescue = false;
        pendingNotice = false;
        lastX = -1;
        lastY = -1;
        // currentIndex is still 0 here and playerCount is 5, so the view snaps to player 0 with no
        // easing.
        centerOn(currentIndex);
        chainTimer = 0;
    }

    /**
     * True for the values 5, 10 and 15.
     */
    public static boolean isMilestone(int value) {
        if (value != 5 && value != 10 && value != 15) {
            return false;
        }
        return true;
    }


    /**
     * Returns the sprite frame index for a given cell value.
     */
    private static int toSpriteId(int cellValue) {
        // Any code not listed falls to 68, the same sprite as -12; this includes 0 for empty cells
        // and -11 for partner cells. No code maps to 0, so drawBoard draws every cell it visits.
        switch (cellValue) {
            case -13:
                return 69;
            case -12:
                return 68;
            case -10:
                return 44;
            case -9:
                return 45;
            case -8:
                return 46;
            case -7:
                return 49;
            case -6:
                return 50;
            case -5:
                return 51;
            case -4:
                return 47;
            case -3:
                return 48;
            case -2:
                return 52;
            case -1:
                return 43;
            case 1:
                return 64;
            case 2:
                return 65;
            case 3:
                return 60;
            case 4:
                return 66;
            case 5:
                return 58;
            case 6:
                return 61;
            case 7:
                return 53;
            case 8:
                return 67;
            case 9:
                return 63;
            case 10:
                return 59;
            case 11:
                return 56;
            case 12:
                return 62;
            case 13:
                return 55;
            case 14:
                return 54;
            case 15:
                return 57;
        }
        return 68;
    }


    /**
     * Off-grid positions are ignored, which lets initBoard draw diagonal lines that start or end
     * outside the grid.
     */
    private void markBlocked(int col, int row) {
        if (col >= 0 && col < cols && row >= 0 && row < rows) {
            cells[col][row] = 15;
        }
    }

    /**
     * Off-grid counts as not blocked, so a piece 4 beside the grid edge fails its blocked-cell
     * test.
     */
    private boolean isBlocked(int col, int row) {
        if (col < 0 || col >= cols || row < 0 || row >= rows) {
            return false;
        }
        return cells[col][row] == 15;
    }

    /**
     * Off-grid counts as not empty, so tryPlace never writes outside the arrays for the cells it
     * checks.
     */
    private boolean isEmpty(int col, int row) {
        if (col < 0 || col >= cols) {
            return false;
        }
        if (row < 0 || row >= rows) {
            return false;
        }
        return cells[col][row] == 0;
    }

    /**
     * Writes nothing unless every checked cell passes, and returns whether the piece was placed.
     * Pieces 0 and 3 use one cell. Piece 1 also marks its up-right neighbour -11, and piece 2 its
     * up-left one. Piece 4 needs both upper diagonal neighbours and the cell two rows up to be
     * empty, plus blocked cells two columns away on both sides of its row. When random(n) gives 0
     * to n-1, each code stays in its classifyCell range, so piece 0 gets -10 to -8.
     */
    private boolean tryPlace(int piece, int col, int row) {
        switch (piece) {
            case 0:
                if (isEmpty(col, row)) {
                    cells[col][row] = -10 + random(3);
                    tiles[col][row] = new Tile(col, row, 0);
                    return true;
                }
                return false;
            case 1:
                if (isEmpty(col, row) && isEmpty(col + 1, row - 1)) {
                    cells[col][row] = -7 + random(3);
                    cells[col + 1][row - 1] = -11;
                    tiles[col][row] = new Tile(col, row, 1);
                    return true;
                }
                return false;
            case 2:
                if (isEmpty(col, row) && isEmpty(col - 1, row - 1)) {
                    cells[col][row] = -4 + random(2);
                    cells[col - 1][row - 1] = -11;
                    tiles[col][row] = new Tile(col, row, 2);
                    return true;
                }
                return false;
            case 3:
                if (isEmpty(col, row)) {
                    cells[col][row] = -2;
                    tiles[col][row] = new Tile(col, row, 3);
                    return true;
                }
                return false;
            case 4:
                if (isEmpty(col, row) && isEmpty(col - 1, row - 1) && isEmpty(col + 1, row - 1) && isEmpty(col, row - 2) && isBlocked(col - 2, row) && isBlocked(col + 2, row)) {
                    cells[col][row] = -1;
                    cells[col - 1][row - 1] = -11;
                    cells[col + 1][row - 1] = -11;
                    cells[col][row - 2] = -11;
                    // initBoard tries only rows 16 to 29 for this piece, so row - 3 stays on the
                    // grid.
                    cells[col][row - 3] = -11;
                    tiles[col][row] = new Tile(col, row, 4);
                    return true;
                }
                return false;
        }
        return false;
    }

    /**
     * Each positive cell starts at 15. It keeps bit 2 only if its up-left neighbour is positive,
     * bit 1 for down-left, bit 4 for up-right and bit 8 for down-right; a grid edge counts as a
     * missing neighbour. A blocked cell whose only positive neighbours are up-left and down-right
     * ends as 2 | 8 = 10. Cells are rewritten in scan order, so a cell that drops to 0 reads as
     * non-positive to the cells checked after it.
     */
    private void trimNeighbors() {
        for (int y = 0; y < rows; y++) {
            for (int x = y & 1; x < cols; x += 2) {
                int cell;
                if ((cell = cells[x][y]) > 0) {
                    if (y == 0 || x == 0 || cells[x - 1][y - 1] <= 0) {
                        cell &= 13;
                    }
                    if (y == rows - 1 || x == 0 || cells[x - 1][y + 1] <= 0) {
                        cell &= 14;
                    }
                    if (y == 0 || x == cols - 1 || cells[x + 1][y - 1] <= 0) {
                        cell &= 11;
                    }
                    if (y == rows - 1 || x == cols - 1 || cells[x + 1][y + 1] <= 0) {
                        cell &= 7;
                    }
                    cells[x][y] = cell;
                }
            }
        }
    }

    /**
     * Fills only grid-parity cells; the other half of cellSprites keeps the 0 set by initBoard.
     */
    private void updateSprites() {
        for (int y = 0; y < rows; y++) {
            for (int x = y & 1; x < cols; x += 2) {
                cellSprites[x][y] = toSpriteId(cells[x][y]);
            }
        }
    }

    /**
     * The order matters. Blocked lines come first, because piece 4 needs blocked cells beside it.
     * Piece 4 comes next, and its spot becomes every player's start. The smaller pieces follow,
     * from 3 down to 0. trimNeighbors and updateSprites run last, because they read the finished
     * codes.
     */
    private void initBoard() {
        countdown = 5 + Screen.random(20);
        phase = 0;
        cols = 22;
        rows = 46;
        minX = 0;
        minY = 0;
        // maxX = 21 * 20 - width, so on a 240-pixel screen scrolling stops at 180 and the last
        // column lands at the right edge.
        maxX = ((cols - 1) * CELL_W) - Display.getWidth();
        maxY = ((rows - 1) * CELL_H) - Display.getHeight();
        cells = new int[cols][];
        tiles = new Tile[cols][];
        cellSprites = new int[cols][];
        int x = 0;
        while (x < cols) {
            cells[x] = new int[rows];
            tiles[x] = new Tile[rows];
            cellSprites[x] = new int[rows];
            int y = 0;
            while (y < rows) {
                cells[x][y] = 0;
                tiles[x][y] = null;
                cellSprites[x][y] = 0;
                y++;
            }
            x++;
        }
        // Diagonals running down-right from columns -46, -38 … 18, eight apart. v is even, so
        // every marked cell (v + i, i) has grid parity.
        for (int v = -(rows / 2) * 2; v < cols; v += 8) {
            for (int i = 0; i < rows; i++) {
                markBlocked(v + i, i);
            }
        }
        // Matching diagonals running down-left from columns 2, 10 … 66. The two sets cross to form
        // a lattice of blocked lines.
        for (int v = 2; v < ((cols + rows) / 2) * 2; v += 8) {
            for (int i = 0; i < rows; i++) {
                markBlocked(v - i, i);
            }
        }
        // midCol is 7 and lowRow is 30. With random(n) giving 0 to n-1, the smaller pieces get
        // rows 8 to 37, even columns 4 to 16 on even rows and 5 to 17 on odd rows.
        int midCol = (cols / 2) - 4;
        int lowRow = rows - 16;
        int stage;
        // Caps the session at 29 so it can index Tile.countsTable. Entry k of that row is the
        // count for piece k.
        if ((stage = HighScoreTable.lastSession) >= 30) {
            stage = 29;
        }
        players = new Player[5];
        int col;
        int row;
        // Up to 200 attempts. If all fail, the loop leaves with no piece 4 placed and the players
        // still start at the last position tried. Adding row & 1 to an even number keeps col on
        // the row's parity.
        int attempts = 200;
        do {
            row = (rows - 14) / 2 + random(14);
            col = 10 + (row & 1) + (2 * random(midCol - 6));
            attempts--;
            if (attempts <= 0) {
                break;
            }
        } while (!tryPlace(4, col, row));
        int p = 0;
        while (p < 5) {
            players[p] = new Player(p, col, row);
            // Players from index playerCount up start retired. playerCount becomes 5 right after,
            // so the session-based count only decides how many start ready, and every later loop
            // covers all five.
            if (p >= playerCount) {
                players[p].retire();
            }
            p++;
        }
        playerCount = 5;
        // Each piece gets up to 200 tries. A piece that never fits is skipped without notice, so a
        // board can hold fewer pieces than the table asks for.
        for (int t = 0; t < Tile.countsTable[stage][3]; t++) {
            attempts = 200;
            do {
                row = 8 + random(lowRow);
                col = 4 + (row & 1) + (2 * random(midCol));
                attempts--;
                if (attempts <= 0) {
                    break;
                }
            } while (!tryPlace(3, col, row));
        }
        for (int t = 0; t < Tile.countsTable[stage][2]; t++) {
            attempts = 200;
            do {
                row = 8 + random(lowRow);
                col = 4 + (row & 1) + (2 * random(midCol));
                attempts--;
                if (attempts <= 0) {
                    break;
                }
            } while (!tryPlace(2, col, row));
        }
        for (int t = 0; t < Tile.countsTable[stage][1]; t++) {
            attempts = 200;
            do {
                row = 8 + random(lowRow);
                col = 4 + (row & 1) + (2 * random(midCol));
                attempts--;
                if (attempts <= 0) {
                    break;
                }
            } while (!tryPlace(1, col, row));
        }
        for (int t = 0; t < Tile.countsTable[stage][0]; t++) {
            attempts = 200;
            do {
                row = 8 + random(lowRow);
                col = 4 + (row & 1) + (2 * random(midCol));
                attempts--;
                if (attempts <= 0) {
                    break;
                }
            } while (!tryPlace(0, col, row));
        }
        trimNeighbors();
        updateSprites();
    }

    /**
     * Field order and widths must match loadState exactly. currentIndex, tilesCleared, moveCount
     * and dropCount go out as single bytes, so values above 127 come back negative. Every cell of
     * the grid is written, used or not. Any exception is dropped, so a failed save gives no sign.
     */
    public final void saveState() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                DataOutputStream dos = new DataOutputStream(baos);
                try {
                    // playerCount is 5 after initBoard, so all five players are written.
                    for (int i = 0; i < playerCount; i++) {
                        players[i].save(dos);
                    }
                    dos.writeInt(scrollX);
                    dos.writeInt(scrollY);
                    dos.writeInt(targetScrollX);
                    dos.writeInt(targetScrollY);
                    dos.writeInt(progress);
                    dos.writeBoolean(firstMove);
                    dos.writeInt(phase);
                    dos.writeInt(cols);
                    dos.writeInt(rows);
                    dos.writeInt(minX);
                    dos.writeInt(minY);
                    dos.writeInt(maxX);
                    dos.writeInt(maxY);
                    dos.writeByte(currentIndex);
                    dos.writeInt(timeLeft);
                    dos.writeInt(level);
                    dos.writeByte(tilesCleared);
                    dos.writeByte(moveCount);
                    dos.writeByte(dropCount);
                    dos.writeInt(lastX);
                    dos.writeInt(lastY);
                    for (int x = 0; x < cols; x++) {
                        for (int y = 0; y < rows; y++) {
                            dos.writeInt(cells[x][y]);
                            if (tiles[x][y] != null) {
                                dos.writeBoolean(true);
                                tiles[x][y].write(dos);
                            } else {
                                dos.writeBoolean(false);
                            }
                        }
                    }
                    dos.flush();
                    // Reached only after every write has succeeded, so a failure partway through
                    // passes nothing to ResourceManager.save.
                    ResourceManager.save(117, baos.toByteArray());
                } finally {
                    dos.close();
                }
            } finally {
                baos.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Rebuilds the round from slot 117 in saveState's order; with no saved data the board stays as
     * built. readByte sign-extends the byte fields. The loading indicator is switched on around
     * the read only when Config.idleThreshold is positive.
     */
    public final void loadState() {
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        if (ResourceManager.exists(117)) {
            byte[] data = ResourceManager.load(117);
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                try {
                    DataInputStream dis = new DataInputStream(bais);
                    try {
                        // Reads as many players as saveState wrote. Both loops use playerCount,
                        // which initBoard fixes at 5.
                        for (int i = 0; i < playerCount; i++) {
                            players[i].load(dis);
                        }
                        // clearBoard walks the arrays with the old cols and rows, so it has to run
                        // before those are read from the stream.
                        clearBoard();
                        scrollX = dis.readInt();
                        scrollY = dis.readInt();
                        targetScrollX = dis.readInt();
                        targetScrollY = dis.readInt();
                        progress = dis.readInt();
                        firstMove = dis.readBoolean();
                        phase = dis.readInt();
                        cols = dis.readInt();
                        rows = dis.readInt();
                        minX = dis.readInt();
                        minY = dis.readInt();
                        maxX = dis.readInt();
                        maxY = dis.readInt();
                        currentIndex = dis.readByte();
                        // Runs after the players and the scroll limits are read, because the
                        // target comes from the player's centre and setTargetScroll clamps with
                        // minX to maxY.
                        selectPlayer(currentIndex);
                        timeLeft = dis.readInt();
                        level = dis.readInt();
                        tilesCleared = dis.readByte();
                        moveCount = dis.readByte();
                        dropCount = dis.readByte();
                        lastX = dis.readInt();
                        lastY = dis.readInt();
                        // The new arrays are sized from the saved cols and rows, and sprites are
                        // recomputed from each cell instead of being stored.
                        cells = new int[cols][];
                        tiles = new Tile[cols][];
                        cellSprites = new int[cols][];
                        int x = 0;
                        while (x < cols) {
                            cells[x] = new int[rows];
                            tiles[x] = new Tile[rows];
                            cellSprites[x] = new int[rows];
                            int y = 0;
                            while (y < rows) {
                                int cellVal = dis.readInt();
                                cells[x][y] = cellVal;
                                cellSprites[x][y] = toSpriteId(cellVal);
                                tiles[x][y] = null;
                                if (dis.readBoolean()) {
                                    tiles[x][y] = new Tile(dis);
                                }
                                y++;
                            }
                            x++;
                        }
                    } finally {
                        dis.close();
                    }
                } finally {
                    bais.close();
                }
            } catch (Exception ex) {
            }
        }
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
    }

    /**
     * Drops every reference in the three grids using the current cols and rows. Afterwards cells,
     * tiles and cellSprites stay null until loadState builds them again.
     */
    private void clearBoard() {
        if (Config.idleThreshold > 0) {
            Game.setLoading(true);
        }
        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows; y++) {
                tiles[x][y] = null;
            }
            tiles[x] = null;
            cells[x] = null;
            cellSprites[x] = null;
        }
        cells = null;
        tiles = null;
        cellSprites = null;
        if (Config.idleThreshold > 0) {
            Game.setLoading(false);
        }
    }

    /**
     * Opens the same pause page as the left softkey in onKey.
     */
    public final void openMenu() {
        Game.instance.setScreen(MenuState.createPauseMenu(this));
    }


    @Override
    public final void onKey(int key) {
        // The left softkey opens the pause menu in any phase; every other key is ignored outside
        // phase 0.
        if (key == LEFT_SOFTKEY) {
            Game.instance.setScreen(MenuState.createPauseMenu(this));
            return;
        }
        if (phase == 0) {
            int px = players[currentIndex].col;
            int py = players[currentIndex].row;
            // Select and the right softkey open the drop page only when the current player stands
            // on an active tile. Otherwise a message page opens with 138 as its second argument
            // when no tile is active anywhere, or 139 when the player is elsewhere.
            if (isSelect(key) || key == RIGHT_SOFTKEY) {
                if (!hasActiveTile()) {
                    Game.instance.setScreen(MenuState.createMessagePage(this, 137, 138));
                    return;
                } else if (isActiveAt(px, py)) {
                    Game.instance.setScreen(MenuState.createDropPage(this, currentIndex));
                    return;
                } else {
                    Game.instance.setScreen(MenuState.createMessagePage(this, 137, 139));
                    return;
                }
            }
            // Directions map onto grid axes. Up scans toward higher columns and down toward lower
            // ones; right scans toward higher rows and left toward lower rows.
            if (isUp(key)) {
                selectNearestTile(px, py, 1, 0);
                return;
            }
            if (isDown(key)) {
                selectNearestTile(px, py, -1, 0);
                return;
            }
            if (isRight(key)) {
                selectNearestTile(px, py, 0, 1);
                return;
            }
            if (isLeft(key)) {
                selectNearestTile(px, py, 0, -1);
            }
        }
    }

    @Override
    public final void keyReleased(int key) {
    }



    /**
     * The first pass draws each cell sprite whose anchor lies within half a sprite of the screen,
     * then the cell's tile if there is one. The second pass draws overlay 123 on every active tile
     * after all cells, so no later cell covers it.
     */
    private void drawBoard(Canvas2 canvas) {
        for (int y = 0; y < rows; y++) {
            for (int x = y & 1; x < cols; x += 2) {
                int px = (x * CELL_W) - scrollX;
                int py = (y * CELL_H) - scrollY;
                if (cellSprites[x][y] != 0) {
                    int sw = Canvas2.getSpriteWidth(cellSprites[x][y]);
                    int sh = Canvas2.getSpriteHeight(cellSprites[x][y]);
                    // Culling test: for a 40-pixel-wide sprite on a 240-pixel screen, px must fall
                    // in -19..260.
                    if (px > (-sw / 2) && px <= (Display.getWidth() + (sw / 2)) && py > (-sh / 2) && py <= (Display.getHeight() + (sh / 2))) {
                        canvas.drawSprite(cellSprites[x][y], px, py, 3);
                    }
                }
                if (tiles[x][y] != null) {
                    tiles[x][y].draw(canvas, px, py);
                }
            }
        }
        boolean highlight = false;
        for (int y = 0; y < rows; y++) {
            for (int x = y & 1; x < cols; x += 2) {
                int px = (x * CELL_W) - scrollX;
                int py = (y * CELL_H) - scrollY;
                if (tiles[x][y] != null && tiles[x][y].isActive()) {
                    highlight = true;
                    canvas.drawSprite(123, px, py, 36);
                }
            }
        }
        // The cursor on the current player blinks with bit 3 of timeLeft. For example, 150000 >> 3
        // is 18750, whose low bit is 0, so the cursor shows.
        if (highlight && phase == 0 && (timeLeft >> 3 & 1) == 0 && isActiveAt(players[currentIndex].col, players[currentIndex].row)) {
            canvas.drawSprite(124, players[currentIndex].centerX() - scrollX, players[currentIndex].centerY() - scrollY, 36);
        }
    }

    @Override
    public final void paint(Canvas2 canvas) {
        canvas.color = 0x524441;
        canvas.fillMode = 1;
        canvas.setClip(0, 0, Display.getWidth(), Display.getHeight());
        canvas.fillRect(0, 0, Display.getWidth(), Display.getHeight());
        drawBoard(canvas);
        canvas.setFont(2);
        int hudX = 1;
        // Each player with showIcon set adds an icon counted in from the right edge. Each step
        // moves by the icon width minus 4, so neighbouring icons overlap by 4 pixels; with a
        // 16-pixel icon the offsets are 1, 13 and 25.
        for (int p = 0; p < playerCount; p++) {
            players[p].draw(canvas, players[currentIndex], scrollX, scrollY);
            if (players[p].showIcon) {
                canvas.drawSprite(129, Display.getWidth() - hudX, 1, 24);
                hudX += Canvas2.getSpriteWidth(129) - 4;
            }
        }
        // The softkey labels, timer and level label appear only while this board is the current
        // screen. softkeyReversed swaps the two labels between corners, and label 93 is drawn only
        // in phase 0.
        if (this == Game.currentScreen) {
            if (!Config.softkeyReversed) {
                canvas.drawSprite(94, Config.leftKeyOffset, Display.getHeight(), 36);
                if (phase == 0) {
                    canvas.drawSprite(93, Display.getWidth() - Config.rightKeyOffset, Display.getHeight(), 40);
                }
            } else {
                canvas.drawSprite(94, Display.getWidth() - Config.rightKeyOffset, Display.getHeight(), 40);
                if (phase == 0) {
                    canvas.drawSprite(93, Config.leftKeyOffset, Display.getHeight(), 36);
                }
            }
            drawTimer(canvas);
            drawLevelLabel(canvas);
        }
        if (flashTimer > 0) {
            effects.draw(canvas);
        }
    }

    /**
     * 150000 ms gives 2 minutes and 30 seconds. format runs once for minutes and once for seconds.
     * Seconds below 10 are passed as a string with a leading 0, so 125000 ms gives 2 and "05".
     */
    private void drawTimer(Canvas2 canvas) {
        int minutes = timeLeft / 60000;
        int seconds = (timeLeft / 1000) % 60;
        String text = format(Strings.get(143), "%2d", minutes);
        if (seconds > 9) {
            text = format(text, "%02d", seconds);
        } else {
            text = format(text, "%02d", "0" + Integer.toString(seconds));
        }
        canvas.setFont(2);
        canvas.drawString(text, Display.getWidth() / 2, Display.getHeight(), 33);
    }

    private void drawLevelLabel(Canvas2 canvas) {
        String label;
        switch (level) {
            case 0:
                label = Strings.get(159);
                break;
            case 1:
                label = Strings.get(160);
                break;
            case 2:
                label = Strings.get(161);
                break;
            case 3:
                label = Strings.get(162);
                break;
            default:
                label = Strings.get(163);
                break;
        }
        canvas.setFont(2);
        int lh = Canvas2.getFontHeight(2);
        // Sits one font height plus 10 pixels above the timer's line at the bottom edge.
        canvas.drawString(label, Display.getWidth() / 2, Display.getHeight() - (lh + 10), 33);
    }

    /**
     * update checks isDropDone only while phase is 1, so the phase is set before the drop starts.
     */
    public final void startDropping() {
        phase = 1;
        players[currentIndex].startDrop();
    }


    @Override
    public final void update() {
        // The pending start and milestone pages each use a whole frame and return early, so the
        // timer does not run on those frames.
        if (pendingStart) {
            Game.instance.setScreen(MenuState.createStartPage(this));
            pendingStart = false;
            return;
        }
        if (pendingMilestone) {
            Game.instance.setScreen(MenuState.createMilestonePage(this));
            pendingMilestone = false;
            return;
        }
        // Key code 1907 with Game.cheatUnlocked empties the timer, so the subtraction below makes
        // it negative and the time-out path runs on this frame.
        if (Game.cheatUnlocked && Game.wasPressed(1907)) {
            timeLeft = 0;
        }
        timeLeft -= Game.instance.frameTime;
        followTarget();
        for (int p = 0; p < playerCount; p++) {
            players[p].update();
        }
        // The drop-finish path below runs only when phase is 1, the current player reports
        // isDropDone() and time is still left. Every other frame takes this branch and returns.
        if (phase != 1 || !players[currentIndex].isDropDone() || timeLeft <= 0) {
            // Only the first set flag in this chain opens its page each frame; the rest wait for
            // later frames in this order.
            if (pendingBonus) {
                Game.instance.setScreen(MenuState.createCounterPage(this, 5));
                pendingBonus = false;
            } else if (pendingNoFloorBurnt) {
                Game.instance.setScreen(MenuState.createCounterPage(this, 6));
                pendingNoFloorBurnt = false;
            } else if (pendingFastFinish) {
                Game.instance.setScreen(MenuState.createCounterPage(this, 8));
                pendingFastFinish = false;
            } else if (pendingQuickRescue) {
                Game.instance.setScreen(MenuState.createCounterPage(this, 7));
                pendingQuickRescue = false;
            } else if (pendingNotice) {
                Game.instance.setScreen(MenuState.createCounterPage(this, 4));
                pendingNotice = false;
            }
            if (timeLeft < 0) {
                timeLeft = 0;
                // timeUp lets the level 0 and level 4 pages appear once. Later expired frames go
                // to the time-up page with a sound. Only a negative timeLeft counts as expired;
                // exactly 0 does not.
                if (level == 0 && !timeUp) {
                    Achievements2.addStat(2);
                    Game.instance.setScreen(MenuState.createCounterPage(this, 2));
                    timeUp = true;
                } else if (level == 4 && !timeUp) {
                    Achievements2.addStat(1);
                    Game.instance.setScreen(MenuState.createCounterPage(this, 1));
                    timeUp = true;
                } else {
                    Audio.play(8, false);
                    Game.instance.setScreen(MenuState.createTimeUpPage(this));
                }
            }
            if (level > 4) {
                Game.instance.setScreen(MenuState.createMapClearPage(this));
            }
            // Raising progress to 31 makes this fire only once. dropCount works the same way at 3,
            // until tryAdvancePlayer resets it.
            if (progress == 30) {
                progress++;
                Achievements2.addStat(0);
                Game.instance.setScreen(MenuState.createCounterPage(this, 0));
            }
            if (dropCount == 3) {
                Achievements2.addStat(3);
                Game.instance.setScreen(MenuState.createCounterPage(this, 3));
                dropCount++;
            }
            if (flashTimer > 0) {
                flashTimer--;
            }
            // Scans every tile each frame in row order. countdown falls once per tile visited, so
            // a board with 12 tiles lowers it by up to 12 per frame.
            for (int y = 0; y < rows; y++) {
                for (int x = y & 1; x < cols; x += 2) {
                    Tile t;
                    if ((t = tiles[x][y]) != null) {
                        int cell = cells[x][y];
                        if (countdown > 0) {
                            countdown--;
                        }
                        // A tile ticks when it is active, when random(3000) yields 0, once
                        // countdown is 0 before the first move, or while chainTimer is positive
                        // for tiles below row 15 and right of column 7 (rows/3 and cols/3).
                        if (t.isActive() || random(3000) == 0 || (countdown == 0 && firstMove) || (chainTimer > 0 && y > rows / 3 && x > cols / 3)) {
                            chainTimer--;
                            if (firstMove) {
                                firstMove = false;
                                players[currentIndex].moveTo(tiles[x][y].x, tiles[x][y].y);
                                selectPlayer(currentIndex);
                                saveState();
                            }
                            // tick returns true when the tile is finished, and its partner cells
                            // then become TILE_BASE. cells[x][y] keeps its piece code and only its
                            // sprite changes, so classifyCell still reads the piece type there.
                            if (t.tick(startTime)) {
                                if (cell >= -7 && cell <= -5) {
                                    cells[x + 1][y - 1] = TILE_BASE;
                                    cellSprites[x + 1][y - 1] = toSpriteId(TILE_BASE);
                                } else if (cell >= -4 && cell < -2) {
                                    cells[x - 1][y - 1] = TILE_BASE;
                                    cellSprites[x - 1][y - 1] = toSpriteId(TILE_BASE);
                                } else if (cell == -1) {
                                    int count = 0;
                                    for (int ry = 0; ry < rows; ry++) {
                                        for (int rx = ry & 1; rx < cols; rx += 2) {
                                            if (cells[rx][ry] == -1) {
                                                count++;
                                            }
                                        }
                                    }
                                    cells[x - 1][y - 1] = TILE_BASE;
                                    cells[x + 1][y - 1] = TILE_BASE;
                                    cells[x][y - 2] = TILE_BASE;
                                    cellSprites[x - 1][y - 1] = toSpriteId(TILE_BASE);
                                    cellSprites[x + 1][y - 1] = toSpriteId(TILE_BASE);
                                    cellSprites[x][y - 2] = toSpriteId(TILE_BASE);
                                    if (count <= 1) {
                                        level = 5;
                                        Game.instance.setScreen(MenuState.createQuitPage(this));
                                    }
                                }
                                cellSprites[x][y] = toSpriteId(TILE_BASE);
                                if (firstMove) {
                                    firstMove = false;
                                    players[currentIndex].moveTo(tiles[x][y].x, tiles[x][y].y);
                                    selectPlayer(currentIndex);
                                }
                                // Removing the tile stops further ticks, and tilesCleared counts
                                // every finished tile of any piece.
                                tiles[x][y] = null;
                                tilesCleared++;
                                // Three cleared tiles per level, so 7 cleared gives level 2.
                                // Levels 4 and up share one label, and above 4 the map clear page
                                // opens.
                                level = tilesCleared / 3;
                                saveState();
                            }
                        }
                    }
                }
            }
            return;
        }
        // The drop is finished. The state is saved with phase back at 0 and dropCount raised,
        // before the board leaves Game.instance.
        players[currentIndex].finishDrop();
        phase = 0;
        dropCount++;
        saveState();
        // Reached through Game.instance.board, so it must run before that reference is cleared.
        int kind = Game.instance.board.classifyCell();
        Game.instance.board = null;
        Game.instance.nextBoard = null;
        Game.instance.setScreen(new Achievements2(kind, 1));
    }

    /**
     * Moves at most 3 pixels per frame along the longer axis and a proportional whole number along
     * the shorter one: dx 30 and dy 10 give steps of 3 and 3 * 10 / 30 = 1. Within 3 pixels on the
     * longer axis, it jumps straight to the target.
     */
    private void followTarget() {
        if (targetScrollX == scrollX && targetScrollY == scrollY) {
            return;
        }
        int dx = abs(targetScrollX - scrollX);
        int dy = abs(targetScrollY - scrollY);
        int nx;
        int ny;
        if (dx > dy) {
            if (dx > 3) {
                nx = scrollX + (targetScrollX > scrollX ? 3 : -3);
                int step = (3 * dy) / dx;
                ny = scrollY + (targetScrollY > scrollY ? step : -step);
            } else {
                nx = targetScrollX;
                ny = targetScrollY;
            }
        } else if (dy > 3) {
            ny = scrollY + (targetScrollY > scrollY ? 3 : -3);
            int step = (3 * dx) / dy;
            nx = scrollX + (targetScrollX > scrollX ? step : -step);
        } else {
            nx = targetScrollX;
            ny = targetScrollY;
        }
        setScroll(nx, ny);
    }

    /**
     * Both setters apply max first and min last. If the screen is wider or taller than the board,
     * maxX or maxY is below 0 and the result is that maximum: a 480-pixel screen gives maxX = 420
     * - 480 = -60, so scrollX is always -60.
     */
    private void setTargetScroll(int x, int y) {
        targetScrollX = min(max(x, minX), maxX);
        targetScrollY = min(max(y, minY), maxY);
    }

    private void setScroll(int x, int y) {
        scrollX = min(max(x, minX), maxX);
        scrollY = min(max(y, minY), maxY);
    }

    private void selectPlayer(int index) {
        // Adding playerCount first lets index -1 wrap to the last player. The player ends up at mid
        // width and mid height ((2*h)/4 = h/2).
        currentIndex = (index + playerCount) % playerCount;
        setTargetScroll(players[currentIndex].centerX() - (Display.getWidth() / 2), players[currentIndex].centerY() - ((2 * Display.getHeight()) / 4));
    }

    /**
     * Works like selectPlayer but sets the scroll at once and copies it into the target, so
     * followTarget has nothing to ease.
     */
    private void centerOn(int index) {
        currentIndex = (index + playerCount) % playerCount;
        setScroll(players[currentIndex].centerX() - (Display.getWidth() / 2), players[currentIndex].centerY() - ((2 * Display.getHeight()) / 4));
        targetScrollX = scrollX;
        targetScrollY = scrollY;
    }

    /**
     * Checks only grid-parity cells and stops at the first active tile.
     */
    public final boolean hasActiveTile() {
        for (int y = 0; y < rows; y++) {
            for (int x = y & 1; x < cols; x += 2) {
                Tile t;
                if ((t = tiles[x][y]) != null && t.isActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the arrays without a bounds check; each caller passes the current player's own cell.
     */
    private boolean isActiveAt(int col, int row) {
        Tile t;
        return (t = tiles[col][row]) != null && t.isActive();
    }

    /**
     * Scans outward from position for the nearest active tile in the given direction.
     */
    private void selectNearestTile(int col, int row, int xMult, int yMult) {
        // Walks an axis point n steps from the start, and at each step looks at the cells j = 0..n
        // to each side across the axis, so the searched area widens by one per step. dist is only
        // the sideways offset j, so a tile straight ahead at any range beats one a single step
        // aside. The strict < keeps the earlier find on ties.
        int bestX = -1;
        int bestY = -1;
        int bestDist = 1000;
        int n = 0;
        int bx;
        while (true) {
            bx = col + (n * xMult);
            int by = row + (n * yMult);
            // The search stops once the axis point leaves the grid; side cells that fall off the
            // grid are skipped.
            if (bx < 0 || bx >= cols || by < 0 || by >= rows) {
                break;
            }
            for (int j = 0; j <= n; j++) {
                int dist;
                Tile tile = null;
                int ax = bx + (j * yMult);
                int ay = by + (j * xMult);
                int bx2 = bx - (j * yMult);
                int by2 = by - (j * xMult);
                dist = 0;
                if (ax >= 0 && ax < cols && ay >= 0 && ay < rows) {
                    tile = tiles[ax][ay];
                    dist = abs(bx - ax) + abs(by - ay);
                }
                // The mirror cell is read only when the first side holds no tile at all.
                if (tile == null && bx2 >= 0 && bx2 < cols && by2 >= 0 && by2 < rows) {
                    tile = tiles[bx2][by2];
                    dist = abs(bx - bx2) + abs(by - by2);
                }
                // (n, j) = (0, 0) is the starting cell itself and is skipped.
                if (tile != null && tile.isActive() && (n != 0 || j != 0) && dist < bestDist) {
                    bestDist = dist;
                    bestX = tile.x;
                    bestY = tile.y;
                }
            }
            n++;
        }
        // With no hit, the message page opens only when no active tile exists at all.
        if (bestX == -1 || bestY == -1) {
            if (!hasActiveTile()) {
                Game.instance.setScreen(MenuState.createMessagePage(this, 137, 138));
            }
        } else {
            // moveTo gets the tile's own x and y, then selectPlayer eases the view toward the
            // player.
            players[currentIndex].moveTo(bestX, bestY);
            selectPlayer(currentIndex);
        }
    }

    /**
     * Returns scoring class for the current player position.
     */
    private int classifyCell() {
        int cell;
        // The ranges match tryPlace's codes: -10..-8 gives 0, -7..-5 gives 1, -4..-3 gives 2 and
        // -2 gives 3. Anything else, including -1, gives 4.
        if ((cell = cells[players[currentIndex].col][players[currentIndex].row]) >= -10 && cell < -7) {
            return 0;
        }
        if (cell >= -7 && cell < -4) {
            return 1;
        }
        if (cell >= -4 && cell < -2) {
            return 2;
        }
        if (cell == -2) {
            return 3;
        }
        return 4;
    }

    /**
     * Resets the overlay of the tile under the current player and counts the move.
     */
    public final void resetTileState() {
        int col = players[currentIndex].col;
        int row = players[currentIndex].row;
        Tile t;
        // Only the tile's offset and velocity fields are reset. moveCount and progress rise even
        // when no tile is under the player.
        if ((t = tiles[col][row]) != null) {
            t.offsetX = 0;
            t.offsetY = 0;
            t.velX = 0;
            t.velY = 0;
        }
        moveCount++;
        progress++;
    }

    public final boolean checkSameCell() {
        int x = players[currentIndex].col;
        int y = players[currentIndex].row;
        // pendingBonus is set or cleared on every call. When it is set, the stat is added at once
        // and the page waits for update.
        pendingBonus = lastX == x && lastY == y;
        if (pendingBonus) {
            Achievements2.addStat(5);
        }
        return pendingBonus;
    }

    private void rememberCell() {
        lastX = players[currentIndex].col;
        lastY = players[currentIndex].row;
    }

    /**
     * Ends the current player's turn: that player is released and retired. The first player from
     * index 0 with showIcon set moves to the same cell and gets the view. Returns false when no
     * player has showIcon set, which leaves currentIndex on the retired player.
     */
    public final boolean tryAdvancePlayer() {
        phase = 0;
        int col = players[currentIndex].col;
        int row = players[currentIndex].row;
        // Saved before release and retire, so the stored state keeps the current player unchanged.
        rememberCell();
        saveState();
        players[currentIndex].release();
        players[currentIndex].retire();
        // dropCount restarts at 0, so the page at 3 drops can fire again for the next player.
        dropCount = 0;
        for (int i = 0; i < playerCount; i++) {
            if (players[i].showIcon) {
                players[i].col = col;
                players[i].row = row;
                selectPlayer(i);
                return true;
            }
        }
        return false;
    }
}

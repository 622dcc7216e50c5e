import javax.microedition.lcdui.Graphics;

/**
 * The play field (GameScreen's field): one grid of cell values per screen
 * (slot = turn - 1), a pristine copy of each for round restarts, the answers Board and Piece ask
 * about cells, and the drawing of the cells with the snake and the fish on them. Cell values as
 * in Board/Piece: 0 floor, 2 soft wall, 4 wall, 5 food, 6 bonus food, 7 item, 9 pick-up,
 * 11 passage, 12 exit, 14 power pill, 15 tunnel, 16 collectible. A shut exit reads as a wall
 * until the target opens the level's screens (setPieceMode(false)) or the challenge screen
 * (setAllCleared(true)). The blocks follow one 4 s clock: block 1 stops the snake in its last
 * second (state 3 of 0 to 3), block 8 in its first two seconds, block 10 but in its last 0.8 s
 * (variants 8 and 9 of 0 to 9). A round restart shuts the exits and restarts the clock.
 */
public final class BoardView {
    /** Pixel size of a cell; Difficulty slides the screens 14 px per column apart. */
    private static final int CELL_SIZE = 14;
    /** The sheet of cell value v is CELL_SHEETS + v (one still part, centred; the blocks and the exit a second, open one). */
    private static final int CELL_SHEETS = 1376256;
    /**
     * Slots 0 to 2 are the level's screens and slot 3 is the challenge screen (see setPieceMode
     * and setAllCleared); grids, levels, specs and exitOpen are all indexed by slot.
     */
    private static final int SLOTS = 4;
    /**
     * One lap of the block clock in ms: cellStateAt splits it into 4 states of 1000 ms and
     * cellVariantAt into 10 variants of 400 ms, so at 3500 ms the state is 3 and the variant 8.
     */
    private static final int BLOCK_CYCLE = 4000;
    private int columns;
    private int rows;
    private int tileWidth;
    private int tileHeight;
    /** Live cell values per slot, index x + y * columns. */
    private int[][] grids;
    /** The values as loaded, restored on a round restart. */
    private int[][] levels;
    /** EffectC blocks per slot: fish start and the areas the fish keep out of. */
    private CellSpec[][] specs;
    /**
     * Null until a block flagged fishStart is loaded; when several are flagged, the last one read
     * wins.
     */
    private byte[] layout;
    private int[] spawn = new int[2];
    /** Passage cell the snake last came in through, for the tail still outside; -1 none. */
    private int entryCell = -1;
    /**
     * A cell index, x + y * columns, not a direction.
     */
    private int exitCell;
    private boolean dirty;
    private int[] cellCounts = new int[4];
    private boolean[] exitOpen = new boolean[SLOTS];
    private int blockClock;
    private Sprite[] cellSprites;

    // ---- load steps (GameScreen.performStep)

    public void markTile(int width, int height) {
        columns = width;
        rows = height;
    }

    public void setTileSize() {
        tileWidth = CELL_SIZE;
        tileHeight = CELL_SIZE;
    }

    public void buildDangerMaps() {
    }

    /** Load steps 8 to 22; nothing to do per step. */
    public void setRowA(int step, int base) {
    }

    /** Load steps 23 to 31; nothing to do per step. */
    public void setRowB(int step, int base) {
    }

    public void allocateGrids() {
        grids = new int[SLOTS][];
        levels = new int[SLOTS][];
        specs = new CellSpec[SLOTS][];
    }

    public void allocateSprites() {
        // One slot per cell value 0 to 16; values 3 and 13 get no sheet, so their slots stay null
        // and release skips them.
        cellSprites = new Sprite[17];
        for (int value = 0; value < cellSprites.length; value++) {
            if (value != 3 && value != 13) {
                cellSprites[value] = new Sprite(ImageBank.openSheet(CELL_SHEETS + value, true));
            }
        }
    }

    /** EffectA layer (tag 1); no shipped screen has one. */
    public void setRowA(int tileIndex, int[] count) {
    }

    /** A MapLayer's cells become the screen's values: a cell's id is its value, null is floor. */
    public void setRowB(int tileIndex, Cell[] cells) {
        // markTile must have run first, since cells is read for columns * rows entries.
        int[] level = new int[columns * rows];
        for (int i = 0; i < level.length; i++) {
            level[i] = cells[i] == null ? 0 : cells[i].id;
        }
        levels[tileIndex] = level;
        // restore also shuts this slot's exit and restarts the shared block clock.
        restore(tileIndex);
    }

    /** EffectC blocks (and EffectB rows): the fish start cell and the fish's keep-out areas. */
    public void setRowB(CellSpec[] blocks, int tileIndex) {
        specs[tileIndex] = blocks;
        for (int i = 0; i < blocks.length; i++) {
            if (blocks[i] != null && blocks[i].fishStart) {
                layout = new byte[] {(byte) blocks[i].x, (byte) blocks[i].y};
            }
        }
    }

    public void setRowA(CellSpec[] row, int tileIndex) {
    }

    public void setRowC(CellSpec[] row, int tileIndex) {
    }

    public void buildWaveCounts() {
    }

    public void resetSlot(int tileIndex) {
    }

    /** EffectD layer (tag 3); no shipped screen has one. */
    public void placeCells(int tileIndex, Cell[] cells, int kind) {
    }

    public void clearBoard() {
    }

    // ---- geometry

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int tileHeightValue() {
        return tileHeight;
    }

    public int getFieldWidth() {
        return columns * tileWidth;
    }

    public int getFieldHeight() {
        return rows * tileHeight;
    }

    // ---- setup and round reset

    /** Start cell {x, y} of fish 0 on the bonus screen. */
    public byte[] getLayout() {
        return layout;
    }

    /**
     * The snake respawns where its head last was on the grid (start cell after a load). A passage
     * (11) is left alone: there the board keeps the entry cell selectFocusCell gave it.
     */
    public void refreshCell(Board board, boolean powered) {
        CursorPos head = board.segmentAt(0);
        // The head is checked against the grid before indexing, because a head still outside a
        // passage is off the grid; in that case the old spawn stands.
        if (inside(head.x, head.y) && grids[GameScreen.turn - 1][head.x + head.y * columns] != 11) {
            spawn[0] = head.x;
            spawn[1] = head.y;
            // The same spawn array is filled and handed over on every call.
            board.setSpawnPos(spawn);
        }
    }

    public void resetFocus() {
    }

    /** Screen (1-based) back to its values as loaded. */
    public void applyPieces(Piece[] pieces, Board board, int screen) {
        restore(screen - 1);
    }

    /**
     * Puts bonus food (6) on a free cell of the screen (1-based). With no cell given (-1, -1)
     * nothing is placed. True when placed.
     */
    public boolean applyPiecesAt(Piece[] pieces, Board board, int screen, int x, int y) {
        // Only floor (0) takes bonus food; (-1, -1) fails inside(), and an unloaded screen fails
        // the null check.
        if (!inside(x, y) || grids[screen - 1] == null || grids[screen - 1][x + y * columns] != 0) {
            return false;
        }
        grids[screen - 1][x + y * columns] = 6;
        return true;
    }

    public void clearMarks() {
    }

    public void resetLayers() {
    }

    public void resetColumn(int tileIndex) {
        restore(tileIndex);
    }

    public void assignLayer(int tileIndex, CellSpec[] layer) {
    }

    public void resetRow(int tileIndex) {
    }

    public void resetGroup(int tileIndex) {
    }

    public void resetCell(int tileIndex) {
    }

    public void releaseTowerSlots() {
    }

    public void releaseAll() {
    }

    public void setTileHeight() {
    }

    /** Screen slot back to its loaded values. */
    public void loadLevel(int tileIndex) {
        restore(tileIndex);
    }

    public void resetField() {
    }

    public void storeLevel(Board board, int tileIndex, boolean cleared) {
    }

    public void updateLinks(Board board) {
    }

    public void updateItems(Board board) {
    }

    /** True once after a cell changed behind the board's back (a pick-up collected). */
    public boolean needsRefresh(Board board) {
        // Read-and-clear, so one pick-up causes exactly one refresh.
        boolean refresh = dirty;
        dirty = false;
        return refresh;
    }

    public void checkItems(Board board) {
    }

    public void respawnFood() {
    }

    public void resetItems() {
    }

    public void clearFood() {
    }

    /** The challenge screen's exit (slot 3) opens. */
    public void setAllCleared(boolean cleared) {
        exitOpen[3] = cleared;
    }

    /** false opens the exits of the level's screens (slots 0 to 2). */
    public void setPieceMode(boolean mode) {
        for (int i = 0; i < 3; i++) {
            exitOpen[i] = !mode;
        }
    }

    public void tryOpenGate(Piece[] pieces) {
    }

    public void resetPieces(Piece[] pieces, Board board) {
    }

    // ---- live cells

    /** A shut exit reads as a wall (4). */
    public int valueAt(int tileIndex, int x, int y) {
        int value = grids[tileIndex][x + y * columns];
        // The live grid keeps 12, so opening an exit needs only the exitOpen flag and no grid
        // rewrite.
        return value == 12 && !exitOpen[tileIndex] ? 4 : value;
    }

    /**
     * Food (5) eaten: the cell and the food joined to it are cleared, so a row of three is eaten at
     * once; returns the cells cleared. A meal of the snake's head is recorded on its board (1); in
     * the arcade it puts a new food down.
     */
    public int scoreCell(Piece[] pieces, Board board, int x, int y) {
        // take clears the cell before recursing, so the neighbours' calls never come back to it
        // and the recursion ends after the joined food. Example: food at x 3, 4 and 5, eaten at 4,
        // clears 4, then 3 and 5, and returns 3.
        if (!take(x, y, 5)) {
            return 0;
        }
        int cleared = 1 + scoreCell(pieces, board, x - 1, y) + scoreCell(pieces, board, x + 1, y)
                + scoreCell(pieces, board, x, y - 1) + scoreCell(pieces, board, x, y + 1);
        // Every recursive call tries this, but only the call on the head's own cell records the
        // meal, so an arcade meal puts down one new food.
        if (recordMeal(board, x, y, 1) && GameScreen.gameMode == 2) {
            placeFood(board);
        }
        return cleared;
    }

    /** Bonus food (6) eaten: the cell is cleared; returns the cells cleared. The snake's meal is recorded (2). */
    public int scoreCellFlag(Piece[] pieces, Board board, boolean byPiece, int x, int y) {
        if (!take(x, y, 6)) {
            return 0;
        }
        // A fish eating the bonus food clears it without touching the snake's board.
        if (!byPiece) {
            recordMeal(board, x, y, 2);
        }
        return 1;
    }

    public void fillCell(int x, int y) {
        take(x, y, 7);
    }

    /** A soft wall (2) broken in power mode. */
    public boolean placeFrame(int x, int y) {
        return take(x, y, 2);
    }

    /** Power pill (14) eaten. */
    public boolean placeSpawn(int x, int y) {
        return take(x, y, 14);
    }

    /** Collectible (16) taken. */
    public boolean clearBlockCell(int x, int y) {
        return take(x, y, 16);
    }

    /** Pick-up (9) taken; the board copy is stale until needsRefresh reports it. */
    public void collectItemAt(int x, int y) {
        if (take(x, y, 9)) {
            dirty = true;
        }
    }

    public void clearDeathCell(int x, int y) {
    }

    public void consumeCell(int x, int y) {
    }

    public boolean canPlaceTower(int x, int y) {
        return false;
    }

    public boolean hasDirtyCells() {
        return false;
    }

    /**
     * Passage (11) entered: the entry cell {x, y} of the neighbouring screen, on its opposite
     * edge in the same row, or null when there is none (screens 1 to 3 only). A passage in the
     * right half leads to turn + 1, one in the left half to turn - 1. GameScreen.targetPiece gets
     * the new turn and GameScreen.maxSpeed the turn left (Board.spawnPlayer faces the snake by
     * it).
     */
    public int[] selectFocusCell(int x, int y) {
        // The middle column counts as the right half: with 15 columns, 15 >> 1 is 7, so x = 7
        // leads to turn + 1.
        boolean right = x >= columns >> 1;
        int next = right ? GameScreen.turn + 1 : GameScreen.turn - 1;
        // The challenge screen (turn 4) has no way out, and the target must be one of the loaded
        // screens 1 to 3.
        if (GameScreen.turn > 3 || next < 1 || next > 3 || grids[next - 1] == null) {
            return null;
        }
        GameScreen.maxSpeed = GameScreen.turn;
        GameScreen.targetPiece = next;
        // Leaving through the right enters at column 0 and leaving through the left at the last
        // column, in the same row.
        int[] focus = new int[] {right ? 0 : columns - 1, y};
        // paintLevel draws the tail still on the old screen from this cell, and refreshCell leaves
        // the spawn alone on a passage.
        entryCell = focus[0] + y * columns;
        return focus;
    }

    /** Exit run starting in reverse mode: the cell the body gathers on. */
    public void placeTarget(Board board) {
        CursorPos head = board.segmentAt(0);
        exitCell = head.x + head.y * columns;
    }

    public int getExitDirection() {
        return exitCell;
    }

    /** A tunnel (15) always lets the snake in. */
    public boolean tryFocusCell(Board board) {
        return true;
    }

    public int[] getCellCounts() {
        return cellCounts;
    }

    // ---- queries from Board and Piece

    /** Block 1: state 3 stops the snake. */
    public int cellStateAt(int x, int y) {
        // Every block shares one clock, so x and y are ignored: 3000 to 3999 ms gives state 3.
        return blockClock * 4 / BLOCK_CYCLE;
    }

    /** Block 10: closed but in variants 8 and 9. */
    public boolean isRunningCell(int x, int y) {
        return cellVariantAt(x, y) < 8;
    }

    /** Block 8: true while it stops the snake. */
    public boolean isFreeCell(int x, int y) {
        // The first 2000 ms of each 4000 ms lap.
        return blockClock < BLOCK_CYCLE / 2;
    }

    public int cellVariantAt(int x, int y) {
        return blockClock * 10 / BLOCK_CYCLE;
    }

    public boolean isTowerCell(int x, int y) {
        return false;
    }

    public boolean isEnemyCell(int x, int y) {
        return false;
    }

    public boolean hasSpawnNear(int x, int y) {
        return false;
    }

    public boolean inBlockRectA(int x, int y) {
        return inArea(x, y, true);
    }

    public boolean inBlockRectB(int x, int y) {
        return inArea(x, y, false);
    }

    // ---- bonus screen

    public boolean animateIntro(boolean intro, int step) {
        return false;
    }

    public boolean isReady() {
        return true;
    }

    public void spawnPieces(Piece[] pieces) {
    }

    // ---- drawing

    public void update(Board board, int delta) {
        // The modulo keeps the clock in 0 to 3999, and a delta longer than a lap wraps past whole
        // laps.
        blockClock = (blockClock + delta) % BLOCK_CYCLE;
    }

    /** Clips to the field's rows over the whole width: a snake outside a passage still shows. */
    public void beginDraw() {
        // Shift binds looser than minus, so this is (height - fieldHeight) >> 1. Example: 320 px
        // high with 11 rows of 14 px gives a top of 83.
        Canvas.getPainter().setClip(0, Canvas.getHeight() - getFieldHeight() >> 1, Canvas.getWidth(),
                getFieldHeight());
    }

    public void endDraw() {
        Canvas.getPainter().setClip(0, 0, Canvas.getWidth(), Canvas.getHeight());
    }

    /** The slide clips the same way; both screens move inside that band. */
    public void beginClip(int x, int y) {
        beginDraw();
    }

    public void endClip(int x, int y) {
        endDraw();
    }

    /** The cells of the current screen. */
    public void prepare(Board board, int tileIndex) {
        drawLevel(board, tileIndex, 0, 0, false);
    }

    /** The cells of screen tileIndex, shifted by x, y. */
    public void drawLevel(Board board, int tileIndex, int x, int y, boolean incoming) {
        if (tileIndex < 0 || tileIndex >= SLOTS || grids[tileIndex] == null) {
            return;
        }
        // Half a cell is added because the sprites are drawn centred. Example: 240 px wide with 15
        // columns gives 15 + 7 = 22, the centre of column 0.
        int originX = (Canvas.getWidth() - columns * tileWidth >> 1) + (tileWidth >> 1) + x;
        int originY = (Canvas.getHeight() - rows * tileHeight >> 1) + (tileHeight >> 1) + y;
        int[] grid = grids[tileIndex];
        for (int i = 0; i < grid.length; i++) {
            Sprite sprite = cellSprites[grid[i]];
            // Frame 1 is the open part; isOpen returns false for every value without one.
            sprite.setFrameIndex(isOpen(tileIndex, grid[i]) ? 1 : 0);
            sprite.draw(i % columns * tileWidth + originX, i / columns * tileHeight + originY);
        }
    }

    /** A line along the right side of the field at x, where it meets the other screen. */
    public void drawEdge(int x, int y, int width, int height, boolean outgoing) {
        Painter painter = Canvas.getPainter();
        painter.setColor(0x808080);
        painter.fillRect((Canvas.getWidth() - width >> 1) + x + width - 1, (Canvas.getHeight() - height >> 1) + y,
                1, height);
    }

    /** The snake, on the screen it is on only; x shifts it with its screen during a slide. */
    public void paintLevel(Graphics g, Board board, int tileIndex, int x, int y) {
        // Only the screen the snake is on gets the snake, so during a slide the other screen shows
        // bare cells.
        if (tileIndex != GameScreen.turn - 1) {
            return;
        }
        Canvas.getPainter().setGraphics(g);
        for (int cell = 0; cell < columns * rows; cell++) {
            board.drawSegments(cell, x, 0);
        }
        // A snake made of just a head has no tail to draw outside the passage.
        if (entryCell != -1 && board.getSegmentCount() > 1) {
            board.drawTailSegments(entryCell, 0);
        }
        board.drawHead(x, y);
    }

    /** The fish under the snake, then the snake. */
    public void paintBonusLevel(Graphics g, Board board, Piece[] pieces, int bonusPhase, int tileIndex, int x,
            int y) {
        Canvas.getPainter().setGraphics(g);
        // The fish are drawn first, so the snake drawn by paintLevel covers them.
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i].isActive()) {
                for (int cell = 0; cell < columns * rows; cell++) {
                    pieces[i].drawBody(cell, x, y);
                }
                pieces[i].draw(x, y);
            }
        }
        paintLevel(g, board, tileIndex, x, y);
    }

    public void release() {
        for (int value = 0; value < cellSprites.length; value++) {
            if (cellSprites[value] != null) {
                cellSprites[value].release();
            }
        }
        cellSprites = null;
        grids = null;
        levels = null;
        specs = null;
    }

    // ---- helpers

    private boolean inside(int x, int y) {
        return x >= 0 && y >= 0 && x < columns && y < rows;
    }

    private void restore(int tileIndex) {
        // Restoring any slot restarts the one block clock shared by all screens.
        if (tileIndex >= 0 && tileIndex < SLOTS && levels[tileIndex] != null) {
            exitOpen[tileIndex] = false;
            blockClock = 0;
            // The live grid is allocated once and then refilled by copying, so play never writes
            // into levels.
            if (grids[tileIndex] == null) {
                grids[tileIndex] = new int[levels[tileIndex].length];
            }
            System.arraycopy(levels[tileIndex], 0, grids[tileIndex], 0, levels[tileIndex].length);
        }
    }

    /** Clears the cell of the current screen if it holds value; true when it did. */
    private boolean take(int x, int y, int value) {
        // This always works on the current screen's grid, whatever slot was last drawn.
        int[] grid = grids[GameScreen.turn - 1];
        if (!inside(x, y) || grid[x + y * columns] != value) {
            return false;
        }
        grid[x + y * columns] = 0;
        return true;
    }

    /** Part 1 of the sheets of blocks 1, 8, 10 and the exit shows them open. */
    private boolean isOpen(int tileIndex, int value) {
        switch (value) {
            case 1:
                return cellStateAt(0, 0) != 3;
            case 8:
                return !isFreeCell(0, 0);
            case 10:
                return !isRunningCell(0, 0);
            case 12:
                return exitOpen[tileIndex];
            default:
                return false;
        }
    }

    /** Records the meal on the board when the cell is its head's; true when it did. */
    private boolean recordMeal(Board board, int x, int y, int code) {
        CursorPos head = board.getCursor();
        if (head.x != x || head.y != y) {
            return false;
        }
        board.recordInput(code);
        return true;
    }

    /**
     * A new food (5) on a free cell of the current screen, not under the snake and with no food
     * beside it, so that it is eaten alone.
     */
    private void placeFood(Board board) {
        int[] grid = grids[GameScreen.turn - 1];
        // Ruled out: the snake's cells, any cell that is not floor, and floor next to food, so
        // that the new food is never joined to other food.
        boolean[] taken = new boolean[grid.length];
        for (int i = 0; i < board.getSegmentCount(); i++) {
            CursorPos segment = board.segmentAt(i);
            if (inside(segment.x, segment.y)) {
                taken[segment.x + segment.y * columns] = true;
            }
        }
        int count = 0;
        for (int i = 0; i < grid.length; i++) {
            int x = i % columns;
            int y = i / columns;
            taken[i] |= grid[i] != 0 || isFood(grid, x - 1, y) || isFood(grid, x + 1, y)
                    || isFood(grid, x, y - 1) || isFood(grid, x, y + 1);
            count += taken[i] ? 0 : 1;
        }
        // n counts down over the free cells in index order, so the n-th free cell gets the food.
        int n = RandomUtil.randomBelow(count);
        for (int i = 0; i < grid.length; i++) {
            if (!taken[i] && n-- == 0) {
                grid[i] = 5;
                return;
            }
        }
    }

    private boolean isFood(int[] grid, int x, int y) {
        return inside(x, y) && grid[x + y * columns] == 5;
    }

    private boolean inArea(int x, int y, boolean areaA) {
        // Only the current screen's blocks are looked at; each area spans x to x + width - 1 and y
        // to y + height - 1.
        CellSpec[] blocks = specs[GameScreen.turn - 1];
        if (blocks == null) {
            return false;
        }
        for (int i = 0; i < blocks.length; i++) {
            CellSpec spec = blocks[i];
            if (spec != null && (areaA ? spec.areaA : spec.areaB) && x >= spec.x && y >= spec.y
                    && x < spec.x + spec.width && y < spec.y + spec.height) {
                return true;
            }
        }
        return false;
    }
}

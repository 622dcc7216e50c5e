/**
 * Moves a multi-cell piece across a grid one cell per step, keeps its cells in a 128-slot ring
 * buffer, steers it, freezes it on blocked cells and draws it. At each completed step, update runs
 * the frame timing and the states and calls chooseMove (and through it avoidObstacles),
 * applyDirection and resolveCollision. advance pushes the new head into the ring, and draw and
 * drawBody render the head and the body. Other pieces' bodies reach it as marks in layers through
 * linkTo, and board cells reach it through commit into grid. setScanDepth must precede initBoard,
 * which must precede allocLayers; allocLayerFlags must precede setState(0), and loadSprites must
 * precede update or draw.
 */
public final class Piece {
    /**
     * Time accumulated within the current one-cell step, in the units of dt. update carries the
     * remainder over once it passes speed. draw, drawBody and the turn sprite derive their frame
     * from elapsed / speed.
     */
    private int elapsed;
    /**
     * Pixel offset of the head along its direction inside the current step, from 0 up to cellW or
     * cellH. updateProgress sets it and draw adds it to the head position.
     */
    private int progress;
    /**
     * length is the number of segments the piece should have; drawCount is how many are shown.
     * advance raises drawCount by one per step until it reaches length, so after setState(0) the
     * body emerges one cell per step.
     */
    private int length;
    private int drawCount;
    /**
     * Start length used by setState(0), taken from initBoard's maxlen; it is also the size of the
     * pathBuffer that initBoard allocates.
     */
    private int capacity;
    /**
     * eaten counts completed steps in advance and lost counts segments removed by onHit; update
     * sets won once their sum reaches length.
     */
    private int eaten;
    private int lost; // lost bodies

    // time needed to move one cell
    private int speed;
    /**
     * Cell indexes (x + y * cols) of the drawn segments from head to tail, followed by -1.
     * refreshSegmentIds rebuilds it after each advance or loadPath, and drawBody and
     * computeCandidates read it.
     */
    private int segmentIds[];
    /**
     * Ring slot that the next advance writes the new head into; setState(0), loadPath and advance
     * all leave it one past head, modulo 128.
     */
    private int nextSlot;
    private int head; // head marker
    private int tail; // tail marker

    /**
     * Circular store of body cells. The live ones run from tail up to head with wrapping, and head
     * holds segment 0. Each Cursor's index field holds the direction that cell moves in.
     */
    private Cursor ring[];

    /**
     * heading is the direction of the next step: 0 decreases y, 1 increases y, 3 decreases x and 2
     * increases x. applyDirection copies it into the head cell's index. pendingHeading is
     * chooseMove's candidate in states 4 and 5, and lastHeading records the heading when a turn
     * sprite was started.
     */
    private int heading;
    private int pendingHeading;
    private int lastHeading;
    /**
     * Sheet ids for the 30 body sprites, loaded by loadSprites into cellSprites in the same order,
     * so each position here fixes which cellSprites index draw and drawBody use.
     */
    private final int segmentSpriteIds[] = {
        131168, 131180, 131193, 131167, 131178, 131190, 131187, 131170,
        131179, 131186, 131184, 131189, 131192, 131182, 131177, 131174,
        131171, 131172, 131191, 131194, 131165, 131188, 131169, 131166,
        131175, 131183, 131181, 131173, 131303, 131304
        };
    private Sprite cellSprites[]; // body parts
    private Sprite readySprite;
    private boolean readyShown;
    private Sprite headSprites[];
    private Sprite headSprite;
    private int bonusTimer; // timer for showing bonus piece
    /**
     * Set by onHit when length is 3. While it is set, update removes a segment each time
     * bonusTimer runs out and ends the piece once one segment is left.
     */
    private boolean bonusMode;
    private boolean shrunk; // lose fish in bonus level
    private Sprite bonusBar; // sprite for bonus piece and bar
    private int delay; // used by head move
    /**
     * Set by updateHeadSprite while the turn sprite plays; update drives its frame from elapsed
     * and clears the flag when the step ends.
     */
    private boolean turning;
    /**
     * Counts down from 10000 after enterPowerMode. From 1200 down, blinkOn toggles each time the
     * timer drops another 100, and blinkAt holds the value at the last toggle.
     */
    private int powerTimer;
    private int blinkAt;
    private boolean blinking;
    private boolean blinkOn;
    private boolean powered;
    /**
     * Cell (x, y), set by setTarget, that chooseMove steers toward in state 4.
     */
    private int target[];
    private Sprite tailSprites[];
    private Sprite powerSprite;
    private boolean active;
    private boolean won;
    /**
     * State numbers: 0 lays out the start body, 1 stops movement, 2 to 5 move under different
     * chooseMove rules, and 6 freezes the piece for freezeTimer. previousState is the state that
     * setState left.
     */
    private int state;
    private int previousState;
    /**
     * Depth of the three-wide strip that chooseMove scans ahead in states 2 and 3; it looks
     * lookAhead + 1 cells deep.
     */
    private int lookAhead;
    /**
     * Bounds for pickSpawnPoint and the countdown it draws. update decrements spawnPoint once per
     * step, and chooseMove calls avoidObstacles when it is exactly 0, which draws a new value.
     */
    private int spawnMin;
    private int spawnMax;
    private int spawnPoint;
    /**
     * Written by buildPath and read by loadPath; setPathBuffer may point it at an array held
     * elsewhere. Entries end at the first (-1, -1).
     */
    private Cursor pathBuffer[];
    /**
     * Tile codes of up to scanDepth cells on each side of the head, filled by avoidObstacles and
     * read by isPathFree and isPathClear. Their size is fixed when initBoard runs, so setScanDepth
     * must come first.
     */
    private int leftScan[];
    private int rightScan[];
    /**
     * Per-cell marks for the whole board, indexed x + y * cols. commit rewrites it each time and
     * marks 17 on every cell the board reports as a segment.
     */
    private int grid[];
    /**
     * One cols * rows mark array per piece slot. linkTo writes 18 onto another piece's cells, and
     * cellAt, cellAhead and chooseMove read every active layer except ownLayer.
     */
    private int layers[][];
    private int ownLayer;
    /**
     * A value of 1 marks a layer as in use. setLink sets it, and setState(0) clears it for all
     * layers.
     */
    private int layerActive[];
    private int scanDepth;
    /**
     * Largest per-axis distance to target that state 4 still steers toward.
     */
    private int maxDist;
    /**
     * How many cells findFoodDistance looks in one direction.
     */
    private int maxLook;
    private int cols;
    private int rows;
    /**
     * Static tile codes, indexed [row][column]. setCellValue writes them with x first, and tileAt
     * returns them for in-board cells that the body does not cover.
     */
    private int tiles[][];
    /**
     * Set when bonus mode runs out. draw and drawBody then draw nothing, and other pieces' update
     * skips a piece that has it set.
     */
    private boolean ended;
    private int cellW;
    private int cellH;
    private Cursor startSegment;
    /**
     * Cell index the head is about to enter, or in state 6 the cell it is in. update compares it
     * with the board target cell and with other pieces' headCell.
     */
    private int headCell;
    /**
     * Set by onHit and cleared at each step. While it is set, update and draw use cellSprites 28
     * and 29 for heads moving along x.
     */
    private boolean moved;
    /**
     * Cell list built by computeCandidates, packed from the front and padded with -1; its size, 3
     * * (rows - 1) + rows, caps how many cells it can hold.
     */
    private int candidates[];
    /**
     * Neighbour cell chosen while turning, reported by isPreferred. It is reset to -1 when a step
     * ends the turn and by setState(0).
     */
    private int preferred;
    /**
     * One-shot flags set by setState(6) and by resolveCollision, cleared when read through
     * consumeFreezeStart and consumeTurnRequest.
     */
    private boolean freezeStarted;
    private int freezeTimer;
    private boolean turnRequested;

    public final int getElapsed() {
        return elapsed;
    }

    /**
     * Scales elapsed into pixels along the axis of the heading and clamps at one cell. With cellW
     * 16 and speed 200, elapsed 50 gives 16 * 50 / 200 = 4, and any elapsed past 200 stays at 16.
     * A heading outside 0 to 3 leaves progress unchanged.
     */
    private void updateProgress() {
        if(heading == 3 || heading == 2) {
                progress = (cellW * elapsed) / speed;
                if(progress > cellW) {
                        progress = cellW;
                        return;
                }
        } else
        if(heading == 0 || heading == 1) {
                progress = (cellH * elapsed) / speed;
                if(progress > cellH)
                        progress = cellH;
        }
    }

    /**
     * Sets the step duration from base value j and mode k: mode 0 doubles it, mode 2 halves it,
     * and other modes keep it. With j 300 this gives 600, 300 or 150; a larger speed means more dt
     * per cell.
     */
    public final void setSpeed(int j, int k) {
        switch(k) {
            case 0: // '\0'
                speed = j << 1;
                break;
            case 1: // '\001'
                speed = j;
                break;
            case 2: // '\002'
                speed = j / 2;
                break;
            default:
                speed = j;
                break;
        }
    }

    public final int[] getSegmentIds() {
        return segmentIds;
    }

    /**
     * Rewrites segmentIds for segments 0 to drawCount - 1 and puts the -1 end marker at drawCount,
     * so drawCount must stay below 128. With cols 10, a segment at (3, 2) is stored as 23.
     */
    private void refreshSegmentIds() {
        Cursor seg = null;
        for(int i = 0; i <= drawCount; i++)
                if(i == drawCount) {
                        segmentIds[i] = -1;
                } else {
                        seg = segmentAt(i);
                        segmentIds[i] = seg.xPos + seg.yPos * cols;
                }

    }

    public final boolean isBonusMode() {
        return bonusMode;
    }

    /**
     * Reports once that bonus mode removed a segment, then clears the flag, so later calls return
     * false until update shrinks the piece again.
     */
    public final boolean consumeShrink() {
        if(shrunk) {
            shrunk = false;
            return true;
        }
        return false;
    }

    /**
     * Looks at the cell one step along heading, not along the head cell's stored index. It reads
     * the static tile without the body, then grid when that tile is 0. Because && binds tighter
     * than ||, codes 5, 6 and 14 always match, while 17 matches only when powered. A match
     * restarts the turn sprite from frame 0 and returns true.
     */
    private boolean tryEatAhead(boolean mode) {
        Cursor cp = segmentAt(0);
        int i = cp.xPos;
        int j = cp.yPos;
        if(heading == 0)
            j--;
        else if(heading == 1)
            j++;
        else if(heading == 3)
            i--;
        else if(heading == 2)
            i++;
        int k = tileAt(i, j, false);
        if(k == 0) {
            i += j * cols;
            if(i > 0 && i < grid.length)
                k = grid[i];
        }
        if(k == 5 || k == 6 || k == 14 || k == 17 && powered) {
            updateHeadSprite(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Attaches the head sheet for the current heading to headSprite, using slots 4 to 7 instead of
     * 0 to 3 while powered, and marks the piece as turning. flag true restarts the frame at 0.
     * false resumes at delay, the frame update last set, so a further turn in the same step
     * continues the animation.
     */
    private void updateHeadSprite(boolean flag) {
        if(powered) {
            switch(heading) {
            case 0: // '\0'
                headSprites[4].attachTo(headSprite);
                break;
            case 1: // '\001'
                headSprites[5].attachTo(headSprite);
                break;
            case 3: // '\003'
                headSprites[6].attachTo(headSprite);
                break;
            case 2: // '\002'
                headSprites[7].attachTo(headSprite);
                break;
            }
        } else {
            switch(heading) {
            case 0: // '\0'
                headSprites[0].attachTo(headSprite);
                break;
            case 1: // '\001'
                headSprites[1].attachTo(headSprite);
                break;
            case 3: // '\003'
                headSprites[2].attachTo(headSprite);
                break;
            case 2: // '\002'
                headSprites[3].attachTo(headSprite);
                break;
            }
        }
        turning = true;
        lastHeading = heading;
        if(flag)
            delay = 0;
        headSprite.setFrame(delay);
    }

    /**
     * Starts the 10000-unit power period and attaches the power sprite for the current heading.
     * blinkOn starts true, so draw shows powerSprite at once.
     */
    public final void enterPowerMode() {
        powerTimer = 10000;
        powered = true;
        blinkOn = true;
        updateTailSprite();
    }

    public final boolean isPowered() {
        return powered;
    }

    /**
     * Attaches the tail sheet matching heading to powerSprite; it does nothing until loadSprites
     * has created those sprites.
     */
    private void updateTailSprite() {
        if(tailSprites == null)
            return;
        if(powerSprite == null)
            return;
        switch(heading) {
        case 0: // '\0'
            tailSprites[0].attachTo(powerSprite);
            return;

        case 1: // '\001'
            tailSprites[1].attachTo(powerSprite);
            return;

        case 3: // '\003'
            tailSprites[2].attachTo(powerSprite);
            return;

        case 2: // '\002'
            tailSprites[3].attachTo(powerSprite);
            return;
        }
    }

    public final void setTarget(int j, int k) {
        target[0] = j;
        target[1] = k;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean flag) {
        active = flag;
    }

    public final boolean isWon() {
        return won;
    }

    public final int getState() {
        return state;
    }

    public final int getPreviousState() {
        return previousState;
    }

    /**
     * Sets the state that the freeze in update returns to when neither power condition applies; in
     * state 4, chooseMove steers toward target.
     */
    public final void resetPreviousState() {
        previousState = 4;
    }

    public final void setLookAhead(int j) {
        lookAhead = j;
    }

    /**
     * Sets the range pickSpawnPoint draws from. With cols 16, level 0 gives 8 to 14, level 1 gives
     * 4 to 14 and level 2 gives 1 to 3 steps before chooseMove calls avoidObstacles. Other values
     * keep the previous range.
     */
    public final void configureDifficulty(int j) {
        switch(j) {
        case 0: // '\0'
            spawnMin = cols / 2;
            spawnMax = cols - 2;
            break;

        case 1: // '\001'
            spawnMin = cols / 4;
            spawnMax = cols - 2;
            break;

        case 2: // '\002'
            spawnMin = 1;
            spawnMax = 3;
            break;
        }
    }

    private void pickSpawnPoint() {
        spawnPoint = RandomUtil.randomRange(spawnMin, spawnMax);
    }

    /**
     * After this call, buildPath writes into and loadPath reads from the given array instead of
     * the one initBoard made.
     */
    public final void setPathBuffer(Cursor cp[]) {
        pathBuffer = cp;
    }

    public final void setIndex(int j) {
        ownLayer = j;
    }

    /**
     * Needs cols and rows, so it must follow initBoard. j is the number of layer slots, and
     * ownLayer and every linked index must be below it.
     */
    public final void allocLayers(int j) {
        layers = new int[j][cols * rows];
    }

    public final void allocLayerFlags(int j) {
        layerActive = new int[j];
    }

    public final void setLink(int j, boolean flag) {
        if(flag)
            layerActive[j] = 1;
        else
            layerActive[j] = 0;
    }

    public final void setScanDepth(int j) {
        scanDepth = j;
    }

    public final void setMaxDist(int j) {
        maxDist = j;
    }

    public final void setMaxLook(int j) {
        maxLook = j;
    }

    /**
     * Builds every sprite the piece draws. It must run before setState(6), update, draw or
     * drawBody, which use cellSprites, bonusBar, readySprite and the head sprites without null
     * checks.
     */
    public final void loadSprites(int mode) {
        readySprite = new Sprite(ImageBank.openSheet(131302, true));
        readySprite.setAnimation(0, 1, false);

        bonusBar = new Sprite(ImageBank.openSheet(131291, true));
        bonusBar.setAnimation(0, 1, false);
        // Index i matches index i of segmentSpriteIds. drawBody uses 0 to 23, update and draw use
        // 24 to 27 for the straight head, and they use 28 and 29 while moved is set.
        cellSprites = new Sprite[30];
        for(int i = 0; i < 30; i++) {
                cellSprites[i] = new Sprite(ImageBank.openSheet(segmentSpriteIds[i], false));
        }

        if(cellSprites[29] != null)
            cellSprites[29].setAnimation(0, 1, false);
        if(cellSprites[28] != null)
            cellSprites[28].setAnimation(0, 1, false);
        headSprite = new Sprite();
        // Slots 0 to 3 hold the normal head sheets for headings 0, 1, 3 and 2, in that order, and
        // slots 4 to 7 the powered ones, matching the switch in updateHeadSprite.
        headSprites = new Sprite[8];
        for(int j = 0; j < headSprites.length; j++) {
            switch(j) {
            case 0: // '\0'
                headSprites[j] = new Sprite(ImageBank.openSheet(131263, true));
                break;

            case 1: // '\001'
                headSprites[j] = new Sprite(ImageBank.openSheet(131265, true));
                break;

            case 2: // '\002'
                headSprites[j] = new Sprite(ImageBank.openSheet(131262, true));
                break;

            case 3: // '\003'
                headSprites[j] = new Sprite(ImageBank.openSheet(131264, true));
                break;

            case 4: // '\004'
                headSprites[j] = new Sprite(ImageBank.openSheet(131254, true));
                break;

            case 5: // '\005'
                headSprites[j] = new Sprite(ImageBank.openSheet(131261, true));
                break;

            case 6: // '\006'
                headSprites[j] = new Sprite(ImageBank.openSheet(131260, true));
                break;

            case 7: // '\007'
                headSprites[j] = new Sprite(ImageBank.openSheet(131259, true));
                break;
            }
            headSprites[j].setAnimation(0, 1, false);
        }

        powerSprite = new Sprite();
        // One sheet per heading, in the order 0, 1, 3, 2, attached to powerSprite by
        // updateTailSprite.
        tailSprites = new Sprite[4];
        for(int k = 0; k < tailSprites.length; k++) {
            switch(k) {
            case 0: // '\0'
                tailSprites[k] = new Sprite(ImageBank.openSheet(131250, true));
                break;

            case 1: // '\001'
                tailSprites[k] = new Sprite(ImageBank.openSheet(131251, true));
                break;

            case 2: // '\002'
                tailSprites[k] = new Sprite(ImageBank.openSheet(131258, true));
                break;

            case 3: // '\003'
                tailSprites[k] = new Sprite(ImageBank.openSheet(131256, true));
                break;
            }
            tailSprites[k].setAnimation(0, -1, false);
        }

    }

    /**
     * Sets the board geometry and allocates the ring, tiles, grid, scan and candidate arrays. bW
     * and bH are cell counts, and bX and bY are cell sizes in pixels. It must run after
     * setScanDepth and before setState, allocLayers and any movement. With rows 10, for example,
     * there are 3 * 9 + 10 = 37 candidate slots.
     */
    public final void initBoard(int maxlen, int bW, int bH, int bX, int bY) {
        elapsed = 0;
        cols = bW;
        rows = bH;
        cellW = bX;
        cellH = bY;
        // The ring size of 128 is fixed; segmentAt, advance and drawBody all wrap with the same
        // constant.
        ring = new Cursor[128];
        for(int i = 0; i < 128; i++)
            ring[i] = new Cursor();
        segmentIds = new int[128];
        tiles = new int[rows][cols];
        for(int i = 0; i < rows; i++) {
            for(int j = 0; j < cols; j++) {
                tiles[i][j] = 0;
            }
        }
        startSegment = new Cursor();
        capacity = maxlen;
        moved = false;
        pathBuffer = new Cursor[capacity];
        for(int i = 0; i < pathBuffer.length; i++)
            pathBuffer[i] = new Cursor();

        leftScan = new int[scanDepth];
        rightScan = new int[scanDepth];
        grid = new int[cols * rows];
        target = new int[2];
        candidates = new int[3 * (rows - 1) + rows];
    }

    public final int getDrawCount() {
        return drawCount;
    }

    public final Cursor getPosition() {
        return segmentAt(0);
    }

    /**
     * While the body is still growing, segment length - 1 may lie past drawCount. segmentAt still
     * returns whatever slot that segment maps to, or (-1, -1) outside the live span.
     */
    public final Cursor getTail() {
        return segmentAt(length - 1);
    }

    /**
     * The Cursor's index field carries the starting direction that setState(0) lays the body out
     * from.
     */
    public final void setStartSegment(byte x, byte y, byte dir) {
        startSegment.xPos = x;
        startSegment.yPos = y;
        startSegment.index = dir;
    }

    /**
     * Any call marks the piece active. Besides the setup for each state, every state except 0
     * draws a new turn countdown. previousState keeps the state being left, and update returns to
     * it after a freeze.
     */
    public final void setState(int newState) {
        if(!active)
            active = true;
        switch(newState) {
        case 0: // '\0'
            elapsed = 0;
            // The head goes into slot length and the body into slots length - 1 down to 0. Because
            // tail is 1, segmentAt treats slot 0 as outside the live span. Only the head is drawn
            // until advance raises drawCount.
            length = capacity;
            drawCount = 1;
            nextSlot = length + 1;
            head = length;
            tail = 1;
            int startX = startSegment.xPos;
            int startY = startSegment.yPos;
            int dir = startSegment.index;
            heading = dir;
            ring[head].xPos = startX;
            ring[head].yPos = startY;
            ring[head].index = dir;
            // lay the body out behind the head
            for(int n = 1; n <= length; n++) {
                // Heading 0 decreases y, so the body extends toward larger y. With the head at (5,
                // 5) and dir 0, segment 1 is (5, 6) and segment 2 is (5, 7).
                switch(dir) {
                case 0: // '\0'
                    ring[head - n].xPos = startX;
                    ring[head - n].yPos = startY + n;
                    break;

                case 1: // '\001'
                    ring[head - n].xPos = startX;
                    ring[head - n].yPos = startY - n;
                    break;

                case 2: // '\002'
                    ring[head - n].xPos = startX - n;
                    ring[head - n].yPos = startY;
                    break;

                case 3: // '\003'
                    ring[head - n].xPos = startX + n;
                    ring[head - n].yPos = startY;
                    break;
                }
            }

            for(int n = 1; n < length; n++)
                ring[head - n].index = dir;

            // Slot 0 gets a direction as well, because drawBody's next-segment lookup accepts the
            // slot just below tail.
            ring[head - length].index = dir;
            updateHeadCell();
            won = false;
            ended = false;
            turning = false;
            delay = 0;
            preferred = -1;
            progress = 0;
            eaten = 0;
            lost = 0;
            blinking = false;
            powered = false;
            blinkOn = false;
            readyShown = false;
            bonusMode = false;
            shrunk = false;
            freezeStarted = false;
            freezeTimer = 0;
            for(int n = 0; n < layerActive.length; n++)
                layerActive[n] = 0;

            break;

        case 2: // '\002'
            // Entering state 2 refreshes the head sprite only when tryEatAhead finds a matching
            // cell ahead.
            tryEatAhead(true);
            break;

        case 6: // '\006'
            // Freezing zeroes elapsed and progress, so the head is drawn on its own cell. update
            // counts freezeTimer down from 500 and then leaves state 6.
            freezeStarted = true;
            freezeTimer = 500;
            elapsed = 0;
            progress = 0;
            // Rewinds cellSprites 29 and 28 so their next moved animation starts from the first
            // frame; the ready sprite is started only if it is not already showing.
            cellSprites[29].setFrameIndex(0);
            cellSprites[28].setFrameIndex(0);
            if(!readyShown) {
                readyShown = true;
                readySprite.setFrame(0);
            }
            break;

        }
        if(newState != 0)
            pickSpawnPoint();
        // Entering state 6 while already in state 6 makes previousState 6 as well.
        previousState = state;
        state = newState;
    }

    public final boolean hasEscaped() {
        return ended;
    }

    /**
     * Segment 0 is the head, and segment n lives n slots back from head, wrapping by 128. When the
     * ring has wrapped (head < tail), slots strictly between head and tail yield a new (-1, -1)
     * Cursor; otherwise slots below tail do. Live slots return the ring's own Cursor, so writes
     * through it change the body. Example: with head 3 and tail 120, segment 5 maps to live slot
     * 126, and segment 100 maps to slot 31, which reads as empty.
     */
    public final Cursor segmentAt(int index) {
        Cursor cp = new Cursor();
        cp.yPos = -1;
        cp.xPos = -1;
        int idx = head - index;
        if(idx < 0)
                idx += 128;
        if(head < tail) {
                if(idx > head && idx < tail)
                        return cp;
        } else if(idx < tail)
                return cp;
        return ring[idx];
    }

    /**
     * Splits the body at the drawn segment found at (targetX, targetY). The segments behind it go
     * into pathBuffer, and this piece loses them. fishLength ends as the number of segments after
     * the match; when nothing matches it ends as length - drawCount, and scalpIndex stays 0.
     */
    public final Cursor[] buildPath(int targetX, int targetY) {
        int fishLength = length;
        int scalpIndex = 0;
        Cursor cp = null;
        for(int i = 0; i < drawCount; i++) {
            fishLength--;
            cp = segmentAt(i);
            if(cp.xPos == targetX && cp.yPos == targetY) {
                scalpIndex = i;
                break;
            }
        }
        // the cut-off part is copied tail first, pointing the other way
        if(fishLength >= 3) {
            int k = 0;
            // Each copied cell is moved one step along its own index and given the opposite
            // direction. Example: with length 10 and a match at segment 4, fishLength is 5,
            // segments 9 down to 5 fill entries 0 to 4, and entry 5 gets the end marker.
            for(int l = length - 1; l > scalpIndex; l--) {
                cp = segmentAt(l);
                if(cp == null)
                    continue;
                if(cp.index == 0) {
                    pathBuffer[k].xPos = cp.xPos;
                    pathBuffer[k].yPos = cp.yPos - 1;
                    pathBuffer[k].index = 1;
                } else if(cp.index == 1) {
                    pathBuffer[k].xPos = cp.xPos;
                    pathBuffer[k].yPos = cp.yPos + 1;
                    pathBuffer[k].index = 0;
                } else if(cp.index == 3) {
                    pathBuffer[k].xPos = cp.xPos - 1;
                    pathBuffer[k].yPos = cp.yPos;
                    pathBuffer[k].index = 2;
                } else if(cp.index == 2) {
                    pathBuffer[k].xPos = cp.xPos + 1;
                    pathBuffer[k].yPos = cp.yPos;
                    pathBuffer[k].index = 3;
                }
                k++;
            }

            pathBuffer[k].xPos = -1;
            pathBuffer[k].yPos = -1;
        } else {
            // With fewer than three cells behind the cut the path is empty, and loadPath on it
            // returns false.
            pathBuffer[0].xPos = -1;
            pathBuffer[0].yPos = -1;
        }
        // onHit runs fishLength + 1 times, so the matched segment is removed as well; in the
        // example above, length drops from 10 to 4. If length reaches 3 along the way, the
        // remaining calls re-enter bonus mode instead of shrinking.
        for(int n = 0; n < fishLength + 1; n++)
            onHit();

        return pathBuffer;
    }

    /**
     * Turns the current pathBuffer into this piece's body: entry 0 becomes the head, supplies
     * heading, and every entry is drawn at once. elapsed starts at speed - firstLen; with speed
     * 200 and firstLen 50 it is 150, so the first step completes after a little more than 50. With
     * fewer than 3 entries it returns false before touching the ring, although elapsed and length
     * have already changed.
     */
    public final boolean loadPath(int firstLen) {
        elapsed = speed - firstLen;
        length = 0;
        // Counting stops at the first entry whose x and y are both -1.
        for(int i = 0; i < pathBuffer.length; i++)
            if(pathBuffer[i].xPos != -1 || pathBuffer[i].yPos != -1)
                length++;
            else
                break;

        if(length < 3)
            return false;
        drawCount = length;
        heading = pathBuffer[0].index;
        nextSlot = length + 1;
        head = length;
        tail = 1;
        // The cells are copied, so the ring keeps its own objects apart from the shared buffer.
        for(int j = 0; j < pathBuffer.length && pathBuffer[j].xPos != -1 && pathBuffer[j].yPos != -1; j++) {
                ring[head - j].xPos = pathBuffer[j].xPos;
                ring[head - j].yPos = pathBuffer[j].yPos;
                ring[head - j].index = pathBuffer[j].index;
        }

        // As in setState(0), slot 0 lies just below tail and gets heading for drawBody's lookup.
        ring[head - length].index = heading;
        refreshSegmentIds();
        return true;
    }

    // turns only when the new direction crosses the current axis
    private void trySetHeading(int dir) {
        // The test uses the head cell's stored index, not heading, so a request along the head's
        // current axis, a reversal included, is ignored.
        Cursor cp = segmentAt(0);
        switch(dir) {
        case 0: // '\0'
            if(cp.index != 1 && cp.index != 0)
                heading = 0;
            break;

        case 1: // '\001'
            if(cp.index != 1 && cp.index != 0)
                heading = 1;
            break;

        case 2: // '\002'
            if(cp.index != 2 && cp.index != 3)
                heading = 2;
            break;

        case 3: // '\003'
            if(cp.index != 2 && cp.index != 3)
                heading = 3;
            break;
        }
    }

    public final boolean consumeFreezeStart() {
        if(freezeStarted) {
            freezeStarted = false;
            return true;
        }
        return false;
    }

    public final boolean consumeTurnRequest() {
        if(turnRequested) {
            turnRequested = false;
            return true;
        }
        return false;
    }

    /**
     * i is the column and j the row; tiles is stored [row][column].
     */
    public final void setCellValue(int i, int j, int k) {
        tiles[j][i] = k;
    }

    /**
     * Returns the first nonzero code found: the static tile, or 13 for this piece's body (tileAt
     * with the body check), then an 18 mark from another active layer. Because tileAt already
     * returns 4 off the board, the layer lookup only sees in-board indexes.
     */
    private int cellAt(int tileX, int tileY, boolean checkPartner) {
        int tileIdx = tileX + tileY * cols;
        int tile = tileAt(tileX, tileY, true);
        if(tile != 0)
                return tile;
        if(tileIdx >= 0 && tileIdx < layers[0].length) {
                for(int l = 0; l < layers.length; l++)
                if(l != ownLayer && layerActive[l] == 1) {
                        int mark = layers[l][tileIdx];
                        if(mark != 0)
                                return mark;
                    }
        }
        return 0;
    }

    /**
     * Same lookup as cellAt, for the head's own cell or, when ahead is true, the cell one step
     * along the head's stored index. checkSelf decides whether this piece's body reads as 13.
     */
    private int cellAhead(boolean ahead, boolean checkSelf) {
        Cursor cp = segmentAt(0);
        int tileX = cp.xPos;
        int tileY = cp.yPos;
        if(ahead) {
            if(cp.index == 0)
                tileY--;
            else if(cp.index == 1)
                tileY++;
            else if(cp.index == 3)
                tileX--;
            else if(cp.index == 2)
                tileX++;
        }
        int tileIdx = tileX + tileY * cols;
        int tile = tileAt(tileX, tileY, checkSelf);
        if(tile != 0)
            return tile;
        if(tileIdx >= 0 && tileIdx < layers[0].length) {
            for(int k = 0; k < layers.length; k++)
                if(k != ownLayer && layerActive[k] == 1) {
                    int mark = layers[k][tileIdx];
                    if(mark != 0)
                        return mark;
                }

        }
        return 0;
    }

    /**
     * Returns 17 for a grid cell marked by commit, unless the board reports dying; indexes outside
     * grid give 0.
     */
    private int foodAt(Board board, int tileX, int tileY) {
        int tileIdx = tileX + tileY * cols;
        if(tileIdx >= 0 && tileIdx < grid.length && grid[tileIdx] == 17) {
            if(board.isDying())
                return 0;
            else
                return 17;
        } else {
            return 0;
        }
    }

    /**
     * True only for a 17 grid mark on the head cell (flag false) or on the cell ahead (flag true)
     * while the board is not dying; with flag true, a powered piece gets false.
     */
    private boolean canEatAhead(Board board, boolean flag) {
        Cursor cp = segmentAt(0);
        int i = cp.xPos;
        int j = cp.yPos;
        if(flag) {
            if(cp.index == 0)
                j--;
            else if(cp.index == 1)
                j++;
            else if(cp.index == 3)
                i--;
            else if(cp.index == 2)
                i++;
        }
        int k = i + j * cols;
        if(k > 0 && k < grid.length && grid[k] == 17) {
            if(board.isDying())
                return false;
            if(!flag || !powered)
                return true;
        }
        return false;
    }

    /**
     * Off-board cells read as 4. With checkBody, a drawn segment on the cell reads as 13, and
     * outside state 2 the last drawn segment is left out of that test. Otherwise the static tile
     * code is returned.
     */
    private int tileAt(int cellX, int cellY, boolean checkBody) {
        if(cellX < 0 || cellX >= cols)
                return 4;
        if(cellY < 0 || cellY >= rows)
                return 4;
        if(checkBody) {
            int k = drawCount;
            if(state != 2)
                k = drawCount - 1;
            for(int l = 0; l < k; l++) {
                Cursor cp = segmentAt(l);
                if(cp.xPos == cellX && cp.yPos == cellY)
                    return 13;
            }
        }
        return tiles[cellY][cellX];
    }

    /**
     * In bonus mode, if (j, k) is the second-to-last drawn segment, this drops one segment and
     * restarts the bonus countdown at 500.
     */
    public final void undoMove(int j, int k) {
        if(bonusMode && drawCount > 1) {
            Cursor cp = segmentAt(drawCount - 2);
            if(cp.xPos == j && cp.yPos == k) {
                length--;
                drawCount--;
                bonusTimer = 500;
                bonusBar.setFrame(0);
            }
        }
    }

    /**
     * At length 3 the piece switches to bonus mode and state 1 instead of shrinking, and returns
     * true. Otherwise it removes one segment, also from drawCount when the whole body is shown,
     * counts it in lost, and sets moved.
     */
    public final boolean onHit() {
        if(length == 3) {
            bonusMode = true;
            bonusTimer = 500;
            bonusBar.setFrame(0);
            setState(1);
            return true;
        }
        if(drawCount == length) {
            length--;
            drawCount--;
            lost++;
        } else
        if(drawCount < length) {
            length--;
            lost++;
        }
        moved = true;
        return false;
    }

    /**
     * Runs one frame: the bonus and power timers, sprite animation, then either the freeze
     * countdown or the step timing. It returns -1 in states 0 and 1, and also when no step
     * completed. After a completed step it returns the code of the cell under the new head, or 17
     * when canEatAhead finds a grid mark there.
     */
    public final int update(Board board, Piece opponents[], BoardView view, int dt) {
        int headTile = -1;
        if(bonusMode) {
            bonusTimer -= dt;
            bonusBar.advance(dt);
            // Each time bonusTimer runs out, one segment is dropped and shrunk is set for
            // consumeShrink; once one segment remains, the next expiry ends the piece. Entered at
            // length 3, this takes three expiries, about 1500 units.
            if(bonusTimer <= 0) {
                if(length > 1) {
                    shrunk = true;
                    length--;
                    drawCount = Math.min(drawCount, length);
                    bonusTimer = 500;
                    bonusBar.setFrame(0);
                } else {
                    bonusMode = false;
                    ended = true;
                }
            }
        }
        if(readyShown) {
            readySprite.advance(dt);
            if(readySprite.isFinished())
                readyShown = false;
        }
        if(moved) {
            switch(heading) {
            case 2: // '\002'
                if(!cellSprites[29].isFinished())
                    cellSprites[29].advance(dt);
                break;

            case 3: // '\003'
                if(!cellSprites[28].isFinished())
                    cellSprites[28].advance(dt);
                break;
            }
        }
        if(turning && headSprite != null) {
            int l = (headSprite.getLength() * elapsed) / speed;
            headSprite.setFrame(l);
            delay = l;
        }
        if(powered) {
            if(powerSprite != null)
                powerSprite.advance(dt);
            powerTimer -= dt;
            // Starting from 10000, blinking begins at 1200, and blinkOn then flips each time the
            // timer falls another 100 below the last flip. At 0 the power ends, and the piece
            // drops to state 3 unless it is frozen.
            if(powerTimer <= 1200 && !blinking) {
                blinking = true;
                blinkAt = powerTimer;
                blinkOn = !blinkOn;
            }
            if(powerTimer <= 0) {
                blinking = false;
                powered = false;
                blinkOn = false;
                if(state != 6)
                    setState(3);
            } else
            if(blinking && powerTimer <= blinkAt - 100) {
                blinkAt = powerTimer;
                blinkOn = !blinkOn;
            }
        }
        // States 0 and 1 neither animate the straight head nor move.
        if(state == 0 || state == 1)
            return -1;
        // The straight head sprite advances only when no turn or power sprite is shown, matching
        // the choice draw makes.
        if(!turning && !powered) {
            Cursor cp = segmentAt(0);
            Sprite sp = null;
            switch(cp.index) {
            case 0: // '\0'
                sp = cellSprites[27];
                sp.advance(dt);
                break;

            case 1: // '\001'
                sp = cellSprites[24];
                sp.advance(dt);
                break;

            case 2: // '\002'
                sp = cellSprites[26];
                sp.advance(dt);
                break;

            case 3: // '\003'
                sp = cellSprites[25];
                sp.advance(dt);
                break;
            }
        }
        // elapsed does not grow in state 6, and setState(6) zeroed it, so the step block below
        // cannot run while frozen.
        if(state == 6) {
            freezeTimer -= dt;
            if(freezeTimer <= 0) {
                // state freeze
                if(!won && eaten + lost >= length)
                    won = true;
                // Leaving the freeze goes to state 5 while powered, to state 3 while the board is
                // in power mode, and otherwise back to previousState. The heading is then
                // re-chosen, and resolveCollision may freeze the piece again at once.
                if(powered)
                    setState(5);
                else
                if(board.isPowerMode())
                    setState(3);
                else
                    setState(previousState);
                avoidObstacles(view);
                tryEatAhead(true);
                resolveCollision(board);
            }
        } else {
            elapsed += dt;
            updateProgress();
            // From half a step on, the head's next cell is compared with the board target cell
            // (skipped under either power mode or while the board is dead or dying) and with the
            // headCell of every other active, unfinished, non-bonus piece; a match freezes this
            // piece. With speed 200, the check starts once elapsed reaches 100.
            if(elapsed >= (speed >> 1)) {
                boolean targetHit;
                if(powered || board.isPowerMode())
                    targetHit = false;
                else
                    targetHit = board.isDead() == false && board.isDying() == false && board.getTargetCell() == headCell;
                if(targetHit) {
                    setState(6);
                } else {
                    for(int j = 0; j < opponents.length; j++)
                        if(opponents[j] != null && opponents[j] != this && opponents[j].active && !opponents[j].ended
                                && !opponents[j].bonusMode && opponents[j].headCell == headCell) {
                            setState(6);
                            break;
                        }
                }
            }
        }
        // A completed step keeps the overshoot, so elapsed 230 with speed 200 continues at 30.
        // advance tests elapsed + dt > speed before update adds dt, so if it runs first with the
        // same dt, it has already pushed the new head for this step.
        if(elapsed > speed) {
            elapsed -= speed;
            if(!won && eaten + lost >= length)
                won = true;
            updateProgress();
            moved = false;
            // Takes one step off the turn countdown that chooseMove checks.
            spawnPoint--;
            if(turning) {
                turning = false;
                delay = 0;
                preferred = -1;
                lastHeading = heading;
            }
            // The order matters: chooseMove may set heading, applyDirection writes it into the
            // head cell, and the collision test then looks along the new direction.
            chooseMove(board, view, true);
            applyDirection();
            tryEatAhead(true);
            boolean collide = true;
            // cellAhead(false, false) reads the head's own cell without the body check; codes 5, 6
            // and 14 there skip resolveCollision.
            headTile = cellAhead(false, false);
            if(headTile == 5 || headTile == 6 || headTile == 14)
                collide = false;
            if(collide)
                resolveCollision(board);
            headTile = cellAhead(false, false);
            if(canEatAhead(board, false))
                headTile = 17;
            // Candidates are rebuilt from segmentIds after each step.
            computeCandidates();
            return headTile;
        }
        return headTile;
    }

    /**
     * segmentAt(0) always returns ring[head] itself, so the index write changes the body directly,
     * and the assignment back stores the same object. The method refreshes the power sprite and,
     * unless tryEatAhead already restarted the turn sprite, continues an ongoing turn. It returns
     * whether the direction changed.
     */
    private boolean applyDirection() {
        Cursor cp = segmentAt(0);
        if(heading != cp.index) {
            cp.index = heading;
            ring[head] = cp;
            if(powered)
                updateTailSprite();
            if(!tryEatAhead(true) && turning)
                updateHeadSprite(false);
            return true;
        }
        return false;
    }

    public final int getHeadCell() {
        return headCell;
    }

    /**
     * headCell is the head's cell plus one step along its stored index, or the cell itself in
     * state 6. With cols 10 and the head at (3, 2) with index 2, headCell is 23 + 1 = 24.
     */
    private void updateHeadCell() {
        Cursor cp = null;
        cp = segmentAt(0);
        headCell = cp.xPos + cp.yPos * cols;
        if(state != 6)
            switch(cp.index) {
            case 0: // '\0'
                headCell -= cols;
                break;

            case 1: // '\001'
                headCell += cols;
                break;

            case 2: // '\002'
                headCell++;
                break;

            case 3: // '\003'
                headCell--;
                break;
            }
    }

    /**
     * Decides the heading for the coming step; each path either calls avoidObstacles or returns
     * after optionally setting heading. The checks run in order: blocked or spawn-adjacent cells
     * ahead, grid marks in a strip ahead (states 2 and 3), another piece's body ahead (states 2 to
     * 5), the tile ahead, a pocket two cells out, steering in state 5 or 4, and finally the turn
     * countdown.
     */
    public final void chooseMove(Board board, BoardView view, boolean helpful) {
        Cursor cp = null;
        cp = segmentAt(0);
        int cellX = cp.xPos;
        int cellY = cp.yPos;
        int j = cellX;
        int k = cellY;
        // (j, k) is the cell one step along the head's stored index.
        switch(cp.index) {
        case 0: // '\0'
            j = cellX;
            k = cellY - 1;
            break;

        case 1: // '\001'
            j = cellX;
            k = cellY + 1;
            break;

        case 2: // '\002'
            j = cellX + 1;
            k = cellY;
            break;

        case 3: // '\003'
            j = cellX - 1;
            k = cellY;
            break;
        }
        // State 2 checks the view's spawn positions and its first rectangle; the other states
        // check only its second rectangle.
        if(state == 2 && view.hasSpawnNear(j, k)) {
            avoidObstacles(view);
            return;
        }
        if(state == 2) {
            if(view.inBlockRectA(j, k)) {
                avoidObstacles(view);
                return;
            }
        } else
        if(view.inBlockRectB(j, k)) {
            avoidObstacles(view);
            return;
        }

        if(state == 2 || state == 3 || state == 4 || state == 5) {
            if(state == 2 || state == 3) {
                boolean targetAhead = false;
                int aheadIndex = 0;
                Cursor headCp = segmentAt(0);
                int headX = headCp.xPos;
                int headY = headCp.yPos;
                // The strip is three cells wide, centred on the head's column or row, and
                // lookAhead + 1 cells deep; any 17 grid mark in it hands over to avoidObstacles.
                // With lookAhead 2 and heading 0 it covers rows y - 1 to y - 3 and columns x - 1
                // to x + 1.
                int lookLimit = lookAhead + 1;
                if(state == 4)
                    lookLimit = 1;
                // look for food in a three cells wide strip ahead
                if(heading == 0 || heading == 1) {
                    if(heading == 0) {
                        int step = 1;
                        do {
                            if(step > lookLimit)
                                break;
                            int side = -1;
                            do {
                                if(side >= 2)
                                    break;
                                aheadIndex = (headX + side) + (headY - step) * cols;
                                if(aheadIndex >= 0 && aheadIndex < grid.length && grid[aheadIndex] == 17) {
                                    targetAhead = true;
                                    break;
                                }
                                side++;
                            } while(true);
                            if(targetAhead)
                                break;
                            step++;
                        } while(true);
                    } else {
                        int step = 1;
                        do {
                            if(step > lookLimit)
                                break;
                            int side = -1;
                            do {
                                if(side >= 2)
                                    break;
                                aheadIndex = (headX + side) + (headY + step) * cols;
                                if(aheadIndex >= 0 && aheadIndex < grid.length && grid[aheadIndex] == 17) {
                                    targetAhead = true;
                                    break;
                                }
                                side++;
                            } while(true);
                            if(targetAhead)
                                break;
                            step++;
                        } while(true);
                    }
                } else
                if(heading == 3 || heading == 2) {
                    if(heading == 3) {
                        int step = 1;
                        do {
                            if(step > lookLimit)
                                break;
                            int side = -1;
                            do {
                                if(side >= 2)
                                    break;
                                aheadIndex = (headX - step) + (headY + side) * cols;
                                if(aheadIndex >= 0 && aheadIndex < grid.length && grid[aheadIndex] == 17) {
                                    targetAhead = true;
                                    break;
                                }
                                side++;
                            } while(true);
                            if(targetAhead)
                                break;
                            step++;
                        } while(true);
                    } else {
                        int step = 1;
                        do {
                            if(step > lookLimit)
                                break;
                            int side = -1;
                            do {
                                if(side >= 2)
                                    break;
                                aheadIndex = (headX + step) + (headY + side) * cols;
                                if(aheadIndex >= 0 && aheadIndex < grid.length && grid[aheadIndex] == 17) {
                                    targetAhead = true;
                                    break;
                                }
                                side++;
                            } while(true);
                            if(targetAhead)
                                break;
                            step++;
                        } while(true);
                    }
                }
                if(targetAhead) {
                    avoidObstacles(view);
                    return;
                }
            }
            cp = segmentAt(0);
            int nextCell = 0;
            if(heading == 0)
                nextCell = cp.xPos + (cp.yPos - 1) * cols;
            else
            if(heading == 1)
                nextCell = cp.xPos + (cp.yPos + 1) * cols;
            else
            if(heading == 3)
                nextCell = (cp.xPos - 1) + cp.yPos * cols;
            else
            if(heading == 2)
                nextCell = (cp.xPos + 1) + cp.yPos * cols;
            // An 18 mark on the next cell in another active layer means a different piece's body
            // is there.
            boolean layerBlocked = false;
            for(int j1 = 0; j1 < layers.length && !layerBlocked; j1++)
                if(j1 != ownLayer && layerActive[j1] == 1 && nextCell > 0 && nextCell < layers[j1].length && layers[j1][nextCell] == 18)
                    layerBlocked = true;

            if(layerBlocked) {
                avoidObstacles(view);
                return;
            }
        }
        // hitTile is the code of the next cell: the static tile, 13 for this piece's body, or
        // another layer's mark, and failing those a grid 17 mark.
        int hitTile = 0;
        if(heading == 0 || heading == 1) {
            cp = segmentAt(0);
            int tileX = cp.xPos;
            int tileY = cp.yPos;
            int sideTile = 0;
            if(heading == 0)
                sideTile = cellAt(tileX, tileY - 1, true);
            else
                sideTile = cellAt(tileX, tileY + 1, true);
            if(sideTile == 0)
                if(heading == 0)
                    sideTile = foodAt(board, tileX, tileY - 1);
                else
                    sideTile = foodAt(board, tileX, tileY + 1);
            hitTile = sideTile;
        } else
        if(heading == 3 || heading == 2) {
            cp = segmentAt(0);
            int tileX = cp.xPos;
            int tileY = cp.yPos;
            int sideTile = 0;
            if(heading == 3)
                sideTile = cellAt(tileX - 1, tileY, true);
            else
                sideTile = cellAt(tileX + 1, tileY, true);
            if(sideTile == 0)
                if(heading == 3)
                    sideTile = foodAt(board, tileX - 1, tileY);
                else
                    sideTile = foodAt(board, tileX + 1, tileY);
            hitTile = sideTile;
        }
        // State 4 lets 14 through, states 4 and 5 let 5 and 6 through, and a powered piece lets 2
        // and 17 through, so those codes alone do not trigger avoidObstacles.
        if(state == 4 && hitTile == 14)
            hitTile = 0;

        if((state == 4 || state == 5) && (hitTile == 5 || hitTile == 6))
            hitTile = 0;
        if((hitTile == 2 || hitTile == 17) && powered)
            hitTile = 0;
        // frontClear becomes true when the cell two ahead and both cells diagonally ahead all read
        // 4 or 2, off-board cells included, so the cell ahead is enclosed on three sides. That, or
        // any nonzero hitTile, hands over to avoidObstacles.
        boolean frontClear = false;
        if(hitTile == 0) {
            if(heading == 0 || heading == 1) {
                cp = segmentAt(0);
                int frontTileX = cp.xPos;
                int frontTileY = cp.yPos;
                if(heading == 0)
                    frontClear = (tileAt(frontTileX, frontTileY - 2, false) == 4 || tileAt(frontTileX, frontTileY - 2, false) == 2)
                            && (tileAt(frontTileX - 1, frontTileY - 1, false) == 4 || tileAt(frontTileX - 1, frontTileY - 1, false) == 2)
                            && (tileAt(frontTileX + 1, frontTileY - 1, false) == 4 || tileAt(frontTileX + 1, frontTileY - 1, false) == 2);
                else
                    frontClear = (tileAt(frontTileX, frontTileY + 2, false) == 4 || tileAt(frontTileX, frontTileY + 2, false) == 2)
                            && (tileAt(frontTileX - 1, frontTileY + 1, false) == 4 || tileAt(frontTileX - 1, frontTileY + 1, false) == 2)
                            && (tileAt(frontTileX + 1, frontTileY + 1, false) == 4 || tileAt(frontTileX + 1, frontTileY + 1, false) == 2);
            } else
            if(heading == 3 || heading == 2) {
                cp = segmentAt(0);
                int frontTileX = cp.xPos;
                int frontTileY = cp.yPos;
                if(heading == 3)
                    frontClear = (tileAt(frontTileX - 2, frontTileY, false) == 4 || tileAt(frontTileX - 2, frontTileY, false) == 2)
                            && (tileAt(frontTileX - 1, frontTileY - 1, false) == 4 || tileAt(frontTileX - 1, frontTileY - 1, false) == 2)
                            && (tileAt(frontTileX - 1, frontTileY + 1, false) == 4 || tileAt(frontTileX - 1, frontTileY + 1, false) == 2);
                else
                    frontClear = (tileAt(frontTileX + 2, frontTileY, false) == 4 || tileAt(frontTileX + 2, frontTileY, false) == 2)
                            && (tileAt(frontTileX + 1, frontTileY - 1, false) == 4 || tileAt(frontTileX + 1, frontTileY - 1, false) == 2)
                            && (tileAt(frontTileX + 1, frontTileY + 1, false) == 4 || tileAt(frontTileX + 1, frontTileY + 1, false) == 2);
            }
        }
        if(hitTile != 0 || frontClear) {
            avoidObstacles(view);
            return;
        }
        boolean isFree = false;
        // State 5 turns sideways toward the nearest 17 mark that findFoodDistance finds, and keeps
        // the heading when the mark ahead is strictly nearer. Ties count as nearest, so the side
        // checked first (x - 1 or y - 1) wins a tie. Example: with ahead 4, left 2 and right 2, it
        // turns left if tileAt reads 0 there.
        if(state == 5) {
            pendingHeading = heading;
            cp = segmentAt(0);
            int headX = cp.xPos;
            int headY = cp.yPos;
            boolean turned = false;
            if(heading == 0 || heading == 1) {
                int distAhead = findFoodDistance(heading == 0 ? 0 : 1);
                int foodLeft = findFoodDistance(3);
                int foodRight = findFoodDistance(2);
                if(foodLeft != -1) {
                    if(distAhead != -1 || foodRight != -1) {
                        boolean nearest = true;
                        if(distAhead != -1 && foodLeft > distAhead)
                            nearest = false;
                        if(foodRight != -1 && foodLeft > foodRight)
                            nearest = false;
                        if(nearest && tileAt(headX - 1, headY, true) == 0) {
                            turned = true;
                            pendingHeading = 3;
                        }
                    } else
                    if(tileAt(headX - 1, headY, true) == 0) {
                        turned = true;
                        pendingHeading = 3;
                    }
                }
                if(!turned && foodRight != -1) {
                    if(distAhead != -1 || foodLeft != -1) {
                        boolean nearest = true;
                        if(distAhead != -1 && foodRight > distAhead)
                            nearest = false;
                        if(foodLeft != -1 && foodRight > foodLeft)
                            nearest = false;
                        if(nearest && tileAt(headX + 1, headY, true) == 0) {
                            turned = true;
                            pendingHeading = 2;
                        }
                    } else
                    if(tileAt(headX + 1, headY, true) == 0) {
                        turned = true;
                        pendingHeading = 2;
                    }
                }
            } else
            if(heading == 3 || heading == 2) {
                int distUp = findFoodDistance(0);
                int distDown = findFoodDistance(1);
                int distSide = findFoodDistance(heading == 3 ? 3 : 2);
                if(distUp != -1) {
                    if(distDown != -1 || distSide != -1) {
                        boolean nearest = true;
                        if(distDown != -1 && distUp > distDown)
                            nearest = false;
                        if(distSide != -1 && distUp > distSide)
                            nearest = false;
                        if(nearest && tileAt(headX, headY - 1, true) == 0) {
                            turned = true;
                            pendingHeading = 0;
                        }
                    } else
                    if(tileAt(headX, headY - 1, true) == 0) {
                        turned = true;
                        pendingHeading = 0;
                    }
                }
                if(!turned && distDown != -1) {
                    if(distUp != -1 || distSide != -1) {
                        boolean nearest = true;
                        if(distUp != -1 && distDown > distUp)
                            nearest = false;
                        if(distSide != -1 && distDown > distSide)
                            nearest = false;
                        if(nearest && tileAt(headX, headY + 1, true) == 0) {
                            turned = true;
                            pendingHeading = 1;
                        }
                    } else
                    if(tileAt(headX, headY + 1, true) == 0) {
                        turned = true;
                        pendingHeading = 1;
                    }
                }
            }
            if(turned)
                isFree = true;
        } else
        if(state == 4) {
            // State 4 steers toward target, counting only axes whose distance is within maxDist.
            // It keeps going when the target lies ahead, and otherwise turns toward its side,
            // never reversing. Example: heading 0, head (5, 5), target (2, 8), maxDist 4: nothing
            // lies above, left distance 3 qualifies, so pendingHeading becomes 3.
            pendingHeading = heading;
            cp = segmentAt(0);
            int headX = cp.xPos;
            int headY = cp.yPos;
            boolean steered = false;
            int targetTop = -1;
            int targetBottom = -1;
            int targetLeft = -1;
            int targetRight = -1;
            if(target[1] < headY)
                targetTop = headY - target[1];
            else
            if(target[1] > headY)
                targetBottom = target[1] - headY;
            if(target[0] < headX)
                targetLeft = headX - target[0];
            else
            if(target[0] > headX)
                targetRight = target[0] - headX;
            if(targetTop != -1 && targetTop > maxDist)
                targetTop = -1;
            if(targetBottom != -1 && targetBottom > maxDist)
                targetBottom = -1;
            if(targetLeft != -1 && targetLeft > maxDist)
                targetLeft = -1;
            if(targetRight != -1 && targetRight > maxDist)
                targetRight = -1;
            if(heading == 0) {
                if(targetTop != -1) {
                    steered = true;
                    pendingHeading = 0;
                } else
                if(targetLeft != -1) {
                    steered = true;
                    pendingHeading = 3;
                } else
                if(targetRight != -1) {
                    steered = true;
                    pendingHeading = 2;
                }
            } else
            if(heading == 1) {
                if(targetBottom != -1) {
                    steered = true;
                    pendingHeading = 1;
                } else
                if(targetLeft != -1) {
                    steered = true;
                    pendingHeading = 3;
                } else
                if(targetRight != -1) {
                    steered = true;
                    pendingHeading = 2;
                }
            } else
            if(heading == 3) {
                if(targetLeft != -1) {
                    steered = true;
                    pendingHeading = 3;
                } else
                if(targetTop != -1) {
                    steered = true;
                    pendingHeading = 0;
                } else
                if(targetBottom != -1) {
                    steered = true;
                    pendingHeading = 1;
                }
            } else
            if(heading == 2)
                if(targetRight != -1) {
                    steered = true;
                    pendingHeading = 2;
                } else
                if(targetTop != -1) {
                    steered = true;
                    pendingHeading = 0;
                } else
                if(targetBottom != -1) {
                    steered = true;
                    pendingHeading = 1;
                }
            if(steered)
                isFree = true;
        }
        // A steered heading is taken only if its next cell reads 0 (state 4 tolerates tile 14 and
        // then also checks grid); taking it also restarts the turn countdown. Without a steer, a
        // countdown of exactly 0 calls avoidObstacles.
        if(isFree) {
            int nextTile = 0;
            cp = segmentAt(0);
            int curX = cp.xPos;
            int curY = cp.yPos;
            int nextIndex = 0;
            if(pendingHeading == 0)
                nextTile = tileAt(curX, curY - 1, true);
            else
            if(pendingHeading == 1)
                nextTile = tileAt(curX, curY + 1, true);
            else
            if(pendingHeading == 3)
                nextTile = tileAt(curX - 1, curY, true);
            else
            if(pendingHeading == 2)
                nextTile = tileAt(curX + 1, curY, true);
            if(state == 4 && nextTile == 14)
                nextTile = 0;
            if(nextTile == 0 && state == 4) {
                if(pendingHeading == 0)
                    nextIndex = curX + (curY - 1) * cols;
                else
                if(pendingHeading == 1)
                    nextIndex = curX + (curY + 1) * cols;
                else
                if(pendingHeading == 3)
                    nextIndex = (curX - 1) + curY * cols;
                else
                if(pendingHeading == 2)
                    nextIndex = (curX + 1) + curY * cols;
                if(nextIndex >= 0 && nextIndex < grid.length)
                    nextTile = grid[nextIndex];
            }
            if(nextTile == 0) {
                heading = pendingHeading;
                pickSpawnPoint();
            }
            return;
        } else
        if(spawnPoint == 0) {
            avoidObstacles(view);
            return;
        } else {
            return;
        }
    }

    /**
     * Freezes the piece (state 6) when the cell ahead, this piece's body included, reads 4, 8, 13
     * or 18, or reads 2 or 17 while unpowered, or when canEatAhead accepts a grid mark ahead. A 2
     * while powered only raises turnRequested. headCell is recomputed last, so after a freeze it
     * is the head's own cell.
     */
    public final void resolveCollision(Board board) {
        boolean hit = false;
        int ahead = cellAhead(true, true);
        segmentAt(0);
        if(ahead == 4 || ahead == 13 || ahead == 18)
            hit = true;
        else
        if(ahead == 8)
            hit = true;
        else
        if(ahead == 2)
            if(powered)
                turnRequested = true;
            else
                hit = true;
        else
        if(ahead == 17 && !powered)
            hit = true;
        if(hit)
            setState(6);
        else
        if(canEatAhead(board, true))
            setState(6);
        updateHeadCell();
    }

    /**
     * Once elapsed + dt passes speed, pushes a new head into nextSlot, one cell along the old
     * head's index, without changing elapsed. Returns false in states 0, 1 and 6.
     */
    public final boolean advance(int dt) {
        boolean hasMoved = false;
        if(state == 0 || state == 1 || state == 6)
            return false;
        if(elapsed + dt > speed) {
            eaten++;
            switch(ring[head].index) {
            case 0: // '\0'
                ring[nextSlot].xPos = ring[head].xPos;
                ring[nextSlot].yPos = ring[head].yPos - 1;
                break;

            case 1: // '\001'
                ring[nextSlot].xPos = ring[head].xPos;
                ring[nextSlot].yPos = ring[head].yPos + 1;
                break;

            case 2: // '\002'
                ring[nextSlot].xPos = ring[head].xPos + 1;
                ring[nextSlot].yPos = ring[head].yPos;
                break;

            case 3: // '\003'
                ring[nextSlot].xPos = ring[head].xPos - 1;
                ring[nextSlot].yPos = ring[head].yPos;
                break;
            }
            ring[nextSlot].index = ring[head].index;
            head = nextSlot;
            nextSlot++;
            if(nextSlot >= 128)
                nextSlot = 0;
            // bufferSize counts slots from tail up to the new head, and tail moves up at most one
            // slot per step. Example: after setState(0) with length 10, head is 10 and tail 1; one
            // advance fills slot 11, nextSlot becomes 12, bufferSize 11 exceeds 10, tail moves to
            // 2, and slots 2 to 11 are live.
            int bufferSize = nextSlot - tail;
            if(nextSlot < tail)
                bufferSize = (nextSlot + 128) - tail;
            if(length < bufferSize) {
                tail++;
                if(tail >= 128)
                    tail = 0;
            }
            // The drawn body grows by one per step until it reaches length.
            if(drawCount < length)
                drawCount++;
            refreshSegmentIds();
            hasMoved = true;
        }
        return hasMoved;
    }

    /**
     * Clears grid and marks 17 on each cell the board lists as a segment; entries with x or y at
     * -1 are skipped.
     */
    public final void commit(Board board) {
        for(int k = 0; k < grid.length; k++)
                grid[k] = 0;

        for(int l = 0; l < board.getSegmentCount(); l++) {
            CursorPos cp = board.segmentAt(l);
            if(cp.x != -1 && cp.y != -1) {
                int targetCell = cp.x + cp.y * cols;
                grid[targetCell] = 17;
            }
        }

    }

    /**
     * Clears layer layerIndex, then marks piece p's drawn cells in it as 18. In bonus mode, p's
     * last drawn segment is left out, and cells with -1 coordinates are skipped.
     */
    public final void linkTo(Piece p, int layerIndex) {
        clearLayer(layerIndex);
        Cursor cp = null;
        int drawCnt = p.drawCount;
        if(p.bonusMode)
            drawCnt--;
        for(int k = 0; k < drawCnt; k++) {
            cp = p.segmentAt(k);
            if(cp.xPos != -1 && cp.yPos != -1) {
                int targetCell = cp.xPos + cp.yPos * cols;
                layers[layerIndex][targetCell] = 18;
            }
        }

    }

    /**
     * The own layer is never cleared here.
     */
    public final void clearLayer(int index) {
        if(index == ownLayer)
                return;
        for(int j = 0; j < layers[index].length; j++)
                layers[index][j] = 0;

    }

    /**
     * Returns the step count (1 to maxLook) to the first 17 grid mark in direction dir from the
     * head, or -1 if none. Example: with the head at (4, 4), dir 3 and a mark at (2, 4), it
     * returns 2.
     */
    private int findFoodDistance(int dir) {
        Cursor cp = segmentAt(0);
        int cellIndex = 0;
        int step = 1;
        do {
            if(step > maxLook)
                break;
            if(dir == 0)
                cellIndex = cp.xPos + (cp.yPos - step) * cols;
            else
            if(dir == 1)
                cellIndex = cp.xPos + (cp.yPos + step) * cols;
            else
            if(dir == 3)
                cellIndex = (cp.xPos - step) + cp.yPos * cols;
            else
            if(dir == 2)
                cellIndex = (cp.xPos + step) + cp.yPos * cols;
            if(cellIndex >= 0 && cellIndex < grid.length && grid[cellIndex] == 17)
                return step;
            step++;
        } while(true);
        return -1;
    }

    /**
     * Draws a new turn countdown, tries to turn to a side of the current axis, then calls
     * applyDirection whether or not heading changed. A side whose adjacent grid cell holds a mark
     * starts excluded, except in state 5, where both sides start allowed; if both sides are
     * excluded, nothing turns.
     */
    private void avoidObstacles(BoardView view) {
        pickSpawnPoint();
        if(heading == 0 || heading == 1) {
            Cursor cp = segmentAt(0);
            int aX = cp.xPos;
            int aY = cp.yPos;
            // a side holding food is not taken as an escape
            boolean foodLeft = true;
            boolean foodRight = true;
            if(state == 5) {
                foodLeft = false;
                foodRight = false;
            } else {
                int sideCell = (aX - 1) + aY * cols;
                if(sideCell >= 0 && sideCell < grid.length) {
                    if(grid[sideCell] == 0)
                        foodLeft = false;
                } else {
                    foodLeft = false;
                }
                sideCell = (aX + 1) + aY * cols;
                if(sideCell >= 0 && sideCell < grid.length) {
                    if(grid[sideCell] == 0)
                        foodRight = false;
                } else {
                    foodRight = false;
                }
            }
            if(!foodLeft || !foodRight) {
                // The scan records up to scanDepth cells per side. Depths are tried from scanDepth
                // down to 1, so a side clear for more cells wins over one clear only near the
                // head. A random draw decides which side is tried first at each depth, and in
                // state 2 a side next to a spawn is passed over.
                for(int i = 0; i < scanDepth; i++) {
                    leftScan[i] = cellAt(aX - (i + 1), aY, true);
                    rightScan[i] = cellAt(aX + (i + 1), aY, true);
                }

                switch(RandomUtil.randomBelow(2)) {
                case 0: // '\0'
                    for(int depth = scanDepth; depth > 0; depth--) {
                        if(!foodLeft && isPathFree(true, depth)) {
                            int sideCell = (aX - 1) + aY * cols;
                            if(grid[sideCell] == 0) {
                                if(state != 2) {
                                    trySetHeading(3);
                                    break;
                                }
                                if(!view.hasSpawnNear(cp.xPos - 1, cp.yPos)) {
                                    trySetHeading(3);
                                    break;
                                }
                            }
                        }
                        if(!foodRight && isPathFree(false, depth)) {
                            int sideCell = (aX + 1) + aY * cols;
                            if(grid[sideCell] == 0) {
                                if(state != 2) {
                                    trySetHeading(2);
                                    break;
                                }
                                if(!view.hasSpawnNear(cp.xPos + 1, cp.yPos)) {
                                    trySetHeading(2);
                                    break;
                                }
                            }
                        }
                    }
                    break;

                case 1: // '\001'
                    for(int depth = scanDepth; depth > 0; depth--) {
                        if(!foodRight && isPathFree(false, depth)) {
                            int sideCell = (aX + 1) + aY * cols;
                            if(grid[sideCell] == 0) {
                                if(state != 2) {
                                    trySetHeading(2);
                                    break;
                                }
                                if(!view.hasSpawnNear(cp.xPos + 1, cp.yPos)) {
                                    trySetHeading(2);
                                    break;
                                }
                            }
                        }
                        if(!foodLeft && isPathFree(true, depth)) {
                            int sideCell = (aX - 1) + aY * cols;
                            if(grid[sideCell] == 0) {
                                if(state != 2) {
                                    trySetHeading(3);
                                    break;
                                }
                                if(!view.hasSpawnNear(cp.xPos - 1, cp.yPos)) {
                                    trySetHeading(3);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
            }
        } else
        if(heading == 3 || heading == 2) {
            Cursor cp = segmentAt(0);
            int aX = cp.xPos;
            int aY = cp.yPos;
            boolean foodUp = true;
            boolean foodDown = true;
            if(state == 5) {
                foodUp = false;
                foodDown = false;
            } else {
                int sideCell = aX + (aY - 1) * cols;
                if(sideCell >= 0 && sideCell < grid.length) {
                    if(grid[sideCell] == 0)
                        foodUp = false;
                } else {
                    foodUp = false;
                }
                sideCell = aX + (aY + 1) * cols;
                if(sideCell >= 0 && sideCell < grid.length) {
                    if(grid[sideCell] == 0)
                        foodDown = false;
                } else {
                    foodDown = false;
                }
            }
            if(!foodUp || !foodDown) {
                for(int i = 0; i < scanDepth; i++) {
                    leftScan[i] = cellAt(aX, aY - (i + 1), true);
                    rightScan[i] = cellAt(aX, aY + (i + 1), true);
                }

                switch(RandomUtil.randomBelow(2)) {
                case 0: // '\0'
                    for(int depth = scanDepth; depth > 0; depth--) {
                        if(!foodUp && isPathClear(true, depth)) {
                            if(state != 2) {
                                trySetHeading(0);
                                break;
                            }
                            if(!view.hasSpawnNear(cp.xPos, cp.yPos - 1)) {
                                trySetHeading(0);
                                break;
                            }
                        }
                        if(!foodDown && isPathClear(false, depth)) {
                            if(state != 2) {
                                trySetHeading(1);
                                break;
                            }
                            if(!view.hasSpawnNear(cp.xPos, cp.yPos + 1)) {
                                trySetHeading(1);
                                break;
                            }
                        }
                    }
                    break;

                case 1: // '\001'
                    for(int depth = scanDepth; depth > 0; depth--) {
                        if(!foodDown && isPathClear(false, depth)) {
                            if(state != 2) {
                                trySetHeading(1);
                                break;
                            }
                            if(!view.hasSpawnNear(cp.xPos, cp.yPos + 1)) {
                                trySetHeading(1);
                                break;
                            }
                        }
                        if(!foodUp && isPathClear(true, depth)) {
                            if(state != 2) {
                                trySetHeading(0);
                                break;
                            }
                            if(!view.hasSpawnNear(cp.xPos, cp.yPos - 1)) {
                                trySetHeading(0);
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
        applyDirection();
    }

    /**
     * True when none of the first depth scanned cells on the chosen side reads 4, 2, 8, 13 or 18;
     * the check runs from the farthest of them back toward the head.
     */
    private boolean isPathFree(boolean checkLeft, int depth) {
        boolean free = true;
        int scanData[] = null;
        if(checkLeft)
            scanData = leftScan;
        else
            scanData = rightScan;
        int j = depth - 1;
        do {
            if(j < 0)
                break;
            if(scanData[j] == 4 || scanData[j] == 2 || scanData[j] == 8 || scanData[j] == 13 || scanData[j] == 18) {
                free = false;
                break;
            }
            j--;
        } while(true);
        return free;
    }

    /**
     * Same test as isPathFree, used by the branch of avoidObstacles for headings along x.
     */
    private boolean isPathClear(boolean checkLeft, int depth) {
        boolean clear = true;
        int scanData[] = null;
        if(checkLeft)
            scanData = leftScan;
        else
            scanData = rightScan;
        int j = depth - 1;
        do {
            if(j < 0)
                break;
            if(scanData[j] == 4 || scanData[j] == 2 || scanData[j] == 8 || scanData[j] == 13 || scanData[j] == 18) {
                clear = false;
                break;
            }
            j--;
        } while(true);
        return clear;
    }

    public final boolean isPreferred(int cellIndex) {
        if(cellIndex == preferred)
            return true;
        else
            return false;
    }

    /**
     * Resets candidates, then walks every cell from one row above and one column left of the head
     * (clamped at 0) to the last row and column, skipping the cell at (x, y - 1). While turning,
     * the neighbour matching lastHeading becomes preferred instead of being added; each turning &&
     * (!turning || ...) test reduces to turning && lastHeading == n. A head on the last row
     * collects nothing.
     */
    public final void computeCandidates() {
        for(int i = 0; i < candidates.length; i++)
                candidates[i] = -1;

        int headIndex = segmentIds[0];
        int cellX = headIndex % cols;
        int cellY = headIndex / cols;
        if(cellY >= rows - 1)
                return;
        int startX = cellX;
        if(cellX > 0)
            startX = cellX - 1;
        int startY = cellY;
        if(cellY > 0)
            startY = cellY - 1;
        for(int j = startY; j < rows; j++) {
            for(int k = startX; k < cols; k++) {
                if(j != cellY - 1 || k != cellX) {
                    if(j == cellY + 1 && k == cellX) {
                        if(turning && (!turning || lastHeading == 1))
                            preferred = k + j * cols;
                        else
                            addCandidate(k + j * cols);
                        continue;
                    }
                    if(j == cellY && k == cellX + 1) {
                        if(turning && (!turning || lastHeading == 2))
                            preferred = k + j * cols;
                        else
                            addCandidate(k + j * cols);
                        continue;
                    }
                    if(j == cellY && k == cellX - 1) {
                        if(turning && (!turning || lastHeading == 3))
                            preferred = k + j * cols;
                        else
                            addCandidate(k + j * cols);
                        continue;
                    }
                    // addCandidate drops cells once the array is full, so only the earliest cells
                    // in this order are kept. Example: with cols 10, rows 10 and the head at (4,
                    // 4), not turning, the walk starts at (3, 3), and the 37 slots are full at (5,
                    // 8).
                    addCandidate(k + j * cols);
                }
            }

        }

    }

    private void addCandidate(int cellIndex) {
        for(int j = 0; j < candidates.length; j++)
            if(candidates[j] == -1) {
                candidates[j] = cellIndex;
                return;
            }

    }

    /**
     * Stops at the first -1, since candidates are packed from the front.
     */
    public final boolean containsCandidate(int cellIndex) {
        for(int j = 0; j < candidates.length; j++) {
            if(candidates[j] == -1)
                return false;
            if(candidates[j] == cellIndex)
                return true;
        }

        return false;
    }

    public final void draw(int x, int y) {
        if(ended)
                return;
        if(state == 0)
                return;
        // Screen position of the centre of cell (0, 0) with the board centred on the Canvas: width
        // 240, cols 10 and cellW 16 give (240 - 160) / 2 + 8 = 48.
        int i = ((Canvas.getWidth() - cols * cellW) >> 1) + (cellW >> 1);
        int j = ((Canvas.getHeight() - rows * cellH) >> 1) + (cellH >> 1);
        int posX = 0;
        int posY = 0;
        Cursor cp = null;
        cp = segmentAt(0);
        // The head is drawn progress pixels past its cell along its stored index, so it glides
        // toward the next cell during the step.
        switch(cp.index) {
            case 0: // '\0'
                posX = cp.xPos * cellW + i;
                posY = cp.yPos * cellH + j - progress;
                break;
            case 1: // '\001'
                posX = cp.xPos * cellW + i;
                posY = cp.yPos * cellH + j + progress;
                break;
            case 2: // '\002'
                posX = cp.xPos * cellW + i + progress;
                posY = cp.yPos * cellH + j;
                break;
            case 3: // '\003'
                posX = cp.xPos * cellW + i - progress;
                posY = cp.yPos * cellH + j;
                break;
        }
            // The sprite is chosen in this order: the bonus bar when bonus mode shows one cell,
            // then the turn sprite, then the power sprite while blinkOn is set, else the straight
            // head. While moved is set, heads with index 3 or 2 use cellSprites 28 or 29 until
            // they finish, or for as long as bonus mode lasts.
            if(bonusMode && drawCount == 1) {
                bonusBar.draw(posX, posY);
                return;
            }
            if(turning) {
                if(headSprite != null)
                    headSprite.draw(posX, posY);
            } else
            if(powered && blinkOn) {
                if(powerSprite != null)
                    powerSprite.draw(posX, posY);
            } else {
                Sprite sprite = null;
                switch(cp.index) {
                case 0: // '\0'
                    sprite = cellSprites[27];
                    sprite.draw(posX, posY);
                    break;

                case 1: // '\001'
                    sprite = cellSprites[24];
                    sprite.draw(posX, posY);
                    break;
                case 3: // '\003'
                    if(moved && (bonusMode || !cellSprites[28].isFinished())) {
                        sprite = cellSprites[28];
                        sprite.draw(posX, posY);
                        break;
                    }
                    sprite = cellSprites[25];
                    sprite.draw(posX, posY);
                    break;

                case 2: // '\002'
                    if(moved && (bonusMode || !cellSprites[29].isFinished())) {
                        sprite = cellSprites[29];
                        sprite.draw(posX, posY);
                        break;
                    }
                    sprite = cellSprites[26];
                    sprite.draw(posX, posY);
                    break;
                }
            }
            // The ready sprite is drawn over whichever head sprite was drawn.
            if(readyShown)
                readySprite.draw(posX, posY);
    }

    /**
     * Positions the sprite for the drawn segment on cellIndex, ignoring cells outside segmentIds
     * or past drawCount - 1. The sprite depends on this segment's index and that of the next one
     * toward the tail. The last two drawn segments (isTail) use the tail set.
     */
    public final void drawBody(int cellIndex, int x, int y) {
        if(ended)
                return;
        if(state == 0)
                return;
        int maxCell = cols * rows;
        if(cellIndex < 0 || cellIndex >= maxCell)
                return;
        int bodyIndex = -1;
        int j = 0;
        // Linear search of segmentIds up to its -1 end marker; bodyIndex is the segment number of
        // the first match.
        do {
            if(j >= segmentIds.length)
                break;
            if(segmentIds[j] == -1)
                break;
            if(cellIndex == segmentIds[j]) {
                bodyIndex = j;
                break;
            }
            j++;
        } while(true);
        boolean drawable = false;
        if(bodyIndex != -1 && bodyIndex <= drawCount - 1)
                drawable = true;
        if(drawable) {
            int originX = ((Canvas.getWidth() - cols * cellW) >> 1) + (cellW >> 1);
            int originY = ((Canvas.getHeight() - rows * cellH) >> 1) + (cellH >> 1);
            Cursor segment = segmentAt(bodyIndex);
            Cursor nextSegment = null;
            if(bodyIndex < drawCount - 1) {
                // same lookup as segmentAt, except that the slot just before the tail still counts
                int nextIndex = bodyIndex + 1;
                Cursor empty = new Cursor();
                empty.yPos = -1;
                empty.xPos = -1;
                int idx = head - nextIndex;
                if(idx < 0)
                        idx += 128;
                if(head < tail) {
                        if(idx > head && idx < tail)
                                nextSegment = empty;
                        else
                                nextSegment = ring[idx];
                } else if(idx < tail - 1)
                        nextSegment = empty;
                else
                        nextSegment = ring[idx];
            }
            // In bonus mode, the last drawn segment shows the bonus bar instead of a body piece.
            if(bonusMode && bodyIndex == drawCount - 1) {
                bonusBar.draw(segment.xPos * cellW + originX, segment.yPos * cellH + originY);
                return;
            }
            // Equal indexes on this segment and the next select one sprite pair, and perpendicular
            // ones select another. A reversed pair prints a message, and it and any unmatched
            // index keep this default.
            Sprite sprite = cellSprites[11];
            boolean isTail = false;
            // The last two drawn segments take the tail sprites.
            if(bodyIndex >= drawCount - 2)
                    isTail = true;
            switch(segment.index) {
            case 0: // '\0'
                if(nextSegment == null) {
                    sprite = isTail ? cellSprites[23] : cellSprites[11];
                    break;
                }
                switch(nextSegment.index) {
                default:
                    break;
                case 0: // '\0'
                    sprite = isTail ? cellSprites[23] : cellSprites[11];
                    break;

                case 1: // '\001'
                    System.out.println("Something wrong (UP > DOWN)");
                    break;

                case 2: // '\002'
                    sprite = isTail ? cellSprites[17] : cellSprites[5];
                    break;

                case 3: // '\003'
                    sprite = isTail ? cellSprites[15] : cellSprites[3];
                    break;
                    }
                break;

            case 1: // '\001'
                if(nextSegment == null) {
                    sprite = isTail ? cellSprites[20] : cellSprites[8];
                    break;
                }
                switch(nextSegment.index) {
                case 1: // '\001'
                    sprite = isTail ? cellSprites[20] : cellSprites[8];
                    break;

                case 0: // '\0'
                    System.out.println("Something wrong (DOWN > UP)");
                    break;

                case 2: // '\002'
                    sprite = isTail ? cellSprites[16] : cellSprites[4];
                    break;

                case 3: // '\003'
                    sprite = isTail ? cellSprites[14] : cellSprites[2];
                    break;
                }
                break;
            case 3: // '\003'
                if(nextSegment == null) {
                    sprite = isTail ? cellSprites[21] : cellSprites[9];
                    break;
                }
                switch(nextSegment.index) {
                default:
                    break;
                case 0: // '\0'
                    sprite = isTail ? cellSprites[18] : cellSprites[6];
                    break;

                case 1: // '\001'
                    sprite = isTail ? cellSprites[12] : cellSprites[0];
                    break;

                case 2: // '\002'
                    System.out.println("Something wrong (LEFT > RIGHT)");
                    break;

                case 3: // '\003'
                    sprite = isTail ? cellSprites[21] : cellSprites[9];
                    break;
                }
                break;
            case 2: // '\002'
                if(nextSegment == null) {
                    sprite = isTail ? cellSprites[22] : cellSprites[10];
                    break;
                }
                switch(nextSegment.index) {
                default:
                    break;
                case 0: // '\0'
                    sprite = isTail ? cellSprites[19] : cellSprites[7];
                    break;
                case 1: // '\001'
                    sprite = isTail ? cellSprites[13] : cellSprites[1];
                    break;
                case 3: // '\003'
                    System.out.println("Something wrong (RIGHT > LEFT)");
                    break;
                case 2: // '\002'
                    sprite = isTail ? cellSprites[22] : cellSprites[10];
                    break;
                }
                break;
            }
            if(sprite != null) {
                // The frame comes from the step fraction: sheet length 8, elapsed 100 and speed
                // 200 give 4. Tail segments split the sheet, so the second-to-last uses the first
                // half (here 2) and the last uses the second half (2 + 4 = 6).
                int frameIndex = (sprite.getLength() * elapsed) / speed;
                if(isTail) {
                    if(bodyIndex == drawCount - 2)
                        frameIndex = (sprite.getLength() * elapsed) / speed >> 1;
                    else
                        frameIndex = ((sprite.getLength() * elapsed) / speed >> 1) +
                                              (sprite.getLength() >> 1);
                }
                // While the body is still growing (drawCount below length), the tail frames are
                // fixed at 1 and 3. A computed frame outside the sheet falls back to frame 4 for
                // the second-to-last segment, and to the final frame otherwise.
                if(isTail && drawCount < length) {
                    if(bodyIndex == drawCount - 2)
                        sprite.setFrameIndex(1);
                    else
                    if(bodyIndex == drawCount - 1)
                        sprite.setFrameIndex(3);
                } else
                if(frameIndex < sprite.getLength() && frameIndex >= 0)
                    sprite.setFrame(frameIndex);
                else
                if(isTail) {
                    if(bodyIndex == drawCount - 2)
                        sprite.setFrameIndex(4);
                    else
                    if(bodyIndex == drawCount - 1)
                        sprite.setFrameIndex(sprite.getFrameCount() - 1);
                } else {
                    sprite.setFrameIndex(sprite.getFrameCount() - 1);
                }
                sprite.draw(segment.xPos * cellW + originX, segment.yPos * cellH + originY);
            } else {
                return;
            }
        } else {
            return;
        }
    }
}

public final class Board {

    /**
     * Sheet ids loaded in exactly this order by loadSprites, and the drawing code relies on the
     * positions: 0 to 11 are plain body pieces, 12 to 23 their end-of-trail variants at the plain
     * index plus 12, 24 to 27 are head images chosen by direction (27 for 0, 24 for 1, 26 for 2,
     * 25 for 3), and 28 and 29 are alternate heads for directions 3 and 2.
     */
    private static final int[] spriteIds = new int[]{
            131147, 131143, 131129, 131130, 131122, 131117,
            131144, 131136, 131120, 131119, 131124, 131126, 131163, 131164,
            131137, 131152, 131151, 131154, 131155, 131153,
            131121, 131125, 131116, 131123,
            131113, 131127, 131128, 131118,
            131298, 131297
    };
    /**
     * Twelve sheets loaded into tailSprites; drawSegments indexes them with the same 0 to 11
     * position it uses for the plain body piece, so both arrays must keep matching order.
     */
    private static final int[] tailSpriteIds = new int[]{131293, 131284, 131287, 131288, 131286, 131289, 131290, 131285, 131277, 131276, 131282, 131281};
    /**
     * Milliseconds between queue shifts in advanceShiftTimer; setDifficulty sets it to tickLength
     * minus 50, e.g. 210 for level 2.
     */
    private int tickThreshold;
    /**
     * Capacity of the segment ring, columns * rows + 3, fixed in initBoard; every slot index wraps
     * modulo this value.
     */
    private int pathSize;
    /**
     * Set true whenever updateCellIndices writes indices and by build, and false by spawnPlayer;
     * read only through isFinished.
     */
    private boolean finished;//正在游戏中
    /**
     * Target number of segments: visibleLength climbs toward it one step at a time, shrinkTrail
     * lowers it, and at 3 shrinking starts the death sequence instead of removing more.
     */
    private int maxLength;
    /**
     * Milliseconds into the current tick; update adds each frame's delta and subtracts tickLength
     * at rollover, and the draw code scales animation frames by elapsed / tickLength.
     */
    private int elapsed;
    /**
     * Pixel distance the head is drawn past its cell, derived from elapsed by updateOffset and
     * capped at one cell.
     */
    private int offset;
    /**
     * Flattened cell numbers (x + y * columns) of the shown segments from head to tail, ended by
     * -1; drawSegments and drawTailSegments stop scanning at that terminator.
     */
    private int[] cellIndices;
    private boolean gameOver;//游戏结束
    /**
     * Ring slot of the head; tailIndex is the oldest live slot and nextIndex the slot the next
     * step writes into.
     */
    private int headIndex;
    private int tailIndex;
    private int shiftTimer;//把队列中的cell向前移动
    /**
     * Ring storage for positions, reused in place: stepForward overwrites the object at nextIndex
     * rather than allocating a new one.
     */
    private CursorPos[] segments;
    /**
     * Direction the head should take (0 decreases y, 1 increases y, 2 increases x, 3 decreases x);
     * the head segment's own dir changes only when tryMove or syncHead copies this value onto it.
     */
    private int orientation;
    /**
     * Direction most recently passed to turn, stored even when turn refuses it; tryMove(true)
     * applies this instead of orientation.
     */
    private int queuedDir;
    /**
     * Number of segments currently shown; it lags maxLength while the trail grows and is the first
     * count reduced while dying.
     */
    private int visibleLength;
    private int columns;
    private int rows;
    private int cellWidth, cellHeight;
    /**
     * Images created by loadSprites; spriteIds lists which position holds which role.
     */
    private Sprite[] sprites;
    private Sprite[] tailSprites;
    private Sprite effectSprite;
    /**
     * Set on entering phase 1 when state is 3 and the previous phase was 2; shrinking is set
     * instead when stalled. Phase 3 clears both, and while either is set updateCellIndices lists
     * every visible segment and stepBoost stops trimming.
     */
    private boolean reversing;
    private boolean shrinking;
    /**
     * Counts completed steps; updateCellIndices reveals segments gradually while it is below
     * maxLength + 2, and build starts it at 10 so the whole initial trail shows at once.
     */
    private int clock;//时间
    /**
     * Incremented by each shrinkTrail that removes length and subtracted in clearStallIfDone, so
     * earlier trimming lets the stall clear sooner.
     */
    private int penalty;//最大降低的长度
    /**
     * Cells marked by updateWanted, filled from the front and ended by the first -1 entry.
     */
    private int[] reservedCells;
    /**
     * Neighbour cell the running turn animation heads toward, set by updateWanted and reset to -1
     * when the animation ends at a tick rollover.
     */
    private int wantedCell;
    /**
     * Current tick length in milliseconds; phase 1 switches it to boostTickLength and phase 2 back
     * to baseTickLength.
     */
    private int tickLength;
    private int baseTickLength;
    private int boostTickLength;
    private int lastOrientation;//上次改变方向
    private int lastTurnDir;//上次转弯方向
    private int pendingDir;
    /**
     * Holder for the turn animation: startTurnAnim attaches one of turnSprites to it, and update
     * steps its frame in proportion to elapsed / tickLength.
     */
    private Sprite playerSprite;
    private int animOffset;
    /**
     * True while a turn animation plays; cleared when the tick rolls over in update or a phase 1
     * or 2 change resets it.
     */
    private boolean turning;
    private Sprite[] turnSprites;
    /**
     * Set by updateCellIndices once clock reaches 3; the gameMode 1 checks in update and
     * canTurnInto wait for it.
     */
    private boolean ready;
    /**
     * One-shot flag raised when the head moves on after a hold, after a successful early turn, and
     * at each gameMode 1 rollover; consumeJustAte clears it.
     */
    private boolean justAte;
    private Sprite bonusSprite;
    private boolean bonusMode;//得分动画开始
    /**
     * Milliseconds left before the dying sequence removes the next visible segment.
     */
    private int deathTimer;
    private boolean dying;
    private int bonusCount;
    private boolean started;
    private int lastDir;
    private boolean stepDone;//完成一步
    /**
     * Milliseconds remaining in a state 2 hold, set to 500 by setState(2).
     */
    private int holdTimer;
    private boolean blocked;
    /**
     * Sub-state set by setState(int, boolean); values 1, 2 and 3 carry side effects there, and
     * update and the draw methods test it together with state 3.
     */
    private int phase;
    /**
     * When set, entering phase 1 turns on shrinking; cleared by clearStallIfDone, or by
     * updateCellIndices once clock equals maxLength + 1 during reversing or shrinking.
     */
    private boolean stalled;
    private int combo;//复合
    /**
     * Ring of the last three inputs written by recordInput and compared by hasMultiplier;
     * bufferIndex is the next write position.
     */
    private int[] recentInputs;
    private int bufferIndex;
    private int previousState;//之前的状态
    /**
     * Head cell at the last tryMove or syncHead; chooseAutoTurn compares it with the head to
     * detect that the head has not left the cell where it last turned.
     */
    private int lastX;
    private int lastY;
    /**
     * Set by checkTurnBlocked when the head is boxed in; while set, update rechecks every 50 ms
     * using turnTimer instead of advancing elapsed.
     */
    private boolean pendingTurn;
    private int turnTimer;
    /**
     * Counted by stepBoost each time it trims a segment at full length; settle resets it.
     */
    private int hitCount;
    /**
     * Stored for callers only; build sets it to -1.
     */
    private int score;
    /**
     * One-shot flag raised in gameMode 1 when the head arrives on a tower cell holding 5, 6, 14, 7
     * or 1.
     */
    private boolean lifeLost;
    /**
     * Start cell and direction used by build; defaults to (2, 0) heading 2 until setStart
     * overwrites it.
     */
    private CursorPos nextMove;
    /**
     * Makes update advance the alternate heads 28 and 29 and drawHead show them; set by
     * shrinkTrail(true), shrinkTrail at length 3 and setFrozen, cleared at every tick rollover.
     */
    private boolean moveReady;
    /**
     * Per-layer flags for overlayGrid; a layer counts in lookups only while its flag is 1.
     */
    private int[] activeFlags;
    /**
     * One flattened grid per overlay layer, sized by allocateOverlay; attachPiece writes 18 into
     * the cells a piece covers.
     */
    private int[][] overlayGrid;
    /**
     * Layer in which isPowerItemAhead last found the value 18.
     */
    private int targetIndex;
    private Sprite powerSprite;
    private Sprite[] ghostSprites;
    /**
     * Milliseconds of power mode left; setLocked(true) sets 10000 and update counts it down except
     * in states 4 and 5.
     */
    private int powerTimer;
    /**
     * Timer value at the last blink toggle, so update can toggle again 100 ms later.
     */
    private int powerTimerMark;
    private boolean powerWarning;
    /**
     * While power mode is on, drawHead shows powerSprite only when this is true; it stays true
     * from setLocked(true) until the warning period starts flipping it.
     */
    private boolean blinking;
    private boolean powerMode;
    private Sprite markerSprite;
    private int lives;
    private int nextIndex;
    /**
     * Scratch positions used by setHeading to carry overwritten segment values further down the
     * trail.
     */
    private CursorPos tempA;
    private CursorPos tempB;
    /**
     * Static cell values indexed [y][x], written by setGridCell and read by getCellType.
     */
    private int[][] grid;
    /**
     * Two-element position (x, y) read by spawnPlayer and startRespawn; setSpawnPos must provide
     * it first.
     */
    private int[] spawnPos;
    /**
     * Per-segment markers indexed by logical position: queueDirection inserts at position 1,
     * shiftQueue moves each marker one place toward the tail, and drawSegments uses the
     * tailSprites image where a marker sits.
     */
    private int[] queue;
    private boolean queueDirty;//数量变化
    /**
     * Movement state: update moves nothing in states 0, 4 and 5, state 2 is a timed hold, and
     * state 3 moves only in phase 2.
     */
    private int state;
    /**
     * Flattened cell the head is heading into, or its own cell during a hold; update compares it
     * with piece head cells.
     */
    private int targetCell;
    /**
     * Length remembered by clearMarks and restored by resetTimers; startRespawn stacks this many
     * segments and entering phase 1 with reversing restores visibleLength from it.
     */
    private int savedLength;

    /**
     * Only allocates storage; setDifficulty, build and loadSprites still have to run before the
     * board moves or draws.
     */
    public Board(int cols, int rows, int cellW, int cellH) {
        initBoard(cols, rows, cellW, cellH);
    }

    public final int[] getCellIndices() {
        return cellIndices;
    }

    public final void refreshHead() {
        segmentAt(0);
    }

    public final boolean isGrowing() {
        return stalled;
    }

    /**
     * Sets the stalled flag directly; it is read by setState(1, ...), the draw code and
     * clearStallIfDone.
     */
    public final void setVisible(boolean stalled) {
        this.stalled = stalled;
    }

    /**
     * Clears stalled once clock reaches maxLength + 3 - penalty while neither reversing nor
     * shrinking; e.g. maxLength 6 and penalty 1 need clock 8.
     */
    private void clearStallIfDone() {
        if (stalled && !reversing && !shrinking && clock >= maxLength - 1 + 4 - penalty) {
            stalled = false;
        }
    }

    public final boolean isFinished() {
        return finished;
    }

    public final int getHeadCellIndex() {
        return cellIndices[0];
    }

    /**
     * Collapses the segments from index clock - 2 up to maxLength - 1 onto the given flattened
     * cell with direction pendingDir, cuts visibleLength by 3 and sets clock to the result.
     * Example: clock 5, visibleLength 8, maxLength 8 give start 2, then visibleLength and clock 5,
     * and segments 3 to 7 land on the cell. start is taken before clock is overwritten.
     */
    public final void placeSegmentsAt(int index) {
        int start = clock;
        start -= 3;
        visibleLength -= 3;
        clock = visibleLength;
        CursorPos segment = null;

        int col = index % columns;
        int row = index / columns;
        int direction = pendingDir;

        // A slot outside the live range comes back from segmentAt as a fresh object, and
        // storeSegment still writes it into the ring, so these positions become stored path
        // entries either way.
        for (int n = start + 1; n < maxLength; n++) {
            segment = segmentAt(n);
            segment.x = col;
            segment.y = row;
            segment.dir = direction;
            storeSegment(n, segment);
        }

    }

    /**
     * Rebuilds cellIndices from the ring. While reversing or shrinking, all visibleLength segments
     * are written; otherwise nothing is written until clock reaches 3, after which the listed
     * count grows with clock until clock reaches maxLength + 2.
     */
    private void updateCellIndices() {
        CursorPos segment = null;
        if (reversing || shrinking) {
            finished = true;
            for (int n = 0; n <= visibleLength; n++) {
                if (n == visibleLength) {
                    cellIndices[n] = -1;
                    continue;
                }
                segment = segmentAt(n);
                cellIndices[n] = segment.x + segment.y * columns;
            }
            //清除卡
            if (stalled) {
                // The stall ends here only when clock is exactly maxLength + 1, which stepBoost
                // can reach while shrinking since it raises clock up to maxLength + 2.
                if (clock == maxLength + 1) {
                    stalled = false;
                }
            }
            return;
        }
        // Before three steps nothing is listed and ready drops, which holds back the gameMode 1
        // checks in update and canTurnInto.
        if (clock < 3) {
            ready = false;
            return;
        }
        ready = true;

        // Example: maxLength 5 and clock 4 give limit 2, so the cells of segments 0 and 1 are
        // written and cellIndices[2] becomes -1; from clock 7 on, limit is visibleLength.
        int limit = clock >= maxLength + 2 ? visibleLength : clock - 3 + 1;
        if (clock >= 3) {
            finished = true;
        }
        for (int n = 0; n <= limit; n++) {
            if (n == limit) {
                cellIndices[n] = -1;
                continue;
            }
            segment = segmentAt(n);
            cellIndices[n] = segment.x + segment.y * columns;
        }
    }

    /**
     * Returns the flag and clears it, so each event is seen by only one caller; consumeLifeLost,
     * consumeStepDone and consumeBlocked work the same way.
     */
    public final boolean consumeJustAte() {
        if (justAte) {
            justAte = false;
            return true;
        }
        return false;
    }

    public final boolean isStarted() {
        return started;
    }

    /**
     * Sets started and, when true, enters the state 2 hold at once; while started is set,
     * canTurnInto reports the way ahead as closed in gameMode 1.
     */
    public final void setReady(boolean started) {
        this.started = started;
        if (started) {
            setState(2);
        }
    }

    public final int getScore() {
        return score;
    }

    public final void setScore(int score) {
        this.score = score;
    }

    public final int getLastDir() {
        return lastDir;
    }

    public final void captureLastDir() {
        lastDir = orientation;
    }

    public final boolean consumeLifeLost() {
        if (lifeLost) {
            lifeLost = false;
            return true;
        }
        return false;
    }

    public final int getOffset() {
        return offset;
    }

    /**
     * Scales elapsed into pixels on the axis of orientation: cellWidth 16, elapsed 130 and
     * tickLength 260 give 8. The clamp is needed because elapsed passes tickLength in the frame
     * before update subtracts it.
     */
    private void updateOffset() {
        if (orientation == 3 || orientation == 2) {
            offset = cellWidth * elapsed / tickLength;
            if (offset > cellWidth) {
                offset = cellWidth;
            }
            return;
        }
        if (orientation == 0 || orientation == 1) {
            offset = cellHeight * elapsed / tickLength;
            if (offset > cellHeight) {
                offset = cellHeight;
            }
        }
    }

    public final int getStepValue() {
        return tickLength;
    }

    /**
     * Levels 0 to 3 map to 420, 360, 260 and 210 ms per step; any other level keeps the current
     * tickLength but still copies it into baseTickLength and recomputes tickThreshold.
     */
    public final void setDifficulty(int level) {
        switch (level) {
            case 0:
                tickLength = 420;
                break;
            case 1:
                tickLength = 360;
                break;
            case 2:
                tickLength = 260;
                break;
            case 3:
                tickLength = 210;
                break;
        }
        baseTickLength = tickLength;

        tickThreshold = tickLength - 50;
    }

    public final int getState() {
        return state;
    }

    /**
     * State 1 clears stepDone; state 2 starts a 500 ms hold, restarts the tick, rewinds alternate
     * heads 28 and 29 and raises stepDone; states 4 and 5 fix pendingDir to 3 and 2. The old state
     * goes into previousState so the end of a hold in update can return to state 3.
     */
    public final void setState(int state) {
        if (state == 1) {
            stepDone = false;
        } else if (state == 2) {
            stepDone = true;
            holdTimer = 500;
            elapsed = 0;
            offset = 0;
            // 复位
            sprites[29].setFrameIndex(0);
            sprites[28].setFrameIndex(0);

            // The bonus animation restarts only when it is not already playing, so back-to-back
            // holds do not rewind it.
            if (!bonusMode) {
                bonusMode = true;
                bonusSprite.setFrame(0);
            }
        } else if (state == 4) {
            pendingDir = 3;
        } else if (state == 5) {
            pendingDir = 2;
        }
        previousState = this.state;
        this.state = state;
    }

    public final int getSubState() {
        return phase;
    }

    /**
     * Phases 1 and 2 restart the tick and drop any turn animation. Phase 1 switches to
     * boostTickLength (360 ms with forceBonus, else 70% of base, e.g. 260 gives 182) and turns on
     * reversing or shrinking; phase 2 restores base speed and the orientation saved by
     * rememberTurn; phase 3 ends reversing and shrinking.
     */
    public final void setState(int phase, boolean forceBonus) {
        if (phase == 1 || phase == 2) {
            turning = false;
            animOffset = 0;

            elapsed = 0;
            if (phase == 1) {
                offset = 0;

                if (forceBonus) {
                    boostTickLength = 360;
                } else {
                    boostTickLength = baseTickLength * 7 / 10;
                }
                tickLength = boostTickLength;
                // this.phase still holds the previous phase here, because the new one is stored
                // only at the end of the method.
                if (state == 3 && this.phase == 2) {
                    reversing = true;
                    visibleLength = savedLength;
                } else if (stalled) {
                    shrinking = true;
                }
            }
            if (phase == 2) {
                offset = 0;
                pendingTurn = false;
                stepDone = false;
                tickLength = baseTickLength;
                orientation = lastOrientation;
            }
        }
        if (phase == 3) {
            reversing = false;
            shrinking = false;
        }
        this.phase = phase;
    }

    public final boolean isAtExit() {
        return reversing;
    }

    public final boolean isShrinking() {
        return shrinking;
    }

    /**
     * Returns to state 1 and phase 0; phase 0 has no side effects in setState(int, boolean), so
     * only the phase number changes.
     */
    public final void respawn() {
        setState(1);
        setState(0, false);
    }

    public final int getGrowth() {
        return clock;
    }

    public final void setClock(int clock) {
        this.clock = clock;
    }

    public final void resetClock() {
        clock = 0;
    }

    public final void resetPenalty() {
        penalty = 0;
    }

    /**
     * A combo of 0 reads as a multiplier of 1.
     */
    public final int getMultiplier() {
        return combo == 0 ? 1 : combo;
    }

    /**
     * Writes into the three-entry ring and wraps to slot 0 after the last one.
     */
    public final void recordInput(int dir) {
        recentInputs[bufferIndex] = dir;
        bufferIndex++;
        if (bufferIndex == recentInputs.length) {
            bufferIndex = 0;
        }
    }

    /**
     * Counts the markers stored contiguously from position 1, drops the one at position maxLength
     * - 2 when that many are stored, shifts the rest one place toward the tail and puts dir at
     * position 1; e.g. [0, a, b, 0, ...] becomes [0, dir, a, b, ...]. Resetting shiftTimer gives
     * the new marker a full interval before the next shift.
     */
    public final void queueDirection(int dir) {
        int count = 0;
        for (int i = 1; i < queue.length && queue[i] != 0; i++) {
            count++;
        }
        int limit = maxLength - 2;
        if (count == limit) {
            queue[limit] = 0;
            count--;
        }
        for (int i = count; i > 0; i--) {
            queue[i + 1] = queue[i];
        }
        queue[1] = dir;
        queueDirty = true;

        shiftTimer = 0;
    }

    /**
     * Accumulates time only while markers are still moving; each time it passes tickThreshold the
     * excess carries over and the queue shifts one place.
     */
    private void advanceShiftTimer(int delta) {
        if (queueDirty) {
            shiftTimer += delta;
        }
        if (shiftTimer > tickThreshold) {
            shiftTimer -= tickThreshold;
            shiftQueue();
        }
    }

    /**
     * Walks from the end so a marker moved to i + 1 is not moved again in the same pass. Markers
     * at position visibleLength - 3 or beyond are cleared rather than moved, and queueDirty stays
     * true only if some marker moved.
     */
    private void shiftQueue() {
        queueDirty = false;
        int limit = visibleLength - 2;
        for (int i = queue.length - 1; i >= 0; i--) {
            if (queue[i] != 0) {
                if (i < limit && i < limit - 1) {
                    queueDirty = true;
                    queue[i + 1] = queue[i];
                }
                queue[i] = 0;
            }
        }
    }

    /**
     * Compares each adjacent pair of the three recorded inputs. A mismatch resets the combo to 1
     * and returns true only when the later entry is set and the combo was above 1; otherwise it
     * returns false with the combo untouched. When all match, the buffer is cleared and the combo
     * steps 1, 2, 4, 6, 8, 10 returning true, and a step past 10 is capped at 10 and returns
     * false.
     */
    public final boolean hasMultiplier() {
        for (int i = 0; i < recentInputs.length; i++) {
            if (i >= recentInputs.length - 1) {
                continue;
            }
            int current = recentInputs[i];
            int next = recentInputs[i + 1];
            if (current != next) {
                if (next != 0 && combo > 1) {
                    clearInputBuffer();
                    combo = 1;
                    return true;
                }
                return false;
            }
        }
        clearInputBuffer();
        if (combo == 1) {
            combo++;
        } else {
            combo += 2;
        }
        if (combo > 10) {
            combo = 10;
            return false;
        }
        return true;
    }

    private void clearInputBuffer() {
        bufferIndex = 0;
        for (int i = 0; i < recentInputs.length; i++) {
            recentInputs[i] = 0;
        }
    }

    public final void activateBonus() {
        bonusMode = true;
    }

    //道具操作
    public final void allocateOverlay(int count) {
        // count must be at least 1 before any overlay lookup, since tryEatItem and
        // isPowerItemAhead read overlayGrid[0].length and attachPiece and clearOverlay index
        // layers directly.
        overlayGrid = new int[count][columns * rows];
        activeFlags = new int[count];
    }

    /**
     * A layer with flag 0 keeps its cells but is ignored by tryEatItem and isPowerItemAhead.
     */
    public final void setPieceActive(int idx, boolean active) {
        if (active) {
            activeFlags[idx] = 1;
        } else {
            activeFlags[idx] = 0;
        }
    }

    public final int getTargetIndex() {
        return targetIndex;
    }

    /**
     * 当前方向格子是可食物？
     */
    public final boolean tryEatItem(boolean override) {
        // Looks one cell ahead along orientation, not the head's current dir. An empty grid cell
        // falls back to the first active overlay layer holding a nonzero value, but only on the
        // bonus piece's turn. Value 5 always counts; in gameMode 1 the values 6, 14, 7 and 16
        // count too, and 18 while in power mode. A hit starts a fresh turn animation and returns
        // true.
        CursorPos cursor = segmentAt(0);
        boolean completed = false;
        int gridX = cursor.x;
        int gridY = cursor.y;
        if (orientation == 0) {
            gridY--;
        } else if (orientation == 1) {
            gridY++;
        } else if (orientation == 3) {
            gridX--;
        } else if (orientation == 2) {
            gridX++;
        }
        int cellValue = getCellType(gridX, gridY, false);
        if (cellValue == 0) {
            if (GameScreen.hasBonus) {
                if (GameScreen.turn == GameScreen.bonusPiece) {
                    int overlayIdx = gridX + gridY * columns;
                    // Only the flattened index is range-checked, so allocateOverlay must already
                    // have run when this branch is reached.
                    if (overlayIdx >= 0 && overlayIdx < overlayGrid[0].length) {
                        for (int layer = 0; layer < overlayGrid.length; layer++) {
                            if (activeFlags[layer] == 1) {
                                cellValue = overlayGrid[layer][overlayIdx];
                                if (cellValue != 0) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (cellValue == 5) {
            completed = true;
        }
        // && binds tighter than ||, so 18 counts only in power mode while the other listed values
        // count regardless.
        if (!completed && GameScreen.gameMode == 1 && (cellValue == 6 || cellValue == 14 || cellValue == 7 || cellValue == 16 || cellValue == 18 && powerMode)) {
            completed = true;
        }
        if (completed) {
            startTurnAnim(true);
            return true;
        }
        return false;
    }

    /**
     * Power mode uses turnSprites 4 to 7 and normal play 0 to 3, picked by orientation, with
     * direction 2 taking the fourth image of each group and direction 3 the third. With reset
     * false the animation resumes at animOffset, which update keeps in step with elapsed.
     */
    private void startTurnAnim(boolean reset) {
        if (powerMode) {
            switch (orientation) {
                case 0:
                    turnSprites[4].attachTo(playerSprite);
                    break;
                case 1:
                    turnSprites[5].attachTo(playerSprite);
                    break;
                case 2:
                    turnSprites[7].attachTo(playerSprite);
                    break;
                case 3:
                    turnSprites[6].attachTo(playerSprite);
                    break;
            }
        } else {
            switch (orientation) {
                case 0:
                    turnSprites[0].attachTo(playerSprite);
                    break;
                case 1:
                    turnSprites[1].attachTo(playerSprite);
                    break;
                case 2:
                    turnSprites[3].attachTo(playerSprite);
                    break;
                case 3:
                    turnSprites[2].attachTo(playerSprite);
                    break;
            }
        }

        turning = true;
        lastTurnDir = orientation;
        if (reset) {
            animOffset = 0;
        }
        playerSprite.setFrame(animOffset);
    }

    public final int getLives() {
        return lives;
    }

    public final void loseLife() {
        lives--;
    }

    /**
     * Turning on starts power mode for 10000 ms with blinking on, which makes drawHead show
     * powerSprite and ghost images follow orientation; turning off ends it at once.
     */
    public final void setLocked(boolean active) {
        if (active) {
            powerMode = true;
            blinking = true;
            powerWarning = false;
            powerTimer = 10000;
            updateGhostSprites();
        } else {
            powerMode = false;
            blinking = false;
            powerWarning = false;
            powerTimer = 0;
        }
    }

    public final boolean isPowerMode() {
        return powerMode;
    }

    /**
     * Does nothing until loadSprites has created both powerSprite and ghostSprites; otherwise
     * attaches the image for orientation, with directions 2 and 3 using entries 3 and 2.
     */
    private void updateGhostSprites() {
        if (ghostSprites == null || powerSprite == null) {
            return;
        }
        switch (orientation) {
            case 0:
                ghostSprites[0].attachTo(powerSprite);
                break;
            case 1:
                ghostSprites[1].attachTo(powerSprite);
                break;
            case 2:
                ghostSprites[3].attachTo(powerSprite);
                break;
            case 3:
                ghostSprites[2].attachTo(powerSprite);
                break;
        }
    }

    public final int getKind() {
        return orientation;
    }

    public final int getVariant() {
        return pendingDir;
    }

    /**
     * Sets moveReady, the flag that switches drawHead to the alternate heads 28 and 29 for
     * directions 3 and 2.
     */
    public final void setFrozen(boolean ready) {
        moveReady = ready;
    }

    /**
     * Creates the images that update and the draw methods dereference, so it must run before them;
     * 28 and 29 get their own animation setup because update plays them to completion.
     */
    public final void loadSprites(int level) {
        effectSprite = new Sprite(ImageBank.openSheet(131162, true));
        bonusSprite = new Sprite(ImageBank.openSheet(131302, true));
        bonusSprite.setAnimation(0, 1, false);
        markerSprite = new Sprite(ImageBank.openSheet(131291, true));
        markerSprite.setAnimation(0, 1, false);
        sprites = new Sprite[30];
        for (int i = 0; i < 30; i++) {
            sprites[i] = new Sprite(ImageBank.openSheet(spriteIds[i], false));
        }
        if (sprites[29] != null) {
            sprites[29].setAnimation(0, 1, false);
        }
        if (sprites[28] != null) {
            sprites[28].setAnimation(0, 1, false);
        }
        tailSprites = new Sprite[tailSpriteIds.length];
        for (int i = 0; i < tailSpriteIds.length; i++) {
            tailSprites[i] = new Sprite(ImageBank.openSheet(tailSpriteIds[i], false));
        }
        playerSprite = new Sprite();
        turnSprites = new Sprite[8];
        for (int i = 0; i < turnSprites.length; i++) {
            switch (i) {
                case 0:
                    turnSprites[i] = new Sprite(ImageBank.openSheet(131211, true));
                    break;
                case 1:
                    turnSprites[i] = new Sprite(ImageBank.openSheet(131212, true));
                    break;
                case 2:
                    turnSprites[i] = new Sprite(ImageBank.openSheet(131213, true));
                    break;
                case 3:
                    turnSprites[i] = new Sprite(ImageBank.openSheet(131206, true));
                    break;
                case 4:
                    turnSprites[i] = new Sprite(ImageBank.openSheet(131246, true));
                    break;
                case 5:
                    turnSprites[i] = new Sprite(ImageBank.openSheet(131247, true));
                    break;
                case 6:
                    turnSprites[i] = new Sprite(ImageBank.openSheet(131249, true));
                    break;
                case 7:
                    turnSprites[i] = new Sprite(ImageBank.openSheet(131248, true));
                    break;
            }
            turnSprites[i].setAnimation(0, 1, false);
        }
        powerSprite = new Sprite();
        ghostSprites = new Sprite[4];
        for (int i = 0; i < ghostSprites.length; i++) {
            switch (i) {
                case 0:
                    ghostSprites[i] = new Sprite(ImageBank.openSheet(131240, true));
                    break;
                case 1:
                    ghostSprites[i] = new Sprite(ImageBank.openSheet(131238, true));
                    break;
                case 2:
                    ghostSprites[i] = new Sprite(ImageBank.openSheet(131241, true));
                    break;
                case 3:
                    ghostSprites[i] = new Sprite(ImageBank.openSheet(131242, true));
                    break;
            }
            ghostSprites[i].setAnimation(0, -1, false);
        }
    }

    /**
     * Drops the arrays and releases the sprites it holds; update and the draw methods dereference
     * these fields, so the board cannot run again until rebuilt.
     */
    public final void release() {
        queue = null;
        reservedCells = null;
        grid = null;
        cellIndices = null;
        overlayGrid = null;
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i].release();
                sprites[i] = null;
            }
            sprites = null;
        }
        if (tailSprites != null) {
            for (int i = 0; i < tailSprites.length; i++) {
                tailSprites[i].release();
                tailSprites[i] = null;
            }
            tailSprites = null;
        }
        if (effectSprite != null) {
            effectSprite.release();
            effectSprite = null;
        }
        if (bonusSprite != null) {
            bonusSprite.release();
            bonusSprite = null;
        }
        if (turnSprites != null) {
            for (int i = 0; i < turnSprites.length; i++) {
                if (turnSprites[i] != null) {
                    turnSprites[i].release();
                    turnSprites[i] = null;
                }
            }
            turnSprites = null;
        }
        if (playerSprite != null) {
            playerSprite.release();
            playerSprite = null;
        }
        if (markerSprite != null) {
            markerSprite.release();
            markerSprite = null;
        }
        if (recentInputs != null) {
            recentInputs = null;
        }
    }

    /**
     * Sizes every per-cell array from the grid: e.g. 10 columns by 8 rows give a ring of 83 slots,
     * an 83-entry cellIndices and 80-entry queue and reservedCells.
     */
    private void initBoard(int cols, int rows, int cellW, int cellH) {
        state = 1;
        elapsed = 0;
        shiftTimer = 0;
        columns = cols;
        this.rows = rows;
        cellWidth = cellW;
        cellHeight = cellH;
        pathSize = columns * this.rows + 3;
        segments = new CursorPos[pathSize];
        for (int i = 0; i < pathSize; i++) {
            segments[i] = new CursorPos();
        }
        tempA = new CursorPos();
        tempB = new CursorPos();
        cellIndices = new int[pathSize];
        grid = new int[this.rows][columns];
        for (int y = 0; y < this.rows; y++) {
            for (int x = 0; x < columns; x++) {
                grid[y][x] = 0;
            }
        }
        nextMove = new CursorPos();
        nextMove.x = 2;
        nextMove.y = 0;
        nextMove.dir = 2;
        recentInputs = new int[3];
        queue = new int[columns * this.rows];
        reservedCells = new int[columns * this.rows];
    }

    public final int getLength() {
        return maxLength;
    }

    public final int getSegmentCount() {
        return visibleLength;
    }

    public final int getPeakLength() {
        return savedLength;
    }

    /**
     * Saves the current maxLength for resetTimers, startRespawn and the reversing branch of phase
     * 1.
     */
    public final void clearMarks() {
        savedLength = maxLength;
    }

    /**
     * Restores maxLength from the value saved by clearMarks; visibleLength is left as it is.
     */
    public final void resetTimers() {
        maxLength = savedLength;
    }

    public final CursorPos getCursor() {
        return segmentAt(0);
    }

    public final CursorPos getTailSegment() {
        return segmentAt(visibleLength - 1);
    }

    public final CursorPos getSegmentAt(int index) {
        return segmentAt(index);
    }

    /**
     * Keeps the array itself; spawnPlayer and startRespawn read elements 0 and 1 later, so later
     * changes to it are seen there.
     */
    public final void setSpawnPos(int[] pos) {
        spawnPos = pos;
    }

    /**
     * Takes effect only at the next build, which reads nextMove.
     */
    public final void setStart(byte x, byte y, byte direction) {
        nextMove.x = x;
        nextMove.y = y;
        nextMove.dir = direction;
    }

    /**
     * Places a single-segment trail at spawnPos shifted three columns by turn number, heading 3
     * while GameScreen.turn is below GameScreen.maxSpeed and 2 otherwise. cellIndices[0] is set
     * from the unshifted spawnPos, and ready and finished drop so the gameMode 1 checks wait until
     * updateCellIndices runs again.
     */
    public final void spawnPlayer() {
        int direction = GameScreen.turn < GameScreen.maxSpeed ? 3 : 2;
        int x = spawnPos[0];
        int y = spawnPos[1];

        // Example: turn 2 heading 3 gives x + 3; turn 2 heading 2 falls through to the turn 3 case
        // and gives x - 3.
        switch (GameScreen.turn) {
            case 1:
                x += 3;
                break;
            case 2:
                if (direction != 2) {
                    x += 3;
                    break;
                }
                // facing right: shift left like case 3
            case 3:
                x -= 3;
                break;
        }

        storeSegment(0, new CursorPos(x, y, direction));
        visibleLength = 1;
        for (int i = 0; i < queue.length; i++) {
            queue[i] = 0;
        }

        ready = false;
        cellIndices[0] = spawnPos[0] + spawnPos[1] * columns;
        finished = false;
    }

    /**
     * Rebuilds the trail on spawnPos with all savedLength segments stacked on one cell and the
     * head along orientation, then refreshes cellIndices, clears queue markers and checks the next
     * cell for an item. If the cell ahead is off the grid, a random pick chooses a perpendicular
     * direction first.
     */
    public final void startRespawn() {
        elapsed = 0;

        int x = spawnPos[0];
        int y = spawnPos[1];
        int cell = 0;
        switch (orientation) {
            case 0:
                cell = getCellType(x, y - 1, false);
                break;
            case 1:
                cell = getCellType(x, y + 1, false);
                break;
            case 2:
                cell = getCellType(x + 1, y, false);
                break;
            case 3:
                cell = getCellType(x - 1, y, false);
                break;
        }
        int random;
        // Only an off-grid value of 4 triggers the change. For vertical orientations a roll of 1
        // prefers 3 and a roll of 2 prefers 2, each falling back to the other when its side is
        // off-grid; horizontal ones likewise prefer 0 on 1 and 1 on 2.
        if (cell == 4) {
            random = RandomUtil.randomRange(1, 2);
            switch (orientation) {
                case 0:
                case 1:
                    switch (random) {
                        case 1:
                            orientation = getCellType(x - 1, y, false) == 4 ? 2 : 3;
                            break;
                        case 2:
                            orientation = getCellType(x + 1, y, false) != 4 ? 2 : 3;
                            break;
                    }
                    break;
                case 2:
                case 3:
                    switch (random) {
                        case 1:
                            orientation = getCellType(x, y - 1, false) == 4 ? 1 : 0;
                            break;
                        case 2:
                            orientation = getCellType(x, y + 1, false) != 4 ? 1 : 0;
                            break;
                    }
                    break;
            }
            // lastOrientation is synced so a later phase 2 restores the new direction rather than
            // the one facing off the grid.
            lastOrientation = orientation;
        }
        storeSegment(0, new CursorPos(spawnPos[0], spawnPos[1], orientation));
        visibleLength = 1;
        // Every body segment reuses the head's cell and direction, so the trail unfolds from one
        // point as the head moves and setHeading skips the stacked copies.
        for (int i = 1; i < savedLength; i++) {
            CursorPos head = getCursor();
            CursorPos segment = segmentAt(i);
            segment.x = head.x;
            segment.y = head.y;
            segment.dir = head.dir;
            storeSegment(i, segment);
        }
        updateCellIndices();
        for (int i = 0; i < queue.length; i++) {
            queue[i] = 0;
        }
        // Checks the cell ahead straight away so an item can start a turn animation before the
        // first step.
        tryEatItem(true);
    }

    /**
     * Resets the board to a fresh three-segment trail at nextMove. The head goes into slot 3 with
     * two segments in slots 2 and 1 behind it, opposite spawnDir, and the tail at slot 1, so
     * segmentAt(0) to segmentAt(2) are live and slot 0 is outside the range. Every flag, timer,
     * combo and queue marker is reset, lives become 1 and score -1.
     */
    public final void build() {
        int spawnX = nextMove.x;
        int spawnY = nextMove.y;
        int spawnDir = nextMove.dir;
        headIndex = 3;
        tailIndex = 1;
        nextIndex = headIndex + 1;
        orientation = spawnDir;
        queuedDir = orientation;
        elapsed = 0;
        turnTimer = 0;
        shiftTimer = 0;
        offset = 0;
        segments[headIndex].x = spawnX;
        segments[headIndex].y = spawnY;
        segments[headIndex].dir = spawnDir;

        switch (spawnDir) {
            case 0:
                segments[headIndex - 1].x = spawnX;
                segments[headIndex - 1].y = spawnY + 1;
                segments[headIndex - 2].x = spawnX;
                segments[headIndex - 2].y = spawnY + 2;
                break;
            case 1:
                segments[headIndex - 1].x = spawnX;
                segments[headIndex - 1].y = spawnY - 1;
                segments[headIndex - 2].x = spawnX;
                segments[headIndex - 2].y = spawnY - 2;
                break;
            case 2:
                segments[headIndex - 1].x = spawnX - 1;
                segments[headIndex - 1].y = spawnY;
                segments[headIndex - 2].x = spawnX - 2;
                segments[headIndex - 2].y = spawnY;
                break;
            case 3:
                segments[headIndex - 1].x = spawnX + 1;
                segments[headIndex - 1].y = spawnY;
                segments[headIndex - 2].x = spawnX + 2;
                segments[headIndex - 2].y = spawnY;
                break;
        }
        segments[headIndex - 1].dir = spawnDir;
        segments[headIndex - 2].dir = spawnDir;
        segments[headIndex - 3].dir = spawnDir;
        tickLength = baseTickLength;
        maxLength = 3;
        visibleLength = maxLength;
        // Starting clock at 10 is past maxLength + 2 = 5, so updateCellIndices lists all three
        // segments at once: cellIndices becomes their three cells followed by -1.
        clock = 10;
        penalty = 0;
        rememberTurn();
        updateCellIndices();
        ready = true;
        finished = true;
        gameOver = false;
        pendingTurn = false;
        turning = false;
        animOffset = 0;
        wantedCell = -1;
        combo = 1;
        clearInputBuffer();
        queueDirty = false;
        for (int i = 0; i < queue.length; i++) {
            queue[i] = 0;
        }
        powerWarning = false;
        powerMode = false;
        blinking = false;
        lives = 1;
        bonusMode = false;
        dying = false;
        bonusCount = 0;
        reversing = false;
        shrinking = false;
        phase = 0;
        stepDone = false;
        started = false;
        score = -1;
        lifeLost = false;
        holdTimer = 0;
        moveReady = false;
        // setState(1) copies the old state into previousState, so it is overwritten next to leave
        // both at 1.
        setState(1);
        previousState = state;
        updateTargetCell();
    }

    public final boolean isDead() {
        return gameOver;
    }

    public final boolean isDying() {
        return dying;
    }

    /**
     * Enters state 0, which stops movement in update, and starts the segment-by-segment removal
     * driven by deathTimer. Example: with four visible segments update removes one every 500 ms
     * down to one, then after another 500 ms sets gameOver, 2000 ms in all.
     */
    public final void startDying() {
        dying = true;
        deathTimer = 500;
        offset = 0;
        updateCellIndices();
        markerSprite.setFrame(0);
        setState(0);
    }

    /**
     * Same mapping as segmentAt, except that while the ring has not wrapped it still returns the
     * slot one below tailIndex; the draw methods use it to read the segment after the one being
     * drawn.
     */
    private CursorPos peekSegment(int index) {
        CursorPos segment = new CursorPos();
        segment.y = -1;
        segment.x = -1;

        int slot = headIndex - index;
        if (slot < 0) {
            slot += pathSize;
        }
        if (headIndex < tailIndex) {
            if (slot > headIndex && slot < tailIndex) {
                return segment;
            }
        } else if (slot < tailIndex - 1) {
            return segment;
        }
        return segments[slot];
    }

    /**
     * Maps logical index 0 (head) upward to ring slot headIndex - index, wrapping once by
     * pathSize. A slot outside the live stretch from tailIndex to headIndex yields a new object at
     * (-1, -1); a live slot yields the stored object itself, so writes through it change the
     * trail. Example: head 3 and tail 1 give slots 3, 2, 1 for indexes 0 to 2, and index 3 maps to
     * slot 0, below the tail.
     */
    public final CursorPos segmentAt(int index) {
        CursorPos segment = new CursorPos();
        segment.y = -1;
        segment.x = -1;
        int i = headIndex - index;
        if (i < 0) {
            i += pathSize;
        }
        // When headIndex < tailIndex the live stretch wraps past the end of the array, so the gap
        // between them is the dead range.
        if (headIndex < tailIndex) {
            if (i > headIndex && i < tailIndex) {
                return segment;
            }
        } else if (i < tailIndex) {
            return segment;
        }
        return segments[i];
    }

    /**
     * Puts the object into the slot for index with no live-range check, replacing whatever object
     * was stored there.
     */
    private void storeSegment(int index, CursorPos segment) {
        int i = headIndex - index;
        if (i < 0) {
            i += pathSize;
        }
        segments[i] = segment;
    }

    /**
     * Scans raw slots from headIndex down to 0, without wrapping, for the given cell and counts k
     * slots before the match, then calls shrinkTrail maxLength - k times. Example: maxLength 8 and
     * a match three slots below the head (k = 3) give five calls, leaving length 3. Any call made
     * at length 3 starts dying instead.
     */
    public final void trimUntilCell(int gridCellX, int gridCellY) {
        int idx = maxLength;
        for (int i = headIndex; i >= 0; i--) {
            CursorPos segment = segments[i];
            if (segment.x == gridCellX && segment.y == gridCellY) {
                break;
            }
            idx--;
        }
        idx--;
        for (int i = 0; i < idx + 1; i++) {
            shrinkTrail(false);
        }
    }

    /**
     * Records dir in queuedDir and, if allowed, sets orientation after saving the old one through
     * rememberTurn. The turn is refused when the head already moves on the same axis, or when the
     * next segment moves opposite to dir while sharing the head's row for 0 and 1 or column for 2
     * and 3. head.dir is left for tryMove to change.
     */
    public final void turn(int dir) {
        CursorPos head = segmentAt(0);
        CursorPos neighbor = segmentAt(1);

        queuedDir = dir;
        switch (dir) {
            case 0:
                if (head.dir == 1 || head.dir == 0) {
                    return;
                }
                if (neighbor.dir == 1 && head.y == neighbor.y) {
                    return;
                }
                rememberTurn();
                orientation = 0;
                break;
            case 1:
                if (head.dir == 1 || head.dir == 0) {
                    return;
                }
                if (neighbor.dir == 0 && head.y == neighbor.y) {
                    return;
                }
                rememberTurn();
                orientation = 1;
                break;
            case 2:
                if (head.dir == 2 || head.dir == 3) {
                    return;
                }
                if (neighbor.dir == 3 && head.x == neighbor.x) {
                    return;
                }
                rememberTurn();
                orientation = 2;
                break;
            case 3:
                if (head.dir == 2 || head.dir == 3) {
                    return;
                }
                if (neighbor.dir == 2 && head.x == neighbor.x) {
                    return;
                }
                rememberTurn();
                orientation = 3;
                break;
        }
    }

    private void rememberTurn() {
        lastOrientation = orientation;
    }

    /**
     * Picks orientation without input. The head keeps going when the cell ahead along head.dir
     * holds 0, 6 or 12, and a candidate cell counts as open when it holds neither 2 nor 4. If the
     * last turn happened on this very cell, it tries the reverse along the current axis, else
     * restores lastOrientation. Otherwise it tries first the perpendicular direction toward the
     * middle of the grid, then the other one, and keeps orientation when both are closed.
     */
    public final void chooseAutoTurn() {
        int direction = 0;
        CursorPos head = null;
        head = segmentAt(0);
        switch (orientation) {
            case 2:
            case 3:
                if (head.dir == 2) {
                    direction = getCellType(head.x + 1, head.y, false);
                    if (direction == 0 || direction == 6 || direction == 12) {
                        return;
                    }
                } else if (head.dir == 3) {
                    direction = getCellType(head.x - 1, head.y, false);
                    if (direction == 0 || direction == 6 || direction == 12) {
                        return;
                    }
                }
                // Example: orientation 3 on the cell where the head last turned vertically; an
                // open cell at x + 1 flips orientation to 2, otherwise lastOrientation comes back.
                if ((lastOrientation == 0 || lastOrientation == 1) && lastX == head.x && lastY == head.y) {
                    if (orientation == 3) {
                        direction = getCellType(head.x + 1, head.y, false);
                        if (direction != 2 && direction != 4) {
                            orientation = 2;
                            break;
                        }
                    } else {
                        direction = getCellType(head.x - 1, head.y, false);
                        if (direction != 2 && direction != 4) {
                            orientation = 3;
                            break;
                        }
                    }
                    orientation = lastOrientation;
                    break;
                }
                // With 9 rows, (9 + 1) >> 1 is 5, so rows 0 to 4 try direction 1 before 0.
                if (head.y < (rows + 1 >> 1)) {
                    direction = getCellType(head.x, head.y + 1, false);
                    if (direction != 2 && direction != 4) {
                        orientation = 1;
                        break;
                    }
                    direction = getCellType(head.x, head.y - 1, false);
                    if (direction != 2 && direction != 4) {
                        orientation = 0;
                        break;
                    }
                    break;
                }
                direction = getCellType(head.x, head.y - 1, false);
                if (direction != 2 && direction != 4) {
                    orientation = 0;
                    break;
                }
                direction = getCellType(head.x, head.y + 1, false);
                if (direction != 2 && direction != 4) {
                    orientation = 1;
                    break;
                }
                break;
            case 0:
            case 1:
                if (head.dir == 0) {
                    direction = getCellType(head.x, head.y - 1, false);
                    if (direction == 0 || direction == 6 || direction == 12) {
                        return;
                    }
                } else if (head.dir == 1) {
                    direction = getCellType(head.x, head.y + 1, false);
                    if (direction == 0 || direction == 6 || direction == 12) {
                        return;
                    }
                }
                if ((lastOrientation == 3 || lastOrientation == 2) && lastX == head.x && lastY == head.y) {
                    if (orientation == 0) {
                        direction = getCellType(head.x, head.y + 1, false);
                        if (direction != 2 && direction != 4) {
                            orientation = 1;
                            break;
                        }
                    } else {
                        direction = getCellType(head.x, head.y - 1, false);
                        if (direction != 2 && direction != 4) {
                            orientation = 0;
                            break;
                        }
                    }
                    orientation = lastOrientation;
                    break;
                }
                if (head.x < (columns + 1 >> 1)) {
                    direction = getCellType(head.x + 1, head.y, false);
                    if (direction != 2 && direction != 4) {
                        orientation = 2;
                        break;
                    }
                    direction = getCellType(head.x - 1, head.y, false);
                    if (direction != 2 && direction != 4) {
                        orientation = 3;
                        break;
                    }
                    break;
                }
                direction = getCellType(head.x - 1, head.y, false);
                if (direction != 2 && direction != 4) {
                    orientation = 3;
                    break;
                }
                direction = getCellType(head.x + 1, head.y, false);
                if (direction != 2 && direction != 4) {
                    orientation = 2;
                    break;
                }
                break;
        }
    }

    /**
     * Returns the value of the head's own cell, or with moveOne the next cell along head.dir;
     * includeSnake makes body cells read as 13.
     */
    private int peekCellAhead(boolean moveOne, boolean includeSnake) {
        CursorPos head = segmentAt(0);
        int x = head.x;
        int y = head.y;

        if (moveOne) {
            if (head.dir == 0) {
                y -= 1;
            } else if (head.dir == 1) {
                y += 1;
            } else if (head.dir == 3) {
                x -= 1;
            } else if (head.dir == 2) {
                x += 1;
            }
        }
        return getCellType(x, y, includeSnake);
    }

    /**
     * Looks for an active overlay layer holding 18 at the head's cell or, with moveOne, the next
     * cell along head.dir, and saves the first such layer in targetIndex. When looking ahead in
     * power mode, the first hit returns false without saving it.
     */
    private boolean isPowerItemAhead(boolean moveOne) {
        CursorPos head = segmentAt(0);
        int x = head.x;
        int y = head.y;

        if (moveOne) {
            if (head.dir == 0) {
                y -= 1;
            } else if (head.dir == 1) {
                y++;
            } else if (head.dir == 3) {
                x--;
            } else if (head.dir == 2) {
                x++;
            }
        }
        int overlayIdx = x + y * columns;

        if (overlayIdx >= 0 && overlayIdx < overlayGrid[0].length) {
            for (int t = 0; t < overlayGrid.length; t++) {
                if (activeFlags[t] != 1 || overlayGrid[t][overlayIdx] != 18) {
                    continue;
                }
                if (moveOne && powerMode) {
                    return false;
                }
                targetIndex = t;
                return true;
            }
        }
        return false;
    }

    /**
     * No bounds check: callers must pass 0 <= x < columns and 0 <= y < rows.
     */
    public final void setGridCell(int x, int y, int value) {
        grid[y][x] = value;
    }

    /**
     * Off-grid cells read as 4. With includeSnake a cell under a segment reads as 13; at full
     * length the last visible segment is skipped, because stepForward moves the tail slot on at
     * the next step, while a growing trail checks all visible segments. Example: visibleLength and
     * maxLength 5 check segments 0 to 3.
     */
    private int getCellType(int x, int y, boolean includeSnake) {
        if (x < 0 || x >= columns || y < 0 || y >= rows) {
            return 4;
        }
        if (includeSnake) {
            int range = visibleLength - 1;
            if (visibleLength < maxLength) {
                range = visibleLength;
            }
            for (int i = 0; i < range; i++) {
                CursorPos segment = segmentAt(i);
                if (segment.x == x && segment.y == y) {
                    return 13;
                }
            }
        }
        return grid[y][x];
    }

    /**
     * Removes one segment at once instead of waiting for deathTimer, then restarts the 500 ms wait
     * and the marker animation.
     */
    public final void shrinkOnDying() {
        if (dying && visibleLength > 1) {
            visibleLength -= 1;
            deathTimer = 500;
            markerSprite.setFrame(0);
        }
    }

    /**
     * @return true when the game is over
     */
    public final boolean shrinkTrail(boolean markMoveReady) {
        // Removes one unit of length and adds one to penalty. At length 3 it starts dying and
        // reports true instead. A full trail loses a shown segment at once; a growing one only
        // loses target length, so it simply grows less.
        if (maxLength == 3) {
            startDying();
            moveReady = true;
            return true;
        }
        if (visibleLength == maxLength) {
            maxLength -= 1;
            visibleLength -= 1;
            penalty++;
        } else if (visibleLength < maxLength) {
            maxLength -= 1;
            penalty++;
        }
        if (markMoveReady) {
            moveReady = true;
        }
        return false;
    }

    /**
     * Shows the whole trail at once by setting visibleLength to the same value.
     */
    public final void setMaxLength(int length) {
        maxLength = length;
        visibleLength = maxLength;
    }

    /**
     * Returns true without growing once maxLength equals pathSize - 1; otherwise adds growBy and
     * returns false.
     */
    public final boolean growLength(int growBy) {
        if (maxLength == pathSize - 1) {
            return true;
        }
        maxLength += growBy;
        return false;
    }

    /**
     * Runs one frame of delta milliseconds. Order: dying countdown, bonus and head animations,
     * power-mode timer, then movement for states 1 and 2 and state 3 in phase 2: a 50 ms trap
     * recheck while pendingTurn, the 500 ms hold in state 2, or the normal tick, which tries the
     * turn in its first quarter, tests pieces from its midpoint and at rollover returns the head's
     * cell value. An early 11 can come from the end of a hold.
     */
    public final int update(Piece[] pieces, BoardView boardView, int delta) {
        // Each 500 ms removes one shown segment; when only the head is left and the timer runs out
        // again, gameOver is set.
        if (dying) {
            deathTimer -= delta;
            markerSprite.advance(delta);
            if (deathTimer <= 0) {
                if (visibleLength > 1) {
                    visibleLength -= 1;
                    deathTimer = 500;
                    markerSprite.setFrame(0);
                } else {
                    dying = false;
                    gameOver = true;
                }
            }
        }
        // The bonus animation runs until it reports finished, then bonusMode drops so drawHead
        // stops showing it.
        if (bonusMode) {
            bonusSprite.advance(delta);
            if (bonusSprite.isFinished()) {
                bonusMode = false;
            }
        }
        // While moveReady, alternate head 29 plays for direction 2 and 28 for direction 3, each
        // stopping once it reports finished.
        if (moveReady) {
            switch (orientation) {
                case 2:
                    if (!sprites[29].isFinished()) {
                        sprites[29].advance(delta);
                    }
                    break;
                case 3:
                    if (!sprites[28].isFinished()) {
                        sprites[28].advance(delta);
                    }
                    break;
            }
        }
        if (GameScreen.bonusReady) {
            effectSprite.advance(delta);
        }
        // Frame follows elapsed: an animation whose getLength() is 10 shows frame 5 at elapsed 130
        // of 260, and animOffset keeps it so startTurnAnim(false) can resume there.
        if (turning && playerSprite != null) {
            int frameIndex = playerSprite.getLength() * elapsed / tickLength;
            playerSprite.setFrame(frameIndex);
            animOffset = frameIndex;
        }
        if (powerMode) {
            if (powerSprite != null) {
                powerSprite.advance(delta);
            }
            // The power timer pauses in states 4 and 5. At 1200 ms left the warning starts and
            // blinking flips, then it flips again every 100 ms until the timer reaches 0 and power
            // mode ends.
            if (state != 5 && state != 4) {
                powerTimer -= delta;
                if (powerTimer <= 1200 && !powerWarning) {
                    powerWarning = true;
                    powerTimerMark = powerTimer;
                    blinking = !blinking;
                }
                if (powerTimer <= 0) {
                    powerWarning = false;
                    powerMode = false;
                    blinking = false;
                } else if (powerWarning && powerTimer <= powerTimerMark - 100) {
                    powerTimerMark = powerTimer;
                    blinking = !blinking;
                }
            }
        }
        if (state != 0 && state != 5 && state != 4) {
            // && binds tighter than ||, so state 3 moves only in phase 2 while states 1 and 2 move
            // in any phase.
            if (state == 1 || state == 2 || state == 3 && phase == 2) {
                // The plain head animation runs only when neither the turn image nor the power
                // image is drawn in its place.
                if (!turning && !powerMode) {
                    CursorPos head = segmentAt(0);
                    switch (head.dir) {
                        case 0:
                            sprites[27].advance(delta);
                            break;
                        case 1:
                            sprites[24].advance(delta);
                            break;
                        case 2:
                            sprites[26].advance(delta);
                            break;
                        case 3:
                            sprites[25].advance(delta);
                            break;
                    }
                }
                // While trapped, elapsed does not advance; every 50 ms stepDone is raised and the
                // trap is evaluated again.
                if (pendingTurn) {
                    turnTimer -= delta;
                    if (turnTimer <= 0) {
                        stepDone = true;
                        turnTimer = 50;
                        // The trap ends once the head has a way out again; boxed in, it shrinks.
                        pendingTurn = false;
                        checkTurnBlocked(boardView);
                        if (pendingTurn) {
                            shrinkTrail(true);
                        }
                        updateCellIndices();
                    }
                } else if (state == 2) {
                    // When the hold ends the board returns to state 3 if it came from there, else
                    // state 1, applies queuedDir through tryMove(true), then checks for an item
                    // and re-tests the way ahead, which can start another hold.
                    holdTimer -= delta;
                    if (holdTimer <= 0) {
                        started = false;
                        justAte = true;
                        if (previousState == 3) {
                            setState(3);
                        } else {
                            setState(1);
                        }
                        updateCellIndices();
                        clearStallIfDone();
                        tryMove(true);
                        if (GameScreen.gameMode == 1) {
                            // Precedence reads as (x > 5 and heading 2) or heading 3; the early
                            // return skips the item check, updateWanted and applyToPieces for this
                            // frame.
                            if ((this.peekCellAhead(false, false) == 11) && (segmentAt(0).x > 5 && this.orientation == 2 || this.orientation == 3)) {
                                return 11;
                            }
                        }
                        tryEatItem(true);
                        updateWanted();
                        applyToPieces(boardView, pieces);
                    }
                } else {
                    elapsed += delta;
                    updateOffset();
                    // Direction changes apply only during the first quarter of a tick, e.g. the
                    // first 65 ms of a 260 ms tick.
                    if (elapsed < tickLength >> 2) {
                        if (tryMove(false)) {
                            justAte = true;
                            applyToPieces(boardView, pieces);
                            updateWanted();
                        }

                    } else if (pieces != null) {
                        // From the tick's midpoint the first active piece that has not escaped, is
                        // not in bonus mode and has its head on targetCell decides: an unpowered
                        // one causes a state 2 hold, a powered one ends the scan without one.
                        if (elapsed >= tickLength >> 1 && !powerMode) {
                            boolean collision = false;
                            for (int i = 0; i < pieces.length; i++) {
                                if (pieces[i] == null || !pieces[i].isActive() || pieces[i].hasEscaped() || pieces[i].isBonusMode() || pieces[i].getHeadCell() != targetCell) {
                                    continue;
                                }
                                collision = !pieces[i].isPowered();
                                break;
                            }
                            if (collision) {
                                setState(2);
                            }
                        }
                    }
                }
                // Queue markers advance on their own timer in all three branches above, including
                // traps and holds.
                advanceShiftTimer(delta);
                // Rollover: the excess carries into the next tick, and eatenValue is the value of
                // the cell the head occupies.
                if (elapsed > tickLength) {
                    elapsed -= tickLength;
                    updateOffset();
                    moveReady = false;
                    int eatenValue = peekCellAhead(false, false);
                    if (GameScreen.gameMode == 1) {
                        // In gameMode 1 the short-circuit skips tryMove entirely on cells holding
                        // 11, 15 or 12, and a successful turn returns to state 1 only outside
                        // state 3.
                        if (eatenValue != 11 && eatenValue != 15 && eatenValue != 12 && tryMove(false) && state != 3) {
                            setState(1);
                        }
                    } else if (tryMove(false)) {
                        setState(1);
                    }
                    if (GameScreen.gameMode == 1) {
                        started = false;
                        justAte = true;
                    }
                    // Any turn animation ends with the tick, and wantedCell is cleared with it.
                    if (turning) {
                        turning = false;
                        animOffset = 0;
                        wantedCell = -1;
                        lastTurnDir = orientation;
                    }
                    tryEatItem(true);
                    if (GameScreen.gameMode == 1) {
                        if (eatenValue == 9) {
                            CursorPos worldHead = segmentAt(0);
                            boardView.collectItemAt(worldHead.x, worldHead.y);
                        }
                        if (eatenValue == 5 || eatenValue == 6 || eatenValue == 14 || eatenValue == 7 || eatenValue == 1) {
                            CursorPos worldHead = segmentAt(0);
                            if (boardView.isTowerCell(worldHead.x, worldHead.y)) {
                                lifeLost = true;
                            }
                        }
                    }
                    // On the bonus piece's turn the returned value is replaced: 18 when a piece
                    // layer covers the head's cell, else 11 on an enemy cell.
                    if (GameScreen.gameMode == 1 && GameScreen.hasBonus && GameScreen.turn == GameScreen.bonusPiece) {
                        if (isPowerItemAhead(false)) {
                            eatenValue = 18;
                        } else {
                            CursorPos worldHead = segmentAt(0);
                            if (boardView.isEnemyCell(worldHead.x, worldHead.y)) {
                                eatenValue = 11;
                            }
                        }
                    }
                    // For these values the forward check in applyToPieces is skipped, so no hold
                    // starts this tick; && binds tighter, so 12 counts only in hard mode.
                    boolean passThrough = eatenValue == 5 || eatenValue == 6 || eatenValue == 14 || eatenValue == 18 || eatenValue == 15 || eatenValue == 11 || eatenValue == 12 && GameScreen.hardMode;
                    if (!passThrough) {
                        applyToPieces(boardView, pieces);
                    } else if (GameScreen.gameMode == 1 && ready && peekCellAhead(true, false) == 2 && powerMode) {
                        blocked = true;
                    }
                    if (GameScreen.gameMode == 1) {
                        // In gameMode 1 the trap check runs only when the bonus piece is not
                        // acting or acts with actionCode 6, the trail is ready, no trap or power
                        // mode is active, challenge mode is off and the cell is not 15, 11 or 14;
                        // a new trap costs one length at once and starts the 50 ms rechecks.
                        if ((!GameScreen.hasBonus || GameScreen.hasBonus && GameScreen.turn != GameScreen.bonusPiece || GameScreen.hasBonus && GameScreen.turn == GameScreen.bonusPiece && GameScreen.actionCode == 6) && ready && !pendingTurn && !powerMode
                                && !GameScreen.challengeMode && eatenValue != 15 && eatenValue != 11 && eatenValue != 14) {
                            checkTurnBlocked(boardView);
                            if (pendingTurn) {
                                turnTimer = 50;
                                shrinkTrail(false);
                            }
                        }
                    } else if (!pendingTurn) {
                        checkTurnBlocked(boardView);
                        if (pendingTurn) {
                            turnTimer = 50;
                            shrinkTrail(false);
                        }
                    }
                    updateWanted();
                    return eatenValue;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * order 是否点击了方向键?
     */
    public final boolean tryMove(boolean order) {
        // Copies the wanted direction (orientation, or queuedDir when order is true) onto the head
        // segment. In gameMode 1 state 3 it works only in phase 2 and not on a cell holding 15. It
        // returns false when the head already has that direction or the move would fold onto the
        // next segment travelling the opposite way in the same column or row. On success it
        // records lastX and lastY, rewinds the head image and checks for an item.
        if (GameScreen.gameMode == 1 && state == 3) {
            if (phase == 2) {
                int next = peekCellAhead(false, false);
                if (next == 15) {
                    return false;
                }
            } else {
                return false;
            }
        }
        CursorPos head = segmentAt(0);
        int dir = orientation;
        if (order) {
            dir = queuedDir;
        }
        if (dir == head.dir) {
            return false;
        }
        CursorPos next = segmentAt(1);
        // Example: turning to 0 while the next segment shares the head's column and moves 1 would
        // reverse into it, so it is refused.
        if (dir == 0 || dir == 1) {
            if (head.x == next.x) {
                if (dir == 0 && next.dir == 1) {
                    return false;
                }
                if (dir == 1 && next.dir == 0) {
                    return false;
                }
            }
        } else if (dir == 2 || dir == 3) {
            if (head.y == next.y) {
                if (dir == 3 && next.dir == 2) {
                    return false;
                }
                if (dir == 2 && next.dir == 3) {
                    return false;
                }
            }
        }
        head.dir = dir;
        if (order) {
            orientation = dir;
        }
        segments[headIndex] = head;
        this.lastX = head.x;
        this.lastY = head.y;
        switch (head.dir) {
            case 0:
                sprites[27].setFrameIndex(0);
                break;
            case 1:
                sprites[24].setFrameIndex(0);
                break;
            case 2:
                sprites[26].setFrameIndex(0);
                break;
            case 3:
                sprites[25].setFrameIndex(0);
                break;
        }
        if (powerMode) {
            updateGhostSprites();
        }
        // If no item starts a new turn animation, a running one switches to the new direction's
        // image at its current frame.
        if (!tryEatItem(true) && turning) {
            startTurnAnim(false);
        }
        return true;
    }

    public final int getTargetCell() {
        return targetCell;
    }

    /**
     * Flattened head cell stepped once along head.dir, e.g. 10 columns and head (4, 2) heading 1
     * give 24 + 10 = 34; during a hold it stays on the head's own cell.
     */
    private void updateTargetCell() {
        CursorPos head = null;
        head = segmentAt(0);
        targetCell = head.x + head.y * columns;
        if (state == 2) {
            return;
        }
        switch (head.dir) {
            case 0:
                targetCell -= columns;
                return;
            case 1:
                targetCell += columns;
                return;
            case 2:
                targetCell++;
                break;
            case 3:
                targetCell--;
                return;
        }
    }

    /**
     * Forces head.dir to orientation without the reversal checks tryMove makes, and records the
     * cell for chooseAutoTurn.
     */
    public final void syncHead() {
        CursorPos head;
        head = segmentAt(0);
        head.dir = orientation;
        segments[headIndex] = head;
        lastX = head.x;
        lastY = head.y;
    }

    public final boolean consumeStepDone() {
        if (stepDone) {
            stepDone = false;
            return true;
        }
        return false;
    }

    public final boolean consumeBlocked() {
        if (blocked) {
            blocked = false;
            return true;
        }
        return false;
    }

    /**
     * Same hold test as applyToPieces without the piece overlay check.
     */
    public final void applyTo(BoardView boardView) {
        if (this.canTurnInto(boardView)) {
            setState(2);
        }
        updateTargetCell();
    }

    /**
     * Enters a state 2 hold when the way ahead is closed, or on the bonus piece's turn in gameMode
     * 1 when a piece layer holds 18 on the next cell; targetCell is refreshed afterwards, so a
     * hold pins it to the head's own cell.
     */
    public final void applyToPieces(BoardView boardView, Piece[] pieces) {
        if (canTurnInto(boardView)) {
            setState(2);
        } else if (pieces != null && GameScreen.gameMode == 1 && GameScreen.hasBonus && GameScreen.turn == GameScreen.bonusPiece && isPowerItemAhead(true)) {
            setState(2);
        }
        updateTargetCell();
    }

    /**
     * Returns true when the cell ahead along head.dir, body included, should stop the head. In
     * gameMode 1 nothing stops it before ready and anything does while started; otherwise 4 and 13
     * stop it, 2 stops it except in power mode, where blocked is raised instead, 1, 10 and 8 stop
     * it as BoardView decides, and 15 saves the orientation and passes. In gameMode 2 only 4, 13
     * and 2 stop it.
     */
    private boolean canTurnInto(BoardView boardView) {
        int chosenCell = peekCellAhead(true, true);
        if (GameScreen.gameMode == 1) {
            if (!ready) {
                return false;
            }
            if (started) {
                return true;
            }
            CursorPos head = segmentAt(0);
            int chosenX = head.x;
            int chosenY = head.y;
            // The BoardView coordinates follow orientation while chosenCell follows head.dir; the
            // two agree once tryMove has applied orientation to the head.
            switch (orientation) {
                case 0:
                    chosenY -= 1;
                    break;
                case 1:
                    chosenY += 1;
                    break;
                case 2:
                    chosenX += 1;
                    break;
                case 3:
                    chosenX -= 1;
                    break;
            }
            if (chosenCell == 4 || chosenCell == 13) {
                return true;
            }
            if (chosenCell == 2) {
                if (powerMode) {
                    blocked = true;
                    return false;
                }
                return true;
            }
            if (chosenCell == 1) {
                if (boardView.cellStateAt(chosenX, chosenY) == 3) {
                    return true;
                }
            } else if (chosenCell == 10) {
                if (boardView.isRunningCell(chosenX, chosenY)) {
                    return true;
                }
            } else if (chosenCell == 8) {
                if (boardView.isFreeCell(chosenX, chosenY)) {
                    return true;
                }
            } else if (chosenCell == 15) {
                rememberTurn();
                return false;
            }
        } else if (GameScreen.gameMode == 2 && (chosenCell == 4 || chosenCell == 13 || chosenCell == 2)) {
            return true;
        }
        return false;
    }

    /**
     * Advances the trail one cell when this frame's delta will take elapsed past tickLength, the
     * same test update makes after adding delta, so the two agree only when this runs before
     * update with the same delta. The new head is written into the slot at nextIndex along the old
     * head's dir, and the tail slot moves up once more slots are in use than maxLength.
     */
    public final boolean stepForward(boolean grow, int delta) {
        if (state != 0 && state != 2 && state != 5 && state != 4) {
            if (elapsed + delta > tickLength) {
                switch (segments[headIndex].dir) {
                    case 0:
                        segments[nextIndex].x = segments[headIndex].x;
                        segments[nextIndex].y = segments[headIndex].y - 1;
                        break;
                    case 1:
                        segments[nextIndex].x = segments[headIndex].x;
                        segments[nextIndex].y = segments[headIndex].y + 1;
                        break;
                    case 2:
                        segments[nextIndex].x = segments[headIndex].x + 1;
                        segments[nextIndex].y = segments[headIndex].y;
                        break;
                    case 3:
                        segments[nextIndex].x = segments[headIndex].x - 1;
                        segments[nextIndex].y = segments[headIndex].y;
                        break;
                }
                segments[nextIndex].dir = segments[headIndex].dir;
                headIndex = nextIndex;
                nextIndex++;
                if (nextIndex >= pathSize) {
                    nextIndex = 0;
                }
                // number of slots in use in the ring buffer
                int used = nextIndex - tailIndex;
                if (nextIndex < tailIndex) {
                    used = nextIndex + pathSize - tailIndex;
                }
                // Example: tail 1 and head moved to 4 with nextIndex 5 give used 4 > maxLength 3,
                // so the tail moves to slot 2 and the length stays 3.
                if (maxLength < used) {
                    tailIndex++;
                    if (tailIndex >= pathSize) {
                        tailIndex = 0;
                    }
                }
                if (visibleLength < maxLength) {
                    visibleLength++;
                }
                // clock counts every step, which updateCellIndices and clearStallIfDone compare
                // against maxLength.
                clock++;
                if (GameScreen.hasBonus && GameScreen.turn == GameScreen.bonusPiece) {
                    bonusCount++;
                }
                clearStallIfDone();
                updateCellIndices();
                shiftQueue();
                // Growth comes after the tail check, so the extra segment appears from the next
                // step on.
                if (grow) {
                    growLength(1);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Replaces layer idx with the cells of the piece's first getDrawCount segments, skipping
     * positions at -1, each written as 18.
     */
    public final void attachPiece(int idx, Piece piece) {
        clearOverlay(idx);
        for (int i = 0; i < piece.getDrawCount(); i++) {
            Cursor point = piece.segmentAt(i);
            if (point.xPos != -1 && point.yPos != -1) {
                int cell = point.xPos + point.yPos * columns;
                overlayGrid[idx][cell] = 18;
            }
        }
    }

    public final void clearOverlay(int idx) {
        for (int i = 0; i < overlayGrid[idx].length; i++) {
            overlayGrid[idx][i] = 0;
        }
    }

    public final boolean isPendingTurn() {
        return pendingTurn;
    }

    /**
     * Sets pendingTurn when the head has no way out: both side cells and the cell ahead, body
     * included, must be closed, and any open one returns early. If the next segment moves on the
     * same axis as the head the trap is confirmed; if it moves across, the cell behind the head is
     * tested too. BoardView decides 8 and 10 ahead and behind: 8 closes only where isFreeCell is
     * true, and 10 stays open when its variant is 8 or 9.
     */
    private void checkTurnBlocked(BoardView boardView) {
        int variant = 0;
        CursorPos head = segmentAt(0);
        CursorPos neighbor = segmentAt(1);
        if (orientation != 0 && orientation != 1) {
            if (orientation != 3 && orientation != 2) {
                return;
            }
            // Horizontal movement: a side cell closes only with 2 outside power mode, 4, 13 or 8;
            // anything else, including 10, leaves a way out.
            int above = getCellType(head.x, head.y - 1, true);
            if (above == 10) {
                variant = boardView.cellVariantAt(head.x, head.y - 1);
            }
            if (above != 2 && above != 4 && above != 13 && above != 8 || above == 2 && powerMode || above == 10 && (variant == 8 || variant == 9)) {
                return;
            }
            int below = getCellType(head.x, head.y + 1, true);
            if (below == 10) {
                variant = boardView.cellVariantAt(head.x, head.y + 1);
            }
            if (below != 2 && below != 4 && below != 13 && below != 8 || below == 2 && powerMode || below == 10 && (variant == 8 || variant == 9)) {
                return;
            }
            int aheadX;
            if (orientation == 3) {
                aheadX = head.x - 1;
            } else {
                aheadX = head.x + 1;
            }
            int ahead = getCellType(aheadX, head.y, true);
            if (ahead == 10) {
                variant = boardView.cellVariantAt(aheadX, head.y);
            }
            if (ahead != 2 && ahead != 4 && ahead != 13 && ahead != 8 && ahead != 10) {
                return;
            }
            if (ahead == 2 && powerMode) {
                return;
            }
            if (ahead == 8) {
                if (!boardView.isFreeCell(aheadX, head.y)) {
                    return;
                }
            } else if (ahead == 10 && (variant == 8 || variant == 9)) {
                return;
            }
            if (neighbor.dir == 0 || neighbor.dir == 1) {
                int behindX;
                if (orientation == 3) {
                    behindX = head.x + 1;
                } else {
                    behindX = head.x - 1;
                }
                int behind = getCellType(behindX, head.y, true);
                if (behind == 10) {
                    variant = boardView.cellVariantAt(behindX, head.y);
                }
                // Behind the head, 0 and 2 in power mode leave a way out, 10 closes unless its
                // variant is 8 or 9, 8 closes only where isFreeCell holds, and any other value
                // closes.
                if (behind != 0 && behind != 8 && behind != 10 && (behind != 2 || !powerMode)) {
                    pendingTurn = true;
                    return;
                }
                if (behind != 8) {
                    if (behind == 10 && variant != 8 && variant != 9) {
                        pendingTurn = true;
                    }
                    return;
                }
                if (!boardView.isFreeCell(behindX, head.y)) {
                    return;
                }
            }
        } else {
            // Vertical movement: the left cell also closes with 10 unless its variant is 8 or 9,
            // while the right cell closes only with 2 outside power mode, 4, 13 or 8.
            int left = getCellType(head.x - 1, head.y, true);
            if (left == 10) {
                variant = boardView.cellVariantAt(head.x - 1, head.y);
            }
            if (left != 2 && left != 4 && left != 13 && left != 8 && left != 10 || left == 2 && powerMode || left == 10 && (variant == 8 || variant == 9)) {
                return;
            }
            int right = getCellType(head.x + 1, head.y, true);
            if (right == 10) {
                variant = boardView.cellVariantAt(head.x + 1, head.y);
            }
            if (right != 2 && right != 4 && right != 13 && right != 8 || right == 2 && powerMode || right == 10 && (variant == 8 || variant == 9)) {
                return;
            }
            int aheadY;
            if (orientation == 0) {
                aheadY = head.y - 1;
            } else {
                aheadY = head.y + 1;
            }
            int ahead = getCellType(head.x, aheadY, true);
            if (ahead == 10) {
                variant = boardView.cellVariantAt(head.x, aheadY);
            }
            if (ahead != 2 && ahead != 4 && ahead != 13 && ahead != 8 && ahead != 10) {
                return;
            }
            if (ahead == 2 && powerMode) {
                return;
            }
            if (ahead == 8) {
                if (!boardView.isFreeCell(head.x, aheadY)) {
                    return;
                }
            } else if (ahead == 10 && (variant == 8 || variant == 9)) {
                return;
            }
            // If the next segment is also moving vertically the trap is confirmed without looking
            // behind.
            if (neighbor.dir != 3 && neighbor.dir != 2) {
                pendingTurn = true;
                return;
            }
            int behindY;
            if (orientation == 0) {
                behindY = head.y + 1;
            } else {
                behindY = head.y - 1;
            }
            int behind = getCellType(head.x, behindY, true);
            if (behind == 10) {
                variant = boardView.cellVariantAt(head.x, behindY);
            }
            if (behind != 0 && behind != 8 && behind != 10 && (behind != 2 || !powerMode)) {
                pendingTurn = true;
                return;
            }
            if (behind != 8) {
                if (behind == 10 && variant != 8 && variant != 9) {
                    pendingTurn = true;
                }
                return;
            }
            if (!boardView.isFreeCell(head.x, behindY)) {
                return;
            }
        }
        pendingTurn = true;
    }

    /**
     * Advances one boosted tick every boostTickLength ms and returns true on a tick. Normally it
     * grows visibleLength toward maxLength, or at full length trims one unit from both and counts
     * it in hitCount. While shrinking it raises clock up to maxLength + 2 instead, and while
     * reversing it only shifts the queue.
     */
    public final boolean stepBoost(int delta) {
        elapsed += delta;
        advanceShiftTimer(delta);
        if (elapsed >= boostTickLength) {
            elapsed -= boostTickLength;
            if (!reversing && !shrinking) {
                if (visibleLength < maxLength) {
                    visibleLength++;
                } else {
                    maxLength--;
                    visibleLength--;
                    hitCount++;
                    updateOffset();
                }
                updateCellIndices();
                shiftQueue();
                return true;
            }
            if (shrinking) {
                if (clock < maxLength + 2) {
                    clock++;
                }
                updateCellIndices();
            }
            shiftQueue();
            return true;
        }
        // The offset is refreshed on frames without a tick and after a trim, keeping the head
        // drawing in step with elapsed.
        updateOffset();
        return false;
    }

    /**
     * Pulls the body one place toward the head: the first segment after the head that is not on
     * the head's cell takes the head's position, and each later segment takes its predecessor's
     * old value, with tempA and tempB alternating as carriers, so the last old value falls off.
     * Example: cells A (head), B, C, D become A, A, B, C. Shrinking stops before index
     * visibleLength + 1; reversing stops at the given cell when tempA is carried.
     */
    public final void setHeading(int cell) {
        int col = cell % columns;
        int row = cell / columns;
        CursorPos head = segmentAt(0);
        int start = 0;
        // 0 = nothing carried, 1 = tempA carried, 2 = tempB carried
        int carry = 0;
        int i = 1;
        while (i < maxLength) {
            CursorPos segment = segmentAt(i);
            // Segments stacked on the head's cell, as after startRespawn, are skipped, so the
            // trail unfolds from the head.
            if (segment.x == head.x && segment.y == head.y) {
                i++;
                continue;
            }
            tempA.x = segment.x;
            tempA.y = segment.y;
            tempA.dir = segment.dir;
            carry = 1;
            segment.x = head.x;
            segment.y = head.y;
            segment.dir = head.dir;
            storeSegment(i, segment);
            start = i + 1;
            break;
        }
        for (int n = start; n < maxLength; n++) {
            if (shrinking && n == visibleLength + 1) {
                return;
            }
            CursorPos segment = segmentAt(n);
            if (reversing && segment.x == col && segment.y == row) {
                if (carry == 1) {
                    tempB.x = segment.x;
                    tempB.y = segment.y;
                    tempB.dir = segment.dir;
                    segment.x = tempA.x;
                    segment.y = tempA.y;
                    segment.dir = tempA.dir;
                    storeSegment(n, segment);
                    break;
                }
                if (carry == 2) {
                    tempA.x = segment.x;
                    tempA.y = segment.y;
                    tempA.dir = segment.dir;
                    carry = 1;
                    segment.x = tempB.x;
                    segment.y = tempB.y;
                    segment.dir = tempB.dir;
                    storeSegment(n, segment);
                }
            } else if (carry == 1) {
                tempB.x = segment.x;
                tempB.y = segment.y;
                tempB.dir = segment.dir;
                carry = 2;
                segment.x = tempA.x;
                segment.y = tempA.y;
                segment.dir = tempA.dir;
                storeSegment(n, segment);
            } else if (carry == 2) {
                tempA.x = segment.x;
                tempA.y = segment.y;
                tempA.dir = segment.dir;
                carry = 1;
                segment.x = tempB.x;
                segment.y = tempB.y;
                segment.dir = tempB.dir;
                storeSegment(n, segment);
            }
        }
        // In other phases cellIndices keeps the old cells until the next updateCellIndices call.
        if (reversing) {
            updateCellIndices();
        }
    }

    public final int getHitCount() {
        return hitCount;
    }

    public final void settle() {
        hitCount = 0;
    }

    public final boolean isWantedCell(int cell) {
        if (cell == wantedCell) {
            return true;
        }
        return false;
    }

    /**
     * Refills reservedCells with every cell from one row above and one column left of the head to
     * the grid's far corner, the head's own cell included and the cell directly above it excluded.
     * A neighbour below, right or left that the running turn animation heads toward becomes
     * wantedCell instead. Nothing is reserved on the last row. Example: 10 by 8 grid, head (4, 2):
     * rows 1 to 7, columns 3 to 9, minus (4, 1).
     */
    public final void updateWanted() {
        for (int i = 0; i < reservedCells.length; i++) {
            reservedCells[i] = -1;
        }
        // Uses cellIndices[0], so it reflects the head as of the last updateCellIndices or
        // spawnPlayer.
        int index = cellIndices[0];

        int x = index % columns;
        int y = index / columns;
        if (y < rows - 1) {
            int startX = x;
            int startY = y;
            if (x > 0) {
                startX--;
            }
            if (y > 0) {
                startY--;
            }
            for (int checkY = startY; checkY < rows; checkY++) {
                for (int checkX = startX; checkX < columns; checkX++) {
                    if (checkY == y - 1 && checkX == x) {
                        continue;
                    }

                    if (checkY == y + 1 && checkX == x) {
                        if (turning && lastTurnDir == 1) {
                            wantedCell = checkX + checkY * columns;
                            continue;
                        }
                        addReserved(checkX + checkY * columns);
                    } else if (checkY == y && checkX == x + 1) {
                        if (turning && lastTurnDir == 2) {
                            wantedCell = checkX + checkY * columns;
                            continue;
                        }
                        addReserved(checkX + checkY * columns);
                    } else if (checkY == y && checkX == x - 1) {
                        if (turning && lastTurnDir == 3) {
                            wantedCell = checkX + checkY * columns;
                            continue;
                        }
                        addReserved(checkX + checkY * columns);
                    } else {
                        addReserved(checkX + checkY * columns);
                    }
                }
            }
        }
    }

    /**
     * Fills the first free (-1) slot; when every slot is taken the cell is not stored.
     */
    public final void addReserved(int cell) {
        for (int i = 0; i < reservedCells.length; i++) {
            if (reservedCells[i] == -1) {
                reservedCells[i] = cell;
                return;
            }
        }
    }

    /**
     * Stops at the first -1, so only entries written since the last updateWanted are seen.
     */
    public final boolean isReserved(int cell) {
        for (int i = 0; i < reservedCells.length; i++) {
            if (reservedCells[i] == -1) {
                return false;
            }
            if (reservedCells[i] == cell) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the head at its cell plus offset pixels along head.dir on a grid centred on the
     * canvas: a canvas 240 wide with 10 columns of 20 gives (240 - 200) / 2 + 10 + x = 30 + x.
     * Image priority: death marker when only the head is left while dying, then the turn
     * animation, then powerSprite while blinking, then the image for the direction; effect and
     * bonus overlays draw on top.
     */
    public final void drawHead(int x, int y) {
        // Hidden after game over and in state 3 outside phase 2.
        if (!gameOver && (state != 3 || state == 3 && phase == 2)) {
            int offsetX = (Canvas.getWidth() - columns * cellWidth >> 1) + (cellWidth >> 1) + x;
            int offsetY = (Canvas.getHeight() - rows * cellHeight >> 1) + (cellHeight >> 1);
            int drawX = 0;
            int drawY = 0;
            CursorPos cursor = segmentAt(0);
            switch (cursor.dir) {
                case 2:
                    drawX = cursor.x * cellWidth + offsetX + offset;
                    drawY = cursor.y * cellHeight + offsetY;
                    break;
                case 3:
                    drawX = cursor.x * cellWidth + offsetX - offset;
                    drawY = cursor.y * cellHeight + offsetY;
                    break;
                case 0:
                    drawX = cursor.x * cellWidth + offsetX;
                    drawY = cursor.y * cellHeight + offsetY - offset;
                    break;
                case 1:
                    drawX = cursor.x * cellWidth + offsetX;
                    drawY = cursor.y * cellHeight + offsetY + offset;
                    break;
            }
            if (dying && visibleLength == 1) {
                markerSprite.draw(drawX, drawY);
            } else {
                if (turning) {
                    if (playerSprite != null) {
                        playerSprite.draw(drawX, drawY);
                    }
                } else if (powerMode && blinking) {
                    if (powerSprite != null) {
                        powerSprite.draw(drawX, drawY);
                    }
                } else {
                    switch (cursor.dir) {
                        case 3:
                            // The alternate head, 28 here and 29 for direction 2, shows while
                            // moveReady until it finishes, and keeps showing while dying.
                            if (!moveReady || !dying && sprites[28].isFinished()) {
                                sprites[25].draw(drawX, drawY);
                            } else {
                                sprites[28].draw(drawX, drawY);
                            }

                            break;
                        case 2:
                            if (!moveReady || !dying && sprites[29].isFinished()) {
                                sprites[26].draw(drawX, drawY);
                            } else {
                                sprites[29].draw(drawX, drawY);
                            }
                            break;
                        case 0:
                            sprites[27].draw(drawX, drawY);
                            break;
                        case 1:
                            sprites[24].draw(drawX, drawY);
                            break;
                    }

                }
                if (GameScreen.bonusReady) {
                    effectSprite.draw(drawX, drawY);
                }
                if (bonusMode) {
                    bonusSprite.draw(drawX, drawY);
                }
            }
        }
    }

    /**
     * Draws the segment on grid cell checkIndex, if any: its position in cellIndices is its
     * segment index. The image pairs the segment's direction with the next segment's, uses the end
     * variant for the last two segments, or the tailSprites image where a queue marker sits, and
     * its frame follows elapsed / tickLength.
     */
    public final void drawSegments(int checkIndex, int shiftX, int extra) {
        if (!gameOver && (state != 3 || state == 3 && phase != 3 && phase != 4)) {
            CursorPos segment = null;
            boolean useTail = false;
            int index = -1;
            for (int i = 0; i < cellIndices.length; i++) {
                if (cellIndices[i] == -1) {
                    return;
                }
                if (checkIndex == cellIndices[i]) {
                    index = i;
                    break;
                }
            }
            boolean visible = index != -1 && index <= visibleLength - 1;
            if (visible) {
                int originX = (Canvas.getWidth() - columns * cellWidth >> 1) + (cellWidth >> 1) + shiftX;
                int originY = (Canvas.getHeight() - rows * cellHeight >> 1) + (cellHeight >> 1);
                // Markers show only once more than three segments are visible, and with exactly
                // four only at full length.
                if (queue[index] != 0 && visibleLength > 3 && (visibleLength != 4 || visibleLength >= maxLength)) {
                    useTail = true;
                }
                segment = segmentAt(index);
                CursorPos next = null;
                if (index < visibleLength - 1) {
                    next = peekSegment(index + 1);
                }
                if (dying && index == visibleLength - 1) {
                    markerSprite.draw(segment.x * cellWidth + originX, segment.y * cellHeight + originY);
                } else {
                    Sprite body = sprites[11];
                    Sprite tail = null;
                    boolean tip = false;
                    // End images: the last two segments while dying, reversing or shrinking; in
                    // normal play only once clock reaches maxLength - 1; never while a stalled
                    // trail shrinks before clock reaches maxLength.
                    if (dying) {
                        if (index >= visibleLength - 2) {
                            tip = true;
                        }
                    } else if (!reversing && !shrinking) {
                        if (clock >= maxLength - 1 && index >= visibleLength - 2) {
                            tip = true;
                        }
                    } else if (index >= visibleLength - 2) {
                        tip = true;
                    }
                    if (shrinking && stalled && clock < maxLength) {
                        tip = false;
                    }
                    switch (segment.dir) {
                        case 0:
                            if (next == null) {
                                body = tip ? sprites[23] : sprites[11];
                                tail = tailSprites[11];
                            } else {
                                switch (next.dir) {
                                    case 0:
                                        body = tip ? sprites[23] : sprites[11];
                                        tail = tailSprites[11];
                                        break;
                                    case 1:
                                        System.out.println("Something wrong (UP > DOWN)");
                                        break;
                                    case 2:
                                        body = tip ? sprites[17] : sprites[5];
                                        tail = tailSprites[5];
                                        break;
                                    case 3:
                                        body = tip ? sprites[15] : sprites[3];
                                        tail = tailSprites[3];
                                        break;
                                }
                            }
                            break;
                        case 1:
                            if (next == null) {
                                body = tip ? sprites[20] : sprites[8];
                                tail = tailSprites[8];
                            } else {
                                switch (next.dir) {
                                    case 0:
                                        System.out.println("Something wrong (DOWN > UP)");
                                        break;
                                    case 1:
                                        body = tip ? sprites[20] : sprites[8];
                                        tail = tailSprites[8];
                                        break;
                                    case 2:
                                        body = tip ? sprites[16] : sprites[4];
                                        tail = tailSprites[4];
                                        break;
                                    case 3:
                                        body = tip ? sprites[14] : sprites[2];
                                        tail = tailSprites[2];
                                        break;
                                }
                            }
                            break;
                        case 2:
                            if (next == null) {
                                body = tip ? sprites[22] : sprites[10];
                                tail = tailSprites[10];
                            } else {
                                switch (next.dir) {
                                    case 0:
                                        body = tip ? sprites[19] : sprites[7];
                                        tail = tailSprites[7];
                                        break;
                                    case 1:
                                        body = tip ? sprites[13] : sprites[1];
                                        tail = tailSprites[1];
                                        break;
                                    case 2:
                                        body = tip ? sprites[22] : sprites[10];
                                        tail = tailSprites[10];
                                        break;
                                    case 3:
                                        System.out.println("Something wrong (RIGHT > LEFT)");
                                        break;
                                }
                            }
                            break;
                        case 3:
                            if (next == null) {
                                body = tip ? sprites[21] : sprites[9];
                                tail = tailSprites[9];
                            } else {
                                switch (next.dir) {
                                    case 0:
                                        body = tip ? sprites[18] : sprites[6];
                                        tail = tailSprites[6];
                                        break;
                                    case 1:
                                        body = tip ? sprites[12] : sprites[0];
                                        tail = tailSprites[0];
                                        break;
                                    case 2:
                                        System.out.println("Something wrong (LEFT > RIGHT)");
                                        break;
                                    case 3:
                                        body = tip ? sprites[21] : sprites[9];
                                        tail = tailSprites[9];
                                        break;
                                }
                            }
                            break;
                    }

                    int frame;
                    frame = body.getLength() * elapsed / tickLength;
                    if (tail != null) {
                        if (frame < tail.getLength() && frame >= 0) {
                            tail.setFrame(frame);
                        } else {
                            tail.setFrameIndex(tail.getFrameCount() - 1);
                        }
                    }
                    // The last two segments split one animation: with getLength() 8 at half a
                    // tick, index visibleLength - 2 shows frame 2 from the first half and the last
                    // index frame 6 from the second half.
                    if (tip && body != null) {
                        if (shrinking && stalled) {
                            if (clock == maxLength) {
                                if (index == visibleLength - 2) {
                                    frame = 0;
                                } else {
                                    frame = body.getLength() * elapsed / tickLength >> 1;
                                }
                            }
                        } else if (index != visibleLength - 2) {
                            frame = (body.getLength() * elapsed / tickLength >> 1) + (body.getLength() >> 1);
                        } else {
                            frame = body.getLength() * elapsed / tickLength >> 1;
                        }
                    }
                    if (useTail && tail != null) {
                        tail.draw(segment.x * cellWidth + originX, segment.y * cellHeight + originY);
                    } else if (body != null) {
                        // A growing trail's end holds still frames, 1 for the second to last and 3
                        // for the last, and frame 3 for both while dying.
                        if (!tip || shrinking || visibleLength >= maxLength && !dying) {
                            if (frame < body.getLength() && frame >= 0) {
                                body.setFrame(frame);
                            } else if (tip) {
                                if (index == visibleLength - 2) {
                                    body.setFrameIndex(4);
                                } else if (index == visibleLength - 1) {
                                    body.setFrameIndex(body.getFrameCount() - 1);
                                }
                            } else {
                                body.setFrameIndex(body.getFrameCount() - 1);
                            }
                        } else if (dying) {
                            body.setFrameIndex(3);
                        } else if (index == visibleLength - 2) {
                            body.setFrameIndex(1);
                        } else if (index == visibleLength - 1) {
                            body.setFrameIndex(3);
                        }
                        body.draw(segment.x * cellWidth + originX, segment.y * cellHeight + originY);
                    }
                }
            }
        }
    }

    /**
     * Draws up to three segments that follow the one on grid cell cell. Outside shrinking they are
     * the next three indexes, drawn only when the tail lies between that cell and the nearer side
     * edge, and drawing stops after the last visible segment. While shrinking they are the final
     * three of maxLength, laid out in a row behind the cell opposite pendingDir, with hidden of
     * them withheld as clock nears maxLength.
     */
    public final void drawTailSegments(int cell, int extra) {
        if (!gameOver && (state != 3 || state == 3 && phase != 3 && phase != 4)) {
            int originX = (Canvas.getWidth() - columns * cellWidth >> 1) + (cellWidth >> 1);
            int originY = (Canvas.getHeight() - rows * cellHeight >> 1) + (cellHeight >> 1);
            int index = -1;
            if (!shrinking) {
                CursorPos tailSegment = getTailSegment();
                int col = cell % columns;
                // Example: with 10 columns, column 3 is in the left half, so drawing goes on only
                // when the tail's x is below 3.
                if (col < columns >> 1) {
                    if (tailSegment.x >= col) {
                        return;
                    }
                } else if (tailSegment.x <= col) {
                    return;
                }
                for (int i = 0; i < cellIndices.length; i++) {
                    if (cellIndices[i] == -1) {
                        return;
                    }
                    if (cellIndices[i] == cell) {
                        index = i;
                        break;
                    }
                }
                if (index == -1) {
                    return;
                }
            }
            boolean last = false;
            int hidden = 0;
            int cellX = 0;
            int cellY = 0;
            if (shrinking) {
                cellX = cell % columns;
                cellY = cell / columns;
                // Example: maxLength 8 and clock 8 leave 8 - 7 = 1, so hidden is 2 and only step 1
                // draws, one cell from the given cell.
                if (maxLength - (clock - 1) < 3) {
                    hidden = 3 - (maxLength - (clock - 1));
                }
            }
            for (int step = 1; step <= 3; step++) {
                int segIndex;
                if (shrinking) {
                    segIndex = maxLength - step;
                } else {
                    segIndex = index + step;
                }
                CursorPos segment = segmentAt(segIndex);
                if (segment != null) {
                    CursorPos next = null;
                    if (!shrinking) {
                        if (segIndex < visibleLength - 1) {
                            next = peekSegment(segIndex + 1);
                        } else {
                            last = true;
                        }
                    }
                    Sprite sprite = sprites[11];
                    boolean tip = false;
                    if (segIndex >= maxLength - 2) {
                        tip = true;
                    }
                    int direction;
                    if (!shrinking) {
                        direction = segment.dir;
                    } else {
                        direction = pendingDir;
                    }
                    switch (direction) {
                        case 0:
                            if (next == null) {
                                sprite = tip ? sprites[23] : sprites[11];
                                break;
                            }
                            switch (next.dir) {
                                case 0:
                                    sprite = tip ? sprites[23] : sprites[11];
                                    break;
                                case 1:
                                    System.out.println("Something wrong (UP > DOWN)");
                                    break;
                                case 2:
                                    sprite = tip ? sprites[17] : sprites[5];
                                    break;
                                case 3:
                                    sprite = tip ? sprites[15] : sprites[3];
                                    break;
                            }
                            break;
                        case 1:
                            if (next == null) {
                                sprite = tip ? sprites[20] : sprites[8];
                                break;
                            }
                            switch (next.dir) {
                                case 0:
                                    System.out.println("Something wrong (DOWN > UP)");
                                    break;
                                case 1:
                                    sprite = tip ? sprites[20] : sprites[8];
                                    break;
                                case 2:
                                    sprite = tip ? sprites[16] : sprites[4];
                                    break;
                                case 3:
                                    sprite = tip ? sprites[14] : sprites[2];
                                    break;
                            }
                            break;
                        case 2:
                            if (next == null) {
                                sprite = tip ? sprites[22] : sprites[10];
                                break;
                            }
                            switch (next.dir) {
                                case 0:
                                    sprite = tip ? sprites[19] : sprites[7];
                                    break;
                                case 1:
                                    sprite = tip ? sprites[13] : sprites[1];
                                    break;
                                case 2:
                                    sprite = tip ? sprites[22] : sprites[10];
                                    break;
                                case 3:
                                    System.out.println("Something wrong (RIGHT > LEFT)");
                                    break;
                            }
                            break;
                        case 3:
                            if (next == null) {
                                sprite = tip ? sprites[21] : sprites[9];
                                break;
                            }
                            switch (next.dir) {
                                case 0:
                                    sprite = tip ? sprites[18] : sprites[6];
                                    break;
                                case 1:
                                    sprite = tip ? sprites[12] : sprites[0];
                                    break;
                                case 2:
                                    System.out.println("Something wrong (LEFT > RIGHT)");
                                    break;
                                case 3:
                                    sprite = tip ? sprites[21] : sprites[9];
                                    break;
                            }
                            break;
                    }
                    int frame = sprite.getLength() * elapsed / tickLength;
                    if (tip && sprite != null) {
                        if (segIndex == maxLength - 2) {
                            frame = sprite.getLength() * elapsed / tickLength >> 1;
                        } else {
                            frame = (sprite.getLength() * elapsed / tickLength >> 1) + (sprite.getLength() >> 1);
                        }
                    }
                    if (sprite != null) {
                        // Frozen end frames as in drawSegments, keyed to visibleLength while the
                        // trail grows or dies; otherwise frames follow elapsed.
                        if (tip && !shrinking && (visibleLength < maxLength || dying)) {
                            if (dying) {
                                sprite.setFrameIndex(3);
                            } else if (segIndex == visibleLength - 2) {
                                sprite.setFrameIndex(1);
                            } else if (segIndex == visibleLength - 1) {
                                sprite.setFrameIndex(3);
                            }
                        } else if (frame < sprite.getLength() && frame >= 0) {
                            sprite.setFrame(frame);
                        } else if (tip) {
                            if (segIndex == maxLength - 2) {
                                sprite.setFrameIndex(4);
                            } else if (segIndex == maxLength - 1) {
                                sprite.setFrameIndex(sprite.getFrameCount() - 1);
                            }
                        } else {
                            sprite.setFrameIndex(sprite.getFrameCount() - 1);
                        }
                        if (shrinking) {
                            int drawX = cellX;
                            int drawY = cellY;
                            switch (step) {
                                case 1:
                                    if (pendingDir == 2) {
                                        drawX -= 3 - hidden;
                                    } else if (pendingDir == 3) {
                                        drawX += 3 - hidden;
                                    }
                                    sprite.draw(drawX * cellWidth + originX, drawY * cellHeight + originY);
                                    break;
                                case 2:
                                    if (hidden <= 1) {
                                        if (pendingDir == 2) {
                                            drawX -= 2 - hidden;
                                        } else if (pendingDir == 3) {
                                            drawX += 2 - hidden;
                                        }
                                        sprite.draw(drawX * cellWidth + originX, drawY * cellHeight + originY);
                                    }
                                    break;
                                case 3:
                                    if (hidden == 0) {
                                        if (pendingDir == 2) {
                                            drawX--;
                                        } else if (pendingDir == 3) {
                                            drawX++;
                                        }
                                        sprite.draw(drawX * cellWidth + originX, drawY * cellHeight + originY);
                                    }
                                    break;
                            }
                        } else {
                            sprite.draw(segment.x * cellWidth + originX, segment.y * cellHeight + originY);
                        }
                    }
                    if (last) {
                        return;
                    }
                }
            }
        }
    }
}

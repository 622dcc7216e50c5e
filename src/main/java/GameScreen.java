/*
 * Runs one play screen of a grid game in two modes. It builds a level through numbered loading
 * steps (enterState, then performStep), feeds board and piece events into score, popups and field
 * updates (processInput, updatePieceState), and shows modal dialogs over the field. Each time the
 * field changes, syncBoard and updateAllPieces copy the current turn's layer (turn - 1) of the
 * field into the Board and into every active Piece. A dialog opens when code sets nextState and
 * applyNextState runs. updateOverlay then grows fadeProgress to 1000 and turns the chosen dialog
 * command into a return code for the caller. Much of the round state is held in public or package
 * statics such as gameMode, level, turn, locked and actionCode.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-instance fields hold input, dialog, sprite and popup state. The statics hold round state
 * that must survive between instances and can be read by other classes.
 */
public final class GameScreen {
    /**
     * Bit mask of pressed keys built in handleInput with bits 1, 2, 4, 8 and 0x10. The 0x10 bit is
     * checked in updateOverlay to skip the dialog opening animation. clearPendingAction zeroes the
     * whole mask.
     */
    int keyFlags;
    /**
     * The four direction flags and fireHeld are set on key press and reset by
     * setInputEnabled(false) and clearPendingAction. A key release clears its keyFlags bit only
     * when the matching flag is already false.
     */
    boolean leftHeld;
    boolean rightHeld;
    boolean upHeld;
    boolean downHeld;
    private boolean fireHeld;
    /**
     * Raw key code stored for type 3 key events; -1 means none is stored. clearPendingAction
     * resets it after each dialog change.
     */
    int pendingKey = -1;
    /**
     * lastState is the dialog kind currently open (0 none, 1 message, 2 results, 3 game over, 4
     * help, 5 level clear). updateOverlay and the soft-key methods switch on it. nextState is the
     * dialog kind requested for applyNextState, and -1 means no request.
     */
    int lastState;
    int nextState;
    int elapsed;
    /**
     * Open modal list, or null. While it is non-null and fadeProgress is 1000, handleInput routes
     * every key to it.
     */
    ItemList dialog;
    /**
     * Opening animation progress from 0 to 1000. paintOverlay scales the box by fadeProgress /
     * 1000. Dialog content, commands and key routing are active only at exactly 1000.
     */
    private int fadeProgress;
    /**
     * Gates the two extra keys in handleInput that set hintPending and freeRetry.
     */
    boolean secretEnabled;
    boolean started;
    /**
     * Supplies the finished-game check, saving, the tutorial flag and the current and maximum
     * level used for soft keys.
     */
    private Difficulty host;
    BitmapFont lineFont;
    private BitmapFont textFont;
    /**
     * Text shown by message state 1. It is reset to labelDefault at each start and in mode 2 set
     * to the same text id.
     */
    String currentLabel;
    String labelDefault;
    String labelHelp;
    private String labelGameOver;
    private String labelLevelClear;
    private String labelTop;
    private String labelScore;
    private String labelBest;
    private String labelBonus;
    private String labelSpeed1x;
    private String labelSpeed2x;
    private String labelSpeed3x;
    private String labelSpeed4x;
    /**
     * One byte per help option (12 in all). A 0 means the help text has not been shown, and 1
     * means it has been dismissed. restoreState loads these bytes, and updateOverlay marks an
     * option 1 before saving.
     */
    byte[] optionStates;
    /**
     * Help text per option index, filled by refreshLabels only for options still at state 0.
     */
    private String[] helpTexts;
    /**
     * Option whose help text state 4 displays; updateOverlay marks it as seen when dismissed.
     */
    private int selectedOption;
    Board board;
    Piece[] pieces;
    int score;
    /**
     * Running total of improvements over per-level best scores. finishLevel adds to it, and
     * restoreState loads it.
     */
    int bonus;
    /**
     * Best score per mode-1 level, indexed level - 1, so levels 1 to 16 fit.
     */
    int[] bestScores;
    /**
     * Best score in mode 2, indexed by Difficulty.current() (0 to 3).
     */
    int[] bestScoresMode2;
    /**
     * Number of combo markers lit (0 to 3). In processInput event 16, value n attaches
     * markerSprite to markerSprites[n - 1].
     */
    int comboCount;
    /**
     * Total cells cleared this round by event 5; reset by enterState(0), startGame and resetRound.
     */
    public static int clearedCount;
    /**
     * Length the board must reach in mode 1 before bonusReady is set; taken from the first tile's
     * target.
     */
    public static int targetCount;
    private Sprite cellSprite;
    Sprite versionLabel;
    Sprite iconSprite;
    Sprite[] markerSprites;
    Sprite gaugeSprite;
    Sprite markerSprite;
    Sprite cursorSprite;
    /**
     * Set once the board length reaches targetCount in mode 1. setBonusPhase(6) locks the board
     * only when this is true.
     */
    static boolean bonusReady;
    /**
     * Vertical offset of the HUD text row, derived in enterState(47) from versionLabel's frame
     * height and the line font height.
     */
    int panelX;
    int timerX;
    int timerY;
    /**
     * True once the line is complete and the finishing event 12 is allowed. Cleared by resetRound,
     * startGame and setBonusPhase(1).
     */
    public static boolean locked;
    boolean lineDone;
    /**
     * Play mode. Only the values 1 and 2 are handled anywhere in this class.
     */
    static int gameMode;
    /**
     * One-based level number. It indexes bestScores and the mode-1 piece-set table, and level 16
     * leads to the level-clear dialog.
     */
    public static int level;
    /**
     * One-based turn. Field layers are read at index turn - 1, and bonus handling applies when
     * turn equals bonusPiece.
     */
    public static int turn;
    public static int maxSpeed;
    public static int targetPiece;
    /**
     * One-based index of the tile flagged isBonus; with several flagged tiles the last one wins.
     * pieces are built from tiles[bonusPiece - 1].
     */
    public static int bonusPiece;
    private static int levelBase;
    public static boolean hasBonus;
    public static boolean challengeMode;
    public static boolean hardMode;
    public static boolean endSignal;
    /**
     * Five range values copied from each loaded tile, with one row per tile slot.
     */
    private static int[][] tileColors;
    BoardView field;
    Stage stage;
    GroupTable arena;
    Tile[] tiles;
    Effects effects;
    public static boolean levelCleared;
    /**
     * Duration in milliseconds of the current move animation: 1500 for a turn, or board length
     * times step value for a finishing run.
     */
    static int transitionTime;
    static int lockTimer;
    int waitTimer;
    boolean shrinkPending;
    boolean shrinking;
    int shrinkTimer;
    int shrinkCount;
    boolean hintPending;
    boolean freeRetry;
    int pieceTimer;
    int[] pieceCounts;
    int stateCode;
    /**
     * Last phase passed to setBonusPhase (1 to 6). processInput checks it against 1, 5 and 6.
     */
    public static int actionCode;
    /**
     * Reset to 500 each time setBonusPhase runs.
     */
    int phaseTimer;
    /**
     * True when refreshPieces found no active piece. processInput event 11 keeps the board
     * unlocked only while this is false.
     */
    private boolean allIdle;
    static int scrollOffset;
    /**
     * Text that the next addPopup call stores. Callers must set it before calling addPopup.
     */
    String popupText;
    /**
     * Popup ring of eight slots. popupHead is the next slot to overwrite, and the parallel arrays
     * hold each slot's rise offset and grid cell.
     */
    String[] popupTexts;
    private int popupHead;
    int[] popupOffsets;
    int[] popupX;
    int[] popupY;
    int lastX;
    int lastY;
    /**
     * Pixels of rise scale for popups, set to the field tile height. drawPopups moves a popup up
     * by popupAnimTime * offset / 400.
     */
    private int popupAnimTime;
    static Sprite spinnerSprite;
    /**
     * Row orders for the results dialog: levelPattern1 for mode 1 and levelPattern2 for mode 2,
     * both assigned in applyNextState.
     */
    private int[] levelPattern1;
    private int[] levelPattern2;
    /**
     * False while a dialog is open or a turn animates. handleInput ignores direction and fire keys
     * when it is false.
     */
    boolean inputEnabled;

    /**
     * Fetches each label once from the Canvas string table. This must run before applyNextState,
     * which places these strings in dialogs.
     */
    public final void loadTexts() {
        labelDefault = Canvas.getText(58);
        labelHelp = Canvas.getText(59);
        labelGameOver = Canvas.getText(60);
        labelTop = Canvas.getText(61);
        labelLevelClear = Canvas.getText(65);
        labelScore = Canvas.getText(62);
        labelBonus = Canvas.getText(64);
        labelSpeed1x = Canvas.getText(19);
        labelSpeed2x = Canvas.getText(20);
        labelSpeed3x = Canvas.getText(21);
        labelSpeed4x = Canvas.getText(22);
        labelBest = Canvas.getText(63);
    }

    /**
     * Queues the help dialog for an option that has not been seen yet. It sets nextState to 4 and
     * returns true only when optionStates[option] is 0. Option 11 is refused in mode 2 and in
     * mode-1 hard mode, and -1 is always refused. Example: selectOption(7) after option 7 has been
     * dismissed finds state 1 and returns false, so no dialog opens.
     */
    public final boolean selectOption(int option) {
        if (option == -1) {
            return false;
        }
        if (optionStates[option] == 0) {
            if (option == 11 && (gameMode == 2 || gameMode == 1 && hardMode)) {
                return false;
            }
            if (option == 0) {
                started = true;
            }
            selectedOption = option;
            nextState = 4;
            return true;
        }
        return false;
    }

    /**
     * Rebuilds helpTexts so only unseen options hold text. Option index i maps to text id 66 + i,
     * for example option 4 to id 70. Seen options are set to null. The array has 12 slots, so
     * optionStates must not be longer.
     */
    public final void refreshLabels() {
        if (helpTexts == null) {
            helpTexts = new String[12];
        }
        for (int index = 0; index < optionStates.length; index++) {
            if (optionStates[index] == 0) {
                if (helpTexts[index] != null) {
                    helpTexts[index] = null;
                }
                helpTexts[index] = new String();
                switch (index) {
                    case 0:
                        helpTexts[index] = Canvas.getText(66);
                        break;
                    case 1:
                        helpTexts[index] = Canvas.getText(67);
                        break;
                    case 2:
                        helpTexts[index] = Canvas.getText(68);
                        break;
                    case 3:
                        helpTexts[index] = Canvas.getText(69);
                        break;
                    case 4:
                        helpTexts[index] = Canvas.getText(70);
                        break;
                    case 5:
                        helpTexts[index] = Canvas.getText(71);
                        break;
                    case 6:
                        helpTexts[index] = Canvas.getText(72);
                        break;
                    case 7:
                        helpTexts[index] = Canvas.getText(73);
                        break;
                    case 8:
                        helpTexts[index] = Canvas.getText(74);
                        break;
                    case 9:
                        helpTexts[index] = Canvas.getText(75);
                        break;
                    case 10:
                        helpTexts[index] = Canvas.getText(76);
                        break;
                    case 11:
                        helpTexts[index] = Canvas.getText(77);
                        break;
                    default:
                        break;
                }
            } else if (optionStates[index] == 1 && helpTexts[index] != null) {
                helpTexts[index] = null;
            }
        }
    }

    /**
     * Only allocates arrays and the border sprite. The field, board, tiles and pieces are built
     * later by enterState, so no play method may run before loading finishes.
     */
    public GameScreen(Difficulty host, BitmapFont lineFont, BitmapFont textFont) {
        this.host = host;
        this.lineFont = lineFont;
        this.textFont = textFont;
        optionStates = new byte[12];
        cellSprite = new Sprite(ImageBank.openSheet(131268, true));
        levelPattern1 = new int[10];
        levelPattern1[0] = 1;
        levelPattern1[1] = 3;
        levelPattern1[2] = 2;
        levelPattern1[3] = 1;
        levelPattern1[4] = 2;
        levelPattern1[5] = 1;
        levelPattern1[6] = 2;
        levelPattern1[7] = 1;
        levelPattern1[8] = 3;
        levelPattern1[9] = 2;
        levelPattern2 = new int[8];
        levelPattern2[0] = 1;
        levelPattern2[1] = 3;
        levelPattern2[2] = 2;
        levelPattern2[3] = 1;
        levelPattern2[4] = 2;
        levelPattern2[5] = 1;
        levelPattern2[6] = 3;
        levelPattern2[7] = 2;
        bestScores = new int[16];
        bestScoresMode2 = new int[4];
    }

    /**
     * Performs one numbered slice of level loading. The caller must run the steps in ascending
     * order, because later steps use objects earlier ones created: step 2 needs the stage from
     * step 1, step 5 needs tiles from step 3 and the field from step 0, and steps 41 to 46 need
     * the board from step 40. In mode 1, base picks three consecutive piece-set entries per level;
     * for example, level 4 gives base 9, so tiles 0 to 2 come from pieceSets[9] to pieceSets[11].
     */
    private void performStep(int step) throws IOException {
        int base = 0;
        if (gameMode == 1) {
            base = (level - 1) * 3;
        }
        if (step == 0) {
            field = new BoardView();
            return;
        }
        if (step == 1) {
            stage = new Stage();
            return;
        }
        if (step == 2) {
            arena = new GroupTable(1114147, stage);
            return;
        }
        if (step == 3) {
            if (gameMode == 1) {
                hasBonus = false;
                tiles = new Tile[4];
                tileColors = new int[4][];
                for (int index = 0; index < tiles.length; index++) {
                    // The fourth slot is filled only when the first tile has a link, and its set
                    // index is 48 + levelBase - 1. For example, a linked level value of 2 reads
                    // pieceSets[49]. Otherwise the slot stays null, and the later per-tile loops
                    // skip it.
                    if (index == tiles.length - 1) {
                        // the last slot holds the linked tile of the first one
                        if (tiles[0].hasLink) {
                            Tile first = tiles[0];
                            levelBase = first.level;
                            base = 48 + (levelBase - 1);
                            int setId;
                            if ((setId = Tables.pieceSets[base]) != -1) {
                                tiles[index] = new Tile(setId, stage, arena);
                                tileColors[index] = new int[5];
                                tileColors[index][0] = tiles[index].rangeA;
                                tileColors[index][1] = tiles[index].rangeB;
                                tileColors[index][2] = tiles[index].rangeC;
                                tileColors[index][3] = tiles[index].rangeD;
                                tileColors[index][4] = tiles[index].rangeE;
                            }
                        }
                    } else {
                        int setId;
                        // A slot is left null when the index runs past the table or the entry is
                        // -1. Both cases are skipped by applyPieceOps, applyColumnEffects and
                        // applyRowEffects.
                        if (Tables.pieceSets.length > base + index && (setId = Tables.pieceSets[base + index]) != -1) {
                            tiles[index] = new Tile(setId, stage, arena);
                            Tile tile = tiles[index];
                            if (tile.isBonus) {
                                hasBonus = true;
                                bonusPiece = index + 1;
                            }
                            tileColors[index] = new int[5];
                            tileColors[index][0] = tiles[index].rangeA;
                            tileColors[index][1] = tiles[index].rangeB;
                            tileColors[index][2] = tiles[index].rangeC;
                            tileColors[index][3] = tiles[index].rangeD;
                            tileColors[index][4] = tiles[index].rangeE;
                        }
                    }
                }
                // targetCount and the step-5 sizing read tiles[0], so the first set entry for the
                // level must exist.
                Tile first = tiles[0];
                targetCount = first.target;
                currentLabel = labelDefault;
                return;
            }
            if (gameMode == 2) {
                tiles = new Tile[1];
                tileColors = new int[1][];
                int setId;
                // Mode 2 uses a single tile chosen by difficulty rather than by level.
                if ((setId = Tables.modeSets[Difficulty.current()]) != -1) {
                    tiles[0] = new Tile(setId, stage, arena);
                }
                tileColors[0] = new int[5];
                tileColors[0][0] = tiles[0].rangeA;
                tileColors[0][1] = tiles[0].rangeB;
                tileColors[0][2] = tiles[0].rangeC;
                tileColors[0][3] = tiles[0].rangeD;
                tileColors[0][4] = tiles[0].rangeE;
                currentLabel = Canvas.getText(58);
                return;
            }
        } else {
            if (step == 4) {
                effects = new Effects(1048597, stage);
                return;
            }
            if (step == 5) {
                // Only the first tag of kind 2 sizes the field; the loop returns right after it.
                TaggedValue[] tags = tiles[0].tags;
                for (int index = 0; index < tags.length; index++) {
                    TaggedValue tag;
                    if ((tag = tags[index]) != null && tag.tag == 2) {
                        MapLayer layer = (MapLayer) tag.value;
                        field.markTile(layer.width, layer.height);
                        field.setTileSize();
                        return;
                    }
                }
                return;
            }
            if (step == 6) {
                field.buildDangerMaps();
                return;
            }
            if (step == 7) {
                // Updates every non-null cell of every arena column against the stage, walking
                // both indexes from the end.
                for (int entry = arena.entries.length - 1; entry >= 0; entry--) {
                    Column column;
                    for (int row = (column = arena.entries[entry]).cells.length - 1; row >= 0; row--) {
                        Cell cell;
                        if ((cell = column.cells[row]) != null) {
                            cell.update(stage);
                        }
                    }
                }
            } else {
                // Steps 8 to 22 (15 calls) and 23 to 31 (9 calls) pass the step together with the
                // first step of their range. For example, step 10 calls setRowA(10, 8).
                if (step >= 8 && step <= 22) {
                    field.setRowA(step, 8);
                    return;
                }
                if (step >= 23 && step <= 31) {
                    field.setRowB(step, 23);
                    return;
                }
                if (step == 32) {
                    field.allocateGrids();
                    return;
                }
                if (step == 33) {
                    field.allocateSprites();
                    return;
                }
                // Mode 1 applies the operations to every slot, including the linked fourth slot
                // when present; null slots are skipped inside.
                if (step == 34) {
                    if (gameMode == 1) {
                        for (int index = 0; index < tiles.length; index++) {
                            applyPieceOps(index);
                        }
                    } else if (gameMode == 2) {
                        applyPieceOps(0);
                        return;
                    }
                } else if (step == 35) {
                    if (gameMode == 1) {
                        for (int index = 0; index < tiles.length; index++) {
                            applyColumnEffects(index);
                        }
                    } else if (gameMode == 2) {
                        applyColumnEffects(0);
                        return;
                    }
                } else {
                    if (step == 36) {
                        field.buildWaveCounts();
                        return;
                    }
                    // The slot reset runs only in mode 1, for all tile slots.
                    if (step == 37) {
                        if (gameMode == 1) {
                            for (int index = 0; index < tiles.length; index++) {
                                field.resetSlot(index);
                            }
                        }
                    } else if (step == 38) {
                        if (gameMode == 1) {
                            for (int index = 0; index < tiles.length; index++) {
                                applyRowEffects(index);
                            }
                        } else if (gameMode == 2) {
                            applyRowEffects(0);
                            return;
                        }
                    } else {
                        if (step == 39) {
                            field.clearBoard();
                            return;
                        }
                        // The board is created once and reused when the level reloads. Only its
                        // difficulty is refreshed here.
                        if (step == 40) {
                            if (board == null) {
                                board = new Board(field.getColumns(), field.getRows(), field.getTileWidth(),
                                        field.tileHeightValue());
                            }
                            board.setDifficulty(Difficulty.current());
                            // The number of bonus pieces is the bonus tile's pieceTotal / 3, for
                            // example 9 giving 3 pieces. Each piece gets the same scan, distance
                            // and look settings and one layer per piece. Only piece 0 is marked
                            // active on the board at first.
                            if (gameMode == 1 && hasBonus) {
                                pieces = new Piece[tiles[bonusPiece - 1].pieceTotal / 3];
                                pieceCounts = new int[pieces.length];
                                for (int index = 0; index < pieces.length; index++) {
                                    pieces[index] = new Piece();
                                    pieces[index].setScanDepth(tiles[bonusPiece - 1].shapeA);
                                    pieces[index].setMaxDist(tiles[bonusPiece - 1].shapeB);
                                    pieces[index].setMaxLook(tiles[bonusPiece - 1].shapeC);
                                    pieces[index].initBoard(tiles[bonusPiece - 1].pieceTotal, field.getColumns(),
                                            field.getRows(), field.getTileWidth(), field.tileHeightValue());
                                    pieces[index].allocLayers(pieces.length);
                                    pieces[index].allocLayerFlags(pieces.length);
                                }
                                board.allocateOverlay(pieces.length);
                                board.setPieceActive(0, true);
                                return;
                            }
                        } else if (step == 41) {
                            // The board starts at the first tile's start cell and direction. In a
                            // bonus level only pieces[0] receives a start segment, taken from the
                            // field layout with the bonus tile's direction, while every piece gets
                            // the speed and difficulty settings.
                            board.loadSprites(0);
                            byte[] start = tiles[0].start;
                            byte startDir = (byte) tiles[0].startDir;
                            board.setStart(start[0], start[1], startDir);
                            if (gameMode == 1 && hasBonus) {
                                byte[] layout = field.getLayout();
                                byte bonusDir = (byte) tiles[bonusPiece - 1].bonusDir;
                                pieces[0].setStartSegment(layout[0], layout[1], bonusDir);
                                for (int index = 0; index < pieces.length; index++) {
                                    pieces[index].setSpeed(board.getStepValue(), tiles[bonusPiece - 1].speedB);
                                    pieces[index].setLookAhead(tiles[bonusPiece - 1].speedA);
                                    pieces[index].configureDifficulty(tiles[bonusPiece - 1].speedC);
                                    pieces[index].loadSprites(0);
                                }
                            }
                        } else if (step == 42) {
                            // Builds the board and redraws the field from it. In a bonus level
                            // piece 0 is reset, and phase 1 begins, which also releases the field.
                            board.build();
                            field.refreshCell(board, false);
                            if (gameMode == 1) {
                                field.resetFocus();
                            }
                            if (gameMode == 1 && hasBonus) {
                                pieces[0].setIndex(0);
                                pieces[0].setState(0);
                                setBonusPhase(1);
                                return;
                            }
                        } else if (step == 43) {
                            // Mode 1 applies the field layers 1 to 3, while mode 2 applies layer 1
                            // only.
                            if (gameMode == 1) {
                                for (int index = 1; index <= 3; index++) {
                                    field.applyPieces(null, board, index);
                                }
                            } else if (gameMode == 2) {
                                field.applyPieces(null, board, 1);
                                return;
                            }
                        } else if (step == 46) {
                            if (gameMode == 1) {
                                for (int index = 1; index <= 3; index++) {
                                    field.applyPiecesAt((Piece[]) null, board, index, -1, -1);
                                }
                            }
                        } else {
                            // Step 44 copies the current field layer into the board before
                            // updateWanted runs, and step 45 then marks the board ready for play.
                            if (step == 44) {
                                syncBoard();
                                board.updateWanted();
                                return;
                            }
                            if (step == 45) {
                                board.setReady(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets one round without reallocating anything. Slot layouts are rebuilt from tile tags, and
     * the field layers are applied again. Mode 1 rebuilds slots 0 to 2 and resets column 3
     * separately, while mode 2 rebuilds slot 0 only. It does nothing to the field when loading has
     * not created it yet.
     */
    private void resetRound() {
        clearedCount = 0;
        turn = 1;
        if (gameMode == 1) {
            locked = false;
            lineDone = false;
            levelCleared = false;
            if (field != null) {
                field.clearMarks();
                for (int index = 0; index < 3; index++) {
                    rebuildPieceLayout(index);
                }
                field.resetLayers();
                if (hasBonus) {
                    setBonusPhase(1);
                }
                field.resetColumn(3);
                for (int index = 1; index <= 3; index++) {
                    field.applyPieces(null, board, index);
                }
                for (int index = 1; index <= 3; index++) {
                    field.applyPiecesAt((Piece[]) null, board, index, -1, -1);
                }
            }
        } else if (gameMode == 2 && field != null) {
            field.clearMarks();
            rebuildPieceLayout(0);
            for (int index = 1; index <= 3; index++) {
                field.applyPieces(null, board, index);
            }
        }
    }

    /**
     * Copies layer turn - 1 of the field into the board grid, one cell at a time. Any cell with
     * value 14 asks for help option 10. It does not when a help dialog is already queued, and once
     * option 10 is seen selectOption just returns false.
     */
    final void syncBoard() {
        int columns = field.getColumns();
        int rows = field.getRows();
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int value = field.valueAt(turn - 1, column, row);
                board.setGridCell(column, row, value);
                if (nextState != 4 && value == 14) {
                    selectOption(10);
                }
            }
        }
    }

    /**
     * Copies the current field layer into one piece, and only when that piece is active.
     */
    private void updatePiece(int pieceIndex, boolean unused) {
        int columns = field.getColumns();
        int rows = field.getRows();
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int value = field.valueAt(turn - 1, column, row);
                if (pieces[pieceIndex].isActive()) {
                    pieces[pieceIndex].setCellValue(column, row, value);
                }
            }
        }
    }

    /**
     * Copies the current field layer into every active piece. With markSpecial set, each cell of
     * value 14 also becomes a target of those pieces.
     */
    final void updateAllPieces(boolean markSpecial) {
        int columns = field.getColumns();
        int rows = field.getRows();
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int value = field.valueAt(turn - 1, column, row);
                for (int index = 0; index < pieces.length; index++) {
                    if (pieces[index].isActive()) {
                        pieces[index].setCellValue(column, row, value);
                        if (value == 14 && markSpecial) {
                            pieces[index].setTarget(column, row);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a tile's layout tags to its slot. Kind 1 passes the effect count to setRowA, and
     * kind 2 passes the map layer cells to setRowB. Other kinds and null tags are ignored.
     */
    private void applyPieceOps(int tileIndex) {
        if (tiles[tileIndex] != null) {
            TaggedValue[] tags = tiles[tileIndex].tags;
            for (int index = 0; index < tags.length; index++) {
                TaggedValue tag;
                if ((tag = tags[index]) != null) {
                    switch (tag.tag) {
                        case 1: {
                            EffectA effect = (EffectA) tag.value;
                            field.setRowA(tileIndex, effect.count);
                            break;
                        }
                        case 2: {
                            MapLayer layer = (MapLayer) tag.value;
                            field.setRowB(tileIndex, layer.cells);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies a tile's column tags. Kind 0 feeds the effect row to three row setters in a fixed
     * order, B then A then C, and kind 4 feeds the block data to setRowB.
     */
    private void applyColumnEffects(int tileIndex) {
        if (tiles[tileIndex] != null) {
            TaggedValue[] tags = tiles[tileIndex].tags;
            for (int index = 0; index < tags.length; index++) {
                TaggedValue tag;
                if ((tag = tags[index]) != null) {
                    switch (tag.tag) {
                        case 0: {
                            EffectB effect = (EffectB) tag.value;
                            field.setRowB(effect.row, tileIndex);
                            field.setRowA(effect.row, tileIndex);
                            field.setRowC(effect.row, tileIndex);
                            break;
                        }
                        case 4: {
                            EffectC effect = (EffectC) tag.value;
                            field.setRowB(effect.blocks, tileIndex);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Clears the slot's layer first, then re-applies the kind-0 rows of that tile. An index past
     * tiles.length or a null slot is left cleared. Mode 1 also resets that slot's column, row,
     * group and cell data, and both modes release tower slots.
     */
    private void rebuildPieceLayout(int tileIndex) {
        field.assignLayer(tileIndex, null);
        if (tileIndex < tiles.length && tiles[tileIndex] != null) {
            TaggedValue[] tags = tiles[tileIndex].tags;
            for (int index = 0; index < tags.length; index++) {
                TaggedValue tag;
                if ((tag = tags[index]) != null) {
                    switch (tag.tag) {
                        case 0: {
                            EffectB effect = (EffectB) tag.value;
                            field.setRowA(effect.row, tileIndex);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
        if (gameMode == 1) {
            field.resetColumn(tileIndex);
            field.resetRow(tileIndex);
            field.resetGroup(tileIndex);
            field.resetCell(tileIndex);
            field.releaseTowerSlots();
            return;
        }
        if (gameMode == 2) {
            field.releaseTowerSlots();
        }
    }

    /**
     * Places the cells of each kind-3 tag into the slot using the first cell type; a tag with null
     * cells is skipped.
     */
    private void applyRowEffects(int tileIndex) {
        if (tiles[tileIndex] != null) {
            TaggedValue[] tags = tiles[tileIndex].tags;
            for (int index = 0; index < tags.length; index++) {
                TaggedValue tag;
                if ((tag = tags[index]) != null) {
                    switch (tag.tag) {
                        case 3: {
                            Cell[] cells;
                            if ((cells = ((EffectD) tag.value).cells) != null) {
                                field.placeCells(tileIndex, cells, Tables.cellTypes[0]);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs one loading step. Three steps also do screen work before the matching performStep call:
     * step 0 resets round flags and input, step 46 loads HUD sprites, and step 47 allocates the
     * popup ring and HUD offsets. Step 47 needs the field from step 0 and versionLabel from step
     * 46.
     */
    public final void enterState(int step) throws IOException {
        if (step == 0) {
            clearedCount = 0;
            turn = 1;
            transitionTime = 0;
            leftHeld = false;
            rightHeld = false;
            upHeld = false;
            downHeld = false;
            fireHeld = false;
            inputEnabled = true;
            popupHead = 0;
            allIdle = false;
            levelCleared = false;
            locked = false;
            lineDone = false;
            shrinkPending = false;
            stateCode = 0;
        } else if (step == 46) {
            versionLabel = new Sprite(ImageBank.openSheet(65634, true));
            versionLabel.setFrame(0);
            if (gameMode == 1) {
                // The gauge, marker and cursor sprites exist only in mode 1, so code using them
                // must check the mode or test for null.
                iconSprite = new Sprite(ImageBank.openSheet(131157, true));
                gaugeSprite = new Sprite(ImageBank.openSheet(131269, true));
                markerSprite = new Sprite(ImageBank.openSheet(131270, true));
                gaugeSprite.setAnimation(0, 1, false);
                markerSprite.setAnimation(0, 1, false);
                markerSprites = new Sprite[3];
                for (int index = 0; index < markerSprites.length; index++) {
                    markerSprites[index] = new Sprite();
                    // Every combo slot starts showing the gauge. processInput event 16 later
                    // attaches markerSprite to slots as the combo grows, and startGame attaches
                    // the gauge again.
                    gaugeSprite.attachTo(markerSprites[index]);
                }
                cursorSprite = new Sprite(ImageBank.openSheet(131306, true));
                cursorSprite.setAnimation(0, 1, false);
            }
        } else if (step == 47) {
            int tileHeight = field.tileHeightValue();
            popupText = new String();
            popupTexts = new String[8];
            popupOffsets = new int[8];
            popupX = new int[8];
            popupY = new int[8];
            popupHead = 0;
            popupAnimTime = tileHeight;
            for (int index = 0; index < popupTexts.length; index++) {
                popupTexts[index] = new String();
                popupTexts[index] = "";
            }
            // Example: a frame height of 20 and a line height of 10 give 3 + 10 - 5 = 8.
            panelX = 3 + (versionLabel.getFrameHeight() >> 1) - (lineFont.getLineHeight() >> 1);
            if (gameMode == 1) {
                // Places the timer just left of the screen centre. For example, width 240 and a
                // marker width of 30 give 120 - 30 - 1 = 89.
                timerX = (Canvas.getWidth() >> 1) - markerSprite.getFrameWidth() - 1;
                timerY = panelX + (lineFont.getLineHeight() >> 1);
            }
        }
        performStep(step);
    }

    /**
     * Opens the dialog named by nextState, replacing any open one. It then records it as
     * lastState, clears the request to -1, drops latched keys and sets soft keys for the new
     * state. Case 4 shows helpTexts[selectedOption], so refreshLabels must have filled that slot.
     */
    final void applyNextState() {
        switch (nextState) {
            case 0:
                closeDialog();
                break;
            case 1:
                showMessage(currentLabel, false);
                break;
            // Builds the results sheet. Mode 1 shows eleven rows (title, score, level best, bonus,
            // speed). Mode 2 shows nine rows with the per-difficulty best and no bonus.
            case 2: {
                closeDialog();
                fadeProgress = 0;
                dialog = new ItemList();
                if (gameMode == 1) {
                    dialog.setup(1, 11, 3);
                    dialog.setLayout(2);
                    dialog.setItem(0, 1, labelTop, (Image[]) null, 0);
                    dialog.setItem(1, 1, " ", (Image[]) null, 0);
                    dialog.setItem(2, 1, labelScore, (Image[]) null, 0);
                    dialog.setItem(3, 1, new StringBuffer().append(score).append("").toString(), (Image[]) null, 0);
                    dialog.setItem(4, 1, labelBest, (Image[]) null, 0);
                    dialog.setItem(5, 1, new StringBuffer().append(bestScores[level - 1]).append("").toString(),
                            (Image[]) null, 0);
                    dialog.setItem(6, 1, labelBonus, (Image[]) null, 0);
                    dialog.setItem(7, 1, new StringBuffer().append(bonus).append("").toString(), (Image[]) null, 0);
                    dialog.setItem(8, 1, " ", (Image[]) null, 0);
                    // The speed row shows the difficulty's label with a suffix, from 0 for 1x up
                    // to 3 for 4x. Any other difficulty leaves that row unset.
                    switch (Difficulty.current()) {
                        case 0:
                            dialog.setItem(9, 1, new StringBuffer().append(labelSpeed1x).append(" 1x").toString(),
                                    (Image[]) null, 0);
                            break;
                        case 1:
                            dialog.setItem(9, 1, new StringBuffer().append(labelSpeed2x).append(" 2x").toString(),
                                    (Image[]) null, 0);
                            break;
                        case 2:
                            dialog.setItem(9, 1, new StringBuffer().append(labelSpeed3x).append(" 3x").toString(),
                                    (Image[]) null, 0);
                            break;
                        case 3:
                            dialog.setItem(9, 1, new StringBuffer().append(labelSpeed4x).append(" 4x").toString(),
                                    (Image[]) null, 0);
                            break;
                        default:
                            break;
                    }
                    dialog.rowOrder = levelPattern1;
                } else if (gameMode == 2) {
                    dialog.setup(1, 9, 3);
                    dialog.setLayout(2);
                    dialog.setItem(0, 1, labelTop, (Image[]) null, 0);
                    dialog.setItem(1, 1, " ", (Image[]) null, 0);
                    dialog.setItem(2, 1, labelScore, (Image[]) null, 0);
                    dialog.setItem(3, 1, new StringBuffer().append(score).append("").toString(), (Image[]) null, 0);
                    dialog.setItem(4, 1, labelBest, (Image[]) null, 0);
                    dialog.setItem(5, 1,
                            new StringBuffer().append(bestScoresMode2[Difficulty.current()]).append("").toString(),
                            (Image[]) null, 0);
                    dialog.setItem(6, 1, " ", (Image[]) null, 0);
                    switch (Difficulty.current()) {
                        case 0:
                            dialog.setItem(7, 1, new StringBuffer().append(labelSpeed1x).append(" 1x").toString(),
                                    (Image[]) null, 0);
                            break;
                        case 1:
                            dialog.setItem(7, 1, new StringBuffer().append(labelSpeed2x).append(" 2x").toString(),
                                    (Image[]) null, 0);
                            break;
                        case 2:
                            dialog.setItem(7, 1, new StringBuffer().append(labelSpeed3x).append(" 3x").toString(),
                                    (Image[]) null, 0);
                            break;
                        case 3:
                            dialog.setItem(7, 1, new StringBuffer().append(labelSpeed4x).append(" 4x").toString(),
                                    (Image[]) null, 0);
                            break;
                        default:
                            break;
                    }
                    dialog.rowOrder = levelPattern2;
                }
                int width = Canvas.getWidth();
                int height = Canvas.getHeight();
                // The box is 80 percent of the screen width and at most three quarters of the
                // height above the soft keys, centred in that area. Because shift binds looser
                // than minus, for example height 320, soft keys 20 and box 150 give a top of (320
                // - 20 - 150) >> 1 = 75.
                int boxWidth = (width << 3) / 10;
                int maxHeight = (height - Canvas.getSoftkeyHeight()) * 3 / 4;
                int boxHeight = dialog.measure(boxWidth, maxHeight);
                int left = width - boxWidth >> 1;
                int top = height - Canvas.getSoftkeyHeight() - boxHeight >> 1;
                dialog.setBounds(left, top, boxWidth, boxHeight);
                Screen.display.refresh();
                // Play input stays off while the sheet is open; closeDialog turns it back on.
                setInputEnabled(false);
                if (cursorSprite != null) {
                    cursorSprite.setFrame(0);
                }
                break;
            }
            case 3:
                showMessage(labelGameOver, false);
                break;
            case 4: {
                int option = selectedOption;
                showMessage(helpTexts[option], false);
                break;
            }
            case 5:
                showMessage(labelLevelClear, true);
                break;
            default:
                break;
        }
        lastState = nextState;
        nextState = -1;
        clearPendingAction();
        updateLeftSoftKey();
    }

    /**
     * Records a new best score. In mode 1 the improvement is also added to bonus: for example, a
     * best of 1200 and a score of 1500 add 300 to bonus and store 1500. Mode 2 keeps one best per
     * difficulty and never changes bonus. A score equal to the best changes nothing.
     */
    final void finishLevel() {
        if (gameMode == 1) {
            if (score > bestScores[level - 1]) {
                int gain = score - bestScores[level - 1];
                bonus += gain;
                bestScores[level - 1] = score;
                return;
            }
        } else if (gameMode == 2) {
            int difficulty = Difficulty.current();
            if (score > bestScoresMode2[difficulty]) {
                bestScoresMode2[difficulty] = score;
            }
        }
    }

    /**
     * Advances the open dialog each frame and acts on its result. It returns 0 when nothing
     * happens. It returns 7 when the mode-1 results or level-clear dialog closes, 8 when quit is
     * chosen after game over in mode 1, and 9 when a mode-2 results or game-over dialog ends.
     */
    public final int updateOverlay(int elapsed) {
        if (dialog != null) {
            if (lastState == 2 && cursorSprite != null) {
                cursorSprite.advance(elapsed);
            }
            int previous = fadeProgress;
            fadeProgress += elapsed;
            // A fire press makes the animation jump straight to fully open.
            if ((keyFlags & 0x10) != 0) {
                fadeProgress = 1000;
                if (fireHeld) {
                    leftHeld = false;
                    keyFlags &= ~0x10;
                }
            }
            if (fadeProgress >= 1000) {
                fadeProgress = 1000;
                // Soft keys are rebuilt only on the frame where the animation reaches 1000,
                // because updateLeftSoftKey writes dialog commands only at full size.
                if (previous < 1000) {
                    updateLeftSoftKey();
                }
                int[] result;
                // A result whose first value is 0 means a command was chosen. The second value is
                // compared with 2 and 7, the same values updateLeftSoftKey gives the game-over
                // dialog.
                if ((result = dialog.update(elapsed)) != null && result[0] == 0) {
                    if (lastState == 1) {
                        nextState = 0;
                        closeDialog();
                    } else if (lastState == 2) {
                        closeDialog();
                        if (gameMode == 1) {
                            if (hardMode) {
                                endSignal = true;
                            }
                            // In mode 1, the results dialog ends the screen with code 7 unless
                            // this is level 16 and the host is not finished. In that case the
                            // level-clear dialog is queued, and it returns 7 when dismissed.
                            if (host.isFinished() || level != 16) {
                                return 7;
                            }
                            nextState = 5;
                        } else if (gameMode == 2) {
                            return 9;
                        }
                    } else if (lastState == 3) {
                        closeDialog();
                        // After game over, choosing 2 restarts: a full restart in mode 1, a round
                        // restart in mode 2.
                        if (result[1] == 2) {
                            if (gameMode == 1) {
                                startGame();
                            } else if (gameMode == 2) {
                                restartRound();
                            }
                        } else if (result[1] == 7) {
                            if (gameMode == 1) {
                                return 8;
                            }
                            if (gameMode == 2) {
                                return 9;
                            }
                        }
                    } else if (lastState == 4) {
                        // A help text is marked as seen and saved before closing, so it never
                        // shows again. Option 0 ends the tutorial path. Otherwise play resumes, or
                        // the game-over dialog follows when the board is dead.
                        optionStates[selectedOption] = 1;
                        host.saveGame();
                        closeDialog();
                        if (selectedOption == 0) {
                            lastState = -1;
                            updateRightSoftKey();
                            host.clearTutorialFlag();
                        } else if (board.isDead()) {
                            nextState = 3;
                        } else {
                            nextState = 0;
                        }
                    } else if (lastState == 5) {
                        closeDialog();
                        return 7;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Returns its argument so callers can build the "+points" popup from it.
     */
    final int addScore(int points) {
        score += points;
        return points;
    }

    /**
     * Multiplies the score by difficulty plus one: for example, difficulty 2 turns 700 into 2100.
     * An unknown difficulty keeps factor 1.
     */
    final void recordScore() {
        int factor = 1;
        switch (Difficulty.current()) {
            case 0:
                factor = 1;
                break;
            case 1:
                factor = 2;
                break;
            case 2:
                factor = 3;
                break;
            case 3:
                factor = 4;
                break;
            default:
                break;
        }
        score = factor * score;
    }

    /**
     * Fully restarts a mode-1 level on the loaded objects. The board is rebuilt from the first
     * tile's start before resetRound re-applies the field layers. syncBoard then runs so the board
     * sees the fresh layer. In a bonus level only piece 0 stays active, and phase 1 begins. It
     * ends by queueing the opening message.
     */
    final void startGame() {
        stateCode = 0;
        bonusReady = false;
        locked = false;
        turn = 1;
        transitionTime = 0;
        clearedCount = 0;
        score = 0;
        comboCount = 0;
        if (markerSprites != null) {
            for (int index = 0; index < markerSprites.length; index++) {
                if (markerSprites[index] != null) {
                    gaugeSprite.attachTo(markerSprites[index]);
                }
            }
        }
        Tile first = tiles[0];
        byte[] start = first.start;
        byte startDir = (byte) tiles[0].startDir;
        board.setStart(start[0], start[1], startDir);
        board.build();
        resetRound();
        syncBoard();
        board.setReady(true);
        if (hasBonus) {
            for (int index = 0; index < pieces.length; index++) {
                if (index == 0) {
                    board.setPieceActive(index, true);
                } else {
                    board.setPieceActive(index, false);
                }
                board.clearOverlay(index);
            }
            setBonusPhase(1);
            for (int index = 1; index < pieces.length; index++) {
                pieces[index].setActive(false);
            }
            updateAllPieces(false);
        }
        currentLabel = labelDefault;
        challengeMode = false;
        hardMode = false;
        endSignal = false;
        shrinkPending = false;
        nextState = 1;
    }

    /**
     * Restarts a mode-2 round. The difficulty is re-applied before the board is rebuilt, the score
     * is reset, and the opening message is queued; combo and mode flags are left as they were.
     */
    final void restartRound() {
        stateCode = 0;
        score = 0;
        board.setDifficulty(Difficulty.current());
        board.build();
        resetRound();
        syncBoard();
        board.setReady(true);
        nextState = 1;
    }

    /**
     * Moves bonus play to a phase. Phases 1 to 5 change pieces[0], so they need bonus pieces to
     * exist, and callers check hasBonus first. Phase 5 restores state 6 if the piece was in it,
     * otherwise sets state 3, and draws a new pieceTimer with bounds 1000 and 4000. Phase 6 locks
     * the board only when bonusReady is set. Every phase, even an unknown one, is stored in
     * actionCode and restarts the 500 phase timer.
     */
    final void setBonusPhase(int state) {
        switch (state) {
            case 1:
                locked = false;
                pieces[0].setState(0);
                field.releaseAll();
                field.setTileHeight();
                break;
            case 2:
                board.setState(0);
                pieces[0].commit(board);
                updatePiece(0, false);
                break;
            case 3:
                pieces[0].setState(2);
                break;
            case 4:
                pieces[0].setState(1);
                break;
            case 5: {
                int type = pieces[0].getPreviousState();
                if (type == 6) {
                    pieces[0].setState(6);
                } else {
                    pieces[0].setState(3);
                }
                board.setState(1);
                pieceTimer = RandomUtil.randomRange(1000, 4000);
                break;
            }
            case 6:
                if (bonusReady) {
                    locked = true;
                    field.setPieceMode(false);
                }
                break;
            default:
                break;
        }
        actionCode = state;
        phaseTimer = 500;
    }

    /**
     * For each active piece whose advance on the group returns true, it attaches that piece to the
     * board and has every other active piece link to it.
     */
    final void collectPieces(int group) {
        for (int index = 0; index < pieces.length; index++) {
            if (pieces[index].isActive() && pieces[index].advance(group)) {
                board.attachPiece(index, pieces[index]);
                linkAll(index);
            }
        }
    }

    /**
     * Mirrors each piece's active flag onto the board. When no piece is active, it tries to open
     * the gate with the pieces and moves to phase 6.
     */
    final void refreshPieces() {
        allIdle = true;
        for (int index = 0; index < pieces.length; index++) {
            if (pieces[index].isActive()) {
                board.setPieceActive(index, true);
                allIdle = false;
            } else {
                board.setPieceActive(index, false);
            }
        }
        if (allIdle) {
            field.tryOpenGate(pieces);
            setBonusPhase(6);
        }
    }

    /**
     * Takes the cell one step ahead of the cursor: direction 0 decreases y, 1 increases y, 2
     * increases x and 3 decreases x. For example, (4,5) facing 2 gives (5,5). The board and, in a
     * bonus turn, the pieces are re-synced only when the field accepts a frame there.
     */
    private void moveCursor() {
        CursorPos pos;
        int x = (pos = board.getCursor()).x;
        int y = pos.y;
        switch (pos.dir) {
            case 0:
                y--;
                break;
            case 1:
                y++;
                break;
            case 2:
                x++;
                break;
            case 3:
                x--;
                break;
            default:
                break;
        }
        if (field.placeFrame(x, y)) {
            syncBoard();
            if (hasBonus && turn == bonusPiece) {
                updateAllPieces(false);
            }
        }
    }

    /**
     * Handles one board frame. It first polls the board's step-done, life-lost and blocked
     * signals, then acts on the board event if one was passed (-1 means none). withPieces is true
     * only on the bonus tile's turn; then the pieces are re-synced with the board after each field
     * change.
     */
    final void processInput(int event) {
        boolean dropping = board.consumeStepDone();
        boolean withPieces = hasBonus && turn == bonusPiece;
        if (dropping) {
            stateCode = 2;
            // The tail check runs only for a calm board longer than three cells: not dying or
            // growing, sub-state not 3, and no pending hits.
            if (!board.isDying() && !board.isGrowing() && board.getSubState() != 3 && board.getHitCount() == 0
                    && board.getLength() > 3) {
                CursorPos target;
                int x = (target = board.getTailSegment()).x;
                int y = target.y;
                // Example: when the length exceeds the segment count, a tail at (6,2) facing 2 is
                // checked at (5,2).
                if (board.getLength() > board.getSegmentCount()) {
                    // step back against the target direction
                    switch (target.dir) {
                        case 0:
                            y++;
                            break;
                        case 1:
                            y--;
                            break;
                        case 2:
                            x--;
                            break;
                        case 3:
                            x++;
                            break;
                        default:
                            break;
                    }
                }
                CursorPos current;
                if (((current = board.getCursor()).x != x || current.y != y) && field.canPlaceTower(x, y)) {
                    syncBoard();
                    // The penalty applies outside bonus play or in phase 1, when not in power mode
                    // and the field has dirty cells. It takes one life and 1000 points with a
                    // floor of 0, so a score of 600 becomes 0, and it locks the board. No penalty
                    // is taken when no lives remain.
                    if ((!hasBonus || hasBonus && actionCode == 1) && !board.isPowerMode() && field.hasDirtyCells()) {
                        if (board.getLives() > 0) {
                            CursorPos last = board.getCursor();
                            board.loseLife();
                            board.setLocked(true);
                            score -= 1000;
                            if (score < 0) {
                                score = 0;
                            }
                            popupText = "-1000";
                            addPopup(last.x, last.y);
                        }
                    }
                    if (withPieces) {
                        updateAllPieces(false);
                    }
                }
            }
            // The board is frozen after every completed step, whether or not the tail check ran.
            board.setFrozen(true);
            if (withPieces) {
                updatePieceFinish();
            }
        }
        if (board.consumeLifeLost()) {
            CursorPos pos = board.getCursor();
            field.consumeCell(pos.x, pos.y);
        }
        if (board.consumeBlocked()) {
            moveCursor();
        }
        if (event != -1) {
            switch (event) {
                case 5: {
                    CursorPos pos = board.getCursor();
                    int cleared;
                    if (withPieces) {
                        cleared = field.scoreCell(pieces, board, pos.x, pos.y);
                    } else {
                        cleared = field.scoreCell(null, board, pos.x, pos.y);
                    }
                    // Clearing 1 cell scores 50 and clearing 3 scores 100. Any other count scores
                    // 0 but still shows "+0". The board grows by the number of cells cleared.
                    if (cleared > 0) {
                        int points = 0;
                        clearedCount += cleared;
                        if (cleared == 1) {
                            points = addScore(50);
                        } else if (cleared == 3) {
                            points = addScore(100);
                        }
                        popupText = new StringBuffer().append("+").append(points).toString();
                        addPopup(pos.x, pos.y);
                        board.growLength(cleared);
                        // Reaching targetCount sets bonusReady. The board locks at once only
                        // outside bonus play or in phase 6. Otherwise setBonusPhase(6) locks it
                        // later.
                        if (gameMode == 1 && !locked && board.getLength() >= targetCount) {
                            bonusReady = true;
                            if (!hasBonus || hasBonus && actionCode == 6) {
                                locked = true;
                                field.setPieceMode(false);
                            }
                        }
                        if (gameMode == 1 && board.getLength() >= targetCount) {
                            bonusReady = true;
                        }
                        if (locked) {
                            selectOption(7);
                        }
                        syncBoard();
                        if (withPieces) {
                            updateAllPieces(false);
                        }
                        stateCode = 4;
                    }
                    // In phase 5 the board pushes its state into the pieces as well as the field;
                    // otherwise only into the field.
                    if (withPieces && actionCode == 5) {
                        board.applyToPieces(field, pieces);
                        return;
                    }
                    board.applyTo(field);
                    return;
                }
                case 6: {
                    CursorPos pos = board.getCursor();
                    int cleared;
                    if (withPieces) {
                        cleared = field.scoreCellFlag(pieces, board, false, pos.x, pos.y);
                    } else {
                        cleared = field.scoreCellFlag(null, board, false, pos.x, pos.y);
                    }
                    if (cleared > 0) {
                        // The multiplier popup ("2x") is added before the points popup. Points are
                        // the cleared count times the multiplier, so 4 cells at 2x give "+8".
                        selectOption(8);
                        if (board.hasMultiplier()) {
                            popupText = new StringBuffer().append(board.getMultiplier()).append("x").toString();
                            addPopup(pos.x, pos.y);
                            stateCode = 6;
                        } else {
                            stateCode = 5;
                        }
                        int points = addScore(cleared * board.getMultiplier());
                        popupText = new StringBuffer().append("+").append(points).toString();
                        addPopup(pos.x, pos.y);
                        syncBoard();
                        if (withPieces) {
                            updateAllPieces(false);
                        }
                    }
                    if (withPieces && actionCode == 5) {
                        board.applyToPieces(field, pieces);
                        return;
                    }
                    board.applyTo(field);
                    return;
                }
                // Fills the cell under the cursor and re-syncs. No score is given.
                case 7: {
                    CursorPos pos = board.getCursor();
                    field.fillCell(pos.x, pos.y);
                    syncBoard();
                    if (withPieces) {
                        updateAllPieces(false);
                    }
                    stateCode = 5;
                    return;
                }
                case 11: {
                    CursorPos pos;
                    int x = (pos = board.getCursor()).x;
                    int y = pos.y;
                    int[] focus;
                    // A turn happens only when the focus cell matches the board kind. Kind 2 turns
                    // when the focus lies at a smaller x than the cursor, and kind 3 turns
                    // otherwise. A turn starts a 1500 ms transition with input off.
                    if ((focus = field.selectFocusCell(x, y)) != null) {
                        boolean turned = false;
                        if (x > focus[0]) {
                            if (board.getKind() == 2) {
                                turned = true;
                                board.setState(5);
                            }
                        } else if (board.getKind() == 3) {
                            turned = true;
                            board.setState(4);
                        }
                        if (turned) {
                            board.clearMarks();
                            board.setSpawnPos(focus);
                            transitionTime = 1500;
                            lockTimer = 1500;
                            field.resetFocus();
                            stateCode = 7;
                            setInputEnabled(false);
                            // In a bonus turn the board is unlocked again while pieces are still
                            // active.
                            if (!allIdle && hasBonus && targetPiece == bonusPiece) {
                                board.setLocked(false);
                                return;
                            }
                        }
                    }
                    break;
                }
                case 12:
                    // The finishing run is allowed only once the board is locked. Its duration is
                    // the length times the step value, for example 12 times 150 = 1800. It awards
                    // 200 points unless hard mode is on.
                    if (locked) {
                        board.clearMarks();
                        board.activateBonus();
                        board.setState(3);
                        board.setState(1, true);
                        board.settle();
                        if (board.isAtExit()) {
                            field.placeTarget(board);
                        }
                        transitionTime = board.getLength() * board.getStepValue();
                        lineDone = true;
                        CursorPos pos = board.getCursor();
                        lastX = pos.x;
                        lastY = pos.y;
                        if (lineDone && !hardMode) {
                            int points = addScore(200);
                            popupText = new StringBuffer().append("+").append(points).toString();
                            addPopup(lastX, lastY);
                        }
                    }
                    break;
                case 14: {
                    CursorPos pos = board.getCursor();
                    // A spawn locks the board and, in a bonus turn, moves every active piece not
                    // in state 6 to state 3. Whether or not the spawn was placed, the board is
                    // then pushed to the field, hidden, and the cursor advanced.
                    if (field.placeSpawn(pos.x, pos.y)) {
                        board.setLocked(true);
                        syncBoard();
                        if (withPieces) {
                            updateAllPieces(false);
                            for (int index = 0; index < pieces.length; index++) {
                                if (pieces[index].isActive()) {
                                    int pieceState = pieces[index].getState();
                                    if (pieceState != 6) {
                                        pieces[index].setState(3);
                                    }
                                }
                            }
                        }
                        stateCode = 1;
                    }
                    if (withPieces && actionCode == 5) {
                        board.applyToPieces(field, pieces);
                    } else {
                        board.applyTo(field);
                    }
                    board.setVisible(false);
                    moveCursor();
                    return;
                }
                case 15: {
                    // When no focus cell is found, the board freezes instead.
                    if (field.tryFocusCell(board)) {
                        board.clearMarks();
                        board.setState(3);
                        board.setState(1, false);
                        board.settle();
                        if (board.isAtExit()) {
                            field.placeTarget(board);
                        } else if (board.isFinished()) {
                            // A finished board is rewarded from the field cell counts by turn:
                            // turn 1 uses counts[0], turn 2 uses counts[1] or counts[2] by variant
                            // 2 or 3, and turn 3 uses counts[3]. Any other case gives 0.
                            int reward = 0;
                            int[] counts = field.getCellCounts();
                            switch (turn) {
                                case 1:
                                    reward = counts[0];
                                    break;
                                case 2:
                                    if (board.getVariant() == 2) {
                                        reward = counts[1];
                                        break;
                                    }
                                    if (board.getVariant() == 3) {
                                        reward = counts[2];
                                    }
                                    break;
                                case 3:
                                    reward = counts[3];
                                    break;
                                default:
                                    break;
                            }
                            board.setScore(reward);
                        }
                        transitionTime = board.getLength() * board.getStepValue();
                        return;
                    }
                    board.setFrozen(true);
                    stateCode = 2;
                    return;
                }
                case 16: {
                    CursorPos pos = board.getCursor();
                    // Each cleared block cell asks for help option 9 and lights one more marker,
                    // up to three.
                    if (field.clearBlockCell(pos.x, pos.y)) {
                        selectOption(9);
                        if (comboCount < 3) {
                            comboCount++;
                            markerSprite.attachTo(markerSprites[comboCount - 1]);
                        }
                        syncBoard();
                        if (withPieces) {
                            updateAllPieces(false);
                        }
                        stateCode = 4;
                        return;
                    }
                    break;
                }
                case 18:
                    // Acts only on the bonus turn, for the piece the board targets. A piece in
                    // bonus mode undoes its move. In power mode, when the cursor is not on the
                    // piece, the move is handed to another inactive piece. If no inactive piece
                    // exists, only the board-to-pieces update runs. When the cursor is on the
                    // piece, it is hit and the death cell is cleared.
                    if (withPieces) {
                        int selected = board.getTargetIndex();
                        CursorPos pos = board.getCursor();
                        if (pieces[selected].isBonusMode()) {
                            pieces[selected].undoMove(pos.x, pos.y);
                        } else if (board.isPowerMode()) {
                            stateCode = 3;
                            Cursor current = pieces[selected].getPosition();
                            if (pos.x != current.xPos || pos.y != current.yPos) {
                                int index = 0;
                                while (true) {
                                    if (index >= pieces.length) {
                                        board.applyToPieces(field, pieces);
                                        return;
                                    }
                                    // hand the move over to the first free piece
                                    if (!pieces[index].isActive() && index != selected) {
                                        pieces[index].setPathBuffer(pieces[selected].buildPath(pos.x, pos.y));
                                        field.clearDeathCell(pos.x, pos.y);
                                        pieces[selected].commit(board);
                                        // The new piece is set up only when it accepts the handed
                                        // path at the donor's elapsed time. It is then activated,
                                        // synced, given a move, and linked both ways with every
                                        // other active piece.
                                        if (pieces[index].loadPath(pieces[selected].getElapsed())) {
                                            pieces[index].setIndex(index);
                                            pieces[index].setActive(true);
                                            pieces[index].setState(3);
                                            pieces[index].commit(board);
                                            updatePiece(index, false);
                                            pieces[index].computeCandidates();
                                            pieces[index].chooseMove(board, field, true);
                                            pieces[index].resolveCollision(board);
                                            for (int other = 0; other < pieces.length; other++) {
                                                if (pieces[other].isActive() && other != index) {
                                                    pieces[index].linkTo(pieces[other], other);
                                                }
                                            }
                                            linkAll(index);
                                            for (int other = 0; other < pieces.length; other++) {
                                                if (other != index) {
                                                    if (pieces[other].isActive()) {
                                                        pieces[index].setLink(other, true);
                                                    } else {
                                                        pieces[index].setLink(other, false);
                                                    }
                                                }
                                            }
                                            setLinked(index, true);
                                            board.setPieceActive(index, true);
                                            board.attachPiece(index, pieces[index]);
                                        }
                                        board.applyToPieces(field, pieces);
                                        return;
                                    }
                                    index++;
                                }
                            }
                            pieces[selected].onHit();
                            field.clearDeathCell(pos.x, pos.y);
                        }
                        board.applyToPieces(field, pieces);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Commits every active piece to the board. processInput calls it after a frozen step in a
     * bonus turn.
     */
    final void updatePieceFinish() {
        for (int index = 0; index < pieces.length; index++) {
            if (pieces[index].isActive()) {
                pieces[index].commit(board);
            }
        }
    }

    /**
     * Handles one piece's frame on the given board. It first polls the piece's freeze-start and
     * turn-request signals, then acts on the piece's event. On freeze start the piece is hit and,
     * unless in bonus mode, picks a new move before reattaching. A turn request places a frame one
     * cell ahead, using the same direction steps as moveCursor.
     */
    final void updatePieceState(Board targetBoard, int pieceIndex, int event) {
        if (pieces[pieceIndex].consumeFreezeStart()) {
            stateCode = 2;
            pieces[pieceIndex].onHit();
            if (!pieces[pieceIndex].isBonusMode()) {
                pieces[pieceIndex].chooseMove(targetBoard, field, true);
            }
            targetBoard.attachPiece(pieceIndex, pieces[pieceIndex]);
        }
        if (pieces[pieceIndex].consumeTurnRequest()) {
            Cursor pos;
            int x = (pos = pieces[pieceIndex].getPosition()).xPos;
            int y = pos.yPos;
            switch (pos.index) {
                case 0:
                    y--;
                    break;
                case 1:
                    y++;
                    break;
                case 2:
                    x++;
                    break;
                case 3:
                    x--;
                    break;
                default:
                    break;
            }
            if (field.placeFrame(x, y)) {
                syncBoard();
                updateAllPieces(false);
            }
        }
        // Only events 5, 6 and 14 reach resolveCollision at the end. Event 17 and unknown events
        // return before it.
        if (event != -1) {
            switch (event) {
                case 5: {
                    stateCode = 4;
                    Cursor pos = pieces[pieceIndex].getPosition();
                    field.scoreCell(pieces, targetBoard, pos.xPos, pos.yPos);
                    updateAllPieces(false);
                    syncBoard();
                    break;
                }
                case 6: {
                    stateCode = 5;
                    Cursor pos = pieces[pieceIndex].getPosition();
                    field.scoreCellFlag(pieces, targetBoard, true, pos.xPos, pos.yPos);
                    updateAllPieces(false);
                    syncBoard();
                    break;
                }
                case 14: {
                    Cursor pos = pieces[pieceIndex].getPosition();
                    // A spawn under the piece puts it into power mode and state 5, and moves every
                    // other active piece not in state 6 to state 3.
                    if (field.placeSpawn(pos.xPos, pos.yPos)) {
                        pieces[pieceIndex].enterPowerMode();
                        pieces[pieceIndex].setState(5);
                        updateAllPieces(false);
                        syncBoard();
                        for (int index = 0; index < pieces.length; index++) {
                            if (pieces[index].isActive() && index != pieceIndex) {
                                int pieceState = pieces[index].getState();
                                if (pieceState != 6) {
                                    pieces[index].setState(3);
                                }
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    Cursor pos = pieces[pieceIndex].getPosition();
                    // A dying board shrinks and nothing else happens. Otherwise a powered piece
                    // trims the board back to its cell and clears that death cell.
                    if (targetBoard.isDying()) {
                        targetBoard.shrinkOnDying();
                        return;
                    }
                    if (pieces[pieceIndex].isPowered()) {
                        stateCode = 3;
                        targetBoard.trimUntilCell(pos.xPos, pos.yPos);
                        field.clearDeathCell(pos.xPos, pos.yPos);
                        updatePieceFinish();
                        return;
                    }
                    return;
                }
                default:
                    return;
            }
            pieces[pieceIndex].resolveCollision(targetBoard);
        }
    }

    /**
     * Makes every other active piece link to the given piece.
     */
    final void linkAll(int pieceIndex) {
        for (int index = 0; index < pieces.length; index++) {
            if (pieces[index].isActive() && index != pieceIndex) {
                pieces[index].linkTo(pieces[pieceIndex], pieceIndex);
            }
        }
    }

    /**
     * Makes every other active piece clear its layer for the given piece.
     */
    final void unlinkAll(int pieceIndex) {
        for (int index = 0; index < pieces.length; index++) {
            if (pieces[index].isActive() && index != pieceIndex) {
                pieces[index].clearLayer(pieceIndex);
            }
        }
    }

    /**
     * Sets every other active piece's link flag for the given piece. processInput uses it after
     * activating a handed-over piece.
     */
    final void setLinked(int pieceIndex, boolean linked) {
        for (int index = 0; index < pieces.length; index++) {
            if (pieces[index].isActive() && index != pieceIndex) {
                pieces[index].setLink(pieceIndex, linked);
            }
        }
    }

    /**
     * Draws the open dialog, scaled by fadeProgress. The results box grows from the centre of its
     * own bounds and then shows the cursor sprite at the bottom centre. Other boxes grow from the
     * screen centre. Example: a width of 200 at progress 500 draws a box 100 wide. Content is
     * painted only at full size.
     */
    public final void paintOverlay(Graphics g) {
        if (dialog != null) {
            int width = Canvas.getWidth();
            int height = Canvas.getHeight();
            if (lastState == 2) {
                int boxWidth = dialog.width * fadeProgress / 1000;
                int boxHeight = dialog.height * fadeProgress / 1000;
                drawBorderedBox(dialog.x + (dialog.width >> 1) - (boxWidth >> 1),
                        dialog.y + (dialog.height >> 1) - (boxHeight >> 1), boxWidth, boxHeight);
                if (fadeProgress == 1000) {
                    dialog.paint(g);
                }
                if (cursorSprite != null) {
                    cursorSprite.draw(g, width >> 1, height);
                    return;
                }
            } else {
                int boxWidth = dialog.width * fadeProgress / 1000;
                int boxHeight = dialog.height * fadeProgress / 1000;
                int left = width - boxWidth >> 1;
                int top = height - boxHeight >> 1;
                drawBorderedBox(left, top, boxWidth, boxHeight);
                if (fadeProgress == 1000) {
                    dialog.paintAt(g, left, top);
                }
            }
        }
    }

    /**
     * Stores popupText at the ring head with zero rise and wraps after eight. When all eight slots
     * are used, the oldest is overwritten; for example, head 7 writes slot 7 and returns to 0.
     */
    final void addPopup(int x, int y) {
        popupTexts[popupHead] = popupText;
        popupOffsets[popupHead] = 0;
        popupX[popupHead] = x;
        popupY[popupHead] = y;
        popupHead++;
        if (popupHead == popupTexts.length) {
            popupHead = 0;
        }
    }

    /**
     * Converts popup grid cells to pixels. The grid is centred on screen, and x is offset to the
     * tile centre. Example: a 240-wide canvas with 10 columns of 20 gives (240 - 200) >> 1 + 10 =
     * 30, so column 3 is drawn at x 90.
     */
    final void drawPopups(Graphics g) {
        int originX = (Canvas.getWidth() - field.getColumns() * field.getTileWidth() >> 1)
                + (field.getTileWidth() >> 1);
        int originY = Canvas.getHeight() - field.getRows() * field.tileHeightValue() >> 1;
        for (int index = 0; index < popupTexts.length; index++) {
            if (popupTexts[index] != "") {
                int x = popupX[index] * field.getTileWidth() + originX;
                int y = popupY[index] * field.tileHeightValue() + originY
                        - popupAnimTime * popupOffsets[index] / 400;
                // multiplier texts such as "2x" use the line font
                if (popupTexts[index].charAt(1) == 'x') {
                    lineFont.drawString(g, popupTexts[index], x, y, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    textFont.drawString(g, popupTexts[index], x, y, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Draws the static spinnerSprite at screen centre; it must be set before this is called.
     */
    public static void drawLogo(Graphics g) {
        spinnerSprite.draw(g, Canvas.getWidth() >> 1, Canvas.getHeight() >> 1);
    }

    /**
     * Opens a one-item message box. It is 90 percent of the screen width, and its height is capped
     * at 70 percent of the screen height minus two soft-key heights. For example, 320 high with
     * 20-pixel soft keys gives a cap of 196. Play input is turned off while the box is open.
     */
    private void showMessage(String text, boolean wide) {
        closeDialog();
        fadeProgress = 0;
        dialog = new ItemList();
        dialog.setup(1, 1, 3);
        dialog.setLayout(2);
        dialog.setItemSprite(0, 1, text, (Sprite) null, 0);
        int available = Canvas.getHeight() - (Canvas.getSoftkeyHeight() << 1);
        int boxWidth = Canvas.getWidth() * 9 / 10;
        if (wide) {
            boxWidth = Canvas.getWidth() * 9 / 10;
        }
        int maxHeight = available * 7 / 10;
        int boxHeight = dialog.measure(boxWidth, maxHeight);
        dialog.setSize(boxWidth, boxHeight, false);
        Screen.display.refresh();
        if (inputEnabled) {
            setInputEnabled(false);
        }
    }

    /**
     * Releases the dialog and turns play input back on. When there is no dialog it does nothing.
     */
    private void closeDialog() {
        if (dialog != null) {
            dialog.release();
            dialog = null;
            if (!inputEnabled) {
                setInputEnabled(true);
            }
        }
    }

    private void drawBorderedBox(int x, int y, int width, int height) {
        Painter painter = Canvas.getPainter();
        // vertical gradient background
        for (int line = 0; line < height; line++) {
            painter.setColor((229 - line * 33 / height << 16) + (124 - line * 28 / height << 8));
            painter.fillRect(x, y + line, width, 1);
        }
        int clipX = painter.getClipX();
        int clipY = painter.getClipY();
        int clipWidth = painter.getClipWidth();
        int clipHeight = painter.getClipHeight();
        int halfWidth = cellSprite.getFrameWidth() >> 1;
        int halfHeight = cellSprite.getFrameHeight() >> 1;
        // Each edge is tiled inside a clip strip half a frame thick just outside the box, so tiles
        // never cover the inside. The top edge is drawn first, then the right, bottom and left.
        painter.setClip(x, y - halfHeight, width, halfHeight);
        cellSprite.setFrameIndex(1);
        for (int offset = halfWidth; offset < width; offset += halfWidth) {
            cellSprite.draw(x + offset, y);
        }
        painter.setClip(x + width, y, halfWidth, height);
        cellSprite.setFrameIndex(3);
        for (int offset = halfHeight; offset < height; offset += halfHeight) {
            cellSprite.draw(x + width, y + offset);
        }
        painter.setClip(x, y + height, width, halfHeight);
        cellSprite.setFrameIndex(5);
        for (int offset = 0; offset < width; offset += halfWidth) {
            cellSprite.draw(x + offset, y + height);
        }
        painter.setClip(x - halfWidth, y, halfWidth, height);
        cellSprite.setFrameIndex(7);
        for (int offset = 0; offset < height; offset += halfHeight) {
            cellSprite.draw(x, y + offset);
        }
        // The corners are drawn after the old clip is restored, so they are not cut by the edge
        // strips.
        painter.setClip(clipX, clipY, clipWidth, clipHeight);
        cellSprite.setFrameIndex(0);
        cellSprite.draw(x, y);
        cellSprite.setFrameIndex(2);
        cellSprite.draw(x + width, y);
        cellSprite.setFrameIndex(4);
        cellSprite.draw(x + width, y + height);
        cellSprite.setFrameIndex(6);
        cellSprite.draw(x, y + height);
    }

    /**
     * Enabling only sets the flag. Disabling also drops every held flag, but leaves keyFlags bits
     * as they are.
     */
    final void setInputEnabled(boolean enabled) {
        if (enabled) {
            inputEnabled = true;
            return;
        }
        leftHeld = false;
        rightHeld = false;
        upHeld = false;
        downHeld = false;
        fireHeld = false;
        inputEnabled = false;
    }

    /**
     * Handles a key event. Type 0 is a press, 1 a release, and 3 stores the raw key code. While a
     * dialog is fully open it receives every key instead. Direction and fire keys are mapped to
     * keyFlags bits only while input is enabled.
     */
    public final void handleInput(int keyCode, int type) {
        if (dialog != null && fadeProgress == 1000) {
            dialog.handleKey(keyCode, type);
            return;
        }
        int key = Canvas.translateKey(keyCode);
        if (inputEnabled) {
            if (type == 0) {
                switch (key) {
                    case 50:
                        keyFlags |= 4;
                        leftHeld = true;
                        break;
                    case 52:
                        keyFlags |= 1;
                        upHeld = true;
                        break;
                    case 53:
                        keyFlags |= 0x10;
                        fireHeld = true;
                        break;
                    case 54:
                        keyFlags |= 2;
                        downHeld = true;
                        break;
                    case 56:
                        keyFlags |= 8;
                        rightHeld = true;
                        break;
                    default:
                        break;
                }
            } else if (type == 1) {
                switch (key) {
                    case 50:
                        if (!leftHeld) {
                            keyFlags &= ~4;
                        }
                        break;
                    case 52:
                        if (!upHeld) {
                            keyFlags &= ~1;
                        }
                        break;
                    case 53:
                        if (!fireHeld) {
                            keyFlags &= ~0x10;
                        }
                        break;
                    case 54:
                        if (!downHeld) {
                            keyFlags &= ~2;
                        }
                        break;
                    case 56:
                        if (!rightHeld) {
                            keyFlags &= ~8;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // The two extra keys act only on press, in mode 1, with secretEnabled set and no dialog
        // open. The second key also sets freeRetry. A press always returns here, so only other
        // event types reach the type 3 check.
        if (type == 0) {
            switch (key) {
                case 48:
                    if (secretEnabled && dialog == null && gameMode == 1) {
                        hintPending = true;
                        return;
                    }
                    break;
                case 57:
                    if (secretEnabled && dialog == null && gameMode == 1) {
                        hintPending = true;
                        freeRetry = true;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (type == 3) {
            pendingKey = keyCode;
        }
    }

    /**
     * Resets score and mode flags for a new level and queues its first message. In mode 1 the
     * intro help is option 4 on level 2, option 5 on level 5 and option 1 otherwise. If that help
     * is already seen, the plain message (state 1) is queued instead. A help dialog that is
     * already queued is left alone.
     */
    public final void prepareLevel() {
        started = true;
        score = 0;
        comboCount = 0;
        challengeMode = false;
        endSignal = false;
        hardMode = false;
        bonusReady = false;
        if (gameMode == 1) {
            if (nextState != 4) {
                int option;
                if (level == 2) {
                    option = 4;
                } else if (level == 5) {
                    option = 5;
                } else {
                    option = 1;
                }
                if (!selectOption(option)) {
                    nextState = 1;
                    return;
                }
            }
        } else if (gameMode == 2) {
            nextState = 1;
        }
    }

    /**
     * Drops the stored key code, every keyFlags bit and every held flag. applyNextState calls it
     * so no key carries over into a new dialog.
     */
    final void clearPendingAction() {
        pendingKey = -1;
        keyFlags = 0;
        leftHeld = false;
        rightHeld = false;
        upHeld = false;
        downHeld = false;
        fireHeld = false;
    }

    /**
     * Resets the soft keys and then sets them for lastState. Dialog commands are written only when
     * the box is fully open: one command for message, help, results and level clear, and the pair
     * 2 and 7 for game over. updateOverlay compares against that pair. With no dialog, soft key 9
     * is shown.
     */
    final void updateLeftSoftKey() {
        Canvas.resetScreen();
        switch (lastState) {
            case 0:
                Canvas.setSoftKey(9, 0);
                return;
            case 1:
            case 4:
                if (fadeProgress == 1000) {
                    dialog.commands[0] = 1;
                    dialog.activate();
                    return;
                }
                Canvas.setSoftKey(9, 0);
                return;
            case 2:
            case 5:
                if (fadeProgress == 1000) {
                    dialog.commands[0] = 1;
                    dialog.activate();
                    return;
                }
                break;
            case 3:
                if (fadeProgress == 1000) {
                    dialog.commands[0] = 2;
                    dialog.commands[1] = 7;
                    dialog.activate();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The help dialog gets a single command once fully open. Otherwise soft key 0 appears only
     * while the host's current level is within its maximum, and soft key 5 always appears.
     */
    public final void updateRightSoftKey() {
        Canvas.resetScreen();
        if (lastState == 4) {
            if (fadeProgress == 1000) {
                dialog.commands[0] = 1;
                dialog.activate();
                return;
            }
        } else {
            if (host.getCurrentLevel() <= host.getMaxLevel()) {
                Canvas.setSoftKey(0, 0);
            }
            Canvas.setSoftKey(5, 0);
        }
    }

    /**
     * Reads saved progress in a fixed order: the 12 option bytes, 16 mode-1 bests, 4 mode-2 bests,
     * then bonus. The writer must use the same order. Short data raises EOFException, and the same
     * reader is returned so the caller can continue reading.
     */
    public final DataReader restoreState(DataReader reader) throws java.io.EOFException {
        for (int i = 0; i < optionStates.length; i++) {
            optionStates[i] = reader.readByte();
        }
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = reader.readInt();
        }
        for (int i = 0; i < bestScoresMode2.length; i++) {
            bestScoresMode2[i] = reader.readInt();
        }
        bonus = reader.readInt();
        return reader;
    }
}

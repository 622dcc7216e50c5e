/*
 * Runs the screen states of a tile-and-trail game that a surrounding state framework drives by
 * number. handleKey advances one tick and returns -1 to stay or another transition code,
 * paintState draws the same state, onInput takes key and command events, and enterState records
 * the state just entered. In state 28 the tick drives the owned GameScreen directly, reading and
 * writing its fields and its statics. loadResources builds what a state draws and unloadResources
 * frees it, so handleKey and paintState need the matching load first. Progress goes to the
 * "gamedata" record and the language slot and sound flag to "settings", read back in the
 * constructor in the order saveGame and saveSettings write them.
 */
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Difficulty {
    /**
     * White fill drawn behind the title and dialog animations, the overlay menus and the ad and
     * trial screens.
     */
    private static final int COL_MENU_BG = 0xFFFFFF;

    /**
     * Value getPoints returns for states 23, 24, 27 and 33; every other state gives 0.
     */
    private static final int SCORE_PTS = 100;

    /** Key sequence typed on the main menu that turns on the cheat mode. */
    private static final int[] CHEAT_SEQUENCE = { 55, 56, 54, 51, 50, 50, 52, 51, 50, 56 };

    /**
     * Receives the chosen language slot through show, both at startup from the settings record and
     * when command 32 or 36 runs.
     */
    private DCCoil coil;
    /**
     * The game screen whose per-tick logic handleKey runs inline in state 28. This class also
     * resets and saves its option states, best scores and bonus.
     */
    private GameScreen levelController;
    /**
     * Animation ticked in states 20, 35 and 36 and drawn in state 20. It is created by
     * loadResources kind 4 id 0 and released by unloadResources kind 4.
     */
    private Sprite titleSprite;
    /**
     * Animation for state 21, created by loadResources kind 4 id 1 and released with the title
     * sprite.
     */
    private Sprite dialogSprite;
    /**
     * Milliseconds that state 21 may run. Each tick subtracts its delta and a negative value makes
     * the tick return -2. It starts at 5000, and nothing in this class raises it again.
     */
    private int pressBudget = 5000;
    /**
     * Set by a confirm event in states 20 and 21; the next tick of those states clears it (state
     * 20) or sees it (state 21) and returns -2.
     */
    private boolean busy;
    /**
     * List handed to the latest enterState. runCommand reads its selected row and toggle values
     * through it.
     */
    private ItemList menu;
    /**
     * State most recently entered. relayout picks what to rebuild from it, and paintState's inner
     * switch for states 22 and 38 picks the heading from it.
     */
    private int screenId;
    /**
     * Set by requestRedraw. The next handleKey clears it and replays the music for the code it is
     * given.
     */
    private boolean needsReset;
    /**
     * One-shot flag. The next tick of state 22 or 38 consumes it to reset the screen and soft key,
     * and the next tick of state 37 consumes it to refresh the right soft key.
     */
    private boolean pendingRefresh;
    /**
     * Track id playMusicFor last asked for, or -1 after music stopped. A request for the same
     * track does not restart it, so writing -1 here forces the next request to play again.
     */
    private int lastCommand = -1;
    /**
     * True when the ad screen closed because a link opened (outcome 1). While true, playMusicFor
     * leaves music alone on moves into or out of state 24.
     */
    private boolean suppressReplace;
    /**
     * Stored in the settings record and turned on by command 2. Together with hasExtraSlot it
     * decides whether main-menu entry 1 or entry 7 is shown.
     */
    private boolean soundOn;
    /**
     * State left on the latest enterState; playMusicFor checks it for state 24.
     */
    private int previousScreen;
    /**
     * Language index. -1 means no language chosen yet, which makes condition 39 true. It is saved
     * as the first byte of the settings record.
     */
    private int selectedSlot = -1;
    /**
     * Once true, saveGame writes nothing, and key 48 on the level select unlocks all 16 levels.
     */
    private boolean cheatEntered;
    /**
     * Ring buffer of the last CHEAT_SEQUENCE.length key codes pressed on the main menu, allocated
     * on the first such key.
     */
    private int[] cheatHistory;
    /**
     * Count of keys recorded so far. The next key goes into slot cheatCount modulo the sequence
     * length.
     */
    private int cheatCount;
    /**
     * Message list shown over the main menu when the sequence matches. paintMenu draws it in state
     * 0, and the tick releases it when popupTimer runs out.
     */
    private ItemList popup;
    /**
     * Milliseconds left for the popup; set to 2000 when it opens.
     */
    private int popupTimer;
    /**
     * True when platform property 5 is present; main-menu entries 1 and 7 only appear when it is
     * set.
     */
    private boolean hasExtraSlot;
    /**
     * True when the trial controller reports key mode 4. It changes the label getLabel returns for
     * kind 3 variant 0 to text 18.
     */
    private boolean isHardMode = false;
    /**
     * Headings for state 22 (index 0) and state 38 (index 1). They are reloaded from the text
     * table whenever settings are saved.
     */
    private String[] menuLabels;
    /**
     * The three lists of the state 22 score table: best scores, their world-stage names, and a
     * full-width row of blanks. Built in steps by loadResources kind 5 or 8.
     */
    private ItemList[] menus;
    /**
     * Four-row list for state 38 holding the mode-2 best scores, one row per difficulty text.
     */
    private ItemList optionsMenu;
    /**
     * Five column-spacing values shared as columnSpacing by all three lists in menus.
     */
    private int[] statBars;
    /**
     * Four column-spacing values given to optionsMenu by loadResources id 8.
     */
    private int[] optionSpacing;
    /**
     * Set by command key 5 in states 22 and 38; the next tick of those states consumes it and
     * returns -3.
     */
    private boolean pendingBack;
    /**
     * Source of the key mode, enabled features, link URL and the screens of states 25 to 30.
     */
    private TrialController trialController;
    /**
     * True only after entering state 28. While false, every handleKey call marks Screen.dirty.
     */
    private boolean inGame;
    /**
     * Trial feature 2. It makes condition 40 true and lets loadResources kind 3 id 0 build the
     * trial screens.
     */
    private boolean hasSettings;
    /**
     * Set by requestSkip; the next handleKey call clears it and returns 0 without ticking
     * anything.
     */
    private boolean skipNextKey;
    /**
     * Small system font built in the constructor; it stays null if building it throws.
     * styleMenuItem gives it to items 7 and 8.
     */
    private BitmapFont versionLabel;
    private BitmapFont lineFont;
    /**
     * Line height of lineFont; the headings of states 22 and 38 are drawn a quarter of it below
     * the top edge.
     */
    private int scrollY;
    /**
     * Font for the blinking main-menu entry. It is null until loadResources kind 0 id 0, and falls
     * back to buttonFont when its sheet fails to load.
     */
    private BitmapFont backdrop;
    private BitmapFont buttonFont;
    /**
     * Marks that the highlight font was attempted. getSpacing kind 0 reports 1 until then and 0
     * after.
     */
    private boolean backdropLoaded;
    /**
     * Menu row to select when the next state 0 or 36 opens; set by commands 22 and 23 and consumed
     * by enterState.
     */
    private int pendingMenuId = -1;
    /**
     * Static so current() can report it anywhere. Commands 18 to 21 set 0 to 3, it is saved in
     * gamedata, and in mode 2 it picks the fallback background color.
     */
    private static int difficulty = 1;
    /**
     * True on a fresh or reset profile. Condition 52 consumes it to start at level 1, and
     * main-menu entry 2 appears only once it is false and the game is not finished.
     */
    private boolean hasSave;
    /**
     * Set the first time level 16 is cleared; saved in gamedata.
     */
    private boolean finished;
    /**
     * Set by command 15 and cleared by commands 4 and 10; while set, condition 55 is false.
     */
    private boolean blockInput;
    /**
     * Set by advanceLevel after a cleared level and reported by condition 55; it is false after
     * the first clear of level 16.
     */
    private boolean canContinue;
    /**
     * Highest unlocked level, from 1 to 16. It grows in advanceLevel or jumps to 16 through the
     * unlock key.
     */
    private int maxLevel = 1;
    /**
     * Two-frame sheet drawn by drawWipe, frame 1 revealed over frame 0.
     */
    private Sprite logo;
    /**
     * Direction of the last level-select step: true after stepping down, false after stepping up.
     * It picks which way the star frames run during the 500 ms animation.
     */
    private boolean levelWasReset;
    /**
     * Level shown on the level select, 1-based. It can run up to 16, above maxLevel, in which case
     * confirming is refused.
     */
    private int currentLevel = 1;
    /**
     * Milliseconds left of the level-change animation on the level select; set to 500 on each
     * step.
     */
    private int transitionTimer = 0;
    /**
     * Set when a level is confirmed on the level select. The tick then waits for cursorSprite to
     * finish, or finishes at once when it is null.
     */
    private boolean isTransitioning = false;
    /**
     * Set by command key 5 on the level select; the next tick saves and returns 17.
     */
    private boolean exitRequested = false;
    /**
     * True when the level select opens with option state 0 still at 0. Input and ticks then go to
     * the game overlay instead of the level choice.
     */
    private boolean tutorialMode = false;
    /**
     * First tick of the tutorial on the level select; consumed to call selectOption(0) once.
     */
    private boolean tutorialStep = false;
    /**
     * Sprites of the level select (state 37), created by loadResources kind 7 id 0 and released by
     * unloadResources kind 7.
     */
    private Sprite bgSprite;
    private Sprite footerSprite;
    private Sprite levelNumberSprite;
    private Sprite pointerSprite;
    private Sprite starSprite;
    private Sprite frameSprite;
    private Sprite prevArrow;
    private Sprite nextArrowDim;
    private Sprite nextArrow;
    private Sprite gateSprite;
    private Sprite doneSprite;
    private Sprite failSprite;
    private Sprite cursorSprite;

    /**
     * Static accessor so code without this object can read the difficulty chosen on the menu.
     */
    public static int current() {
        return difficulty;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final int getMaxLevel() {
        return maxLevel;
    }

    public final int getCurrentLevel() {
        return currentLevel;
    }

    public final void clearTutorialFlag() {
        tutorialMode = false;
    }

    /**
     * Seeds the random tables, builds the game screen, and loads the saved profile and settings.
     * It then reloads texts in the stored language and sets up the headings and column spacing.
     */
    public Difficulty(DCCoil coil, BitmapFont lineFont, BitmapFont smallFont,
                      BitmapFont buttonFont) {
        RandomUtil.initTables();
        RandomUtil.reseed();
        this.coil = coil;
        this.levelController = new GameScreen(this, lineFont, buttonFont);
        // Sheet behind drawWipe; it is needed from the start because the wipe can run before any
        // state loads resources.
        logo = new Sprite(ImageBank.openSheet(131305, true));
        this.buttonFont = buttonFont;
        this.lineFont = lineFont;
        // Keeps the heading offset in step with the font the headings use.
        scrollY = this.lineFont.getLineHeight();
        smallFont.getLineHeight();
        // Platform property 5 being present enables the extra main-menu entries 1 and 7.
        hasExtraSlot = Canvas.getProperty(5) != null;
        trialController = Canvas.getTrial();
        // Key mode 4 both switches the kind-3 label and, in saveGame, stops saving.
        isHardMode = trialController.getKeyMode() == 4;
        hasSettings = trialController.isEnabled(2);
        try {
            // The system font built here replaces an image font. If it throws, versionLabel stays
            // null and styled items get a null font.
            versionLabel = new BitmapFont(null, null, Font.getFont(32, 0, 8), 0, -1);
            versionLabel.getLineHeight();
        } catch (IOException e) {
            // the small system font stays unavailable
        }

        DataReader data;
        // Fields are read in exactly the order saveGame writes them, and restoreState reads the
        // rest. A record that ends early wipes the profile through resetGame, which also stores an
        // empty gamedata record.
        if ((data = Canvas.loadRecord("gamedata")) != null) {
            try {
                hasSave = data.readBoolean();
                finished = data.readBoolean();
                difficulty = data.readInt();
                maxLevel = data.readInt();
                currentLevel = data.readInt();
                levelController.restoreState(data);
            } catch (EOFException e) {
                resetGame();
            }
        } else {
            // No record yet: start a new profile at level 1 with difficulty 1.
            hasSave = true;
            finished = false;
            difficulty = 1;
            maxLevel = 1;
            currentLevel = 1;
        }

        lastCommand = -1;
        // Platform property 7 takes the platform's own language index. A single language picks 0;
        // otherwise the slot stays -1 so condition 39 asks the player to choose.
        if (Canvas.getProperty(7) != null) {
            selectedSlot = Canvas.getLanguageIndex();
        } else if (Canvas.getLanguages().length == 1) {
            selectedSlot = 0;
        }

        DataReader settings;
        // A stored language byte overrides the choice above. A value outside the language table
        // falls back to 0, so a record written with more languages still loads.
        if ((settings = Canvas.loadRecord("settings")) != null) {
            try {
                selectedSlot = settings.readByte();
                if (selectedSlot < 0
                        || selectedSlot >= Canvas.getLanguages().length) {
                    selectedSlot = 0;
                }

                // Applied before the sound flag is read, so a settings record that ends after the
                // language byte still sets the language.
                this.coil.show(selectedSlot);
                soundOn = settings.readBoolean();
            } catch (EOFException e) {
                // older settings records end before the sound flag
            }
        }

        // Texts and labels are reloaded only after the language is final, so menus come up in the
        // stored language.
        levelController.loadTexts();
        levelController.refreshLabels();
        Canvas.getText(54);
        if (menuLabels == null) {
            menuLabels = new String[2];
        }

        // Headings of the score screens; saveSettings refreshes them after a language change.
        menuLabels[0] = Canvas.getText(56);
        menuLabels[1] = Canvas.getText(42);
        // All five table columns get spacing 3; loadResources id 5 hands this one array to all
        // three score lists.
        statBars = new int[5];
        statBars[0] = 3;
        statBars[1] = 3;
        statBars[2] = 3;
        statBars[3] = 3;
        statBars[4] = 3;
        // Spacing for the four mode-2 score rows; loadResources id 8 assigns it.
        optionSpacing = new int[4];
        optionSpacing[0] = 3;
        optionSpacing[1] = 3;
        optionSpacing[2] = 3;
        optionSpacing[3] = 3;
    }

    /**
     * Makes the next tick replay music for its state. Clearing lastCommand makes even the same
     * track start again, for example after a pause stopped it.
     */
    public final void requestRedraw() {
        needsReset = true;
        lastCommand = -1;
    }

    /**
     * Rebuilds size-dependent content for the current state after a screen change. State 24
     * reloads the ad data, and states 25 to 30 rebuild the trial screens; states 21, 22, 23 and 38
     * rebuild nothing here.
     */
    public final void relayout() {
        if (screenId != 21 && screenId != 22 && screenId != 38
                && screenId != 23) {
            if (screenId == 24) {
                AdLinks.loadMenuData();
            } else if (screenId == 27 || screenId == 25 || screenId == 29
                    || screenId == 30 || screenId == 26) {
                trialController.buildScreens();
            }
        }

        GameScreen game;
        if ((game = levelController).dialog != null) {
            ItemList dialog = game.dialog;
            // An open game dialog is resized to 90% of each side; on a 240 by 320 screen that is
            // 216 by 288.
            int width = Canvas.getWidth() * 9 / 10;
            int height = Canvas.getHeight() * 9 / 10;
            dialog.setSize(width, height, false);
        }
    }

    /**
     * One tick of the state given by code, where delta is the milliseconds since the last tick. It
     * returns -1 to stay, 0 for a skipped tick, and otherwise a transition code such as -2, -3, 5,
     * 7, 8, 9 or 17 for the framework to act on.
     */
    public final int handleKey(int code, int delta) {
        if (!inGame) {
            Screen.dirty = true;
        }

        // A requested skip swallows exactly one tick, returning 0 before any state logic or popup
        // countdown.
        if (skipNextKey) {
            skipNextKey = false;
            return 0;
        }

        if (needsReset) {
            needsReset = false;
            // For the game state, a redraw while the game's last state is neither 2 nor 3 returns
            // 5 without touching music, and the flag is already cleared.
            if (code == 28) {
                GameScreen game = levelController;
                if (game.lastState != 2 && levelController.lastState != 3) {
                    return 5;
                }
                playMusicFor(code);
            } else {
                playMusicFor(code);
            }
        }

        switch (code) {
            // Title states run the animation until it finishes or a confirm sets busy. Then busy
            // is cleared and -2 moves on.
            case 20:
            case 35:
            case 36:
                if (!busy && !titleSprite.isFinished()) {
                    titleSprite.advance(delta);
                    break;
                }

                busy = false;
                return -2;
            // The dialog state ends with -2 on a confirm, at the end of its animation, or when the
            // budget runs out. At 50 ms ticks, the 5000 ms budget goes negative on the 101st tick.
            case 21:
                if (busy) {
                    return -2;
                }

                if (dialogSprite.isFinished()) {
                    return -2;
                }
                pressBudget -= delta;
                if (pressBudget < 0) {
                    return -2;
                }

                dialogSprite.advance(delta);
                break;
            // Score screens: the shared spinner always animates, and a pending refresh resets the
            // screen and soft key before the back request is checked.
            case 22:
            case 38:
                GameScreen.spinnerSprite.advance(delta);
                if (pendingRefresh) {
                    pendingRefresh = false;
                    Canvas.resetScreen();
                    Canvas.setSoftKey(5, 0);
                }

                if (pendingBack) {
                    pendingBack = false;
                    return -3;
                }
                // State 22 ticks the three table lists; state 38 ticks the options list.
                if (code == 22) {
                    if (menus[0] != null) {
                        menus[0].update(delta);
                    }

                    if (menus[1] != null) {
                        menus[1].update(delta);
                    }

                    if (menus[2] != null) {
                        menus[2].update(delta);
                    }
                    break;
                }
                if (optionsMenu != null) {
                    optionsMenu.update(delta);
                }
                break;
            case 23:
            // Ad screens. pageIndex 0 or above names a page, -1 the first special screen and -2
            // the second. When the active list is not the wanted page, this tick only switches to
            // it and activates it. A later tick then reads a selection from it.
            case 24: {
                Screen.dirty = true;
                int closeReason = 0;
                AdLinks.elapsed += delta;
                int outcome;
                // With no links at all the screen closes at once with outcome 2.
                if (AdLinks.links.length == 0) {
                    outcome = 2;
                } else {
                    ItemList page = null;
                    if (AdLinks.pageIndex >= 0) {
                        page = AdLinks.pages[AdLinks.pageIndex];
                    } else if (AdLinks.pageIndex == -1) {
                        page = AdLinks.firstScreen;
                    } else if (AdLinks.pageIndex == -2) {
                        page = AdLinks.secondScreen;
                    }

                    if (AdLinks.activeList != null && AdLinks.activeList == page) {
                        int[] selection;
                        if ((selection = AdLinks.activeList.update(delta)) != null) {
                            // A choice on a special screen: the second screen goes back to the
                            // page saved when it opened, and the first screen closes with reason
                            // 2.
                            if (AdLinks.shownIndex < 0) {
                                if (AdLinks.shownIndex == -2) {
                                    AdLinks.pageIndex = AdLinks.savedIndex;
                                } else {
                                    closeReason = 2;
                                }
                            } else if (selection[1] == AdLinks.index) {
                                // Choosing the item that matches AdLinks.index follows the page's
                                // link. "nolink" shows the second screen, a URL that opens closes
                                // with reason 1, and a URL that fails shows the first screen.
                                if ((AdLinks.adUrl = AdLinks.links[AdLinks.shownIndex]).equals("nolink")) {
                                    AdLinks.savedIndex = AdLinks.shownIndex;
                                    AdLinks.pageIndex = -2;
                                } else if (Screen.openUrl(AdLinks.adUrl)) {
                                    closeReason = 1;
                                } else {
                                    AdLinks.pageIndex = -1;
                                }
                            } else {
                                closeReason = 2;
                            }
                        }
                    } else {
                        // Record which page is shown, so a negative shownIndex later marks a
                        // special screen and drives the choice handling above.
                        AdLinks.shownIndex = AdLinks.pageIndex;
                        AdLinks.activeList = page;
                        page.activate();
                    }

                    // On close, every AdLinks list and arrow is dropped and the indexes return to
                    // 0, so the next visit starts from fresh data.
                    if (closeReason != 0) {
                        AdLinks.shownIndex = 0;
                        AdLinks.pageIndex = 0;
                        Canvas.resetScreen();
                        AdLinks.activeList = null;
                        AdLinks.pages = null;
                        AdLinks.firstScreen = null;
                        AdLinks.secondScreen = null;
                        AdLinks.leftArrow = null;
                        AdLinks.rightArrow = null;
                    }

                    outcome = closeReason;
                }

                // Reason 1 (a link opened) sets suppressReplace so the music is not changed when
                // leaving for the next state; both reasons return -3.
                if (outcome != 0) {
                    suppressReplace = outcome == 1;
                    return -3;
                }
                break;
            }
            case 25:
            case 26:
            case 27:
            case 29:
            case 30: {
                int status;
                // A non-zero status from the trial ends the state. Status 4 switches the kind-3
                // label, state 27 returns -3, and states 25, 26, 29 and 30 return -2.
                if ((status = trialController.update(delta)) != 0) {
                    isHardMode = status == 4;
                    if (code == 27) {
                        return -3;
                    }
                    return -2;
                }
                break;
            }
            // The game tick. The labelled block lets any branch set outcome and jump straight to
            // the clearing of one-shot state codes below.
            case 28: {
                GameScreen game = levelController;
                int outcome;
                update:
                {
                    // A queued state change takes the whole tick: it is applied and nothing else
                    // moves.
                    if (game.nextState != -1) {
                        game.applyNextState();
                        outcome = 0;
                    } else {
                        // The first tick after a start or resume refreshes the left soft key once.
                        if (game.started) {
                            game.updateLeftSoftKey();
                            game.started = false;
                        }
                        // A pending action 9 ends the tick with outcome 1, which handleKey returns
                        // as 5. Any other pending action is just cleared.
                        if (game.pendingKey != -1) {
                            int action = game.pendingKey;
                            game.clearPendingAction();
                            if (action == 9) {
                                outcome = 1;
                                break update;
                            }
                        }
                        if (game.field != null) {
                            game.field.update(game.board, delta);
                        }
                        // Time piles up until it reaches at least 16 ms, and one logic step then
                        // uses all of it, capped at 333. Two 10 ms ticks give one 20 ms step, and
                        // a 500 ms stall gives one 333 ms step.
                        game.elapsed += delta;
                        if (game.elapsed >= 16) {
                            int step;
                            if ((step = game.elapsed) > 333) {
                                step = 333;
                            }
                            game.elapsed = 0;
                            // In mode 1 the bonus icon animates only while bonusReady is set, and
                            // every non-null marker sprite animates too.
                            if (GameScreen.gameMode == 1) {
                                if (GameScreen.bonusReady) {
                                    game.iconSprite.advance(step);
                                }
                                if (game.markerSprites != null) {
                                    for (int k = 0; k < game.markerSprites.length; k++) {
                                        if (game.markerSprites[k] != null) {
                                            game.markerSprites[k].advance(step);
                                        }
                                    }
                                }
                            }
                            if (game.lastState != 1) {
                                // floating texts rise until they pass 400 and are cleared
                                for (int k = 0; k < game.popupTexts.length; k++) {
                                    // Floating texts rise by the step and are blanked once they
                                    // would pass 400. A second character 'x', as in a "2x"
                                    // multiplier text, halves the rise: at offset 390 a 20 ms step
                                    // clears a normal text, while a "2x" text only reaches 400.
                                    if (game.popupTexts[k] != "") {
                                        if (game.popupOffsets[k] + step > 400) {
                                            game.popupTexts[k] = "";
                                        } else if (game.popupTexts[k].charAt(1) == 'x') {
                                            game.popupOffsets[k] += step >> 1;
                                        } else {
                                            game.popupOffsets[k] += step;
                                        }
                                    }
                                }
                            }
                            // An open dialog takes over the step and its result becomes the
                            // outcome.
                            if (game.dialog != null) {
                                outcome = game.updateOverlay(step);
                            } else {
                                // Steering works while alive in board state 1 or 2, or state 3
                                // with sub-state 2, and not during the challenge shrink. Key bits
                                // 4, 8, 2 and 1 give turns 0, 1, 2 and 3, applied in that order
                                // within one step.
                                if (!game.board.isDead() && (game.board.getState() == 1 || game.board.getState() == 2
                                        || game.board.getState() == 3 && game.board.getSubState() == 2)
                                        && (GameScreen.challengeMode && !game.shrinking || !GameScreen.challengeMode)) {
                                    // If the matching held flag is set, the flag and the bit are
                                    // both cleared after one turn, so that press acts once.
                                    // Otherwise the bit stays and the turn repeats every step.
                                    if ((game.keyFlags & 4) != 0) {
                                        game.board.turn(0);
                                        if (game.leftHeld) {
                                            game.leftHeld = false;
                                            game.keyFlags &= ~4;
                                        }
                                    }
                                    if ((game.keyFlags & 8) != 0) {
                                        game.board.turn(1);
                                        if (game.rightHeld) {
                                            game.rightHeld = false;
                                            game.keyFlags &= ~8;
                                        }
                                    }
                                    if ((game.keyFlags & 2) != 0) {
                                        game.board.turn(2);
                                        if (game.downHeld) {
                                            game.downHeld = false;
                                            game.keyFlags &= ~2;
                                        }
                                    }
                                    if ((game.keyFlags & 1) != 0) {
                                        game.board.turn(3);
                                        if (game.upHeld) {
                                            game.upHeld = false;
                                            game.keyFlags &= ~1;
                                        }
                                    }
                                } else if (GameScreen.gameMode == 1 && game.board.getState() == 3
                                        && game.board.getSubState() != 2 || game.board.getState() == 4
                                        || game.board.getState() == 5) {
                                    // In the board's end, exit or transition states all held flags
                                    // drop, so no turn carries into the next phase.
                                    game.leftHeld = false;
                                    game.rightHeld = false;
                                    game.downHeld = false;
                                    game.upHeld = false;
                                }
                                // Bonus-turn phases move forward through setBonusPhase. Phase 1
                                // waits for growth 3, phase 2 plays the field intro and then waits
                                // out phaseTimer, and phase 3 waits for piece 0 to win or escape.
                                // Phase 4 plays the outro and picks 5 or 6, and phase 5 spawns the
                                // pieces.
                                if (GameScreen.hasBonus && GameScreen.turn == GameScreen.bonusPiece) {
                                    switch (GameScreen.actionCode) {
                                        case 1:
                                            if (game.board.getGrowth() == 3) {
                                                game.setBonusPhase(2);
                                            }
                                            break;
                                        case 2:
                                            if (!game.field.animateIntro(true, step)) {
                                                if (game.phaseTimer <= 0) {
                                                    game.setBonusPhase(3);
                                                    break;
                                                }
                                                game.phaseTimer -= step;
                                            }
                                            break;
                                        case 3:
                                            if (game.pieces[0].isWon()) {
                                                game.setBonusPhase(4);
                                                break;
                                            }
                                            // An escape also clears board overlay 0 before moving
                                            // to phase 4.
                                            if (game.pieces[0].hasEscaped()) {
                                                game.board.clearOverlay(0);
                                                game.setBonusPhase(4);
                                            }
                                            break;
                                        case 4:
                                            if (!game.field.animateIntro(false, step)) {
                                                if (game.phaseTimer <= 0) {
                                                    // The next phase is 5 only when piece 0 neither
                                                    // escaped nor is in bonus mode; otherwise it is 6.
                                                    if (!game.pieces[0].hasEscaped() && !game.pieces[0].isBonusMode()) {
                                                        game.setBonusPhase(5);
                                                        break;
                                                    }
                                                    game.setBonusPhase(6);
                                                    break;
                                                }
                                                game.phaseTimer -= step;
                                            }
                                            break;
                                        case 5:
                                            if (game.field.isReady()) {
                                                int extra = 0;
                                                // Levels 4 and 8 need one more growth before pieces
                                                // spawn. With length 5, pieces spawn at growth 9 on
                                                // level 4 and at growth 8 on level 12.
                                                switch (GameScreen.level) {
                                                    case 4:
                                                        extra = 1;
                                                        break;
                                                    case 8:
                                                        extra = 1;
                                                        break;
                                                    case 12:
                                                        extra = 0;
                                                        break;
                                                    case 16:
                                                        extra = 0;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (game.board.getGrowth() == game.board.getLength() + 3 + extra) {
                                                    game.field.spawnPieces(game.pieces);
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // A hint request in hard mode raises endSignal. Otherwise a link
                                // on tile 0 plus a free retry or 3 combo points starts challenge
                                // mode with outcome 7; a free retry costs no combo points and is
                                // used up. Any path that does not start challenge mode queues next
                                // state 2.
                                if (game.hintPending) {
                                    game.hintPending = false;
                                    if (GameScreen.hardMode) {
                                        GameScreen.endSignal = true;
                                    } else {
                                        Tile stage = game.tiles[0];
                                        if (stage.hasLink && (game.freeRetry || game.comboCount >= 3)) {
                                            if (!game.freeRetry) {
                                                game.comboCount -= 3;
                                            }
                                            game.freeRetry = false;
                                            GameScreen.challengeMode = true;
                                            outcome = 7;
                                            break update;
                                        }
                                    }
                                    game.nextState = 2;
                                }
                                // During a turn change (board state 4 or 5), the board advances
                                // without pieces while transitionTime counts down. A growing board
                                // is hidden once the time is at or below half of lockTimer.
                                if (GameScreen.transitionTime > 0
                                        && (game.board.getState() == 4 || game.board.getState() == 5)) {
                                    game.board.update(null, game.field, step);
                                    GameScreen.transitionTime -= step;
                                    if (game.board.isGrowing()
                                            && GameScreen.transitionTime <= GameScreen.lockTimer >> 1) {
                                        game.board.setVisible(false);
                                    }
                                    // When the change ends, the board is shown again with fresh
                                    // clock and penalty, and the turn becomes targetPiece in state
                                    // 1. It is respawned only when its sub-state is not 0, and
                                    // message 3 or 6 is picked by whether this is the bonus turn.
                                    if (GameScreen.transitionTime <= 0) {
                                        game.board.setVisible(true);
                                        game.board.resetClock();
                                        game.board.resetPenalty();
                                        GameScreen.transitionTime = 0;
                                        GameScreen.turn = GameScreen.targetPiece;
                                        game.board.setState(1);
                                        game.board.spawnPlayer();
                                        if (game.board.getSubState() != 0) {
                                            game.board.respawn();
                                            game.field.respawnFood();
                                        }
                                        game.syncBoard();
                                        game.field.resetItems();
                                        int message;
                                        if (GameScreen.hasBonus && GameScreen.turn == GameScreen.bonusPiece) {
                                            message = 3;
                                        } else {
                                            message = 6;
                                        }
                                        game.selectOption(message);
                                    }
                                    outcome = 0;
                                } else {
                                    // Input opens once the trail has grown to 3. Command 24 closes
                                    // it at each start.
                                    if (!game.board.isDead()) {
                                        if (!game.inputEnabled) {
                                            int growth = game.board.getGrowth();
                                            if (growth >= 3) {
                                                game.setInputEnabled(true);
                                            }
                                        }
                                        // Board state 3 with sub-state 1 or 3 is the end-of-turn
                                        // run, and the shared transitionTime counts down on every
                                        // step.
                                        if (game.board.getState() == 3
                                                && (game.board.getSubState() == 1 || game.board.getSubState() == 3)) {
                                            GameScreen.transitionTime -= step;
                                            if (game.board.getSubState() == 1) {
                                                if (game.board.stepBoost(step)) {
                                                    // After each boost step the head turns toward the
                                                    // field's exit when on it, or to heading 0 while
                                                    // shrinking, not growing and still longer than
                                                    // length plus 1.
                                                    if (game.board.isAtExit()) {
                                                        game.board.setHeading(game.field.getExitDirection());
                                                    } else if (game.board.isShrinking() && !game.board.isGrowing()
                                                            && game.board.getGrowth() > game.board.getLength() + 1) {
                                                        game.board.setHeading(0);
                                                    }
                                                    // The turn's layout is stored and its links and
                                                    // items updated once the exit is reached or the
                                                    // segment count equals the length.
                                                    if (game.board.isAtExit()
                                                            || game.board.getSegmentCount() == game.board.getLength()) {
                                                        game.field.storeLevel(game.board, GameScreen.turn - 1, false);
                                                        game.field.updateLinks(game.board);
                                                        game.field.updateItems(game.board);
                                                    }
                                                    // Each boost step while time remains on a finished
                                                    // line awards 200 points outside hard mode, shown as
                                                    // a "+points" text at the last position.
                                                    if (GameScreen.transitionTime > 0 && game.lineDone
                                                            && !GameScreen.hardMode) {
                                                        int points = game.addScore(200);
                                                        game.popupText = "+" + points;
                                                        game.addPopup(game.lastX, game.lastY);
                                                    }
                                                }
                                                // When the run's time is up, the board enters state
                                                // 3 again. The next wait is 500 ms after a finished
                                                // line, or 750 ms otherwise, and the food is then
                                                // cleared.
                                                if (GameScreen.transitionTime <= 0) {
                                                    game.board.setState(3, false);
                                                    if (game.lineDone) {
                                                        GameScreen.transitionTime = 500;
                                                    } else {
                                                        GameScreen.transitionTime = 750;
                                                        game.field.clearFood();
                                                    }
                                                }
                                            } else if (game.board.getSubState() == 3
                                                    && GameScreen.transitionTime <= 0) {
                                                // A finished line in challenge mode raises
                                                // endSignal. Outside it, a link on tile 0 and 3
                                                // combo points buy challenge mode.
                                                if (game.lineDone) {
                                                    if (GameScreen.challengeMode) {
                                                        GameScreen.endSignal = true;
                                                    } else {
                                                        Tile stage = game.tiles[0];
                                                        if (stage.hasLink && game.comboCount >= 3) {
                                                            game.comboCount -= 3;
                                                            GameScreen.challengeMode = true;
                                                        }
                                                    }
                                                    // Challenge mode outside hard mode ends the tick
                                                    // with outcome 7. Otherwise the score is recorded,
                                                    // the level is finished and next state 2 is queued.
                                                    if (GameScreen.challengeMode
                                                            && (!GameScreen.challengeMode || !GameScreen.hardMode)) {
                                                        outcome = 7;
                                                        break update;
                                                    }
                                                    game.recordScore();
                                                    game.finishLevel();
                                                    game.nextState = 2;
                                                } else {
                                                    // An unfinished line waits peak length times step
                                                    // value before respawning; a peak of 12 at 50 per
                                                    // step waits 600.
                                                    game.waitTimer = game.board.getPeakLength()
                                                            * game.board.getStepValue();
                                                    // A cleared turn slides to targetPiece: store this
                                                    // turn's layout, load the target's, and start the
                                                    // 750 ms change in state 4. Otherwise the board goes
                                                    // to state 2 and respawns in place.
                                                    if (GameScreen.levelCleared) {
                                                        GameScreen.transitionTime = 750;
                                                        GameScreen.turn = GameScreen.targetPiece;
                                                        game.field.storeLevel(game.board, GameScreen.turn - 1, true);
                                                        game.field.loadLevel(GameScreen.turn - 1);
                                                        game.field.resetField();
                                                        game.syncBoard();
                                                        game.board.setState(4, false);
                                                        game.board.resetTimers();
                                                    } else {
                                                        game.board.setState(2, false);
                                                        game.board.resetTimers();
                                                        game.board.startRespawn();
                                                    }
                                                }
                                            }
                                        } else {
                                            // Remaining state 3 phases: after a clear, finish the
                                            // transition countdown first, which then respawns with
                                            // clock length plus 10 and ends the tick. Later the
                                            // waitTimer countdown respawns the board and food.
                                            if (game.board.getState() == 3) {
                                                if (GameScreen.levelCleared) {
                                                    if (GameScreen.transitionTime > 0) {
                                                        if ((GameScreen.transitionTime -= step) <= 0) {
                                                            game.board.setState(2, false);
                                                            game.board.startRespawn();
                                                            game.board.setClock(game.board.getLength() + 10);
                                                        }
                                                        outcome = 0;
                                                        break update;
                                                    }
                                                    game.waitTimer -= step;
                                                    if (game.waitTimer <= 0) {
                                                        GameScreen.levelCleared = false;
                                                        game.board.respawn();
                                                        game.field.respawnFood();
                                                    }
                                                } else if (game.board.getSubState() == 2) {
                                                    // Sub-state 2 only waits out waitTimer before
                                                    // respawning the board and food.
                                                    game.waitTimer -= step;
                                                    if (game.waitTimer <= 0) {
                                                        game.board.respawn();
                                                        game.field.respawnFood();
                                                    }
                                                }
                                            }
                                            // During the challenge shrink, one tail segment comes
                                            // off every 70 ms. Food goes onto the freed cell if it
                                            // is a real cell (not -1) and applyPiecesAt accepts it,
                                            // and shrinkCount counts the food placed.
                                            if (GameScreen.challengeMode && game.shrinking) {
                                                game.shrinkTimer -= step;
                                                if (game.shrinkTimer <= 0) {
                                                    CursorPos tail = game.board
                                                            .getSegmentAt(game.board.getSegmentCount() - 1);
                                                    game.board.shrinkTrail(false);
                                                    // A freed cell at -1 on either axis is not a real
                                                    // cell, so no food is tried there.
                                                    if (tail.x != -1 && tail.y != -1
                                                            && game.field.applyPiecesAt((Piece[]) null, game.board,
                                                                    GameScreen.turn, tail.x, tail.y)) {
                                                        game.shrinkCount++;
                                                    }
                                                    // The shrink keeps cutting while more than 4
                                                    // segments remain. It then returns the board to
                                                    // state 1 with that many segments as its new
                                                    // maximum, unfrozen and locked on an automatic
                                                    // heading.
                                                    if (game.board.getSegmentCount() > 4) {
                                                        game.shrinkTimer = 70;
                                                    } else {
                                                        game.shrinking = false;
                                                        game.board.setState(1);
                                                        game.board.setMaxLength(game.board.getSegmentCount());
                                                        game.board.setFrozen(false);
                                                        game.syncBoard();
                                                        game.board.chooseAutoTurn();
                                                        game.board.syncHead();
                                                        game.board.setLocked(true);
                                                        game.board.updateWanted();
                                                    }
                                                }
                                            }
                                            // The board moves, carrying whether a challenge shrink
                                            // is still owed.
                                            boolean moved = false;
                                            if (game.board.stepForward(game.shrinkPending, step)) {
                                                moved = true;
                                            }
                                            if (moved) {
                                                // In mode 1 every move outside the bonus turn stores
                                                // the layout and updates links and items, and it
                                                // resyncs only when the field asks.
                                                if (GameScreen.gameMode == 1 && (!GameScreen.hasBonus
                                                        || GameScreen.hasBonus
                                                                && GameScreen.turn != GameScreen.bonusPiece)) {
                                                    game.field.storeLevel(game.board, GameScreen.turn - 1, false);
                                                    game.field.updateLinks(game.board);
                                                    game.field.updateItems(game.board);
                                                    if (game.field.needsRefresh(game.board)) {
                                                        game.syncBoard();
                                                    }
                                                }
                                                if (GameScreen.hasBonus && GameScreen.turn == GameScreen.bonusPiece) {
                                                    game.updatePieceFinish();
                                                }
                                            }
                                            // On the bonus turn the pieces are collected each step
                                            // and the board update sees them; on other turns it
                                            // gets null.
                                            if (GameScreen.hasBonus && GameScreen.turn == GameScreen.bonusPiece) {
                                                game.collectPieces(step);
                                            }
                                            int result;
                                            if (GameScreen.hasBonus && GameScreen.turn == GameScreen.bonusPiece) {
                                                result = game.board.update(game.pieces, game.field, step);
                                            } else {
                                                result = game.board.update(null, game.field, step);
                                            }
                                            if (GameScreen.hasBonus && GameScreen.turn == GameScreen.bonusPiece) {
                                                // Each active piece on the bonus turn either leaves
                                                // play on escape, unlinked and, in phase 5, with the
                                                // rest refreshed, or updates and saves its count. A
                                                // bonus-mode piece that consumes a shrink links
                                                // everything to it.
                                                for (int k = 0; k < game.pieces.length; k++) {
                                                    if (game.pieces[k].isActive()) {
                                                        if (game.pieces[k].hasEscaped()) {
                                                            game.pieces[k].setActive(false);
                                                            game.unlinkAll(k);
                                                            game.setLinked(k, false);
                                                            if (GameScreen.actionCode == 5) {
                                                                game.refreshPieces();
                                                            }
                                                        } else {
                                                            game.pieceCounts[k] = game.pieces[k].update(game.board,
                                                                    game.pieces, game.field, step);
                                                            if (game.pieces[k].isBonusMode() && game.pieces[k].consumeShrink()) {
                                                                game.linkAll(k);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // In challenge mode a finished step sets state code 2.
                                            // The first such step with a shrink owed starts the 70
                                            // ms shrink with a zero count; any later one freezes
                                            // the board and starts dying.
                                            if (GameScreen.challengeMode) {
                                                if (game.board.consumeStepDone()) {
                                                    game.stateCode = 2;
                                                    if (!game.shrinking && game.shrinkPending) {
                                                        game.board.setDifficulty(1);
                                                        game.board.setState(0);
                                                        game.board.setFrozen(true);
                                                        game.board.refreshHead();
                                                        game.shrinkCount = 0;
                                                        game.shrinkPending = false;
                                                        game.shrinking = true;
                                                        game.shrinkTimer = 70;
                                                    } else {
                                                        game.board.setFrozen(true);
                                                        game.board.startDying();
                                                    }
                                                }
                                                if (result != -1) {
                                                    switch (result) {
                                                        // Result 6 is the head on a scoring cell. The points
                                                        // are the cell value times the multiplier: 10 at 2x
                                                        // adds 20 and shows "2x" and then "+" with the value
                                                        // addScore returns. Every cell counts shrinkCount
                                                        // down, and reaching 0 locks the board and marks the
                                                        // field cleared.
                                                        case 6: {
                                                            CursorPos head = game.board.getCursor();
                                                            int eaten;
                                                            if ((eaten = game.field.scoreCellFlag(null, game.board, false,
                                                                    head.x, head.y)) > 0) {
                                                                game.selectOption(8);
                                                                // State code 6 marks a multiplied catch and 5 a
                                                                // plain one; the tick clears either after this step.
                                                                if (game.board.hasMultiplier()) {
                                                                    game.popupText = game.board.getMultiplier() + "x";
                                                                    game.addPopup(head.x, head.y);
                                                                    game.stateCode = 6;
                                                                } else {
                                                                    game.stateCode = 5;
                                                                }
                                                                int points = game.addScore(eaten
                                                                        * game.board.getMultiplier());
                                                                game.shrinkCount--;
                                                                if (game.shrinkCount == 0) {
                                                                    GameScreen.locked = true;
                                                                    game.field.setAllCleared(true);
                                                                }
                                                                game.popupText = "+" + points;
                                                                game.addPopup(head.x, head.y);
                                                            }
                                                            // The board is written back to the field after
                                                            // result 6 whether or not anything scored.
                                                            game.board.applyTo(game.field);
                                                            game.syncBoard();
                                                            break;
                                                        }
                                                        // Result 12 after the lock ends the turn: state 3 in
                                                        // sub-state 1, with the run time set to length times
                                                        // step value, as a finished line.
                                                        case 12:
                                                            if (GameScreen.locked) {
                                                                game.board.clearMarks();
                                                                game.board.setState(3);
                                                                game.board.setState(1, true);
                                                                GameScreen.transitionTime = game.board.getLength()
                                                                        * game.board.getStepValue();
                                                                game.lineDone = true;
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            } else {
                                                // Outside challenge mode the game screen handles the
                                                // result itself.
                                                game.processInput(result);
                                            }
                                            // Each active piece's state is updated from the count
                                            // it saved this step.
                                            if (GameScreen.hasBonus && GameScreen.turn == GameScreen.bonusPiece) {
                                                for (int k = 0; k < game.pieces.length; k++) {
                                                    if (game.pieces[k].isActive()) {
                                                        game.updatePieceState(game.board, k, game.pieceCounts[k]);
                                                    }
                                                }
                                            }
                                            // A result refreshes the head cell. The flag is true
                                            // only in mode 1 power mode for result 11.
                                            if (result != -1) {
                                                if (GameScreen.gameMode == 1) {
                                                    if (game.board.isPowerMode()) {
                                                        if (result == 11) {
                                                            game.field.refreshCell(game.board, true);
                                                        } else {
                                                            game.field.refreshCell(game.board, false);
                                                        }
                                                    } else {
                                                        game.field.refreshCell(game.board, false);
                                                    }
                                                } else {
                                                    game.field.refreshCell(game.board, false);
                                                }
                                            }
                                            if (GameScreen.gameMode == 1 && game.board.consumeJustAte()) {
                                                game.field.checkItems(game.board);
                                            }
                                            // In bonus phase 5 a running pieceTimer counts down.
                                            // At zero the pieces reset, each active piece in state
                                            // 6 returns to its previous state and the rest go to
                                            // state 4, and everything resyncs.
                                            if (GameScreen.hasBonus && GameScreen.turn == GameScreen.bonusPiece
                                                    && GameScreen.actionCode == 5) {
                                                if (game.pieceTimer > 0) {
                                                    game.pieceTimer -= step;
                                                    if (game.pieceTimer <= 0) {
                                                        game.pieceTimer = 0;
                                                        game.field.resetPieces(game.pieces, game.board);
                                                        for (int k = 0; k < game.pieces.length; k++) {
                                                            if (game.pieces[k].isActive()) {
                                                                int pieceState = game.pieces[k].getState();
                                                                if (pieceState == 6) {
                                                                    game.pieces[k].resetPreviousState();
                                                                } else {
                                                                    game.pieces[k].setState(4);
                                                                }
                                                            }
                                                        }
                                                        game.syncBoard();
                                                        game.updateAllPieces(true);
                                                    }
                                                } else if (!game.board.isPowerMode() && game.pieceTimer == 0) {
                                                    // The first loop only checks that at least one piece
                                                    // is active. The second loop then requires every
                                                    // active piece to be in state 3. Only then is a 1000
                                                    // to 4000 ms wait drawn from RandomUtil.randomRange.
                                                    boolean allWaiting = false;
                                                    // The first loop only sets allWaiting when any piece
                                                    // is active; with none active no wait is drawn.
                                                    for (int k = 0; k < game.pieces.length; k++) {
                                                        if (game.pieces[k].isActive()) {
                                                            allWaiting = true;
                                                            break;
                                                        }
                                                    }
                                                    if (allWaiting) {
                                                        for (int k = 0; k < game.pieces.length; k++) {
                                                            if (game.pieces[k].isActive()) {
                                                                int pieceState = game.pieces[k].getState();
                                                                if (pieceState != 3) {
                                                                    allWaiting = false;
                                                                }
                                                            }
                                                        }
                                                        if (allWaiting) {
                                                            game.pieceTimer = RandomUtil.randomRange(1000, 4000);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Death with no queued state: in mode 1, when selectOption(11)
                                    // returns false, hard mode records and finishes the level and
                                    // other modes queue state 3. Mode 2 always records and
                                    // finishes.
                                    if (game.board.isDead() && game.nextState == -1) {
                                        if (GameScreen.gameMode == 1) {
                                            if (!game.selectOption(11)) {
                                                if (GameScreen.hardMode) {
                                                    game.recordScore();
                                                    game.finishLevel();
                                                    game.nextState = 2;
                                                } else {
                                                    game.nextState = 3;
                                                }
                                            }
                                        } else if (GameScreen.gameMode == 2) {
                                            game.recordScore();
                                            game.finishLevel();
                                            game.nextState = 2;
                                        }
                                    }
                                    outcome = 0;
                                }
                            }
                        } else {
                            outcome = 0;
                        }
                    }
                }
                // State codes 1 to 8 are one-tick events: each is cleared after the tick that saw
                // it.
                boolean eventHandled;
                switch (levelController.stateCode) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        eventHandled = true;
                        break;
                    default:
                        eventHandled = false;
                        break;
                }
                if (eventHandled) {
                    levelController.stateCode = 0;
                }
                // Outcome 1 becomes 5; outcomes 7, 8 and 9 are returned as they are; 0 falls
                // through to the popup countdown.
                if (outcome == 1) {
                    return 5;
                }
                if (outcome != 7 && outcome != 8 && outcome != 9) {
                    break;
                }
                return outcome;
            }
            // Level select. In the tutorial, its first tick selects option 0; later ticks run like
            // a game tick with only the overlay.
            case 37:
                if (tutorialMode) {
                    if (tutorialStep) {
                        tutorialStep = false;
                        levelController.selectOption(0);
                        break;
                    }

                    GameScreen game = levelController;
                    if (game.nextState != -1) {
                        game.applyNextState();
                        break;
                    }
                    if (game.started) {
                        game.updateRightSoftKey();
                        game.started = false;
                    }
                    if (game.pendingKey != -1) {
                        game.clearPendingAction();
                    }
                    game.updateOverlay(delta);
                    break;
                }

                if (pendingRefresh) {
                    pendingRefresh = false;
                    levelController.updateRightSoftKey();
                }

                // When the step animation ends, levelWasReset goes back to false.
                if (transitionTimer > 0) {
                    transitionTimer -= delta;
                    if (transitionTimer <= 0) {
                        transitionTimer = 0;
                        levelWasReset = false;
                    }
                }

                // A confirmed level waits for the cursor animation, or ends at once when the
                // soft-key path removed the sprite. It then copies the level to the game, saves
                // and returns -2.
                if (isTransitioning) {
                    boolean done = false;
                    if (cursorSprite != null) {
                        cursorSprite.advance(delta);
                        if (cursorSprite.isFinished()) {
                            done = true;
                        }
                    } else {
                        done = true;
                    }

                    if (done) {
                        GameScreen.level = currentLevel;
                        isTransitioning = false;
                        saveGame();
                        return -2;
                    }
                }

                // Leaving the level select saves first and returns 17.
                if (exitRequested) {
                    exitRequested = false;
                    saveGame();
                    return 17;
                }

                // These four sprites animate only when no confirm or exit ended the tick.
                levelNumberSprite.advance(delta);
                nextArrow.advance(delta);
                gateSprite.advance(delta);
                doneSprite.advance(delta);
                break;
            default:
                break;
        }

        // The popup disappears 2000 ms after it opened. Ticks that return early do not count
        // toward this.
        if (popupTimer > 0) {
            popupTimer -= delta;
            if (popupTimer <= 0) {
                if (popup != null) {
                    popup.release();
                    popup = null;
                }
            }
        }

        return -1;
    }

    /**
     * Draws the given state onto g through the shared painter. Most states fill the screen first,
     * then draw their sprites or lists centered.
     */
    public final void paintState(int state, Graphics g) {
        Painter painter;
        (painter = Canvas.getPainter()).setGraphics(g);
        switch (state) {
            case 20:
                painter.setColor(COL_MENU_BG);
                painter.fillRect(0, 0, Canvas.getWidth(), Canvas.getHeight());
                // The title and dialog animations are drawn at the screen center, so their sheets
                // must carry their own offsets.
                titleSprite.draw(Canvas.getWidth() >> 1, Canvas.getHeight() >> 1);
                return;
            case 21: {
                Painter dialogPainter;
                (dialogPainter = Canvas.getPainter()).setColor(COL_MENU_BG);
                dialogPainter.fillRect(0, 0, Canvas.getWidth(), Canvas.getHeight());
                dialogSprite.draw(Canvas.getWidth() >> 1, Canvas.getHeight() >> 1);
                return;
            }
            case 22:
            case 38:
                // The logo draws behind both score screens; screenId, not state, picks the heading
                // and lists.
                GameScreen.drawLogo(g);
                switch (screenId) {
                    case 22:
                        // Headings are centered across the top, scrollY / 4 below the edge.
                        lineFont.drawString(g, menuLabels[0], Canvas.getWidth() >> 1, scrollY >> 2, Graphics.TOP | Graphics.HCENTER);
                        if (menus[0] != null) {
                            menus[0].paint(g);
                        }

                        if (menus[1] != null) {
                            menus[1].paint(g);
                        }

                        if (menus[2] != null) {
                            menus[2].paint(g);
                            return;
                        }
                        break;
                    case 38:
                        lineFont.drawString(g, menuLabels[1], Canvas.getWidth() >> 1, scrollY >> 2, Graphics.TOP | Graphics.HCENTER);
                        if (optionsMenu != null) {
                            optionsMenu.paint(g);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 23:
            case 24:
                // Ad screens: shownIndex -1 draws the first special screen and -2 the second, full
                // screen.
                clearScreen();
                if (AdLinks.shownIndex < 0) {
                    if (AdLinks.shownIndex == -1) {
                        AdLinks.firstScreen.paintAt(g, 0, 0);
                    }

                    if (AdLinks.shownIndex == -2) {
                        AdLinks.secondScreen.paintAt(g, 0, 0);
                    }
                    return;
                }

                if (AdLinks.activeList != null) {
                    int offset = 0;
                    // With more than one page the list is shifted right by the arrow width plus 5
                    // to leave room for the left arrow.
                    if (AdLinks.total > 1) {
                        offset = AdLinks.rightArrow.getWidth() + 5;
                    }

                    AdLinks.activeList.paintAt(g, offset, 0);
                    if (AdLinks.shownIndex > -1 && AdLinks.total > 1) {
                        // The arrows sway 0 to 4 pixels outward every 600 ms. At 1450 ms elapsed
                        // the value is 12 % 5 = 2, so the left arrow sits at x 3 and the right one
                        // at width minus 3. Anchors 6 and 10 are VCENTER with LEFT and with RIGHT.
                        int bounce = AdLinks.elapsed / 120 % 5;
                        g.drawImage(AdLinks.leftArrow, 5 - bounce,
                                Canvas.getHeight() / 2, 6);
                        g.drawImage(AdLinks.rightArrow,
                                Canvas.getWidth() - 5 + bounce,
                                Canvas.getHeight() / 2, 10);
                    }
                }
                return;
            case 25:
            case 26:
            case 27:
            case 29:
            case 30:
            case 35:
            case 36: {
                clearScreen();
                TrialController trial = trialController;
                // Trial screens draw only when the trial has a link and a built screen.
                if (trial.hasLink && trial.screen != null) {
                    trial.screen.paintAt(g, 0, 0);
                }
                return;
            }
            // Game screen: black fill, then the field (sliding during a turn change), then the
            // HUD, floating texts and overlay.
            case 28: {
                GameScreen game = levelController;
                int width = Canvas.getWidth();
                int height = Canvas.getHeight();
                Painter gamePainter;
                (gamePainter = Canvas.getPainter()).reset();
                int level = GameScreen.level;
                int turnIndex = GameScreen.turn - 1;
                int colorIndex = Difficulty.difficulty;
                gamePainter.setColor(0);
                gamePainter.fillRect(0, 0, width, height);
                int fromX = 0;
                int toX = 0;
                int fromTurn = 0;
                int toTurn = 0;
                boolean sliding = false;
                // A slide happens in mode 1 while a turn change runs. span is 14 pixels per field
                // column, and shift grows as transitionTime falls from 1500. With 10 columns, span
                // is 140, and at 750 ms shift is 70.
                if (GameScreen.gameMode == 1
                        && (game.board.getState() == 4 || game.board.getState() == 5)
                        && GameScreen.transitionTime > 0) {
                    sliding = true;
                    int span = 14 * game.field.getColumns();
                    int shift = span - span * GameScreen.transitionTime / 1500;
                    // State 5 slides left from this turn to the next: the old field at minus
                    // shift, the new one at span minus shift. State 4 slides right toward the turn
                    // two below.
                    if (game.board.getState() == 5) {
                        fromX = -shift;
                        toX = span - shift;
                        fromTurn = GameScreen.turn - 1;
                        toTurn = GameScreen.turn;
                    } else if (game.board.getState() == 4) {
                        fromX = shift;
                        toX = -span + shift;
                        fromTurn = GameScreen.turn - 1;
                        toTurn = GameScreen.turn - 2;
                    }
                }

                if (game.field != null) {
                    if (sliding) {
                        game.field.beginClip(fromX, 0);
                        game.field.beginClip(toX, 0);
                    } else {
                        game.field.beginDraw();
                    }
                } else {
                    // Without a field the screen gets a solid color. In mode 1 the color comes
                    // from the level band (1 to 4, 5 to 8, 9 to 12, above), and in mode 2 from
                    // difficulty 0 to 3.
                    if (GameScreen.gameMode == 1) {
                        if (level <= 4) {
                            g.setColor(4508409);
                        } else if (level <= 8) {
                            g.setColor(7184647);
                        } else if (level <= 12) {
                            g.setColor(7854302);
                        } else {
                            g.setColor(16751412);
                        }
                    } else if (GameScreen.gameMode == 2) {
                        if (colorIndex == 0) {
                            g.setColor(4508409);
                        } else if (colorIndex == 1) {
                            g.setColor(7184647);
                        } else if (colorIndex == 2) {
                            g.setColor(7854302);
                        } else {
                            g.setColor(16751412);
                        }
                    }

                    g.fillRect(0, 0, width, height);
                }

                if (game.field != null) {
                    if (GameScreen.transitionTime > 0 && GameScreen.gameMode == 1
                            && (game.board.getState() == 4 || game.board.getState() == 5)) {
                        // The scroll offset follows the incoming field, except when sliding from
                        // turn index 1, where it follows the outgoing one.
                        GameScreen.scrollOffset = toX;
                        if (fromTurn == 1) {
                            GameScreen.scrollOffset = fromX;
                        }

                        game.field.drawLevel(game.board, fromTurn, fromX, 0, false);
                        // An edge is drawn on whichever of the two fields has the lower turn
                        // index.
                        if (fromTurn < toTurn) {
                            game.field.drawEdge(fromX, 0, game.field.getFieldWidth(),
                                    game.field.getFieldHeight(), true);
                        }

                        game.field.drawLevel(game.board, toTurn, toX, 0, true);
                        if (toTurn < fromTurn) {
                            game.field.drawEdge(toX, 0, game.field.getFieldWidth(),
                                    game.field.getFieldHeight(), false);
                        }

                        // Both fields are painted at their slide positions after both are drawn.
                        game.field.paintLevel(g, game.board, fromTurn, fromX, 0);
                        game.field.paintLevel(g, game.board, toTurn, toX, 0);
                    } else {
                        // Without a slide, the current turn is prepared and painted in place, with
                        // pieces on the bonus turn.
                        game.field.prepare(game.board, turnIndex);
                        if (GameScreen.gameMode == 1) {
                            if (GameScreen.hasBonus
                                    && GameScreen.turn == GameScreen.bonusPiece) {
                                game.field.paintBonusLevel(g, game.board, game.pieces, GameScreen.actionCode,
                                        turnIndex, 0, 0);
                            } else {
                                game.field.paintLevel(g, game.board, turnIndex, 0, 0);
                            }
                        } else {
                            game.field.paintLevel(g, game.board, turnIndex, 0, 0);
                        }
                    }
                }

                if (game.field != null) {
                    if (sliding) {
                        game.field.endClip(fromX, 0);
                        game.field.endClip(toX, 0);
                    } else {
                        game.field.endDraw();
                    }
                }

                if (GameScreen.gameMode == 1) {
                    if (game.lastState != 2) {
                        // The HUD is hidden while the game's last state is 2. Hard mode shows only
                        // the score, at the right (anchor 24 is TOP with RIGHT).
                        if (GameScreen.hardMode) {
                            game.lineFont.drawString(g, game.score + "",
                                    Canvas.getWidth() - 5, game.panelX, 24);
                        } else {
                            int barY = game.panelX;
                            // The gauge length is the trail length. It is the segment count while
                            // dying and 0 when dead, and while growing or in state 3 it is the
                            // larger of the peak and the current length.
                            int length = game.board.getLength();
                            if (game.board.isDying()) {
                                length = game.board.getSegmentCount();
                            } else if (game.board.isDead()) {
                                length = 0;
                            }

                            if (GameScreen.gameMode == 1
                                    && (game.board.isGrowing() || game.board.getState() == 3)) {
                                length = game.board.getPeakLength();
                                if (game.board.getLength() > length) {
                                    length = game.board.getLength();
                                }
                            }

                            // Frame 0 is the empty gauge and frame 1 the full one, clipped to the
                            // filled part.
                            game.versionLabel.setFrameIndex(0);
                            game.versionLabel.draw(g, 5, barY);
                            int clipX = g.getClipX();
                            int clipY = g.getClipY();
                            int clipWidth = g.getClipWidth();
                            int clipHeight = g.getClipHeight();
                            game.versionLabel.setFrameIndex(1);
                            // the filled bar shows the length reached against the target
                            int filled = length * game.versionLabel.getFrameWidth() / GameScreen.targetCount;
                            g.setClip(5, game.panelX, filled, game.versionLabel.getFrameHeight());
                            game.versionLabel.draw(g, 5, barY);
                            // The caller's clip is restored so nothing after the gauge is cut.
                            g.setClip(clipX, clipY, clipWidth, clipHeight);
                            if (GameScreen.bonusReady) {
                                game.iconSprite.draw(g, 5, barY);
                            }

                            // Markers run left to right from the timer position, one marker frame
                            // width plus 1 pixel apart; null markers still take their slot.
                            int markerX = game.timerX;
                            int markerY = game.timerY;
                            if (game.markerSprites != null) {
                                for (int k = 0; k < game.markerSprites.length; k++) {
                                    if (game.markerSprites[k] != null) {
                                        game.markerSprites[k].draw(g, markerX, markerY);
                                    }

                                    markerX += game.markerSprite.getFrameWidth() + 1;
                                }
                            }

                            game.lineFont.drawString(g, game.score + "",
                                    Canvas.getWidth() - 5, game.panelX, 24);
                        }
                    }
                } else if (GameScreen.gameMode == 2 && game.lastState != 2) {
                    // Mode 2 shows only the score, centered at the top (anchor 17 is TOP with
                    // HCENTER).
                    game.lineFont.drawString(g, game.score + "", Canvas.getWidth() >> 1,
                            game.panelX, 17);
                }

                game.drawPopups(g);
                game.paintOverlay(g);
                return;
            }
            case 31:
            case 32:
            case 33:
            case 34:
                // States 31 to 34 are only a black fill.
                painter.setColor(0);
                painter.fillRect(0, 0, Canvas.getWidth(), Canvas.getHeight());
                break;
            // Level select: white fill and background, then the star ring, pointer, world frame,
            // number, footer, arrows and button, with the bonus count at the top.
            case 37: {
                Painter selectPainter = Canvas.getPainter();
                int width = Canvas.getWidth();
                int height = Canvas.getHeight();
                selectPainter.setColor(16777215);
                selectPainter.fillRect(0, 0, width, height);
                bgSprite.draw(width >> 1, height >> 1);
                // Each world has 4 stages, so the star frame base is stage slot times 3: level 6
                // is slot 1, frame 3.
                int slot = (currentLevel - 1) % 4;
                int frame;
                if (transitionTimer > 0) {
                    // offset falls from 3 to 0 as the 500 ms timer runs out. Stepping up from
                    // level 1 to 2 shows frames 0, 1, 2 and then 3; stepping down into slot 0
                    // shows 3, 2, 1 and then 0.
                    int offset = 3 * transitionTimer / 500;
                    if (slot == 0) {
                        if (levelWasReset) {
                            frame = slot + offset;
                        } else {
                            int frames;
                            // Stepping up into slot 0 counts back from the sheet's end. With F
                            // frames it shows F-3, F-2 and F-1, then 0, because F itself is past
                            // the last frame.
                            if ((frame = (frames = starSprite.getFrameCount()) - offset) > frames - 1) {
                                frame = 0;
                            }
                        }
                    } else if (levelWasReset) {
                        frame = slot * 3 + offset;
                    } else {
                        frame = slot * 3 - offset;
                    }
                } else {
                    frame = slot * 3;
                }

                // Stepping up into slot 0 would otherwise reach a negative frame.
                if (frame < 0) {
                    frame = 0;
                }

                int shiftY = 0;
                int buttonShift = 0;
                // Screens from 270 to 319 pixels high push the ring down by 320 minus height and
                // the button down by 9; a 300 pixel screen shifts by 20.
                if (height >= 270 && height < 320) {
                    shiftY = 320 - height;
                    buttonShift = 9;
                }

                starSprite.setFrameIndex(frame);
                starSprite.draw(width >> 1, (height >> 1) + shiftY);
                pointerSprite.draw(width >> 1, (height >> 1) + shiftY);
                // The world frame is (level - 1) / 4, so levels 1 to 4 use frame 0.
                int world = (currentLevel - 1) / 4;
                frameSprite.setFrameIndex(world);
                frameSprite.draw(width >> 1, (height >> 1) + shiftY);
                levelNumberSprite.draw(width >> 1, height >> 1);
                footerSprite.draw(width >> 1, height + shiftY);
                // The left arrow uses one sprite when a lower level exists and the other on level
                // 1.
                if (currentLevel > 1) {
                    nextArrow.draw(width >> 1, (height >> 1) + shiftY);
                } else {
                    prevArrow.draw(width >> 1, (height >> 1) + shiftY);
                }

                // The right side shows gateSprite below the unlocked maximum and nextArrowDim at
                // or above it.
                if (currentLevel < maxLevel) {
                    gateSprite.draw(width >> 1, (height >> 1) + shiftY);
                } else {
                    nextArrowDim.draw(width >> 1, (height >> 1) + shiftY);
                }

                // A level above maxLevel shows failSprite. The cursor animation shows while a
                // confirm runs, and doneSprite otherwise.
                if (currentLevel > maxLevel) {
                    failSprite.draw(width >> 1, (height >> 1) + buttonShift);
                } else if (isTransitioning && cursorSprite != null) {
                    cursorSprite.draw(width >> 1, (height >> 1) + buttonShift);
                } else {
                    doneSprite.draw(width >> 1, (height >> 1) + buttonShift);
                }

                lineFont.drawString(g, "" + levelController.bonus, Canvas.getWidth() >> 1, -1, Graphics.TOP | Graphics.HCENTER);
                // In the tutorial, the game overlay draws over the level select.
                if (tutorialMode) {
                    levelController.paintOverlay(g);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Called on each state change with the state left, the state entered and its list. It restores
     * menu focus, saves settings when leaving state 4, plays the state's music and remembers the
     * list and state.
     */
    public final void enterState(int previous, int next, ItemList newMenu) {
        switch (next) {
            case 0:
            case 36:
                inGame = false;
                // Coming back from the ad screen focuses item 7; otherwise a row saved by command
                // 22 or 23 is selected once.
                if (previous == 24) {
                    newMenu.select(7);
                    break;
                }
                if (pendingMenuId != -1) {
                    newMenu.select(pendingMenuId);
                    pendingMenuId = -1;
                }
                break;
            case 4:
            case 10:
                inGame = false;
                break;
            case 16:
                newMenu.select(1);
                break;
            case 28:
                inGame = true;
                break;
            // Entering state 34 marks the midlet to quit.
            case 34:
                Screen.midlet.quitPending = true;
                break;
            default:
                break;
        }
        if (previous == 4) {
            saveSettings();
        }
        this.previousScreen = previous;
        // Music is skipped only when the ad screen opened a link and is the state being left.
        if (!suppressReplace || previous != 24) {
            playMusicFor(next);
        }
        this.menu = newMenu;
        this.screenId = next;
    }

    /**
     * Routes a key or command to the state shown. type 0 is a key press with keyChar as its
     * translated code, type 3 a command whose id is key, and types 0 and 1 go on to the score
     * lists.
     */
    public final void onInput(int state, int key, int type) {
        int keyChar = Canvas.translateKey(key);
        // A confirm is key code 53 pressed, or a command whose command type is 0.
        boolean confirm = type == 0 && keyChar == 53 || type == 3 && Canvas.getCommandType(key) == 0;
        switch (state) {
            case 0:
                // Main menu: each key press is recorded only when platform property 16 is present.
                if (type == 0 && Canvas.getProperty(16) != null) {
                    if (cheatHistory == null) {
                        cheatHistory = new int[CHEAT_SEQUENCE.length];
                    }
                    // Ring-buffer write at cheatCount modulo the length. The check then reads from
                    // slot cheatCount + 1 onward, oldest key first. With 10 slots, the 10th key
                    // (count 9) lands in slot 9, and slots 0 to 9 are compared in order.
                    cheatHistory[cheatCount % CHEAT_SEQUENCE.length] = keyChar;
                    boolean mismatch = false;
                    for (int k = 0; k < CHEAT_SEQUENCE.length && !mismatch; k++) {
                        if (cheatHistory[(cheatCount + k + 1) % CHEAT_SEQUENCE.length] != CHEAT_SEQUENCE[k]) {
                            mismatch = true;
                        }
                    }
                    if (!mismatch) {
                        cheatEntered = true;
                        levelController.secretEnabled = true;
                        // The popup takes three quarters of each side, less the soft-key height,
                        // centered. On 240 by 320 with a 20 pixel soft-key bar it is 180 by 220 at
                        // 30, 50.
                        int popupWidth = Canvas.getWidth() - (Canvas.getWidth() >> 2);
                        int popupHeight = Canvas.getHeight() - (Canvas.getHeight() >> 2)
                                - Canvas.getSoftkeyHeight();
                        int popupX = Canvas.getWidth() - popupWidth >> 1;
                        int popupY = Canvas.getHeight() - popupHeight >> 1;
                        popupTimer = 2000;
                        popup = new ItemList();
                        popup.setup(1, 1, 3);
                        popup.setItem(0, 1, Canvas.getText(23), (Image[]) null, -1);
                        popup.commands[0] = 1;
                        popup.setLayout(4);
                        popup.setBounds(popupX, popupY, popupWidth, popupHeight);
                    }
                    // The count grows after the check, so the check always includes the key just
                    // written.
                    cheatCount++;
                }
                break;
            case 8:
                // Keys 50 and 56 apply the language of the selected row at once.
                if (type == 0 && (keyChar == 50 || keyChar == 56)) {
                    int selected = menu.selected;
                    Canvas.setLanguage(Canvas.getLanguages()[selected][1]);
                    return;
                }
                break;
            case 20:
            case 21:
                if (confirm) {
                    busy = true;
                    return;
                }
                break;
            case 22:
            case 38:
                if (type == 0 || type == 1) {
                    if (state == 22) {
                        if (menus[0] != null) {
                            menus[0].handleKey(key, type);
                        }
                        if (menus[1] != null) {
                            menus[1].handleKey(key, type);
                        }
                        if (menus[2] != null) {
                            menus[2].handleKey(key, type);
                        }
                    } else if (optionsMenu != null) {
                        optionsMenu.handleKey(key, type);
                    }
                }
                // Command key 5 asks to leave; the next tick returns -3.
                if (type == 3 && key == 5) {
                    pendingBack = true;
                    return;
                }
                break;
            case 23:
            case 24:
                if (AdLinks.activeList != null) {
                    // On a normal page, keys 52 and 54 step back and forward with wraparound: with
                    // 3 pages, 52 on page 0 goes to page 2. The active list still gets the key.
                    if (AdLinks.pages != null) {
                        int pressed = 0;
                        if (type == 0) {
                            pressed = Canvas.translateKey(key);
                        }
                        if (AdLinks.shownIndex >= 0) {
                            if (pressed == 52) {
                                if (--AdLinks.pageIndex < 0) {
                                    AdLinks.pageIndex = AdLinks.pages.length - 1;
                                }
                            } else if (pressed == 54 && ++AdLinks.pageIndex > AdLinks.pages.length - 1) {
                                AdLinks.pageIndex = 0;
                            }
                        }
                    }
                    AdLinks.activeList.handleKey(key, type);
                }
                return;
            case 25:
            case 26:
            case 27:
            case 29:
            case 30: {
                TrialController trial = trialController;
                // Trial input reaches the screen only while it has a link and is not finished.
                if (trial.hasLink && !trial.finished) {
                    if (trial.screen != null) {
                        trial.screen.handleKey(key, type);
                    }
                    return;
                }
                return;
            }
            case 28:
                levelController.handleInput(key, type);
                return;
            case 31:
            case 32:
            case 33:
            case 37:
                // Level select: during the tutorial all input goes to the game.
                if (tutorialMode) {
                    levelController.handleInput(key, type);
                    return;
                }
                if (type == 0) {
                    if (keyChar == 54) {
                        // Key 54 steps up to at most 16, even above maxLevel; key 52 steps down to
                        // at least 1. Each step starts the 500 ms animation and refreshes the soft
                        // key.
                        if (currentLevel < 16) {
                            levelWasReset = false;
                            currentLevel++;
                            transitionTimer = 500;
                            pendingRefresh = true;
                            return;
                        }
                        break;
                    }
                    if (keyChar == 52) {
                        if (currentLevel > 1) {
                            levelWasReset = true;
                            currentLevel--;
                            transitionTimer = 500;
                            pendingRefresh = true;
                            return;
                        }
                        break;
                    }
                    // Key 53 confirms only an unlocked level and restarts the cursor animation
                    // from frame 0.
                    if (keyChar == 53) {
                        if (currentLevel <= maxLevel) {
                            isTransitioning = true;
                            cursorSprite.setFrame(0);
                            return;
                        }
                        break;
                    }
                    // After the sequence was entered, key 48 unlocks all 16 levels.
                    if (keyChar == 48 && cheatEntered) {
                        pendingRefresh = true;
                        maxLevel = 16;
                        return;
                    }
                    break;
                }
                // Command key 0 confirms without the animation: with no cursor sprite the next
                // tick ends at once.
                if (type == 3 && key == 0) {
                    if (currentLevel <= maxLevel) {
                        cursorSprite = null;
                        isTransitioning = true;
                        return;
                    }
                    break;
                }
                // Any other event with code 53 while confirming also drops the animation and
                // finishes on the next tick.
                if (keyChar == 53 && isTransitioning) {
                    if (currentLevel <= maxLevel) {
                        cursorSprite = null;
                        isTransitioning = true;
                        return;
                    }
                    break;
                }
                // Command key 5 asks to leave; the next tick saves and returns 17.
                if (type == 3 && key == 5) {
                    exitRequested = true;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Answers the framework's yes or no checks by number. Some always answer the same, some read
     * flags, and 50 and 52 also change game state.
     */
    public final boolean checkCondition(int condition) {
        switch (condition) {
            // True only while no language has been chosen.
            case 39:
                if (selectedSlot == -1) {
                    return true;
                }
                return false;
            case 40:
                return hasSettings;
            case 41:
                return true;
            case 42:
                return trialController.isEnabled(3);
            case 43:
                return trialController.isEnabled(5);
            case 44:
                return false;
            case 45:
                return false;
            case 46:
                return true;
            case 47:
            case 48:
            case 49:
                return false;
            case 50:
                // After a level ends in challenge mode, a raised endSignal completes the level.
                // Otherwise a hard-mode challenge round is set up on turn 4 and false keeps the
                // current state.
                if (GameScreen.challengeMode) {
                    if (GameScreen.endSignal) {
                        advanceLevel();
                        saveGame();
                        return true;
                    }
                    GameScreen game = levelController;
                    GameScreen.clearedCount = 0;
                    GameScreen.turn = 4;
                    GameScreen.levelCleared = false;
                    GameScreen.locked = false;
                    game.lineDone = false;
                    GameScreen.bonusReady = false;
                    GameScreen.hardMode = true;
                    game.shrinkPending = true;
                    // The challenge starts at tile 3's start cell and direction on a rebuilt board
                    // with difficulty 1.
                    Tile stage = game.tiles[3];
                    byte[] start = stage.start;
                    byte direction = (byte) game.tiles[3].startDir;
                    game.board.setStart(start[0], start[1], direction);
                    game.board.build();
                    game.field.refreshCell(game.board, false);
                    game.board.setDifficulty(1);
                    game.syncBoard();
                    game.stateCode = 0;
                    // When next state 4 is queued or selectOption(2) returns false, the help label
                    // is shown and next state 1 is queued.
                    if (game.nextState == 4 || !game.selectOption(2)) {
                        game.currentLabel = game.labelHelp;
                        game.nextState = 1;
                    }
                    return false;
                }
                // Outside challenge mode a completed level always unlocks the next one and saves.
                advanceLevel();
                saveGame();
                return true;
            case 51:
                if (GameScreen.gameMode == 2) {
                    return false;
                }
                return true;
            // Starts a new game at level 1, but only once per fresh profile; later checks return
            // false.
            case 52:
                if (hasSave) {
                    GameScreen.level = 1;
                    levelController.prepareLevel();
                    hasSave = false;
                    saveGame();
                    return true;
                }
                return false;
            case 53:
                return true;
            case 54:
                return true;
            // Continue is offered only when a level was cleared and input is not blocked.
            case 55:
                if (blockInput) {
                    return false;
                }
                return canContinue;
            default:
                return false;
        }
    }

    /**
     * Marks a cleared level. The first clear of level 16 finishes the game instead, returning to
     * level 1 with continue off. Otherwise the next level unlocks only when this was the highest:
     * level 3 of 3 makes 4 of 4, while level 2 of 5 changes nothing.
     */
    private void advanceLevel() {
        canContinue = true;
        // This check reads the game's level, while the unlock check reads the level select's
        // level.
        if (!finished && GameScreen.level == 16) {
            finished = true;
            canContinue = false;
            currentLevel = 1;
            return;
        }
        if (currentLevel + 1 > maxLevel && maxLevel < 16) {
            maxLevel++;
            currentLevel = maxLevel;
            transitionTimer = 500;
        }
    }

    /**
     * Draws a framework list, with a white screen first for overlay layouts 4 and 5. On the main
     * menu the popup from the key sequence draws on top.
     */
    public final void paintMenu(int state, Graphics g, ItemList list) {
        if (isOverlayLayout(list)) {
            Painter painter;
            (painter = Canvas.getPainter()).setColor(COL_MENU_BG);
            painter.fillRect(0, 0, Canvas.getWidth(), Canvas.getHeight());
        }

        list.paint(g);
        if (state == 0 && popup != null) {
            popup.paint(g);
        }
    }

    /**
     * White fill under the ad and trial screens.
     */
    private static void clearScreen() {
        Painter painter;
        (painter = Canvas.getPainter()).setColor(COL_MENU_BG);
        painter.fillRect(0, 0, Canvas.getWidth(), Canvas.getHeight());
    }

    /**
     * Runs a menu command by number: sound, continuing, resuming, volume, profile reset,
     * difficulty, game mode, starting a round and language.
     */
    public final void runCommand(int cmd) {
        switch (cmd) {
            case 2:
                soundOn = true;
                break;
            // Continue replays the highest unlocked level in mode 1.
            case 3:
                currentLevel = maxLevel;
                GameScreen.level = maxLevel;
                GameScreen.gameMode = 1;
                levelController.prepareLevel();
                return;
            case 4:
                blockInput = false;
                return;
            case 9:
                saveGame();
                return;
            // Resume clears pending actions and marks the game started, so the next tick refreshes
            // the left soft key. A game still in state 0 is also asked to enter state 1.
            case 10: {
                blockInput = false;
                GameScreen game;
                (game = levelController).clearPendingAction();
                game.started = true;
                game.currentLabel = game.labelDefault;
                if (game.lastState == 0) {
                    game.nextState = 1;
                }

                Screen.midlet.resumeGame();
                return;
            }
            case 11:
            case 28: {
                // Command 28 reads toggle 0 and command 11 reads toggle 1; a non-zero toggle sets
                // volume 3 and zero sets 0, and the choice is saved.
                int index = cmd == 28 ? 0 : 1;
                int kind = menu.toggles[index];
                setVibrate(kind != 0);
                Canvas.play(-1, 1);
                saveSettings();
                return;
            }
            // These commands all wipe the profile and store an empty gamedata record.
            case 12:
            case 13:
            case 14:
            case 29:
            case 30:
            case 31:
            case 33:
                resetGame();
                return;
            case 15:
                blockInput = true;
                return;
            case 16:
                levelController.prepareLevel();
                return;
            // Commands 18 to 21 pick difficulty 0 to 3.
            case 18:
                difficulty = 0;
                return;
            case 19:
                difficulty = 1;
                return;
            case 20:
                difficulty = 2;
                return;
            case 21:
                difficulty = 3;
                return;
            // Mode 1 is chosen and the menu row is kept to restore later.
            case 22:
                pendingMenuId = menu.selected;
                GameScreen.gameMode = 1;
                return;
            // Mode 2 is chosen, the menu row is kept, and the level is prepared right away.
            case 23:
                pendingMenuId = menu.selected;
                GameScreen.gameMode = 2;
                levelController.prepareLevel();
                return;
            // Starting a round clears floating texts and closes input until the trail grows to 3.
            case 24: {
                GameScreen game = levelController;
                if (GameScreen.gameMode == 1) {
                    game.startGame();
                } else if (GameScreen.gameMode == 2) {
                    game.restartRound();
                }

                if (game.popupTexts != null) {
                    for (int k = 0; k < game.popupTexts.length; ++k) {
                        game.popupTexts[k] = "";
                    }
                }

                game.inputEnabled = false;
                return;
            }
            case 25:
                GameScreen.gameMode = 2;
                levelController.prepareLevel();
                return;
            case 26:
            case 27:
                pendingRefresh = true;
                return;
            // Both commands only schedule a soft-key and screen refresh for the next tick.
            case 32:
                // A language change is applied and saved only when it differs from the current
                // one; command 36 below applies it regardless.
                selectedSlot = menu.selected;
                if (selectedSlot != Canvas.getLanguageIndex()) {
                    coil.show(selectedSlot);
                    saveSettings();
                    return;
                }
                break;
            case 34:
                setVibrate(true);
                return;
            case 35:
                setVibrate(false);
                return;
            case 36:
                selectedSlot = menu.selected;
                coil.show(selectedSlot);
                saveSettings();
                return;
            default:
                break;
        }
    }

    /**
     * Returns the text for a label request. Kind 0 variant 0 is the trial's link URL, and kind 3
     * variant 0 swaps to text 18 in hard mode. An empty text becomes null so the framework can
     * leave the entry out.
     */
    public final String getLabel(int kind, int id, int variant) {
        if (kind == 3) {
            if (variant == 0 && isHardMode) {
                id = 18;
            }
        } else if (kind == 0 && variant == 0) {
            return trialController.getLinkUrl();
        }

        String text;
        if ((text = Canvas.getText(id)) != null && text.length() == 0) {
            return null;
        }
        return text;
    }

    /**
     * Pass 1 gives items 7 and 8 the small font, and pass 2 sets toggles 0 (item 4) and 1 (item
     * 10) from the volume, 0 for silent and 1 otherwise.
     */
    public final void styleMenuItem(int id, ItemList list, int pass) {
        if (pass != 0) {
            if (pass == 1) {
                switch (id) {
                    case 7:
                        list.setStyle(null, versionLabel, versionLabel);
                        break;
                    case 8:
                        list.setStyle(null, versionLabel, versionLabel);
                        return;
                    default:
                        break;
                }
                return;
            }
            if (pass == 2) {
                int value;
                if (Canvas.getVolume() == 0) {
                    value = 0;
                } else {
                    value = 1;
                }
                switch (id) {
                    case 4:
                        list.toggles[0] = value;
                        break;
                    case 10:
                        list.toggles[1] = value;
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Item 9 is hidden when there is only one language; every other id is selectable.
     */
    public static boolean isSlotSelectable(int id) {
        switch (id) {
            case 9:
                if (Canvas.getLanguages().length == 1) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * True when either value equals 1.
     */
    public static boolean matchesEither(int first, int second) {
        return second != 1 && first != 1 ? false : true;
    }

    /**
     * Spacing values by kind. Kind 0 is 1 until the highlight font was attempted and 0 after; kind
     * 1, 5, 6 and unlisted kinds give 0.
     */
    public final int getSpacing(int kind) {
        switch (kind) {
            case 0:
                return backdropLoaded ? 0 : 1;
            case 1:
            default:
                return 0;
            case 2:
                return 50;
            case 3:
                return 4;
            case 4:
                return 20;
            case 5:
                return 0;
            case 6:
                return 0;
            case 7:
                return 1;
            case 8:
                return 13;
        }
    }

    /**
     * Builds what a state needs, one step per (kind, id) call.
     */
    public final void loadResources(int kind, int id) {
        switch (kind) {
            case 0:
                if (id == 0 && !this.backdropLoaded) {
                    // The button font is kept as fallback before the load, so a failed sheet still
                    // leaves a usable font, and the flag is set either way so no retry happens.
                    this.backdrop = this.buttonFont;
                    try {
                        Frame sheet = ImageBank.loadFrame(65553);
                        this.backdrop = new BitmapFont(sheet, Canvas.loadAsset(65541), null, 16711680, 0);
                    } catch (IOException e) {
                        // keep the button font as highlight font
                    }

                    this.backdropLoaded = true;
                }
                return;
            // Kind 2 has the game screen load state id; a failing load prints its trace and
            // returns without the state.
            case 2:
                try {
                    this.levelController.enterState(id);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            case 3:
                if (id == 0 && this.hasSettings) {
                    this.trialController.buildScreens();
                }

                if (id == 3) {
                    // The spinner shared by the score screens loads only once and stays loaded.
                    if (GameScreen.spinnerSprite == null) {
                        GameScreen.spinnerSprite = new Sprite(ImageBank.openSheet(131215, true));
                    }
                    return;
                }
                break;
            case 4:
                if (id == 0) {
                    this.titleSprite = new Sprite(65555);
                    return;
                }

                if (id == 1) {
                    dialogSprite = new Sprite(131301);
                    return;
                }

                if (id == 2) {
                    return;
                }
                break;
            // The score screens are built in order of id. 0 makes the array, 1 to 3 the lists, 4
            // fills the table, 5 lays it out, 6 makes the options list, 7 fills it, 8 sets its
            // spacing and 9 lays it out, so each id needs the earlier ones.
            case 5:
            case 8:
                if (id == 0) {
                    menus = new ItemList[3];
                } else if (id == 1) {
                    menus[0] = new ItemList();
                    menus[0].setup(1, 5, 4);
                    menus[0].setLayout(2);
                } else if (id == 2) {
                    menus[1] = new ItemList();
                    menus[1].setup(1, 5, 0);
                    menus[1].setLayout(2);
                } else if (id == 3) {
                    menus[2] = new ItemList();
                    menus[2].setup(1, 5, 1);
                    menus[2].setLayout(2);
                } else if (id == 4) {
                    // Best scores are indexed by level minus 1, and only positive scores count.
                    int[] scores = levelController.bestScores;
                    int fifth = -1;
                    int fourth = -1;
                    int third = -1;
                    int second = -1;
                    int first = -1;
                    // pick the five highest level scores, one rank per pass
                    for (int rank = 1; rank <= 5; rank++) {
                        // Each pass picks the highest score not taken by an earlier pass; ties
                        // keep the lower index because the comparison is strict. Scores {0, 50,
                        // 80, 50} rank index 2, then 1, then 3.
                        for (int k = 0; k < scores.length; k++) {
                            if (scores[k] > 0) {
                                switch (rank) {
                                    case 1:
                                        if (first == -1) {
                                            first = k;
                                            break;
                                        }
                                        if (scores[k] > scores[first]) {
                                            first = k;
                                        }
                                        break;
                                    case 2:
                                        if (second == -1) {
                                            if (k != first) {
                                                second = k;
                                            }
                                            break;
                                        }
                                        if (scores[k] > scores[second] && k != first) {
                                            second = k;
                                        }
                                        break;
                                    case 3:
                                        if (third == -1) {
                                            if (k != first && k != second) {
                                                third = k;
                                            }
                                            break;
                                        }
                                        if (scores[k] > scores[third] && k != first && k != second) {
                                            third = k;
                                        }
                                        break;
                                    case 4:
                                        if (fourth == -1) {
                                            if (k != first && k != second && k != third) {
                                                fourth = k;
                                            }
                                            break;
                                        }
                                        if (scores[k] > scores[fourth] && k != first && k != second && k != third) {
                                            fourth = k;
                                        }
                                        break;
                                    case 5:
                                        if (fifth == -1) {
                                            if (k != first && k != second && k != third && k != fourth) {
                                                fifth = k;
                                            }
                                            break;
                                        }
                                        if (scores[k] > scores[fifth] && k != first && k != second && k != third
                                                && k != fourth) {
                                            fifth = k;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    // Missing ranks show "0" in the score column.
                    if (first == -1) {
                        menus[0].setItem(0, 1, "0", (Image[]) null, 0);
                    } else {
                        menus[0].setItem(0, 1, "" + scores[first], (Image[]) null, 0);
                    }
                    if (second == -1) {
                        menus[0].setItem(1, 1, "0", (Image[]) null, 0);
                    } else {
                        menus[0].setItem(1, 1, "" + scores[second], (Image[]) null, 0);
                    }
                    if (third == -1) {
                        menus[0].setItem(2, 1, "0", (Image[]) null, 0);
                    } else {
                        menus[0].setItem(2, 1, "" + scores[third], (Image[]) null, 0);
                    }
                    if (fourth == -1) {
                        menus[0].setItem(3, 1, "0", (Image[]) null, 0);
                    } else {
                        menus[0].setItem(3, 1, "" + scores[fourth], (Image[]) null, 0);
                    }
                    if (fifth == -1) {
                        menus[0].setItem(4, 1, "0", (Image[]) null, 0);
                    } else {
                        menus[0].setItem(4, 1, "" + scores[fifth], (Image[]) null, 0);
                    }
                    // The name column shows "-" for missing ranks.
                    for (int row = 0; row < 5; row++) {
                        int levelIndex = -1;
                        switch (row) {
                            case 0:
                                levelIndex = first;
                                break;
                            case 1:
                                levelIndex = second;
                                break;
                            case 2:
                                levelIndex = third;
                                break;
                            case 3:
                                levelIndex = fourth;
                                break;
                            case 4:
                                levelIndex = fifth;
                                break;
                            default:
                                break;
                        }
                        if (levelIndex == -1) {
                            menus[1].setItem(row, 1, "-", (Image[]) null, 0);
                        } else {
                            // shown as world-stage, four stages per world
                            String name;
                            // World is index / 4 + 1 and stage index % 4 + 1, so index 5 is "2-2".
                            if (levelIndex < 4) {
                                name = "1-";
                            } else if (levelIndex < 8) {
                                name = "2-";
                            } else if (levelIndex < 12) {
                                name = "3-";
                            } else {
                                name = "4-";
                            }
                            if (levelIndex != 0 && levelIndex != 4 && levelIndex != 8 && levelIndex != 12) {
                                if (levelIndex != 1 && levelIndex != 5 && levelIndex != 9 && levelIndex != 13) {
                                    if (levelIndex != 2 && levelIndex != 6 && levelIndex != 10 && levelIndex != 14) {
                                        if (levelIndex == 3 || levelIndex == 7 || levelIndex == 11
                                                || levelIndex == 15) {
                                            name = name + "4";
                                        }
                                    } else {
                                        name = name + "3";
                                    }
                                } else {
                                    name = name + "2";
                                }
                            } else {
                                name = name + "1";
                            }
                            menus[1].setItem(row, 1, name, (Image[]) null, 0);
                        }
                    }
                    // The third list gets five blank rows that only span the table's width.
                    menus[2].setItem(0, 1, "", (Image[]) null, 0);
                    menus[2].setItem(1, 1, "", (Image[]) null, 0);
                    menus[2].setItem(2, 1, "", (Image[]) null, 0);
                    menus[2].setItem(3, 1, "", (Image[]) null, 0);
                    menus[2].setItem(4, 1, "", (Image[]) null, 0);
                } else if (id == 5) {
                    // The two text columns sit side by side in screen halves, and the blank list
                    // spans the whole width. The block is centered vertically at the height
                    // menus[0] needs, at most 3/4 of the screen.
                    menus[0].columnSpacing = statBars;
                    menus[1].columnSpacing = statBars;
                    menus[2].columnSpacing = statBars;
                    int half = Canvas.getWidth() >> 1;
                    int maxHeight = Canvas.getHeight() * 3 / 4;
                    int tableHeight = menus[0].measure(half, maxHeight);
                    int top = (Canvas.getHeight() >> 1) - (tableHeight >> 1);
                    menus[0].setBounds(0, top, half, tableHeight);
                    menus[1].setBounds(half, top, half, tableHeight);
                    menus[2].setBounds(0, top, Canvas.getWidth(), tableHeight);
                    menus[0].bordered = false;
                    menus[1].bordered = false;
                    menus[0].activate();
                    menus[1].activate();
                    menus[2].activate();
                }
                if (id == 6) {
                    this.optionsMenu = new ItemList();
                    this.optionsMenu.setup(1, 4, 1);
                    this.optionsMenu.setLayout(2);
                }
                if (id == 7) {
                    int[] modeScores = levelController.bestScoresMode2;
                    // Language slot 1 gets a space before the colon, so rows read "text : score"
                    // instead of "text: score".
                    if (selectedSlot == 1) {
                        this.optionsMenu.setItem(0, 1, Canvas.getText(19) + " : " + modeScores[0],
                                (Image[]) null, 0);
                        this.optionsMenu.setItem(1, 1, Canvas.getText(20) + " : " + modeScores[1],
                                (Image[]) null, 0);
                        this.optionsMenu.setItem(2, 1, Canvas.getText(21) + " : " + modeScores[2],
                                (Image[]) null, 0);
                        this.optionsMenu.setItem(3, 1, Canvas.getText(22) + " : " + modeScores[3],
                                (Image[]) null, 0);
                    } else {
                        this.optionsMenu.setItem(0, 1, Canvas.getText(19) + ": " + modeScores[0],
                                (Image[]) null, 0);
                        this.optionsMenu.setItem(1, 1, Canvas.getText(20) + ": " + modeScores[1],
                                (Image[]) null, 0);
                        this.optionsMenu.setItem(2, 1, Canvas.getText(21) + ": " + modeScores[2],
                                (Image[]) null, 0);
                        this.optionsMenu.setItem(3, 1, Canvas.getText(22) + ": " + modeScores[3],
                                (Image[]) null, 0);
                    }
                }
                if (id == 8) {
                    this.optionsMenu.columnSpacing = this.optionSpacing;
                }
                // The options list is centered vertically at its measured height, at most 3/4 of
                // the screen, across the full width.
                if (id == 9) {
                    int width = Canvas.getWidth();
                    int maxHeight = Canvas.getHeight() * 3 / 4;
                    int listHeight = this.optionsMenu.measure(width, maxHeight);
                    int top = (Canvas.getHeight() >> 1) - (listHeight >> 1);
                    this.optionsMenu.setBounds(0, top, width, listHeight);
                    this.optionsMenu.activate();
                    return;
                }
                break;
            case 7:
                if (id == 0) {
                    // The tutorial runs when option state 0 is still 0; otherwise the soft key is
                    // refreshed on the first tick.
                    if (levelController.optionStates[0] == 0) {
                        tutorialMode = true;
                        tutorialStep = true;
                        pendingRefresh = false;
                    } else {
                        tutorialMode = false;
                        tutorialStep = false;
                        pendingRefresh = true;
                    }
                    // A saved level above the unlocked maximum is pulled back to it.
                    if (currentLevel > maxLevel) {
                        currentLevel = maxLevel;
                    }
                    levelWasReset = false;
                    this.bgSprite = new Sprite(ImageBank.openSheet(131202, true));
                    this.footerSprite = new Sprite(ImageBank.openSheet(131205, true));
                    this.levelNumberSprite = new Sprite(ImageBank.openSheet(131204, true));
                    this.pointerSprite = new Sprite(ImageBank.openSheet(131197, true));
                    this.starSprite = new Sprite(ImageBank.openSheet(131199, true));
                    this.frameSprite = new Sprite(ImageBank.openSheet(131201, true));
                    this.prevArrow = new Sprite(ImageBank.openSheet(131279, true));
                    this.nextArrowDim = new Sprite(ImageBank.openSheet(131271, true));
                    this.nextArrow = new Sprite(ImageBank.openSheet(131274, true));
                    this.gateSprite = new Sprite(ImageBank.openSheet(131280, true));
                    this.doneSprite = new Sprite(ImageBank.openSheet(131295, true));
                    this.failSprite = new Sprite(ImageBank.openSheet(131296, true));
                    // The cursor plays once without looping, so isFinished can end the confirm.
                    this.cursorSprite = new Sprite(ImageBank.openSheet(131294, true));
                    this.cursorSprite.setAnimation(0, 1, false);
                    this.cursorSprite.setFrame(0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Frees what loadResources built for a kind. Kind 2 frees the game screen's per-level objects,
     * so its tick and paint, which read board and field, need kind 2 loaded again before they run.
     */
    public final void unloadResources(int kind) {
        switch (kind) {
            case 0:
                backdrop = null;
                backdropLoaded = false;
                return;
            case 2: {
                GameScreen game;
                if ((game = this.levelController).board != null) {
                    game.board.release();
                    game.board = null;
                }

                if (game.popupTexts != null) {
                    for (int k = 0; k < game.popupTexts.length; ++k) {
                        game.popupTexts[k] = null;
                    }

                    game.popupTexts = null;
                }

                if (game.popupOffsets != null) {
                    game.popupOffsets = null;
                }

                if (game.popupX != null) {
                    game.popupX = null;
                }

                if (game.popupY != null) {
                    game.popupY = null;
                }

                if (game.versionLabel != null) {
                    game.versionLabel.release();
                    game.versionLabel = null;
                }

                if (game.iconSprite != null) {
                    game.iconSprite.release();
                    game.iconSprite = null;
                }

                if (game.gaugeSprite != null) {
                    game.gaugeSprite.release();
                    game.gaugeSprite = null;
                }

                if (game.markerSprite != null) {
                    game.markerSprite.release();
                    game.markerSprite = null;
                }

                // Marker entries are released without a null check.
                if (game.markerSprites != null) {
                    for (int k = 0; k < game.markerSprites.length; ++k) {
                        game.markerSprites[k].release();
                        game.markerSprites[k] = null;
                    }
                    game.markerSprites = null;
                }

                if (game.cursorSprite != null) {
                    game.cursorSprite.release();
                    game.cursorSprite = null;
                }

                if (game.field != null) {
                    game.field.release();
                    game.field = null;
                }

                if (game.stage != null) {
                    game.stage = null;
                }

                if (game.arena != null) {
                    game.arena = null;
                }

                if (game.tiles != null) {
                    game.tiles = null;
                }

                if (game.effects != null) {
                    game.effects = null;
                }
                break;
            }
            // The title sprite is released without a null check, so kind 4 must have loaded it.
            case 4:
                this.titleSprite.release();
                this.titleSprite = null;
                if (this.dialogSprite != null) {
                    this.dialogSprite.release();
                    this.dialogSprite = null;
                    return;
                }
                break;
            case 7:
                if (this.bgSprite != null) {
                    this.bgSprite.release();
                    this.bgSprite = null;
                }

                if (this.footerSprite != null) {
                    this.footerSprite.release();
                    this.footerSprite = null;
                }

                if (this.levelNumberSprite != null) {
                    this.levelNumberSprite.release();
                    this.levelNumberSprite = null;
                }

                if (this.pointerSprite != null) {
                    this.pointerSprite.release();
                    this.pointerSprite = null;
                }

                if (this.starSprite != null) {
                    this.starSprite.release();
                    this.starSprite = null;
                }

                if (this.frameSprite != null) {
                    this.frameSprite.release();
                    this.frameSprite = null;
                }

                if (this.prevArrow != null) {
                    this.prevArrow.release();
                    this.prevArrow = null;
                }

                if (this.nextArrowDim != null) {
                    this.nextArrowDim.release();
                    this.nextArrowDim = null;
                }

                if (this.nextArrow != null) {
                    this.nextArrow.release();
                    this.nextArrow = null;
                }

                if (this.gateSprite != null) {
                    this.gateSprite.release();
                    this.gateSprite = null;
                }

                if (this.doneSprite != null) {
                    this.doneSprite.release();
                    this.doneSprite = null;
                }

                if (this.failSprite != null) {
                    this.failSprite.release();
                    this.failSprite = null;
                }

                if (this.cursorSprite != null) {
                    this.cursorSprite.release();
                    this.cursorSprite = null;
                    return;
                }
                break;
            case 8:
                if (this.menus != null) {
                    for (int k = 0; k < this.menus.length; ++k) {
                        if (this.menus[k] != null) {
                            this.menus[k].release();
                            this.menus[k] = null;
                        }
                    }
                    this.menus = null;
                }

                if (this.optionsMenu != null) {
                    this.optionsMenu.release();
                    this.optionsMenu = null;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Score value for a state: SCORE_PTS for the ad and two trial-related states, 0 for the rest.
     */
    public static int getPoints(int state) {
        switch (state) {
            case 23:
            case 24:
            case 27:
            case 33:
                return SCORE_PTS;
            default:
                return 0;
        }
    }

    /**
     * Pausing stops the music and forgets the track so a later request replays it; resuming hands
     * control back to the midlet.
     */
    public final void setPaused(boolean paused) {
        if (paused) {
            Canvas.stopMusic();
            lastCommand = -1;
        } else {
            Screen.midlet.resumeGame();
        }
    }

    /**
     * A choice on the ad screens reloads the ad data (1) or saves settings (2); choice 1 on state
     * 27 rebuilds the trial screens.
     */
    public final void onMenuSelect(int state, int choice) {
        switch (state) {
            case 23:
            case 24:
                if (choice == 1) {
                    AdLinks.loadMenuData();
                    return;
                }

                if (choice == 2) {
                    saveSettings();
                    return;
                }
                break;
            case 27:
                if (choice == 1) {
                    trialController.isEnabled(4);
                    trialController.buildScreens();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sound is on or off through the volume, 3 for on and 0 for off.
     */
    private static void setVibrate(boolean enabled) {
        int volume;
        if (enabled) {
            volume = 3;
        } else {
            volume = 0;
        }

        Canvas.setVolume(volume);
    }

    /**
     * Menu-like states share one track and state 28 has its own, and every other state stops the
     * music. Moving from 22 to 38 keeps the same track playing, while entering 28 switches.
     */
    private void playMusicFor(int state) {
        // After a link opened from the ad screen, moves into or out of state 24 leave the music
        // alone.
        if (suppressReplace && (state == 24 || previousScreen == 24)) {
            return;
        }
        int track = -1;
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 22:
            case 37:
            case 38:
            case 65536:
            case 65537:
                track = 65542;
                break;
            case 28:
                track = 65543;
                break;
            default:
                break;
        }

        if (track == -1) {
            Canvas.stopMusic();
        } else if (track != lastCommand) {
            Canvas.play(track, -1);
        }

        // Stored even after a stop, so -1 makes the next menu or game track start fresh.
        lastCommand = track;
    }

    /**
     * Writes the language byte and then the sound flag, the order the constructor reads them.
     * Texts and headings reload in between so a new language shows at once.
     */
    private void saveSettings() {
        DataReader data;
        (data = DataReader.create()).writeByte(selectedSlot);
        levelController.loadTexts();
        levelController.refreshLabels();
        Canvas.getText(54);
        menuLabels[0] = Canvas.getText(56);
        menuLabels[1] = Canvas.getText(42);
        data.writeBoolean(soundOn);
        Canvas.saveRecord("settings", data, 1);
    }

    /**
     * Back to a new profile at level 1, difficulty 1, with option states, both score tables and
     * the bonus zeroed; gamedata is stored empty.
     */
    private void resetGame() {
        hasSave = true;
        finished = false;
        difficulty = 1;
        maxLevel = 1;
        currentLevel = 1;
        GameScreen game = levelController;

        for (int k = 0; k < game.optionStates.length; ++k) {
            game.optionStates[k] = 0;
        }

        for (int k = 0; k < game.bestScores.length; ++k) {
            game.bestScores[k] = 0;
        }

        for (int k = 0; k < game.bestScoresMode2.length; ++k) {
            game.bestScoresMode2[k] = 0;
        }

        game.bonus = 0;
        levelController.refreshLabels();
        Canvas.saveRecord("gamedata", (DataReader) null, 1);
    }

    /**
     * Saves nothing in key mode 4 or after the key sequence. Otherwise it writes the flags,
     * difficulty, levels, option bytes, both score tables and the bonus, in the order the
     * constructor and restoreState read them.
     */
    public final void saveGame() {
        if (Canvas.getTrial().getKeyMode() == 4) {
            return;
        }
        if (cheatEntered) {
            return;
        }
        DataReader data;
        (data = DataReader.create()).writeBoolean(hasSave);
        data.writeBoolean(finished);
        data.writeInt(difficulty);
        data.writeInt(maxLevel);
        data.writeInt(currentLevel);
        GameScreen game = levelController;

        for (int k = 0; k < game.optionStates.length; ++k) {
            data.writeByte(game.optionStates[k]);
        }

        for (int k = 0; k < game.bestScores.length; ++k) {
            data.writeInt(game.bestScores[k]);
        }

        for (int k = 0; k < game.bestScoresMode2.length; ++k) {
            data.writeInt(game.bestScoresMode2[k]);
        }

        data.writeInt(game.bonus);
        Canvas.saveRecord("gamedata", data, 0);
    }

    /**
     * The next handleKey call returns 0 at once.
     */
    public final void requestSkip() {
        skipNextKey = true;
    }

    /**
     * Layouts 4 and 5 are overlays: centered and sized to content over a white fill.
     */
    private static boolean isOverlayLayout(ItemList list) {
        if (list.layout != 4 && list.layout != 5) {
            return false;
        }
        return true;
    }

    /**
     * Decides per list kind whether an entry is added. Ids not listed under a kind are shown.
     */
    private boolean isOptionEnabled(int kind, int id) {
        switch (kind) {
            // Main menu: entries 1 and 7 are alternatives chosen by soundOn when hasExtraSlot is
            // set. Entry 2 shows only for a started, unfinished game, and entry 0 only when there
            // is a link URL.
            case 0:
                if (id == 8) {
                    return false;
                }
                if (id == 1) {
                    if (hasExtraSlot && !soundOn) {
                        return true;
                    }
                    return false;
                }
                if (id == 7) {
                    if (hasExtraSlot && soundOn) {
                        return true;
                    }
                    return false;
                }
                if (id == 2) {
                    if (!hasSave && !finished) {
                        return true;
                    }
                    return false;
                }
                if (id == 4) {
                    return true;
                }
                if (id == 0) {
                    if (trialController.getLinkUrl() != null) {
                        return true;
                    }
                    return false;
                }
                if (id == 11) {
                    return false;
                }
                if (id == 5) {
                    return false;
                }
                break;
            // Kind 4 shows entry 0, and entry 4 only with more than one language.
            case 4:
                if (id == 0) {
                    return true;
                }
                if (id == 1) {
                    return false;
                }
                if (id == 2) {
                    return false;
                }
                if (id == 4) {
                    if (Canvas.getLanguages().length > 1) {
                        return true;
                    }
                    return false;
                }
                if (id == 3) {
                    return false;
                }
                break;
            // Kind 10 shows entry 1 only among 1 to 4.
            case 10:
                if (id == 1) {
                    return true;
                }
                if (id == 2) {
                    return false;
                }
                if (id == 3) {
                    return false;
                }
                if (id == 4) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Kinds 8 and 9 list every language by its display name, one row each, with font 36 for kind 8
     * and 32 for kind 9.
     */
    public final void addMenuEntry(int kind, ItemList menu, int id, int x, int y) {
        if (kind != 8 && kind != 9) {
            menu.setup(id, x, y);
        } else {
            String labels[][] = Canvas.getLanguages();
            menu.setup(id, labels.length, y);
            int fontIndex = kind == 8 ? 36 : 32;
            for (int i = 0; i < labels.length; i++) {
                menu.setItem(i, 0, labels[i][0], null, fontIndex);
            }
        }
    }

    /**
     * An icon title replaces the text. Once any icon is set, hasTitleSprite stays true even if a
     * later call passes null.
     */
    public final void addTextEntry(ItemList menu, String text, Sprite icon, int font) {
        menu.setTitle(icon == null ? text : null, null, font);
        menu.hasTitleSprite |= icon != null;
        menu.titleSprite = icon;
    }

    public static void addImageEntry(ItemList menu, String text, Image image, int font) {
        menu.setTitle(image == null ? text : null, image, font);
    }

    /**
     * Stores a command value at the given row.
     */
    public final void setMenuValue(ItemList menu, int value, int index) {
        menu.commands[index] = value;
    }

    /**
     * Adds an entry if isOptionEnabled allows it, as a sprite or image entry. Main-menu entry 1
     * also blinks in the highlight font.
     */
    public final void addOptionEntry(int kind, ItemList menu, int id, int x, String text,
            Sprite stateSprite, Image[] stateImages, int font) {
        if (isOptionEnabled(kind, id)) {
            if (stateSprite != null) {
                menu.setItemSprite(id, x, text, stateSprite, font);
            } else {
                menu.setItem(id, x, text, stateImages, font);
            }
            if (kind == 0 && id == 1) {
                // this entry blinks and uses the highlight font
                int[] delays = {300, 300, 300, 300, 1000, 300};
                if (menu.frameDelays == null) {
                    menu.frameDelays = new int[menu.itemCount][];
                }
                menu.frameDelays[id] = delays;
                // Before loadResources kind 0 this font is still null.
                BitmapFont highlight = this.backdrop;
                if (menu.itemFonts == null) {
                    menu.itemFonts = new BitmapFont[menu.itemCount];
                }
                menu.itemFonts[id] = highlight;
            }
        }
    }

    /**
     * Adds a choice entry if allowed. With either sprite, the choice column is widened to the
     * second sprite's frame width and both sprites are stored; otherwise images are used.
     */
    public final void addLabelEntry(int kind, ItemList menu, int id, String text,
            Sprite stateSprite, Image[] stateImages, String[] choices,
            Sprite stateSprite2, Image[] stateImages2, int font) {
        if (isOptionEnabled(kind, id)) {
            if (stateSprite != null || stateSprite2 != null) {
                menu.setChoice(id, text, null, choices, null, font);
                menu.choiceWidths[id] = Math.max(menu.choiceWidths[id],
                        stateSprite2 != null ? stateSprite2.getFrameWidth() : 0);
                menu.labelSprites[id] = stateSprite;
                menu.choiceSprites[id] = stateSprite2;
                return;
            }

            menu.setChoice(id, text, stateImages, choices, stateImages2, font);
        }
    }

    public static void setMenuIndex(ItemList menu, int index) {
        menu.setLayout(index);
    }

    /**
     * Full-screen layouts get the whole screen. Overlay layouts are sized to their content and
     * centered above the soft keys.
     */
    public final void layoutMenu(ItemList list) {
        int width = Canvas.getWidth();
        int height = Canvas.getHeight();
        int x = 0;
        int y = 0;
        if (isOverlayLayout(list)) {
            x = Canvas.getWidth();
            y = Canvas.getHeight() - Canvas.getSoftkeyHeight();
            // Sizing with unlimited height first fills the title width, item rectangles and text
            // widths read below.
            list.setSize(x, Integer.MAX_VALUE, true);

            width = 0;
            if (!list.hideTitle) {
                width = Math.max(0, list.titleWidth + list.titlePadding);
            }

            // Each item rectangle takes 4 ints, and index 2 of each is read as its width.
            int cW = 0;
            for (int i = 0; i < list.itemCount; i++) {
                int imgW = list.itemRects[(i << 2) + 2];
                cW = Math.max(cW, imgW);
            }
            // The width is the title width or the content width less unused text area, whichever
            // is larger, plus 8 for a scrollbar.
            width = Math.max(width, list.contentWidth - (list.textAreaWidth - cW));

            if (list.hasScrollbar) {
                width += 8;
            }

            height = list.measure(width, y);
            // Centered: a 160 pixel list on a 240 pixel screen starts at x 40, and the height is
            // centered in the space above the soft keys.
            x = (x - width) >> 1;
            y = (y - height) >> 1;
        }

        list.setBounds(x, y, width, height);
    }

    /**
     * States 7, 8, 20 and 21 have no soft keys.
     */
    public static boolean isSoftKey(int state) {
        switch (state) {
            case 7:
            case 8:
            case 20:
            case 21:
                return false;
            default:
                return true;
        }
    }

    /**
     * Draws the logo's frame 0 whole and reveals frame 1 over it from the left by percent of the
     * frame width; 40 percent of a 100 pixel frame shows 40 pixels. The clip is left set
     * afterward.
     */
    public final void drawWipe(Graphics graphics, int percent) {
        int width = Canvas.getWidth();
        int height = Canvas.getHeight();

        Painter painter;
        (painter = Canvas.getPainter()).setColor(0xFFFFFFFF);
        painter.fillRect(0, 0, width, height);

        logo.setFrameIndex(0);
        logo.draw(width >> 1, height >> 1);

        logo.setFrameIndex(1);
        graphics.setClip((width >> 1) - (logo.getFrameWidth() >> 1), 0, logo.getFrameWidth() * percent / 100, height);
        logo.draw(width >> 1, height >> 1);
    }

    /**
     * Covers the screen in a translucent color using a grid of quarter-screen cells, then restores
     * full opacity on the painter.
     */
    private static void fillPattern(int color, int alpha, int total) {
        int width = Canvas.getWidth();
        int height = Canvas.getHeight();

        Painter painter;
        (painter = Canvas.getPainter()).setClip(0, 0, width, height);

        // alpha runs from 0 to 400 and is scaled to a byte
        alpha = alpha * 0xFF / 400;
        color = color & 0x00FFFFFF | alpha << 24;
        painter.setArgbColor(color);

        // Each cell is a quarter of the side plus the remainder of dividing by that quarter. Width
        // 240 gives 60, and width 250 gives 62 + 2 = 64, where the last column runs past the edge.
        int cellWidth = width >> 2;
        cellWidth += width % cellWidth;
        int cellHeight = height >> 2;
        cellHeight += height % cellHeight;
        for (int y = 0; y < height; y += cellHeight) {
            for (int x = 0; x < width; x += cellWidth) {
                painter.fillRect(x, y, cellWidth, cellHeight);
            }
        }

        color = color & 0x00FFFFFF | 0xFF000000;
        painter.setArgbColor(color);
    }

    /**
     * Transition overlay. times bit 0 fades out with alpha 400 minus percent, otherwise alpha
     * equals percent. Bit 1 picks a color from eventCode, and leaving state 34 always uses color
     * 0.
     */
    public final void drawOverlay(int times, int eventCode, int prevState, int percent, Graphics graphics) {
        boolean forward = (times & 1) != 0;
        boolean midPoint = (times & 2) != 0;

        // The default keeps only the white RGB bits; fillPattern supplies the alpha.
        int color = 0x00FFFFFF;
        if (midPoint) {
            if (eventCode == -1) {
                color = 0;
            } else {
                color = 0xFFFFFFFF;
            }
        }
        if (prevState == 34) {
            color = 0;
        }

        if (forward) {
            fillPattern(color, 400 - percent, 400);
            return;
        }
        fillPattern(color, percent, 400);
    }

    /**
     * Like drawOverlay without the mid-point choice. Forward runs use the white value, and
     * backward runs use color 0 only when eventCode is -1.
     */
    public final void drawFade(int times, int eventCode, int percent) {
        boolean forward = (times & 1) != 0;

        if (forward) {
            fillPattern(0xFFFFFFFF, 400 - percent, 400);
            return;
        }
        if (eventCode == -1) {
            fillPattern(0, percent, 400);
            return;
        }
        fillPattern(0xFFFFFFFF, percent, 400);
    }
}

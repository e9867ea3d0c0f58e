/*
 * Drives the game's screens as a state machine held in one integer. setState records the state
 * being left, increments a counter and builds the screen for the new state. handleKey routes each
 * key by the current state, and paint draws the current screen and polls the idle timers. Every
 * resource change goes through transitionTo: it parks the machine in loading state 254, releases
 * and loads what a bitmask names while reporting progress, then moves to a target state or back to
 * the one before loading. Menu choices come back through onMenuSelect, and a stack of menu
 * selections lets BACK restore the cursor.
 */
package main;

import common.GameUtil;
import common.MainMIDlet;
import common.StringTable;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Main canvas class of the game.
 * Handles menus, screen transitions, level flow, and input processing.
 */
public final class GameCanvas {
    /**
     * Body text of the help, about and in-game message screens is laid out in this font, and so is
     * story text on screens 176 pixels wide or narrower.
     */
    public Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Used for dialog text, for the menu drawn over story pages, and for story text when the
     * screen is wider than 176 pixels.
     */
    public Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    // Sub-systems
    public GameScreen gameScreen;       // game rendering engine
    public LevelController levelController; // level controller
    public SelectionMenu menuRenderer; // menu renderer

    // State management
    public int state;
    /**
     * Set by setState to the state being left. transitionTo depends on it: its own switch to state
     * 254 stores the caller's state here, and code -100 restores that state at the end.
     */
    public int prevState;
    /**
     * State 13 jumps straight to this value, and state 12 reaches it on its first paint through
     * state 13.
     */
    public int savedState;
    /**
     * Percent from 0 to 100, recorded by setLoadingProgress while transitionTo runs.
     */
    public int loadingProgress;
    // Counts every state change
    public int stateCounter;
    /**
     * True while transitionTo runs; paint then draws at most the loading screen.
     */
    public boolean busy;
    /**
     * Cleared when the transition mask has bit 0x400, so paint shows no loading screen for that
     * transition.
     */
    public boolean showLoading;

    // Key sequence that unlocks every level when typed on the language menu
    private int[] keySequence = { Canvas.LEFT, Canvas.DOWN };
    /**
     * Number of keys of keySequence already matched. A wrong key resets it to 0 without counting
     * as a first key, so LEFT, LEFT, DOWN does not unlock: the second LEFT resets, then DOWN fails
     * against LEFT.
     */
    private int sequenceIndex = 0;

    // Cutscene paging state
    public int cutscenePage;
    /**
     * Index of the last cutscene page, as returned by gameScreen.layoutCutscene.
     */
    public int cutsceneLastPage;

    // Navigation state
    private Stack history;
    /**
     * Start of the current idle timer in milliseconds. 0 means the timer is not armed, and the
     * next checkTimeout arms it instead of comparing.
     */
    private long idleStart;
    /**
     * 0, 1 or 2. Set by the episode menu and read by state 15 to choose which levels to list.
     */
    private int episodeIndex;
    /**
     * Page shown on the help and about screens, from 0 up to cursorLimit, which holds the index of
     * the last page as returned by layoutText.
     */
    private int cursor;
    private int cursorLimit;

    // Confirmation dialog state
    private boolean dialogShown = false;

    // Reference to parent MIDlet
    public MainMIDlet midlet;
    public StringTable strings;
    // Sprite type table shared by every level (see Sprite2)
    public short[][] levelData = GameUtil.loadShortTable("leveldata");

    // Actions of the soft keys
    private static final int KEY_SELECT = -11;
    /**
     * Negative, so these cannot clash with the positive Canvas game action constants handled in
     * the same switches.
     */
    private static final int KEY_BACK = -12;

    // Actions passed to the selection menu
    private static final int KEY_MENU_SELECT = 251;
    private static final int KEY_MENU_UP = 255;
    private static final int KEY_MENU_DOWN = 254;
    private static final int KEY_MENU_RIGHT = 252;
    private static final int KEY_MENU_LEFT = 253;

    /**
     * Field initializers, including both fonts and the leveldata table, run before this body. No
     * state is entered here: state starts at 0, a value that setState's switch does not handle.
     */
    public GameCanvas(MainMIDlet midlet) {
        this.midlet = midlet;
        this.strings = new StringTable();
        // GameUtil.language is the index that applyOption stores. The splash state reloads it
        // from settings.
        strings.loadLanguage(GameUtil.language);
        // Create sub-systems after strings are loaded
        gameScreen = new GameScreen(this);
        levelController = new LevelController(this);
        gameScreen.levelController = levelController; // cross-link for level access
        menuRenderer = new SelectionMenu(this, strings);
        history = new Stack();
    }

    // Short pause after a cutscene starts, during which nothing is drawn
    public boolean flashActive = false;
    public long flashStart = 0;

    /**
     * Arms the half-second pause that paint checks: paint returns without drawing until 500 ms
     * have passed, then clears flashActive. The level-specific cutscenes and the last page of the
     * episode end text use it.
     */
    public final void startFlash() {
        flashActive = true;
        flashStart = System.currentTimeMillis();
    }

    // ---- State navigation ----

    public final void setState(int newState) {
        prevState = state;
        state = newState;
        stateCounter++;

        switch (state) {
            case 1: // main menu
                buildMainMenu();

                // Coming from the logo or splash, mask 0x21 releases the splash image and the logo
                // sound, then loads the menu resources and starts their music.
                if (prevState == -1 || prevState == 27) {
                    transitionTo(0x0021, -100);
                } else {
                    int flags = 0;

                    // Coming back from another menu or text screen sets 0x400, so no loading
                    // screen appears between menus.
                    if (prevState == 14 || prevState == 19 || prevState == 18 ||
                        prevState == 15 || prevState == 16 || prevState == 35) {
                        flags |= 0x400;
                    }

                    // 0x01 loads the menu images and starts the menu music only when the renderer
                    // does not have them, as after a level.
                    if (!menuRenderer.isReady()) {
                        flags |= 0x01;
                    }

                    // The transition overwrites prevState, so check the origin first
                    boolean fromFinalOutro = prevState == 26 && GameUtil.savedSlot == 8;
                    // 0x208 stops the level controller and releases the game images. -100 returns
                    // the state to 1 once loading is done.
                    transitionTo(0x0208 | flags, -100);
                    // Victory dialog after the outro of the final level
                    if (fromFinalOutro) {
                        dialogShown = true;
                        GameUtil.reset();
                        // The victory text is laid out into GameUtil here, and paint draws its
                        // first page in the box while dialogShown holds.
                        GameUtil.layoutText(strings.getString(17), GameUtil.screenWidth, GameUtil.screenHeight, largeFont, 2);
                    }
                }
                break;

            case 8: // help page
                buildHelpPage();
                break;

            // A level start goes through onMenuSelect with that level's item id: slot 1 maps to id
            // 6 and slot 8 to id 13. Continue, the next level after an outro and the new game
            // confirmation all use this same path.
            case 21: // start the current level
                transitionTo(0x0208, -100);
                onMenuSelect(null, 6 + (GameUtil.savedSlot - 1));
                break;

            case 13: // return to the saved state
                setState(savedState);
                break;

            case -1: // logo
                // The logo sound plays once; checkTimeout moves on to the main menu after five
                // seconds.
                SoundManager.loadLogoSound();
                SoundManager.playSound(0, false);
                break;

            case 18: // settings menu
                buildSettingsMenu();
                break;

            case 14: // episode select
                buildEpisodeMenu();
                break;

            case 15: // level select
                buildLevelMenu(episodeIndex);
                break;

            case 19: // language menu
                buildLanguageMenu();
                break;

            case 20: // about page
                buildAboutPage();
                break;

            case 25: // pause menu
                buildPauseMenu();
                break;

            case 30: // in-game message
                GameUtil.reset();
                gameScreen.messagePage = 0;
                // The message string index is 134 plus the slot, so slot 3 reads string 137. The
                // page height is three quarters of the screen. One is added because layoutText's
                // result serves as the index of the last page.
                gameScreen.messagePageCount = GameUtil.layoutText(strings.getString(128 + GameUtil.savedSlot + 6), gameScreen.messageWidth, GameUtil.screenHeight - GameUtil.screenHeight / 4, smallFont, 2) + 1;
                break;

            case 16: // level intro text
                // Intro text string for each level: slot 1 reads string 143, slot 8 reads string
                // 150.
                buildStoryPages(143 + (GameUtil.savedSlot - 1));
                break;

            case 24: // episode end text
                // Level 2 already played turns on the bonus flag. The level 1 and level 2 menu
                // entries read this flag to skip the intro text and go straight into the game.
                if (GameUtil.savedSlot == 2 && levelController.levelPlayed[GameUtil.savedSlot]) {
                    levelController.bonusLevel = true;
                }
                // -200 runs the loads without entering state 254 or restoring prevState, so the
                // next two lines set both by hand. Mask 0x248 stops the level, releases the game
                // images and loads the story images. State 16 then shows string 122 with prevState
                // 24. handleKey, advancePos and checkTimeout treat that pair as episode end text,
                // which ends in a confirm menu.
                transitionTo(0x0248, -200);
                prevState = 24;
                state = 16; // use state 16 for rendering
                buildStoryPages(118 + 4);
                break;

            case 26: // level outro
                transitionTo(0x0248, -100);
                // State 17 has already raised the slot before coming here, so the slot tested is
                // the next one. Slot 8 reads string 154, slots 3, 5, 7, 10 and 11 read 124, and
                // every other slot reads 123.
                if (GameUtil.savedSlot == 8) {
                    buildStoryPages(148 + 6);
                } else if (GameUtil.savedSlot != 3 && GameUtil.savedSlot != 5 &&
                        GameUtil.savedSlot != 7 && GameUtil.savedSlot != 10 && GameUtil.savedSlot != 11) {
                    buildStoryPages(123);
                } else {
                    buildStoryPages(124);
                }
                break;

            case 27: // splash
                // Settings are reloaded and the stored language applied before the splash loads;
                // applyOption skips its setState while the state is 27. Mask 0x410 loads the
                // splash with the loading screen hidden, and -100 returns to state 27.
                GameUtil.loadSettings();
                applyOption(GameUtil.language);
                transitionTo(0x0410, -100);
                break;

            case 37: // level-specific cutscene
                // Only slots 5 and 8 have their own cutscene string and event id; the last page
                // index comes from layoutCutscene.
                if (GameUtil.savedSlot == 5) {
                    levelController.level.eventId = 63;
                    // cutscenePage counts up from 0, and the cutscene ends on the key press after it
                    // reaches cutsceneLastPage.
                    cutsceneLastPage = gameScreen.layoutCutscene(116);
                } else if (GameUtil.savedSlot == 8) {
                    levelController.level.eventId = 65;
                    cutsceneLastPage = gameScreen.layoutCutscene(118);
                } else {
                    // other levels have no such cutscene
                    setState(17);
                    return;
                }
                cutscenePage = 0;
                SoundManager.playSound(10, false);
                startFlash();
                break;

            case 23: // cutscene
                // The generic cutscene always uses string 114 and event 61, and paging past its
                // end leads to the episode end text, state 24.
                cutscenePage = 0;
                levelController.level.eventId = 61;
                cutsceneLastPage = gameScreen.layoutCutscene(114);
                SoundManager.playSound(10, false);
                break;

            case 17: // level completed
                transitionTo(0x0208, -100);
                // On slot 2, when level 2 is not marked as played, the bonus flag is set and the
                // slot is kept. Otherwise the slot advances. Example: finishing slot 4 stores 5,
                // and lastSavedSlot is raised to 5 and saved if it was lower.
                if (GameUtil.savedSlot == 2 && !levelController.levelPlayed[GameUtil.savedSlot]) {
                    levelController.bonusLevel = true;
                } else {
                    GameUtil.savedSlot++;
                }
                if (GameUtil.savedSlot > GameUtil.lastSavedSlot)
                {
                    GameUtil.lastSavedSlot = GameUtil.savedSlot;
                    GameUtil.saveSettings();
                }
                setState(26); // level outro
                break;
        }
    }

    /**
     * Records the current menu selection on SELECT or FIRE; any other key leaves the stack
     * unchanged.
     */
    private final void pushHistory(int key) {
        if (key == KEY_SELECT || key == Canvas.FIRE) {
            history.push(new Integer(menuRenderer.getSelection()));
        }
    }

    /**
     * With nothing pushed, the cursor goes to the first item, so BACK into a menu reached without
     * a SELECT still lands on row 0.
     */
    private final void popHistory() {
        if (history.empty()) {
            menuRenderer.select(0);
            return;
        }
        Integer top = (Integer) history.pop();
        menuRenderer.select(top.intValue());
    }

    // ---- Input handling ----

    public final void handleKey(int key, int keyCode) {
        // Dismiss confirmation dialog on any key
        if (dialogShown) {
            dialogShown = false;
            menuRenderer.invalidate();
            return;
        }
        if (state != -1 && state != 27 && state != 10) {
            pushHistory(key);
        }

        // Key sequence on the language menu unlocks every level
        if (state == 19) {
            // A full match sets both slots to 12. That is above every threshold in the main,
            // episode and level menus, so all eight levels and the level-select-only main menu
            // appear.
            if (key == keySequence[sequenceIndex]) {
                sequenceIndex++;
                if (sequenceIndex == keySequence.length) {
                    GameUtil.lastSavedSlot = 12;
                    GameUtil.savedSlot = 12;
                    sequenceIndex = 0;
                }
            } else {
                sequenceIndex = 0;
            }
        }

        switch (state) {
            case 1: // main menu
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 25:
            case 26: // level outro — pages through the text
                // Text screens page with SELECT. The one exception is the last page of the episode
                // end text (state 16 after 24), where the confirm menu takes the keys through the
                // branch below. The outro, state 26, always pages and ignores BACK.
                if ((state == 16 && (prevState != 24 || pos != pageCount - 1)) || state == 26) {
                    // Text screens: select pages forward, back skips ahead
                    if (key == KEY_SELECT || key == Canvas.FIRE) {
                        // Moving from the second-to-last page onto the last page of the episode
                        // end text starts the half-second pause before the confirm menu appears.
                        if (prevState == 24 && pos == pageCount - 2) startFlash();
                        advancePos(1);
                    } else if (key == KEY_BACK && state != 26) {
                        if (prevState == 24) {
                            // BACK in the episode end text jumps to its last page and shows the
                            // confirm menu. In intro text, pos = pageCount makes advancePos wrap
                            // and enter the game.
                            pos = pageCount - 1;
                            advancePos(0);
                        } else {
                            pos = pageCount;
                            advancePos(0);
                        }
                    }
                } else {
                switch (key) {
                    case Canvas.UP:
                        menuRenderer.handleKey(KEY_MENU_UP);
                        break;

                    case Canvas.DOWN:
                        menuRenderer.handleKey(KEY_MENU_DOWN);
                        break;

                    case Canvas.RIGHT:
                        menuRenderer.handleKey(KEY_MENU_RIGHT);
                        break;

                    case Canvas.LEFT:
                        menuRenderer.handleKey(KEY_MENU_LEFT);
                        break;

                    case Canvas.FIRE:
                    case KEY_SELECT:
                        if (menuRenderer.getState() == 1) {
                            menuRenderer.select(menuRenderer.selection);
                        }
                        menuRenderer.handleKey(KEY_MENU_SELECT);
                        break;

                    case KEY_BACK:
                        // BACK on the main menu opens the exit confirmation instead of leaving,
                        // and on the settings menu it saves the settings first. Other menus go up
                        // one level through getBackState; for example, level select 15 goes back
                        // to episode select 14.
                        if (state == 1) {
                            confirmExit();
                        } else if (state == 25) {
                            setState(10); // back to the game
                        } else if (state == 16 && prevState == 24) {
                            // no way back from this page
                        } else {
                        if (state == 18) {
                            GameUtil.saveSettings();
                        }
                        setState(getBackState(state));
                        }
                        break;
                }
                }
                break;

            case 10: // game
                // SELECT in the game opens the level message. Other keys go to the level
                // controller with their key code.
                if (key == KEY_SELECT) {
                    setState(30);
                    break;
                }
                levelController.keyPressed(key, keyCode);
                break;

            case 20: // about page
            case 8: // help page
                switch (key) {
                    case KEY_SELECT:
                    case Canvas.FIRE:
                    case Canvas.RIGHT:
                    case Canvas.DOWN:
                        // Going forward from the last page leaves the screen. The left label shows
                        // string 31 while more pages follow and string 29 on the last page. With
                        // cursorLimit 2, presses move the cursor 0, 1, 2, and the next press on
                        // page 2 returns to the main menu.
                        if (cursor == cursorLimit) {
                            setState(getBackState(state));
                        }
                        if (cursor < cursorLimit) {
                            menuRenderer.setLeftLabel(strings.getString(31));
                            cursor++;
                        }
                        if (cursor == cursorLimit) {
                            menuRenderer.setLeftLabel(strings.getString(29));
                        }
                        break;

                    case Canvas.UP:
                    case Canvas.LEFT:
                        // Going back from the first page also leaves the screen.
                        if (cursor == 0) {
                            setState(getBackState(state));
                        } else if (cursor > 0) {
                            menuRenderer.setLeftLabel(strings.getString(31));
                            cursor--;
                        }
                        break;

                    case KEY_BACK:
                        setState(getBackState(state));
                        break;
                }
                break;

            case 30: // in-game message
                switch (key) {
                    case Canvas.RIGHT:
                    case Canvas.UP:
                    case Canvas.FIRE:
                        // RIGHT, UP and FIRE page forward. Only FIRE on the last page closes the
                        // message, and any key other than the paging keys closes it at once.
                        if (gameScreen.messagePage < gameScreen.messagePageCount - 1)
                            gameScreen.messagePage++;
                        else if (key == Canvas.FIRE)
                            setState(10);
                        break;

                    case Canvas.DOWN:
                    case Canvas.LEFT:
                        if (gameScreen.messagePage > 0) {
                            gameScreen.messagePage--;
                        }
                        break;

                    default:
                        setState(10);
                        break;
                }
                break;

            case 36: // new game confirmation
                switch (key) {
                    case KEY_SELECT:
                    case Canvas.FIRE:
                        // Both answers set lastSavedSlot to 2 and start a level: SELECT begins at
                        // slot 1, while BACK begins at slot 2 and so skips level 1.
                        GameUtil.lastSavedSlot = 2;
                        GameUtil.savedSlot = 1;
                        setState(21);
                        break;
                    case KEY_BACK:
                        GameUtil.lastSavedSlot = 2;
                        GameUtil.savedSlot = 2;
                        setState(21);
                        break;
                }
                break;

            case 22: // in-game cutscene
                // The key time is stamped on the level for every key, even keys the cutscene
                // ignores.
                levelController.level.lastKeyTime = System.currentTimeMillis();
                if (key == Canvas.FIRE || key == KEY_SELECT) {
                    if (cutscenePage < cutsceneLastPage) {
                        cutscenePage++;
                    } else {
                        setState(10); // back to game
                        // Leaving a cutscene whose event is 64 sets its event state to 1, whether
                        // by paging past the end or by BACK.
                        if (levelController.level.eventId == 64) {
                            levelController.level.eventState = 1;
                        }
                    }
                } else if (key == KEY_BACK) {
                    setState(10); // back to game
                    if (levelController.level.eventId == 64) {
                        levelController.level.eventState = 1;
                    }
                }
                break;

            case 23: // cutscene
            case 37: // level-specific cutscene
                // Level-specific cutscenes (37) end in level completion, state 17; the generic
                // cutscene (23) ends in the episode end text, state 24.
                if (key == KEY_SELECT || key == Canvas.FIRE) {
                    if (cutscenePage < cutsceneLastPage) {
                        cutscenePage++;
                    } else {
                        if (state == 37) setState(17);
                        else setState(24);
                    }
                } else if (key == KEY_BACK) {
                    if (state == 37) setState(17);
                    else setState(24);
                }
                break;

            case 24: // any key returns to the main menu
                setState(1);
                break;

            case 35: // exit confirmation
                // SELECT stops the music, and confirmExit, called now in state 35, releases
                // resources and exits the MIDlet.
                if (key == KEY_SELECT || key == Canvas.FIRE) {
                    SoundManager.stopSound(1);
                    confirmExit();
                }
                if (key == KEY_BACK) {
                    setState(1); // back to main menu
                }
                break;
        }

        if (state != -1 && state != 27 && state != 10 && state != 25) {
            if (key == KEY_BACK) {
                popHistory();
            }
        }
    }

    /**
     * Key releases matter only in the game, where the level controller receives them; during
     * loading (254) they are dropped.
     */
    public final void handleKeyUp(int key, int keyCode) {
        if (state == 254) return;
        switch (state) {
            case 10: // game
                levelController.keyReleased(key, keyCode);
                break;
        }
    }

    // ---- Navigation helpers ----

    private final int getBackState(int state) {
        int backState = 1;
        if (state == 15) {
            backState = 14;
        } else if (state == 19) {
            backState = 18;
        }
        return backState;
    }

    // Page position on text screens
    private int pos;
    private int pageCount;

    /**
     * Moving past the last page wraps pos to 0 and ends the text. The outro for slots 8 or 9
     * returns to the main menu, other outros start the next level through state 21, and any other
     * text enters the game with mask 0x38C. For the slot 8 outro, transitionTo with -100 restores
     * state 26 and leaves prevState at 26, so setState(1) sees that origin and shows the victory
     * dialog.
     */
    private final void advancePos(int delta) {
        pos += delta;
        if (pos >= pageCount) {
            pos = 0;
            if (GameUtil.savedSlot == 8 && state == 26) {
                transitionTo(0x0288, -100);
                setState(1);
                return;
            } else if (state == 26) {
                if (GameUtil.savedSlot == 9) {
                    transitionTo(0x0288, -100);
                    setState(1);
                    return;
                }
                // continue with the next level
                setState(21);
            } else {
                // intro text finished — enter the game
                if (GameUtil.savedSlot == 2 && levelController.levelPlayed[GameUtil.savedSlot]) {
                    levelController.bonusLevel = true;
                }
                transitionTo(0x038C, 10);
            }
        }
        // Example with pageCount 3: pos moves 0, 1, 2, and at 2 the left label becomes string 29.
        if (pos == pageCount - 1) {
            menuRenderer.setLeftLabel(strings.getString(29)); // MENU_SELECT
        }
        // Show the confirm menu on the last page of the episode end text
        if (prevState == 24 && state == 16 && pos == pageCount - 1) {
            // Renderer state 0 holds the two confirm items, 128 and 129, and the choice comes back
            // through onMenuSelect. confirmMode also stops checkTimeout from paging further.
            menuRenderer.setState(0);
            menuRenderer.suppressFont = true;
            menuRenderer.centered = true;
            menuRenderer.addItem(128, null); // MENU_CONFIRM
            menuRenderer.addItem(129, null); // MENU_BACK
            gameScreen.confirmMode = true;
            gameScreen.animTick = 0;
            menuRenderer.setLeftLabel(strings.getString(29));
            menuRenderer.setRightLabel("");
            menuRenderer.invalidate();
        }
        // Every page change restarts the three-second auto-advance timer.
        idleStart = System.currentTimeMillis();
    }

    // ---- Idle timeout ----

    private final void checkTimeout() {
        long now = System.currentTimeMillis();

        if (state == -1) { // logo
            if (idleStart == 0) {
                idleStart = now;
                return;
            }
            if (now - idleStart > 5000L) {
                idleStart = 0;
                setState(1);
            }
        } else if (state == 27) { // splash
            if (idleStart == 0) {
                idleStart = now;
                return;
            }
            if (now - idleStart > 5000L) {
                idleStart = 0;
                setState(-1);
            }
        } else if (state == 16 && !gameScreen.confirmMode) { // text pages advance by themselves, up to the confirm menu
            if (idleStart == 0) {
                idleStart = now;
                return;
            }
            // On text pages the timer is not cleared here. advancePos sets idleStart to the
            // current time, so pages turn every three seconds.
            if (now - idleStart > 3000L) {
                advancePos(1);
            }
        }
    }

    // ---- Rendering ----

    public final void paint(Graphics g, int elapsed) {
        try {
            if (showLoading) {
                gameScreen.paintLoading(g, elapsed);
            }

            if (busy) return;

            // Draw nothing while the cutscene pause lasts
            if (flashActive) {
                if (System.currentTimeMillis() - flashStart > 500L) {
                    flashActive = false;
                }
                return;
            }

            switch (state) {
                case -1: // logo
                    gameScreen.paintLogo(g);
                    checkTimeout();
                    break;

                case 18: // settings menu
                case 15: // level select
                case 14: // episode select
                case 19: // language menu
                case 1: // main menu
                    menuRenderer.paintIfDirty(g);

                    // Draw confirmation dialog (victory)
                    if (dialogShown) {
                        // The box is inset by an eighth of the width and a third of the height,
                        // and the border sits two pixels inside it. On a 176 by 208 screen, the
                        // box is at 22,69 sized 132 by 70, and the border is at 24,71 sized 128 by
                        // 66.
                        int dmx = GameUtil.screenWidth / 8;
                        int dmy = GameUtil.screenHeight / 3;
                        g.setColor(GameScreen.BOX);
                        g.fillRect(dmx, dmy, GameUtil.screenWidth - dmx * 2, GameUtil.screenHeight - dmy * 2);
                        g.setColor(GameScreen.BORDER);
                        g.drawRect(dmx + 2, dmy + 2, GameUtil.screenWidth - (dmx + 2) * 2, GameUtil.screenHeight - (dmy + 2) * 2);
                        g.setFont(largeFont);
                        int lineY = (GameUtil.screenHeight >> 1) - largeFont.getHeight() - 2;
                        // Page 0 of the text last laid out through GameUtil, here the victory
                        // string, is drawn centred, with its top one large-font line plus 2 pixels
                        // above mid-screen.
                        GameUtil.drawPage(g, 0, GameUtil.screenWidth >> 1, lineY, 0xffffff, Graphics.TOP | Graphics.HCENTER, true);
                    }
                    break;

                case 8: // help page
                case 20: // about page
                    menuRenderer.paintIfDirty(g);
                    // Invalidating after every paintIfDirty makes the menu under the text frame
                    // redraw on each frame.
                    menuRenderer.invalidate();
                    gameScreen.paintTextFrame(g);
                    GameUtil.drawPage(g, cursor, GameUtil.screenWidth >> 1,
                        GameUtil.screenWidth / 10, 0xffffff,
                        Graphics.TOP | Graphics.HCENTER, true);
                    break;

                case 12:
                    // State 12 lasts only until its first paint, where state 13 hands over to
                    // savedState.
                    setState(13);
                    break;

                case 254:
                case 4:
                case 6:
                case 9:
                    gameScreen.paintLoading(g, elapsed);
                    break;

                case 16:
                case 24:
                    // Story screens draw nothing until gameScreen reports its images loaded. Only
                    // states 16 and 24 poll the page timer.
                    if (gameScreen.loaded) {
                        gameScreen.paintMessage(g, pos, elapsed);
                        g.setFont(largeFont);
                        menuRenderer.drawMenu(g);
                        menuRenderer.drawBorders(g);
                        checkTimeout();
                    }
                    break;

                case 26:
                    if (gameScreen.loaded) {
                        gameScreen.paintMessage(g, pos, elapsed);
                        g.setFont(largeFont);
                        menuRenderer.drawMenu(g);
                        menuRenderer.drawBorders(g);
                    }
                    break;

                case 25:
                    // The game is drawn with an elapsed time of 0 under the pause menu, whereas
                    // state 10 passes the real elapsed time.
                    gameScreen.paintGame(g, 0);
                    menuRenderer.paintIfDirty(g);
                    break;

                case 22:
                case 23:
                case 37:
                    gameScreen.paintGame(g, 0);
                    gameScreen.paintCutscene(g, cutscenePage);
                    if (!flashActive) {
                        menuRenderer.drawBorders(g);
                    }
                    break;

                case 10:
                    gameScreen.paintGame(g, elapsed);
                    break;

                case 30:
                    gameScreen.paintGame(g, 0);
                    gameScreen.paintDialog(g);
                    break;

                case 35: // exit confirmation
                case 36: // new game confirmation
                    menuRenderer.paintIfDirty(g);
                    // Same box as the victory dialog, showing the exit or new game question laid
                    // out by confirmExit or onMenuSelect.
                    int dmx = GameUtil.screenWidth / 8;
                    int dmy = GameUtil.screenHeight / 3;
                    g.setColor(GameScreen.BOX);
                    g.fillRect(dmx, dmy, GameUtil.screenWidth - dmx * 2, GameUtil.screenHeight - dmy * 2);
                    g.setColor(GameScreen.BORDER);
                    g.drawRect(dmx + 2, dmy + 2, GameUtil.screenWidth - (dmx + 2) * 2, GameUtil.screenHeight - (dmy + 2) * 2);
                    g.setFont(largeFont);
                    int lineY = (GameUtil.screenHeight >> 1) - largeFont.getHeight() - 2;
                    GameUtil.drawPage(g, 0, GameUtil.screenWidth >> 1, lineY, 0xffffff, Graphics.TOP | Graphics.HCENTER, true);
                    break;

                case 27: // splash
                    gameScreen.paintSplash(g);
                    checkTimeout();
                    break;
            }
        } catch (Exception e) {
            // silently ignore rendering exceptions
        }
    }

    // ---- App lifecycle ----

    public final void pauseGame() {
        if (state == 10) {
            setState(25);
        } else {
            SoundManager.stopSound(0);
            SoundManager.stopSound(1);
        }
    }

    /**
     * Returns at once while in the pause menu. Elsewhere the menu is marked for redraw, and the
     * menu and intro text states restart sound 1 in a loop.
     */
    public final void resumeGame() {
        if (state == 25) return;
        menuRenderer.invalidate();

        switch (state) {
            case 1: // main menu
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
                SoundManager.playSound(1, true);
                break;
        }
    }

    // ---- Menu builders ----

    private final void buildPauseMenu() {
        menuRenderer.reset();
        menuRenderer.setState(3);
        menuRenderer.addItem(43, null); // resume game
        if (GameUtil.soundEnabled) {
            menuRenderer.addItem(37, null); // sound off
        } else {
            menuRenderer.addItem(38, null); // sound on
        }
        menuRenderer.addItem(1, null); // MENU_MAIN
        menuRenderer.setLeftLabel(strings.getString(29));
        menuRenderer.setRightLabel(strings.getString(30));
        menuRenderer.select(0);
        menuRenderer.invalidate();
    }

    /**
     * The text is laid out at four fifths of the screen width. Its page height is the screen
     * height less a fifth and less one large-font line. cursorLimit receives the index of the last
     * page.
     */
    private final void buildAboutPage() {
        menuRenderer.reset();
        menuRenderer.setTitle(strings.getString(27));

        int lineY = GameUtil.screenHeight - GameUtil.screenHeight / 5 - largeFont.getHeight();
        int lineW = GameUtil.screenWidth - GameUtil.screenWidth / 5;
        GameUtil.reset();
        cursorLimit = GameUtil.layoutText(strings.getString(156), lineW, lineY, smallFont, -1);
        cursor = 0;
        menuRenderer.setLeftLabel(strings.getString(31));
        menuRenderer.setRightLabel(strings.getString(52));
        menuRenderer.invalidate();
    }

    /**
     * Item ids 24 and 22 select language 0 and language 1 in applyOption.
     */
    private final void buildLanguageMenu() {
        menuRenderer.reset();
        menuRenderer.setTitle(strings.getString(40));
        menuRenderer.addItem(24, null); // language 0
        menuRenderer.addItem(22, null); // language 1
        menuRenderer.setLeftLabel(strings.getString(29));
        menuRenderer.setRightLabel(strings.getString(30));
        menuRenderer.invalidate();
    }

    /**
     * A page holds five small-font lines plus 2 pixels each, at the width between the screen
     * margins. Example: with a small font 12 pixels high, the page height is 70, and a layoutText
     * result of 2 gives pageCount 3.
     */
    private final void buildStoryPages(int stringIndex) {
        menuRenderer.reset();
        int lines = 0;
        GameUtil.reset();
        Font readingFont = smallFont;

        // The outro shown in slot 8 starts the intro sound looping.
        if (GameUtil.savedSlot == 8 && state == 26) {
            SoundManager.loadIntroSound();
            SoundManager.playSound(1, true);
        }
        if (GameUtil.screenWidth > 176) {
            readingFont = largeFont;
        }
        pageCount = GameUtil.layoutText(strings.getString(stringIndex),
            GameUtil.screenWidth - GameScreen.marginLeft - GameScreen.marginRight,
            (smallFont.getHeight() + 2) * 5,
            readingFont, 2) + 1;
        // A single page needs no paging
        if (pageCount == 1) {
            menuRenderer.setLeftLabel(strings.getString(29)); // CONFIRM
            menuRenderer.setRightLabel(""); // no BACK
        } else {
            menuRenderer.setLeftLabel(strings.getString(31)); // NEXT
            // Outro texts have no BACK option
            if (state == 26) { // level outro
                menuRenderer.setRightLabel("");
            } else if (GameUtil.savedSlot == 8 && prevState == 26) {
                menuRenderer.setRightLabel("");
            } else {
                menuRenderer.setRightLabel(strings.getString(32)); // BACK
            }
        }
        // A new text never starts in confirm mode; advancePos turns it on only at the end of the
        // episode end text. idleStart is set to 0 so the first checkTimeout arms the page timer.
        gameScreen.confirmMode = false;
        // The page timer starts with the text
        idleStart = 0;
        gameScreen.animTick = 0;
        menuRenderer.invalidate();
    }

    /**
     * The first item depends on progress. lastSavedSlot 1 to 8 gives continue and level select,
     * above 8 gives level select only, and 0 or below gives new game. After the unlock sequence
     * (12), only level select is offered.
     */
    private final void buildMainMenu() {
        menuRenderer.reset();
        menuRenderer.setTitle("");

        if (GameUtil.lastSavedSlot >= 1 && GameUtil.lastSavedSlot <= 8) {
            // Returning player: Continue + level select
            menuRenderer.addItem(0, null);   // continue
            menuRenderer.addItem(20, null);  // level select
        } else if (GameUtil.lastSavedSlot > 8) {
            // All levels done: only level select
            menuRenderer.addItem(20, null);  // level select
        } else {
            // New player: Start Game
            menuRenderer.addItem(18, null);  // new game
        }
        menuRenderer.addItem(25, null); // settings
        menuRenderer.addItem(26, null); // help
        menuRenderer.addItem(27, null); // about

        menuRenderer.setLeftLabel(strings.getString(29));
        menuRenderer.setRightLabel(strings.getString(28));
        menuRenderer.invalidate();
    }

    private final void buildHelpPage() {
        menuRenderer.reset();
        menuRenderer.setTitle(strings.getString(26));

        int lineY = GameUtil.screenHeight - GameUtil.screenHeight / 5 - largeFont.getHeight();
        int lineW = GameUtil.screenWidth - GameUtil.screenWidth / 5;
        GameUtil.reset();
        cursorLimit = GameUtil.layoutText(strings.getString(155), lineW, lineY, smallFont, 2);
        cursor = 0;
        menuRenderer.setLeftLabel(strings.getString(31));
        menuRenderer.setRightLabel(strings.getString(52));
        menuRenderer.invalidate();
    }

    private final void buildSettingsMenu() {
        menuRenderer.reset();
        menuRenderer.setTitle(strings.getString(25));
        menuRenderer.addItem(40, null); // language menu
        if (GameUtil.soundEnabled) {
            menuRenderer.addItem(37, null); // sound off
        } else {
            menuRenderer.addItem(38, null); // sound on
        }
        menuRenderer.addItem(157, null); // orientation
        menuRenderer.setLeftLabel(strings.getString(29));
        menuRenderer.setRightLabel(strings.getString(30));
        menuRenderer.invalidate();
    }

    /**
     * Episode 2 appears once lastSavedSlot exceeds 5 and episode 3 once it exceeds 7, the same
     * thresholds as their first levels in buildLevelMenu.
     */
    private final void buildEpisodeMenu() {
        menuRenderer.reset();
        menuRenderer.setState(1); // MENU_EPISODE
        menuRenderer.addItem(3, null); // MENU_EPISODE_1
        if (GameUtil.lastSavedSlot > 5) {
            menuRenderer.addItem(4, null); // MENU_EPISODE_2
        }
        if (GameUtil.lastSavedSlot > 7) {
            menuRenderer.addItem(5, null); // MENU_EPISODE_3
        }
        menuRenderer.setLeftLabel(strings.getString(29));
        menuRenderer.setRightLabel(strings.getString(30));
    }

    /**
     * Level n is listed when lastSavedSlot is above n - 1. Example: lastSavedSlot 3 lists levels 1
     * to 3 in episode 1 and nothing in the other episodes.
     */
    private final void buildLevelMenu(int index) {
        menuRenderer.reset();
        menuRenderer.setState(2);
        switch (index) {
            case 0: // Episode 1: levels 1-5
                menuRenderer.addItem(6, null); // level 1
                if (GameUtil.lastSavedSlot > 1) menuRenderer.addItem(7, null);  // level 2
                if (GameUtil.lastSavedSlot > 2) menuRenderer.addItem(8, null);  // level 3
                if (GameUtil.lastSavedSlot > 3) menuRenderer.addItem(9, null);  // level 4
                if (GameUtil.lastSavedSlot > 4) menuRenderer.addItem(10, null); // level 5
                break;

            case 1: // Episode 2: levels 6-7
                if (GameUtil.lastSavedSlot > 5) menuRenderer.addItem(11, null); // level 6
                if (GameUtil.lastSavedSlot > 6) menuRenderer.addItem(12, null); // level 7
                break;

            case 2: // Episode 3: level 8
                if (GameUtil.lastSavedSlot > 7) menuRenderer.addItem(13, null); // level 8
                break;
        }
        menuRenderer.setLeftLabel(strings.getString(29));
        menuRenderer.setRightLabel(strings.getString(30));
    }

    // ---- Menu action handler ----

    public final void onMenuSelect(String selected, int menuId) {
        switch (menuId) {
            case 25:  // settings
                setState(18);
                break;

            case 26:  // help
                setState(8);
                break;

            case 27:  // about
                setState(20);
                break;

            case 3:   // MENU_EPISODE_1
                episodeIndex = 0;
                setState(15);
                break;

            case 4:   // MENU_EPISODE_2
                episodeIndex = 1;
                setState(15);
                break;

            case 5:   // MENU_EPISODE_3
                episodeIndex = 2;
                setState(15);
                break;

            case 6:   // level 1
            {
                GameUtil.savedSlot = 1;
                transitionTo(0x024A, levelController.bonusLevel ? 10 : 16);
                break;
            }

            case 7:   // level 2
                GameUtil.savedSlot = 2;
                if (levelController.bonusLevel) {
                    transitionTo(0x038E, 10);
                } else {
                    transitionTo(0x024A, 16);
                }
                break;

            case 8:   // level 3
                GameUtil.savedSlot = 3;
                transitionTo(0x024A, 16);
                break;

            case 9:   // level 4
                GameUtil.savedSlot = 4;
                transitionTo(0x038E, 10);
                break;

            case 10:  // level 5
                GameUtil.savedSlot = 5;
                transitionTo(0x038E, 10);
                break;

            case 11:  // level 6
                GameUtil.savedSlot = 6;
                transitionTo(0x024A, 16);
                break;

            case 12:  // level 7
                GameUtil.savedSlot = 7;
                transitionTo(0x038E, 10);
                break;

            case 13:  // level 8
                GameUtil.savedSlot = 8;
                transitionTo(0x024A, 16);
                break;

            case 18:  // new game — ask for confirmation first
            {
                // Labels and text are prepared before setState(36), which has no case in setState;
                // paint draws string 49, laid out at two thirds of the width, in the dialog box.
                menuRenderer.setLeftLabel(strings.getString(128));
                menuRenderer.setRightLabel(strings.getString(129));
                menuRenderer.invalidate();

                GameUtil.reset();
                GameUtil.layoutText(strings.getString(49), GameUtil.screenWidth * 2 / 3, GameUtil.screenHeight, largeFont, 2);

                setState(36);
                break;
            }

            case 20:  // level select
                // The episode menu opens with its first row selected.
                menuRenderer.selection = 0;
                setState(14);
                break;

            case 0:   // continue
            {
                // Continue resumes at the furthest slot reached.
                GameUtil.savedSlot = GameUtil.lastSavedSlot;
                setState(21);
                break;
            }

            case 1:   // MENU_MAIN
                if (GameUtil.savedSlot > GameUtil.lastSavedSlot) {
                    GameUtil.lastSavedSlot = GameUtil.savedSlot;
                    GameUtil.saveSettings();
                }
                setState(1);
                break;

            case 37:  // sound off
                GameUtil.soundEnabled = false;
                SoundManager.unloadAll();
                // applyOption has no case for 37 or 38. It only re-enters the current state, so
                // the menu is rebuilt with the toggled label, and popHistory then puts the cursor
                // back on the toggle row.
                applyOption(menuId);
                popHistory();
                break;

            case 38:  // sound on
                GameUtil.soundEnabled = true;
                // Turning sound on from the settings menu starts the menu music; from the pause
                // menu it loads the sounds of the current level.
                if (state == 18) {
                    SoundManager.loadIntroSound();
                    SoundManager.playSound(1, true);
                } else {
                    SoundManager.loadLevelSounds(GameUtil.savedSlot);
                }
                applyOption(menuId);
                popHistory();
                break;

            case 40:  // language menu
                setState(19);
                break;

            case 24:  // language 0
            case 22:  // language 1
                // applyOption reloads the strings and rebuilds the language menu, the pushed
                // selection is restored, and then the screen returns to settings.
                applyOption(menuId);
                popHistory();
                setState(getBackState(state));
                break;

            case 157: // orientation
                // Cycle through orientations: 0→1→2→0
                switch (GameUtil.orientation) {
                    case 0:
                        GameUtil.orientation = 1;
                        break;
                    case 1:
                        GameUtil.orientation = 2;
                        break;
                    case 2:
                        GameUtil.orientation = 0;
                        break;
                }
                GameUtil.saveSettings();
                break;

            case 43:  // resume game
                setState(10);
                break;

            case 128:  // MENU_CONFIRM (continue into the game from the last text page)
                // Same ending as the intro text in advancePos: the bonus flag for a played level
                // 2, then mask 0x38C into the game. pos is reset so the next text starts on page
                // 0.
                if (GameUtil.savedSlot == 2 && levelController.levelPlayed[GameUtil.savedSlot]) {
                    levelController.bonusLevel = true;
                }
                transitionTo(0x038C, 10);
                pos = 0;
                break;

            case 129:  // MENU_BACK (back to main menu from confirm)
                pos = 0;
                // Target 1 makes the main menu run its own nested transition inside this one.
                transitionTo(0x0288, 1);
                break;
        }
    }

    /**
     * Accepts either a stored language index (0 or 1) or a language menu id (24 or 22), and loads
     * strings only when the language changes. It then re-enters the current state to rebuild that
     * screen with the new strings. The splash is the exception, because setState(27) calls
     * applyOption again and re-entering there would recurse without end.
     */
    private final void applyOption(int selection) {
        switch (selection) {
            case 24: // language 0
            case 0:
                if (strings.getLanguage() != 0) {
                    strings.loadLanguage(0);
                }
                GameUtil.language = 0;
                break;

            case 1:
            case 22: // language 1
                if (strings.getLanguage() != 1) {
                    strings.loadLanguage(1);
                }
                GameUtil.language = 1;
                break;
        }
        if (state != 27) {
            setState(state);
        }
    }

    // ---- Exit flow ----

    private final void confirmExit() {
        if (state == 1) { // main menu
            // Show the exit confirmation dialog
            menuRenderer.setLeftLabel(strings.getString(128)); // MENU_CONFIRM
            menuRenderer.setRightLabel(strings.getString(129)); // MENU_BACK
            menuRenderer.invalidate();
            GameUtil.reset();
            GameUtil.layoutText(strings.getString(51), GameUtil.screenWidth, GameUtil.screenHeight, largeFont, 2);
            setState(35); // exit confirmation
        } else {
            transitionTo(0x06AA, -100); // EXIT code
            midlet.exit();
        }
    }

    // ---- Transition system ----

    /**
     * Records the loading progress of a transition.
     */
    public final void setLoadingProgress(int progress) {
        this.loadingProgress = progress;
        if (showLoading) {
            midlet.gameCanvas.flushFrame();
        }
    }

    /**
     * Transition to a new state while loading and releasing resources.
     * Reports progress (0-100) via setLoadingProgress, then sets the target state.
     *
     * @param mask Bitmask of resources to (un)load
     * @param code -100 = return to the state before loading; -200 = stay in the current state; else target state
     */
    public final void transitionTo(int mask, int code) {
        // The game screen stays inactive for the whole transition.
        gameScreen.active = false;

        // The looping sound 1 is stopped only on a move to a new target state; -100 and -200 keep
        // it playing.
        if (code != -100 && code != -200) {
            SoundManager.stopSound(1);
        }

        busy = true;

        try {
            if (code != -200) {
                // Entering 254 stores the caller's state in prevState, which code -100 uses to go
                // back.
                setState(254); // loading
            }

            // 0x400 hides the loading screen
            showLoading = (mask & 0x400) == 0;

            if (showLoading) {
                gameScreen.beginLoading();
            }

            // Releases run before loads, and each step reports progress: 5 through 25 for the
            // releases and the level stop, 50 after the level start, 90 after the game images and
            // 100 when done.
            setLoadingProgress(0);

            if ((mask & 0x20) != 0) {
                gameScreen.releaseSplash();
                SoundManager.unloadLogoSound();
            }
            setLoadingProgress(5);

            if ((mask & 0x2) != 0) {
                menuRenderer.releaseResources();
            }
            setLoadingProgress(10);

            if ((mask & 0x8) != 0) {
                gameScreen.releaseGameImages();
            }
            setLoadingProgress(15);

            if ((mask & 0x80) != 0) {
                gameScreen.releaseStoryImages();
            }
            setLoadingProgress(20);

            if ((mask & 0x200) != 0) {
                this.levelController.stop();
            }
            setLoadingProgress(25);

            if ((mask & 0x100) != 0) {
                // Starting a level unloads the intro sound first.
                SoundManager.unloadIntroSound();
                this.levelController.start();
            }
            setLoadingProgress(50);

            if ((mask & 0x10) != 0) {
                gameScreen.loadSplash();
            }

            if ((mask & 0x1) != 0) {
                // Loading the menu also loads the intro sound and loops it, so the menu music
                // starts together with the menu.
                menuRenderer.loadResources();
                SoundManager.loadIntroSound();
                SoundManager.playSound(1, true);
            }

            if ((mask & 0x4) != 0) {
                gameScreen.loadGameImages();
            }

            setLoadingProgress(90);

            if ((mask & 0x40) != 0) {
                gameScreen.loadStoryImages();
            }

            setLoadingProgress(100);

            gameScreen.endLoading();

            // Process game state continuation
            if (code != -200) {
                if (code != -100) {
                    // setState may start another transition, as the main menu does. That one runs
                    // to completion inside this one and clears busy and showLoading before control
                    // returns here.
                    setState(code);
                } else {
                    // -100 goes back to the state saved by setState(254) without calling setState,
                    // so that screen is not rebuilt.
                    state = prevState;
                }
            }

            if (state < -1) {
                setState(19);
            }

            menuRenderer.invalidate();
        } catch (Exception e) {
            // silently handle
        }

        // Reset transition flags
        busy = false;
        showLoading = false;
    }
}

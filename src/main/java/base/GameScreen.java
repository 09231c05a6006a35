/*
 * Runs a J2ME game screen: a background thread calls refresh once per frame of at least 100 ms,
 * and paintContent draws menu scenes or a running match. Which of the two it draws depends on
 * dataMode, and dataMode 2 makes it call loadConfig instead. keyPressed only stores pendingKey and
 * the soft-key flags. The next paint turns that key into an action code through mapKeyToAction,
 * then passes it to handleAction for menus or updateMatch for matches, and clears it so each press
 * acts once. Most state is static and shared across these methods, with sceneId, matchResult,
 * recordCount and the high-score arrays at the centre. saveProgress and loadProgress keep
 * settings, scores and recordCount as one 214-byte record in an RMS record store.
 */
package base;

import base.ui.BitmapFont;
import base.ui.ConfigReader;
import base.ui.GameCanvas;
import base.ui.MenuRenderer;
import base.ui.SoundManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Both the canvas and the Runnable for its own frame loop; run keeps going only while the running
 * thread is still the one held in gameThread.
 */
public class GameScreen extends base.ui.GameCanvas implements Runnable {
    private gameMIDlet midlet;
    /**
     * Volatile because startThread and stopThread replace or clear it from other threads, and run
     * compares against it every frame to decide whether to stop.
     */
    private volatile Thread gameThread = null;
    private SoundManager soundManager;

    public final static boolean DEBUG = true;
    /**
     * Filled by loadFonts from the folders "/f0/" to "/f4/".
     */
    public static BitmapFont fonts[] = new BitmapFont[5];
    public MenuRenderer scene;
    public GameBoard board;
    public static final int maxItems = 100;
    /**
     * Key codes read from the config, with defaults -6, -7, -7 and -5. keyPressed and
     * mapKeyToAction compare raw key codes against them before asking for a game action.
     */
    public static int leftSoftKey1, leftSoftKey2, rightSoftKey1, rightSoftKey2;
    public final static byte STATE_LOADING = 0;
    public final static byte STATE_MENU = 1;
    public final static byte STATE_PLAYING = 2;
    public final static byte STATE_PAUSED = 3;
    public final static byte STATE_OPTIONS = 4;
    public final static byte STATE_OVER = 6;
    public static boolean visible = true;
    public static boolean fire = false;
    public static boolean back = false;
    public static boolean soundOn = false;
    public static boolean hasMatch = false;
    public static boolean hasBuyLink = false;
    public static boolean moveDown = false;
    private static boolean running = false;
    public final static byte ACTION_FIRE = 2;
    public final static byte ACTION_LEFT = 0;
    public final static byte ACTION_DOWN = 1;
    public final static byte ACTION_RIGHT = 3;
    /**
     * With 2, paintContent calls loadConfig; with 0 it draws menu scenes and handles keys; with 1
     * it advances and draws the match.
     */
    public static int dataMode = 2;
    /**
     * paintContent draws scenes only while this is true; startThread sets it and stopThread clears
     * it.
     */
    public static boolean active = false;
    public static boolean resumeFlag = false;
    public static int counter = 0;
    public static int rankIcon = 0;
    public final static int COLOR_BLACK = 0;
    public final static int COLOR_WHITE = 0xFFFFFF;
    public final static int COLOR_BACKGROUND = 0x100A7BC;
    public final static int COLOR_LIGHT = 0xFFE50E;
    public final static int COLOR_DARK = 0xFD60AC;
    public final static int COLOR_ORANGE = 0xFF8110;
    /**
     * settings[0] drives toggleSound, settings[1] drives SoundManager.vibrationOn, and settings[2]
     * is the language index. Each flag is 0 or 1.
     */
    public static int settings[] = new int[]{0x01, 0x01, 0x00};
    /**
     * Filled by loadText. Index 21 is the default player name, and indices from 50 up hold the
     * per-level label texts.
     */
    public static String texts[];

    /**
     * The store holds a single record, and saveProgress and loadProgress always use record id 1.
     */
    public final static String recordStoreName = "lv444";
    /**
     * Menu scene number, in the range 0..27 because it indexes sceneImages. loadConfig starts at
     * 27, the sound prompt that handleAction answers first.
     */
    public static int sceneId = 0;
    /**
     * Written by keyPressed and reset to 0 by paintContent or updateMatch once the key has been
     * acted on.
     */
    public static int pendingKey = 0;
    /**
     * handleAction calls exitGame whenever this equals 105.
     */
    public static int exitScene = -1;
    public static int subScene = -1;
    public static int feedbackState = -1;
    public static int menuCursor = -1;
    private int visibleRows = 0;
    public static boolean recordPositions = false;
    /**
     * Each row has nine columns and is indexed by screenMode, so screenMode must stay within 0..8.
     * For example, row 12 gives the line step of label boxes and row 60 gives their text width.
     */
    public static int layoutTable[][] = {{100, 100, 100, 120, 130, 170, 190, 200, 100}, {0, 2, 2, 0, 16, 5, 44, 5, 22},
            {0, 130, 176, 220, 253, 320, 240, 416, 220}, {0, 22, 22, 22, 40, 30, 65, 80, 40},
            {0, 100, 100, 150, 150, 225, 225, 240, 150}, {0, 5, 22, 35, 37, 53, 12, 83, 45},
            {0, 7, 7, 10, 25, 15, 55, 25, 31}, {0, 25, 25, 32, 47, 37, 80, 60, 51}, {0, 10, 10, 20, 30, 20, 60, 30, 35},
            {0, 11, 11, 15, 15, 22, 22, 30, 15}, {0, 1, 1, -2, -2, 1, 1, -4, -2}, {0, 0, 0, -2, -1, 0, 0, 0, -2},
            {0, 9, 9, 13, 13, 17, 17, 17, 13}, {0, 8, 8, 12, 12, 20, 20, 30, 12}, {0, 28, 48, 62, 62, 95, 71, 145, 62},
            {0, 8, 8, 20, 20, 20, 20, 30, 20}, {0, 62, 86, 105, 105, 165, 141, 233, 105},
            {0, 48, 48, 59, 59, 77, 77, 112, 59}, {0, 14, 14, 15, 15, 22, 22, 30, 15},
            {0, 12, 12, 12, 12, 19, 19, 24, 12}, {0, 21, 21, 22, 22, 36, 36, 44, 22},
            {0, 10, 10, 10, 10, 16, 16, 19, 10}, {0, 7, 7, 17, 17, 24, 24, 34, 17}, {0, 20, 20, 25, 25, 30, 30, 52, 25},
            {0, 142, 142, 236, 236, 351, 351, 472, 236}, {0, 70, 70, 83, 83, 102, 102, 170, 83},
            {0, 56, 56, 69, 69, 96, 96, 140, 69}, {0, 8, 8, 12, 12, 16, 16, 22, 12},
            {0, 10, 10, 13, 13, 15, 15, 24, 13}, {0, 27, 27, 37, 37, 61, 69, 74, 37},
            {0, -15, -15, -15, -15, -20, -20, -50, -15}, {0, 6, 6, 14, 14, 28, 28, 28, 14},
            {0, 20, 20, 33, 33, 43, 43, 60, 33}, {0, 54, 54, 75, 75, 106, 106, 150, 75}, {0, 2, 5, 5, 5, 10, 10, 15, 5},
            {0, 20, 20, 30, 30, 45, 45, 60, 30}, {0, 72, 82, 112, 112, 150, 150, 200, 112},
            {0, 35, 35, 48, 48, 69, 69, 98, 48}, {0, 71, 71, 118, 118, 177, 177, 236, 118},
            {0, 22, 22, 34, 34, 53, 53, 70, 34}, {0, 18, 18, 23, 23, 35, 35, 46, 23},
            {0, 35, 35, 45, 45, 66, 66, 90, 45}, {0, 20, 20, 30, 30, 45, 45, 60, 30},
            {0, 35, 35, 45, 45, 65, 65, 90, 45}, {0, 5, 5, 7, 7, 16, 16, 19, 7}, {0, 22, 22, 31, 31, 46, 46, 58, 31},
            {0, 4, 4, 4, 4, 5, 5, 6, 4}, {0, 0, 0, 0, 0, 2, 2, 2, 0}, {0, -7, -7, -10, -10, -12, -12, 4, -10},
            {0, 4, 4, 5, 5, 10, 10, 20, 5}, {0, 7, 7, 10, 10, 13, 13, 20, 10},
            {0, 70, 70, 100, 100, 150, 150, 200, 100}, {0, 7, 11, 9, 9, 12, 12, 18, 9}, {0, 5, 5, 5, 5, -2, -2, 11, 5},
            {0, 43, 61, 73, 72, 101, 98, 165, 72}, {0, 7, 7, 8, 8, 11, 11, 16, 8}, {0, 3, 3, 3, 3, 3, 3, 7, 3},
            {0, 65, 65, 65, 65, 65, 65, 65, 65}, {0, 0, 0, 0, 20, 20, 3, 100, 4}, {0, 30, 30, 65, 65, 65, 65, 80, 35},
            {0, 110, 110, 160, 180, 200, 200, 300, 180}};
    public static int spritePositions[][] = null;
    /**
     * Index into labelIds (0..2) of the overlay drawn by drawLabel, or -1 when none is shown.
     */
    public static int shownLabel = -1;
    public int scrollX = 0;
    public int scrollY = 0;
    private int pressX = 0;
    private int pressY = 0;
    private boolean dragging = false;
    public static boolean levelComplete = false;
    /**
     * These three arrays each hold MAX_SCORES entries at matching indices: the name, score and
     * star byte of one high-score row.
     */
    public static String playerNames[];
    public static long scores[];
    public static byte levelStars[];
    public static final int MAX_SCORES = 10;
    /**
     * Set when no saved record exists. Picking a language then replaces every high-score name with
     * texts[21].
     */
    public static boolean firstRun = false;
    /**
     * Score and side from the last match, used when inserting a new high-score entry in scene 21.
     */
    public static long lastScore = 0;
    public static byte lastSide = 0x00;

    /**
     * The first scroll action is latched here, so scrolling continues in that direction until
     * keyReleased resets it to -1.
     */
    private int heldKey = -1;
    public int centerX = 0;
    public int centerY = 0;
    private int frameCount = 0;
    public static boolean smallScreen = false;
    /**
     * Count of reached levels, capped at 8 by startNewLevel; scene 24 browses selectedLevel from 0
     * to recordCount - 1.
     */
    public static int recordCount = 0;
    public static int selectedLevel = 0;
    /**
     * Level whose picture is loaded; loadSceneImages reloads only when selectedLevel differs, and
     * resets this to -1 on leaving scene 24.
     */
    private int lastBgLevel = -1;
    private int menuItemCount = 3;
    private int menuIndex = 0;
    /**
     * Same cache for scene 26, keyed by menuIndex.
     */
    private int lastMenuIndex = -1;
    private char keyLetters[][] = {{'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
    private int tick = 0;
    private int lastScreen = -1;
    private int stepCount = -1;
    public static int loadCounter = 0;
    private int repeatDelay = 0;
    private int matchResult = 0;
    public static final int sceneImages[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 2, 0, 2, 2};
    public static int lastImageId = -1;
    private String buyLinkName = "";
    private String buyLinkUrl = "";
    /**
     * Indexed by settings[2], so the language index must be within 0..6.
     */
    private String langCodes[] = new String[]{"EN", "DE", "ES", "IT", "FR", "PL", "RU"};
    /**
     * Text indices for labels 0..2; drawLabel replaces label 1's text with a level-dependent one.
     */
    private int labelIds[] = new int[]{18, 19, 26};
    private int labelHeight = -1;
    private int lastLabelIndex = -1;
    public final static int ID_DEFAULT = 0;
    private String soundFiles[] = new String[]{"/s/0", "/s/1", "/s/2"};
    /**
     * Indexed by the same sound index as soundFiles: sound 0 loops 1000 times and the others play
     * once.
     */
    private int soundLoops[] = new int[]{1000, 1, 1, 1};

    /**
     * All other setup waits until the first paint runs loadConfig while dataMode is 2.
     */
    public GameScreen(gameMIDlet game) {
        midlet = game;
    }

    /**
     * Reads the soft keys, sound setup and screen mode from "/cfg.d". Any exception skips the
     * remaining reads, so later fields keep their defaults.
     */
    private void loadConfig() {
        ConfigReader reader = null;
        try {
            reader = new ConfigReader("/cfg.d", false);
            leftSoftKey1 = reader.readInt("LSK1", -6);
            leftSoftKey2 = reader.readInt("LSK2", -7);
            rightSoftKey1 = reader.readInt("RSK1", -7);
            rightSoftKey2 = reader.readInt("RSK2", -5);
            initSound("SOUND_PRIORITY");

            // Optional HEIGHT replaces the screen height, and the centre is computed after it so
            // the override is used.
            screenMode = reader.readInt("STAGE", 1);
            int screenHeight = reader.readInt("HEIGHT", -1);
            if (screenHeight != -1)
                GameCanvas.screenHeight = screenHeight;
            centerX = GameCanvas.screenWidth >> 1;
            centerY = GameCanvas.screenHeight >> 1;
            reader = null;
        } catch (Exception e) {
        }
        // loadProgress then overwrites settings[2] from the saved record, or resets it to 0 when
        // there is none, and loadText uses that value.
        settings[2] = gameMIDlet.language;
        loadFonts();
        loadProgress();
        loadText(settings[2]);
        SoundManager.vibrationOn = settings[1] == 1;
        scene = new MenuRenderer("m.n");
        sceneId = 27;
        // Uses the screen height as left by the config. drawScores reads smallScreen to tighten
        // row spacing.
        if ((screenMode == 4 && screenHeight <= 176) ||
                (screenMode == 8 && screenHeight <= 176) ||
                (screenMode == 5 && screenHeight < 294)) {
            smallScreen = true;
        }
        startThread();
    }

    /**
     * Reads "/t<lang>.txt", for example "/t1.txt" for language 1, taking LEN_TEXT entries keyed
     * T0, T1 and so on. A failure leaves texts null or only partly filled.
     */
    private void loadText(int lang) {
        try {
            texts = null;
            String file = "/t" + lang + ".txt";
            ConfigReader reader = new ConfigReader(file, true);
            int textCount = reader.readInt("LEN_TEXT", 0);
            texts = new String[textCount];
            for (int i = 0; i < textCount; i++)
                texts[i] = reader.readString("T" + i);
            reader = null;
        } catch (Exception e) {
        }
        // Buy links are looked up per language code, so they are rechecked after each language
        // load.
        hasBuyLink = hasBuyUrl();
    }

    /**
     * A pending match result is handled before anything is drawn, and that frame returns right
     * after. Results 1 and 2 go to startNewLevel; any other non-zero value, such as 3 from the
     * back key, goes to restartGame.
     */
    public void paintContent(Graphics g) {
        if (matchResult != 0) {
            if (matchResult == 1 || matchResult == 2)
                startNewLevel(matchResult);
            else
                restartGame();
            toggleSound(0, settings[0] == 1);
            return;
        }

        // Every exception in a frame is swallowed, so a failing draw only cuts that frame short.
        try {
            g.setColor(COLOR_BACKGROUND);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (dataMode == 2)
                loadConfig();
            else if (active) {
                if (dataMode == 0) {
                    // hasMatch tells the menu whether a match can be resumed.
                    hasMatch = (board != null);
                    loadSceneImages(sceneId);
                    // Scene 24 gets a black fill, scene 23 orange and the rest light; screen modes
                    // 0..2 force orange for every scene.
                    if (sceneId == 24)
                        g.setColor(COLOR_BLACK);
                    else if (sceneId == 23)
                        g.setColor(COLOR_ORANGE);
                    else
                        g.setColor(COLOR_LIGHT);
                    if (screenMode <= 2)
                        g.setColor(COLOR_ORANGE);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (sceneId == 24) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawImage(scene.images[1], (GameCanvas.screenWidth - scene.images[1].getWidth()) >> 1, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    if (sceneId == 26) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // Modes 4 and 2 centre a fixed-height picture instead of using the table;
                        // for example, a 220-pixel screen in mode 4 gives (220 - 208) >> 1 = 6.
                        int imageY = layoutTable[58][GameCanvas.screenMode];
                        if (GameCanvas.screenMode == 4)
                            imageY = (GameCanvas.screenHeight - 208) >> 1;
                        if (GameCanvas.screenMode == 2)
                            imageY = (GameCanvas.screenHeight - 95) >> 1;
                        g.drawImage(scene.images[1], (GameCanvas.screenWidth - scene.images[1].getWidth()) >> 1, imageY, Graphics.TOP | Graphics.LEFT);
                    }
                    scene.drawMenu(g, sceneId);
                    if (sceneId == 18)
                        drawScores(g);
                    if (MenuRenderer.layoutReady)
                        scene.paint(g);
                    // The key reaches handleAction both as an action code and as a raw code,
                    // because scene 26 checks for KEY_NUM5 itself.
                    handleAction(mapKeyToAction(pendingKey), pendingKey);
                    pendingKey = 0;
                } else if (dataMode == 1) {
                    // Sprite row 13 is drawn at offsets from the bottom-right corner taken from
                    // layout rows 18 and 19.
                    updateMatch(mapKeyToAction(pendingKey));
                    board.paint(g);
                    scene.drawSpriteRow(g, 13, 0, screenWidth - layoutTable[18][screenMode], screenHeight - layoutTable[19][screenMode]);
                }
                // The overlay label is drawn over a match, or over scene 24 while a completed
                // level waits for confirmation.
                if (shownLabel != -1 && (dataMode == 1 || (sceneId == 24 && levelComplete)))
                    drawLabel(g, shownLabel);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Starting a new thread here replaces gameThread, so any older loop ends at its next check.
     */
    public void keyPressed(int keyCode) {
        startThread();

        pendingKey = keyCode;
        if ((pendingKey == leftSoftKey1) || (pendingKey == leftSoftKey2))
            fire = true;
        else if ((pendingKey == rightSoftKey1) || (pendingKey == rightSoftKey2))
            back = true;
    }

    /**
     * Clears every input flag, including the scroll latch in heldKey.
     */
    public void keyReleased(int keyCode) {
        pendingKey = 0;
        fire = false;
        back = false;
        pressX = 0;
        pressY = 0;
        dragging = false;
        heldKey = -1;
    }

    /**
     * Soft left and FIRE both give 4, soft right gives 6, UP 2, LEFT 1, RIGHT 0 and DOWN 3;
     * anything else gives -1. A key code of 0 skips getGameAction and gives -1 directly. The
     * results index scene.counters and scene.KEY_TABLE in handleAction.
     */
    private int mapKeyToAction(int keyCode) {
        int result = -1;
        if (keyCode == leftSoftKey1 || keyCode == leftSoftKey2)
            result = 4;
        else if (keyCode == rightSoftKey1 || keyCode == rightSoftKey2)
            result = 6;

        if (result == -1) {
            int gameAction = -1;
            if (keyCode != 0)
                gameAction = getGameAction(keyCode);
            if (gameAction == Canvas.UP)
                result = 2;
            else if (gameAction == Canvas.LEFT)
                result = 1;
            else if (gameAction == Canvas.RIGHT)
                result = 0;
            else if (gameAction == Canvas.DOWN)
                result = 3;
            else if (gameAction == Canvas.FIRE)
                result = 4;
        }
        return result;
    }

    /**
     * Each font is loaded with useSystemFont turned off, so the bitmap glyphs are used.
     */
    private void loadFonts() {
        for (int counter = 0; counter < fonts.length; counter++) {
            fonts[counter] = new BitmapFont();
            fonts[counter].load(midlet, "/f" + counter + "/", false);
            fonts[counter].useSystemFont = false;
        }
    }

    /**
     * Goes to scene 6 and saves at once, so settings and scores are written before the scene
     * changes.
     */
    private void resetToMenu() {
        sceneId = 6;
        saveProgress();
    }

    /**
     * Also resets scene.letterCount, so name entry starts empty the next time.
     */
    private void showHighScores() {
        resetToMenu();
        scene.letterCount = 0;
        sceneId = 18;
    }

    /**
     * Runs once per menu frame, with action -1 when no key is pending. Checks run in order, and
     * the early returns decide which scenes consume a key before the generic counters table sees
     * it.
     */
    private void handleAction(int action, int keyCode) {
        stepCount++;
        // Sound prompt: soft right (6) turns sound off and fire (4) turns it on. Any other key,
        // including no key, leaves the prompt waiting.
        if (sceneId == 27) {
            if (action == 6)
                settings[0] = 0x00;
            else if (action == 4)
                settings[0] = 0x01;
            else
                return;
            sceneId = 23;
            toggleSound(0, settings[0] == 1);
            return;
        }

        // Back in panel scenes 17 and 19 clears layoutReady, so paintContent stops drawing the
        // panel.
        if (sceneId == 17 || sceneId == 19)
            if (action == 6)
                MenuRenderer.layoutReady = false;

        // Resumes an existing match; openMatch keeps the current board, so the -1 arguments are
        // not used.
        if (sceneId == 7 && action == 4 && board != null) {
            openMatch(-1, -1, -1, -1);
            return;
        }

        // While a level is complete, only fire does anything. After 8 levels it wraps to level 0
        // and scene 7. Otherwise the first press shows label 2 and the second leads to name entry
        // in scene 21.
        if (levelComplete) {
            if (action == 4) {
                if (recordCount >= 8) {
                    recordCount = 0;
                    selectedLevel = recordCount;
                    levelComplete = false;
                    shownLabel = -1;
                    resumeFlag = false;
                    sceneId = 7;
                    saveProgress();
                } else {
                    if (shownLabel != -1) {
                        sceneId = 21;
                        levelComplete = false;
                        shownLabel = -1;
                        resumeFlag = false;
                    } else {
                        shownLabel = 2;
                    }
                }
            }
            return;
        }

        // Left and right step through levels 0..recordCount - 1 without wrapping, reloading the
        // picture for each one.
        if (sceneId == 24) {
            if (action == 1 && selectedLevel > 0) {
                selectedLevel--;
                loadSceneImages(24);
            }
            if (action == 0 && selectedLevel < recordCount - 1) {
                selectedLevel++;
                loadSceneImages(24);
            }
        }

        // Wraps around: with menuItemCount 3, left at index 0 goes to 2 and right at 2 goes to 0.
        // moveDown records the direction so loadBuyUrl skips missing entries the same way.
        if (sceneId == 26) {
            if (action == 1) {
                if (menuIndex > 0) {
                    menuIndex--;
                } else {
                    menuIndex = menuItemCount - 1;
                }
                moveDown = true;
                loadSceneImages(26);
            }
            if (action == 0) {
                if (menuIndex < menuItemCount - 1) {
                    menuIndex++;
                } else {
                    menuIndex = 0;
                }
                moveDown = false;
                loadSceneImages(26);
            }
        }

        if (sceneId == 16 && action == 4) {
            openMatch(0, 0, 0, 0);
            return;
        }
        if (sceneId == 20 && action == 4) {
            openMatch(1, 0, 0, 0);
            return;
        }
        // Fire on scene 26 opens the loaded buy URL unless the raw key was KEY_NUM5, which falls
        // through to the generic handling below.
        if (sceneId == 26 && gameMIDlet.gameLinkEnabled && action == 4 && keyCode != Canvas.KEY_NUM5) {
            midlet.openUrl(buyLinkUrl);
            return;
        }
        if (sceneId == 25 && action == 4) {
            if (!hasBuyLink)
                return;
        }
        if (sceneId == 22 && recordCount == 0 && action == 4)
            return;
        // Resetting visibleRows outside scene 18 makes the score rows reveal again on the next
        // visit.
        if (sceneId != 18)
            visibleRows = 0;
        // While a layout is shown, up, down or a latched direction scroll it; otherwise the key
        // goes to the scene logic.
        if (MenuRenderer.layoutReady && (action == 2 || action == 3 || heldKey != -1)) {
            if (heldKey == -1) heldKey = action;
            scene.scroll(heldKey);
        } else {
            // Name entry: a direction moves the cursor to the neighbour in KEY_TABLE, where -1
            // means no neighbour; fire enters a letter, and a result other than -1 stores the
            // entry and shows the scores.
            if (sceneId == 21) {
                if (action < 4) {
                    if (action != -1 && scene.KEY_TABLE[scene.cursor][action] != -1)
                        scene.cursor = scene.KEY_TABLE[scene.cursor][action];
                } else {
                    if (action == 4) {
                        if (scene.pressKey() != -1) {
                            int slot = findFreeSlot(lastScore);
                            scene.insertRecord(scene.getLetters(), lastScore, lastSide, slot);
                            saveProgress();
                            showHighScores();
                        }
                    }
                }
                return;
            } else if (exitScene == 105) {
                exitGame();
            } else if ((action != -1 && scene.counters[action] != 255) || scene.counters[7] != 255) {
                if (scene.counters[7] != 255)
                    sceneId = scene.counters[7];
                else {
                    if (scene.counters[action] == 100)
                        return;
                    if (scene.counters[action] == 101)
                        return;
                    if (scene.counters[action] == 104) {
                        // The language index is taken from the current scene id.
                        settings[2] = sceneId;
                        loadText(settings[2]);
                        if (firstRun) {
                            firstRun = false;
                            for (int counter = 0; counter < MAX_SCORES; counter++) {
                                playerNames[counter] = texts[21];
                                scores[counter] = 0;
                                levelStars[counter] = 0x02;
                            }
                        }
                        saveProgress();
                        sceneId = 7;
                    } else {
                        if ((scene.counters[action] == 102) || (scene.counters[action] == 103)) {
                            // 102 maps to settings[0] (sound) and 103 to settings[1] (vibration);
                            // 1 - x flips 0 and 1.
                            int index = scene.counters[action] - 102;
                            settings[index] = 1 - settings[index];
                            toggleSound(0, settings[0] == 1);
                            SoundManager.vibrationOn = settings[1] == 1;
                            saveProgress();
                            return;
                        }

                        if (scene.counters[action] == 105) {
                            exitGame();
                        } else if (scene.counters[action] < 100) {
                            menuCursor = action - 2;
                            feedbackState = -1;
                            int lastScreenId = sceneId;
                            sceneId = scene.counters[action];
                            // Entering scene 24 shows the newest level, scene 26 starts at the
                            // first buy entry, and scenes 19 and 17 set up their panel layouts.
                            if (sceneId == 24)
                                selectedLevel = recordCount - 1;
                            if (sceneId == 26)
                                menuIndex = 0;
                            if (sceneId == 19)
                                setupPanelTop(25);
                            if (sceneId == 17)
                                setupPanelBottom(34);
                            // feedbackState becomes 5 only when moving between two different
                            // scenes in 1..6.
                            if (lastScreenId != sceneId && (lastScreenId > 0 && lastScreenId <= 6 && sceneId > 0 && sceneId <= 6))
                                feedbackState = 5;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first slot whose score is strictly lower, so ties go below existing entries.
     * With scores {500, 300, 0, ...}, a score of 300 gives slot 2; a score of 0 when all are 0
     * gives -1.
     */
    private int findFreeSlot(long score) {
        for (int slot = 0; slot < MAX_SCORES; slot++) {
            if (scores[slot] < score)
                return slot;
        }
        return -1;
    }

    /**
     * lastImageId -1 makes the next loadSceneImages reload, and clearing matchResult keeps
     * paintContent from running this again.
     */
    private void restartGame() {
        scene.releaseImages();
        stopThread();

        scene = new MenuRenderer("m.n");
        sceneId = 7;
        lastImageId = -1;
        matchResult = 0;
        startThread();
    }

    /**
     * A result of 2 whose score would not reach the table is treated as 1 and goes back to scene
     * 7. Otherwise recordCount grows up to 8, the level is marked complete, and scene 24 shows the
     * newest level.
     */
    private void startNewLevel(int mode) {
        board = null;

        stopThread();
        scene = new MenuRenderer("m.n");
        if (mode == 2) {
            if (findFreeSlot(lastScore) == -1)
                mode = 1;
        }
        if (mode == 1)
            sceneId = 7;
        else {
            sceneId = 21;
            if (recordCount < 8) {
                recordCount++;
                resumeFlag = true;
                saveProgress();
            }
            levelComplete = true;
            selectedLevel = recordCount - 1;
            sceneId = 24;
        }
        lastImageId = -1;
        matchResult = 0;
        startThread();
    }

    /**
     * Order matters: restartGame clears matchResult and starts a thread; then the board is
     * dropped, progress saved and the thread restarted.
     */
    private void returnToTitle() {
        resetToMenu();
        restartGame();
        board = null;

        saveProgress();
        stopThread();
        matchResult = 0;
        startThread();
    }

    /**
     * advanceStage's result becomes matchResult, which the next paintContent acts on. The back key
     * turns a running match (0) into 3, and input is cleared so each key is used once.
     */
    private void updateMatch(int action) {
        matchResult = board.advanceStage(action);
        byte[] events = board.takeEvents();
        // NO_EVENT in an event slot means that no event occurred this frame.
        if (settings[1] == 1 && events[1] != GameBoard.NO_EVENT)
            SoundManager.vibrate(200);
        if (settings[0] == 1 && events[0] != GameBoard.NO_EVENT && repeatDelay == 0) {
            toggleSound(events[0], settings[0] == 1);
            repeatDelay = 1;
        }
        if (repeatDelay > 0)
            repeatDelay--;
        if (back && matchResult == 0)
            matchResult = 3;
        pendingKey = 0;
        fire = false;
        back = false;
    }

    /**
     * Saves before notifying destruction, so settings and scores are stored on exit.
     */
    private void exitGame() {
        saveProgress();

        midlet.notifyDestroyed();
    }

    /**
     * Each call creates a new thread; a loop still running on an older thread sees the mismatch
     * and leaves.
     */
    public void startThread() {
        active = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Only drops the reference; the running loop finishes its current frame and then exits.
     */
    public void stopThread() {
        active = false;
        gameThread = null;
    }

    public void run() {
        Thread currentThread = Thread.currentThread();
        try {
            // Each loop runs on the thread that started it, and stops once gameThread points
            // elsewhere or is null.
            while (currentThread == gameThread) {
                long startTime = System.currentTimeMillis();
                refresh();
                long elapsedTime = System.currentTimeMillis() - startTime;
                // keep each frame at least 100 ms long
                if (elapsedTime < 100) {
                    try {
                        Thread.sleep(100 - elapsedTime);
                    } catch (InterruptedException e) {
                    }
                }
            }
        } catch (Exception exc) {
        }
    }

    /**
     * bytes[0] is the high byte and bytes[1] the low byte, taken unsigned; {0x00, 0x41} gives 65.
     */
    private int readShort(byte[] bytes) {
        return ((bytes[0] << 8) + ((bytes[1] & 0xFF)));
    }

    // record: settings, 10 high-score entries (8 chars, 4-byte score, stars), record count
    private void saveProgress() {
        int position = 0;
        // 3 settings bytes + 10 × (8 chars × 2 + 4 score bytes + 1 star byte) + 1 count byte = 3 +
        // 210 + 1 = 214.
        final int recordSize = 214;
        byte[] record = new byte[recordSize];
        for (int counter = 0; counter < settings.length; counter++)
            record[position++] = (byte) settings[counter];
        for (int hsItem = 0; hsItem < MAX_SCORES; hsItem++) {
            // Names are padded or cut to 8 chars, and each char is stored as two bytes, low byte
            // first.
            char[] nameChars = padString(playerNames[hsItem], 8).toCharArray();
            for (int i = 0; i < nameChars.length; i++) {
                byte chunk[] = longToBytes(nameChars[i]);
                record[position++] = chunk[0];
                record[position++] = chunk[1];
            }
            // Only the low 32 bits of the score are stored, low byte first.
            byte chunk[] = longToBytes(scores[hsItem]);
            for (int i = 0; i < chunk.length; i++)
                record[position++] = chunk[i];
            record[position++] = levelStars[hsItem];
        }
        record[position++] = (byte) recordCount;
        try {
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            // An empty store first gets an empty placeholder record, so setRecord(1, ...) has a
            // record 1 to replace.
            if (rs.getNumRecords() == 0) rs.addRecord(null, 0, 0);
            rs.setRecord(1, record, 0, record.length);
            rs.closeRecordStore();
        } catch (RecordStoreException rse) {
        }
    }

    /**
     * Returns true when a saved record was read and false when defaults were written instead.
     */
    private boolean loadProgress() {
        byte[] record = null;
        int position = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            if (rs.getNumRecords() > 0) record = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (RecordStoreException rse) {
        }
        playerNames = new String[MAX_SCORES];
        scores = new long[MAX_SCORES];
        levelStars = new byte[MAX_SCORES];
        // A missing record (an empty store leaves record null) or a short one resets everything
        // to defaults and writes a fresh 214-byte record at once.
        if (record == null || record.length < 214) {
            settings[0] = 1;
            settings[1] = 1;
            settings[2] = 0;
            recordCount = 0;
            selectedLevel = 0;
            firstRun = true;
            for (int counter = 0; counter < MAX_SCORES; counter++) {
                playerNames[counter] = "";
                scores[counter] = 0;
                levelStars[counter] = 0x02;
            }
            saveProgress();
            return false;
        } else {
            for (int counter = 0; counter < settings.length; counter++)
                settings[counter] = record[position++];
            for (int hsItem = 0; hsItem < MAX_SCORES; hsItem++) {
                char nameChars[] = new char[8];
                for (int i = 0; i < nameChars.length; i++) {
                    // The two stored bytes are passed in swapped order, high byte first, as
                    // readShort expects; position moves on by two per char.
                    nameChars[i] = (char) readShort(new byte[]{record[position + 1], record[position++]});
                    position++;
                }
                playerNames[hsItem] = new String(nameChars);
                byte chunk[] = new byte[4];
                for (int i = 0; i < chunk.length; i++)
                    chunk[i] = record[position++];
                scores[hsItem] = bytesToLong(chunk);
                levelStars[hsItem] = record[position++];
            }
            // The level count is the final byte of the record.
            recordCount = record[position++];
            return true;
        }
    }

    /**
     * The id picks a letter file name: 0 loads "/img/a.png" and 3 loads "/img/d.png". A load
     * failure leaves the slot unchanged.
     */
    private void loadImage(int id) {
        try {
            String fileName = "/img/" + (char) ('a' + id) + ".png";
            this.scene.images[id] = Image.createImage(fileName);
        } catch (Exception e) {
        }
    }

    /**
     * Backgrounds always go into image slot 1, which paintContent draws for scenes 24 and 26.
     */
    private void loadBackground(String path) {
        try {
            this.scene.images[1] = Image.createImage(path);
        } catch (Exception e) {
        }
    }

    /**
     * The thread is stopped while images are replaced, then restarted, so a frame cannot draw a
     * half-cleared image array.
     */
    private void loadSceneImages(int id) {
        if (id != 24)
            lastBgLevel = -1;
        if (id != 26)
            lastMenuIndex = -1;
        if (id == 24) {
            if (selectedLevel != lastBgLevel) {
                stopThread();
                for (int counter = 0; counter < scene.images.length; counter++)
                    scene.images[counter] = null;
                loadBackground("/g/pic" + (selectedLevel + 1) + ".png");
                startThread();
                // lastImageId -1 forces the shared scene image below to load again after the array
                // was cleared.
                lastImageId = -1;
                lastBgLevel = selectedLevel;
            }
        }
        if (id == 26) {
            if (menuIndex != lastMenuIndex) {
                stopThread();
                for (int counter = 0; counter < scene.images.length; counter++)
                    scene.images[counter] = null;
                loadBuyUrl();
                loadBackground("/m/g" + (menuIndex + 1) + ".png");
                startThread();
                lastImageId = -1;
                lastMenuIndex = menuIndex;
            }
        }
        // sceneImages maps a scene id (0..27) to an image id. When the image is already loaded,
        // nothing is reloaded.
        if (sceneImages[id] == lastImageId) return;
        else {
            // Scenes 24 and 26 keep their slots, so the background just loaded in slot 1 survives.
            if (!(id == 24 || id == 26))
                for (int counter = 0; counter < scene.images.length; counter++)
                    scene.images[counter] = null;
        }
        lastImageId = sceneImages[id];
        loadImage(sceneImages[id]);
        // Images 2, 4 and 5 also need image 3 loaded beside them.
        if (lastImageId == 2 || lastImageId == 4 || lastImageId == 5)
            loadImage(3);
    }

    /**
     * Checks the app properties for buy links 1..3 in the current language; with settings[2] = 1
     * the first key tried is "SG_BUYURL_GAME1_DE".
     */
    private boolean hasBuyUrl() {
        for (int counter = 1; counter < 4; counter++) {
            String id = "SG_BUYURL_GAME" + counter + "_" + langCodes[settings[2]];
            try {
                String gameUrls = midlet.getAppProperty(id);
                if (gameUrls != null) return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Drops the first and last character of the property and splits at the first comma into a name
     * and a URL; "(abc,xyz)" gives name "abc" and URL "xyz". If that entry is missing or
     * malformed, it steps menuIndex in the moveDown direction, wrapping around, and tries again.
     */
    private void loadBuyUrl() {
        String id = "SG_BUYURL_GAME" + (menuIndex + 1) + "_" + langCodes[settings[2]];
        try {
            String gameUrls = midlet.getAppProperty(id);
            int commaPos = gameUrls.indexOf(",");
            buyLinkName = gameUrls.substring(1, commaPos);
            buyLinkUrl = gameUrls.substring(commaPos + 1, gameUrls.length() - 1);
            gameMIDlet.gameLinkEnabled = true;
        } catch (Exception e) {
            gameMIDlet.gameLinkEnabled = false;
            if (moveDown) {
                menuIndex--;
                if (menuIndex < 0) menuIndex = menuItemCount - 1;
            }
            else {
                menuIndex++;
                if (menuIndex >= menuItemCount) menuIndex = 0;
            }
            loadBuyUrl();
        }
    }

    /**
     * Loads "a.l" into the renderer and stops music before play. A board is created only when none
     * exists, so resuming keeps the old board and ignores the arguments.
     */
    private void openMatch(int side, int bonus0, int bonus1, int look) {
        stopThread();
        matchResult = 0;
        scene.load("a.l");
        toggleSound(0, false);
        if (board == null) board = new GameBoard(this, new int[]{side, bonus0, bonus1, look}, screenMode);
        startThread();
    }

    /**
     * Left-pads with zeros to the given width: (7, 2) gives "07", and numbers already that long or
     * longer come back unchanged.
     */
    public static String padNumber(long n, int length) {
        String result = Long.toString(n);
        String filler = "";
        if (result.length() < length) {
            for (int i = 0; i < length - result.length(); i++)
                filler += "0";
        }
        return filler + result;
    }

    /**
     * 125000 ms gives 125 s, so 2 minutes and 5 seconds, returned as "02:05".
     */
    public static String formatTime(long elapsed) {
        int seconds = (int) (elapsed / 1000);
        int minutes = seconds / 60;
        return padNumber(minutes, 2) + ":" + padNumber(seconds - (minutes * 60), 2);
    }

    /**
     * Reads 4 bytes low byte first, the reverse of longToBytes.
     */
    private long bytesToLong(byte[] bytes) {
        long result = 0;
        int shift = 0;
        for (int i = 0; i < 4; i++) {
            result += ((bytes[i] & 0xFF) << shift);
            shift += 8;
        }
        return result;
    }

    /**
     * Low byte first; 300 gives {0x2C, 0x01, 0x00, 0x00}.
     */
    private byte[] longToBytes(long value) {
        byte[] result = new byte[4];
        int shift = 0;
        for (int i = 0; i < 4; i++) {
            result[i] = (byte) ((value >> shift) & 0xFF);
            shift += 8;
        }
        return result;
    }

    /**
     * null gives all spaces, longer text is cut to length, and shorter text is padded with spaces.
     */
    private String padString(String text, int length) {
        String filler = " ";
        if (text == null) {
            String result = "";
            for (int i = 0; i < length; i++)
                result += filler;
            return result;
        } else {
            if (text.length() == length) return text;
            if (text.length() > length)
                return text.substring(0, length);
            else {
                int missingChars = length - text.length();
                for (int i = 0; i < missingChars; i++)
                    text += filler;
            }
            return text;
        }
    }

    /**
     * Label 1 shows a text chosen by recordCount, with index 50 + recordCount less 1 from 5
     * upward, so both 4 and 5 give texts[54]. The first frame for a new label only measures the
     * line count by drawing at y 1000 and returns. Later frames draw the box sized from that
     * count.
     */
    public void drawLabel(Graphics g, int label) {

        String text = texts[labelIds[label]];
        if (label == 1) {
            int itemOffset = 0;
            if (recordCount >= 5) itemOffset = -1;
            text = texts[recordCount + 50 + itemOffset];
        }
        if (label != lastLabelIndex) {
            labelHeight = scene.drawWrappedText(g, text, 0, 1000, 10, Graphics.TOP | Graphics.HCENTER, layoutTable[60][screenMode], -1);
            lastLabelIndex = label;
            return;
        } else {
            g.setClip(0, 0, 352, 416);
            int boxWidth = layoutTable[60][screenMode] + 10;
            // Box height is lines × layout row 12 + 10; three lines in mode 3 give 3 × 13 + 10 =
            // 49.
            int boxHeight = labelHeight * layoutTable[12][screenMode] + 10;
            int startX = (screenWidth - boxWidth) >> 1;
            int startY = (screenHeight - boxHeight) >> 1;
            g.setColor(COLOR_ORANGE);
            g.fillRoundRect(startX, startY, boxWidth, boxHeight, 30, 30);
            g.setColor(COLOR_BLACK);
            g.drawRoundRect(startX, startY, boxWidth, boxHeight, 30, 30);
            labelHeight = scene.drawWrappedText(g, text, 0, screenWidth >> 1, startY + 5, Graphics.TOP | Graphics.HCENTER, layoutTable[60][screenMode], -1);
        }
    }

    /**
     * Draws visibleRows rows and then adds one, up to MAX_SCORES, so the table fills in one row
     * per frame.
     */
    private void drawScores(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int topSpacing = layoutTable[5][screenMode];
        if (smallScreen) {
            topSpacing = 10;
            if (screenMode == 5 || screenMode == 6) topSpacing = 12;
        }
        for (int row = 0; row < visibleRows; row++) {
            scene.drawSpriteRow(graphics, rankIcon, levelStars[row],
                    layoutTable[6][screenMode], row * layoutTable[9][screenMode] + topSpacing - 2);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            scene.drawWrappedText(graphics, playerNames[row], 0, layoutTable[7][screenMode], row * layoutTable[9][screenMode] + topSpacing + layoutTable[11][screenMode], 0, 176, 176);
            scene.drawWrappedText(graphics, padNumber(scores[row], 5), 0, screenWidth - layoutTable[8][screenMode], row * layoutTable[9][screenMode] + topSpacing + layoutTable[11][screenMode], Graphics.TOP | Graphics.RIGHT, 176, 176);
        }
        if (visibleRows < MAX_SCORES)
            visibleRows++;
    }

    /**
     * Picks a layout array for the screen mode; its third and fourth entries are the screen width
     * and height less margins that grow with the mode.
     */
    public void setupPanelTop(int subsceneId) {
        if (GameCanvas.screenMode == 7)
            scene.setLayout(new int[]{25, 50, GameCanvas.screenWidth - 50, GameCanvas.screenHeight - 100, 2, 0, 0, 3, 3, 1, 3, 0, 18, 12, subsceneId, 0, 0, 0});
        else if (GameCanvas.screenMode == 1 || GameCanvas.screenMode == 2)
            scene.setLayout(new int[]{2, 2, GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 15, 1, 0, 0, 3, 3, 1, 3, 0, 9, 4, subsceneId, 0, 0, 0});
        else if (GameCanvas.screenMode == 5 || GameCanvas.screenMode == 6)
            scene.setLayout(new int[]{15, 15, GameCanvas.screenWidth - 30, GameCanvas.screenHeight - 42, 1, 0, 0, 3, 3, 1, 3, 0, 14, 6, subsceneId, 0, 0, 0});
        else
            scene.setLayout(new int[]{10, 10, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 28, 1, 0, 0, 3, 3, 1, 3, 0, 10, 6, subsceneId, 0, 0, 0});
    }

    /**
     * Same layout scheme as setupPanelTop, placed lower on the screen.
     */
    public void setupPanelBottom(int subsceneId) {
        if (GameCanvas.screenMode == 7)
            scene.setLayout(new int[]{25, 150, GameCanvas.screenWidth - 50, GameCanvas.screenHeight - 200, 2, 0, 0, 3, 3, 1, 3, 0, 18, 12, subsceneId, 0, 0, 0});
        else if (GameCanvas.screenMode == 5 || GameCanvas.screenMode == 6)
            scene.setLayout(new int[]{15, 110, GameCanvas.screenWidth - 30, GameCanvas.screenHeight - 138, 1, 0, 0, 3, 3, 1, 3, 0, 14, 6, subsceneId, 0, 0, 0});
        else if (GameCanvas.screenMode == 1 || GameCanvas.screenMode == 2)
            scene.setLayout(new int[]{2, 42, GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 55, 1, 0, 0, 3, 3, 1, 3, 0, 9, 4, subsceneId, 0, 0, 0});
        else
            scene.setLayout(new int[]{5, 60, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 79, 1, 0, 0, 3, 3, 1, 3, 0, 10, 6, subsceneId, 0, 0, 0});
    }

    /**
     * Must run before toggleSound, which uses soundManager; loadConfig calls it first.
     */
    private void initSound(String priorityKey) {
        SoundManager.ready = true;
        soundManager = new SoundManager(midlet, this, soundFiles);
        soundManager.load(priorityKey);
    }

    private void toggleSound(int index, boolean on) {
        // index picks the sound and its loop count in soundLoops, so it must be within 0..3.
        if (!on) soundManager.stop();
        else soundManager.play(index, soundLoops[index]);
    }
}

/*
 * Runs one two-sided match on a small board with four ActionState checkers and one Turn object
 * called ball, and draws it. The caller drives it once per tick: advanceStage(key) runs the stage
 * timers, the message gauge and serving, and paint(g) draws the scene, then advances the checkers
 * and the ball. Each point ends through endTurn, which updates round and match scores, sets a
 * banner stage and locks input until the key restarts the turn. pickMove, decideMove and
 * choosePlan build 12-slot int arrays with a kind code in slot 8. Events raised along the way wait
 * in two pending bytes until takeEvents collects them.
 */
package base;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameBoard {

    public GameScreen canvas;
    /**
     * Checkers 0 and 1 are drawn behind the ball and checkers 2 and 3 in front of it. Checkers 0
     * and 2 use the left sprite set and offsets, and 1 and 3 use the right ones.
     */
    public ActionState[] checkers;
    /**
     * Replaced by a new Turn for the current side in reset and in each restartTurn.
     */
    public Turn ball;

    /**
     * One row per recorded sprite position: x, y, a constant 0, a random 0/1, the bob offset and
     * the frame.
     */
    private int[][] pieceData = null;

    private int[] steps = {0, 1, 3, 5, 7, 9, 11, 13, 15, 17};

    /**
     * Half-open row ranges of pieceData, [0,7) and [7,15), chosen by drawPieceRange's index.
     */
    private int[][] sectionRanges = {{0, 7}, {7, 15}};

    /**
     * While this is false, drawPieceRange flips every drawn piece's column 4 after drawing, so
     * pieces bob by one pixel on alternate frames.
     */
    private boolean flipEnabled = false;
    private int turnPhase = -1;
    public boolean midGame = false;
    public boolean ready = true;
    /**
     * Only rows 0..3 are filled by loadSources and read by boardPosition: rows 0 and 1 are the
     * near edge, rows 2 and 3 the far edge.
     */
    private int[][] srcPoints = new int[8][2];

    /**
     * Four groups of four points. loadSources copies one group, starting at row 0, 4, 8 or 12
     * depending on the screen mode.
     */
    private int[][] boardCoords = {{9, 23}, {118, 23}, {23, 6}, {118, 6}, {18, 46}, {236, 46}, {46, 12}, {236, 12}, {14, 34}, {177, 34}, {34, 9}, {177, 9}, {5, 14}, {71, 14}, {14, 4}, {71, 4}};
    /**
     * Filled from allCoords by loadTargets: points 0..3 are the board rectangle corners, 4 is the
     * track start, and 5 and 6 are the middle line.
     */
    private int[][] targetCoords = new int[11][2];
    /**
     * 44 rows, meaning four groups of 11 points, one group per screen-mode family. loadTargets
     * copies from offset 0, 11, 22 or 33.
     */
    private int[][] allCoords = {

            {28, 0}, {208, 0}, {0, 34}, {236, 34}, {118, 0}, {17, 13},
            {218, 13}, {9, 23}, {118, 23}, {23, 6}, {118, 6}, {54, 0},
            {416, 0}, {0, 68}, {472, 68}, {236, 0}, {34, 26}, {436, 26},
            {18, 46}, {236, 46}, {46, 12}, {236, 12}, {42, 0}, {312, 0},
            {0, 51}, {354, 51}, {177, 0}, {25, 19}, {327, 19}, {14, 44},
            {177, 44}, {44, 9}, {177, 9}, {17, 0}, {124, 0}, {0, 20},
            {142, 20}, {71, 0}, {10, 8}, {131, 8}, {5, 14}, {71, 14},
            {14, 4}, {71, 4}
    };
    /**
     * Maps a position type 0..3 to a board side for boardPosition. Sides 0 and 1 lie on the near
     * edge and 2 and 3 on the far edge, and sides 1 and 3 are mirrored.
     */
    private int[] cornerMap = {2, 0, 3, 1};

    private static Random random = new Random(System.currentTimeMillis());

    public static final int COLOR_WHITE = 0xFFFFFF;
    public static final int MAX_CHANNEL = 0xFF;
    public static final int COLOR_OUTLINE = 0x9E1858;

    public static final int COLOR_HIGHLIGHT = 0xFC8A00;

    public static final int STATE_IDLE = 0;
    public static final int STATE_ROLLING = 1;
    public static final int STATE_MOVING = 2;
    public static final int STATE_LANDING = 3;
    public static final int STATE_FALLING = 4;
    public static final int STATE_WAIT = 5;
    public static final int STATE_DONE = 6;
    public static final int STATE_SHOW = 7;
    public static final int STATE_BONUS = 8;
    public static final int STATE_END = 9;
    public static final int STATE_LAST = 10;

    public static final byte EVENT_ROLL = 1;
    public static final byte EVENT_MOVE = 2;
    public static final byte EVENT_BUMP = 7;
    private static final int HOME_INDEX = 6;

    public static final byte EVENT_RESET = 10;

    private boolean inputLocked = false;
    private int score = 0;

    /**
     * Indexed by bonusFor with the input clamped to at most 100. Its values rise from 0 to 22
     * around the middle and fall back to 0.
     */
    public static final int[] probabilityTable = {
            0, 3, 4, 6, 7, 8, 9, 10, 11, 11,
            12, 13, 13, 14, 14, 15, 15, 16, 16, 17,
            17, 18, 18, 18, 19, 19, 19, 19, 20, 20,
            20, 20, 20, 21, 21, 21, 21, 21, 21, 21,
            22, 22, 22, 22, 22, 22, 22, 22, 22, 22,
            22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 21,
            21, 21, 21, 21, 21, 21, 20, 20, 20, 20,
            20, 19, 19, 19, 19, 18, 18, 18, 17, 17,
            16, 16, 15, 15, 14, 14, 13, 13, 12, 11,
            11, 10, 9, 8, 7, 6, 4, 3, 0, 0,
            0
    };

    /**
     * Eased toward bounce by at most 4 per tick in advanceStage. It shifts the frame, the board
     * and the track, with different fractions for parallax.
     */
    private int slideOffset = 0;
    /**
     * The slide target. Its magnitude is layoutTable[35], its sign follows the ball's group, and
     * endTurn sets it to 0 to recenter.
     */
    private int bounce = 0;

    /**
     * The side (0 or 1) that key input and the meter act for; it comes from params[0].
     */
    private int localPlayer = 0;

    /**
     * The side to serve. endTurn switches it to the point's winner.
     */
    public int turn = 0;

    public int lastPlayer = 0;

    /**
     * Match wins per side. A match ends when either side reaches 2.
     */
    private int[] wins = {0, 0};
    /**
     * Points per side in the current round. A round ends at exactly 6, and the transition from
     * stage 5 to stage 0 clears them.
     */
    private int[] roundScore = {0, 0};

    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;
    public static final int LEVEL_5 = 5;
    public static final int LEVEL_6 = 6;
    public static final int LEVEL_7 = 7;
    public static final int LEVEL_8 = 8;
    public static final int LEVEL_9 = 9;
    public static final int LEVEL_10 = 10;
    public static final int LEVEL_11 = 11;

    /**
     * Index into messageIds for the bottom gauge and text; -1 means nothing is shown.
     */
    public int shownMessage = -1;
    /**
     * Swings between 0 and 100 in steps of 10 while a message is displayed. rollFor returns it as
     * the local side's roll, so the key's timing decides the outcome.
     */
    private int meterValue = 0;
    /**
     * Remaining ticks of the current message. When it reaches 0, the message and the meter are
     * cleared.
     */
    private int displayTicks = 14;
    /**
     * A short countdown started by pressing the key while a message shows; when it expires, the
     * message is hidden.
     */
    private int hintTicks = 0;
    private int meterStep = 10;
    private int idleTicks = 0;
    /**
     * Banner state machine driven by stageTicks in advanceStage: 100..103 for the intro and match
     * end, 0..7 for round banners, and -1 for normal play.
     */
    private int stage = -1;
    private int stageTicks = -1;

    /**
     * Lower than every positive event type, so the comparison in queueEvent always accepts the
     * first real event.
     */
    public static final byte NO_EVENT = -56;

    private byte pendingEvent = NO_EVENT;
    /**
     * Holds 1 once EVENT_BUMP is queued, kept apart from pendingEvent so a bump is never lost to a
     * higher event type.
     */
    private byte pendingBump = NO_EVENT;

    private int leftLook;
    private int rightLook;
    private int leftSprite;
    private int rightSprite;
    /**
     * Final match score factor, taken from the params slot for the local side plus one.
     */
    private int multiplier = 1;

    /**
     * 0 before the serve, 1 after it. Serving happens only while it is 0; restartTurn and reset
     * set it back to 0.
     */
    public int turnReady = 0;

    /**
     * Set to 20 by endTurn and counted down each tick; the key unlocks input only once it reaches
     * exactly 0.
     */
    private int inputCooldown = -1;
    private int lastTurnSide = -1;

    /**
     * Text indices in GameScreen.texts for message numbers 0, 1 and 4, the values setFocus is
     * given.
     */
    int[] messageIds = {32, 31, 0, 0, 33};

    private int[] sideOfRow = {0, 0, 1, 1};
    /**
     * quadrantOf swaps 1 and 2 and keeps 0 and 3, so applying it twice gives back the original
     * index.
     */
    private int[] quadrantOf = {0, 2, 1, 3};
    private int[] pairedIndex = {1, 3, 0, 2};
    private int[] swapIndex = {1, 0, 3, 2};
    /**
     * Rows 0..7 have 9 columns and rows 8..15 have 7. Within each block of four rows, column 0
     * rises to 100, and pickMove takes the first row whose column 0 is at least the roll.
     */
    private int[][] aiTable = {
            {10, 1, 1, 1, 1, 111, 0, 0, 0},
            {35, 0, 1, 70, 30, 0, 30, 12, 0},
            {80, 2, 3, 30, 70, -35, 30, 7, 4},
            {100, 2, 3, 0, 1, 0, 40, 7, 0},
            {10, 2, 2, 1, 1, 111, 0, 0, 0},
            {35, 2, 3, 70, 30, 0, 30, 12, 0},
            {80, 0, 1, 30, 70, -35, 30, 7, 4},
            {100, 0, 1, 0, 1, 0, 40, 7, 0},
            {10, 0, 0, 0, 0, 111, 0},
            {25, 0, 1, 25, 70, 7, 30},
            {80, 0, 1, 60, 40, 7, 30},
            {100, 0, 1, 0, 1, 10, 50},
            {10, 0, 0, 0, 0, 111, 0},
            {25, 2, 3, 25, 70, 7, 30},
            {80, 2, 3, 60, 40, 7, 30},
            {100, 2, 3, 0, 1, 10, 50}
    };
    public int chosenMove = -1;
    private int playerSlot = 0;

    private boolean moved = false;

    private boolean dirty = false;
    private int lastTarget = -1;
    private boolean fastMode = true;

    /**
     * params[0] sets both the local side and the first server, params[1 + side] sets the
     * multiplier, and params[3] sets the local side's sprite look. The other side keeps look 0.
     */
    public GameBoard(GameScreen canvas, int[] params, int screenMode) {
        this.canvas = canvas;

        localPlayer = params[0];
        turn = params[0];

        multiplier = params[1 + localPlayer] + 1;

        if (localPlayer == 0) {
            leftLook = params[3];
            rightLook = 0;
        } else {
            leftLook = 0;
            rightLook = params[3];
        }

        // Look 2 selects sprite set 20; any other look selects set 4.
        leftSprite = leftLook == 2 ? 20 : 4;
        rightSprite = rightLook == 2 ? 20 : 4;

        // The coordinate group comes from the static GameScreen.screenMode: mode 7 uses group 1,
        // modes 5 and 6 group 2, modes 1 and 2 group 3, and all others group 0.
        if (GameScreen.screenMode == 7) {
            loadTargets(11);
            loadSources(4);
        } else if (GameScreen.screenMode == 5 || GameScreen.screenMode == 6) {
            loadTargets(22);
            loadSources(8);
        } else if (GameScreen.screenMode == 1 || GameScreen.screenMode == 2) {
            loadTargets(33);
            loadSources(12);
        } else {
            loadTargets(0);
            loadSources(0);
        }

        reset();
    }

    /**
     * Copies the 11 points starting at allCoords row index; index must be 0, 11, 22 or 33 to stay
     * inside the 44 rows.
     */
    private void loadTargets(int index) {
        for (int i = 0; i < 11; i++) {
            for (int j = 0; j < 2; j++) {
                targetCoords[i][j] = allCoords[i + index][j];
            }
        }
    }

    /**
     * Copies 4 points starting at boardCoords row index into srcPoints rows 0..3.
     */
    private void loadSources(int index) {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 2; j++) {
                srcPoints[i][j] = boardCoords[i + index][j];
            }
        }
    }

    /**
     * Brings the board to its starting state: it clears the slide, the idle counter and the serve
     * flag, then creates fresh checkers and a fresh ball. It parks the stage at 100 with a
     * 10000-tick timer, so play waits until advanceStage sees key 4.
     */
    private void reset() {
        slideOffset = 0;
        bounce = 0;
        idleTicks = 0;
        turnReady = 0;

        // Piece data is built once and kept across restarts. GameScreen.recordPositions is true
        // only during the preparatory drawSpriteRow call, which records sprite set 5 into
        // spritePositions. Column 4 is a 0/1 vertical offset that drawPieceRange toggles, and
        // column 5 is a frame 0..5.
        if (pieceData == null) {
            GameScreen.recordPositions = true;
            canvas.scene.drawSpriteRow(null, 5, 0, 0, 0);
            GameScreen.recordPositions = false;
            // drawPieceRange reads rows 0..14, so spritePositions needs at least 15 rows.
            pieceData = new int[GameScreen.spritePositions.length][6];
            for (int i = 0; i < GameScreen.spritePositions.length; i++) {
                pieceData[i][0] = GameScreen.spritePositions[i][0];
                pieceData[i][1] = GameScreen.spritePositions[i][1];
                pieceData[i][2] = 0;
                pieceData[i][3] = randomBelow(2);
                pieceData[i][4] = randomBelow(2);
                pieceData[i][5] = randomBelow(6);
            }
        }

        // Array slots 1 and 2 receive constructor arguments 2 and 1, so an array index differs
        // from its checker's second argument.
        checkers = new ActionState[4];
        checkers[0] = new ActionState(this, 0, 0);
        checkers[1] = new ActionState(this, 2, 0);
        checkers[2] = new ActionState(this, 1, 0);
        checkers[3] = new ActionState(this, 3, 0);
        setDirection(turn, true);

        ball = new Turn(this, this.turn);
        stage = 100;
        stageTicks = 10000;
        turnPhase = 0;
        lastTurnSide = turn;
        ready = true;
    }

    private void clearSelection() {
        hintTicks = 0;
        shownMessage = -1;
    }

    /**
     * Called when the key unlocks input after a point. It resets every checker, moves them to the
     * serve layout without the instant flag, and prepares a new ball for the current server.
     */
    private void restartTurn() {
        for (int i = 0; i < 4; i++) {
            checkers[i].reset();
        }
        setDirection(turn, false);
        ball = new Turn(this, turn);
        idleTicks = 0;
        turnReady = 0;
    }

    /**
     * base scales scale onto the table's peak of 22. For example, scale 22 and input 50 give base
     * 100 and table value 22, so the result is 22 * L * 100 / 100 / 100, where L is
     * layoutTable[51] for the mode; with L = 100 it returns 22. All divisions truncate.
     */
    public static int bonusFor(int scale, int input) {
        if (input > 100) {
            input = 100;
        }
        int base = (scale * 100) / 22;
        int result = (probabilityTable[input] * GameScreen.layoutTable[51][GameScreen.screenMode] * base) / 100;
        return result / 100;
    }

    /**
     * Draws sprite set 7 for each pieceData row in the chosen range at its frame, shifted by (x,
     * y) plus its bob offset.
     */
    private void drawPieceRange(Graphics g, int x, int y, int index) {
        int start = sectionRanges[index][0];
        int end = sectionRanges[index][1];
        for (int i = start; i < end; i++) {
            canvas.scene.drawSprite(g, 7, pieceData[i][5], pieceData[i][0] + x, pieceData[i][1] + y + pieceData[i][4]);
        }
        if (!flipEnabled) {
            for (int i = start; i < end; i++) {
                pieceData[i][4] = 1 - pieceData[i][4];
            }
        }
    }

    /**
     * Side 0 gives checkers 0..3 the levels 0, 1, 2, 0; side 1 swaps the levels of checkers 1 and
     * 2. instant is passed through to every setLevel.
     */
    public void setDirection(int turn, boolean instant) {
        if (turn == 0) {
            checkers[0].setLevel(0, instant);
            checkers[1].setLevel(1, instant);
            checkers[2].setLevel(2, instant);
            checkers[3].setLevel(0, instant);
        } else {
            checkers[0].setLevel(0, instant);
            checkers[1].setLevel(2, instant);
            checkers[2].setLevel(1, instant);
            checkers[3].setLevel(0, instant);
        }
    }

    /**
     * The checker that animates the serve: checker 1 when side 1 serves, checker 2 otherwise.
     */
    private int servingChecker() {
        if (turn == 1) {
            return 1;
        }
        return 2;
    }

    /**
     * Shows message index for ticks ticks and restarts the gauge at 0.
     */
    private void setFocus(int index, int ticks) {
        shownMessage = index;
        displayTicks = ticks;
        meterValue = 0;
    }

    /**
     * Apart from bumps, only the highest event type since the last takeEvents is kept. For
     * example, queueing EVENT_MOVE (2) and then EVENT_ROLL (1) leaves 2.
     */
    public void queueEvent(byte type) {
        if (type == EVENT_BUMP) {
            pendingBump = 1;
        } else if (pendingEvent < type) {
            pendingEvent = type;
        }
    }

    /**
     * Returns {event, bump}, each NO_EVENT if nothing was queued, and clears both, so each event
     * is delivered once.
     */
    public byte[] takeEvents() {
        byte[] events = new byte[]{pendingEvent, pendingBump};
        pendingEvent = NO_EVENT;
        pendingBump = NO_EVENT;
        return events;
    }

    private void updateTimers() {
        // The direction is checked before each step: at 100 the step becomes -10 and at 0 it
        // becomes +10, so the meter goes 0, 10, …, 100, 90, … while a message is displayed.
        if (displayTicks > 0 && shownMessage != -1) {
            if (meterValue >= 100) {
                meterStep = -10;
            }
            if (meterValue <= 0) {
                meterStep = 10;
            }
            meterValue += meterStep;
        }
        if (hintTicks > 0) {
            hintTicks--;
            if (hintTicks == 0) {
                shownMessage = -1;
            }
        }
        if (displayTicks > 0) {
            displayTicks--;
            if (displayTicks == 0) {
                meterValue = 0;
                shownMessage = -1;
            }
        }
    }

    /**
     * Returns 0 to keep playing, 1 when the stage-6 banner expires and 2 when key 4 is pressed on
     * the stage-103 banner. While a stage timer runs, it only counts down and returns, so no
     * serving or unlocking happens then.
     */
    public int advanceStage(int key) {
        // Leaves the 10000-tick intro wait: label 1 is shown for 20 ticks.
        if (key == 4 && stage == 100) {
            GameScreen.shownLabel = 1;
            stage = 101;
            stageTicks = 20;
        }
        if (key == 4 && stage == 103) {
            GameScreen.shownLabel = -1;
            return 2;
        }
        // Counts down even while a banner timer runs, so the lock can already be ready when the
        // banner ends.
        if (inputCooldown > 0) {
            inputCooldown--;
        }
        // Eases the slide one step toward the target set on an earlier tick.
        slideOffset = clampStep(slideOffset, bounce, 4);
        if (stageTicks > 0) {
            stageTicks--;
            if (stageTicks == 0) {
                if (stage != 0) {
                    // The order of these checks matters. When 102 expires, it becomes 5 and the
                    // stage-5 check below runs in the same pass, so play goes straight to stage 0
                    // with 20 ticks. Stages 1 and 2 reach stage 5 and need one more expiry to get
                    // to 0.
                    if (stage == 102) {
                        GameScreen.shownLabel = -1;
                        stage = 5;
                        stageTicks = 10;
                    }
                    if (stage == 101) {
                        stage = 102;
                        stageTicks = 20;
                    }
                    if (stage == 6) {
                        return 1;
                    }
                    if (stage == 7) {
                        GameScreen.shownLabel = 0;
                        stage = 103;
                        stageTicks = 10000;
                    }
                    // Starts a new round: a 20-tick stage-0 banner, with both round scores
                    // cleared.
                    if (stage == 5) {
                        stage = 0;
                        stageTicks = 20;
                        roundScore[0] = 0;
                        roundScore[1] = 0;
                    } else {
                        if (stage == 1 || stage == 2) {
                            stage = 5;
                            stageTicks = 10;
                        }
                        if (stage == 3) {
                            stage = 6;
                            stageTicks = 10;
                        }
                        if (stage == 4) {
                            stage = 7;
                            stageTicks = 10;
                        }
                    }
                } else {
                    // After the stage-0 banner, -1 with stageTicks at 0 lets the following ticks
                    // reach the play logic.
                    stage = -1;
                }
            }
            return 0;
        }
        // After a point, key 4 unlocks input only once the cooldown is exactly 0 and then sets up
        // the next serve.
        if (key == 4 && inputLocked && inputCooldown == 0) {
            inputLocked = false;
            inputCooldown = -1;
            restartTurn();
            return 0;
        }
        if (inputLocked) {
            return 0;
        }
        // The sign of the slide target follows the ball's group.
        if (ball.getGroup() == 0) {
            bounce = -GameScreen.layoutTable[35][GameScreen.screenMode];
        } else {
            bounce = GameScreen.layoutTable[35][GameScreen.screenMode];
        }
        // Counts ticks since the last serve or restart. The automatic serve fires only on the tick
        // it equals 20.
        idleTicks++;
        // Pressing the key while a message shows cuts its display and hides it 10 ticks later
        // through hintTicks.
        if (key == 4 && shownMessage != -1) {
            displayTicks = 0;
            hintTicks = 10;
        }
        updateTimers();
        // The local side serves with key 4, and any side serves automatically at 20 idle ticks. A
        // checker flagged as changed blocks the serve.
        if (((key == 4 && localPlayer == turn) || idleTicks == 20) && turnReady == 0) {
            boolean skip = false;
            for (int i = 0; i < 4; i++) {
                if (checkers[i].changed) {
                    skip = true;
                    break;
                }
            }
            if (!skip) {
                if (localPlayer == turn) {
                    setFocus(4, 15);
                } else {
                    setFocus(1, 15);
                }
                checkers[servingChecker()].setLevel(5, false);
                ball.trigger();
                turnReady = 1;
                idleTicks = 0;
            }
            return 0;
        }
        // 14 ticks after the serve, the serving checker is set to level 3.
        if (idleTicks == 14 && turnReady == 1) {
            checkers[servingChecker()].setLevel(3, false);
        }
        return 0;
    }

    private void drawLine(Graphics g, int[] a, int[] b, int xOff, int yOff) {
        g.drawLine(a[0] + xOff, a[1] + yOff, b[0] + xOff, b[1] + yOff);
    }

    /**
     * Returns {x, y} for a position type and a percent offset along three quarters of an edge. For
     * example, with srcPoints (9,23) and (118,23), no slide and offset 100: span = 109, 109 / 4 *
     * 3 = 81, so x = 90 and y = 23; offset 50 gives x = 49.
     */
    private int[] boardPosition(int type, int offset) {
        int[] coords = new int[2];
        int side = cornerMap[type];
        int delta = slideOffset;
        if (side == 1 || side == 3) {
            delta *= -1;
        }
        // The near edge narrows by delta / 3 and the far edge by delta / 8, so a slide moves near
        // positions more than far ones.
        if (side <= 1) {
            coords[1] = srcPoints[0][1];
            int start = srcPoints[1][0] - delta / 3;
            int span = start - srcPoints[0][0];
            int diff = srcPoints[0][0] + span / 4 * 3 - srcPoints[0][0];
            diff = diff * offset / 100;
            coords[0] = srcPoints[0][0] + diff;
        } else {
            coords[1] = srcPoints[2][1];
            int start = srcPoints[3][0] - delta / 8;
            int span = start - srcPoints[2][0];
            int diff = srcPoints[2][0] + span / 4 * 3 - srcPoints[2][0];
            diff = diff * offset / 100;
            coords[0] = srcPoints[2][0] + diff;
        }
        // Mirrors x about layoutTable[38]: x becomes 2 * L38 - x.
        if (side == 1 || side == 3) {
            coords[0] = GameScreen.layoutTable[38][GameScreen.screenMode] - coords[0] + GameScreen.layoutTable[38][GameScreen.screenMode];
        }
        return coords;
    }

    /**
     * Takes the magnitude of a random int and reduces it modulo limit. limit must not be 0, or the
     * % throws ArithmeticException.
     */
    public static int randomBelow(int limit) {
        int value = random.nextInt();
        if (value <= 0) {
            value = -value;
        }
        return value % limit;
    }

    /**
     * Moves current toward target by at most step. For example, 0 toward -10 with step 4 gives -4,
     * and -8 toward -10 gives -10.
     */
    public static int clampStep(int current, int target, int step) {
        if (target == current) {
            return target;
        }
        if (target > current) {
            if (target > current + step) {
                return current + step;
            }
            return target;
        }
        if (target < current) {
            if (target < current - step) {
                return current - step;
            }
            return target;
        }
        return target;
    }

    /**
     * The snapshot gives the position type, the percent offset and a vertical lift added to y. The
     * sprite frame comes from the checker itself.
     */
    private void drawChecker(Graphics g, int index, int xOff, int yOff) {
        int[] snapshot = checkers[index].getState();
        int[] coords = boardPosition(snapshot[0], snapshot[1]);
        if (index == 0 || index == 2) {
            int ox = GameScreen.layoutTable[40][GameScreen.screenMode];
            int oy = GameScreen.layoutTable[41][GameScreen.screenMode];
            canvas.scene.drawSprite(g, leftSprite, checkers[index].getFrameIndex(), coords[0] + xOff - ox, coords[1] + yOff - oy + snapshot[2]);
        } else {
            int ox = GameScreen.layoutTable[42][GameScreen.screenMode];
            int oy = GameScreen.layoutTable[43][GameScreen.screenMode];
            canvas.scene.drawSprite(g, rightSprite, checkers[index].getFrameIndex(), coords[0] + xOff - ox, coords[1] + yOff - oy + snapshot[2]);
        }
    }

    /**
     * Draws the board in depth order: ball shadow, lines, back checkers, then ball and front
     * checkers in an order set by isGrounded, with the line set before or after depending on the
     * slide direction.
     */
    private void drawBoard(Graphics g, int xOff, int yOff) {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(0, MAX_CHANNEL, MAX_CHANNEL);

        // Centers the board's width layoutTable[24] on screen, then moves it against the slide.
        int offset = (GameScreen.screenWidth - GameScreen.layoutTable[24][GameScreen.screenMode]) >> 1;
        offset -= xOff;

        // With highlight false, this draws only the ground sprite at ground y, unless
        // ball.finished.
        drawBall(g, offset, yOff, false);

        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(COLOR_HIGHLIGHT);

        // Joins corners 0, 1, 3 and 2 to outline the board rectangle.
        drawLine(g, targetCoords[0], targetCoords[1], offset, yOff);
        drawLine(g, targetCoords[1], targetCoords[3], offset, yOff);
        drawLine(g, targetCoords[3], targetCoords[2], offset, yOff);
        drawLine(g, targetCoords[2], targetCoords[0], offset, yOff);

        drawLine(g, targetCoords[5], targetCoords[6], offset, yOff);

        // The track's far end moves by half the slide, while its start at point 4 stays fixed.
        int[] trackEnd = new int[]{
                GameScreen.layoutTable[38][GameScreen.screenMode] - (slideOffset / 2),
                GameScreen.layoutTable[39][GameScreen.screenMode]
        };

        drawLine(g, targetCoords[4], trackEnd, offset, yOff);
        canvas.scene.drawSprite(g, 0, 1, targetCoords[4][0] + offset - 1, targetCoords[4][1] + yOff - GameScreen.layoutTable[37][GameScreen.screenMode]);

        // The back checkers are drawn first so the ball and front checkers cover them.
        drawChecker(g, 0, offset, yOff);
        drawChecker(g, 1, offset, yOff);

        // The line set is drawn either behind or in front of the ball and front checkers, depending
        // on the slide direction.
        if (slideOffset <= 0) {
            g.setColor(255);
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

            // layoutTable[46] lines spaced 5 px apart, each rising 14 px more at the track's far
            // end.
            for (int i = 0; i < GameScreen.layoutTable[46][GameScreen.screenMode]; i++) {
                int segOffset = GameScreen.layoutTable[45][GameScreen.screenMode] - (i * 5);
                g.drawLine(
                        targetCoords[4][0] + offset + GameScreen.layoutTable[47][GameScreen.screenMode],
                        targetCoords[4][1] - segOffset + yOff,
                        trackEnd[0] + offset + GameScreen.layoutTable[47][GameScreen.screenMode],
                        trackEnd[1] - segOffset - 14 + yOff
                );
            }
        }

        // Whether the ball is grounded decides if it is drawn behind or in front of
        // checkers 2 and 3.
        if (ball.isGrounded()) {
            drawBall(g, offset, yOff, true);
        }

        drawChecker(g, 2, offset, yOff);
        drawChecker(g, 3, offset, yOff);

        if (!ball.isGrounded()) {
            drawBall(g, offset, yOff, true);
        }

        if (slideOffset > 0) {
            g.setColor(255);
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

            for (int i = 0; i < GameScreen.layoutTable[46][GameScreen.screenMode]; i++) {
                int segOffset = GameScreen.layoutTable[45][GameScreen.screenMode] - (i * 5);
                g.drawLine(
                        targetCoords[4][0] + offset + GameScreen.layoutTable[47][GameScreen.screenMode],
                        targetCoords[4][1] - segOffset + yOff,
                        trackEnd[0] + offset + GameScreen.layoutTable[47][GameScreen.screenMode],
                        trackEnd[1] - segOffset - 14 + yOff
                );
            }
        }

        canvas.scene.drawSprite(g, 0, 0, trackEnd[0] + offset - 1, trackEnd[1] + yOff - GameScreen.layoutTable[37][GameScreen.screenMode]);

        // This sprite moves four fifths of the slide, more than the track end's half.
        int anchorX = GameScreen.layoutTable[38][GameScreen.screenMode] - (slideOffset * 4 / 5);
        canvas.scene.drawSprite(g, 14, 0, anchorX + offset - GameScreen.layoutTable[44][GameScreen.screenMode], trackEnd[1] + yOff - 10);
    }

    /**
     * The frame sprite 2 goes under both piece ranges and sprite 1 over them, all at the same
     * origin.
     */
    private void drawFrame(Graphics g, int x, int y) {
        canvas.scene.drawSprite(g, 2, 0, x - GameScreen.layoutTable[29][GameScreen.screenMode], y + GameScreen.layoutTable[30][GameScreen.screenMode]);
        drawPieceRange(g, x - GameScreen.layoutTable[29][GameScreen.screenMode], y + GameScreen.layoutTable[30][GameScreen.screenMode], 0);
        drawPieceRange(g, x - GameScreen.layoutTable[29][GameScreen.screenMode], y + GameScreen.layoutTable[30][GameScreen.screenMode], 1);
        canvas.scene.drawSprite(g, 1, 0, x - GameScreen.layoutTable[29][GameScreen.screenMode], y + GameScreen.layoutTable[30][GameScreen.screenMode]);
    }

    /**
     * Wins pick the frame of sprite sets 9 and 10, and the round score is centered as
     * "left-right".
     */
    private void drawScore(Graphics g, int y) {
        canvas.scene.drawSprite(g, 9, wins[0], 2, y);
        canvas.scene.drawSprite(g, 10, wins[1], GameScreen.screenWidth - GameScreen.layoutTable[17][GameScreen.screenMode], y);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.fonts[2].drawString(g, roundScore[0] + "-" + roundScore[1], GameScreen.screenWidth >> 1, y + 5, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Highlighted or finished balls use sprite set 11 at the ball's animation cycle, with sprite
     * 12 added below once finished. Otherwise only shadow sprite 16 is drawn at the ground y.
     */
    private void drawBall(Graphics g, int xOff, int yOff, boolean highlight) {
        int[] coords = targetPosition(ball.getSnapshot());

        coords[0] += xOff;
        coords[1] += yOff;
        coords[2] += yOff;

        if (highlight || ball.finished) {
            canvas.scene.drawSprite(g, 11, ball.getCycle(), coords[0] - GameScreen.layoutTable[52][GameScreen.screenMode], coords[1] - GameScreen.layoutTable[50][GameScreen.screenMode]);

            if (ball.finished) {
                canvas.scene.drawSprite(g, 12, 0, coords[0] - GameScreen.layoutTable[52][GameScreen.screenMode], coords[1] + GameScreen.layoutTable[48][GameScreen.screenMode]);
            }
        } else {
            canvas.scene.drawSprite(g, 16, 0, coords[0] - 12, coords[2]);
        }
    }

    /**
     * Checkers and the ball advance after drawing, so their new state shows on the next frame.
     */
    public void paint(Graphics g) {
        // The background covers the screen height minus layoutTable[2].
        canvas.scene.drawBackground(g, 0, 0, GameScreen.screenHeight - GameScreen.layoutTable[2][GameScreen.screenMode]);

        // The frame moves half the slide in the opposite direction, while drawBoard receives the
        // full slide.
        int frameX = -slideOffset / 2 + GameScreen.layoutTable[1][GameScreen.screenMode];
        int frameY = (GameScreen.screenHeight - GameScreen.layoutTable[4][GameScreen.screenMode]) >> 1;
        drawFrame(g, frameX, frameY);

        int boardY = ((GameScreen.screenHeight - GameScreen.layoutTable[4][GameScreen.screenMode]) >> 1) + GameScreen.layoutTable[36][GameScreen.screenMode];
        drawBoard(g, slideOffset, boardY);

        for (int i = 0; i < 4; i++) {
            checkers[i].update();
        }
        ball.advance();
        drawScore(g, 2);

        // Sprite 3 is drawn only on large screens in modes above 2 other than 6.
        if (!GameScreen.smallScreen && GameScreen.screenMode != 6 && GameScreen.screenMode > 2) {
            canvas.scene.drawSprite(g, 3, 0, -slideOffset - GameScreen.layoutTable[35][GameScreen.screenMode], GameScreen.screenHeight - GameScreen.layoutTable[22][GameScreen.screenMode]);
        }
        if (shownMessage != -1) {
            drawMessage(g, shownMessage);
        }
        // Banners are shown for stages 0..4 and 7. Stages 5 and 6 and the 100s range are not drawn
        // here, and stage 7 reuses stage 4's text.
        if (stage != -1 && stage != 5 && stage != 6 && stage < 100) {
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            int stageIndex = stage;
            if (stageIndex == 7) {
                stageIndex = 4;
            }
            String message = GameScreen.texts[35 + stageIndex];
            // Before any match win, the stage-0 text gets " 1" appended; after a win it is
            // replaced by the match score.
            if (stage == 0) {
                if (wins[0] + wins[1] == 0) {
                    message = message + " 1";
                } else {
                    message = wins[0] + "-" + wins[1];
                }
            }
            // The box is 12 px wider than the text, centered on screen, with its height from
            // layoutTable[20].
            int width = 12 + GameScreen.fonts[1].getStringWidth(message);
            int height = GameScreen.layoutTable[20][GameScreen.screenMode];
            int bx = GameScreen.screenWidth - width >> 1;
            int by = GameScreen.screenHeight - height >> 1;
            g.setColor(COLOR_WHITE);
            g.fillRect(bx, by, width, height);
            g.setColor(COLOR_OUTLINE);
            g.drawRect(bx, by, width, height);
            GameScreen.fonts[1].drawString(g, message, GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) - GameScreen.layoutTable[21][GameScreen.screenMode], Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // Interpolates between two board positions; returns x, raised y and ground y.
    private int[] targetPosition(int[] data) {
        // data holds start type and offset, end type and offset, progress in percent, start and
        // end lifts, an extra y and an x shift. At progress 0 the raised y is start.y + data[5] +
        // data[7], and at 100 it is end.y + data[6] + data[7].
        int[] start = boardPosition(data[0], data[1]);
        int[] end = boardPosition(data[2], data[3]);
        int dx = start[0] - end[0];
        int dy = start[1] + data[5] - (end[1] + data[6]);
        int px = start[0] - (dx * data[4]) / 100;
        int py = start[1] - (dy * data[4]) / 100;
        // Only the board y is interpolated, without lifts. For example, start y 23, end y 6 and
        // progress 50 give 23 - 17 * 50 / 100 = 15.
        int groundY = start[1] - (start[1] - end[1]) * data[4] / 100;
        return new int[]{px + data[8], py + data[7] + data[5], groundY};
    }

    /**
     * The marker moves from the gauge's left end by layoutTable[26] times meter / 100 plus
     * layoutTable[53], capped at the gauge width layoutTable[25].
     */
    private void drawMessage(Graphics g, int message) {
        int y = GameScreen.screenHeight - GameScreen.layoutTable[23][GameScreen.screenMode];
        int gaugeW = GameScreen.layoutTable[25][GameScreen.screenMode];
        int gaugeH = GameScreen.layoutTable[26][GameScreen.screenMode];
        int x = GameScreen.screenWidth - gaugeW >> 1;
        int level = (gaugeH * meterValue) / 100;
        level += GameScreen.layoutTable[53][GameScreen.screenMode];
        if (level > gaugeW) {
            level = gaugeW;
        }
        canvas.scene.drawSprite(g, 17, 0, x, y);
        canvas.scene.drawSprite(g, 19, 0, 3, GameScreen.screenHeight - GameScreen.layoutTable[27][GameScreen.screenMode]);
        canvas.scene.drawSprite(g, 18, 0, x + level, y + GameScreen.layoutTable[28][GameScreen.screenMode]);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.fonts[4].drawString(g, GameScreen.texts[messageIds[message]], GameScreen.screenWidth >> 1, y - GameScreen.layoutTable[10][GameScreen.screenMode], Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Publishes the match score and the local side to GameScreen's static fields.
     */
    private void saveState() {
        GameScreen.lastScore = score;
        GameScreen.lastSide = (byte) localPlayer;
    }

    /**
     * result is the side that won the point and indexes roundScore. Input stays locked until the
     * cooldown expires and the key is pressed, and the winner serves next.
     */
    public void endTurn(int result) {
        inputLocked = true;
        inputCooldown = 20;
        queueEvent(EVENT_MOVE);
        // Every point adds 0..19 to score whichever side wins it.
        score += randomBelow(20);
        if (turn != result) {
            turn = 1 - turn;
        }
        roundScore[result]++;
        if (localPlayer != result) {
            queueEvent(EVENT_BUMP);
        }
        // A round ends at exactly 6. For example, if the local side wins 6-3, score gains 60 from
        // the win bonus and 30 from the per-point bonus. Stage 2 means the local side won the
        // round and stage 1 that it lost.
        if (roundScore[0] == 6 || roundScore[1] == 6) {
            if (roundScore[0] == 6) {
                wins[0]++;
            } else {
                wins[1]++;
            }
            if (localPlayer == result) {
                stage = 2;
                score += roundScore[localPlayer] * 10;
            } else {
                stage = 1;
            }
            score += roundScore[localPlayer] * 5;
            // A second match win overrides the round stage. If the local side wins the match, it
            // adds 20 per win of margin, multiplies the whole score and saves it (stage 4);
            // otherwise stage 3.
            if (wins[0] == 2 || wins[1] == 2) {
                if (localPlayer == result) {
                    stage = 4;
                    score += (wins[result] - wins[1 - result]) * 20;
                    score *= multiplier;
                    saveState();
                } else {
                    stage = 3;
                }
            }
            stageTicks = 30;
        }
        // The point winner's pair gets level 7 and the loser's pair level 8. Checkers 0 and 2 form
        // side 0's pair.
        if (result == 0) {
            checkers[0].setLevel(7, false);
            checkers[2].setLevel(7, false);
            checkers[1].setLevel(8, false);
            checkers[3].setLevel(8, false);
        } else {
            checkers[0].setLevel(8, false);
            checkers[2].setLevel(8, false);
            checkers[1].setLevel(7, false);
            checkers[3].setLevel(7, false);
        }
        bounce = 0;
        moved = false;
    }

    /**
     * Sets the checker to level 3 at once and flags it for a later check.
     */
    public void activateChecker(int idx) {
        checkers[idx].setLevel(3, true);
        checkers[idx].pendingCheck = true;
    }

    public void prepareChecker(int idx) {
        checkers[idx].setLevel(10, true);
    }

    public void highlightChecker(int idx) {
        checkers[idx].setLevel(6, true);
    }

    /**
     * Sets level 3 at once and runs the checker's signal check immediately.
     */
    public void finishChecker(int idx) {
        checkers[idx].setLevel(3, true);
        checkers[idx].checkSignal();
    }

    /**
     * Returns null when the first row reached has 111 in column 5 or when no row in the range
     * reaches level. Otherwise slot 0 is column 1 or 2 at random, and slot 1 is column 3 plus
     * 0..column 4 - 1. For example, roll 50 on rows 0..3 picks row 2: type 2 or 3, offset 30..99,
     * kind 4.
     */
    public int[] pickMove(int level, int startAi, int endAi) {
        for (int i = startAi; i < endAi; i++) {
            if (aiTable[i][0] >= level) {
                if (aiTable[i][5] == 111) {
                    return null;
                }
                int[] move = new int[12];
                move[0] = aiTable[i][1 + randomBelow(2)];
                move[1] = aiTable[i][3] + randomBelow(aiTable[i][4]);
                move[2] = aiTable[i][5];
                move[3] = aiTable[i][6];
                move[4] = sideOfRow[move[0]];
                move[5] = quadrantOf[move[0]];
                move[6] = aiTable[i][0];
                move[8] = aiTable[i][8];
                move[11] = aiTable[i][7];
                return move;
            }
        }
        return null;
    }

    /**
     * The local side's roll is the current meter value; the other side rolls 20..79 at random.
     */
    private int rollFor(int side) {
        if (localPlayer == side) {
            return meterValue;
        }
        return randomBelow(60) + 20;
    }

    public void checkSignalAll() {
        for (int i = 0; i < 4; i++) {
            checkers[i].checkSignal();
        }
    }

    private int[] findMoveRange(int playerIndex, int level) {
        if (playerIndex == 1) {
            return pickMove(level, 8, 12);
        }
        return pickMove(level, 12, 16);
    }

    /**
     * Kind 1 moves data[10] to level 3 with a pending check and sets data[9] to level 6. Kind 2
     * only clears data[9]'s pending check.
     */
    public void applyMove(int[] data) {
        if (data[8] == 1) {
            checkers[data[10]].setLevel(3, false);
            checkers[data[10]].pendingCheck = true;
            checkers[data[9]].setLevel(6, false);
        } else if (data[8] == 2) {
            checkers[data[9]].pendingCheck = false;
        }
    }

    /**
     * Kind 1: aims at the paired type of src and names checker src in slot 9 and key in slot 10.
     */
    private int[] makeMove(int src, int key) {
        int[] data = new int[12];
        data[0] = pairedIndex[src];
        data[1] = 80;
        data[2] = 7;
        data[3] = 0;
        data[4] = sideOfRow[data[0]];
        data[5] = quadrantOf[data[0]];
        data[8] = 1;
        data[9] = src;
        data[10] = key;
        data[11] = 6;
        return data;
    }

    /**
     * Kind 10: the target is the swapped type. Slot 9 is its quadrant and slot 10 the incoming
     * quadrant; for example, incoming type 2 gives target type 3, slot 9 = 3 and slot 10 = 1.
     */
    private int[] makeCapture(int[] data) {
        int[] response = new int[12];
        response[0] = swapIndex[data[0]];
        response[2] = -35;
        response[3] = 20;
        response[4] = sideOfRow[response[0]];
        response[5] = quadrantOf[response[0]];
        response[8] = 10;
        response[9] = quadrantOf[response[0]];
        response[10] = quadrantOf[data[0]];
        response[1] = 60;
        response[11] = 10;
        return response;
    }

    /**
     * Kind 11: like a capture result but at offset 100 with lift -75.
     */
    private int[] makeEnter(int[] data) {
        int[] response = new int[12];
        response[0] = swapIndex[data[0]];
        response[1] = 100;
        response[2] = -75;
        response[3] = 20;
        response[4] = sideOfRow[response[0]];
        response[5] = quadrantOf[response[0]];
        response[8] = 11;
        response[9] = quadrantOf[response[0]];
        response[10] = quadrantOf[data[0]];
        response[11] = 10;
        return response;
    }

    /**
     * Kind 7: type 0 at offset 100.
     */
    private int[] makeRun(int src, int key) {
        int[] data = new int[12];
        data[0] = 0;
        data[1] = 100;
        data[2] = 7;
        data[3] = 0;
        data[4] = sideOfRow[data[0]];
        data[5] = quadrantOf[data[0]];
        data[8] = 7;
        data[9] = src;
        data[10] = key;
        data[11] = 6;
        return data;
    }

    /**
     * Random targets are types 2 or 3 when the ball is in group 0, otherwise types 0 or 1.
     * Slot 9 holds the target's checker; slots not set here stay 0.
     */
    private int[] makeRandomMove() {
        int[] data = new int[12];
        data[0] = randomBelow(2);
        if (ball.getGroup() == 0) {
            data[0] += 2;
        }
        data[1] = 40 + randomBelow(30);
        data[2] = 0;
        data[3] = 40;
        data[4] = sideOfRow[data[0]];
        data[5] = quadrantOf[data[0]];
        data[9] = quadrantOf[data[0]];
        data[11] = 8;
        return data;
    }

    /**
     * Kind 8: the same fields as makeRun apart from the kind.
     */
    private int[] makeSlide(int src, int key) {
        int[] data = new int[12];
        data[0] = 0;
        data[1] = 100;
        data[2] = 7;
        data[3] = 0;
        data[4] = sideOfRow[data[0]];
        data[5] = quadrantOf[data[0]];
        data[8] = 8;
        data[9] = src;
        data[10] = key;
        data[11] = 6;
        return data;
    }

    /**
     * Random type within the ball's side, at offset 50..79. Slot 10 is the paired checker of slot
     * 9; for example, type 3 gives checkers 3 and 2.
     */
    private int[] makeBump() {
        int[] data = new int[12];
        data[0] = randomBelow(2);
        if (ball.getGroup() == 0) {
            data[0] += 2;
        }
        data[1] = 50 + randomBelow(30);
        data[2] = -35;
        data[3] = 30;
        data[4] = sideOfRow[data[0]];
        data[5] = quadrantOf[data[0]];
        data[8] = 8;
        data[11] = 8;
        data[9] = quadrantOf[data[0]];
        data[10] = pairedIndex[quadrantOf[data[0]]];
        return data;
    }

    /**
     * Kind 9: the same fields as makeRun apart from the kind.
     */
    private int[] makeFinish(int src, int key) {
        int[] data = new int[12];
        data[0] = 0;
        data[1] = 100;
        data[2] = 7;
        data[3] = 0;
        data[4] = sideOfRow[data[0]];
        data[5] = quadrantOf[data[0]];
        data[8] = 9;
        data[9] = src;
        data[10] = key;
        data[11] = 6;
        return data;
    }

    /**
     * Random type within the ball's side at offset 0; slot 8 stays 0.
     */
    private int[] makeRoll() {
        int[] data = new int[12];
        data[0] = randomBelow(2);
        if (ball.getGroup() == 0) {
            data[0] += 2;
        }
        data[1] = 0;
        data[2] = 0;
        data[3] = 30;
        data[4] = sideOfRow[data[0]];
        data[5] = quadrantOf[data[0]];
        data[9] = quadrantOf[data[0]];
        data[11] = 8;
        return data;
    }

    /**
     * Kind 3. Because quadrantOf is its own inverse, slot 0 gets back the type that gave data[5].
     * Slot 10 is the paired checker of data[10].
     */
    private int[] makeEscape(int[] data) {
        int[] response = new int[12];
        response[0] = quadrantOf[data[5]];
        response[1] = 100;
        response[2] = -75;
        response[3] = 30;
        response[4] = sideOfRow[response[0]];
        response[5] = quadrantOf[response[0]];
        response[8] = 3;
        response[9] = data[10];
        response[10] = pairedIndex[data[10]];
        response[11] = 10;
        return response;
    }

    /**
     * Kind 2: the same fields as makeEscape apart from the kind.
     */
    private int[] makeRetreat(int[] data) {
        int[] response = new int[12];
        response[0] = quadrantOf[data[5]];
        response[1] = 100;
        response[2] = -75;
        response[3] = 30;
        response[4] = sideOfRow[response[0]];
        response[5] = quadrantOf[response[0]];
        response[8] = 2;
        response[9] = data[10];
        response[10] = pairedIndex[data[10]];
        response[11] = 10;
        return response;
    }

    /**
     * Random type within the ball's side at offset 20..69, with kind 0 and slot 11 set to 15.
     */
    private int[] makeWait(int[] data) {
        int[] response = new int[12];
        response[0] = randomBelow(2);
        if (ball.getGroup() == 0) {
            response[0] += 2;
        }
        response[1] = 20 + randomBelow(50);
        response[2] = 0;
        response[3] = 0;
        response[4] = sideOfRow[response[0]];
        response[5] = quadrantOf[response[0]];
        response[9] = quadrantOf[response[0]];
        response[11] = 15;
        return response;
    }

    /**
     * Kind 8 at offset 55, with slots 9 and 10 both naming the target checker.
     */
    private int[] makeBonus(int[] data) {
        int[] response = new int[12];
        response[0] = randomBelow(2);
        if (ball.getGroup() == 0) {
            response[0] += 2;
        }
        response[1] = 55;
        response[2] = -35;
        response[3] = 0;
        response[4] = sideOfRow[response[0]];
        response[5] = quadrantOf[response[0]];
        response[11] = 15;
        response[8] = 8;
        response[9] = quadrantOf[response[0]];
        response[10] = quadrantOf[response[0]];
        return response;
    }

    /**
     * Returns 0 with probability limit percent and 1 otherwise.
     */
    private int chance(int limit) {
        if (randomBelow(100) < limit) {
            return 0;
        }
        return 1;
    }

    /**
     * Answers an incoming move for player. Kinds 10 and 11 have fixed replies; any other kind is
     * answered by a roll.
     */
    public int[] decideMove(int[] data, int player) {
        int slot = 0;
        int[] response = null;
        // When the answering side changes to the non-local side, message 1 is shown for 15 ticks.
        if (lastTarget != player) {
            lastTarget = player;
            if (lastTarget != localPlayer) {
                setFocus(1, 15);
            }
        }
        // A roll of 42..60 gives slot 0 (70%) or slot 1 (30%); any other roll gives slot 2, 3 or 4
        // equally.
        if (data[8] != 11 && data[8] != 10) {
            int roll = rollFor(player);
            if (roll >= 42 && roll <= 60) {
                slot = 1 - chance(30);
            } else {
                slot = randomBelow(3) + 2;
            }
        }
        // fastMode is redrawn only for the local side, true two times in three. For the other side
        // it keeps its last value.
        if (data[8] == 11) {
            if (localPlayer == player) {
                rollFor(localPlayer);
                fastMode = randomBelow(3) != 1;
            }
            clearSelection();
            if (fastMode) {
                response = makeBonus(data);
                midGame = true;
            } else {
                response = makeWait(data);
            }
            checkers[response[9]].setLevel(9, false, response[1]);
        } else if (data[8] == 10) {
            response = makeEnter(data);
            midGame = true;
            if (localPlayer == player) {
                setFocus(0, 10);
            }
        } else if (slot == 0) {
            response = makeCapture(data);
            checkers[response[10]].setLevel(9, false, 100);
            checkers[response[9]].setLevel(9, false, response[1]);
            midGame = true;
            fastMode = true;
        } else if (slot == 2) {
            response = makeBump();
            checkers[response[9]].setLevel(9, false, response[1]);
        } else if (slot == 3) {
            response = makeRoll();
            checkers[response[9]].setLevel(9, false, response[1]);
        } else if (slot == 4) {
            response = makeRandomMove();
            checkers[response[9]].setLevel(9, false, response[1]);
        } else if (slot == 1) {
            response = makeCapture(data);
            checkers[response[10]].setLevel(9, false, 100);
            checkers[response[9]].setLevel(9, false, response[1]);
            midGame = true;
            fastMode = false;
        }
        return response;
    }

    /**
     * level is the first roll and is used only for kind 4. pickMove returns null for a roll of 10
     * or less, because rows 0 and 4 mark 111.
     */
    public int[] choosePlan(int kind, int player, int[] data) {
        int[] response = null;
        int level = rollFor(player);
        // Kind 4 picks a plan from aiTable rows 0..3 for side 0, or rows 4..7 for side 1, and
        // records that side as lastPlayer.
        if (kind == 4) {
            lastPlayer = player;
            if (player == 0) {
                response = pickMove(level, 0, 4);
            } else {
                response = pickMove(level, 4, 8);
            }
        } else if (data != null) {
            int slot = 0;
            // Handles kind-4 moves from pickMove. computerKey is the quadrant of the target type,
            // and humanKey is picked from the target type and player.
            if (data[8] == 4) {
                int chance = rollFor(player);
                int computerIdx = 2;
                int computerKey = quadrantOf[data[0]];
                int humanKey = (data[0] == 2) ? quadrantOf[3] : quadrantOf[2];
                if (player == 0) {
                    humanKey = (data[0] == 0) ? quadrantOf[1] : quadrantOf[0];
                }
                // When the serving side is not local, a second roll outside 40..70 sets
                // computerIdx to 10. No branch below matches 10, so response stays null.
                if (localPlayer != turn) {
                    midGame = false;
                    ready = false;
                    if (chance >= 40 && chance <= 70) {
                        computerIdx = 2;
                    } else {
                        computerIdx = 10;
                        if (ball.nextParams != null) {
                            ball.nextParams[2] = 0;
                            checkers[computerKey].setLevel(9, false, data[1]);
                        }
                    }
                }
                if (computerIdx == 0) {
                    checkers[computerKey].setLevel(9, false, data[1]);
                    checkers[humanKey].setLevel(9, false, 100);
                    response = makeMove(computerKey, humanKey);
                } else if (computerIdx == 2) {
                    checkers[computerKey].setLevel(9, false, data[1]);
                    checkers[humanKey].setLevel(9, false, 100);
                    response = makeMove(computerKey, humanKey);
                } else if (computerIdx == 3) {
                    response = makeRun(computerKey, humanKey);
                    checkers[computerKey].setLevel(9, false, data[1]);
                } else if (computerIdx == 1) {
                    response = makeSlide(computerKey, humanKey);
                    checkers[computerKey].setLevel(9, false, data[1]);
                } else if (computerIdx == 4) {
                    response = makeFinish(computerKey, humanKey);
                    checkers[computerKey].setLevel(9, false, data[1]);
                }
            } else if (data[8] == 1) {
                int chance = rollFor(player);
                fastMode = chance >= 40 && chance <= 60;
                if (localPlayer != player) {
                    setFocus(0, 10);
                }
                if (fastMode) {
                    response = makeEscape(data);
                } else {
                    response = makeRetreat(data);
                }
            } else if (data[8] == 2) {
                response = makeWait(data);
            } else if (data[8] == 3) {
                response = makeBonus(data);
                midGame = true;
                checkers[response[9]].setLevel(9, false, response[1]);
            } else if (data[8] == 7) {
                response = makeRandomMove();
            } else if (data[8] == 8) {
                response = makeBump();
                midGame = true;
                checkers[response[9]].setLevel(9, false, response[1]);
            } else if (data[8] == 9) {
                response = makeRoll();
                checkers[response[9]].setLevel(9, false, response[1]);
            }
        }
        return response;
    }
}

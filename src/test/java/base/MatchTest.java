/*
 * Plays whole matches through emulated key presses and frames, reading the board's private fields
 * by reflection. startMatch goes from the main menu through the choice of side and the intro. play
 * then fires at the moments a player would, and winMatch repeats play until a match ends won. Each
 * test begins from atMainMenu, which wipes the RecordStore and starts a new MIDlet, so no test
 * depends on progress saved by another.
 */
package base;

import static base.Game.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import base.ui.MenuRenderer;
import org.junit.Test;

public class MatchTest {
    /**
     * Reads an int array field such as roundScore or wins, whose index 0 and index 1 hold the two
     * sides' counts.
     */
    private static int[] pair(GameBoard b, String name) throws Exception {
        return (int[]) get(b, name);
    }

    /**
     * Sums both sides, so it gives the points played so far in the current round; play compares it
     * with its value at the start to count points.
     */
    private static int points(GameBoard b) throws Exception {
        return pair(b, "roundScore")[0] + pair(b, "roundScore")[1];
    }

    /** From the main menu, fire on play and on the side's scene, then fire through the intro. */
    private static GameBoard startMatch(Game g, int side) throws Exception {
        // Fire on the main menu's play entry; with side 1 a right press moves to the other side
        // before the fire that creates the board.
        g.press(FIRE);
        if (side == 1) g.press(RIGHT);
        g.press(FIRE);
        // The board exists from this fire on and waits at stage 100; the next fire starts the
        // intro.
        GameBoard b = g.screen.board;
        g.press(FIRE);
        // Lets the intro and the round overlay run until stage -1, the stage in which points are
        // played, giving up after 100 frames.
        for (int i = 0; i < 100 && value(b, "stage") != -1; i++) g.frame();
        return b;
    }

    /**
     * Plays as a player would: fire serves, stops the gauge at stopAt and starts each next point.
     * Returns the board once the points are played or the match is won, null once it is lost.
     */
    private static GameBoard play(Game g, GameBoard b, int stopAt, int pointsToPlay) throws Exception {
        // Points already on the board at the start are not counted towards pointsToPlay.
        int start = points(b);
        // Stops after 4000 steps, when the screen no longer shows this board because a lost match
        // went back to the menu, or at stage 103.
        for (int i = 0; i < 4000 && g.screen.board == b && value(b, "stage") != 103; i++) {
            // Returns only at stage -1, between points, so a caller that goes on playing starts
            // from a settled state.
            if (points(b) - start >= pointsToPlay && value(b, "stage") == -1) return b;
            boolean fire;
            // While the serve message counts down, fire only when the gauge reads stopAt; in any
            // other stage than -1 only frames pass; while input is locked, fire once its cooldown
            // reaches 0; otherwise fire only on the local side's turn with turnReady at 0.
            if (b.shownMessage != -1 && value(b, "displayTicks") > 0)
                fire = value(b, "meterValue") == stopAt;
            else if (value(b, "stage") != -1)
                fire = false;
            else if ((Boolean) get(b, "inputLocked"))
                fire = value(b, "inputCooldown") == 0;
            else
                fire = b.turn == value(b, "localPlayer") && b.turnReady == 0;
            if (fire) g.press(FIRE);
            else g.frame();
        }
        // A board no longer on the screen means the match was lost, which null signals.
        return g.screen.board == b ? b : null;
    }

    /** Plays matches from the main menu until one is won; the board then waits at stage 103. */
    private static GameBoard winMatch(Game g) throws Exception {
        // A lost match leaves the main menu showing, so each try starts a new match from there
        // with the gauge stopped at 50.
        for (int tries = 0; tries < 10; tries++) {
            GameBoard b = play(g, startMatch(g, 0), 50, 1000);
            if (b != null) return b;
        }
        throw new AssertionError("no match won in ten");
    }

    @Test
    public void fireOnEitherSideStartsAMatchWithTheIntroThenRoundOne() throws Exception {
        Game g = atMainMenu();
        g.press(FIRE);
        g.press(FIRE);
        GameBoard b = g.screen.board;
        assertNotNull(b);
        // dataMode reads 1 while a match is loaded and 0 once the pause menu shows, as the pause
        // test checks.
        assertEquals(1, GameScreen.dataMode);
        assertEquals(0, value(b, "localPlayer"));
        assertEquals(100, value(b, "stage"));
        g.press(FIRE);
        assertEquals("the level's intro label", 1, GameScreen.shownLabel);
        for (int i = 0; i < 60 && value(b, "stage") != 0; i++) g.frame();
        assertEquals("the Round 1 overlay", 0, value(b, "stage"));
        assertEquals(-1, GameScreen.shownLabel);

        // A second new start, this time taking the other side.
        g = atMainMenu();
        g.press(FIRE);
        g.press(RIGHT);
        g.press(FIRE);
        assertEquals(1, value(g.screen.board, "localPlayer"));
        // The turn starts with side 1 when that is the local side.
        assertEquals(1, g.screen.board.turn);
    }

    @Test
    public void theGaugeGivesTheLocalRollAndAPointEndsInTheScoreAndItsSound() throws Exception {
        Game g = atMainMenu();
        // Goes to the settings page and flips sound on, so the point's sound can be checked; the
        // right soft key and up then return to the play entry.
        g.toEntry(8);
        g.press(FIRE);
        g.press(FIRE);
        assertEquals(1, GameScreen.settings[0]);
        g.press(RIGHT_SOFT);
        g.press(UP);
        GameBoard b = startMatch(g, 0);
        g.press(FIRE);
        assertEquals("the serve message", 4, b.shownMessage);
        int before = value(b, "meterValue");
        g.frame();
        assertTrue(value(b, "meterValue") != before);
        while (value(b, "meterValue") != 60) g.frame();
        g.press(FIRE);
        g.frames(3);
        assertEquals("frozen where fire stopped it", 60, value(b, "meterValue"));
        for (int i = 0; i < 300 && points(b) == 0; i++) g.frame();
        assertEquals(1, points(b));
        // One more frame lets the screen play the sound of the point's event, the third player of
        // the sound manager.
        g.frame();
        Object sound = get(g.screen, "soundManager");
        assertSame("the point sound", ((Object[]) get(sound, "players"))[2], get(sound, "current"));
    }

    @Test
    public void sixPointsWinARoundTwoRoundsTheMatchALostOneReturnsToTheMenu() throws Exception {
        Game g = atMainMenu();
        GameBoard b = startMatch(g, 0);
        // Stopping the gauge at 100 is used to lose; up to five more matches are played if one is
        // won instead.
        b = play(g, b, 100, 1000);
        for (int tries = 0; b != null && tries < 5; tries++) b = play(g, startMatch(g, 0), 100, 1000);
        assertNull("lost", b);
        assertEquals(7, GameScreen.sceneId);
        assertNull(g.screen.board);

        b = winMatch(g);
        // Two round wins end the match, and the last round ended at six points for the local side.
        assertEquals(2, pair(b, "wins")[0]);
        assertEquals(6, pair(b, "roundScore")[0]);
        assertEquals("the match won label", 0, GameScreen.shownLabel);
        // Stage 103 holds without fire however many frames pass.
        g.frames(5);
        assertEquals("waits for fire", 103, value(b, "stage"));
        assertEquals(1, GameScreen.dataMode);
    }

    @Test
    public void theRightSoftKeyPausesToTheMenuAndFireThereResumesTheSameMatch() throws Exception {
        Game g = atMainMenu();
        GameBoard b = play(g, startMatch(g, 0), 50, 1);
        // Copied, since the array lives on the board and would change if play went on.
        int[] score = pair(b, "roundScore").clone();
        g.press(RIGHT_SOFT);
        g.frames(2);
        assertEquals(7, GameScreen.sceneId);
        assertEquals(0, GameScreen.dataMode);
        assertTrue("the first entry shows texts[41]", GameScreen.hasMatch);
        g.press(FIRE);
        assertEquals(1, GameScreen.dataMode);
        // The same board object comes back, so the match resumes rather than restarting.
        assertSame(b, g.screen.board);
        assertEquals(score[0], pair(b, "roundScore")[0]);
        assertEquals(score[1], pair(b, "roundScore")[1]);
    }

    @Test
    public void aWonMatchUnlocksAPictureThenTheNameGoesIntoTheTable() throws Exception {
        Game g = atMainMenu();
        winMatch(g);
        // Fire leaves stage 103 and opens the picture view of the first unlocked picture.
        g.press(FIRE);
        g.frame();
        assertEquals(24, GameScreen.sceneId);
        assertEquals(1, GameScreen.recordCount);
        assertEquals(0, GameScreen.selectedLevel);
        assertTrue(GameScreen.levelComplete);
        g.press(FIRE);
        assertEquals("the unlocked label", 2, GameScreen.shownLabel);
        g.press(FIRE);
        assertEquals(21, GameScreen.sceneId);
        MenuRenderer keys = g.screen.scene;
        // Moves over the letter grid; the fire after it enters L, and the next moves and two fires
        // enter A twice.
        g.press(RIGHT);
        g.press(DOWN);
        assertEquals(12, keys.cursor);
        g.press(FIRE);
        g.press(UP);
        g.press(LEFT);
        g.press(FIRE);
        g.press(FIRE);
        assertEquals("LAA", keys.getLetters());
        for (int i = 0; i < 10; i++) g.press(RIGHT);
        // The key at cursor 10 removes the last letter, and the one at 28 confirms the name.
        assertEquals(10, keys.cursor);
        g.press(FIRE);
        assertEquals("LA", keys.getLetters());
        g.press(DOWN);
        assertEquals(28, keys.cursor);
        long score = GameScreen.lastScore;
        assertTrue(score > 0);
        g.press(FIRE);
        assertEquals(18, GameScreen.sceneId);
        assertEquals("LA", GameScreen.playerNames[0]);
        assertEquals(score, GameScreen.scores[0]);
        // Read from the RecordStore itself, so these check what was saved and not only the
        // statics.
        byte[] r = record();
        assertEquals('L', r[3]);
        assertEquals(1, r[213]);
        assertFalse(GameScreen.levelComplete);
    }
}

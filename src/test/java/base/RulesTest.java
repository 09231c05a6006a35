/*
 * Calls the game's rule methods directly, without playing frames, on a board made by a new start
 * and two fires: scoring through endTurn, the end of a Turn, the computer's move, ActionState's
 * level codes and the high-score table's slot search and insert. Private board fields are read and
 * set by reflection to reach scores near the end of a round or match. Every board comes from a
 * wiped RecordStore, so lastScore and the table start from a first run.
 */
package base;

import static base.Game.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

public class RulesTest {
    private static GameBoard board() throws Exception {
        Game g = atMainMenu();
        g.press(FIRE);
        g.press(FIRE);
        return g.screen.board;
    }

    private static int[] pair(GameBoard b, String name) throws Exception {
        return (int[]) get(b, name);
    }

    @Test
    public void endTurnScoresPointsRoundsAndMatches() throws Exception {
        GameBoard b = board();
        // endTurn takes the side that wins the point.
        b.endTurn(1);
        assertArrayEquals(new int[]{0, 1}, pair(b, "roundScore"));
        assertEquals("the serve passes to the point's winner", 1, b.turn);
        assertArrayEquals("a point sound and, lost by the local side, a vibration", new byte[]{2, 1}, b.takeEvents());
        // Five more points give side 1 six, which ends the round as lost and counts a round win
        // for side 1.
        for (int i = 0; i < 5; i++) b.endTurn(1);
        assertArrayEquals(new int[]{0, 1}, pair(b, "wins"));
        assertEquals("round lost", 1, get(b, "stage"));

        b = board();
        for (int i = 0; i < 6; i++) b.endTurn(0);
        assertEquals("round won", 2, get(b, "stage"));
        int score = (Integer) get(b, "score");
        assertTrue("points plus 6 x 10 and 6 x 5", score >= 90 && score < 90 + 6 * 20);
        assertArrayEquals(new byte[]{2, -56}, b.takeEvents());

        // After one round already won, five points to three and one more point ends the match for
        // the local side.
        pair(b, "roundScore")[0] = 5;
        pair(b, "roundScore")[1] = 3;
        b.endTurn(0);
        assertEquals("match won", 4, get(b, "stage"));
        int won = (Integer) get(b, "score");
        assertTrue(won >= score + 60 + 30 + 40 && won < score + 130 + 20);
        assertEquals("saved for the table", won, GameScreen.lastScore);

        b = board();
        // Side 1 holds one round and five points, so one more point loses the match; lastScore
        // keeps its earlier value.
        pair(b, "wins")[1] = 1;
        pair(b, "roundScore")[1] = 5;
        GameScreen.lastScore = 7;
        b.endTurn(1);
        assertEquals("match lost", 3, get(b, "stage"));
        assertEquals(7, GameScreen.lastScore);
    }

    @Test
    public void aTurnEndsAtZeroParamAndFullProgressAndHandsThePointOn() throws Exception {
        GameBoard b = board();
        // A new turn isn't finished by an advance until its state is set to full progress.
        Turn t = new Turn(b, 0);
        t.advance();
        assertFalse(t.finished);
        t.setState(0, 0, 0, 100, true);
        t.advance();
        assertTrue(t.finished);
        assertArrayEquals("subtype 0 of a valid turn flips type 0's side", new int[]{1, 0}, pair(b, "roundScore"));
        assertEquals("group 0 loses the mode's share", -5, t.getSnapshot()[8]);
        t.advance();
        assertArrayEquals("a finished turn ends once", new int[]{1, 0}, pair(b, "roundScore"));

        t = new Turn(b, 0);
        // An invalid turn gives the point to the other side and changes nothing at index 8 of the
        // snapshot.
        t.valid = false;
        t.setState(0, 0, 0, 100, true);
        t.advance();
        assertArrayEquals(new int[]{1, 1}, pair(b, "roundScore"));
        assertEquals(0, t.getSnapshot()[8]);

        // A turn of side 1 with subtype 1 scores for side 0 and adds the mode's share.
        t = new Turn(b, 1);
        t.setState(2, 1, 0, 100, true);
        t.advance();
        assertArrayEquals(new int[]{2, 1}, pair(b, "roundScore"));
        assertEquals(5, t.getSnapshot()[8]);
    }

    @Test
    public void theComputersAnswerMovesTheCheckerOfItsTarget() throws Exception {
        GameBoard b = board();
        for (int i = 0; i < 60; i++) {
            // Flags are cleared first, so a set flag can only come from this call.
            for (ActionState c : b.checkers) c.changed = false;
            int[] d = new int[12];
            // d[8] alternates between 0 and 11 over the 60 calls.
            d[8] = i % 2 * 11;
            int[] r = b.decideMove(d, 0);
            for (ActionState c : b.checkers)
                if (c.type == r[0]) assertTrue("the checker of type " + r[0], c.changed);
        }
    }

    @Test
    public void setLevelCodes() throws Exception {
        // A started game is set up before the ActionState is made with a null board.
        new Game(false);
        ActionState a = new ActionState(null, 0, 0);
        assertEquals(100, a.speed);
        a.setLevel(2, true);
        assertEquals(0, a.speed);
        a.setLevel(1, false);
        assertTrue(a.changed);
        a.update();
        // Each update adds 6 towards the target: 6, 12, 18, and the fourth stops at 20, which also
        // clears changed.
        assertEquals("6 a step", 6, a.speed);
        for (int i = 0; i < 3; i++) a.update();
        assertEquals(20, a.speed);
        assertFalse(a.changed);
        a.setLevel(9, false, 50);
        assertTrue(a.changed);

        a = new ActionState(null, 1, 0);
        a.setLevel(4, false);
        assertEquals("4 acts only while recovering", 0, a.phase);
        a.setLevel(3, false);
        assertTrue(a.recovering);
        a.setLevel(4, false);
        assertEquals(1, a.phase);
        a.setLevel(7, false);
        a.setLevel(8, false);
        assertFalse("deferred while recovering", a.landing || a.landed);
        // Landing waits until recovering ends, at most ten updates, and is applied on the update
        // after.
        for (int i = 0; i < 10 && a.recovering; i++) a.update();
        a.update();
        assertTrue(a.landing && a.landed);

        a = new ActionState(null, 2, 0);
        a.setLevel(5, false);
        assertEquals("air time shows frame 3, after type 2's twelve", 16, a.getFrameIndex());
        a.setLevel(3, false);
        assertFalse("dropped during air time", a.recovering);
        a.setLevel(10, false);
        assertTrue(a.jumped);
        assertEquals(17, a.getFrameIndex());
    }

    @Test
    public void aTieDoesNotDisplaceAndInsertShiftsTheRestDown() throws Exception {
        Game g = new Game(false);
        Method slot = GameScreen.class.getDeclaredMethod("findFreeSlot", long.class);
        slot.setAccessible(true);
        // The table holds 1000 down to 100 in steps of 100.
        for (int i = 0; i < 10; i++) GameScreen.scores[i] = 1000 - 100 * i;
        assertEquals(0, slot.invoke(g.screen, 1001L));
        // 700 equals the score at index 3, so the new one goes below it at 4; 100 equals the last
        // score and finds no slot.
        assertEquals("a tie goes below", 4, slot.invoke(g.screen, 700L));
        assertEquals(-1, slot.invoke(g.screen, 100L));
        GameScreen.playerNames[9] = "LAST";
        // Inserting at 4 moves 700 through 200 down one place each, and the last 100 falls off the
        // table.
        g.screen.scene.insertRecord("NEW", 700, (byte) 1, 4);
        assertEquals(700, GameScreen.scores[4]);
        assertEquals("NEW", GameScreen.playerNames[4]);
        assertEquals(1, GameScreen.levelStars[4]);
        assertEquals(600, GameScreen.scores[5]);
        assertEquals("the last drops out", 200, GameScreen.scores[9]);
        assertEquals(700, GameScreen.scores[3]);
    }
}

/*
 * Checks two ways a round ends by driving the running game through its Game helpers. The tests
 * change canvas and seat fields directly, then call fire() and wait for the game to reach a given
 * state. One test makes the player lose the stake twice: the first time score is held aside, the
 * second time nothing is. The other test arranges a single discard that hands the opponent a win.
 */
package mahjong;

import static mahjong.Game.canvas;
import static mahjong.Game.fire;
import static mahjong.Game.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * How a round ends when the opponent wins, and a level when the player's stake is gone.
 */
public class RoundEndTest {

    /** Ends the round drawn with a stake that the penalty uses up, the rest of the score held aside. */
    private static void loseStake(int held) throws Exception {
        Game.round();
        // The elapsed value of 5 is the stake the penalty takes, and remainingScore is what is
        // left behind it, so held decides whether play goes on (100) or ends (0).
        canvas.seats[0].elapsed = 5;
        canvas.remainingScore = held;
        canvas.seats[0].turnCount = 30;
        canvas.seats[1].turnCount = 30;
        fire();
    }

    @Test
    public void lostStakeAndGameOver() throws Exception {
        Game.map();
        loseStake(100);
        // With 100 held, the game goes back to state 6, the map, with all 100 kept in scoreTotal
        // and one level counted as cleared.
        waitFor(() -> canvas.currentState == 6, "the map");
        assertEquals(100, canvas.scoreTotal);
        assertEquals(1, canvas.levelsCleared);
        // loseStake starts a fresh round, so the map's message has to close before the second loss
        // is set up.
        waitFor(() -> Game.message() == null, "the message to close");
        loseStake(0);
        waitFor(() -> canvas.messageVisible, "the game-over messages");
        // With nothing held, play falls back to state 1 and shows the empty-purse text.
        assertEquals(1, canvas.currentState);
        assertTrue(canvas.messageBox.text.startsWith("Your purse\nis empty."));
        // Two presses close the game-over messages one after the other, and after the second one
        // none is showing.
        fire();
        fire();
        assertTrue(!canvas.messageVisible);
    }

    @Test
    public void opponentWinsOnADiscard() throws Exception {
        Game.map();
        Game.round();
        // The seat edits happen while holding the canvas lock, so any code that also locks canvas
        // sees the hand and the player's tile change together.
        synchronized (canvas) {
            // Seat 1 gets 1–9, 11–13 and 20, which with a second 20 is the complete hand RulesTest
            // accepts, and the player's slot 13 is then set to exactly that tile.
            Game.hand(1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 20);
            canvas.seats[1].leftoverCount = 0;
            canvas.seats[1].turnCount = 2;
            canvas.seats[0].hand[13] = 20;
        }
        // The stake is read before the discard so that the payment to the winner shows up as a
        // drop in it.
        int stake = canvas.seats[0].elapsed;
        fire();
        waitFor(() -> canvas.currentState == 23, "the opponent's win");
        assertEquals(1, canvas.pendingSeat);
        // Winning passes the deal to the winning seat 1 by the time state 11, the next deal, is
        // reached.
        Game.pressUntil(() -> canvas.currentState == 11, "the next deal");
        assertTrue(canvas.seats[0].elapsed < stake);
        assertEquals(1, canvas.dealer);
    }
}

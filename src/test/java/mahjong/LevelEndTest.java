package mahjong;

import static mahjong.Game.canvas;
import static mahjong.Game.fire;
import static mahjong.Game.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * How a level ends when the player's stake is gone: back to the map, or the game is over.
 */
public class LevelEndTest {

    /** Ends the round drawn with a stake that the penalty uses up, the rest of the score held aside. */
    private static void loseStake(int held) throws Exception {
        Game.round();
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
        waitFor(() -> canvas.currentState == 6, "the map");
        assertEquals(100, canvas.scoreTotal);
        assertEquals(1, canvas.levelsCleared);
        waitFor(() -> Game.message() == null, "the message to close");
        loseStake(0);
        waitFor(() -> canvas.messageVisible, "the game-over messages");
        assertEquals(1, canvas.currentState);
        assertTrue(canvas.messageBox.text.startsWith("Your purse is empty."));
        fire();
        fire();
        assertTrue(!canvas.messageVisible);
    }
}

/*
 * Drives one item per test through the running MIDlet. Each test starts a story with Game.map and
 * enters a round whose rival cannot win. It then writes seat and canvas fields directly and
 * presses keys through Game, whose key helper waits two frames after each press. Where an outcome
 * rests on chance, canvas.random is swapped for a fixed generator; the first test restores the
 * real one afterwards.
 */
package mahjong;

import static mahjong.Game.RIGHT_SOFT;
import static mahjong.Game.canvas;
import static mahjong.Game.code;
import static mahjong.Game.fire;
import static mahjong.Game.key;
import static mahjong.Game.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.Player;

/**
 * What the items do in a round, for either seat.
 */
public class ItemsTest {

    @Test
    public void opponentUsesItsLevelsItem() throws Exception {
        Game.map();
        // With playerLevel at 3, two LEFT presses on the map reach a point whose round the test
        // expects at level 3.
        canvas.playerLevel = 3;
        key(code(Canvas.LEFT));
        key(code(Canvas.LEFT));
        Game.round();
        assertEquals(3, canvas.currentLevel);
        Random random = canvas.random;
        // Every nextInt returns 0 until the rival has started its exchange. With the rival's
        // turnCount at 3, the test expects this to make it use item 3 exactly once.
        canvas.random = new Random() {
            @Override
            public int nextInt() {
                return 0;
            }
        };
        canvas.seats[1].turnCount = 3;
        fire();
        waitFor(() -> canvas.currentState == 35, "the opponent's tile exchange");
        // Restored before Game.turn so the rest of the round draws real random values.
        canvas.random = random;
        assertEquals(3, canvas.opponentItem);
        assertEquals(1, canvas.seats[1].itemsUsed);
        Game.turn();
    }

    @Test
    public void drawAWaitingTileAndBlockAWin() throws Exception {
        Game.map();
        Game.round();
        Player player = canvas.seats[0];
        // A straight 1 to 9, a run 11 to 13, a lone 20 and a 34: a drawn 20 completes the hand
        // with a pair.
        Game.hand(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 20, 34);
        player.statusFlags |= 4;
        player.activeItems[5] = 1;
        // Two, so that one is left if the rival draws the other.
        canvas.addPoolTile((short) 20);
        canvas.addPoolTile((short) 20);
        fire();
        // Claim bars (mode 2) are declined until seat 0 holds the own-turn bar, mode 1, which the
        // drawn winning tile opens in slot 13.
        waitFor(() -> {
            if (canvas.interactionMode == 2) {
                canvas.keyPressed(RIGHT_SOFT);
            }
            return canvas.activeSeat == 0 && canvas.interactionMode == 1;
        }, "the drawn winning tile");
        assertEquals(20, player.hand[13]);
        assertEquals(0, player.statusFlags & 4);
        assertEquals(0, player.activeItems[5]);
        assertTrue(canvas.menuEnabled[4]);
        key(RIGHT_SOFT);
        // Setting the 2 flag and reopening the bar disables entry 4; one RIGHT_SOFT closes the bar
        // and the next opens it. Item 1 is then expected to clear the 2 and 8 flags so entry 4 is
        // enabled again.
        player.statusFlags |= 2;
        key(RIGHT_SOFT);
        assertFalse(canvas.menuEnabled[4]);
        canvas.bonusCounts[1] = 1;
        key(RIGHT_SOFT);
        Game.items();
        key(code(Canvas.RIGHT));
        fire();
        waitFor(() -> canvas.currentState == 17, "the item to act");
        assertEquals(0, player.statusFlags & 2);
        assertEquals(0, player.statusFlags & 8);
        Game.turn();
        key(RIGHT_SOFT);
        assertTrue(canvas.menuEnabled[4]);
    }

    @Test
    public void newHandWithAPatternHand() throws Exception {
        Game.map();
        Game.round();
        canvas.bonusCounts[4] = 1;
        Game.items();
        key(code(Canvas.DOWN));
        key(code(Canvas.RIGHT));
        synchronized (canvas) {
            // Swapped and fired inside one synchronized block, so nothing holding the canvas lock
            // can draw from the generator in between. Its first value, 2, is expected to give
            // pattern 6.
            canvas.random = new Random() {
                private boolean first = true;

                @Override
                public int nextInt() {
                    if (first) {
                        first = false;
                        return 2;
                    }
                    return super.nextInt();
                }
            };
            canvas.keyPressed(code(Canvas.FIRE));
        }
        waitFor(() -> canvas.currentState == 34 && canvas.stateStep == 1, "the new-hand chooser");
        assertEquals(6, ((int[]) Game.field("savedPatterns"))[0]);
        fire();
        waitFor(() -> canvas.currentState == 17, "the new hand");
        assertEquals(6, canvas.seats[0].patternId);
        assertTrue(canvas.seats[0].isSpecial);
        fire();
        waitFor(() -> canvas.activeSeat == 1, "the opponent's turn");
    }

    @Test
    public void tileExchange() throws Exception {
        Game.map();
        Game.round();
        // Once sorted, slot 13 holds 32, so FIRE picks 32 and DOWN moves to another tile. That
        // tile then replaces 32 at slot 13, with the pool size unchanged and the item spent.
        Game.hand(0, 1, 4, 7, 10, 13, 16, 19, 22, 25, 28, 29, 30, 31, 32);
        canvas.bonusCounts[3] = 1;
        Game.items();
        key(code(Canvas.DOWN));
        fire();
        waitFor(() -> canvas.currentState == 33, "the tile exchange");
        int pool = canvas.poolSize;
        fire();
        assertEquals(32, canvas.pickedTile);
        key(code(Canvas.DOWN));
        int picked = canvas.pickedTile;
        assertTrue(picked != 32);
        fire();
        assertEquals(17, canvas.currentState);
        assertEquals(picked, canvas.seats[0].hand[13]);
        assertEquals(pool, canvas.poolSize);
        assertEquals(0, canvas.bonusCounts[3]);
    }
}

/*
 * Exercises the rule methods of Player and the canvas directly on the live game, which is dealt
 * once and then left waiting for the player's first discard. Each test holds the canvas lock while
 * it rebuilds seat 0's hand through hand() and then checks the return values and fields a call
 * leaves behind. The areas covered are complete-hand detection, ready hands and their waits,
 * claims on a discard, four of a kind, scoring, weighted pattern choice, the tile pool and the
 * pack text readers.
 */
package mahjong;

import static mahjong.Game.canvas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Player;
import unnamed.Scrollable;

/**
 * The rules the jobs rest on, run on the game's own seats and canvas while it waits for the
 * player's first discard.
 */
public class RulesTest {
    /**
     * Seat 0 is shared by every test, so each check first sets up the hand it needs.
     */
    private static Player seat;

    @BeforeClass
    public static void deal() throws Exception {
        Game.map();
        Game.round();
        seat = canvas.seats[0];
    }

    /** Resets the seat for a new round and gives it these 14 tiles, sorted. */
    private static void hand(int... tiles) {
        // The round state is cleared first so that melds and flags from an earlier check do not
        // carry into this hand.
        seat.resetRound();
        Game.hand(0, tiles);
    }

    @Test
    public void completeHands() {
        synchronized (canvas) {
            hand(1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 20, 20);
            // checkAddTile gives 1 for four sets plus a pair, such as 1–9 and 11–13 in runs with
            // the pair 20.
            assertEquals(1, seat.checkAddTile(0));
            hand(2, 2, 2, 12, 13, 14, 28, 28, 28, 32, 32, 32, 20, 20);
            assertEquals(1, seat.checkAddTile(0));
            hand(1, 1, 5, 5, 9, 9, 12, 12, 20, 20, 28, 28, 33, 33);
            // Seven pairs gives 2, and so do thirteen distinct tiles with 34 doubled.
            assertEquals(2, seat.checkAddTile(0));
            hand(1, 9, 10, 18, 19, 27, 28, 29, 30, 31, 32, 33, 34, 34);
            assertEquals(2, seat.checkAddTile(0));
            hand(1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 20, 21);
            // Tiles 20 and 21 leave the hand with no pair, so the result is 0.
            assertEquals(0, seat.checkAddTile(0));
            hand(1, 2, 3, 4, 5, 6, 7, 8, 27, 28, 29, 11, 11, 11);
            // 1–8 splits into 123 456 78, which leaves a loose 7 8 and no pair, so this also gives
            // 0 even with 27 28 29 and three 11s.
            assertEquals(0, seat.checkAddTile(0));
        }
    }

    @Test
    public void readyHandAndItsWaits() {
        synchronized (canvas) {
            hand(1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 20, 34);
            // Throwing away 34 at index 13 leaves a single wait on 20.
            assertEquals(13, seat.findDiscardIndex(true));
            assertEquals(1, seat.waitCount);
            assertEquals(20, seat.waitTiles[0]);
            hand(2, 3, 5, 6, 7, 12, 13, 14, 28, 28, 28, 33, 33, 31);
            // Because the tiles are sorted, 31 ends up at index 11. Throwing it away leaves 2 3
            // waiting on 1 or 4, and the test checks that pair by its sum so their order does not
            // matter.
            assertEquals(11, seat.findDiscardIndex(true));
            assertEquals(2, seat.waitCount);
            assertEquals(1 + 4, seat.waitTiles[0] + seat.waitTiles[1]);
            assertTrue(seat.checkCanCall());
            hand(1, 4, 7, 10, 13, 16, 19, 22, 25, 28, 29, 30, 31, 32);
            // No single discard makes these spread-out tiles ready, so the result is -1.
            assertEquals(-1, seat.findDiscardIndex(true));
        }
    }

    @Test
    public void claimsOnADiscard() {
        synchronized (canvas) {
            hand(3, 4, 6, 7, 7, 7, 19, 22, 28, 29, 30, 32, 34);
            seat.evaluateWinTile((short) 5);
            // A 5 finishes a run with 3 4 or 6 7, and the only flag set for it is 1.
            assertEquals(1, seat.resultFlags);
            seat.evaluateWinTile((short) 7);
            // A 7 meets the three 7s already held and sets flags 4 and 2, which computeCallLevel
            // turns into call level 4.
            assertEquals(4 | 2, seat.resultFlags);
            seat.computeCallLevel();
            assertEquals(4, seat.callLevel);
            hand(1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 20);
            seat.evaluateWinTile((short) 20);
            // Only bit 8 is checked, because completing the ready hand with 20 may set other bits
            // as well.
            assertEquals(8, seat.resultFlags & 8);
            hand(3, 4, 6, 7, 7, 7, 19, 22, 28, 29, 30, 32, 34);
            // The 7 is offered in the spare slot 13, and decideCall claims it as meld kind 3.
            seat.hand[13] = 7;
            seat.callLevel = 4;
            assertEquals(3, seat.decideCall());
            assertEquals(1, seat.meldCount);
            assertEquals(3, seat.meldKinds[0]);
            assertEquals(13, seat.handSize);
        }
    }

    @Test
    public void fourOfAKind() {
        synchronized (canvas) {
            hand(5, 5, 5, 5, 10, 13, 16, 19, 22, 25, 28, 30, 32, 34);
            // The four 5s held give one kong, and claiming it records meld kind 4.
            assertEquals(1, seat.findKongs());
            assertTrue(seat.tryKong(5));
            assertEquals(4, seat.meldKinds[0]);
            assertEquals(13, seat.handSize);
            short[] tiles = {9, 9, 9, 1, 4, 10, 13, 16, 19, 22, 25, 30, 32, 9};
            // The hand and melds are written directly, not through hand(), so that an existing
            // kind-2 meld of 9 sits beside the 9 in slot 13.
            System.arraycopy(tiles, 0, seat.hand, 0, 14);
            seat.meldCount = 1;
            seat.meldKinds[0] = 2;
            seat.meldValues[0] = 9;
            seat.handSize = 14;
            assertEquals(1, seat.findKongs());
            // Upgrading this meld returns false, turns meld kind 2 into 3 and clears slot 13 to
            // -1.
            assertEquals(false, seat.tryKong(9));
            assertEquals(3, seat.meldKinds[0]);
            assertEquals(-1, seat.hand[13]);
        }
    }

    @Test
    public void scoringOfKnownHands() {
        synchronized (canvas) {
            canvas.activeSeat = 0;
            canvas.dealer = 0;
            canvas.drawnTile = 16;
            hand(2, 2, 2, 12, 12, 12, 28, 28, 28, 32, 32, 32, 20, 20);
            seat.turnCount = 2;
            // tryAutoCall scores the hand of seat 0 as both active seat and dealer, with drawnTile
            // 16. The turnCount and calledThisTurn values set before each call are part of what it
            // scores.
            seat.tryAutoCall();
            assertScores(12, 13, 28, 2, 38, 1, 40, 1);
            hand(1, 1, 3, 3, 5, 5, 7, 7, 9, 9, 28, 28, 32, 32);
            seat.turnCount = 2;
            seat.tryAutoCall();
            assertScores(17, 3, 27, 2, 38, 1);
            hand(1, 9, 10, 18, 19, 27, 28, 29, 30, 31, 32, 33, 34, 34);
            seat.turnCount = 2;
            seat.calledThisTurn = true;
            seat.tryAutoCall();
            assertScores(6, 13);
            hand(2, 3, 4, 5, 6, 7, 11, 12, 13, 20, 21, 22, 26, 26);
            seat.turnCount = 0;
            seat.tryAutoCall();
            // A turnCount of 0 gives a different set of entries than the turnCount of 2 used in
            // the hands above.
            assertScores(0, 13, 29, 1, 31, 1, 38, 1);
        }
    }

    /** The seat's scores hold exactly these (element, value) pairs. */
    private static void assertScores(int... expected) {
        // Both sides become text like "6=13 " and are compared as strings. Scores are scanned in
        // index order from 0 to 41, so expected pairs must be listed in ascending element order.
        StringBuilder want = new StringBuilder();
        for (int i = 0; i < expected.length; i += 2) {
            want.append(expected[i]).append('=').append(expected[i + 1]).append(' ');
        }
        StringBuilder got = new StringBuilder();
        for (int i = 0; i < 42; i++) {
            if (seat.scores[i] != 0) {
                got.append(i).append('=').append(seat.scores[i]).append(' ');
            }
        }
        assertEquals(want.toString(), got.toString());
    }

    @Test
    public void weightedHandPattern() {
        synchronized (canvas) {
            int total = 0;
            for (int i = 1; i < Scrollable.specialPool.length; i += 2) {
                total += Scrollable.specialPool[i];
            }
            // specialPool holds pairs whose odd entries are weights, and the canvas total must
            // match their sum.
            assertEquals(total, canvas.patternWeightTotal);
            Random random = canvas.random;
            // A draw of 0 picks pattern 41, total-1 picks 21 and 120 picks 28, so these draws
            // check the start, the end and a point in the middle of the weight range.
            canvas.random = new Fixed(0);
            seat.setHandType(-1);
            assertEquals(41, seat.patternId);
            canvas.random = new Fixed(total - 1);
            seat.setHandType(-1);
            assertEquals(21, seat.patternId);
            canvas.random = new Fixed(120);
            seat.setHandType(-1);
            assertEquals(28, seat.patternId);
            seat.setHandType(27);
            assertTrue(seat.isSpecial);
            // The shared canvas gets its random source back so later tests draw real values again.
            canvas.random = random;
        }
    }

    /** A random source that always gives the same number. */
    private static final class Fixed extends Random {
        private final int value;

        Fixed(int value) {
            this.value = value;
        }

        @Override
        public int nextInt() {
            return value;
        }
    }

    @Test
    public void pool() {
        synchronized (canvas) {
            int size = canvas.poolSize;
            short first = canvas.drawPoolTile(0);
            assertEquals(size - 1, canvas.poolSize);
            assertTrue(canvas.addPoolTile(first));
            assertEquals(size, canvas.poolSize);
            // Drawing at index size is one past the end, so it gives -1 and the pool stays the
            // same.
            assertEquals(-1, canvas.drawPoolTile(size));
            short[] out = new short[3];
            // Meld (2, 5) can only be taken after returnMeld puts it back, and once taken it
            // writes three 5s into out from offset 0. (1, 4) and (5, 5) fail here.
            assertEquals(false, canvas.tryMeld(2, 5, out, 0, true));
            canvas.returnMeld(2, 5);
            assertEquals(false, canvas.tryMeld(1, 4, out, 0, true));
            assertTrue(canvas.tryMeld(2, 5, out, 0, true));
            assertEquals("[5, 5, 5]", Arrays.toString(out));
            assertEquals(false, canvas.tryMeld(5, 5, out, 0, true));
        }
    }

    @Test
    public void packReaders() {
        synchronized (canvas) {
            // Entry 33 reads as 300 and entry 8 as 8.
            assertEquals(300, canvas.readShortValue(33));
            assertEquals(8, canvas.readShortValue(8));
            assertEquals("Limit hand!", canvas.getText(148));
            // Some texts are templates filled with other entries: entry 100 wraps entry 0 and
            // entry 70 ends with entry 2.
            assertEquals("Challenge " + canvas.getText(0) + "?", canvas.getText(100));
            assertEquals("Rank up!\nNow: " + canvas.getText(2), canvas.getText(70));
            assertEquals("No element", canvas.getText(190));
        }
    }
}

package mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import unnamed.MahjongCanvas;
import unnamed.Player;
import unnamed.TextPanel;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode (one emulator per test JVM, a fresh MIDlet
 * per start) and presses its keys the way the device does, between two frames of the game loop.
 */
final class Game {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static MyMIDlet midlet;
    static MahjongCanvas canvas;

    private Game() {
    }

    /** A new MIDlet with empty record stores, waiting on the first splash. */
    static void start() throws Exception {
        stop();
        String[] names = midlet == null ? null : RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            // Close every open of the store, this one included, before deleting it.
            RecordStore store = RecordStore.openRecordStore(names[i], false);
            try {
                while (true) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e) {
                RecordStore.deleteRecordStore(names[i]);
            }
        }
        launch();
    }

    /** A new MIDlet on the record stores the last one left. */
    static void restart() throws Exception {
        stop();
        launch();
    }

    private static void launch() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "mahjong.MyMIDlet"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        midlet = (MyMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.game;
        waitFor(() -> canvas.currentState == 100, "the splash");
    }

    private static void stop() {
        if (canvas != null && canvas.gameThread != null) {
            canvas.gameThread = null;
            midlet.notifyDestroyed();
        }
    }

    /** Starts and skips both splashes; returns once the title has settled and its menu is open. */
    static void title() throws Exception {
        start();
        title(false);
    }

    /** Skips both splashes of a started MIDlet and opens the title menu. */
    static void title(boolean restart) throws Exception {
        if (restart) {
            restart();
        }
        key(LEFT_SOFT);
        key(LEFT_SOFT);
        titleMenu();
    }

    static void titleMenu() throws Exception {
        waitFor(() -> canvas.currentState == 1, "the title");
        for (int i = 0; i < 100 && !canvas.menuVisible; i++) {
            key(LEFT_SOFT);
        }
        waitFor(() -> canvas.menuVisible, "the title menu");
    }

    /** A new story from an empty start, on the map. */
    static void map() throws Exception {
        title();
        titleItem(0);
        fire();
        waitFor(() -> canvas.currentState == 4, "the intro");
        key(LEFT_SOFT);
        waitFor(() -> canvas.currentState == 6, "the map");
    }

    /**
     * Challenges the map point under the cursor and waits for the player's first turn. The rival
     * then holds a hand that no tile completes and, until its own turn, claims nothing, so the
     * random deal cannot end a test's round.
     */
    static void round() throws Exception {
        fire();
        fire();
        waitFor(() -> canvas.currentState == 17 || canvas.currentState == 39, "the deal");
        turn();
        synchronized (canvas) {
            hand(1, 1, 4, 7, 10, 13, 16, 19, 22, 25, 28, 29, 30, 31);
            canvas.seats[1].leftoverCount = 0;
        }
    }

    /**
     * Waits for the player's turn, declining every claim on the way and closing the own-turn bar
     * that a dealt hand which already wins opens.
     */
    static void turn() throws Exception {
        waitFor(() -> {
            if (canvas.interactionMode != 0) {
                canvas.keyPressed(RIGHT_SOFT);
            }
            return canvas.currentState == 17 && canvas.interactionMode == 0 && message() == null;
        }, "the player's turn");
    }

    /** Puts these tiles, sorted, in a seat's hand from slot 0; the slots after them are empty. */
    static void hand(int seat, int... tiles) {
        Player player = canvas.seats[seat];
        for (int i = 0; i < 14; i++) {
            player.hand[i] = (short) (i < tiles.length ? tiles[i] : -1);
        }
        Player.sortTiles(player.hand, 0, tiles.length);
        player.handSize = tiles.length;
        player.meldCount = 0;
    }

    /** Wins on the player's own draw with a plain hand: a straight in one suit, a run, a pair. */
    static void winOnDraw() throws Exception {
        turn();
        canvas.seats[0].turnCount = 2;
        canvas.drawnTile = 34;
        hand(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 20, 20);
        key(RIGHT_SOFT);
        fire();
    }

    /** Opens the item grid from the own-turn bar. */
    static void items() throws Exception {
        key(RIGHT_SOFT);
        for (int i = 0; i < 6 && canvas.menuCursor != 5; i++) {
            key(code(Canvas.RIGHT));
        }
        fire();
        assertEquals(31, canvas.currentState);
    }

    /** Sets the newest discard, the tile offered to the other seat. */
    static void lastDiscard(int tile) throws Exception {
        ((short[]) field("discardTiles"))[canvas.discardCount - 1] = (short) tile;
    }

    static int code(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    static void fire() {
        key(code(Canvas.FIRE));
    }

    static void key(int keyCode) {
        synchronized (canvas) {
            canvas.keyPressed(keyCode);
        }
        frames(2);
    }

    static void frames(int count) {
        try {
            Thread.sleep(60L * count);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Polls several times a frame for up to 20 seconds. */
    static void waitFor(Condition condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            synchronized (canvas) {
                if (condition.holds()) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what + " (state " + canvas.currentState + ")");
    }

    /** Presses FIRE every few frames until the condition holds. */
    static void pressUntil(Condition condition, String what) throws Exception {
        int[] count = new int[1];
        waitFor(() -> {
            if (condition.holds()) {
                return true;
            }
            if (++count[0] % 20 == 0) {
                canvas.keyPressed(code(Canvas.FIRE));
            }
            return false;
        }, what);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Picks title menu item index (hidden items counted) and acts on it. */
    static void titleItem(int index) {
        for (int i = 0; i < 8 && canvas.menuSelection != index; i++) {
            key(code(Canvas.DOWN));
        }
        assertEquals(index, canvas.menuSelection);
        fire();
    }

    /** A private field of the canvas. */
    static Object field(String name) throws Exception {
        Field field = MahjongCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    /** The text of the timed message on screen, or null. */
    static String message() throws Exception {
        TextPanel box = (TextPanel) field("modalBox");
        return box == null ? null : box.text.trim();
    }
}

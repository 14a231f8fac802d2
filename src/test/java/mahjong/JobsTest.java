package mahjong;

import static mahjong.Game.LEFT_SOFT;
import static mahjong.Game.RIGHT_SOFT;
import static mahjong.Game.canvas;
import static mahjong.Game.midlet;
import static mahjong.Game.code;
import static mahjong.Game.fire;
import static mahjong.Game.key;
import static mahjong.Game.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import unnamed.MessageForm;

/**
 * One test per job of the game, each driving the real MIDlet through its keys.
 */
public class JobsTest {

    @Test
    public void start() throws Exception {
        Game.start();
        waitFor(() -> canvas.levelImage != null, "the first splash");
        key(LEFT_SOFT);
        waitFor(() -> canvas.currentState == 100 && canvas.levelImage != null, "the second splash");
        key(LEFT_SOFT);
        waitFor(() -> canvas.currentState == 1, "the title");
        assertNotNull(canvas.menuBackground);
        assertTrue(canvas.titleOffsetY < 0);
        synchronized (canvas) {
            midlet.pauseApp();
            canvas.titleOffsetY = 5;
        }
        Game.frames(5);
        assertEquals(5, canvas.titleOffsetY);
        canvas.showNotify();
        waitFor(() -> canvas.titleOffsetY > 5, "the frame loop to run again");
        assertTrue(canvas.repaintNeeded);
        Game.titleMenu();
        assertEquals(128 - canvas.titleImage.getHeight() - 10, canvas.titleOffsetY);
    }

    @Test
    public void titleMenu() throws Exception {
        Game.title();
        assertEquals(0, canvas.menuKind);
        assertEquals(0, canvas.menuFlags[1]);
        assertEquals(0, canvas.menuFlags[2]);
        key(code(Canvas.DOWN));
        assertEquals(3, canvas.menuSelection);
        key(code(Canvas.UP));
        assertEquals(0, canvas.menuSelection);
        key(RIGHT_SOFT);
        assertFalse(canvas.menuVisible);
        canvas.optionBits |= 2;
        Game.titleMenu();
        key(code(Canvas.DOWN));
        assertEquals(1, canvas.menuSelection);
        key(code(Canvas.DOWN));
        assertEquals(3, canvas.menuSelection);
        key(code(Canvas.DOWN));
        key(LEFT_SOFT);
        assertFalse(canvas.menuVisible);
        assertEquals(2, canvas.currentState);
    }

    @Test
    public void helpAndAbout() throws Exception {
        Game.title();
        Game.titleItem(3);
        MessageForm form = (MessageForm) Display.getDisplay(midlet).getCurrent();
        assertEquals(canvas.getText(114), form.getTitle());
        assertEquals(canvas.getText(115), ((StringItem) form.get(0)).getText());
        canvas.menuBackground = null;
        form.commandAction(form.backCommand, form);
        waitFor(() -> Display.getDisplay(midlet).getCurrent() == canvas && canvas.overlayFlags == 0
                && canvas.menuBackground != null, "the canvas to come back");
        Game.titleMenu();
        Game.titleItem(5);
        form = (MessageForm) Display.getDisplay(midlet).getCurrent();
        assertEquals(canvas.getText(91), form.getTitle());
        assertEquals(canvas.getText(92), ((StringItem) form.get(0)).getText());
    }

    @Test
    public void options() throws Exception {
        Game.title();
        Game.titleItem(4);
        assertEquals(2, canvas.currentState);
        key(code(Canvas.RIGHT));
        assertEquals(1, canvas.editOptionFlags & 1);
        key(RIGHT_SOFT);
        assertEquals(1, canvas.currentState);
        assertEquals(0, canvas.optionFlags & 1);
        Game.titleMenu();
        Game.titleItem(4);
        key(code(Canvas.LEFT));
        key(LEFT_SOFT);
        assertEquals(1, canvas.currentState);
        assertEquals(1, canvas.optionFlags & 1);
        Game.restart();
        waitFor(() -> canvas.currentState == 100, "the splash");
        assertEquals(1, canvas.optionFlags & 1);
    }

    @Test
    public void newStory() throws Exception {
        Game.title();
        Game.titleItem(0);
        assertEquals(1, canvas.infoBox.slot);
        assertEquals(2, canvas.infoBox.lineCount);
        fire();
        waitFor(() -> canvas.currentState == 4, "the intro");
        key(LEFT_SOFT);
        assertEquals(10, Game.field("scrollStep"));
        waitFor(() -> canvas.getText(90).equals(Game.message()), "the message after the intro");
        waitFor(() -> canvas.currentState == 6, "the map");
    }

    @Test
    public void map() throws Exception {
        Game.map();
        assertEquals(0, canvas.mapCursor);
        assertEquals(canvas.getText(11), canvas.bannerText);
        key(code(Canvas.RIGHT));
        assertEquals(0, canvas.mapCursor);
        key(code(Canvas.DOWN));
        assertEquals(1, canvas.mapCursor);
        assertEquals(canvas.getText(12), canvas.bannerText);
        assertTrue(canvas.bannerTimer > 0);
        fire();
        assertEquals(canvas.getText(69), Game.message());
        key(LEFT_SOFT);
        key(code(Canvas.UP));
        fire();
        assertEquals(3, canvas.infoBox.slot);
        assertTrue(canvas.infoBox.text.startsWith("Challenge " + canvas.getText(17) + "?"));
        key(RIGHT_SOFT);
        assertEquals(6, canvas.currentState);
        key(LEFT_SOFT);
        assertEquals(1, canvas.menuKind);
        Game.titleItem(4);
        assertEquals(11, canvas.infoBox.slot);
        assertEquals(3, canvas.infoBox.lineCount);
        key(code(Canvas.UP));
        fire();
        assertEquals(6, canvas.currentState);
        fire();
        fire();
        waitFor(() -> canvas.currentState == 11, "the deal");
        assertEquals(0, canvas.currentLevel);
    }

    @Test
    public void playARound() throws Exception {
        Game.map();
        Game.round();
        assertEquals(0, canvas.activeSeat);
        assertEquals(14, canvas.seats[0].handSize);
        assertEquals(13, canvas.seats[1].handSize);
        assertTrue(canvas.drawnTile > 0);
        assertEquals(136 - 14 - 13 - 1, canvas.poolSize);
        assertEquals(13, canvas.selectionCursor[0]);
        key(code(Canvas.LEFT));
        assertEquals(12, canvas.selectionCursor[0]);
        short tile = canvas.seats[0].hand[12];
        fire();
        waitFor(() -> canvas.activeSeat == 1, "the opponent's turn");
        assertEquals(tile, ((short[][]) Game.field("discardPiles"))[0][0]);
        assertEquals(1, canvas.seats[0].turnCount);
        Game.turn();
        assertEquals(1, canvas.seats[1].turnCount);
        int stake = canvas.seats[0].elapsed;
        canvas.seats[0].turnCount = 30;
        canvas.seats[1].turnCount = 30;
        fire();
        waitFor(() -> canvas.currentState == 99, "the drawn round");
        waitFor(() -> canvas.currentState == 11, "the next deal");
        assertEquals(stake - canvas.readShortValue(34), canvas.seats[0].elapsed);
        assertEquals(1, canvas.dealer);
        assertEquals(0, canvas.discardCount);
    }
}

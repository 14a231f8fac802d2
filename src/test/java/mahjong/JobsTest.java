/*
 * Exercises each job of the game end to end. Every test begins with Game.start, directly or
 * through Game.title or Game.map, so it runs on a fresh MIDlet with emptied record stores;
 * Game.restart is used only midway to check what survives in storage. Tests move by key presses,
 * read and sometimes overwrite canvas and seat fields, and reach private ones through Game.field.
 * They open or list the record stores directly to check what was written. Conditions given to
 * waitFor run under the canvas lock, so those that edit state do so between frames.
 */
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

import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

import unnamed.MessageForm;
import unnamed.Player;
import unnamed.TextPanel;

/**
 * One test per job of the game, each driving the real MIDlet through its keys.
 */
public class JobsTest {

    @Test
    public void start() throws Exception {
        Game.start();
        // Both splashes run in state 100; each wait needs levelImage to be set before LEFT_SOFT
        // moves on.
        waitFor(() -> canvas.levelImage != null, "the first splash");
        key(LEFT_SOFT);
        waitFor(() -> canvas.currentState == 100 && canvas.levelImage != null, "the second splash");
        key(LEFT_SOFT);
        waitFor(() -> canvas.currentState == 1, "the title");
        assertNotNull(canvas.menuBackground);
        assertTrue(canvas.titleOffsetY < 0);
        // Pausing under the canvas lock while pinning titleOffsetY at 5 lets the five-frame wait
        // show that the title scroll has stopped. showNotify must restart it, so the offset climbs
        // past 5 and a repaint is flagged.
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
        // The settled offset is the screen height 128, less the title image height, less 10.
        assertEquals(128 - canvas.titleImage.getHeight() - 10, canvas.titleOffsetY);
    }

    @Test
    public void titleMenu() throws Exception {
        Game.title();
        // With menuFlags[1] and [2] at 0, DOWN from item 0 lands on 3. Once the 2 bit of
        // optionBits is set, item 1 becomes a stop while item 2 is still passed over.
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
        // DOWN from item 3 reaches the next item, and LEFT_SOFT acts on it, closing the menu into
        // state 2, the same state the options item opens.
        key(LEFT_SOFT);
        assertFalse(canvas.menuVisible);
        assertEquals(2, canvas.currentState);
    }

    @Test
    public void helpAndAbout() throws Exception {
        Game.title();
        Game.titleItem(3);
        // Items 3 and 5 each open a MessageForm whose title and single StringItem come from
        // consecutive texts: 114 and 115, or 91 and 92.
        MessageForm form = (MessageForm) Display.getDisplay(midlet).getCurrent();
        assertEquals(canvas.getText(114), form.getTitle());
        assertEquals(canvas.getText(115), ((StringItem) form.get(0)).getText());
        // Clearing menuBackground before going back checks that the canvas rebuilds it and clears
        // overlayFlags once it is current again.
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
        // RIGHT sets the 1 bit of the edit copy only, and RIGHT_SOFT leaves without applying it.
        // LEFT_SOFT does apply it, and the bit still reads 1 after a restart on the same stores.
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
        // On empty stores the new-story dialog is slot 1 with two paragraphs; with a quick save
        // present it has three, as the save-and-quit test checks.
        assertEquals(1, canvas.infoBox.slot);
        assertEquals(2, canvas.infoBox.paragraphCount);
        fire();
        waitFor(() -> canvas.currentState == 4, "the intro");
        key(LEFT_SOFT);
        // scrollStep is expected to be 10 after LEFT_SOFT on the intro, and message 90 then shows
        // before the map.
        assertEquals(10, Game.field("scrollStep"));
        waitFor(() -> canvas.getText(90).equals(Game.message()), "the message after the intro");
        waitFor(() -> canvas.currentState == 6, "the map");
    }

    @Test
    public void map() throws Exception {
        Game.map();
        assertEquals(0, canvas.mapCursor);
        assertEquals(canvas.getText(11), canvas.bannerText);
        // The cursor starts at point 0. RIGHT leaves it there, while DOWN moves it to 1, swapping
        // the banner to text 12 and starting its timer.
        key(code(Canvas.RIGHT));
        assertEquals(0, canvas.mapCursor);
        key(code(Canvas.DOWN));
        assertEquals(1, canvas.mapCursor);
        assertEquals(canvas.getText(12), canvas.bannerText);
        assertTrue(canvas.bannerTimer > 0);
        // At point 1, FIRE answers with message 69 over two lines rather than a challenge; point 0
        // opens the challenge dialog, slot 3, naming text 17.
        fire();
        assertEquals(canvas.getText(69), Game.message());
        assertEquals(2, ((TextPanel) Game.field("modalBox")).totalLines);
        key(LEFT_SOFT);
        key(code(Canvas.UP));
        fire();
        assertEquals(3, canvas.infoBox.slot);
        assertTrue(canvas.infoBox.text.startsWith("Challenge " + canvas.getText(17) + "?"));
        key(RIGHT_SOFT);
        assertEquals(6, canvas.currentState);
        // LEFT_SOFT opens the map menu (kind 1). Its item 4 shows dialog 11 with three paragraphs,
        // and UP then FIRE returns to the map.
        key(LEFT_SOFT);
        assertEquals(1, canvas.menuKind);
        Game.titleItem(4);
        assertEquals(11, canvas.infoBox.slot);
        assertEquals(3, canvas.infoBox.paragraphCount);
        key(code(Canvas.UP));
        fire();
        assertEquals(6, canvas.currentState);
        // Two FIREs challenge point 0 again, and the deal starts at level 0.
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
        // Worked count: 136 tiles, less 14 for the player, 13 for the rival and one more, leaves
        // 108 in the pool.
        assertEquals(14, canvas.seats[0].handSize);
        assertEquals(13, canvas.seats[1].handSize);
        assertTrue(canvas.drawnTile > 0);
        assertEquals(136 - 14 - 13 - 1, canvas.poolSize);
        assertEquals(13, canvas.selectionCursor[0]);
        // The cursor starts on slot 13. LEFT moves it to 12, and FIRE discards that slot's tile,
        // which becomes the first entry of seat 0's pile.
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
        // Both turn counts at 30 are expected to end the round drawn (state 99). The player's
        // elapsed then drops by short value 34, the deal passes to seat 1 and the discards are
        // cleared.
        canvas.seats[0].turnCount = 30;
        canvas.seats[1].turnCount = 30;
        fire();
        waitFor(() -> canvas.currentState == 99, "the drawn round");
        waitFor(() -> canvas.currentState == 11, "the next deal");
        assertEquals(stake - canvas.readShortValue(34), canvas.seats[0].elapsed);
        assertEquals(1, canvas.dealer);
        assertEquals(0, canvas.discardCount);
    }

    @Test
    public void claimADiscard() throws Exception {
        Game.map();
        Game.round();
        fire();
        // Runs under the canvas lock on each poll. Once the rival is in state 14 with a nonzero
        // step, its newest discard becomes 5 and the player holds 3 4 6 7 among honours and lone
        // tiles. So 5 fits the runs 3-4-5, 4-5-6 and 5-6-7 but no set.
        waitFor(() -> {
            if (canvas.currentState != 14 || canvas.activeSeat != 1 || canvas.stateStep == 0) {
                return false;
            }
            Game.lastDiscard(5);
            Game.hand(0, 3, 4, 6, 7, 19, 22, 28, 29, 30, 31, 32, 33, 34);
            return true;
        }, "the opponent's discard");
        waitFor(() -> canvas.interactionMode == 2, "the claim bar");
        assertTrue(canvas.menuEnabled[0]);
        assertFalse(canvas.menuEnabled[1]);
        assertEquals(0, canvas.menuCursor);
        fire();
        waitFor(() -> canvas.currentState == 22, "the run choice");
        // Three candidates, one per run; RIGHT picks the second, so the meld is kind 1 with value
        // 4, the lowest tile of 4-5-6.
        assertEquals(3, canvas.seats[0].candidateCount);
        key(code(Canvas.RIGHT));
        fire();
        assertEquals(17, canvas.currentState);
        Player player = canvas.seats[0];
        assertEquals(1, player.meldCount);
        assertEquals(1, player.meldKinds[0]);
        assertEquals(4, player.meldValues[0]);
        assertEquals(14, player.handSize);
        Game.turn();
        synchronized (canvas) {
            // The player's next discard, from slot 13, becomes 30. The rival holds two 30s, with
            // group 0 planned as kind 2 on 30 and 30 as its only leftover, and is expected to
            // claim it as a kind 2 meld of 30.
            player.hand[13] = 30;
            Player opponent = canvas.seats[1];
            Game.hand(1, 1, 4, 7, 11, 14, 17, 20, 23, 26, 29, 31, 30, 30);
            opponent.groupKind[0] = 2;
            opponent.groupTiles[0] = 30;
            for (int i = 1; i < 5; i++) {
                opponent.groupKind[i] = 0;
            }
            opponent.leftovers[0] = 30;
            opponent.leftoverCount = 1;
        }
        fire();
        waitFor(() -> canvas.seats[1].meldCount == 1, "the opponent's claim");
        assertEquals(2, canvas.seats[1].meldKinds[0]);
        assertEquals(30, canvas.seats[1].meldValues[0]);
    }

    @Test
    public void ownTurnActions() throws Exception {
        Game.map();
        // The 1 bit of optionFlags is set before the deal. With four 5s in hand, the own-turn bar
        // opens with its cursor on enabled entry 2, and FIRE makes a kind 4 meld.
        canvas.optionFlags |= 1;
        Game.round();
        Player player = canvas.seats[0];
        Game.hand(0, 5, 5, 5, 5, 10, 13, 16, 19, 22, 25, 28, 30, 32, 34);
        key(RIGHT_SOFT);
        assertEquals(1, canvas.interactionMode);
        assertTrue(canvas.menuEnabled[2]);
        assertEquals(2, canvas.menuCursor);
        fire();
        assertEquals(1, player.meldCount);
        assertEquals(4, player.meldKinds[0]);
        Game.turn();
        // 1 to 9, 11 to 13, 20 and 34: once 34 goes, the hand waits on a 20.
        Game.hand(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 20, 34);
        // No 20 left to draw, so the ready hand cannot win before its automatic discard.
        short[] pool = (short[]) Game.field("poolTiles");
        for (int i = canvas.poolSize - 1; i >= 0; i--) {
            if (pool[i] == 20) {
                canvas.drawPoolTile(i);
            }
        }
        // Entry 3 is enabled and preselected, and FIRE sets readyHand; discarding slot 13 then
        // sets callTurn. After that, the discard count is expected to grow by more than one as
        // play returns to seat 0 without further keys.
        key(RIGHT_SOFT);
        assertTrue(canvas.menuEnabled[3]);
        assertEquals(3, canvas.menuCursor);
        fire();
        assertTrue(player.readyHand);
        Game.turn();
        assertEquals(13, canvas.selectionCursor[0]);
        fire();
        waitFor(() -> player.callTurn >= 0, "the ready declaration");
        int discards = canvas.discardCount;
        waitFor(() -> canvas.activeSeat == 0 && canvas.discardCount > discards + 1, "the automatic discard");
    }

    @Test
    public void winAndScoring() throws Exception {
        Game.map();
        Game.round();
        int stake = canvas.seats[0].elapsed;
        int opponentStake = canvas.seats[1].elapsed;
        Game.winOnDraw();
        assertEquals(23, canvas.currentState);
        waitFor(() -> canvas.currentState == 24 && canvas.stateStep > 2, "the scoring list");
        String list = canvas.infoBox.text;
        // The list is expected to hold text 175 with 2, text 187 with 1 and text 145 with 3, and
        // roundScore is 3.
        assertTrue(list, list.contains(canvas.getText(175) + "\t2" + canvas.getText(108)));
        assertTrue(list, list.contains(canvas.getText(187) + "\t1" + canvas.getText(108)));
        assertTrue(list, list.contains(canvas.getText(145) + "\t3" + canvas.getText(108)));
        assertEquals(3, canvas.roundScore);
        fire();
        waitFor(() -> canvas.currentState == 25, "the score screen");
        waitFor(() -> canvas.stateStep == 3, "the points to move");
        // Short value 56 (index 53 + 3) is both what tilesDrawn shows at step 3 and the points
        // moved from the rival's stake to the player's; the dealer stays seat 0.
        assertEquals(canvas.readShortValue(53 + 3), canvas.seats[0].tilesDrawn);
        Game.pressUntil(() -> canvas.currentState == 11, "the next deal");
        int points = canvas.readShortValue(53 + 3);
        assertEquals(stake + points, canvas.seats[0].elapsed);
        assertEquals(opponentStake - points, canvas.seats[1].elapsed);
        assertEquals(0, canvas.dealer);
        Game.turn();
        // At 200 against 10, the next win ends the level in state 26. The award message depends on
        // bonusCounts[0]: text 134 for none, otherwise texts 111 and 112 around the count.
        canvas.seats[0].elapsed = 200;
        canvas.seats[1].elapsed = 10;
        Game.winOnDraw();
        Game.pressUntil(() -> canvas.currentState == 26, "the won level");
        waitFor(() -> Game.message() != null, "the item award");
        int award = canvas.bonusCounts[0];
        assertEquals(award == 0 ? canvas.getText(134) : canvas.getText(111) + award + canvas.getText(112), Game.message());
        // Rank-up raises playerLevel to 1 and swaps text 2 to text 34. Back on the map, scoreTotal
        // has gained 210, the 200 and 10 stakes together.
        waitFor(() -> canvas.currentState == 27 && canvas.playerLevel == 1, "the rank-up");
        assertNotNull(canvas.menuBackground);
        assertEquals(canvas.getText(34), canvas.getText(2));
        assertEquals(canvas.getText(70), Game.message());
        waitFor(() -> canvas.currentState == 6, "the map");
        assertEquals(1, canvas.levelsCleared);
        assertEquals(canvas.remainingScore + 210, canvas.scoreTotal);
    }

    @Test
    public void items() throws Exception {
        Game.map();
        // Two of item 0 and one of item 4; the item view describes them with texts 54 and 55.
        byte[] counts = {2, 0, 0, 0, 1, 0};
        System.arraycopy(counts, 0, canvas.bonusCounts, 0, 6);
        key(LEFT_SOFT);
        fire();
        waitFor(() -> canvas.currentState == 9 && canvas.stateStep == 1, "the item view");
        assertEquals(canvas.getText(54), Game.field("itemDescription"));
        key(code(Canvas.RIGHT));
        assertEquals(canvas.getText(55), Game.field("itemDescription"));
        key(RIGHT_SOFT);
        waitFor(() -> canvas.currentState == 6, "the map");
        Game.round();
        Game.items();
        // DOWN then RIGHT picks item 4, which is spent as soon as the chooser opens. DOWN then
        // chooses savedHands row 1, copied first so the comparison has its own array.
        key(code(Canvas.DOWN));
        key(code(Canvas.RIGHT));
        fire();
        waitFor(() -> canvas.currentState == 34 && canvas.stateStep == 1, "the new-hand chooser");
        assertEquals(0, canvas.bonusCounts[4]);
        byte[] chosen = ((byte[][]) Game.field("savedHands"))[1].clone();
        key(code(Canvas.DOWN));
        fire();
        waitFor(() -> canvas.currentState == 17, "the new hand");
        for (int i = 0; i < 14; i++) {
            assertEquals(chosen[i], canvas.seats[0].hand[i]);
        }
        fire();
        Game.turn();
        // A second item 4 after the discard gives message 95 instead. UP and LEFT then reach item
        // 0, whose use leaves one and sets both the 1 bit of the rival's statusFlags and the
        // player's activeItems[0].
        canvas.bonusCounts[4] = 1;
        Game.items();
        key(code(Canvas.DOWN));
        key(code(Canvas.RIGHT));
        fire();
        waitFor(() -> canvas.getText(95).equals(Game.message()), "text 95");
        key(LEFT_SOFT);
        key(code(Canvas.UP));
        key(code(Canvas.LEFT));
        fire();
        waitFor(() -> canvas.currentState == 17, "the item to act");
        assertEquals(1, canvas.bonusCounts[0]);
        assertEquals(1, canvas.seats[1].statusFlags & 1);
        assertEquals(1, canvas.seats[0].activeItems[0]);
    }

    @Test
    public void saveProgress() throws Exception {
        Game.map();
        // Before any save, slot 0 has an empty name. After FIRE saves it, the card shows text 30,
        // the score 777, rank 0 and the current year.
        canvas.scoreTotal = 777;
        openSave();
        assertEquals("", canvas.opponentNames[0]);
        fire();
        waitFor(() -> canvas.getText(140).equals(Game.message()), "the saved message");
        waitFor(() -> canvas.currentState == 6, "the map");
        openSave();
        assertEquals(canvas.getText(30), canvas.opponentNames[0]);
        assertEquals(777, canvas.opponentScores[0]);
        assertEquals(0, canvas.opponentRanks[0]);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), canvas.opponentStats[0]);
        // FIRE on a filled card opens dialog 2, and DOWN with FIRE returns to step 1. RIGHT slides
        // to card 1 and FIRE saves there, leaving two records in "save".
        fire();
        assertEquals(2, canvas.infoBox.slot);
        key(code(Canvas.DOWN));
        fire();
        assertEquals(1, canvas.stateStep);
        key(code(Canvas.RIGHT));
        waitFor(() -> canvas.selectedSlot == 1 && canvas.slideState == 0, "the next card");
        fire();
        waitFor(() -> canvas.currentState == 6, "the map");
        RecordStore store = RecordStore.openRecordStore("save", false);
        assertEquals(2, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void loadProgress() throws Exception {
        Game.map();
        canvas.scoreTotal = 900;
        canvas.playerLevel = 2;
        canvas.bonusCounts[3] = 4;
        canvas.levelsCleared = 3;
        // LEFT moves the map cursor before saving; loading that card is later expected to put the
        // cursor at 5.
        key(code(Canvas.LEFT));
        openSave();
        fire();
        waitFor(() -> canvas.currentState == 6, "the map");
        RecordStore store = RecordStore.openRecordStore("save", false);
        // Record 1 is copied back as two short records of 10 and 20 bytes. On the load screen,
        // card 1 then shows no name and card 2 answers with message 118.
        byte[] header = store.getRecord(1);
        store.addRecord(header, 0, 10);
        store.addRecord(header, 0, 20);
        store.closeRecordStore();
        Game.title(true);
        Game.titleItem(0);
        key(code(Canvas.DOWN));
        fire();
        waitFor(() -> canvas.currentState == 5 && canvas.stateStep == 1, "the load screen");
        assertEquals("", canvas.opponentNames[1]);
        key(code(Canvas.LEFT));
        waitFor(() -> canvas.selectedSlot == 2 && canvas.slideState == 0, "the last card");
        fire();
        waitFor(() -> canvas.getText(118).equals(Game.message()), "text 118");
        key(LEFT_SOFT);
        key(code(Canvas.LEFT));
        waitFor(() -> canvas.selectedSlot == 1 && canvas.slideState == 0, "the empty card");
        // FIRE on the empty card keeps the load screen at step 1. Only card 0 loads, restoring the
        // score, level, item count, cleared levels and cursor.
        fire();
        waitFor(() -> canvas.stateStep == 1, "the choice to stay");
        assertEquals(5, canvas.currentState);
        key(code(Canvas.LEFT));
        waitFor(() -> canvas.selectedSlot == 0 && canvas.slideState == 0, "the first card");
        fire();
        waitFor(() -> canvas.currentState == 6, "the map");
        assertEquals(900, canvas.scoreTotal);
        assertEquals(2, canvas.playerLevel);
        assertEquals(4, canvas.bonusCounts[3]);
        assertEquals(3, canvas.levelsCleared);
        assertEquals(5, canvas.mapCursor);
        assertEquals(canvas.getText(30), canvas.getText(1));
        assertEquals(canvas.getText(35), canvas.getText(2));
    }

    /** Opens the save screen from the map menu. */
    private static void openSave() throws Exception {
        waitFor(() -> Game.message() == null, "the message to close");
        key(LEFT_SOFT);
        key(code(Canvas.DOWN));
        fire();
        waitFor(() -> canvas.currentState == 7 && canvas.stateStep == 1, "the save screen");
    }

    @Test
    public void saveAndQuitThenResume() throws Exception {
        Game.map();
        canvas.playerLevel = 2;
        key(code(Canvas.LEFT));
        key(code(Canvas.DOWN));
        Game.round();
        assertEquals(2, canvas.currentLevel);
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager stores = emulator.getRecordStoreManager();
        // A manager whose every openRecordStore throws makes the first save and quit end in dialog
        // 7. With the real manager back, DOWN and FIRE keep the round going.
        emulator.setRecordStoreManager(new MemoryRecordStoreManager() {
            @Override
            public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
                throw new RecordStoreNotFoundException(name);
            }
        });
        saveAndQuit();
        waitFor(() -> canvas.infoBox.focused && canvas.infoBox.slot == 7, "dialog 7");
        emulator.setRecordStoreManager(stores);
        key(code(Canvas.DOWN));
        fire();
        assertEquals(17, canvas.currentState);
        // These values must come back after the restart, and the quicksave store is expected to be
        // gone once the round resumes.
        canvas.seats[0].elapsed = 123;
        canvas.seats[1].elapsed = 45;
        canvas.dealer = 1;
        saveAndQuit();
        waitFor(() -> canvas.gameThread == null, "the MIDlet to end");
        Game.title(true);
        Game.titleItem(0);
        // With a quick save present, the new-story dialog has three paragraphs, and FIRE resumes
        // the round.
        assertEquals(3, canvas.infoBox.paragraphCount);
        fire();
        waitFor(() -> canvas.currentState == 11, "the resumed round");
        assertEquals(2, canvas.currentLevel);
        assertEquals(123, canvas.seats[0].elapsed);
        assertEquals(45, canvas.seats[1].elapsed);
        assertEquals(1, canvas.dealer);
        assertEquals(-1, Arrays.asList(RecordStore.listRecordStores()).indexOf("quicksave"));
    }

    /** In-round menu, save and quit, yes. */
    private static void saveAndQuit() throws Exception {
        // Waiting for the player's idle turn first, so that LEFT_SOFT opens the in-round menu
        // rather than acting on a claim bar.
        Game.turn();
        key(LEFT_SOFT);
        key(code(Canvas.UP));
        fire();
        assertEquals(8, canvas.infoBox.slot);
        fire();
    }

    @Test
    public void leaveARound() throws Exception {
        Game.map();
        Game.round();
        // Worked case: with elapsed at maxTime plus 50, leaving through dialog 5 adds only maxTime
        // to scoreTotal.
        int start = canvas.seats[0].maxTime;
        canvas.seats[0].elapsed = start + 50;
        key(LEFT_SOFT);
        fire();
        assertEquals(5, canvas.infoBox.slot);
        fire();
        waitFor(() -> canvas.currentState == 6, "the map");
        assertEquals(canvas.remainingScore + start, canvas.scoreTotal);
    }

    @Test
    public void exit() throws Exception {
        Game.title();
        // All three low bits are set before exit; byte 5 of record 1 in "option" then holds 7.
        canvas.optionFlags = 7;
        Game.titleItem(6);
        waitFor(() -> canvas.gameThread == null, "the MIDlet to end");
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
        RecordStore store = RecordStore.openRecordStore("option", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(7, record[5]);
    }

    @Test
    public void endingsAndUnlocks() throws Exception {
        Game.map();
        // Level 5 with bestStreak 8 and a rival stake of 10 is expected to reach the ending page
        // with text 31. Message sequence 0 then follows in state 29, and a save offer in mode 1.
        canvas.playerLevel = 5;
        key(code(Canvas.LEFT));
        Game.round();
        assertEquals(5, canvas.currentLevel);
        canvas.bestStreak = 8;
        canvas.seats[1].elapsed = 10;
        Game.winOnDraw();
        Game.pressUntil(() -> canvas.currentState == 40, "the ending page");
        waitFor(() -> canvas.getText(31).equals(Game.field("pageText")), "text 31");
        Game.pressUntil(() -> canvas.currentState == 29 && canvas.messageVisible, "message sequence 0");
        Game.pressUntil(() -> canvas.currentState == 7 && canvas.stateStep == 1, "the save offer");
        assertEquals(1, canvas.gameMode);
        assertEquals(2, canvas.optionBits & 2);
        // RIGHT_SOFT on the offer opens dialog 10, and FIRE goes back to the save screen. The next
        // FIRE saves and moves on to sequence 1.
        key(RIGHT_SOFT);
        waitFor(() -> canvas.infoBox != null && canvas.infoBox.focused && canvas.infoBox.slot == 10, "dialog 10");
        fire();
        waitFor(() -> canvas.currentState == 7 && canvas.stateStep == 1, "the save screen again");
        fire();
        Game.pressUntil(() -> canvas.currentState == 30 && canvas.messageVisible, "message sequence 1");
        Game.pressUntil(() -> canvas.currentState == 7 && canvas.stateStep == 1, "the second save offer");
        // Mode 2 starts at playerLevel 19, with text 1 swapped to text 22 and 127 of item 0.
        // Declining through dialog 10's second entry returns to the title, with the 2 and 4 bits
        // of optionBits set and one record in "extra".
        assertEquals(2, canvas.gameMode);
        assertEquals(19, canvas.playerLevel);
        assertEquals(canvas.getText(22), canvas.getText(1));
        assertEquals(127, canvas.bonusCounts[0]);
        key(RIGHT_SOFT);
        waitFor(() -> canvas.infoBox != null && canvas.infoBox.focused && canvas.infoBox.slot == 10, "dialog 10");
        key(code(Canvas.DOWN));
        fire();
        waitFor(() -> canvas.currentState == 1, "the title");
        assertEquals(6, canvas.optionBits & 6);
        RecordStore store = RecordStore.openRecordStore("extra", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void modes1And2() throws Exception {
        Game.map();
        // A save is made in mode 1 at cursor 3; then mode 0 and the 2 bit of optionBits are set.
        // The map menu's item 4 with DOWN and FIRE goes to the title, where item 1 opens the load
        // screen in mode 1 with mapCursor at 5 and name text 30.
        canvas.gameMode = 1;
        canvas.mapCursor = 3;
        openSave();
        fire();
        waitFor(() -> canvas.currentState == 6, "the map");
        canvas.optionBits |= 2;
        canvas.gameMode = 0;
        waitFor(() -> Game.message() == null, "the message to close");
        key(LEFT_SOFT);
        Game.titleItem(4);
        key(code(Canvas.DOWN));
        fire();
        waitFor(() -> canvas.currentState == 1, "the title");
        Game.titleMenu();
        Game.titleItem(1);
        waitFor(() -> canvas.currentState == 5 && canvas.stateStep == 1, "the load screen");
        assertEquals(1, canvas.gameMode);
        assertEquals(5, canvas.mapCursor);
        assertEquals(canvas.getText(30), canvas.opponentNames[0]);
        fire();
        waitFor(() -> canvas.currentState == 6, "the map");
        assertEquals(3, canvas.mapCursor);
        // Finds the smallest seed whose first nextInt, taken as abs modulo 100, falls below short
        // value 10. With it installed, two FIREs are expected to open dialog 6, and DOWN with FIRE
        // deals level 5.
        int seed = 0;
        while (Math.abs(new Random(seed).nextInt()) % 100 >= canvas.readShortValue(10)) {
            seed++;
        }
        canvas.random = new Random(seed);
        fire();
        fire();
        assertEquals(6, canvas.infoBox.slot);
        key(code(Canvas.DOWN));
        fire();
        waitFor(() -> canvas.currentState == 17 || canvas.currentState == 39, "the deal");
        assertEquals(5, canvas.currentLevel);
        saveAndQuit();
        waitFor(() -> canvas.gameThread == null, "the MIDlet to end");
        // After save and quit, title item 1 shows dialog 9, and FIRE resumes the round still in
        // mode 1 at level 5.
        Game.title(true);
        Game.titleItem(1);
        assertEquals(9, canvas.infoBox.slot);
        fire();
        waitFor(() -> canvas.currentState == 11, "the resumed round");
        assertEquals(1, canvas.gameMode);
        assertEquals(5, canvas.currentLevel);
    }
}

/*
 * Runs a two-seat tile game on a 128 by 128 screen as one integer state machine: start() launches
 * a thread whose run() loop repaints and then calls updateGame about every 50 ms, while keyPressed
 * feeds input into the same currentState. changeState is the normal way to switch states; it frees
 * or loads images for the states left and entered and resets stateStep and actionCount, which
 * every state uses as its sub-step and frame counter. Tiles live in tileCounts (a count per kind 1
 * to 34) and poolTiles (the undrawn list), shared with the two Player objects in seats through
 * public methods such as tryMeld, drawPoolTile and addDiscard. Text comes from the "/1.pkg"
 * resource through getText, and progress is kept in the "option", "quicksave" and per-mode save
 * record stores. Pop-up layers (modalBox, infoBox, messageBox, the menu and the action bar) are
 * painted over the scene, and each one freezes updateGame while it is up.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import mahjong.MyMIDlet;

/**
 * Scrollable is read here only for static layout tables (discardLayout, tileSizes, tileGaps,
 * handRows, wallInsets, scoreThresholds, specialPool); Runnable lets the canvas drive its own frame loop
 * in run().
 */
public final class MahjongCanvas extends FullCanvas implements Runnable, Scrollable {
    public static final short[] menuBoxSizes;
    public static final byte[] itemMasks;
    public static final byte[] itemWeights;
    public static final byte[] itemLevels;
    /**
     * Colours chosen by the digit that follows a backslash in drawColoredText; entry 0 is also the
     * fallback when a digit is out of range before a piece is drawn.
     */
    public static final int[] textColors;
    public static final byte[] panelData;
    public static final short[] dealStepTimes;
    public static Font smallFont;
    public static int smallFontHeight;
    /**
     * Frames each splash image stays up in state 100, one entry per image "/l0" and "/l1"; its
     * length also bounds splashIndex when a key skips a splash.
     */
    public static final short[] introDurations;
    /**
     * Four entries per map point, indexed mapCursor * 4 + direction, with direction 0 up, 1 down,
     * 2 left and 3 right as keyPressed assigns them in state 6; a negative entry means there is no
     * move that way.
     */
    public static final byte[] neighborTable;
    /**
     * x,y pairs for the six map points, relative to where menuBackground is drawn, so paintMap
     * adds its own x and y offset to each pair.
     */
    public static final short[] mapPoints;
    /**
     * Pairs of (first text id, item count) per menu kind, read by openSubMenu, paintMenu and
     * handleMenuKey: kind 0 uses texts 75 to 81, kind 1 texts 82 to 86 and kind 2 texts 71 to 74.
     * A count may not exceed the eight slots of menuFlags.
     */
    public static final int[] menuLayout;
    public static Font largeFont;
    public static int largeFontHeight;
    public static final short[] scoreStepTimes;
    /**
     * One save store per game mode, indexed by gameMode in loadSaveSlot and saveProgress, so each
     * mode keeps its own three slots.
     */
    public static final String[] recordStoreNames;
    public static final short[] saveStepTimes;
    public static final short[] bonusStepTimes;
    public static final byte[] diamondRadii;
    public static final short[] markerPositions;
    /**
     * Colours as 0xRRGGBB ints, picked by fixed index throughout the paint methods; moving an
     * entry changes every drawing that uses that index.
     */
    public static final int[] palette = {16777215, 10361, 4883398, 48085, 61183, 0, 15658496, 5016319, 15790320, 8421504,
            5279920, 0, 2105376, 16777215, 16776960, 15790080, 8421408, 16777215, 0, 12566463, 15724288, 16776960,
            4210752, 0, 16777215, 0, 16776960, 12632256, 16777215, 16777215, 16777215, 0, 11320277, 14937855, 16776960,
            4210752, 12632256, 4194304, 4210688, 14737632, 16776960};
    public static final short[] yakuStepTimes;
    public static final short[] callStepTimes;
    /**
     * run() keeps looping only while this field refers to the running thread, so assigning a new
     * thread in start() or null on quit stops an old loop; volatile makes that write visible to
     * the loop.
     */
    public volatile Thread gameThread;
    public boolean[] menuEnabled;
    /**
     * Bytes of the pack after the header, offset lists and table 0; records of tables 1 to 4 are
     * read from here at offsets taken from recordOffsets.
     */
    public byte[] packData;
    /**
     * Byte offset of every record in the pack, indexed by tableOffsets[table] plus the entry
     * number.
     */
    public short[] recordOffsets;
    /**
     * First recordOffsets index of each table; consecutive entries give a table's size through
     * tableSize.
     */
    public short[] tableOffsets;
    /**
     * Panel for multi-page message sequences started by startMessageSequence; it is non-null while
     * messageVisible is true and dropped by hideMessageBox.
     */
    public TextPanel messageBox;
    /**
     * Seat of each entry of discardTiles, in discard order, so a tile's place in its owner's pile
     * can be recomputed by counting.
     */
    private short[] discardOwners;
    public MessageForm messageForm;
    /**
     * Current choice dialog; its id comes back to onDialogResult, and it is dropped by assigning
     * noPanel() when a state ends or an answer is taken.
     */
    public TextPanel infoBox;
    public MyMIDlet midlet;
    /**
     * Per menu item: bit 1 shows it and bit 2 makes it selectable; openSubMenu sets both and
     * setMenuFlag can clear them.
     */
    public int[] menuFlags;
    public String[] menuItems;
    /**
     * Per-seat copy of that seat's discards, 31 slots each as allocated in loadGameData, used to
     * redraw a pile row by row.
     */
    private short[][] discardPiles;
    private short[] discardCounts;
    /**
     * Two players; seat 0 is built with false as the third constructor argument and seat 1 with
     * true, the same slot prepareHandChoices fills from autoPlay.
     */
    public Player[] seats;
    /**
     * Filled by offerDiscard: entry 0 is the seat that discarded and entry 1 the seat that may
     * claim it.
     */
    public int[] seatOrder;
    public Random random;
    /**
     * Scratch player used only while prepareHandChoices generates alternative hands; loadSavedHand
     * sets it back to null.
     */
    private Player solverSeat;
    /**
     * Per-choice results of generateHandChoice (group tiles and kinds, five each, the hand pattern
     * and a sorted 14-tile hand); loadSavedHand copies one choice into the active seat and
     * releases all of them.
     */
    private byte[][] savedMeldTypes;
    private byte[][] savedMeldKinds;
    private int[] savedPatterns;
    private byte[][] savedHands;
    /**
     * Undrawn tiles; only the first poolSize entries are live, and drawPoolTile keeps them packed
     * by shifting later entries down.
     */
    private short[] poolTiles;
    private String pageText;
    /**
     * Wrapped layout of the scrolling page built by showScrollText: start index and length in
     * pageText of each line; all three are null outside states 4 and 40.
     */
    private int[] lineLengths;
    private int[] lineStarts;
    /**
     * Entry 0 is the hand slot under the cursor, 0 to 13, with 13 being the slot a new draw is put
     * into.
     */
    public int[] selectionCursor;
    /**
     * Count per tile kind, indexes 1 to 34; while dealing or generating hands it holds the tiles
     * still available, and rebuildPool turns it into poolTiles.
     */
    private short[] tileCounts;
    /**
     * Every discard of the round in order; the last entry is the tile offered to the other seat
     * and taken back by popDiscard.
     */
    private short[] discardTiles;
    /**
     * Timed message box from showMessageAt; updateGame counts dialogDelay down while it is visible
     * and then closes it.
     */
    private TextPanel modalBox;
    public byte[] opponentRanks;
    public int[] opponentScores;
    public String[] opponentNames;
    public short[] opponentStats;
    public byte[] bonusCounts;
    public String[] strings;
    public boolean messageVisible;
    private boolean cursorBlink;
    /**
     * Requests a full table redraw: background and discard piles are drawn afresh, and on such
     * frames paintAllSeats skips the hands. The table paint resets it to transitionPending.
     */
    public boolean repaintNeeded;
    /**
     * Set while the canvas is hidden; run() then neither paints nor updates.
     */
    public boolean paused;
    private boolean quitRequested;
    private boolean returnToMenu;
    /**
     * Set when the save screen is cancelled; states 29 and 30 then ask through confirmSkipSave
     * before moving on.
     */
    public boolean saveRequested;
    /**
     * Copied into repaintNeeded after the next table paint and then cleared, so openMenu's return
     * forces one further full redraw.
     */
    public boolean transitionPending;
    public boolean menuVisible;
    private boolean turnWon;
    private boolean scrollDone;
    private boolean limitHand;
    /**
     * Save-slot carousel: slideState 0 is idle, 2 flashes the pressed arrow and 1 slides the
     * cards; slideDirection is -1 or 1 and slideTimer counts frames within the phase.
     */
    public byte slideDirection;
    public byte slideState;
    public byte slideTimer;
    public byte playerLevel;
    /**
     * Save slot on screen, 0 to 2; loadSaveSlot and saveProgress use it as record slot + 1.
     */
    public byte selectedSlot;
    public Image levelImage;
    public Image menuBackground;
    public Image[] tileImages;
    public Image markerImage;
    public Image titleImage;
    public Image itemImage;
    /**
     * Scratch for seat 1's tile exchange in state 35: candidateTile is the kind wanted, sliceIndex
     * the hand slot replaced.
     */
    private short candidateTile;
    private short sliceIndex;
    /**
     * Item seat 1 picked in state 39, or a negative value when it uses none.
     */
    public int opponentItem;
    public int patternWeightTotal;
    public int currentLevel;
    /**
     * Bit n is set once level n has been won in game mode 0; canAdvanceLevel tests these bits.
     */
    public short levelsCleared;
    public int menuCursor;
    /**
     * 0 when no action bar is open, 1 for the own-turn bar from openSelfMenu, 2 for the claim bar
     * from openCallMenu.
     */
    public int interactionMode;
    /**
     * Wins in a row on level 5 of story mode; advanceRound raises bestStreak from it.
     */
    public short consecutiveWins;
    /**
     * Message sequence cursor: textCount two-byte string indexes start at textDataOffset in
     * packData, and textIndex is the entry on screen.
     */
    public short textCount;
    public short textDataOffset;
    public short textIndex;
    private int splashIndex;
    public short dataSize;
    public short offsetCount;
    public int dealer;
    /**
     * Bit 1 turns on the automatic discard of slot 13 in state 17 once seat 0 is ready; edited
     * through editOptionFlags in state 2.
     */
    public short optionFlags;
    public int turnCount;
    public int activeSeat;
    /**
     * Tile shown face up on the wall during the dealer's opening draw, or -1 before it is drawn.
     */
    public int drawnTile;
    /**
     * Left edge of the wall graphic; it starts at 128, just off screen, and slides in during state
     * 13.
     */
    private int wallX;
    /**
     * 0 for story mode, 1 and 2 for the two other modes; it selects the save store and several
     * rules.
     */
    public int gameMode;
    /**
     * Persistent unlock bits saved with the options: bit 2 shows title menu item 1 and bit 4 title
     * menu item 2.
     */
    public short optionBits;
    public int currentState;
    /**
     * Bit 4 stops paintGame entirely; openMenu leaves the value at 6, and updateGame reloads
     * images when it is exactly 4.
     */
    public int overlayFlags;
    public int dialogOption;
    public int dialogOptionCount;
    public int dialogKind;
    public int seatIndex;
    public short bestStreak;
    /**
     * Selected map point 0 to 5, or -1 on the title screen; it also picks banner text 11 +
     * mapCursor and opponent text 17 + mapCursor.
     */
    public short mapCursor;
    public int menuSelection;
    public int menuKind;
    /**
     * State, step and frame count saved by storeState (and returnState also by openSubMenu) and
     * restored by returnToPreviousState.
     */
    public int returnState;
    public int returnStep;
    public int returnCounter;
    private int introFrames;
    public int drawCount;
    /**
     * Frames the map banner stays up; paintMap draws it while positive and state 6 counts it down.
     */
    public short bannerTimer;
    /**
     * Player's banked score; during a round the player's stake sits in seats[0].elapsed and the
     * rest in remainingScore.
     */
    public int scoreTotal;
    /**
     * Outcome of seats[activeOpponent].decideCall in state 20, routed by its step 3.
     */
    public int claimResult;
    public int activeOpponent;
    /**
     * Game mode stored in the quick save, or -1 when there is none.
     */
    public int hasSave;
    public int poolSize;
    private int frameCount;
    /**
     * Subtracted from every tile position in paintTile.
     */
    public int drawOffsetX;
    public int drawOffsetY;
    private int lineCount;
    private int scrollOffset;
    private int scrollStep;
    /**
     * Row chosen among the three generated hands in state 34.
     */
    private int gridCursor;
    /**
     * Tile kind chosen in state 33, cycled through 1 to 34.
     */
    public int pickedTile;
    /**
     * Item grid cursor 0 to 5, laid out as row * 3 + column.
     */
    private int itemCursor;
    /**
     * Set before each table paint: kind 1 with the active seat in state 17, 4 in state 21, 2 with
     * the claiming seat in state 22, otherwise 0.
     */
    public int highlightKind;
    public int highlightSeat;
    public short optionCursor;
    /**
     * Scoring-list position in state 24, 0 to 42, and the key flag that changes how step 2 waits.
     */
    private int yakuIndex;
    private int yakuWait;
    /**
     * Sub-step within currentState; changeState and setStateStep reset it.
     */
    public int stateStep;
    public int discardCount;
    /**
     * Frames spent in the current step; changeState and setStateStep reset it, and key handlers
     * may set it to a threshold to skip a wait.
     */
    private int actionCount;
    /**
     * Where state 37 goes next (0 back to the selection state 17, 1 to the discard state 14); also
     * the seat whose marker is animated.
     */
    private int readyReturn;
    /**
     * Frames modalBox stays up before updateGame closes it; a key press sets it to 0.
     */
    private int dialogDelay = 0;
    /**
     * Title drop animation: current speed and vertical position of titleImage.
     */
    public int scrollSpeed;
    public int titleOffsetY;
    public short editOptionFlags;
    /**
     * scoreTotal minus the player's stake, held aside during the round.
     */
    public int remainingScore;
    private int savedTileState;
    public short editOptionLevel;
    private short textScrollX;
    private short textScrollWidth;
    public short tableCount;
    public short optionLevel;
    /**
     * Winner of the round, or -1 while there is none; advanceRound rotates the dealer unless this
     * equals dealer.
     */
    public int pendingSeat;
    /**
     * Sum of the listed scoring elements of the winning hand, built in state 24 and converted to
     * points in state 25.
     */
    public int roundScore;
    public String bannerText;
    public String playerName;
    private String itemDescription;

    static {
        textColors = new int[]{4210752, 15769600, 15728640, 16777215};
        recordStoreNames = new String[]{"save", "extra", "extra2"};
        markerPositions = new short[]{104, 118, 104, 0};
        menuLayout = new int[]{75, 7, 82, 5, 71, 4};
        // Both fonts use the same request, and the cached heights set all line spacing.
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        smallFontHeight = smallFont.getHeight();
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        largeFontHeight = largeFont.getHeight();
        introDurations = new short[]{60, 40};
        short[] boxBounds = {70, 8, 78, 10};
        menuBoxSizes = new short[]{64, 100, 64, 28};
        panelData = null;
        // Read with mapCursor * 4 + direction; the table itself is not traced here.
        neighborTable = new byte[]{-1, 1, 5, -1, 0, -1, 2, 0, 3, -1, 3, 1, 4, 2, -1, 5, -1, 3, 3, 5, -1, 2, 3, 0};
        mapPoints = new short[]{74, 33, 68, 76, 39, 75, 22, 42, 37, 22, 54, 46};
        itemMasks = new byte[]{1, 2, 4, 8, 16, 63};
        itemWeights = new byte[]{1, 1, 2, 1, 1, 1};
        itemLevels = new byte[]{1, 2, 2, 1, 1, 3};
        // All step tables count frames: a step passes once actionCount exceeds its entry, so an
        // entry of 1 passes after two updates, and 200 is about ten seconds at the 50 ms frame.
        bonusStepTimes = new short[]{1, 1, 1};
        saveStepTimes = new short[]{1, 1, 1};
        dealStepTimes = new short[]{1, 1, 1, 1, 1};
        callStepTimes = new short[]{1, 8, 8, 1};
        // Entry 2 also seeds yakuWait; step 3 of state 24 never counts frames, so that step ends
        // only through a key.
        yakuStepTimes = new short[]{1, 8, 20, 200, 1};
        // Steps 2 and 3 of the score screen each wait 200 frames unless a key jumps actionCount to
        // the threshold.
        scoreStepTimes = new short[]{1, 20, 200, 200, 1};
        // Half-diagonals of the two diamonds drawn around the centre by paintBackground.
        diamondRadii = new byte[]{54, 40};
    }

    /**
     * Sets defaults only; arrays, seats, strings and the pack are created by loadGameData on the
     * first update (state 0), so nothing that uses them may run before that frame.
     */
    public MahjongCanvas(MyMIDlet midlet) {
        menuFlags = new int[8];
        menuSelection = 0;
        menuKind = -1;
        menuVisible = false;
        drawCount = 0;
        transitionPending = false;
        drawOffsetX = 0;
        drawOffsetY = 0;
        messageForm = null;
        overlayFlags = 0;
        interactionMode = 0;
        menuCursor = 0;
        scrollDone = false;
        quitRequested = false;
        returnToMenu = false;
        actionCount = 0;
        introFrames = 0;
        limitHand = false;
        solverSeat = null;
        tileImages = null;
        titleImage = null;
        itemImage = null;
        markerImage = null;
        levelImage = null;
        menuBackground = null;
        splashIndex = 0;
        pageText = null;
        wallX = 128;
        optionCursor = 0;
        optionLevel = 0;
        optionFlags = 0;
        editOptionFlags = 0;
        editOptionLevel = 0;
        itemCursor = 0;
        textScrollX = 0;
        textScrollWidth = 0;
        gameThread = null;
        seats = null;
        paused = false;
        pickedTile = 0;
        stateStep = 0;
        drawnTile = -1;
        currentState = 0;
        cursorBlink = true;
        frameCount = 0;
        this.midlet = midlet;
    }

    /**
     * Settles whether the other seat claims the newest discard; it is called every frame in state
     * 15 until it changes state.
     */
    private boolean resolveSeatTurn() {
        while (seatIndex < 2) {
            if (seats[seatOrder[seatIndex]].callLevel < 0) {
                if (seats[seatOrder[seatIndex]].resultFlags != 0) {
                    // Returning false keeps state 15; updateGame skips states while the bar is
                    // open, and once the answer sets callLevel the next frame comes back here and
                    // finds it non-negative.
                    openCallMenu(seats[seatOrder[seatIndex]].resultFlags);
                    return false;
                }
                // No claim is possible, which counts as a pass.
                seats[seatOrder[seatIndex]].callLevel = 0;
            }
            seatIndex++;
        }
        // With two seats, index 1 is the only seat that can claim.
        seatIndex = 1;
        // A positive level means a claim: state 20 lets that seat take the discard.
        if (seats[seatOrder[seatIndex]].callLevel > 0) {
            activeOpponent = seatOrder[seatIndex];
            changeState(20);
            return true;
        }
        // Nobody claimed, so the turn passes and the next seat draws in state 16.
        activeSeat = nextSeatIndex(activeSeat);
        changeState(16);
        return true;
    }

    /**
     * Checks tileCounts for a group starting at tile: plan 1 is a run tile, tile+1, tile+2, plan 2
     * three of a kind, plan 5 a pair, plan 6 a single. For plans 1, 2 and 5 the tiles are removed
     * and written to out from offset only when apply is set; returnMeld puts tiles back. Example:
     * counts 1, 2, 1 at kinds 5 to 7 with plan 1 become 0, 1, 0 and out gets 5, 6, 7. Unknown
     * plans succeed without change.
     */
    public final boolean tryMeld(int plan, int tile, short[] out, int offset, boolean apply) {
        boolean ok = true;
        switch (plan) {
            case 1:
                // Plan 1 reads tile + 2, so tile must be at most 32 to stay inside the 35-entry
                // array.
                if (tileCounts[tile] >= 1 && tileCounts[tile + 1] >= 1 && tileCounts[tile + 2] >= 1) {
                    if (apply) {
                        tileCounts[tile]--;
                        tileCounts[tile + 1]--;
                        tileCounts[tile + 2]--;
                        out[offset] = (short) tile;
                        out[offset + 1] = (short) (tile + 1);
                        out[offset + 2] = (short) (tile + 2);
                    }
                    break;
                }
                ok = false;
                break;
            case 2:
                if (tileCounts[tile] < 3) {
                    ok = false;
                    break;
                }
                if (apply) {
                    tileCounts[tile] -= 3;
                    out[offset + 2] = (short) tile;
                    out[offset + 1] = (short) tile;
                    out[offset] = (short) tile;
                }
                break;
            case 5:
                if (tileCounts[tile] < 2) {
                    ok = false;
                    break;
                }
                if (apply) {
                    tileCounts[tile] -= 2;
                    out[offset + 1] = (short) tile;
                    out[offset] = (short) tile;
                }
                break;
            case 6:
                if (tileCounts[tile] < 1) {
                    ok = false;
                    break;
                }
                tileCounts[tile]--;
                out[offset] = (short) tile;
                break;
            default:
                break;
        }
        return ok;
    }

    private void resetSeatAnimations() {
        for (int i = 0; i < 2; i++) {
            seats[i].computeSwapBounds();
        }
    }

    /**
     * State 10 runs prepareRound for this level on the next update and then starts dealing.
     */
    private void enterLevel(int levelIndex) {
        this.currentLevel = levelIndex;
        changeState(10);
    }

    private void changeState(int newState) {
        // Re-entering the current state is ignored, so stateStep and actionCount keep running;
        // restarting a state from step 0 needs setStateStep instead.
        if (this.currentState == newState) {
            return;
        }
        // Exit actions for the state being left.
        switch (this.currentState) {
            case 6:
                // menuBackground survives only a move from the map into the item view (9).
                if (newState != 9) {
                    menuBackground = null;
                }
                break;
            case 24:
                infoBox = noPanel();
                break;
            case 100:
                levelImage = null;
                break;
            default:
                break;
        }
        // Entry actions; a failing image load is swallowed so the state still changes.
        try {
            switch (newState) {
                case 1:
                    releaseTileImages();
                    if (titleImage == null) {
                        titleImage = loadImage("/ti");
                    }
                    if (menuBackground == null) {
                        menuBackground = loadImage("/m");
                    }
                    initTitleScroll();
                    break;
                case 5:
                case 7:
                    // Save and load screens remember the calling state, step and frame count so
                    // cancelling or finishing can resume it through returnToPreviousState.
                    storeState();
                    resetSlide();
                    break;
                case 6:
                    releaseTileImages();
                    if (newState == 10) {
                        titleImage = null;
                    }
                    if (menuBackground == null) {
                        menuBackground = loadImage("/m");
                    }
                    returnToMenu = false;
                    showMapBanner();
                    break;
                case 9:
                    if (itemImage == null) {
                        itemImage = loadImage("/eq");
                    }
                    break;
                case 10:
                    // Level start loads the tile sheets, the marker and the item icons.
                    loadCommonImages();
                    break;
                case 11:
                    resetRound();
                    break;
                case 25:
                    introFrames = 0;
                    break;
                case 27:
                    if (menuBackground == null) {
                        menuBackground = loadImage("/m");
                    }
                    break;
                case 38:
                    // Records the state that triggered the marker animation; state 38 uses it to
                    // choose between state 15 and a win.
                    returnState = this.currentState;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
        this.currentState = newState;
        // Every state starts at step 0 with no frames counted.
        stateStep = 0;
        actionCount = 0;
    }

    /**
     * Restarts the step and its frame count within the current state, without the exit and entry
     * actions of changeState.
     */
    private void setStateStep(int step) {
        actionCount = 0;
        stateStep = step;
    }

    /**
     * Drives the six-slot action bar: mode 1 comes from openSelfMenu on the player's own turn,
     * mode 2 from openCallMenu when a discard can be claimed.
     */
    private void handleInteractionKey(int keyCode) {
        int gameAction = getGameAction(keyCode);
        boolean confirm = false;
        switch (keyCode) {
            // -6 and -7 are the left and right soft keys of FullCanvas: right cancels the bar,
            // left confirms like FIRE.
            case -7:
                // Cancelling a claim offer counts as declining it.
                if (2 == interactionMode) {
                    seats[seatOrder[seatIndex]].callLevel = 0;
                }
                menuCursor = -1;
                setInteractionMode(0);
                break;
            case -6:
                confirm = true;
                break;
            default:
                break;
        }
        switch (gameAction) {
            // LEFT and RIGHT step through enabled slots, wrapping over six; a cursor of -1
            // (nothing enabled) never moves, and six tries bound the search.
            case LEFT:
                if (menuCursor >= 0) {
                    for (int i = 0; i < 6; i++) {
                        menuCursor = (menuCursor + 6 - 1) % 6;
                        if (menuEnabled[menuCursor]) {
                            break;
                        }
                    }
                }
                break;
            case RIGHT:
                if (menuCursor >= 0) {
                    for (int i = 0; i < 6; i++) {
                        menuCursor = (menuCursor + 1) % 6;
                        if (menuEnabled[menuCursor]) {
                            break;
                        }
                    }
                }
                break;
            case FIRE:
                confirm = true;
                break;
            default:
                break;
        }
        if (confirm) {
            // selectedIndex is reset before any branch reads it.
            seats[activeSeat].selectedIndex = 0;
            switch (interactionMode) {
                case 1:
                    switch (menuCursor) {
                        case 2:
                            // A single possible choice is declared at once; several open state 21
                            // to pick one.
                            if (seats[activeSeat].candidateCount == 1) {
                                seats[activeSeat].tryKong(seats[activeSeat].discardCandidates[0]);
                                changeState(16);
                                seats[activeSeat].showCallMessage(2);
                                break;
                            }
                            seats[activeSeat].markMatchingTiles(0);
                            changeState(21);
                            break;
                        case 3:
                            // Not yet ready: mark readyHand and play the marker in state 37, which
                            // returns to selection because readyReturn is 0. Already ready: back
                            // to selecting with the cursor on slot 13.
                            if (seats[activeSeat].callTurn < 0) {
                                seats[activeSeat].readyHand = true;
                                readyReturn = 0;
                                changeState(37);
                                break;
                            }
                            selectionCursor[0] = 13;
                            changeState(17);
                            break;
                        case 4:
                            // Same test openSelfMenu used to enable this slot; status bit 2, set
                            // by the opponent's item 2, blocks it.
                            if ((seats[activeSeat].statusFlags & 2) == 0 && seats[activeSeat].checkAddTile(0) != 0) {
                                if (seats[activeSeat].readyHand) {
                                    seats[activeSeat].readyHand = false;
                                    changeState(38);
                                } else {
                                    declareWin();
                                }
                            }
                            break;
                        case 5:
                            // Slot 5 opens the item grid for use during play (state 31).
                            openItems();
                            changeState(31);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    // Slots 0, 1, 2 and 4 give call levels 1, 2, 4 and 8, the same bits
                    // openCallMenu read from resultFlags; resolveSeatTurn treats any positive
                    // level as a claim.
                    switch (menuCursor) {
                        case 0:
                            seats[seatOrder[seatIndex]].callLevel = 1;
                            break;
                        case 1:
                            seats[seatOrder[seatIndex]].callLevel = 2;
                            break;
                        case 2:
                            seats[seatOrder[seatIndex]].callLevel = 4;
                            break;
                        case 4:
                            seats[seatOrder[seatIndex]].callLevel = 8;
                            break;
                        default:
                            seats[seatOrder[seatIndex]].callLevel = 0;
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Closing the bar lets updateGame run again, so state 15 re-runs resolveSeatTurn with
            // the answer.
            setInteractionMode(0);
        }
    }

    /**
     * Asks through dialog 10 whether to return to the save screen: option 0 sets stateStep to 1,
     * so states 29 and 30 re-enter the save screen on their next step, while any other answer lets
     * them continue.
     */
    private void confirmSkipSave() {
        infoBox = createInfoBox(infoBox, 10, 0, 4, 27, 120, 74);
        infoBox.setStyle(0, 12);
        // Text slot 0 receives the current opponent's name so a %0% placeholder in text 99 can
        // show it.
        setText(0, getText(17 + mapCursor - 0));
        infoBox.addText(getText(99));
        String yes = getText(122);
        infoBox.resizeLines(yes, yes);
        String no = getText(147);
        infoBox.resizeLines(no, no);
        infoBox.setStyle(1, 0);
        infoBox.setFocused(true);
    }

    /**
     * prepareRound uses this with up = true, so seat 1's level is the map level plus 2.
     */
    private static int shiftLevel(int level, boolean up) {
        if (up) {
            return level + 2;
        }
        return level - 2;
    }

    /**
     * Fills counts[1..34] with the number of each kind still in poolTiles; counts[0] is left as it
     * was.
     */
    private void countPool(int[] counts) {
        for (int i = 1; i <= 34; i++) {
            counts[i] = 0;
        }
        for (int i = 0; i < poolSize; i++) {
            counts[poolTiles[i]]++;
        }
    }

    /**
     * Returns null on any failure; drawing with a null image throws inside paint, which swallows
     * it.
     */
    private static Image loadImage(String path) {
        Image image;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            image = null;
        }
        return image;
    }

    /**
     * Removes the whole quick save store; any error, such as the store not existing, is ignored.
     */
    private static void deleteQuickSave() {
        try {
            RecordStore.deleteRecordStore("quicksave");
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Records a discard three ways: global order, owner, and the owner's own pile. Once 60
     * discards are stored, further calls are ignored.
     */
    public final void addDiscard(int tile, int seat) {
        if (discardCount < 60) {
            discardTiles[discardCount] = (short) tile;
            discardOwners[discardCount] = (short) seat;
            discardPiles[seat][discardCounts[seat]] = (short) tile;
            discardCounts[seat]++;
            discardCount++;
            // 8, 16 or 24 tiles complete a row of the pile; paintDiscards shows only a seat's
            // newest row, so the next paint redraws everything.
            if (discardCounts[seat] % 8 == 0 && discardCounts[seat] >= 8) {
                repaintNeeded = true;
            }
        }
    }

    /**
     * Builds both starting hands by letting each Player solve against the shared tileCounts, then
     * turns the leftovers into the draw pool.
     */
    private boolean dealRound() {
        int[] order = new int[2];
        for (int i = 0; i < 2; i++) {
            seats[i].setHandType(-1);
            order[i] = i;
        }
        boolean swapped;
        // Orders the two seats by patternId so the lower pattern solves first.
        do {
            swapped = false;
            for (int i = 0; i < 1; i++) {
                if (seats[order[i]].patternId > seats[order[i + 1]].patternId) {
                    int tmp = order[i];
                    order[i] = order[i + 1];
                    order[i + 1] = tmp;
                    swapped = true;
                }
            }
        } while (swapped);
        for (int i = 0; i < 2; i++) {
            int tries = 0;
            int[] counts = new int[35];
            for (int tile = 1; tile <= 34; tile++) {
                counts[tile] = tileCounts[tile];
            }
            // Every fourth failed solve clears the seat's target so the next attempts start
            // afresh.
            while (!seats[order[i]].buildHand()) {
                if (++tries > 3) {
                    tries = 0;
                    seats[order[i]].setHandType(-1);
                }
            }
        }
        // Whatever the solvers left in tileCounts becomes the draw pool.
        rebuildPool();
        for (int i = 0; i < 2; i++) {
            seats[i].dealHand();
            // The seat that holds activeSeat at this point evaluates 14 tiles and the other 13;
            // activeSeat is set to dealer only afterwards.
            seats[i].evaluateGroups(i == activeSeat ? 14 : 13, true);
        }
        for (int tile = 1; tile < 34; tile++) {
            tileCounts[tile] = 0;
        }
        activeSeat = dealer;
        // Always true, so the retry loop in state 11 runs once.
        return true;
    }

    /**
     * prepareRound and resetRound first run on the values in memory, then loadQuickSave overwrites
     * stakes, levels, dealer and score. The quick save is deleted whether or not it loaded, so a
     * save can be resumed once.
     */
    private void continueSavedGame() {
        prepareRound();
        resetRound();
        if (loadQuickSave()) {
            deleteQuickSave();
            applyPlayerTexts();
            menuBackground = null;
            titleImage = null;
            loadCommonImages();
            // Goes straight to dealing, past state 10, so prepareRound cannot overwrite the loaded
            // stakes.
            changeState(11);
            return;
        }
        deleteQuickSave();
        // On a failed load text 132 is shown and the title returns.
        showMessage(getText(132), 45);
        changeState(1);
    }

    /**
     * Edits happen on copies; keyPressed in state 2 commits them only on the left soft key, and
     * the stored return point brings the caller back.
     */
    private void openOptions() {
        storeState();
        editOptionLevel = optionLevel;
        editOptionFlags = optionFlags;
        changeState(2);
    }

    /**
     * Draws only each seat's newest row of up to eight discards at discardLayout[seat * 4], which
     * holds x, y, a horizontal direction multiplier and a vertical sign. Example: 13 discards make
     * two rows, one hidden, so indexes 8 to 12 are drawn. With no discards nothing is drawn.
     */
    private void paintDiscards(Graphics graphics) {
        try {
            for (int seat = 1; seat >= 0; seat--) {
                int rows = (discardCounts[seat] + 8 - 1) / 8;
                int hiddenRows = rows > 1 ? rows - 1 : 0;
                int visibleRows = rows - hiddenRows;
                int step;
                int index;
                int y;
                // Piles with a negative vertical sign find the start of the newest row from the
                // count: 16 gives 8, 13 gives 8.
                if (Scrollable.discardLayout[seat * 4 + 3] < 0) {
                    step = -8;
                    if ((index = discardCounts[seat]) % 8 == 0) {
                        index -= 8;
                    } else {
                        index -= index % 8;
                    }
                    y = Scrollable.discardLayout[seat * 4 + 1] - (rows - hiddenRows - 1) * (Scrollable.tileGaps[5] + 1);
                } else {
                    step = 8;
                    index = (short) (hiddenRows * 8);
                    y = Scrollable.discardLayout[seat * 4 + 1];
                }
                for (int row = 0; row < visibleRows; row++) {
                    int x = Scrollable.discardLayout[seat * 4];
                    for (int col = 0; col < 8 && index + col < discardCounts[seat]; col++) {
                        paintTile(graphics, x, y, discardPiles[seat][index + col], 2, 1);
                        // tileSizes[4] times the multiplier sets both spacing and direction along
                        // the row.
                        x += Scrollable.tileSizes[4] * Scrollable.discardLayout[seat * 4 + 2];
                    }
                    y += Scrollable.tileGaps[5] + 1;
                    index += step;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Horizontal bar of labels 23 to 28 from x = 9; its width is the label widths plus 35, which
     * covers the five-pixel gaps and the border. Disabled slots use a dimmer colour and the cursor
     * slot is boxed.
     */
    private void paintActionMenu(Graphics graphics) {
        int width = 0;
        int x = 9;
        int height = smallFontHeight + 10;
        for (int i = 0; i < 6; i++) {
            width += measureText(getText(23 + i));
        }
        width += 35;
        graphics.setClip(4, 64, width, height);
        graphics.setColor(18979);
        graphics.fillRect(6, 66, width - 4, height - 4);
        graphics.setColor(0);
        graphics.drawRect(4, 64, width - 1, height - 1);
        graphics.setColor(14474460);
        graphics.drawRect(5, 65, width - 3, height - 3);
        graphics.setFont(smallFont);
        for (int i = 0; i < 6; i++) {
            String label = getText(23 + i);
            graphics.setColor(menuEnabled[i] ? 16777215 : 6462336);
            graphics.drawString(label, x, 69, 20);
            if (menuCursor == i) {
                int labelWidth = measureText(label);
                graphics.setColor(16747780);
                graphics.drawRect(x - 2, 67, labelWidth + 3, smallFontHeight + 3);
            }
            x += measureText(label) + 5;
        }
    }

    /**
     * Frames the message panel, which covers y 44 to 127 as set up in startMessageSequence.
     */
    private void paintMessageBox(Graphics graphics) {
        messageBox.paint(graphics);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(palette[1]);
        graphics.drawRect(0, 44, 127, 83);
        graphics.setColor(palette[2]);
        graphics.drawRect(2, 46, 123, 79);
        messageBox.setFlags(4, 0);
    }

    /**
     * Draws one discard without a full redraw, placed by its rank among its owner's discards.
     * Example: a seat's tenth discard has position 9; with 10 tiles there are two rows,
     * firstVisible is 8, so it lands in column 1 of the visible row. Tiles in hidden rows are not
     * drawn.
     */
    private void paintDiscardTile(Graphics graphics, int index) {
        // Out-of-range indexes, including -1 when the list is empty, draw nothing.
        if (index < discardCount && index >= 0) {
            short seat = discardOwners[index];
            int position = 0;
            int total = 0;
            for (int i = 0; i < discardCount; i++) {
                if (discardOwners[i] == seat) {
                    total++;
                    if (i < index) {
                        position++;
                    }
                }
            }
            int rows;
            int firstVisible = ((rows = (total + 8 - 1) / 8) > 1 ? rows - 1 : 0) * 8;
            if (position < firstVisible) {
                return;
            }
            int x = Scrollable.discardLayout[seat * 4]
                    + (position - firstVisible) % 8 * Scrollable.tileSizes[4] * Scrollable.discardLayout[seat * 4 + 2];
            int y = Scrollable.discardLayout[seat * 4 + 1]
                    + (position - firstVisible) / 8 * (Scrollable.tileGaps[5] + 1) * Scrollable.discardLayout[seat * 4 + 3];
            paintTile(graphics, x, y, discardTiles[index], 2, 1);
            if (Scrollable.discardLayout[seat * 4 + 3] < 0) {
                // redraw the older rows that this tile overlaps
                while (position >= 8) {
                    y += Scrollable.tileGaps[5] + 1;
                    position -= 8;
                    paintTile(graphics, x, y, discardPiles[seat][position], 2, 1);
                }
                return;
            }
            return;
        }
    }

    private void paintReadyMarkers(Graphics graphics) {
        for (int i = 0; i < 2; i++) {
            // A seat gets the marker once it has declared ready or is flagged readyHand.
            if (seats[i].callTurn >= 0 || seats[i].readyHand) {
                paintMarker(graphics, i, 0);
            }
        }
    }

    /**
     * Tile sheets are 9 cells across and 4 down, so one cell is a ninth of the width and a quarter
     * of the height. Two wall stacks are drawn from wallX, the second showing drawnTile face up
     * once one exists.
     */
    private void paintWall(Graphics graphics) {
        int x = wallX;
        int tileWidth = tileImages[1].getWidth() / 9;
        int tileHeight = tileImages[1].getHeight() / 4;
        // The clip keeps both stacks inside a two-tile-wide window trimmed by the wallInsets
        // margins.
        graphics.setClip(x, 74 - tileHeight + Scrollable.wallInsets[1], tileWidth * 2, tileHeight - Scrollable.wallInsets[5]);
        for (int i = 0; i < 2; i++) {
            paintTile(graphics, x, 74 - tileHeight, 1, 0, 2);
            int tile;
            int mode;
            if (this.drawnTile != -1 && i == 1) {
                tile = this.drawnTile;
                mode = 1;
            } else {
                tile = 1;
                mode = 2;
            }
            paintTile(graphics, x, 74 - tileHeight + Scrollable.wallInsets[1], tile, 0, mode);
            x += tileWidth;
        }
    }

    /**
     * Fills the screen, draws menuBackground at x, y, then the map points, the arrow over the
     * selected point and the bottom banner.
     */
    private void paintMap(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(palette[7]);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(menuBackground, x, y, 20);
        // Points and the arrow are drawn only while mapCursor is a valid point; the title screen
        // sets it to -1.
        if (mapCursor >= 0 && mapCursor < 6) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(16711680);
            for (int i = 0; i < 6; i++) {
                int px = x + mapPoints[i * 2];
                int py = y + mapPoints[i * 2 + 1];
                graphics.fillRect(px - 1, py - 2, 3, 5);
                graphics.fillRect(px - 2, py - 1, 5, 3);
            }
            int arrowX = x + mapPoints[mapCursor * 2];
            int arrowY = y + mapPoints[mapCursor * 2 + 1] - 12 - 5;
            // One of the arrow's three stacked triangles is lit, advancing every two frames:
            // actionCount 7 gives 3 % 3 = 0, the top one.
            int lit = actionCount / 2 % 3;
            for (int i = 0; i < 3; i++) {
                graphics.setColor(lit == i ? 16776960 : 8421504);
                for (int half = 3; half >= 0; half--) {
                    graphics.drawLine(arrowX - half, arrowY, arrowX + half, arrowY);
                    arrowY++;
                }
            }
        }
        // The banner is centred above the bottom edge and drawn while bannerTimer is positive.
        if (bannerTimer > 0) {
            int stringWidth = smallFont.stringWidth(bannerText);
            int height = smallFontHeight;
            int left = (128 - stringWidth) / 2;
            int top = 128 - height - 6;
            graphics.setClip(left - 2, top - 2, stringWidth + 4, height + 4);
            graphics.setColor(palette[30]);
            graphics.drawRect(left - 2, top - 2, stringWidth + 3, height + 3);
            graphics.setColor(palette[31]);
            graphics.fillRect(left - 1, top - 1, stringWidth + 2, height + 2);
            graphics.setColor(palette[29]);
            graphics.setFont(smallFont);
            graphics.drawString(bannerText, left, top, 20);
        }
    }

    /**
     * Lists only items with bit 1 in a box anchored near the bottom, its top at 128 minus rows
     * times line height minus 8. Items without bit 2 use the second colour and have colour escapes
     * removed; selectable items keep them for drawColoredText.
     */
    private void paintMenu(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        int maxWidth = 0;
        int width = 0;
        int count = 0;
        int selectedRow = -1;
        int i = 0;
        try {
            for (; i < menuLayout[menuKind * 2 + 1]; i++) {
                if ((menuFlags[i] & 1) != 0) {
                    width = measureStringWidth(largeFont, menuItems[i]);
                    if (i == menuSelection) {
                        // selectedRow counts visible rows, not item indexes, so hidden items do
                        // not shift the highlight.
                        selectedRow = count;
                    }
                    count++;
                }
                if (maxWidth < width) {
                    maxWidth = width;
                }
            }
            int top = 128 - count * largeFontHeight - 8;
            int boxWidth = maxWidth + 2;
            graphics.setColor(palette[32]);
            graphics.drawRect(3, top - 2, boxWidth + 1, count * largeFontHeight + 3);
            graphics.setColor(palette[33]);
            graphics.fillRect(4, top - 1, boxWidth, count * largeFontHeight + 2);
            if (selectedRow >= 0) {
                graphics.setColor(palette[34]);
                graphics.fillRect(5, top + selectedRow * largeFontHeight, boxWidth - 2, largeFontHeight);
            }
            graphics.setFont(largeFont);
            int row = 0;
            for (int item = 0; item < menuLayout[menuKind * 2 + 1]; item++) {
                if ((menuFlags[item] & 1) != 0) {
                    String label = menuItems[item];
                    if ((menuFlags[item] & 2) != 0) {
                        graphics.setColor(palette[35]);
                    } else {
                        graphics.setColor(palette[36]);
                        label = stripEscapes(label);
                    }
                    int labelWidth = measureStringWidth(largeFont, label);
                    // Each label is centred in the box width.
                    drawColoredText(graphics, largeFont, label, 4 + (boxWidth + 2 - labelWidth) / 2, top + row * largeFontHeight,
                            (byte) 0);
                    row++;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Hands are skipped on frames that do a full redraw; melds of both seats are always drawn.
     */
    private void paintAllSeats(Graphics graphics) {
        if (!repaintNeeded) {
            for (int i = 0; i < 2; i++) {
                seats[i].draw(graphics);
            }
        }
        seats[0].paintTiles(graphics);
        seats[1].paintTiles(graphics);
    }

    /**
     * Draws one save card 110 by 114 with a shadow; raised moves it two pixels up-left and widens
     * the shadow. The title is a mode prefix (text 106 for mode 1, text 107 for mode 2, none for
     * mode 0), then text 135 and the slot number from 1.
     */
    private void paintSaveSlot(Graphics graphics, int mode, int slot, int x, int y, boolean raised) {
        graphics.setClip(x - 2, y - 2, 222, 226);
        graphics.setColor(palette[12]);
        int left;
        int top;
        if (raised) {
            left = x - 2;
            top = y - 2;
            graphics.fillRect(x + 110 - 2, y + 2, 4, 114);
            graphics.fillRect(x + 2, y + 114 - 2, 110, 4);
        } else {
            left = x;
            top = y;
            graphics.fillRect(x + 110, y + 2, 2, 114);
            graphics.fillRect(x + 2, y + 114, 110, 2);
        }
        graphics.setColor(raised ? palette[10] : palette[9]);
        graphics.drawLine(left + 5, top, left + 110 - 6, top);
        graphics.drawLine(left + 2, top + 1, left + 110 - 3, top + 1);
        graphics.drawLine(left + 1, top + 2, left + 110 - 2, top + 2);
        graphics.fillRect(left, top + 3, 110, 13);
        graphics.fillRect(left, top + 3, 2, 110);
        graphics.fillRect(left + 110 - 2, top + 3, 2, 110);
        graphics.fillRect(left, top - 2 + 114, 110, 2);
        graphics.setColor(palette[8]);
        graphics.fillRect(left + 2, top + 16, 106, 96);
        String prefix = "";
        graphics.setFont(smallFont);
        if (mode == 1) {
            prefix = getText(106);
        } else if (mode == 2) {
            prefix = getText(107);
        }
        String title = new StringBuffer().append(prefix).append(getText(135)).append(slot + 1).toString();
        int stringWidth = smallFont.stringWidth(title);
        graphics.setColor(palette[11]);
        graphics.drawString(title, left + (110 - stringWidth) / 2, top + (16 - smallFontHeight) / 2, 20);
        left += 2;
        top += 16;
        // A slot whose header was not read keeps the "" stored when the screen opened, and the
        // card shows text 105.
        if (opponentNames[slot] == "") {
            String empty = getText(105);
            graphics.drawString(empty, left + (110 - smallFont.stringWidth(empty)) / 2, top + (96 - smallFontHeight) / 2, 20);
            return;
        }
        graphics.setClip(x - 2, y - 2, 222, 226);
        int lineY = top + (20 - smallFontHeight) / 2;
        graphics.drawString(new StringBuffer().append(getText(121)).append(opponentNames[slot]).toString(), left + 2, lineY, 20);
        lineY += 19;
        graphics.drawString(new StringBuffer().append(getText(117)).append(getText(33 + opponentRanks[slot])).toString(),
                left + 2, lineY, 20);
        lineY += 19;
        graphics.drawString(new StringBuffer().append(getText(113)).append(opponentScores[slot]).toString(), left + 2, lineY, 20);
        lineY += 19;
        // opponentStats holds six values per slot as writeGameState wrote them: year, month and
        // day, then hour, minute and second, each zero-padded by padNumber.
        graphics.drawString(new StringBuffer().append(getText(136)).append(padNumber(opponentStats[slot * 6], 4)).append("/")
                .append(padNumber(opponentStats[slot * 6 + 1], 2)).append("/").append(padNumber(opponentStats[slot * 6 + 2], 2))
                .toString(), left + 2, lineY, 20);
        graphics.drawString(new StringBuffer().append(getText(141)).append(padNumber(opponentStats[slot * 6 + 3], 2)).append(":")
                .append(padNumber(opponentStats[slot * 6 + 4], 2)).append(":").append(padNumber(opponentStats[slot * 6 + 5], 2))
                .toString(), left + 2, lineY + 19, 20);
    }

    /**
     * direction -1 or 1 marks the pressed arrow, drawn in the other colour and shifted two pixels
     * onto its shadow; 0 draws both unpressed.
     */
    private static void paintArrows(Graphics graphics, int direction) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(palette[12]);
        for (int i = 0; i < 5; i++) {
            graphics.drawLine(2 + i, 66 - i, 2 + i, 66 + i);
            graphics.drawLine(127 - i, 66 - i, 127 - i, 66 + i);
        }
        for (int i = 0; i < 5; i++) {
            int leftColor = direction == -1 ? palette[13] : palette[14];
            int leftShift = direction == -1 ? 2 : 0;
            graphics.setColor(leftColor);
            graphics.drawLine(i + leftShift, 64 - i + leftShift, i + leftShift, 64 + i + leftShift);
            int rightColor = direction == 1 ? palette[13] : palette[14];
            int rightShift = direction == 1 ? 2 : 0;
            graphics.setColor(rightColor);
            graphics.drawLine(127 - i - (2 - rightShift), 64 - i + rightShift, 127 - i - (2 - rightShift), 64 + i + rightShift);
        }
    }

    private boolean drawScrollText(Graphics graphics) {
        graphics.setFont(smallFont);
        graphics.setClip(0, 20, 128, 88);
        graphics.setColor(palette[18]);
        graphics.fillRect(0, 20, 128, 88);
        int lineHeight = smallFontHeight + 5;
        int first;
        int y;
        int count;
        if (scrollOffset < 0) {
            first = 0;
            y = -scrollOffset;
            count = (88 - y + lineHeight - 1) / lineHeight;
        } else {
            first = scrollOffset / lineHeight;
            y = -(scrollOffset % lineHeight);
            count = (88 + scrollOffset % lineHeight - 1 + lineHeight - 1) / lineHeight;
        }
        // Near the end fewer lines remain; once first passes lineCount the count is not positive
        // and nothing is drawn.
        if (count + first > lineCount) {
            count = lineCount - first;
        }
        graphics.setColor(palette[17]);
        for (int i = 0; i < count; i++) {
            String line = pageText.substring(lineStarts[i + first], lineStarts[i + first] + lineLengths[i + first]);
            graphics.drawString(line, (128 - smallFont.stringWidth(line)) / 2, y + 20, 20);
            y += lineHeight;
        }
        // Repainting the top and bottom bands hides the parts of lines that spill outside the
        // window.
        graphics.setColor(palette[18]);
        graphics.fillRect(0, 0, 128, 20);
        graphics.fillRect(0, 108, 128, 20);
        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * Shows the single option, bit 1 of editOptionFlags, as label 127 followed by text 147 when
     * set or 122 when clear; texts 98 and 93 go in the bottom-left and bottom-right corners,
     * anchor 24 being TOP|RIGHT.
     */
    private void paintOptions(Graphics graphics) {
        paintBackground(graphics, true);
        graphics.setColor(palette[26]);
        String title = getText(79);
        int titleWidth = measureText(title);
        graphics.setFont(smallFont);
        graphics.drawString(title, (128 - titleWidth) / 2, 0, 20);
        graphics.drawString(getText(98), 0, 128 - smallFontHeight, 20);
        graphics.drawString(getText(93), 127, 128 - smallFontHeight, 24);
        graphics.setColor(optionCursor == 0 ? palette[26] : palette[27]);
        String label = getText(127);
        String line = new StringBuffer().append(label).append((editOptionFlags & 1) != 0 ? getText(147) : getText(122))
                .toString();
        int x = (128 - measureText(line)) / 2;
        graphics.drawString(line, x, 56, 20);
    }

    /**
     * Status page for the item views: name, rank and score above, a scrolling item description at
     * the bottom and the item grid in between.
     */
    private void paintHud(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(palette[28]);
        graphics.setFont(smallFont);
        graphics.drawString(new StringBuffer().append(getText(121)).append(getText(1)).toString(), 10, 0, 20);
        graphics.drawString(new StringBuffer().append(getText(117)).append(getText(2)).toString(), 10, 18, 20);
        String label = getText(113);
        String score;
        if (currentState == 9) {
            score = new StringBuffer().append(label).append(scoreTotal).toString();
        } else {
            // During play the score shown is remainingScore plus the current stake, which is what
            // scoreTotal would become if the round ended now.
            score = new StringBuffer().append(label).append(remainingScore + seats[0].elapsed).toString();
        }
        graphics.drawString(score, 10, 36, 20);
        // The description scrolls left 5 pixels per paint and restarts once it has moved past its
        // own width plus the screen width.
        if (itemDescription != null) {
            graphics.drawString(itemDescription, 128 - textScrollX, 128 - smallFontHeight, 20);
            textScrollX += 5;
            if (textScrollX > textScrollWidth + 128) {
                textScrollX = 0;
            }
        }
        paintItemGrid(graphics, 64, 54);
    }

    // a backslash followed by a digit switches to that entry of textColors
    private static void drawColoredText(Graphics graphics, Font font, String text, int x, int y, byte initialColor) {
        // Splits the text at each backslash-digit pair: the piece before it is drawn in the
        // current colour and x advances by its width, then the digit becomes the colour. Example:
        // "A\1B" draws A in initialColor and B in textColors[1]. A backslash without a digit is
        // drawn as is and the search resumes after it.
        int start = 0;
        int found = 0;
        byte color = initialColor;
        while (start < text.length() && found >= 0) {
            boolean searching = true;
            int from = start;
            found = 0;
            while (searching && found >= 0) {
                if ((found = text.indexOf('\\', from)) >= 0) {
                    if (found < text.length() - 1) {
                        if (text.charAt(found + 1) >= '0' && text.charAt(found + 1) <= '9') {
                            String part = text.substring(start, found);
                            if (color >= textColors.length || color < 0) {
                                color = 0;
                            }
                            graphics.setColor(textColors[color]);
                            graphics.drawString(part, x, y, 20);
                            x += font.stringWidth(part);
                            start = found + 2;
                            color = (byte) (text.charAt(found + 1) - 48);
                            searching = false;
                            continue;
                        }
                        from = found + 1;
                        continue;
                    }
                    found = -1;
                }
            }
        }
        if (start < text.length()) {
            graphics.setColor(textColors[color]);
            graphics.drawString(text.substring(start), x, y, 20);
        }
    }

    /**
     * Small-font entry point for other classes; it uses the same escape rules.
     */
    public static void drawText(Graphics graphics, String text, int x, int y, byte color) {
        drawColoredText(graphics, smallFont, text, x, y, color);
    }

    /**
     * Fills the screen with one colour and draws two nested diamonds around the centre and four
     * corner squares; clip false keeps the caller's clip, as paintMarker and state 33 need.
     */
    public static void paintBackground(Graphics graphics, boolean clip) {
        if (clip) {
            graphics.setClip(0, 0, 128, 128);
        }
        graphics.setColor(2769664);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(3955456);
        for (int i = 0; i < diamondRadii.length; i++) {
            graphics.drawLine(64, 64 - diamondRadii[i], 64 - diamondRadii[i], 64);
            graphics.drawLine(64 - diamondRadii[i], 65, 64, 65 + diamondRadii[i]);
            graphics.drawLine(65, 65 + diamondRadii[i], 65 + diamondRadii[i], 65);
            graphics.drawLine(65 + diamondRadii[i], 64, 65, 64 - diamondRadii[i]);
        }
        graphics.drawRect(4, 4, 14, 14);
        graphics.drawRect(110, 4, 14, 14);
        graphics.drawRect(110, 110, 14, 14);
        graphics.drawRect(4, 110, 14, 14);
    }

    /**
     * Cuts one cell from a 9 by 4 tile sheet chosen by face. Mode 3 draws nothing, mode 2 takes
     * column 8 of row 3, and mode 0 with a non-zero face column 7 of row 3. Otherwise suit bases
     * 1, 10 and 19 use rows 0 to 2 with column tile minus base, and bases from 28 use row 3.
     * Example, if suitStart(12) is 10: row 1, column 2.
     */
    public final void paintTile(Graphics graphics, int x, int y, int tile, int face, int mode) {
        int suit = Player.suitStart(tile);
        int sheet = face;
        if (mode == 3) {
            return;
        }
        // face 0 in mode 1 draws from sheet 2 instead of sheet 0.
        if (face == 0 && mode == 1) {
            sheet = 2;
        }
        int tileWidth;
        int clipWidth = tileWidth = tileImages[sheet].getWidth() / 9;
        int tileHeight;
        int clipHeight = tileHeight = tileImages[sheet].getHeight() / 4;
        int row = 0;
        int col;
        if (mode == 2) {
            col = 8;
            row = 3;
        } else if (mode == 0 && face != 0) {
            col = 7;
            row = 3;
        } else {
            switch (suit) {
                case 1:
                    row = 0;
                    break;
                case 10:
                    row = 1;
                    break;
                case 19:
                    row = 2;
                    break;
                default:
                    break;
            }
            if (suit >= 28) {
                col = tile - 28;
                row = 3;
            } else {
                col = tile - suit;
            }
        }
        int sourceX = col * tileWidth;
        int sourceY = row * tileHeight;
        int offsetX = 0;
        int offsetY = 0;
        switch (face) {
            case 0:
            case 2:
                offsetX = sourceX;
                offsetY = sourceY;
                break;
            // Sheet 1 counts its cells from the bottom-right corner, so the same column and row
            // give the mirrored cell.
            case 1:
                offsetX = tileImages[sheet].getWidth() - sourceX - clipWidth;
                offsetY = tileImages[sheet].getHeight() - sourceY - clipHeight;
                break;
            default:
                break;
        }
        // The clip exposes exactly one cell and the image is shifted so that cell lands at x, y.
        graphics.setClip(x - drawOffsetX, y - drawOffsetY, clipWidth, clipHeight);
        graphics.drawImage(tileImages[sheet], x - offsetX - drawOffsetX, y - offsetY - drawOffsetY, 20);
    }

    /**
     * The marker image has one frame; frame 0 draws it and any other frame repaints the background
     * inside the marker rectangle, erasing it.
     */
    private void paintMarker(Graphics graphics, int seat, int frame) {
        int frameWidth = markerImage.getWidth() / 1;
        int height = markerImage.getHeight();
        graphics.setClip(markerPositions[seat * 2], markerPositions[seat * 2 + 1], frameWidth, height);
        if (frame >= 0 && frame < 1) {
            graphics.drawImage(markerImage, markerPositions[seat * 2] - frame * frameWidth, markerPositions[seat * 2 + 1], 20);
            return;
        }
        paintBackground(graphics, false);
    }

    private void drawTitleImage(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.drawImage(titleImage, (128 - titleImage.getWidth()) / 2, titleOffsetY, 20);
    }

    /**
     * Draws a 3 by 2 grid of 41 by 21 cells for the six items, index row * 3 + column, each with
     * its icon from itemImage (six icons across) and its count. The cursor cell is filled only
     * while cursorBlink is true.
     */
    private void paintItemGrid(Graphics graphics, int centerX, int top) {
        int left = centerX - 62;
        graphics.setClip(left, top, 124, 43);
        graphics.setColor(palette[37]);
        graphics.fillRect(left, top, 124, 43);
        graphics.setColor(palette[39]);
        for (int i = 0; i <= 3; i++) {
            graphics.drawLine(left + 41 * i, top, left + 41 * i, top + 43);
        }
        for (int i = 0; i <= 2; i++) {
            graphics.drawLine(left, top + 21 * i, left + 124, top + 21 * i);
        }
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 3; col++) {
                int item;
                if ((item = row * 6 / 2 + col) == itemCursor && cursorBlink) {
                    graphics.setClip(left, top, 124, 43);
                    graphics.setColor(palette[38]);
                    graphics.fillRect(left + 1 + 41 * col, top + 1 + 21 * row, 40, 20);
                    graphics.setColor(palette[40]);
                    graphics.drawRect(left + 1 + 41 * col, top + 1 + 21 * row, 39, 19);
                }
                // A count of 127 is shown as 9; applyItem never decrements that value.
                byte count = bonusCounts[row * 6 / 2 + col];
                int iconWidth = itemImage.getWidth() / 6;
                itemImage.getHeight();
                int contentWidth = iconWidth + measureText("x")
                        + (1 + measureText(Integer.toString(count == 127 ? 9 : (int) count)));
                int cellX = left + 1 + 41 * col + 20;
                int cellY = top + 1 + 21 * row + 10;
                int iconX = cellX - contentWidth / 2;
                int iconY = cellY - itemImage.getHeight() / 2;
                graphics.setClip(iconX, iconY, iconWidth, itemImage.getHeight());
                graphics.drawImage(itemImage, iconX - iconWidth * item, iconY, 20);
                int textX = iconX + (iconWidth + 1);
                int textY = cellY - smallFontHeight / 2;
                String text = new StringBuffer().append("x").append(count == 127 ? 9 : (int) count).toString();
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(16777215);
                graphics.drawString(text, textX, textY, 20);
            }
        }
    }

    /**
     * Rewrites poolTiles as every tile still counted in tileCounts, in ascending kind order; draws
     * stay random because drawPoolTile picks a random index.
     */
    private void rebuildPool() {
        poolSize = 0;
        for (int tile = 1; tile <= 34; tile++) {
            for (int i = 0; i < tileCounts[tile]; i++) {
                poolTiles[poolSize++] = (short) tile;
            }
        }
    }

    /**
     * Left-pads with zeros and keeps the last digits: padNumber(7, 2) builds "007" and returns
     * "07", padNumber(123, 2) returns "23".
     */
    private static String padNumber(int value, int digits) {
        String zeros = "";
        for (int i = 0; i < digits; i++) {
            zeros = new StringBuffer().append(zeros).append("0").toString();
        }
        String padded = new StringBuffer().append(zeros).append(value).toString();
        return padded.substring(padded.length() - digits, padded.length());
    }

    /**
     * Plays message sequence 2 and returns to the title.
     */
    private void gameOver() {
        startMessageSequence(2);
        changeState(1);
    }

    /**
     * Generates count alternative hands for the active seat out of the pool plus that seat's
     * current 14 tiles; every choice starts from the same counts. At the end tileCounts holds pool
     * plus hand, and loadSavedHand subtracts the chosen hand from it.
     */
    private void prepareHandChoices(int count) {
        savedHands = new byte[count][];
        savedMeldTypes = new byte[count][];
        savedMeldKinds = new byte[count][];
        for (int i = 0; i < count; i++) {
            savedHands[i] = new byte[14];
            savedMeldTypes[i] = new byte[5];
            savedMeldKinds[i] = new byte[5];
        }
        savedPatterns = new int[count];
        // Scratch player that solves without touching the real seats.
        solverSeat = new Player(this, dealer, seats[dealer].autoPlay);
        solverSeat.computeSwapBounds();
        int[] counts = new int[35];
        countPool(counts);
        for (int i = 0; i < 14; i++) {
            counts[seats[activeSeat].hand[i]]++;
        }
        int choice = 0;
        // Only choices that pass the comparison with earlier ones advance the count; the others
        // are generated again in the same slot.
        while (choice < count) {
            boolean duplicate = false;
            generateHandChoice(counts, choice);
            for (int other = 0; other < choice; other++) {
                boolean same = true;
                for (int i = 0; i < 14; i++) {
                    if (savedHands[choice][i] != savedHands[other][i]) {
                        same = false;
                        break;
                    }
                }
                if (same) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                choice++;
            }
        }
        for (int tile = 0; tile <= 34; tile++) {
            tileCounts[tile] = (short) counts[tile];
        }
    }

    /**
     * Solves a hand for a random target from counts, retrying as dealRound does, then swaps random
     * hand slots with random pool tiles, each replaced tile going back to the pool; the hand is
     * sorted before it is stored.
     */
    private void generateHandChoice(int[] counts, int choice) {
        int tries = 0;
        for (int tile = 0; tile <= 34; tile++) {
            tileCounts[tile] = (short) counts[tile];
        }
        solverSeat.setHandType(randomPattern());
        while (!solverSeat.buildHand()) {
            if (++tries > 3) {
                tries = 0;
                solverSeat.setHandType(randomPattern());
            }
        }
        rebuildPool();
        // randomInt(1) is always 0, so exactly three swaps happen.
        int swaps = randomInt(1) + 3;
        for (int i = 0; i < swaps; i++) {
            int slot = randomInt(14);
            short tile = drawPoolTile(-1);
            addPoolTile(solverSeat.savedHand[slot]);
            solverSeat.savedHand[slot] = tile;
        }
        Player.sortTiles(solverSeat.savedHand, 0, 14);
        savedPatterns[choice] = solverSeat.patternId;
        for (int i = 0; i < 14; i++) {
            savedHands[choice][i] = (byte) solverSeat.savedHand[i];
        }
        for (int i = 0; i < 5; i++) {
            savedMeldTypes[choice][i] = (byte) solverSeat.groupTiles[i];
            savedMeldKinds[choice][i] = (byte) solverSeat.groupKind[i];
        }
    }

    /**
     * Returns 3 or a value from 5 to 14: randomInt(11) + 4 gives 4 to 14, and 4 is turned into 3.
     */
    private int randomPattern() {
        int pattern;
        if ((pattern = randomInt(11) + 4) == 4) {
            pattern = 3;
        }
        return pattern;
    }

    /**
     * Table 1 holds plain strings; getText reaches them with ids beyond the size of table 0.
     */
    public final String readString(int index) {
        int entry = tableOffsets[1] + index;
        short offset = recordOffsets[entry];
        return readUtf16(packData, offset);
    }

    /**
     * A table-3 record is a two-byte count followed by that many two-byte indexes into table 2;
     * textDataOffset points at the first index.
     */
    private void loadMessageSequence(int index) {
        int entry = tableOffsets[3] + index;
        short offset = recordOffsets[entry];
        textCount = readShort16(packData, offset);
        textIndex = 0;
        textDataOffset = (short) (offset + 2);
    }

    /**
     * With two seats both helpers return the other seat: 0 gives 1 and 1 gives 0.
     */
    private static int nextSeatIndex(int seat) {
        return (seat + 2 - 1) % 2;
    }

    private static int previousSeatIndex(int seat) {
        return (seat + 2 - 1) % 2;
    }

    /**
     * Table-2 records carry two bytes before the string, which are skipped; the string then has
     * its placeholders expanded.
     */
    private String readFormattedString(int index) {
        int entry = tableOffsets[2] + index;
        int offset = recordOffsets[entry] + 2;
        return formatPlaceholders(readUtf16(packData, offset));
    }

    /**
     * Width without colour escapes, so labels measure as they are drawn.
     */
    public static int measureText(String text) {
        return measureStringWidth(smallFont, stripEscapes(text));
    }

    /**
     * A reported width of 0 falls back to 8 pixels per character.
     */
    private static int measureStringWidth(Font font, String text) {
        int stringWidth;
        if ((stringWidth = font.stringWidth(stripEscapes(text))) == 0) {
            stringWidth = stripEscapes(text).length() * 8;
        }
        return stringWidth;
    }

    /**
     * Needs table + 1 < tableCount.
     */
    private int tableSize(int table) {
        return tableOffsets[table + 1] - tableOffsets[table];
    }

    /**
     * Table 4's first record is an array of two-byte constants and index picks one. Values are
     * signed, so canAdvanceLevel masks with 0xffff where a large value is expected.
     */
    public final short readShortValue(int index) {
        short table = tableOffsets[4];
        int offset = recordOffsets[table] + index * 2;
        return readShort16(packData, offset);
    }

    /**
     * Ids below the size of table 0 read the in-memory strings, whose slots 0 to 3 are rewritten
     * at run time by setText; other ids read table 1 at id minus that size. Example: with 150
     * strings in table 0, id 160 reads table-1 entry 10. Placeholders are expanded on every call.
     */
    public final String getText(int textId) {
        String rawText;
        if (textId < strings.length) {
            rawText = strings[textId];
        } else {
            rawText = readString(textId - strings.length);
        }
        return formatPlaceholders(rawText);
    }

    /**
     * Hides the menu and forces a full redraw so the scene under it is repainted.
     */
    private void closeMenu() {
        menuVisible = false;
        repaintNeeded = true;
        menuItems = null;
    }

    /**
     * Releases the timed box and asks for a full redraw to erase it.
     */
    private void closeDialog() {
        if (modalBox != null) {
            modalBox.setFocused(false);
            modalBox.release();
            repaintNeeded = true;
            modalBox = null;
            System.gc();
        }
    }

    /**
     * Allocates all round arrays, builds both seats and reads "/1.pkg": three header shorts, a
     * (start, size) pair per table of which only table 0's size is kept, the offset list, table
     * 0's bytes decoded straight into strings, then the rest into packData. An exception stops
     * reading where it happens; options load afterwards either way.
     */
    private void loadGameData() {
        menuEnabled = new boolean[6];
        poolTiles = new short[136];
        discardTiles = new short[136];
        discardPiles = new short[2][];
        for (int i = 0; i < 2; i++) {
            discardPiles[i] = new short[31];
        }
        discardCounts = new short[2];
        discardOwners = new short[136];
        tileCounts = new short[35];
        bonusCounts = new byte[6];
        for (int i = 0; i < 6; i++) {
            bonusCounts[i] = 0;
        }
        patternWeightTotal = 0;
        // patternWeightTotal sums every second entry of specialPool starting at index 1.
        for (int i = 1; i < Scrollable.specialPool.length; i += 2) {
            patternWeightTotal += Scrollable.specialPool[i];
        }
        random = new Random();
        seatOrder = new int[2];
        selectionCursor = new int[4];
        seats = new Player[2];
        for (int i = 0; i < 2; i++) {
            seats[i] = new Player(this, i, i != 0);
        }
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/1.pkg"));
            dataSize = stream.readShort();
            tableCount = stream.readShort();
            offsetCount = stream.readShort();
            recordOffsets = new short[offsetCount];
            tableOffsets = new short[tableCount];
            short firstTableSize = 0;
            for (int i = 0; i < tableCount; i++) {
                tableOffsets[i] = stream.readShort();
                short size = stream.readShort();
                if (i == 0) {
                    firstTableSize = size;
                }
            }
            strings = new String[tableSize(0)];
            for (int i = 0; i < offsetCount; i++) {
                recordOffsets[i] = stream.readShort();
            }
            byte[] firstTable = new byte[firstTableSize];
            stream.read(firstTable);
            for (int i = 0; i < tableSize(0); i++) {
                strings[i] = readUtf16(firstTable, recordOffsets[tableOffsets[0] + i]);
            }
            // packData takes the bytes dataSize leaves after the offset lists and table 0.
            packData = new byte[dataSize - 2 * (offsetCount + tableCount) - firstTableSize];
            stream.read(packData);
            stream.close();
        } catch (Exception e) {}
        loadOptions();
    }

    /**
     * Message sequences cover the lower part of the screen; textIndex starts at -1 so the first
     * nextMessage shows entry 0.
     */
    private void startMessageSequence(int index) {
        messageBox = null;
        messageBox = new TextPanel();
        messageBox.init(this, 0, 1, null, panelData, 0, 44, 128, 84);
        messageBox.setFlags(0, 4);
        messageBox.setStyle(16, 0);
        loadMessageSequence(index);
        textIndex = -1;
        nextMessage();
        messageVisible = true;
    }

    /**
     * Carousel idle on slot 0, with the next slide defaulting to the right.
     */
    private void resetSlide() {
        slideState = 0;
        selectedSlot = 0;
        slideTimer = 0;
        slideDirection = 1;
    }

    /**
     * Resets progress for a mode: story mode starts at map point 0, the other modes at point 5,
     * and scoreTotal comes from constant 33. Text slots 1 and 2 become the default name and rank
     * text 33; slots 0 and 3 are cleared.
     */
    private void newGame(int gameMode) {
        this.gameMode = gameMode;
        mapCursor = (short) (this.gameMode == 0 ? 0 : 5);
        bannerText = "";
        bannerTimer = 0;
        levelsCleared = 0;
        playerLevel = 0;
        scoreTotal = readShortValue(33);
        consecutiveWins = 0;
        bestStreak = 0;
        for (int i = 0; i < 6; i++) {
            bonusCounts[i] = 0;
        }
        setText(1, getText(30));
        setText(2, getText(33));
        setText(0, "");
        setText(3, "");
    }

    /**
     * Always builds a new panel; id is the value onDialogResult switches on, such as 3 for the map
     * confirmation built in keyPressed.
     */
    private TextPanel createInfoBox(TextPanel previous, int id, int style, int x, int y, int width, int height) {
        TextPanel panel;
        (panel = new TextPanel()).init(this, id, style, null, null, x, y, width, height);
        return panel;
    }

    /**
     * Loads the items of menu kind from menuLayout, each shown and selectable, and remembers the
     * calling state; kinds beyond the table are ignored. The menu appears only after showMenu.
     */
    private void openSubMenu(int kind) {
        if (kind < menuLayout.length / 2) {
            returnState = currentState;
            menuKind = kind;
            menuSelection = 0;
            menuItems = new String[menuLayout[kind * 2 + 1]];
            for (int i = 0; i < menuLayout[kind * 2 + 1]; i++) {
                menuFlags[i] = 3;
                menuItems[i] = getText(menuLayout[kind * 2] + i);
            }
            return;
        }
    }

    /**
     * Wraps the page into lines narrower than 128 pixels, splitting at a newline character, at the
     * two-character \n escape, or before the character that would overflow; that character is not
     * skipped and starts the next line. Up to 100 lines fit. The scroll starts at -87, so text
     * rises from the bottom of the window at one pixel per frame.
     */
    private void showScrollText(String pageText) {
        int i = 0;
        int skip = 0;
        int lines = 0;
        this.pageText = pageText;
        lineStarts = new int[100];
        lineLengths = new int[100];
        int width = 0;
        int lineStart = 0;
        while (i < this.pageText.length()) {
            boolean breakLine = false;
            if (pageText.charAt(i) == '\n') {
                breakLine = true;
                skip = 1;
            }
            if (i < pageText.length() - 1 && pageText.charAt(i) == '\\' && pageText.charAt(i + 1) == 'n') {
                skip = 2;
                breakLine = true;
            }
            int charWidth = smallFont.charWidth(pageText.charAt(i));
            if (width + charWidth >= 128) {
                breakLine = true;
                skip = 0;
            }
            if (breakLine) {
                lineStarts[lines] = lineStart;
                lineLengths[lines] = i - lineStart;
                i += skip;
                lineStart = i;
                lines++;
                width = 0;
                continue;
            }
            width += charWidth;
            i++;
        }
        if (lineStart < pageText.length()) {
            lineStarts[lines] = lineStart;
            lineLengths[lines] = pageText.length() - lineStart;
            lines++;
        }
        lineCount = lines;
        Image.createImage(128, 88);
        scrollOffset = -87;
        scrollStep = 1;
    }

    private void openItems() {
        itemCursor = 0;
        updateItemDescription();
    }

    /**
     * The title starts just above the screen and drops in; the title menu opens only after
     * scrollDone is set.
     */
    private void initTitleScroll() {
        titleOffsetY = -titleImage.getHeight();
        scrollSpeed = 0;
        mapCursor = -1;
        bannerTimer = 0;
        scrollDone = false;
    }

    /**
     * A best streak of eight wins sends the ending on to state 30 instead of the title.
     */
    private boolean hasLongStreak() {
        if (bestStreak >= 8) {
            return true;
        }
        return false;
    }

    /**
     * The next rank's threshold is constant 14 + playerLevel, read unsigned, and ranks stop at 19.
     * Mode 1 needs only the score; mode 0 also needs, up to level 5, the levelsCleared bit
     * matching playerLevel; mode 2 never advances. Example: mode 0 at rank 2 needs bit value 4 of
     * levelsCleared.
     */
    private boolean canAdvanceLevel() {
        System.out.println(new StringBuffer().append("m_byPlayerLevel=").append(playerLevel).toString());
        if (playerLevel < 19) {
            int nextLevel = readShortValue(13 + playerLevel + 1) & 0xffff;
            System.out.println(new StringBuffer().append("nextlevel=").append(nextLevel).toString());
            if (scoreTotal >= nextLevel) {
                if (gameMode == 1) {
                    return true;
                }
                if (gameMode == 0) {
                    if (playerLevel > 5) {
                        return true;
                    }
                    System.out.println("here");
                    if ((levelsCleared & 1 << playerLevel) != 0) {
                        System.out.println("here2!!");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the game mode saveQuickSave wrote first, or -1 when record 1 cannot be read; opening
     * with create set makes an empty store if none existed.
     */
    private static int hasQuickSave() {
        int result = -1;
        RecordStore store = null;
        byte[] data = null;
        boolean ok = true;
        try {
            data = (store = RecordStore.openRecordStore("quicksave", true)).getRecord(1);
        } catch (Exception e) {
            ok = false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
        }
        if (ok) {
            int[] position = new int[1];
            position[0] = 0;
            result = readInt(data, position);
        }
        return result;
    }

    /**
     * Item 3 is refused once callTurn is set or when findDiscardIndex(false) finds a tile; item 4 is
     * allowed only on the dealer's first turn with no melds; the other items are always allowed.
     */
    private boolean canUseItem() {
        boolean allowed = true;
        switch (itemCursor) {
            case 3:
                if (seats[activeSeat].callTurn >= 0) {
                    allowed = false;
                    break;
                }
                if (seats[activeSeat].findDiscardIndex(false) != -1) {
                    allowed = false;
                }
                break;
            case 4:
                if (dealer == activeSeat && seats[activeSeat].turnCount == 0 && seats[activeSeat].meldCount == 0) {
                    break;
                }
                allowed = false;
                break;
            default:
                break;
        }
        return allowed;
    }

    /**
     * Uses the same test as the win slot, where status bit 2 blocks winning. Seat 1 wins at once
     * and returns true; a human seat gets the own-turn bar and false.
     */
    private boolean tryAutoCall() {
        boolean called = false;
        if ((seats[activeSeat].statusFlags & 2) == 0 && seats[activeSeat].checkAddTile(0) != 0) {
            if (seats[activeSeat].autoPlay) {
                pendingSeat = activeSeat;
                seats[activeSeat].showCallMessage(4);
                called = true;
            } else {
                openSelfMenu();
            }
        }
        return called;
    }

    /**
     * Slot n is record n + 1 of the mode's store; full reads the whole progress into the game,
     * otherwise only the card header into the opponent arrays.
     */
    private boolean loadSaveSlot(int mode, int slot, boolean full) {
        boolean ok = true;
        RecordStore store = null;
        byte[] data = null;
        try {
            data = (store = RecordStore.openRecordStore(recordStoreNames[mode], true)).getRecord(slot + 1);
        } catch (Exception e) {
            ok = false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
        }
        if (ok) {
            int[] position = new int[1];
            position[0] = 0;
            ok = full ? readGameState(data, position) : readSlotHeader(data, position, slot);
        }
        return ok;
    }

    /**
     * The three tile sheets are "/0", "/1" and "/2"; images already loaded are kept.
     */
    private void loadCommonImages() {
        if (tileImages == null) {
            tileImages = new Image[3];
            for (int i = 0; i < 3; i++) {
                tileImages[i] = loadImage(new StringBuffer().append("/").append(i).toString());
            }
        }
        if (markerImage == null) {
            markerImage = loadImage("/tp");
        }
        if (itemImage == null) {
            itemImage = loadImage("/eq");
        }
    }

    /**
     * Reads three shorts from record 1 of "option"; any failure, such as a first run, leaves the
     * defaults 1, 3 and 6.
     */
    private void loadOptions() {
        boolean loaded = true;
        RecordStore store = null;
        try {
            byte[] record = (store = RecordStore.openRecordStore("option", true)).getRecord(1);
            int[] position = new int[1];
            position[0] = 0;
            optionBits = readShort(record, position);
            optionLevel = readShort(record, position);
            optionFlags = readShort(record, position);
        } catch (Exception e) {
            loaded = false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
        }
        if (!loaded) {
            optionBits = 1;
            optionLevel = 3;
            optionFlags = 6;
        }
    }

    /**
     * Reads the layout writeGameState produces, skipping the date fields that only the load card
     * shows.
     */
    private boolean readGameState(byte[] data, int[] position) {
        boolean ok = true;
        try {
            if (readInt(data, position) == 256) {
                playerName = readUtf16At(data, position);
                readShort(data, position);
                readByte(data, position);
                readByte(data, position);
                readByte(data, position);
                readByte(data, position);
                readByte(data, position);
                scoreTotal = readInt(data, position);
                playerLevel = readByte(data, position);
                for (int i = 0; i < 6; i++) {
                    bonusCounts[i] = readByte(data, position);
                }
                levelsCleared = readShort(data, position);
                mapCursor = readShort(data, position);
                bestStreak = readShort(data, position);
                return ok;
            }
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    /**
     * Reads only the card fields, stopping after the rank; a tag other than 256 or a short record
     * gives false.
     */
    private boolean readSlotHeader(byte[] data, int[] position, int slot) {
        boolean ok = true;
        try {
            if (readInt(data, position) == 256) {
                opponentNames[slot] = readUtf16At(data, position);
                opponentStats[6 * slot] = readShort(data, position);
                opponentStats[6 * slot + 1] = (short) readByte(data, position);
                opponentStats[6 * slot + 2] = (short) readByte(data, position);
                opponentStats[6 * slot + 3] = (short) readByte(data, position);
                opponentStats[6 * slot + 4] = (short) readByte(data, position);
                opponentStats[6 * slot + 5] = (short) readByte(data, position);
                opponentScores[slot] = readInt(data, position);
                opponentRanks[slot] = readByte(data, position);
            } else {
                ok = false;
            }
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    /**
     * Layout: int tag 256, player name, year as a short, month, day, hour, minute and second as
     * bytes, score int, rank byte, six item counts, then levelsCleared, mapCursor and bestStreak
     * as shorts. That is 30 bytes plus 2 per name character.
     */
    private void writeGameState(byte[] data, int[] position) {
        Date date;
        long time = (date = new Date()).getTime() + 0L;
        date.setTime(time);
        Calendar calendar;
        (calendar = Calendar.getInstance()).setTime(date);
        writeInt(256, data, position);
        writeString(getText(1), data, position);
        // Calendar fields 1, 2, 5, 11, 12 and 13 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY,
        // MINUTE and SECOND; MONTH counts from 0, hence the +1.
        writeShort((short) calendar.get(1), data, position);
        writeByte((byte) (calendar.get(2) + 1), data, position);
        writeByte((byte) calendar.get(5), data, position);
        writeByte((byte) calendar.get(11), data, position);
        writeByte((byte) calendar.get(12), data, position);
        writeByte((byte) calendar.get(13), data, position);
        writeInt(scoreTotal, data, position);
        writeByte(playerLevel, data, position);
        for (int i = 0; i < 6; i++) {
            writeByte(bonusCounts[i], data, position);
        }
        writeShort(levelsCleared, data, position);
        writeShort(mapCursor, data, position);
        writeShort(bestStreak, data, position);
    }

    /**
     * Sets the stakes: the player bets constant 35 + level, capped at scoreTotal, keeps the rest
     * in remainingScore, and the opponent's stake is constant level. Example: scoreTotal 300 and a
     * constant of 500 give a stake of 300 and remainingScore 0. maxTime keeps each starting stake
     * for the cap in onDialogResult case 5.
     */
    private void prepareRound() {
        // Seat 0's level is 1, or 7 in mode 2; the score screen names level 1 with the player's
        // name.
        seats[0].level = gameMode == 2 ? 7 : 1;
        seats[0].elapsed = readShortValue(35 + currentLevel);
        if (seats[0].elapsed > scoreTotal) {
            seats[0].elapsed = scoreTotal;
        }
        seats[0].maxTime = seats[0].elapsed;
        seats[1].elapsed = readShortValue(0 + currentLevel);
        seats[1].maxTime = seats[1].elapsed;
        seats[1].level = shiftLevel(currentLevel, true);
        remainingScore = scoreTotal - seats[0].elapsed;
        consecutiveWins = 0;
        dealer = 0;
    }

    /**
     * Clears per-round state; fillPool only resets counts, and poolTiles is rebuilt from them by
     * dealRound.
     */
    private void resetRound() {
        setInteractionMode(0);
        resetSeatAnimations();
        for (int i = 0; i < 2; i++) {
            seats[i].resetRound();
        }
        fillPool();
        discardCount = 0;
        for (int i = 0; i < 2; i++) {
            discardCounts[i] = 0;
        }
        pendingSeat = -1;
        roundScore = 0;
        wallX = 128;
        drawnTile = -1;
        highlightKind = 0;
        highlightSeat = 0;
    }

    private void advanceRound() {
        // Only level 5 of story mode keeps a win streak; an opponent win resets it, a drawn round
        // leaves it.
        if (gameMode == 0 && currentLevel == 5) {
            if (pendingSeat == 0) {
                consecutiveWins++;
                if (bestStreak < consecutiveWins) {
                    bestStreak = consecutiveWins;
                }
            } else if (pendingSeat == 1) {
                consecutiveWins = 0;
            }
        }
        // The player's stake is gone: bank what was held back and finish the level.
        if (seats[0].elapsed <= 0) {
            scoreTotal = remainingScore;
            endLevel();
            return;
        }
        // The opponent's stake is gone: the level is won and the player's remaining stake is
        // banked.
        if (seats[1].elapsed <= 0) {
            scoreTotal = remainingScore + seats[0].elapsed;
            changeState(26);
            return;
        }
        // The dealer keeps the deal only by winning; a drawn round (pendingSeat -1) also passes
        // it.
        if (pendingSeat != dealer) {
            dealer = nextSeatIndex(dealer);
        }
        changeState(11);
    }

    /**
     * Removes the newest discard; the owner's pile entry stays in place and only its count drops.
     * Returns -1 when there is none.
     */
    private int popDiscard() {
        if (discardCount == 0) {
            return -1;
        }
        short tile = discardTiles[discardCount - 1];
        discardCounts[discardOwners[discardCount - 1]]--;
        discardCount--;
        repaintNeeded = true;
        return tile;
    }

    /**
     * Takes the first pool entry of the wanted kind, or returns -1 when the pool holds none.
     */
    private short takeTileFromPool(int wanted) {
        short tile = -1;
        for (int i = 0; i < poolSize; i++) {
            if (poolTiles[i] == wanted) {
                tile = drawPoolTile(i);
                break;
            }
        }
        return tile;
    }

    /**
     * A negative position draws a random entry, a valid position draws that entry. Later entries
     * shift down so the live part stays packed; the result is -1 for an empty pool or a position
     * past the end.
     */
    public final short drawPoolTile(int position) {
        short tile = -1;
        int index;
        if (poolSize > 0 && (index = position < 0 ? Math.abs(random.nextInt()) % poolSize : position) < poolSize) {
            tile = poolTiles[index];
            for (int i = index; i < poolSize - 1; i++) {
                poolTiles[i] = poolTiles[i + 1];
            }
            poolTiles[poolSize - 1] = 0;
            poolSize--;
            return tile;
        }
        return tile;
    }

    /**
     * A story-mode loss still marks the level cleared; a banked score of 0 or less ends the game.
     */
    private void endLevel() {
        if (gameMode == 0) {
            levelsCleared |= 1 << currentLevel;
        }
        if (scoreTotal <= 0) {
            gameOver();
            return;
        }
        changeState(6);
    }

    /**
     * The calledThisTurn flag picks message 3 instead of 4; state 23 then reveals the hand.
     */
    private void declareWin() {
        pendingSeat = activeSeat;
        changeState(23);
        seats[activeSeat].showCallMessage(seats[activeSeat].calledThisTurn ? 3 : 4);
    }

    private void markLevelCleared() {
        if (gameMode == 0) {
            levelsCleared |= 1 << currentLevel;
        }
    }

    /**
     * Maps claim bits to bar slots: 1 to slot 0, 2 to slot 1, 4 to slot 2 and 8 to slot 4; items
     * (slot 5) are off while a discard is offered.
     */
    private void openCallMenu(int flags) {
        clearMenuEnabled();
        if ((flags & 8) != 0) {
            menuEnabled[4] = true;
        }
        if ((flags & 4) != 0) {
            menuEnabled[2] = true;
        }
        if ((flags & 2) != 0) {
            menuEnabled[1] = true;
        }
        if ((flags & 1) != 0) {
            menuEnabled[0] = true;
        }
        menuEnabled[5] = false;
        setInteractionMode(2);
    }

    /**
     * Offers winning (slot 4) unless status bit 2 blocks it, ready (slot 3) and kong-style
     * declarations (slot 2) only before the seat is ready, and items (slot 5) always.
     */
    private void openSelfMenu() {
        clearMenuEnabled();
        if ((seats[activeSeat].statusFlags & 2) == 0 && seats[activeSeat].checkAddTile(0) != 0) {
            menuEnabled[4] = true;
        }
        if (seats[activeSeat].callTurn < 0 && !seats[activeSeat].readyHand) {
            if (seats[activeSeat].checkCanCall()) {
                menuEnabled[3] = true;
            }
            if (seats[activeSeat].findKongs() > 0) {
                menuEnabled[2] = true;
            }
        }
        menuEnabled[5] = true;
        setInteractionMode(1);
    }

    /**
     * One frame of game logic, dispatched on currentState; each state advances its own stateStep
     * and actionCount, and the method returns early while any pop-up is up so the state waits.
     */
    private void updateGame() {
        // The value 4 means images released by openMenu for the current state are reloaded once.
        if (overlayFlags == 4) {
            overlayFlags = 0;
            switch (currentState) {
                case 1:
                case 6:
                    menuBackground = loadImage("/m");
                    break;
                case 17:
                    loadCommonImages();
                    break;
                default:
                    break;
            }
        }
        // Pop-ups block in this order: message sequence, menu, info dialog, timed message, action
        // bar.
        if (messageVisible && messageBox.isDone()) {
            return;
        }
        if (menuVisible) {
            return;
        }
        if (infoBox != null && infoBox.focused && infoBox.isDone()) {
            return;
        }
        if (modalBox != null && modalBox.focused) {
            // A timed message counts its delay down and then closes itself; keyPressed can set the
            // delay to 0.
            if (dialogDelay > 0) {
                dialogDelay--;
                return;
            }
            closeDialog();
            return;
        }
        if (interactionMode != 0) {
            return;
        }
        switch (currentState) {
            // First frame: load data and the pack, then show the splash screens.
            case 0:
                loadGameData();
                changeState(100);
                break;
            case 1:
                // Title screen: the title drops in and bounces; actionCount drives the map arrow.
                actionCount++;
                animateScroll();
                return;
            case 3:
                // New story: the default name from text slot 1 becomes playerName before the
                // intro.
                playerName = getText(1);
                changeState(4);
                return;
            // Intro scroll of text 89, then a 30-frame message with text 90, then the map.
            case 4:
                switch (stateStep) {
                    case 0:
                        showScrollText(getText(89));
                        stateStep = 1;
                        return;
                    case 1:
                        // paintGame moves the step to 2 once no line is visible any more.
                        scrollOffset += scrollStep;
                        return;
                    case 2:
                        clearScrollText();
                        showMessage(getText(90), 30);
                        modalBox.setColor(0, palette[23]);
                        modalBox.setColor(1, palette[25]);
                        modalBox.setColor(2, palette[25]);
                        stateStep = 3;
                        return;
                    case 3:
                        changeState(6);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
            case 7:
                // Step 1 is the slot chooser: frames are not counted there, and keyPressed's
                // confirm moves it on.
                if (stateStep != 1) {
                    actionCount++;
                }
                if (actionCount > saveStepTimes[stateStep]) {
                    actionCount = 0;
                    stateStep++;
                    switch (stateStep) {
                        // The headers of all three slots are read once when the chooser opens; a
                        // slot that fails to read keeps the empty name.
                        case 1:
                            opponentNames = new String[3];
                            opponentStats = new short[18];
                            opponentRanks = new byte[3];
                            opponentScores = new int[3];
                            saveRequested = false;
                            for (int i = 0; i < 3; i++) {
                                opponentNames[i] = "";
                                loadSaveSlot(gameMode, i, false);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Step 3 acts on the chosen slot and then releases the card arrays; a slot that
                // cannot be used goes back to choosing with the cards kept.
                if (stateStep > 2) {
                    if (currentState == 5) {
                        // An empty slot cannot be loaded; the step goes back to choosing.
                        if (opponentNames[selectedSlot] == "") {
                            setStateStep(1);
                            return;
                        }
                        if (!loadSaveSlot(gameMode, selectedSlot, true)) {
                            showMessage(getText(118), 60);
                            modalBox.setFlags(2, 0);
                            setStateStep(1);
                            return;
                        } else {
                            applyPlayerTexts();
                            resetRound();
                            changeState(6);
                        }
                    } else if (!saveProgress(gameMode, selectedSlot)) {
                        showMessage(getText(137), 30);
                        modalBox.setFlags(2, 0);
                        setStateStep(1);
                        return;
                    } else {
                        showMessage(getText(140), 30);
                        modalBox.setFlags(2, 0);
                        // When the save screen came from the ending states 29 or 30 it resumes
                        // there; otherwise it goes to the title or the map.
                        if (returnState != 29 && returnState != 30) {
                            changeState(returnToMenu ? 1 : 6);
                            returnToMenu = false;
                        } else {
                            returnToPreviousState();
                        }
                    }
                    opponentNames = null;
                    opponentStats = null;
                    opponentRanks = null;
                    opponentScores = null;
                    return;
                }
                break;
            case 6:
                // Map: the banner counts down; all other input is handled in keyPressed.
                actionCount++;
                if (bannerTimer > 0) {
                    bannerTimer--;
                    return;
                }
                break;
            case 9:
                // Item view from the map: step 1 waits for keyPressed's right soft key, which
                // bumps the step and leaves for the map.
                if (stateStep != 1) {
                    actionCount++;
                }
                if (actionCount > bonusStepTimes[stateStep]) {
                    actionCount = 0;
                    stateStep++;
                    if (stateStep == 1) {
                        openItems();
                    }
                }
                if (stateStep > 2) {
                    infoBox = noPanel();
                    changeState(6);
                    return;
                }
                break;
            case 10:
                // Sets the stakes for the chosen level and starts dealing.
                prepareRound();
                changeState(11);
                return;
            case 11:
                // Dealing, one step every other frame: step 1 solves both hands, step 2 reveals
                // tiles, step 3 marks both hands, then state 12.
                actionCount++;
                if (actionCount > dealStepTimes[stateStep]) {
                    actionCount = 0;
                    if (stateStep == 1) {
                        // dealRound always returns true, so this runs once.
                        while (!dealRound()) {}
                    }
                    if (stateStep == 2) {
                        actionCount = 0;
                        if (seats[activeSeat].handSize >= 14) {
                            stateStep++;
                        } else if (seats[activeSeat].handSize >= 12) {
                            if (activeSeat == dealer || seats[activeSeat].handSize < 13) {
                                seats[activeSeat].setTileMode(2, seats[activeSeat].handSize, 1);
                                seats[activeSeat].handSize++;
                            }
                            activeSeat = previousSeatIndex(activeSeat);
                        } else {
                            // Below 12 tiles each pass reveals four at once, alternating seats.
                            seats[activeSeat].setTileMode(2, seats[activeSeat].handSize, 4);
                            seats[activeSeat].handSize += 4;
                            activeSeat = previousSeatIndex(activeSeat);
                        }
                    } else {
                        stateStep++;
                    }
                    if (stateStep == 3) {
                        for (int i = 0; i < 2; i++) {
                            seats[i].setHandMode(0);
                        }
                    }
                    if (stateStep > 4) {
                        changeState(12);
                    }
                    return;
                }
                break;
            case 12:
                // Three frames of reveal effects on hands of seats that are not ready, then the
                // dealer's first draw.
                stateStep++;
                switch (stateStep) {
                    case 1:
                        for (int i = 0; i < 2; i++) {
                            if (seats[i].callTurn < 0) {
                                seats[i].setTileMode(2, 0, seats[i].handSize);
                            }
                            seats[i].refreshHand();
                        }
                        return;
                    case 2:
                        for (int i = 0; i < 2; i++) {
                            if (seats[i].callTurn < 0) {
                                seats[i].setTileMode(0, 0, seats[i].handSize);
                            }
                        }
                        return;
                    case 3:
                        changeState(13);
                        break;
                    default:
                        break;
                }
                return;
            case 13:
                // Dealer's opening draw: take a random tile, then slide the wall in.
                switch (stateStep) {
                    case 0:
                        drawnTile = drawPoolTile(-1);
                        stateStep++;
                        return;
                    case 1:
                        // The wall slides left 8 pixels per frame until two tile widths remain on
                        // screen.
                        wallX -= 8;
                        if (wallX <= 128 - tileImages[1].getWidth() / 9 * 2) {
                            wallX = 128 - tileImages[1].getWidth() / 9 * 2;
                            // A win on the opening draw goes straight to the win reveal; otherwise
                            // seat 1 starts its turn in state 39 and a human selects with the
                            // cursor on the new tile.
                            if (tryAutoCall()) {
                                changeState(23);
                                return;
                            }
                            if (seats[dealer].autoPlay) {
                                changeState(39);
                                return;
                            }
                            selectionCursor[0] = 13;
                            changeState(17);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 14:
                // The discard runs over three frames: remove the selected tile, finish the turn,
                // then offer the tile to the other seat.
                switch (stateStep) {
                    case 0:
                        seats[activeSeat].discardSelected();
                        repaintNeeded = true;
                        stateStep++;
                        return;
                    case 1:
                        turnWon = seats[activeSeat].finishTurn();
                        repaintNeeded = true;
                        turnCount++;
                        stateStep++;
                        return;
                    case 2:
                        offerDiscard();
                        // A finished turn goes straight to the claim check; otherwise the marker
                        // plays in state 38, which leads to state 15 because it started from 14.
                        changeState(turnWon ? 15 : 38);
                        break;
                    default:
                        break;
                }
                return;
            case 15:
                // Waits here until resolveSeatTurn settles the claim.
                resolveSeatTurn();
                return;
            case 16:
                // Draw for the active seat: take a tile into slot 13, reveal it, then choose who
                // acts next.
                stateStep++;
                switch (stateStep) {
                    case 1:
                        seats[activeSeat].calledThisTurn = false;
                        // Thirty turns per seat end the round as a draw.
                        if (seats[activeSeat].turnCount >= 30) {
                            showNoMoreTiles();
                            changeState(99);
                        } else {
                            seats[activeSeat].discardIndex = -1;
                            short tile = -1;
                            if (seats[activeSeat].waitCount > 0) {
                                // Status bit 4 (set by item 5) applies on any turn and bit 8 (set
                                // by item 1) only on the seat's 30th turn; a bit is spent only if
                                // a waiting tile was actually found.
                                boolean kongBonus = (seats[activeSeat].statusFlags & 4) != 0;
                                boolean lastBonus = (seats[activeSeat].statusFlags & 8) != 0 && seats[activeSeat].turnCount == 29;
                                if (kongBonus || lastBonus) {
                                    // an active item lets this draw come from the waiting tiles
                                    int start = randomInt(seats[activeSeat].waitCount);
                                    // The search starts at a random wait tile and wraps: with 3
                                    // waits and start 2 it tries waits 2, 0 and 1.
                                    for (int i = 0; i < seats[activeSeat].waitCount && tile == -1; i++) {
                                        tile = takeTileFromPool(
                                                seats[activeSeat].waitTiles[(i + start) % seats[activeSeat].waitCount]);
                                    }
                                    if (tile != -1) {
                                        if (kongBonus) {
                                            seats[activeSeat].statusFlags &= ~4;
                                            seats[activeSeat].activeItems[5] = 0;
                                        }
                                        if (lastBonus) {
                                            seats[activeSeat].statusFlags &= ~8;
                                            seats[activeSeat].activeItems[1] = 0;
                                        }
                                    }
                                }
                            }
                            short drawn = tile == -1 ? drawPoolTile(-1) : tile;
                            drawCount++;
                            // An empty pool ends the round as a draw.
                            if (drawn == -1) {
                                showNoMoreTiles();
                                changeState(99);
                            } else {
                                // The new tile always goes in slot 13.
                                seats[activeSeat].hand[13] = drawn;
                                seats[activeSeat].handSize = 14;
                                seats[activeSeat].setTileMode(2, 13, 1);
                            }
                        }
                        return;
                    case 2:
                        seats[activeSeat].setTileMode(0, 13, 1);
                        return;
                    case 3: {
                        // Seat 1 continues in state 39 and a human in state 17, unless the draw
                        // completes a win.
                        int nextState = seats[activeSeat].autoPlay ? 39 : 17;
                        if (tryAutoCall()) {
                            nextState = 23;
                        }
                        if (nextState == 17) {
                            selectionCursor[0] = 13;
                        }
                        changeState(nextState);
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 17:
                // With seat 0 ready and option bit 1 on, slot 13 is discarded after 15 frames;
                // otherwise state 17 is driven by keys.
                if (seats[0].callTurn >= 0 && (optionFlags & 1) != 0) {
                    actionCount++;
                    if (actionCount >= 15) {
                        changeState(14);
                        seats[activeSeat].discardIndex = 13;
                    }
                    return;
                }
                break;
            case 18:
                // Seat 1 picks its discard; if that made it ready, the marker plays first and
                // state 37 continues to the discard.
                seats[activeSeat].chooseDiscard();
                if (seats[activeSeat].readyHand) {
                    readyReturn = 1;
                    changeState(37);
                    return;
                }
                changeState(14);
                return;
            case 20:
                // The other seat claims the discard: step 1 shows it in slot 13, step 2 decides,
                // step 3 routes.
                stateStep++;
                switch (stateStep) {
                    case 1:
                        seats[activeOpponent].hand[13] = discardTiles[discardCount - 1];
                        return;
                    case 2:
                        // Results 0 and 3 take the discard now, leaving 14 or 13 tiles; result 1
                        // leaves it for state 22, where confirming pops it.
                        claimResult = seats[activeOpponent].decideCall();
                        if (claimResult == 0 || claimResult == 3) {
                            popDiscard();
                            seats[activeOpponent].handSize = claimResult == 0 ? 14 : 13;
                        }
                        if (claimResult != 1) {
                            seats[activeOpponent].selectCallKind();
                            return;
                        }
                        break;
                    case 3:
                        // 0 goes on to discard, 1 to choosing a run, 2 and 3 to a draw, 4 to a
                        // win.
                        switch (claimResult) {
                            case 0:
                                activeSeat = activeOpponent;
                                if (seats[activeSeat].autoPlay) {
                                    changeState(39);
                                    return;
                                }
                                selectionCursor[0] = 13;
                                changeState(17);
                                return;
                            case 1:
                                activeSeat = activeOpponent;
                                changeState(22);
                                return;
                            case 2:
                            case 3:
                                activeSeat = activeOpponent;
                                changeState(16);
                                return;
                            case 4:
                                changeState(23);
                                return;
                            default:
                                return;
                        }
                    default:
                        break;
                }
                return;
            case 23:
                // The check before counting means step 3 completes before the reveal hands over to
                // scoring.
                if (stateStep > 3) {
                    seats[pendingSeat].handSize = 14;
                    changeState(24);
                }
                actionCount++;
                if (actionCount > callStepTimes[stateStep]) {
                    actionCount = 0;
                    stateStep++;
                    switch (stateStep) {
                        case 1:
                            // A win on a claimed discard marks the tiles at step 1 and takes the
                            // discard at step 2.
                            if (pendingSeat != activeSeat) {
                                seats[pendingSeat].setHandMode(1);
                                return;
                            }
                            // Self-drawn win: actionCount jumps to the threshold, so step 2
                            // follows on the next frame.
                            seats[pendingSeat].handSize = 14;
                            actionCount = callStepTimes[stateStep];
                            return;
                        case 2:
                            if (pendingSeat != activeSeat) {
                                popDiscard();
                            }
                            seats[pendingSeat].setHandMode(1);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 24: {
                if (stateStep > 4) {
                    changeState(25);
                }
                // Step 3 never counts frames; only a key moves it on.
                if (stateStep != 3) {
                    actionCount++;
                }
                // Outside step 2 each step waits for its threshold; step 2 waits only once
                // yakuWait is 1, which a key sets, and otherwise lists a line every frame.
                if (actionCount <= yakuStepTimes[stateStep] && (stateStep != 2 || yakuWait == 1)) {
                    break;
                }
                boolean searching = true;
                actionCount = 0;
                stateStep++;
                switch (stateStep) {
                    case 1:
                        // Opens the full-screen scoring list for the winner.
                        seats[pendingSeat].tryAutoCall();
                        infoBox = createInfoBox(infoBox, 0, 2, 0, 0, 128, 128);
                        infoBox.setFlags(0, 9);
                        infoBox.setStyle(0, 8);
                        infoBox.setLineSpacing(1);
                        yakuWait = yakuStepTimes[2];
                        yakuIndex = 0;
                        limitHand = false;
                        roundScore = 0;
                        return;
                    case 2:
                        infoBox.setFocused(true);
                        // list one scoring element per step
                        while (yakuIndex < 42 && searching) {
                            if (seats[pendingSeat].scores[yakuIndex] != 0) {
                                // Elements below scoreThresholds[1] make a limit hand: their scores are
                                // not shown, and listing stops after that group.
                                if (yakuIndex < Scrollable.scoreThresholds[1]) {
                                    limitHand = true;
                                }
                                String line = getText(149 + yakuIndex);
                                if (!limitHand) {
                                    String withTab = new StringBuffer().append(line).append('\t').toString();
                                    String withScore = new StringBuffer().append(withTab)
                                            .append(Integer.toString(seats[pendingSeat].scores[yakuIndex])).toString();
                                    line = new StringBuffer().append(withScore).append(getText(108)).toString();
                                }
                                // Undoing the increment keeps the state on step 2, so each listed
                                // element takes its own pass.
                                stateStep--;
                                infoBox.appendAndScroll(line);
                                roundScore += seats[pendingSeat].scores[yakuIndex];
                                searching = false;
                            }
                            yakuIndex++;
                            if (limitHand && yakuIndex >= Scrollable.scoreThresholds[1]) {
                                yakuIndex = 42;
                            }
                        }
                        // After the last element a summary line is added: text 148 for a limit
                        // hand, text 120 at or above constant 8, otherwise text 145 with
                        // roundScore.
                        if (yakuIndex == 42 && searching) {
                            String line;
                            if (limitHand) {
                                line = getText(148);
                            } else if (roundScore >= readShortValue(8)) {
                                line = getText(120);
                            } else {
                                line = new StringBuffer().append(getText(145)).append('\t').append(Integer.toString(roundScore))
                                        .append(getText(108)).toString();
                            }
                            infoBox.addText("");
                            infoBox.appendAndScroll(line);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 25:
                // Score screen: step 2 computes the transfer, step 3 applies it, then
                // advanceRound.
                introFrames++;
                if (stateStep > 4) {
                    advanceRound();
                }
                actionCount++;
                if (actionCount > scoreStepTimes[stateStep]) {
                    actionCount = 0;
                    stateStep++;
                    switch (stateStep) {
                        case 2: {
                            // Points are constant 62 for a limit hand, 61 at or above constant 8,
                            // otherwise 53 + roundScore, so roundScore 3 reads constant 56. They
                            // are cut to the loser's stake, and the loser gets the negative.
                            if (limitHand) {
                                seats[pendingSeat].tilesDrawn = readShortValue(62);
                            } else if (roundScore >= readShortValue(8)) {
                                seats[pendingSeat].tilesDrawn = readShortValue(61);
                            } else {
                                seats[pendingSeat].tilesDrawn = readShortValue(53 + roundScore);
                            }
                            if (seats[pendingSeat].tilesDrawn > seats[1 - pendingSeat].elapsed) {
                                seats[pendingSeat].tilesDrawn = seats[1 - pendingSeat].elapsed;
                            }
                            seats[1 - pendingSeat].tilesDrawn = -seats[pendingSeat].tilesDrawn;
                            return;
                        }
                        case 3: {
                            int seat = pendingSeat;
                            // Two calls of nextSeatIndex visit both seats, applying each seat's
                            // delta.
                            for (int i = 0; i < 2; i++) {
                                seat = nextSeatIndex(seat);
                                seats[seat].elapsed += seats[seat].tilesDrawn;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 26:
                // Level won: mark it cleared, award items, then go to the ending, a rank-up or the
                // map.
                stateStep++;
                switch (stateStep) {
                    case 1:
                        markLevelCleared();
                        return;
                    case 2:
                        // Items at 127 or already at 9 are left alone.
                        if (bonusCounts[currentLevel] != 127 && bonusCounts[currentLevel] < 9) {
                            short low = readShortValue(12);
                            // randomInt(high - low) + low yields low to high - 1, with low from
                            // constant 12 and high from constant 11; the new count is capped at 9.
                            int gained = randomInt(readShortValue(11) - low) + low;
                            if (bonusCounts[currentLevel] + gained > 9) {
                                gained = 9 - bonusCounts[currentLevel];
                            }
                            bonusCounts[currentLevel] += gained;
                            setText(3, getText(61 + currentLevel));
                            String text;
                            if (gained != 0) {
                                String prefix = getText(111);
                                String withCount = new StringBuffer().append(prefix).append(gained).toString();
                                text = new StringBuffer().append(withCount).append(getText(112)).toString();
                            } else {
                                text = getText(134);
                            }
                            if (modalBox == null) {
                                showMessage(text, 90);
                            }
                        }
                        return;
                    case 3:
                        // Winning level 5 of story mode leads to the ending.
                        if (gameMode == 0 && currentLevel == 5) {
                            changeState(28);
                            return;
                        }
                        if (canAdvanceLevel()) {
                            changeState(27);
                            return;
                        }
                        changeState(6);
                        break;
                    default:
                        break;
                }
                return;
            case 27:
                // Rank-up: step 1 raises the rank and shows text 70; step 3 loops back while more
                // ranks are earned, so several can be gained in a row.
                stateStep++;
                switch (stateStep) {
                    case 1:
                        playerLevel++;
                        setText(2, getText(33 + playerLevel));
                        showMessage(getText(70), 90);
                        return;
                    case 2:
                        return;
                    case 3:
                        if (canAdvanceLevel()) {
                            stateStep = 0;
                            return;
                        }
                        changeState(6);
                        break;
                    default:
                        break;
                }
                return;
            case 28:
                // Story ending: runs once, sets optionBits bit 2 to unlock title item 1 and moves
                // mapCursor to point 0.
                if (actionCount == 0) {
                    mapCursor = 0;
                    if ((optionBits & 2) == 0) {
                        optionBits |= 2;
                    }
                    if (!hasLongStreak()) {
                        saveOptions();
                    }
                }
                actionCount++;
                changeState(40);
                return;
            case 29:
                // Entering state 7 stores 29 and step 2 as the return point, so after saving
                // returnToPreviousState resumes here and the next frame reaches step 3.
                stateStep++;
                switch (stateStep) {
                    case 1:
                        startMessageSequence(0);
                        return;
                    case 2:
                        gameMode = 1;
                        changeState(7);
                        return;
                    case 3:
                        if (saveRequested) {
                            confirmSkipSave();
                            return;
                        }
                        break;
                    case 4:
                        changeState(hasLongStreak() ? 30 : 1);
                        break;
                    default:
                        break;
                }
                return;
            case 30:
                // Unlocks title item 2 and switches to mode 2 with rank 19, name text 22 and
                // unlimited items (127).
                stateStep++;
                switch (stateStep) {
                    case 1:
                        optionBits |= 4;
                        saveOptions();
                        startMessageSequence(1);
                        return;
                    case 2:
                        gameMode = 2;
                        playerLevel = 19;
                        setText(1, getText(22));
                        mapCursor = 5;
                        for (int i = 0; i < 6; i++) {
                            bonusCounts[i] = 127;
                        }
                        changeState(7);
                        return;
                    case 3:
                        if (saveRequested) {
                            confirmSkipSave();
                            return;
                        }
                        break;
                    case 4:
                        changeState(1);
                        break;
                    default:
                        break;
                }
                return;
            case 31:
                // Item use during play: step 1 blinks the cursor for four frames, step 2 checks
                // canUseItem and either uses it (32) or shows text 95 and returns to choosing.
                switch (stateStep) {
                    case 1:
                        cursorBlink = (actionCount & 1) != 0;
                        actionCount++;
                        if (actionCount >= 4) {
                            stateStep = 2;
                            return;
                        }
                        return;
                    case 2:
                        if (canUseItem()) {
                            infoBox = noPanel();
                            changeState(32);
                            return;
                        }
                        showMessage(getText(95), 60);
                        stateStep = 0;
                        return;
                    default:
                        actionCount = 0;
                        cursorBlink = true;
                        return;
                }
            case 32:
                // Announces the item with a 45-frame message, then applies it.
                stateStep++;
                switch (stateStep) {
                    case 1:
                        return;
                    case 2:
                        repaintNeeded = true;
                        return;
                    case 3: {
                        String text;
                        if (activeSeat == 0) {
                            text = new StringBuffer().append(getText(1)).append(getText(146)).append(getText(61 + itemCursor))
                                    .toString();
                        } else {
                            text = new StringBuffer().append(getText(17 + currentLevel)).append(getText(146))
                                    .append(getText(61 + opponentItem)).toString();
                        }
                        showMessage(text, 45);
                        return;
                    }
                    case 4:
                        repaintNeeded = true;
                        // Seat 1 uses the item picked in state 39, the human the one under the
                        // grid cursor.
                        applyItem(activeSeat, activeSeat == 1 ? opponentItem : itemCursor);
                        break;
                    default:
                        break;
                }
                return;
            case 34:
                // Player's new-hand item: step 0 generates three hands, step 1 lets keyPressed
                // choose, step 2 installs the choice.
                switch (stateStep) {
                    case 0:
                        prepareHandChoices(3);
                        gridCursor = 0;
                        stateStep++;
                        return;
                    case 2:
                        try {
                            loadSavedHand(gridCursor, 3);
                            repaintNeeded = true;
                        } catch (Exception e) {}
                        selectionCursor[0] = 13;
                        changeState(17);
                        break;
                    default:
                        break;
                }
                return;
            case 35:
                // Seat 1's tile exchange: step 1 picks the slot and the first candidate kind still
                // in the pool, or the slot's own kind when none is.
                stateStep++;
                switch (stateStep) {
                    case 1:
                        sliceIndex = (short) seats[activeSeat].chooseRandomCandidate();
                        candidateTile = -1;
                        for (int i = 0; i < seats[activeSeat].candidateCount; i++) {
                            if (poolContains(seats[activeSeat].discardCandidates[i])) {
                                candidateTile = (short) seats[activeSeat].discardCandidates[i];
                                break;
                            }
                        }
                        if (candidateTile == -1) {
                            candidateTile = seats[activeSeat].hand[sliceIndex];
                        }
                        break;
                    case 2:
                        savedTileState = seats[activeSeat].tileModes[sliceIndex];
                        seats[activeSeat].setTileMode(2, sliceIndex, 1);
                        break;
                    case 3:
                        // The old tile goes back to the pool before its replacement is taken, so
                        // asking for the same kind returns it.
                        addPoolTile(seats[activeSeat].hand[sliceIndex]);
                        seats[activeSeat].hand[sliceIndex] = takeTileFromPool(candidateTile);
                        break;
                    case 4:
                        seats[activeSeat].setTileMode(savedTileState, sliceIndex, 1);
                        changeState(18);
                        break;
                    default:
                        break;
                }
                if (stateStep > 4) {
                    changeState(18);
                    return;
                }
                break;
            case 36:
                // Seat 1's new-hand item: one generated hand replaces its tiles, with the tile
                // state saved and restored around it.
                stateStep++;
                switch (stateStep) {
                    case 1:
                        savedTileState = seats[activeSeat].tileModes[0];
                        seats[activeSeat].setHandMode(2);
                        break;
                    case 2:
                        prepareHandChoices(1);
                        loadSavedHand(0, 1);
                        break;
                    case 3:
                        seats[activeSeat].setHandMode(savedTileState);
                        repaintNeeded = true;
                        changeState(18);
                        break;
                    default:
                        break;
                }
                if (stateStep > 3) {
                    changeState(18);
                    return;
                }
                break;
            case 37:
                // After the ready marker: back to selection (readyReturn 0) or on to the discard
                // (1).
                if (readyReturn == 0) {
                    changeState(17);
                    return;
                }
                changeState(14);
                return;
            case 38:
                // A marker started from the discard state leads to the claim check; any other
                // origin is a ready-hand win.
                repaintNeeded = true;
                if (returnState == 14) {
                    changeState(15);
                    return;
                }
                declareWin();
                return;
            case 39: {
                // Start of seat 1's turn: chooseItem picks an item to use, or a negative value
                // to go straight to the discard choice.
                boolean canWin = seats[activeSeat].checkCanCall();
                opponentItem = seats[activeSeat].chooseItem(canWin);
                changeState(opponentItem >= 0 ? 32 : 18);
                return;
            }
            case 40:
                // Ending scroll of text 31, then state 29.
                switch (stateStep) {
                    case 0:
                        showScrollText(getText(31));
                        stateStep = 1;
                        return;
                    case 1:
                        scrollOffset += scrollStep;
                        return;
                    case 2:
                        clearScrollText();
                        changeState(29);
                        break;
                    default:
                        break;
                }
                return;
            case 41: {
                // After a failed quick save: dialog 7 asks whether to quit anyway, and the state
                // saved before the attempt is restored.
                infoBox = createInfoBox(infoBox, 7, 0, 4, 22, 120, 84);
                infoBox.setStyle(0, 4);
                infoBox.addText(getText(133));
                String yes = getText(101);
                infoBox.resizeLines(yes, yes);
                String no = getText(94);
                infoBox.resizeLines(no, no);
                infoBox.setStyle(1, 0);
                infoBox.setFocused(true);
                returnToPreviousState();
                return;
            }
            case 99:
                // Wall exhausted: after text 124 the player pays constant 34 from the stake;
                // pendingSeat is still -1, so the deal passes.
                stateStep++;
                switch (stateStep) {
                    case 1:
                        return;
                    case 2:
                        showMessage(getText(124), 45);
                        return;
                    case 3:
                        seats[0].elapsed -= readShortValue(34);
                        advanceRound();
                        break;
                    default:
                        break;
                }
                return;
            case 100:
                // Splash images "/l0" then "/l1", each for introDurations frames; a key jumps
                // actionCount to the end.
                if (actionCount == 0) {
                    try {
                        levelImage = loadImage(new StringBuffer().append("/l").append(splashIndex).toString());
                    } catch (Exception e) {}
                }
                actionCount++;
                if (actionCount >= introDurations[splashIndex]) {
                    splashIndex++;
                    actionCount = 0;
                    if (splashIndex >= 2) {
                        changeState(1);
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the answer of the choice dialog whose id was given to createInfoBox; options are
     * numbered in the order their lines were added.
     */
    public final void onDialogResult(TextPanel panel) {
        dialogKind = panel.slot;
        dialogOption = panel.selectedParagraph;
        dialogOptionCount = panel.paragraphCount;
        switch (dialogKind) {
            case 1:
                // Dialog 1 has its resume line only when the quick save is from mode 0, so options
                // are counted from the end: the last starts story mode at the load screen, the
                // next-to-last at the intro (state 3), the third from last resumes.
                if (dialogOption == dialogOptionCount - 1) {
                    newGame(0);
                    changeState(5);
                    return;
                }
                if (dialogOption == dialogOptionCount - 2) {
                    newGame(0);
                    changeState(3);
                    return;
                }
                if (dialogOption == dialogOptionCount - 3) {
                    continueSavedGame();
                }
                break;
            case 2:
                switch (dialogOption) {
                    // Option 1, or the value 28672, sends the save screen back to choosing; any
                    // other answer lets the save go ahead.
                    case 1:
                    case 28672:
                        setStateStep(1);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                // In mode 1 a readShortValue(10) percent chance replaces the chosen level with
                // level 5, and dialog 6 lets the player pick between the planned opponent and text
                // 22.
                if (dialogOption == 0) {
                    int level = mapCursor - 0;
                    currentLevel = level;
                    if (gameMode == 1) {
                        level = randomInt(100) < readShortValue(10) ? 5 : level;
                    }
                    if (level == currentLevel) {
                        enterLevel(level);
                        return;
                    }
                    infoBox = createInfoBox(infoBox, 6, 0, 4, -3, 120, 134);
                    infoBox.setStyle(0, 12);
                    setText(0, getText(17 + currentLevel));
                    infoBox.addText(getText(109));
                    String planned = getText(17 + currentLevel);
                    infoBox.resizeLines(planned, planned);
                    String challenger = getText(22);
                    infoBox.resizeLines(challenger, challenger);
                    infoBox.setStyle(1, 0);
                    infoBox.setFocused(true);
                    return;
                }
                break;
            case 5:
                if (dialogOption == 0) {
                    // Leaving the round: the player's stake is capped at its starting value before
                    // being banked.
                    if (seats[0].elapsed > seats[0].maxTime) {
                        seats[0].elapsed = seats[0].maxTime;
                    }
                    scoreTotal = remainingScore + seats[0].elapsed;
                    changeState(6);
                    return;
                }
                repaintNeeded = true;
                return;
            case 6:
                // Option 0 keeps the planned level, anything else plays level 5.
                enterLevel(dialogOption == 0 ? currentLevel : 5);
                return;
            case 7:
                switch (dialogOption) {
                    case 0:
                        requestQuit();
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                // Save and quit: a failed quick save stores the current state and shows state 41's
                // question.
                if (dialogOption == 0) {
                    if (!saveQuickSave()) {
                        storeState();
                        changeState(41);
                        repaintNeeded = true;
                        return;
                    }
                    requestQuit();
                    return;
                }
                repaintNeeded = true;
                return;
            case 9:
                // Resume or restart the mode the quick save belongs to.
                switch (dialogOption) {
                    case 0:
                        gameMode = hasSave;
                        continueSavedGame();
                        return;
                    case 1:
                        newGame(hasSave);
                        changeState(5);
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                switch (dialogOption) {
                    case 0:
                        stateStep = 1;
                        break;
                    default:
                        break;
                }
                return;
            case 11:
                // Leaving the map: option 0 saves first and then goes to the title, option 1 goes
                // to the title directly.
                switch (dialogOption) {
                    case 0:
                        returnToMenu = true;
                        changeState(7);
                        return;
                    case 1:
                        changeState(1);
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Marks the other seat as pending (callLevel -1) with the newest discard as its target; seat 1
     * decides at once through computeCallLevel, while a human seat is asked later by resolveSeatTurn.
     */
    private void offerDiscard() {
        seatOrder[0] = activeSeat;
        for (int i = 1; i < 2; i++) {
            seatOrder[i] = nextSeatIndex(seatOrder[i - 1]);
            seats[seatOrder[i]].callLevel = -1;
            seats[seatOrder[i]].evaluateWinTile(discardTiles[discardCount - 1]);
            if (i >= 2) {
                seats[seatOrder[i]].resultFlags &= ~1;
            }
        }
        seatIndex = 1;
        for (int i = 1; i < 2; i++) {
            if (seats[seatOrder[i]].autoPlay) {
                seats[seatOrder[i]].computeCallLevel();
            }
        }
    }

    /**
     * Speed grows by 2 per frame up to 24; at the rest line the title bounces with half the speed
     * reversed, and when halving yields 0 the title has settled.
     */
    private void animateScroll() {
        scrollSpeed += 2;
        if (scrollSpeed > 24) {
            scrollSpeed = 24;
        }
        titleOffsetY += scrollSpeed;
        if (titleOffsetY > 128 - titleImage.getHeight() - 10) {
            titleOffsetY = 128 - titleImage.getHeight() - 10;
            scrollSpeed = -scrollSpeed / 2;
            if (scrollSpeed == 0) {
                scrollDone = true;
            }
        }
    }

    /**
     * Appends without a bound check; the pool array holds 136 entries.
     */
    public final boolean addPoolTile(short tile) {
        poolTiles[poolSize++] = tile;
        return true;
    }

    /**
     * Reads in the order saveQuickSave writes: mode, progress block, win streak, dealer,
     * remainingScore, level, then elapsed, maxTime and level for each seat.
     */
    private boolean loadQuickSave() {
        boolean ok = true;
        RecordStore store = null;
        byte[] data = null;
        try {
            data = (store = RecordStore.openRecordStore("quicksave", true)).getRecord(1);
        } catch (Exception e) {
            ok = false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
        }
        if (ok) {
            int[] position = new int[1];
            position[0] = 0;
            gameMode = readInt(data, position);
            readGameState(data, position);
            consecutiveWins = readShort(data, position);
            dealer = readInt(data, position);
            remainingScore = readInt(data, position);
            currentLevel = readInt(data, position);
            for (int i = 0; i < 2; i++) {
                seats[i].elapsed = readInt(data, position);
                seats[i].maxTime = readInt(data, position);
                seats[i].level = readInt(data, position);
            }
            return ok;
        }
        return ok;
    }

    /**
     * The record is 72 bytes plus 2 per name character, so the 200-byte buffer fits names up to 64
     * characters.
     */
    private boolean saveQuickSave() {
        byte[] data = new byte[200];
        int[] position = new int[1];
        position[0] = 0;
        writeInt(gameMode, data, position);
        writeGameState(data, position);
        writeShort(consecutiveWins, data, position);
        writeInt(dealer, data, position);
        writeInt(remainingScore, data, position);
        writeInt(currentLevel, data, position);
        for (int i = 0; i < 2; i++) {
            writeInt(seats[i].elapsed, data, position);
            writeInt(seats[i].maxTime, data, position);
            writeInt(seats[i].level, data, position);
        }
        boolean ok = true;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("quicksave", true);
        } catch (Exception e) {
            ok = false;
        }
        if (ok) {
            try {
                // Record 1 must exist before setRecord; an empty record is added when reading its
                // size fails.
                store.getRecordSize(1);
            } catch (Exception e) {
                try {
                    store.addRecord(null, 0, 0);
                } catch (Exception e2) {
                    ok = false;
                }
            }
        }
        if (ok) {
            try {
                store.setRecord(1, data, 0, position[0]);
            } catch (Exception e) {
                ok = false;
            }
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
        }
        return ok;
    }

    /**
     * run() ends its loop on the next check and then calls notifyDestroyed; options are saved
     * first.
     */
    private void requestQuit() {
        quitRequested = true;
        saveOptions();
    }

    /**
     * bound must be positive; the result lies in 0 to bound - 1.
     */
    public final int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    private static byte readByte(byte[] data, int[] position) {
        return data[position[0]++];
    }

    /**
     * Big-endian: bytes 00 00 01 00 give 256, the tag used in saves.
     */
    private static int readInt32(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                | data[offset + 3] & 0xff;
    }

    /**
     * position is a one-element cursor that each read advances by the bytes it consumed.
     */
    private static int readInt(byte[] data, int[] position) {
        int value = readInt32(data, position[0]);
        position[0] += 4;
        return value;
    }

    private static short readShort16(byte[] data, int offset) {
        return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }

    private static short readShort(byte[] data, int[] position) {
        short value = readShort16(data, position[0]);
        position[0] += 2;
        return value;
    }

    // length-prefixed little-endian UTF-16
    private static String readUtf16(byte[] data, int offset) {
        // The length prefix is big-endian and each character low byte first: 00 02 41 00 42 00
        // reads as "AB". A length of 0 or less gives an empty string.
        String text = "";
        short length;
        if ((length = readShort16(data, offset)) > 0) {
            char[] chars = new char[length];
            for (int i = 0; i < length; i++) {
                chars[i] = (char) (data[offset + 2 + i * 2] & 0xff | (data[offset + 3 + i * 2] & 0xff) << 8);
            }
            return String.valueOf(chars);
        }
        return text;
    }

    private static String readUtf16At(byte[] data, int[] position) {
        String text = readUtf16(data, position[0]);
        // Advances past the prefix and the characters, 2 + 2 * length bytes.
        position[0] += (text.length() + 1) * 2;
        return text;
    }

    /**
     * Installs choice index in the active seat and subtracts its tiles from tileCounts, which
     * prepareHandChoices left as pool plus old hand, so every old tile not reused goes back into
     * the rebuilt pool. The scratch choices are released afterwards.
     */
    private void loadSavedHand(int index, int count) {
        seats[activeSeat].patternId = savedPatterns[index];
        seats[activeSeat].isSpecial = Player.isSpecialType(savedPatterns[index]);
        for (int i = 0; i < 14; i++) {
            seats[activeSeat].savedHand[i] = (short) savedHands[index][i];
            tileCounts[savedHands[index][i]]--;
        }
        for (int i = 0; i < 5; i++) {
            seats[activeSeat].groupTiles[i] = (short) savedMeldTypes[index][i];
            seats[activeSeat].groupKind[i] = (short) savedMeldKinds[index][i];
        }
        rebuildPool();
        seats[activeSeat].swapCount = 0;
        seats[activeSeat].dealHand();
        seats[activeSeat].refreshHand();
        seats[activeSeat].evaluateGroups(14, true);
        solverSeat = null;
        for (int i = 0; i < count; i++) {
            savedHands[i] = null;
            savedMeldTypes[i] = null;
            savedMeldKinds[i] = null;
        }
        savedHands = null;
        savedPatterns = null;
        savedMeldTypes = null;
        savedMeldKinds = null;
    }

    private void hideMessageBox() {
        messageVisible = false;
        messageBox = null;
    }

    /**
     * Frees the tile sheets and icons; loadCommonImages brings them back at level start.
     */
    private void releaseTileImages() {
        if (tileImages != null) {
            for (int i = 0; i < 3; i++) {
                tileImages[i] = null;
            }
            tileImages = null;
        }
        itemImage = null;
        markerImage = null;
    }

    /**
     * Used to drop a panel reference.
     */
    private static TextPanel noPanel() {
        return null;
    }

    private void clearScrollText() {
        pageText = null;
        lineStarts = null;
        lineLengths = null;
    }

    // %n% inserts text n, %% inserts a percent sign
    private String formatPlaceholders(String text) {
        // Example: "%1% won %%" with text 1 set to X gives "X won %". Inserted texts are expanded
        // again through getText, and a non-number between two % signs throws
        // NumberFormatException.
        String result = "";
        int length = text.length();
        int start = 0;
        int open = 0;
        while (start < length && open >= 0) {
            if ((open = text.indexOf('%', start)) >= 0) {
                result = new StringBuffer().append(result).append(text.substring(start, open)).toString();
                int close;
                if ((close = text.indexOf('%', open + 1)) < 0) {
                    open = -1;
                    continue;
                }
                if (close == open + 1) {
                    result = new StringBuffer().append(result).append("%").toString();
                    start = close + 1;
                    continue;
                }
                result = new StringBuffer().append(result).append(getText(Integer.parseInt(text.substring(open + 1, close))))
                        .toString();
                start = close + 1;
            }
        }
        if (start < length) {
            result = new StringBuffer().append(result).append(text.substring(start, length)).toString();
        }
        return result;
    }

    /**
     * Four of each of the 34 kinds, 136 tiles; poolTiles is filled from these counts later.
     */
    private void fillPool() {
        for (int tile = 1; tile <= 34; tile++) {
            tileCounts[tile] = 4;
        }
        poolSize = 136;
    }

    private void clearMenuEnabled() {
        for (int i = 0; i < 6; i++) {
            menuEnabled[i] = false;
        }
    }

    /**
     * Restores without changeState, so no exit or entry actions run; only the map background is
     * reloaded when needed.
     */
    private void returnToPreviousState() {
        currentState = returnState;
        stateStep = returnStep;
        actionCount = returnCounter;
        if ((currentState == 1 || currentState == 6) && menuBackground == null) {
            menuBackground = loadImage("/m");
        }
    }

    /**
     * Slot n is record n + 1; missing earlier records are added empty so setRecord finds its id.
     */
    private boolean saveProgress(int mode, int slot) {
        byte[] data = new byte[200];
        int[] position = new int[1];
        position[0] = 0;
        writeGameState(data, position);
        boolean ok = true;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordStoreNames[mode], true);
        } catch (Exception e) {
            ok = false;
        }
        for (int record = 1; record <= slot + 1 && ok; record++) {
            try {
                store.getRecordSize(record);
            } catch (Exception e) {
                try {
                    store.addRecord(null, 0, 0);
                } catch (Exception e2) {
                    ok = false;
                }
            }
        }
        if (ok) {
            try {
                store.setRecord(slot + 1, data, 0, position[0]);
            } catch (Exception e) {
                ok = false;
            }
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
        }
        return ok;
    }

    /**
     * Snapshot used by the save, load and options screens and by the failed quick save.
     */
    private void storeState() {
        returnState = currentState;
        returnStep = stateStep;
        returnCounter = actionCount;
    }

    /**
     * Writes three shorts to record 1, adding the record when setRecord fails on a first run.
     */
    private boolean saveOptions() {
        byte[] data = new byte[50];
        boolean ok = true;
        RecordStore store = null;
        int[] position = new int[1];
        position[0] = 0;
        writeShort(optionBits, data, position);
        writeShort(optionLevel, data, position);
        writeShort(optionFlags, data, position);
        try {
            store = RecordStore.openRecordStore("option", true);
        } catch (Exception e) {
            ok = false;
        }
        if (ok) {
            try {
                try {
                    store.setRecord(1, data, 0, position[0]);
                } catch (Exception e) {
                    store.addRecord(data, 0, position[0]);
                }
            } catch (Exception e) {
                ok = false;
            }
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
        }
        return ok;
    }

    /**
     * The cursor starts on slot 5 if enabled, then moves to the highest enabled of slots 4 to 0;
     * win and items enabled put it on 4. Closing the bar asks for a full redraw to erase it.
     */
    private void setInteractionMode(int interactionMode) {
        this.interactionMode = interactionMode;
        menuCursor = menuEnabled[5] ? 5 : -1;
        if (this.interactionMode != 0) {
            for (int i = 4; i >= 0; i--) {
                if (menuEnabled[i]) {
                    menuCursor = i;
                    return;
                }
            }
            return;
        }
        repaintNeeded = true;
    }

    /**
     * Text slot 1 holds the player's name and slot 2 the rank text 33 + playerLevel.
     */
    private void applyPlayerTexts() {
        setText(1, playerName);
        setText(2, getText(33 + playerLevel));
    }

    /**
     * Flags 0 hide an item; indexes outside the open menu are ignored.
     */
    private void setMenuFlag(int index, int flags) {
        if (menuKind >= 0 && index < menuLayout[menuKind * 2 + 1]) {
            menuFlags[index] = flags;
        }
    }

    /**
     * index must be below the size of table 0.
     */
    private void setText(int index, String text) {
        strings[index] = text;
    }

    /**
     * Frees the current state's large images, then shows a MessageForm with texts 115 and 114 when
     * the flag is true, else 92 and 91. overlayFlags ends at 6, so paintGame draws nothing while
     * bit 4 stays set, and updateGame reloads images only when the value is exactly 4.
     */
    private void openMenu(boolean help) {
        switch (currentState) {
            case 1:
            case 6:
                menuBackground = null;
                break;
            case 17:
                releaseTileImages();
                break;
            default:
                break;
        }
        String body = getText(help ? 115 : 92);
        String title = getText(help ? 114 : 91);
        messageForm = new MessageForm(this, title, body);
        overlayFlags = 7;
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {}
        transitionPending = true;
        Display.getDisplay(midlet).setCurrent(messageForm);
        messageForm = null;
        System.gc();
        overlayFlags &= ~1;
    }

    /**
     * 60 frames is about three seconds at the 50 ms frame.
     */
    private void showMapBanner() {
        bannerText = getText(11 + mapCursor);
        bannerTimer = 60;
    }

    private void showMenu() {
        menuVisible = true;
    }

    private void showNoMoreTiles() {
        showMessage(getText(123), 45);
    }

    /**
     * Anchor 3 centres the box both ways on the screen centre.
     */
    private void showMessage(String text, int delay) {
        showMessageAt(64, 64, text, delay, 3);
    }

    public final void showMessageAt(int x, int y, String text, int dialogDelay, int anchor) {
        int lineStart = 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                int lineWidth;
                if ((lineWidth = measureText(text.substring(lineStart, i))) > width) {
                    width = lineWidth;
                }
                i++;
                lineStart = i;
            }
        }
        int lastWidth;
        if (lineStart < text.length() && (lastWidth = measureText(text.substring(lineStart, text.length()))) > width) {
            width = lastWidth;
        }
        int left = x;
        int top = y;
        width += 8;
        if (width > 128) {
            width = 128;
        }
        if ((anchor & 1) != 0) {
            left = x - width / 2;
        } else if ((anchor & 4) != 0) {
            left = x;
        } else if ((anchor & 8) != 0) {
            left = x - width;
        }
        modalBox = createInfoBox(modalBox, 0, 0, left, top, width, 40);
        modalBox.setStyle(0, 4);
        modalBox.reset();
        modalBox.addText(text);
        modalBox.setStyle(1, 0);
        if ((anchor & 2) != 0) {
            top = y - modalBox.height / 2;
        } else if ((anchor & 0x10) != 0) {
            top = y;
        } else if ((anchor & 0x20) != 0) {
            top = y - modalBox.height;
        }
        modalBox.setPosition(left, top);
        this.dialogDelay = dialogDelay;
        modalBox.setFocused(true);
    }

    /**
     * Item descriptions are texts 54 to 59; the width sets where the marquee wraps.
     */
    private void updateItemDescription() {
        itemDescription = getText(54 + itemCursor);
        textScrollWidth = (short) measureText(itemDescription);
        textScrollX = 0;
    }

    /**
     * Makes count * 3 random swaps within start to start + count - 1.
     */
    public final void shuffle(short[] list, int start, int count) {
        int swaps = count * 3;
        for (int i = 0; i < swaps; i++) {
            int first = Math.abs(random.nextInt()) % count + start;
            int second = Math.abs(random.nextInt()) % count + start;
            short tmp = list[first];
            list[first] = list[second];
            list[second] = tmp;
        }
    }

    /**
     * Shows the next entry of the sequence; past the last one the box is hidden.
     */
    public final void nextMessage() {
        messageBox.setFlags(0, 4);
        textIndex++;
        if (textIndex >= textCount) {
            hideMessageBox();
            return;
        }
        String text = readFormattedString(readShort16(packData, textDataOffset + textIndex * 2));
        messageBox.reset();
        messageBox.addText(text);
    }

    /**
     * Removes backslash-digit pairs: "\1Win" becomes "Win".
     */
    private static String stripEscapes(String text) {
        String result = "";
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == '\\' && i < text.length() - 1 && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9') {
                i += 2;
                continue;
            }
            result = new StringBuffer().append(result).append(text.charAt(i)).toString();
            i++;
        }
        return result;
    }

    private boolean poolContains(int tile) {
        for (int i = 0; i < poolSize; i++) {
            if (poolTiles[i] == tile) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inverse of tryMeld; kinds outside 1 to 34 are ignored.
     */
    public final void returnMeld(int plan, int tile) {
        if (tile >= 1 && tile < 35) {
            switch (plan) {
                case 1:
                    tileCounts[tile]++;
                    tileCounts[tile + 1]++;
                    tileCounts[tile + 2]++;
                    break;
                case 2:
                    tileCounts[tile] += 3;
                    return;
                case 5:
                    tileCounts[tile] += 2;
                    return;
                case 6:
                    tileCounts[tile]++;
                    return;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Seat 0 uses up one item unless the count is 127. Item 0 sets status bit 1 on the opponent;
     * item 1 clears a block on the own win (bit 2) or else sets bit 8; item 2 cancels the
     * opponent's bit 8 or else blocks its win with bit 2; item 5 clears the own bit 2 and sets bit
     * 4; items 3 and 4 open the exchange or new-hand states.
     */
    private void applyItem(int seat, int item) {
        if (seat == 0 && bonusCounts[item] != 127) {
            bonusCounts[item]--;
        }
        // A human returns to selection (17), seat 1 to its discard choice (18).
        int nextState = seat == 0 ? 17 : 18;
        switch (item) {
            case 0:
                seats[1 - seat].statusFlags |= 1;
                seats[seat].activeItems[0] = 1;
                break;
            case 1:
                if ((seats[seat].statusFlags & 2) != 0) {
                    seats[seat].statusFlags &= ~2;
                    seats[1 - seat].activeItems[2] = 0;
                    break;
                }
                seats[seat].statusFlags |= 8;
                seats[seat].activeItems[1] = 1;
                break;
            case 2:
                if ((seats[1 - seat].statusFlags & 8) != 0) {
                    seats[1 - seat].statusFlags &= ~8;
                    seats[1 - seat].activeItems[1] = 0;
                    break;
                }
                seats[1 - seat].statusFlags |= 2;
                seats[seat].activeItems[2] = 1;
                break;
            case 3:
                nextState = seat == 0 ? 33 : 35;
                pickedTile = 1;
                break;
            case 4:
                nextState = seat == 0 ? 34 : 36;
                break;
            case 5:
                if ((seats[seat].statusFlags & 2) != 0) {
                    seats[seat].statusFlags &= ~2;
                    seats[1 - seat].activeItems[2] = 0;
                }
                seats[seat].statusFlags |= 4;
                seats[seat].activeItems[5] = 1;
                break;
            default:
                break;
        }
        seats[seat].itemsUsed++;
        changeState(nextState);
    }

    /**
     * Writers mirror the readers: big-endian, each advancing the shared cursor.
     */
    private static void writeByte(byte value, byte[] data, int[] position) {
        data[position[0]++] = value;
    }

    private static void writeInt(int value, byte[] data, int[] position) {
        writeIntAt(value, data, position[0]);
        position[0] += 4;
    }

    private static void writeIntAt(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >> 16 & 0xff);
        data[offset + 2] = (byte) (value >> 8 & 0xff);
        data[offset + 3] = (byte) (value & 0xff);
    }

    private static void writeShort(short value, byte[] data, int[] position) {
        writeShortAt(value, data, position[0]);
        position[0] += 2;
    }

    private static void writeShortAt(short value, byte[] data, int offset) {
        data[offset] = (byte) (value >> 8 & 0xff);
        data[offset + 1] = (byte) (value & 0xff);
    }

    private static void writeString(String text, byte[] data, int[] position) {
        writeStringAt(text, data, position[0]);
        position[0] += (text.length() + 1) * 2;
    }

    /**
     * Mirrors readUtf16: big-endian length, then each character low byte first, 2 + 2 * length
     * bytes in all.
     */
    private static void writeStringAt(String text, byte[] data, int offset) {
        writeShortAt((short) text.length(), data, offset);
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        for (int i = 0; i < chars.length; i++) {
            data[offset + 2 + i * 2] = (byte) (chars[i] & 0xff);
            data[offset + 3 + i * 2] = (byte) (chars[i] >>> 8);
        }
    }

    /**
     * run() stops painting and updating while hidden.
     */
    public final void hideNotify() {
        paused = true;
    }

    /**
     * Input goes to the first active layer: timed message, menu, info dialog, message sequence,
     * action bar, then the current state.
     */
    public final void keyPressed(int keyCode) {
        // A key while a timed message still has delay left only ends that delay; updateGame then
        // closes the box.
        if (this.modalBox != null && this.modalBox.focused && dialogDelay > 0) {
            dialogDelay = 0;
            return;
        }
        if (menuVisible) {
            handleMenuKey(keyCode);
            return;
        }
        if (infoBox != null && infoBox.focused && infoBox.handleKey(keyCode)) {
            return;
        }
        if (messageVisible) {
            messageBox.handleKey(keyCode);
            return;
        }
        if (interactionMode != 0) {
            handleInteractionKey(keyCode);
            return;
        }
        int gameAction = getGameAction(keyCode);
        switch (currentState) {
            // Title: the left soft key opens menu 0 once the title has settled; items 1 and 2 stay
            // hidden until their optionBits unlocks are set.
            case 1:
                switch (keyCode) {
                    case -6:
                        if (scrollDone) {
                            openSubMenu(0);
                            if ((optionBits & 2) == 0) {
                                setMenuFlag(1, 0);
                            }
                            if ((optionBits & 4) == 0) {
                                setMenuFlag(2, 0);
                            }
                            showMenu();
                        }
                        return;
                    default:
                        return;
                }
            // Options: the right soft key drops the edit copies, the left commits and saves them;
            // the cursor has one row, and LEFT, RIGHT or FIRE toggle bit 1.
            case 2:
                switch (keyCode) {
                    case -7:
                        returnToPreviousState();
                        break;
                    case -6: {
                        optionLevel = editOptionLevel;
                        optionFlags = editOptionFlags;
                        saveOptions();
                        returnToPreviousState();
                        break;
                    }
                    default:
                        break;
                }
                switch (gameAction) {
                    case UP:
                        optionCursor--;
                        if (optionCursor < 0) {
                            optionCursor = 0;
                            return;
                        }
                        break;
                    case LEFT:
                    case RIGHT:
                    case FIRE: {
                        int bit = 0;
                        switch (optionCursor) {
                            case 0:
                                bit = 1;
                                break;
                            default:
                                break;
                        }
                        if (bit != 0) {
                            if ((editOptionFlags & bit) == 0) {
                                editOptionFlags |= bit;
                                return;
                            }
                            editOptionFlags &= ~bit;
                        }
                        break;
                    }
                    case DOWN:
                        optionCursor++;
                        if (optionCursor >= 1) {
                            optionCursor = 0;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 4:
            case 40:
                // FIRE or the left soft key speeds the scroll to 10 pixels per frame.
                if (gameAction != FIRE && keyCode != -6) {
                    break;
                }
                scrollStep = 10;
                return;
            case 5:
            case 7:
                if (stateStep == 1) {
                    boolean confirm = false;
                    switch (keyCode) {
                        // Cancel: the save screen sets saveRequested, the load screen goes to the
                        // title, and saving returns to the map or, when called from 29 or 30, back
                        // there.
                        case -7:
                            if (currentState == 7) {
                                saveRequested = true;
                            }
                            if (currentState == 5) {
                                changeState(1);
                                break;
                            }
                            if (returnState != 29 && returnState != 30) {
                                changeState(6);
                                returnToMenu = false;
                                break;
                            }
                            returnToPreviousState();
                            break;
                        case -6:
                            confirm = true;
                            break;
                        default:
                            break;
                    }
                    switch (gameAction) {
                        case LEFT:
                        case RIGHT:
                            // A slide starts only when the carousel is idle; LEFT gives direction
                            // -1 and RIGHT 1.
                            if (slideState == 0) {
                                slideState = 2;
                                slideDirection = (byte) (gameAction == LEFT ? -1 : 1);
                                slideTimer = 0;
                            }
                            break;
                        case FIRE:
                            confirm = true;
                            break;
                        default:
                            break;
                    }
                    if (confirm) {
                        // Saving over an occupied slot asks through dialog 2 first; the step
                        // advances either way, and the answer can set it back to 1.
                        if (opponentNames[selectedSlot] != "" && currentState == 7) {
                            infoBox = createInfoBox(infoBox, 2, 0, 4, 27, 120, 74);
                            infoBox.setStyle(0, 4);
                            infoBox.addText(getText(102));
                            String no = getText(147);
                            infoBox.resizeLines(no, no);
                            String yes = getText(122);
                            infoBox.resizeLines(yes, yes);
                            infoBox.setStyle(1, 0);
                            infoBox.setFocused(true);
                        }
                        stateStep++;
                    }
                    return;
                }
                break;
            case 6: {
                int direction = -1;
                switch (keyCode) {
                    case -6:
                        openSubMenu(1);
                        showMenu();
                        break;
                    default:
                        break;
                }
                switch (gameAction) {
                    case UP:
                        direction = 0;
                        break;
                    case LEFT:
                        direction = 2;
                        break;
                    case RIGHT:
                        direction = 3;
                        break;
                    case DOWN:
                        direction = 1;
                        break;
                    case FIRE:
                        // Selectable points are 0 to 5 in story mode and 0 to 4 otherwise; in
                        // story mode a point above playerLevel shows text 69 instead.
                        if (mapCursor >= 0 && mapCursor <= (gameMode == 0 ? 5 : 4)) {
                            if (playerLevel < mapCursor - 0 && gameMode == 0) {
                                showMessage(getText(69), 40);
                                break;
                            }
                            infoBox = createInfoBox(infoBox, 3, 0, 4, 27, 120, 74);
                            infoBox.setStyle(0, 4);
                            setText(0, getText(17 + mapCursor - 0));
                            infoBox.addText(getText(100));
                            String yes = getText(97);
                            infoBox.resizeLines(yes, yes);
                            String no = getText(96);
                            infoBox.resizeLines(no, no);
                            infoBox.setStyle(1, 0);
                            infoBox.setFocused(true);
                        }
                        break;
                    default:
                        break;
                }
                short next;
                // Moves only where neighborTable has an entry, then shows the new point's banner.
                if (direction >= 0 && (next = (short) neighborTable[mapCursor * 4 + direction]) >= 0) {
                    mapCursor = next;
                    showMapBanner();
                }
                return;
            }
            case 9:
            case 31: {
                // In state 31 only step 0 accepts grid moves.
                if (currentState != 9 && (currentState != 31 || stateStep != 0)) {
                    break;
                }
                int move = 0;
                switch (gameAction) {
                    // UP and DOWN jump between the two rows (3 slots apart); LEFT and RIGHT wrap
                    // inside a row, so LEFT from column 0 moves by +2.
                    case UP:
                    case DOWN:
                        move = 3;
                        if (itemCursor >= 3) {
                            move = -3;
                        }
                        break;
                    case LEFT:
                        if (itemCursor % 3 > 0) {
                            move = -1;
                            break;
                        }
                        move = 2;
                        break;
                    case RIGHT:
                        if (itemCursor % 3 < 2) {
                            move = 1;
                            break;
                        }
                        move = -2;
                        break;
                    case FIRE:
                        // An item is picked only with a positive count; 127 counts as positive.
                        if (currentState == 31 && bonusCounts[itemCursor] > 0) {
                            stateStep = 1;
                        }
                        break;
                    default:
                        break;
                }
                // The right soft key leaves: in play back to selection, from the map by ending the
                // item view's step.
                if (keyCode == -7) {
                    if (currentState == 31) {
                        infoBox = noPanel();
                        changeState(17);
                    } else {
                        stateStep++;
                    }
                }
                if (move != 0) {
                    itemCursor += move;
                    updateItemDescription();
                }
                return;
            }
            case 17:
                // Slots 0 to handRows[0] - 1 form the top row and the rest up to 13 the bottom
                // row; low and high bound the cursor's row, and slots below meldCount * 3 (melded
                // tiles) are skipped.
                if (stateStep == 0) {
                    switch (keyCode) {
                        case -7:
                            openSelfMenu();
                            break;
                        case -6:
                            openSubMenu(2);
                            showMenu();
                            break;
                        default:
                            break;
                    }
                    // Moves are accepted unless seat 0 is ready with the automatic discard on.
                    if (seats[0].callTurn < 0 || (optionFlags & 1) == 0) {
                        int cursor = selectionCursor[0];
                        byte low = selectionCursor[0] < Scrollable.handRows[0] ? (byte) 0 : Scrollable.handRows[0];
                        byte high = selectionCursor[0] < Scrollable.handRows[0] ? Scrollable.handRows[0] : (byte) 14;
                        switch (gameAction) {
                            case UP:
                                if (seats[activeSeat].callTurn < 0) {
                                    if (cursor >= Scrollable.handRows[0]) {
                                        if ((cursor -= Scrollable.handRows[0]) >= Scrollable.handRows[0]) {
                                            cursor = Scrollable.handRows[0] - 1;
                                        }
                                        // UP moves to the same column of the top row, clamped to
                                        // its last slot; if that is a melded slot the cursor goes
                                        // to the first free slot, unless that slot lies in the row
                                        // it came from, in which case it stays.
                                        if (cursor < seats[activeSeat].meldCount * 3
                                                && (cursor = seats[activeSeat].meldCount * 3) >= low && cursor < high) {
                                            cursor = selectionCursor[0];
                                        }
                                    }
                                    selectionCursor[0] = cursor;
                                    return;
                                }
                                break;
                            case LEFT:
                                if (seats[activeSeat].callTurn < 0) {
                                    if (--cursor < low || cursor < seats[activeSeat].meldCount * 3) {
                                        cursor = high - 1;
                                    }
                                    selectionCursor[0] = cursor;
                                    return;
                                }
                                break;
                            case RIGHT:
                                if (seats[activeSeat].callTurn < 0) {
                                    if (++cursor >= high) {
                                        cursor = low;
                                    }
                                    if (cursor < seats[activeSeat].meldCount * 3) {
                                        cursor = seats[activeSeat].meldCount * 3;
                                    }
                                    selectionCursor[0] = cursor;
                                    return;
                                }
                                break;
                            case DOWN:
                                if (seats[activeSeat].callTurn < 0) {
                                    if (selectionCursor[0] < Scrollable.handRows[0]) {
                                        selectionCursor[0] += Scrollable.handRows[0];
                                    }
                                    return;
                                }
                                break;
                            // discardIndex is set after changeState, and state 14 reads it on the
                            // next update.
                            case FIRE:
                                changeState(14);
                                seats[activeSeat].discardIndex = selectionCursor[0];
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
                break;
            case 21:
                // Kong choice: LEFT and RIGHT cycle the options, FIRE declares and draws a
                // replacement (16), the right soft key returns to selection.
                switch (gameAction) {
                    case LEFT:
                        seats[activeSeat].markMatchingTiles(
                                (seats[activeSeat].selectedIndex + seats[activeSeat].candidateCount - 1) % seats[activeSeat].candidateCount);
                        break;
                    case RIGHT:
                        seats[activeSeat].markMatchingTiles((seats[activeSeat].selectedIndex + 1) % seats[activeSeat].candidateCount);
                        break;
                    case FIRE: {
                        seats[activeSeat].tryKong(seats[activeSeat].discardCandidates[seats[activeSeat].selectedIndex]);
                        changeState(16);
                        seats[activeSeat].showCallMessage(2);
                        break;
                    }
                    default:
                        break;
                }
                if (keyCode == -7) {
                    selectionCursor[0] = 13;
                    changeState(17);
                    return;
                }
                break;
            case 22:
                // Run choice: FIRE takes the discard and returns to selection; the right soft key
                // declines, and the claiming seat, already made active in state 20, draws
                // normally.
                switch (gameAction) {
                    case LEFT:
                        seats[activeOpponent].selectTileIndices(
                                (seats[activeOpponent].selectedIndex + seats[activeOpponent].candidateCount - 1)
                                        % seats[activeOpponent].candidateCount);
                        break;
                    case RIGHT:
                        seats[activeOpponent].selectTileIndices(
                                (seats[activeOpponent].selectedIndex + 1) % seats[activeOpponent].candidateCount);
                        break;
                    case FIRE: {
                        popDiscard();
                        seats[activeOpponent].takePon(seats[activeOpponent].discardCandidates[seats[activeOpponent].selectedIndex]);
                        seats[activeOpponent].handSize = 14;
                        seats[activeOpponent].refreshHand();
                        selectionCursor[0] = 13;
                        changeState(17);
                        seats[activeOpponent].showCallMessage(0);
                        break;
                    }
                    default:
                        break;
                }
                if (keyCode == -7) {
                    changeState(16);
                    return;
                }
                break;
            case 24:
                if (gameAction != FIRE && keyCode != -6) {
                    break;
                }
                // A key during the scoring list sets yakuWait at step 2, ends step 3, and
                // otherwise fills the current step's wait.
                switch (stateStep) {
                    case 2:
                        yakuWait = 1;
                        return;
                    case 3:
                        stateStep++;
                        return;
                    default:
                        if (stateStep <= 4) {
                            actionCount = yakuStepTimes[stateStep];
                        }
                        return;
                }
            case 25:
                // A key fills the current wait of the score screen.
                if (stateStep <= 4) {
                    actionCount = scoreStepTimes[stateStep];
                    return;
                }
                break;
            case 33:
                // Step 0 picks the hand slot like state 17 without the ready check, and FIRE
                // copies its kind into pickedTile; step 1 cycles pickedTile through the kinds in
                // the pool plus the slot's own kind.
                switch (stateStep) {
                    case 0: {
                        int cursor = selectionCursor[0];
                        byte low = selectionCursor[0] < Scrollable.handRows[0] ? (byte) 0 : Scrollable.handRows[0];
                        byte high = selectionCursor[0] < Scrollable.handRows[0] ? Scrollable.handRows[0] : (byte) 14;
                        switch (gameAction) {
                            case UP:
                                if (cursor >= Scrollable.handRows[0]) {
                                    if ((cursor -= Scrollable.handRows[0]) >= Scrollable.handRows[0]) {
                                        cursor = Scrollable.handRows[0] - 1;
                                    }
                                    if (cursor < seats[activeSeat].meldCount * 3
                                            && (cursor = seats[activeSeat].meldCount * 3) >= low && cursor < high) {
                                        cursor = selectionCursor[0];
                                    }
                                }
                                selectionCursor[0] = cursor;
                                break;
                            case LEFT:
                                if (--cursor < low || cursor < seats[activeSeat].meldCount * 3) {
                                    cursor = high - 1;
                                }
                                selectionCursor[0] = cursor;
                                break;
                            case RIGHT:
                                if (++cursor >= high) {
                                    cursor = low;
                                }
                                if (cursor < seats[activeSeat].meldCount * 3) {
                                    cursor = seats[activeSeat].meldCount * 3;
                                }
                                selectionCursor[0] = cursor;
                                break;
                            case DOWN:
                                if (selectionCursor[0] < Scrollable.handRows[0]) {
                                    selectionCursor[0] += Scrollable.handRows[0];
                                }
                                break;
                            case FIRE:
                                pickedTile = seats[activeSeat].hand[selectionCursor[0]];
                                repaintNeeded = true;
                                stateStep++;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 1:
                        switch (keyCode) {
                            case -7:
                                stateStep--;
                                break;
                            default:
                                break;
                        }
                        switch (gameAction) {
                            case UP:
                                do {
                                    pickedTile--;
                                    if (pickedTile < 1) {
                                        pickedTile = 34;
                                    }
                                } while (!poolContains(pickedTile) && pickedTile != seats[activeSeat].hand[selectionCursor[0]]);
                                break;
                            case DOWN:
                                do {
                                    pickedTile++;
                                    if (pickedTile >= 35) {
                                        pickedTile = 1;
                                    }
                                } while (!poolContains(pickedTile) && pickedTile != seats[activeSeat].hand[selectionCursor[0]]);
                                break;
                            case FIRE:
                                repaintNeeded = true;
                                // A kind not in the pool shows text 144 and stays; otherwise the
                                // old tile returns to the pool, the chosen one replaces it, and
                                // selection resumes.
                                if (pickedTile != seats[activeSeat].hand[selectionCursor[0]]) {
                                    if (!poolContains(pickedTile)) {
                                        repaintNeeded = false;
                                        showMessage(getText(144), 45);
                                    } else {
                                        addPoolTile(seats[activeSeat].hand[selectionCursor[0]]);
                                        short tile = takeTileFromPool(pickedTile);
                                        seats[activeSeat].hand[selectionCursor[0]] = tile;
                                    }
                                }
                                if (repaintNeeded) {
                                    changeState(17);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                if (pickedTile >= 35) {
                    pickedTile = 34;
                    return;
                }
                break;
            case 34:
                // Step 1 moves the cursor over the three generated hands, wrapping, and FIRE moves
                // to step 2, where updateGame installs the choice.
                if (stateStep == 1) {
                    switch (gameAction) {
                        case UP:
                            gridCursor--;
                            if (gridCursor < 0) {
                                gridCursor = 2;
                                return;
                            }
                            break;
                        case DOWN:
                            gridCursor++;
                            if (gridCursor >= 3) {
                                gridCursor = 0;
                                return;
                            }
                            break;
                        case FIRE:
                            stateStep = 2;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 100:
                // A key jumps the current splash to its end.
                if (splashIndex < introDurations.length) {
                    actionCount = introDurations[splashIndex];
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The right soft key closes the menu; UP and DOWN skip items lacking either flag bit; FIRE or
     * the left soft key closes it and acts on menuSelection for menuKind.
     */
    private void handleMenuKey(int keyCode) {
        int gameAction = getGameAction(keyCode);
        switch (keyCode) {
            case -7:
                closeMenu();
                break;
            default:
                break;
        }
        switch (gameAction) {
            case UP:
                do {
                    menuSelection--;
                    if (menuSelection < 0) {
                        menuSelection = menuLayout[menuKind * 2 + 1] - 1;
                    }
                } while ((menuFlags[menuSelection] & 2) == 0 || (menuFlags[menuSelection] & 1) == 0);
                break;
            case DOWN:
                do {
                    menuSelection++;
                    if (menuSelection >= menuLayout[menuKind * 2 + 1]) {
                        menuSelection = 0;
                    }
                } while ((menuFlags[menuSelection] & 2) == 0 || (menuFlags[menuSelection] & 1) == 0);
                break;
            default:
                break;
        }
        if (gameAction == FIRE || keyCode == -6) {
            closeMenu();
            switch (menuKind) {
                case 0:
                    switch (menuSelection) {
                        case 0: {
                            hasSave = hasQuickSave();
                            infoBox = createInfoBox(infoBox, 1, 0, 4, 27, 120, 74);
                            infoBox.setStyle(0, 4);
                            infoBox.addText(getText(88));
                            // The resume line is added only when the quick save belongs to story
                            // mode (0); dialog 1 counts its options from the end for this reason.
                            if (hasSave == 0) {
                                String resume = getText(29);
                                infoBox.resizeLines(resume, resume);
                            }
                            String story = getText(87);
                            infoBox.resizeLines(story, story);
                            String fresh = getText(68);
                            infoBox.resizeLines(fresh, fresh);
                            infoBox.setFocused(true);
                            infoBox.setStyle(1, 0);
                            return;
                        }
                        case 1:
                        case 2:
                            hasSave = hasQuickSave();
                            // Modes 1 and 2 offer resuming only for a quick save of the same mode;
                            // otherwise a new game opens the load screen.
                            if (hasSave == 1 && menuSelection == 1 || hasSave == 2 && menuSelection == 2) {
                                infoBox = createInfoBox(infoBox, 9, 0, 4, 27, 120, 74);
                                infoBox.setStyle(0, 4);
                                infoBox.addText(getText(88));
                                String resume = getText(29);
                                infoBox.resizeLines(resume, resume);
                                String fresh = getText(68);
                                infoBox.resizeLines(fresh, fresh);
                                infoBox.setFocused(true);
                                infoBox.setStyle(1, 0);
                                return;
                            }
                            newGame(menuSelection == 1 ? 1 : 2);
                            changeState(5);
                            return;
                        case 3:
                            openMenu(true);
                            return;
                        case 4:
                            openOptions();
                            return;
                        case 5:
                            openMenu(false);
                            return;
                        case 6:
                            requestQuit();
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    // Map menu: item view, save screen, form, options, and dialog 11 for leaving.
                    switch (menuSelection) {
                        case 0:
                            changeState(9);
                            return;
                        case 1:
                            changeState(7);
                            return;
                        case 2:
                            openMenu(true);
                            return;
                        case 3:
                            openOptions();
                            return;
                        case 4: {
                            infoBox = createInfoBox(infoBox, 11, 0, 4, 27, 120, 74);
                            infoBox.setStyle(0, 4);
                            infoBox.addText(getText(88));
                            String save = getText(139);
                            infoBox.resizeLines(save, save);
                            String leave = getText(104);
                            infoBox.resizeLines(leave, leave);
                            String cancel = getText(94);
                            infoBox.resizeLines(cancel, cancel);
                            infoBox.setFocused(true);
                            infoBox.setStyle(1, 0);
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                case 2:
                    // In-round menu: dialog 5 to leave the round, form, options, and dialog 8 to
                    // save and quit.
                    switch (menuSelection) {
                        case 0: {
                            infoBox = createInfoBox(infoBox, 5, 0, 4, 22, 120, 84);
                            infoBox.setStyle(0, 4);
                            infoBox.addText(getText(116));
                            String yes = getText(101);
                            infoBox.resizeLines(yes, yes);
                            String no = getText(94);
                            infoBox.resizeLines(no, no);
                            infoBox.setStyle(1, 0);
                            infoBox.setFocused(true);
                            return;
                        }
                        case 1:
                            openMenu(true);
                            return;
                        case 2:
                            openOptions();
                            return;
                        case 3: {
                            infoBox = createInfoBox(infoBox, 8, 0, 4, 22, 120, 84);
                            infoBox.setStyle(0, 4);
                            infoBox.addText(getText(103));
                            String yes = getText(101);
                            infoBox.resizeLines(yes, yes);
                            String no = getText(94);
                            infoBox.resizeLines(no, no);
                            infoBox.setStyle(1, 0);
                            infoBox.setFocused(true);
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Exceptions are swallowed, so a missing image or panel only loses part of a frame.
     */
    public final void paint(Graphics graphics) {
        try {
            paintGame(graphics);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the scene for currentState unless a covering pop-up or the action bar hides it, then
     * the pop-ups in order: timed message, info dialog, message sequence, menu.
     */
    private void paintGame(Graphics graphics) {
        boolean drawLayers = true;
        boolean infoOpen = false;
        boolean modalOpen = false;
        boolean drawScene = true;
        // While overlay bit 4 is set nothing is painted.
        if ((overlayFlags & 4) != 0) {
            return;
        }
        // A pop-up whose style has bit 4 covers the whole screen, so the scene is skipped.
        if (infoBox != null && infoBox.focused) {
            infoOpen = true;
            if ((infoBox.style & 4) != 0) {
                drawScene = false;
            }
        }
        if (modalBox != null && modalBox.focused) {
            modalOpen = true;
            if ((modalBox.style & 4) != 0) {
                drawScene = false;
            }
        }
        if (messageVisible && (messageBox.style & 4) != 0) {
            drawScene = false;
        }
        // The action bar is drawn first and suppresses the scene and the other pop-ups on this
        // frame.
        if (interactionMode != 0) {
            paintActionMenu(graphics);
            drawLayers = false;
        }
        graphics.setClip(0, 0, 128, 128);
        if (drawScene && drawLayers) {
            switch (currentState) {
                case 1:
                    paintMap(graphics, 18, 14);
                    drawTitleImage(graphics);
                    break;
                case 2:
                    paintOptions(graphics);
                    break;
                case 4:
                case 40:
                    switch (stateStep) {
                        case 0:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 128);
                            break;
                        case 1:
                            // Painting ends the scroll: once no line is visible stateStep moves to
                            // 2 and updateGame acts on it.
                            if (!drawScrollText(graphics)) {
                                stateStep++;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                case 7:
                    paintBackground(graphics, true);
                    if (stateStep >= 1) {
                        switch (slideState) {
                            case 0:
                                paintSaveSlot(graphics, gameMode, selectedSlot, 9, 7, true);
                                paintArrows(graphics, 0);
                                break;
                            case 1: {
                                slideTimer++;
                                // Cards move 16 pixels per frame, so a full 128-pixel slide takes
                                // 8 frames; nextSlot wraps within 0 to 2.
                                int offset = slideTimer * 16;
                                int nextSlot = (selectedSlot + slideDirection + 3) % 3;
                                int shift = offset > 128 ? 128 : offset;
                                paintSaveSlot(graphics, gameMode, selectedSlot, 9 - shift * slideDirection, 7, true);
                                paintSaveSlot(graphics, gameMode, nextSlot, 9 + (128 - shift) * slideDirection, 7, true);
                                if (shift == 128) {
                                    slideState = 0;
                                    selectedSlot = (byte) nextSlot;
                                }
                                break;
                            }
                            case 2:
                                slideTimer++;
                                paintSaveSlot(graphics, gameMode, selectedSlot, 9, 7, true);
                                // The arrow flash lasts four frames, pressed for the first two,
                                // before sliding begins.
                                if (slideTimer > 4) {
                                    slideTimer = 0;
                                    slideState = 1;
                                    break;
                                }
                                if (slideTimer <= 2) {
                                    paintArrows(graphics, slideDirection);
                                    break;
                                }
                                paintArrows(graphics, 0);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 6:
                case 10:
                case 27:
                case 28:
                    paintMap(graphics, 18, 14);
                    break;
                case 9:
                case 31:
                    if (repaintNeeded) {
                        paintBackground(graphics, true);
                        paintHud(graphics);
                        break;
                    }
                    paintItemGrid(graphics, 64, 54);
                    break;
                case 11:
                case 12:
                    paintBackground(graphics, true);
                    paintAllSeats(graphics);
                    break;
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 32:
                case 35:
                case 36:
                    highlightKind = 0;
                    highlightSeat = 0;
                    switch (currentState) {
                        case 17:
                            highlightSeat = activeSeat;
                            highlightKind = 1;
                            break;
                        case 21:
                            highlightSeat = activeSeat;
                            highlightKind = 4;
                            break;
                        case 22:
                            highlightSeat = activeOpponent;
                            highlightKind = 2;
                            break;
                        default:
                            break;
                    }
                    // A full redraw repaints background and piles; otherwise only the first frame
                    // of the discard's step 1 draws the newest discard.
                    if (repaintNeeded) {
                        paintBackground(graphics, true);
                        paintDiscards(graphics);
                    } else if (currentState == 14 && stateStep == 1 && actionCount == 0) {
                        paintDiscardTile(graphics, discardCount - 1);
                    }
                    paintAllSeats(graphics);
                    paintWall(graphics);
                    paintReadyMarkers(graphics);
                    // Consumes transitionPending so a pending transition forces one more full
                    // redraw.
                    repaintNeeded = transitionPending;
                    transitionPending = false;
                    break;
                case 25:
                    graphics.setColor(palette[0]);
                    graphics.fillRect(0, 0, 128, 128);
                    graphics.setColor(palette[1]);
                    graphics.drawRect(0, 0, 127, 127);
                    graphics.setColor(palette[2]);
                    graphics.drawRect(2, 2, 123, 123);
                    graphics.setColor(palette[22]);
                    graphics.setFont(smallFont);
                    for (int seat = 0; seat < 2; seat++) {
                        int y = 32 + seat * 64;
                        String name;
                        // Level 1 is the player; other levels name opponent text 17 + level - 2,
                        // so level + 2 from shiftLevel maps to text 17 + level.
                        switch (seats[seat].level) {
                            case 1:
                                name = getText(1);
                                break;
                            default:
                                name = getText(17 + seats[seat].level - 2);
                                break;
                        }
                        graphics.drawString(name, 6, y - smallFontHeight / 2, 20);
                        String score = Integer.toString(seats[seat].elapsed);
                        graphics.setClip(0, 0, 128, 128);
                        graphics.setColor(palette[22]);
                        graphics.drawString(score, 82 - smallFont.stringWidth(score), y - smallFontHeight / 2, 20);
                        // The point change is shown only during step 2, with a plus sign for
                        // gains.
                        if (stateStep == 2 && seats[seat].tilesDrawn != 0) {
                            String sign;
                            if (seats[seat].tilesDrawn > 0) {
                                sign = "+";
                            } else {
                                sign = "";
                            }
                            String delta = new StringBuffer().append(sign).append(Integer.toString(seats[seat].tilesDrawn))
                                    .toString();
                            graphics.setClip(0, 0, 128, 128);
                            graphics.drawString(delta, 113 - smallFont.stringWidth(delta), y - smallFontHeight / 2, 20);
                        }
                    }
                    break;
                case 26:
                case 29:
                case 30:
                    paintBackground(graphics, true);
                    break;
                case 33: {
                    paintBackground(graphics, true);
                    highlightSeat = activeSeat;
                    highlightKind = 1;
                    paintDiscards(graphics);
                    paintAllSeats(graphics);
                    paintWall(graphics);
                    paintReadyMarkers(graphics);
                    int tileWidth = tileImages[1].getWidth() / 9;
                    int tileHeight = tileImages[1].getHeight() / 4;
                    String label = getText(stateStep == 0 ? 142 : 143);
                    int labelWidth;
                    int boxWidth = (labelWidth = smallFont.stringWidth(label)) + 2 + 4;
                    if (stateStep == 1) {
                        boxWidth += 2 + tileWidth;
                    }
                    // Centred box with the prompt, and in step 1 also the candidate tile.
                    int x = (128 - boxWidth) / 2;
                    graphics.setClip(x, 55, boxWidth, 28);
                    paintBackground(graphics, false);
                    graphics.setColor(palette[19]);
                    graphics.drawRect(x, 55, boxWidth - 1, 27);
                    graphics.setColor(palette[20]);
                    graphics.setFont(smallFont);
                    x += 3;
                    graphics.drawString(label, x, 55 + (28 - smallFontHeight) / 2, 20);
                    if (stateStep == 1) {
                        paintTile(graphics, x + (labelWidth + 2), 55 + (28 - tileHeight) / 2, pickedTile, 2, 1);
                    }
                    break;
                }
                case 34:
                    switch (stateStep) {
                        case 1: {
                            int tileWidth = tileImages[1].getWidth() / 9;
                            int tileHeight = tileImages[1].getHeight() / 4;
                            paintBackground(graphics, true);
                            for (int row = 0; row < 3; row++) {
                                int y = 3 + row * 42;
                                // Hands are drawn as two lines of seven, centred on the width of
                                // seven tiles.
                                int x = (128 - tileWidth * 14 / 2) / 2;
                                if (row == gridCursor) {
                                    graphics.setClip(0, 0, 128, 128);
                                    graphics.setColor(palette[21]);
                                    graphics.drawRect(0, y - 1, 127, tileHeight + Scrollable.tileGaps[1] + 1);
                                }
                                for (int col = 0; col < 14; col++) {
                                    if (col == 7) {
                                        y += Scrollable.tileGaps[1];
                                        x = (128 - tileWidth * 14 / 2) / 2;
                                    }
                                    paintTile(graphics, x, y, savedHands[row][col], 2, 1);
                                    x += tileWidth;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 37:
                    // Seat 0 redraws the table once before the marker animation begins.
                    if (actionCount == 0 && activeSeat == 0) {
                        paintBackground(graphics, true);
                        paintDiscards(graphics);
                        paintAllSeats(graphics);
                        paintWall(graphics);
                        paintReadyMarkers(graphics);
                    }
                    paintMarker(graphics, readyReturn, actionCount / 2);
                    break;
                case 38:
                    // The frame number is 0 at first and then negative, so the marker shows
                    // briefly and is erased.
                    paintMarker(graphics, readyReturn, 0 - actionCount / 2);
                    break;
                case 99:
                    paintBackground(graphics, true);
                    paintDiscards(graphics);
                    paintAllSeats(graphics);
                    paintWall(graphics);
                    paintReadyMarkers(graphics);
                    break;
                case 100:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 128, 128);
                    if (levelImage != null) {
                        graphics.drawImage(levelImage, (128 - levelImage.getWidth()) / 2, (128 - levelImage.getHeight()) / 2, 20);
                    }
                    break;
                default:
                    break;
            }
        }
        // Each pop-up's paint can return true to stop the ones after it.
        if (modalOpen && drawLayers && modalBox.paint(graphics)) {
            drawLayers = false;
        }
        if (infoOpen && drawLayers && infoBox.paint(graphics)) {
            drawLayers = false;
        }
        if (messageVisible && drawLayers) {
            paintMessageBox(graphics);
        }
        if (menuVisible && drawLayers) {
            paintMenu(graphics);
        }
    }

    /**
     * Frame loop: repaint is forced through serviceRepaints and one update follows, both under the
     * canvas lock that start() also takes. Frames aim at 50 ms with at least 5 ms of sleep, and an
     * exception pauses one second. The loop ends when gameThread refers to another thread or quit
     * is requested.
     */
    public final void run() {
        Thread thread = Thread.currentThread();
        while (thread == gameThread && !quitRequested) {
            try {
                long frameStart = System.currentTimeMillis();
                synchronized (this) {
                    if (!paused) {
                        try {
                            repaint();
                            serviceRepaints();
                        } catch (Exception e) {}
                    }
                    if (!paused) {
                        updateGame();
                    }
                }
                System.gc();
                long elapsed;
                if ((elapsed = System.currentTimeMillis() - frameStart) < 50L) {
                    int delay;
                    if ((delay = 50 - (int) elapsed) < 5) {
                        delay = 5;
                    }
                    Thread.sleep(delay);
                }
            } catch (Exception e) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e2) {}
            }
            frameCount++;
        }
        // Only a requested quit ends the MIDlet; a replaced thread simply exits.
        if (quitRequested) {
            gameThread = null;
            midlet.notifyDestroyed();
        }
    }

    public final void showNotify() {
        repaintNeeded = true;
        paused = false;
    }

    /**
     * Each call starts a new loop; an earlier loop stops on its next check because gameThread no
     * longer refers to it.
     */
    public final synchronized void start() {
        gameThread = new Thread(this);
        gameThread.start();
    }
}

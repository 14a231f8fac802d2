package unnamed;

/**
 * Constant tables shared by MahjongCanvas, Player and TextPanel. Tiles are kinds 1 to 34: three
 * suits 1-9, 10-18 and 19-27, then the honours 28-34 (winds 28-31, dragons 32-34). Layout values
 * are pixels on the 128 by 128 screen for tile cells of 10 by 14, the cell size of all three tile
 * sheets.
 */
public interface Scrollable {
    /**
     * Segment starts with a closing bound: the three suits, then each honour a segment of its own.
     */
    short[] suitStarts = {1, 10, 19, 28, 29, 30, 31, 32, 33, 34, 35};
    /**
     * The 13 terminal and honour kinds, ascending.
     */
    short[] terminalTiles = {1, 9, 10, 18, 19, 27, 28, 29, 30, 31, 32, 33, 34};
    /**
     * The five kinds of scoring element 8: 2, 4, 6 and 8 of the third suit and the green dragon.
     */
    short[] greenTiles = {20, 22, 24, 26, 33};
    /**
     * The kinds of scoring element 10, all seven honours.
     */
    short[] honorTiles = {28, 29, 30, 31, 32, 33, 34};
    /**
     * (pattern id, weight) pairs for Player.setHandType(-1); id 41 is a plain hand with no planned
     * groups.
     */
    short[] specialPool = {41, 120, 28, 8, 17, 8, 27, 8, 26, 6, 29, 6, 24, 6, 25, 6, 30, 6, 32, 6, 20, 5, 22, 4,
            18, 4, 19, 4, 23, 4, 15, 4, 16, 3, 13, 3, 14, 2, 3, 2, 4, 2, 5, 2, 6, 2, 7, 2, 8, 2, 9, 2, 10, 2, 11, 2,
            12, 2, 0, 1, 1, 1, 2, 1, 21, 1};
    /**
     * Scoring element i is worth scoreMultipliers[k] for scoreThresholds[k] <= i <
     * scoreThresholds[k + 1]; group 0 holds the limit hands.
     */
    short[] scoreThresholds = {0, 13, 18, 29, 39};
    short[] scoreMultipliers = {13, 3, 2, 1};
    /**
     * Hand slots per row: slots 0 to 6 in the first row, 7 to 13 in the second.
     */
    byte[] handRows = {7, 7};
    /**
     * x, y of hand slot 0 for seat 0 (bottom) and seat 1 (top).
     */
    short[] seatOrigins = {8, 98, 8, 16};
    /**
     * Per layout (seat 0, seat 1, seat 0 face up): x step between slots, y step to seat 0's second
     * row.
     */
    short[] tileSteps = {10, 14, 10, 14, 10, 14};
    /**
     * Per layout: x width a slot clears, y step up to seat 1's second row.
     */
    short[] tileSpacing = {10, 14, 10, 14, 10, 14};
    /**
     * Per seat: where a four of a kind's fourth tile goes from the meld's middle tile.
     */
    short[] markerOffsets = {0, -4, 0, 4};
    /**
     * Per seat: x, y of the item effect icons.
     */
    short[] markerOrigins = {108, 106, 108, 12};
    /**
     * Per seat: x, y, direction along the row and sign of the rows of the discard pile.
     */
    short[] discardLayout = {8, 80, 1, -1, 78, 33, -1, 1};
    /**
     * Per sheet: cell width and height.
     */
    short[] tileSizes = {10, 14, 10, 14, 10, 14};
    /**
     * [1]: y of the second line of seven in the new-hand chooser; [5] + 1: y from one discard row
     * to the next.
     */
    short[] tileGaps = {0, 15, 0, 0, 0, 14};
    /**
     * [1]: y offset of a wall stack's second tile; [5]: the cut of the wall clip's height.
     */
    short[] wallInsets = {0, 3, 0, 0, 0, 3};
}

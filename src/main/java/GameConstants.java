/**
 * Holds constant tables shared by classes that implement this interface. Every field is implicitly
 * public, static and final, and colorTable is built once by buildColorTable when the interface is
 * initialised. Several tables are sized to match one another, as their own comments note.
 */
public interface GameConstants {
    /**
     * Five values that fall from 7000 to 5500; the last two are equal.
     */
    int[] comboWindows = {7000,6500,6000,5500,5500};

    /**
     * Four colours that run from black through dark red to pure red.
     */
    int[] shadeColors = new int[]{
        0x000000,  0x3E0700,  0x9A0000,  0xFF0000
    };
    /**
     * A four-step ramp like shadeColors that ends in yellow instead of red.
     */
    int[] shadeColorsAlt = new int[]{0x000000,0x3C3E00,0x949600,0xF2FF00};
    /**
     * Fifteen rows of four values, each from 0 to 4. Rows 0, 9, 10 and 14 are identical, and so
     * are rows 1, 6 and 11.
     */
    int[][] tileLayouts = {
         {1,4,3, 0},
         {1,0,3, 2},
         {1,2,4, 0},
         {2,0,3, 1},
         {0,4,3, 1},
         {1,0,4, 1},
         {1,0,3, 2},
         {1,2,4, 1},
         {2,1,3, 1},
         {1,4,3, 0},
         {1,4,3, 0},
         {1,0,3, 2},
         {1,2,4, 0},
         {2,4,3, 1},
         {1,4,3, 0},
        
    };
    
    /**
     * Fifteen rows of four. In many rows one value is far larger than the rest, such as 25000 in
     * row 0.
     */
    int[][] tileSpecs = {
         {2,25000,5,2},
         {5,5,5,1},
         {4,2,50000,6},
         {8,4,8,1},
         {3,120000,12,3},{5,3,37500,8},{8,12,12,2},
         {6,4,80000,8},
         {8,12,8,3},
         
         {3,160000,16,4},
         {8,50000,8,8},
         
         {10,14,13,4},
         {10,6,150000,10},
         {12,200000,16,5},
         {4,250000,20,5},
         
    };
    
    /**
     * Fifteen pairs with values from 0 to 3, the same count as the rows of tileLayouts and
     * tileSpecs.
     */
    int[][] tileOffsets = {
        {0,0},{3,0},{1,3},{0,0},{2,0},
        {0,0},{3,1},{1,1},{0,0},{2,0},
        {1,1},{2,2},{0,3},{1,2},{2,1},
        
    };
    /**
     * rowPatterns has 5 rows of 16 and cycleOrder 5 rows of 15, matching the 5 entries of
     * comboWindows, colorPairs, previewAction and previewFrameCounter.
     */
    int[][] rowPatterns = {
         {3,3,3,0,2,2,2,0,2,2,2,0,0,0,0,0},
         {2,2,2,0,2,2,2,0,2,2,2,0,3,3,3,0},
         {2,2,2,3,3,3,3,4,2,2,2,3,0,0,0,0},
         {3,2,1,2,1,3,2,2,2,2,3,1,2,1,2,3},
         {2,3,2,2,2,2,3,2,2,2,2,3,3,2,2,2}
    };
    /**
     * Twelve rows of nine. The last three columns hold either a triple of -1, a triple of -2, or
     * non-negative values.
     */
    int[][] cellRules = {
        {  0,  1,  2,  8, 10,  5, -1, -1, -1 },
        {  8, 10,  9,  8, 10,  5, -1, -1, -1 },
        {  0,  8,  4,  8, 10,  5, -1, -1, -1 },
        {  0,  9,  6,  9, 10,  1, -1, -1, -1 },
        {  5,  4, 10,  8, 10,  5, -2, -2, -2 },
        {  9,  4,  8,  8, 10,  5, -2, -2, -2 },
        {  5,  9,  9,  5,  1,  1, -2, -2, -2 },
        {  0,  0,  8,  8,  0,  0,  0,  8,  4 },
        {  0,  4,  6,  9, 10,  5,  0,  8,  0 },
        {  0,  4,  6,  9, 10,  5,  0,  0,  0 },
        {  2,  0,  0,  0, 10,  5,  0,  2,  0 },
        {  0,  4,  6,  9, 10,  5, -1, -1, -1 }
    };
    /**
     * The three values 0 to 2, the same range that every entry of cycleOrder uses.
     */
    int[] lanes = {0,1,2};
    /**
     * Four y positions, the same count as goalPanelWidths and goalPanelX.
     */
    int[] goalRowY = {73,125,180,204};
    /**
     * Five y positions 18 apart, starting at 62.
     */
    int[] summaryGoalRowY = {62,80,98,116,134};
    int[] goalPanelWidths = {76,76,90,79};
    /**
     * Derived from goalPanelWidths with integer division: 75, 240-90 = 150, and
     * 120-79/2 = 120-39 = 81, which centres the last panel on 120.
     */
    int[] goalPanelX = {0,76-1,240-90,120-79/2};
    int[][] cycleOrder = {
        {1,2,0, 1,2,2,0,1, 2,1,1, 2,0,1,2},
        {2,0,1, 2,1,0,1,2, 1,2,2, 0,1,2,1},
        {0,1,2, 1,2,1,2,1,2, 0,0,1,2,1,2},
        {1,2,1, 2,0,2,1,2, 0,1,1,2,1,2,0},
        {2,1,2, 0,1,1,2,0,1,2,2,1,2,0,1}
    };
    /**
     * Five pairs, each a darker and a lighter shade of one hue.
     */
    int[][] colorPairs = {
        { 0xE60016, 0xFF6F7D }, { 0xD000E6, 0xF06FFF }, { 0x00A3E6, 0x6FD6FF }, { 0xE6E300, 0xFFFD6F }, { 0x158E00, 0x43FF21 }
    };
    /**
     * Four rows of five colours, each with 0 in its second slot.
     */
    int[][] boxColors = {
        { 0x04FF00,0x0000,0x68FF66, 0x03B200,0x49B247 }, { 0x00D7FF,0x0000,0x66E6FF,0x0096B2,0x47A2B2 },
        {0xF8FF00, 0x0000, 0xFAFF66, 0xADB200, 0xA9B200},
        { 0x7F7F7F,0x0000,0xB2B2B2,0x595959,0x7C7C7C}
    };
    
    /**
     * Twenty rows, each four RGB colours followed by a value from 0 to 2.
     */
    int[][] colorTable = buildColorTable();
    /**
     * Base x of MainCanvas.mainActor on the level list by selected level, drawn with offsets in
     * GameScreen2; entry 5 is for the overlay of level 4. menuActorY holds the matching base y.
     */
    int[] menuActorX = {0,0,0,0,0,0};
    int[] menuActorY ={ 0x44,0x41,0x46,0x51,0x57,0x46 };
    /**
     * Six entries, the same count as menuActorX and menuActorY.
     */
    int[] actorBaseY={ 30,46,38,38,46,30 };
    /**
     * Seven entries, paired by index with the seven of previewY.
     */
    int[] previewX = { 13,13,16,13,16,46,27 };
    int[] previewY = { 40,46,46,35,38,40,43 };
    /**
     * Five entries each, the same count as comboWindows.
     */
    int[] previewAction = {4,0,3,0,6};
    int[] previewFrameCounter = {2,0,2,0,0};
    /**
     * swarmPositions, swarmSpeeds and swarmPeriods each hold 12 entries, one per crowd member.
     */
    int[][] swarmPositions = {
        { 9,231 },{ 49,231 },{ 162,227 },{ 205,229 },{ 107,231 },{ 85,238 },{ 180,225 },{ 27,237 },{ -6,242 },{ 128,237 },{ 105,231 },{ 66,238 }
    };
    /**
     * Every speed is negative, either -1 or -2.
     */
    int[] swarmSpeeds = { -1, -2, -2, -1, -1, -1, -2, -1, -2, -2, -1, -1 };
    /**
     * Each entry is either 1 or 2.
     */
    int[] swarmPeriods = { 1,2,1,1,2,1,1,1,1,1,1,1 };

    
  
/**
 * Each call builds a new array; colorTable holds the one made when the interface was initialised.
 */
static int[][] buildColorTable() {
    return new int[][]{
        { 0xA50073,0xF50098,0xF50098,0xA50073,0 },
        { 0x0D008E,0xA93FFB,0xA93FFB,0x0D008E,0 },
        { 0x5F008E,0xEB17AA,0xEB17AA,0x5F008E,0 },
        { 0xE0C5DD,0x7E1C1C,0xE0C5DD,0xE0C5DD,0 },
        { 0x399431,0x29F78C,0x29F78C,0x399431,1 },
        { 0x323594,0x59B0E0,0x323594,0x323594,1 },
        { 0x610101,0xFF0000,0x610101,0xFF0000,2 },
        { 0xE71010,0xFFFE00,0xE71010,0xE71010,2 },
        { 0x08007B,0x3939FF,0x3939FF,0x08007B,1},
        { 0xFFFF00,0xFF0000,0xFFFF00,0xFFFF00,2 },
        { 0x000000,0xFFFFFF,0x000000,0xFFFFFF,2 },
        { 0x0E8400,0x59FF39,0x59FF39,0x0E8400,1},
        { 0xFF5100,0xAA0800,0xAA0800,0xFF5100,1 },
        { 0x7B088C,0xDC00FF,0xDC00FF,0x7B088C,1 },
        { 0x0000FF,0x00FF00,0xFF0000,0xFFA800,1 },
        { 0x183797,0xE2120C,0xFFFFFF,0x0B4AB1,0},
        { 0xFF0000,0xB20000,0x5000B2,0x0A00B2,0 },
        { 0x00B46E,0x12F75A,0x12F75A,0x00B46E,1},
        {0x1D1572,0xC08CFD,0x1D1572,0x1D1572,2},
        {0x0CFF00,0x02115E,0x02115E,0x0CFF00,1}
    };
}

    
    
}

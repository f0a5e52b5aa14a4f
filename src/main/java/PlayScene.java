/*
 * Runs one level of a tile-based MIDP game and the results screens between levels. onStart sets
 * mode and difficulty values, loads images, sprite archives, fonts and text tables, sizes an
 * off-screen back buffer, and then calls startLevel; onExit releases the same resources. update
 * runs once per tick and sends control down one branch: an open menu takes all input, demoMode
 * steps through stages, a reached exit runs a three-phase score tally, a finished player plays a
 * fall and respawns, and otherwise the scene animates tiles, runs timers, updates enemies and
 * other objects, moves the player and makes the camera follow. Many values it reads, such as now,
 * points, stageIndex and stageCount, belong to AppHost.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Relies on fields and helpers inherited from AppHost through GameScene, including gameLoop, midi,
 * textFont and tileMap; the stage-loading methods that update calls are its own.
 */
public final class PlayScene extends GameScene {
    /**
     * Scratch buffer, cleared with setLength(0) before each string is built, so every text draw in
     * a frame reuses this one instance.
     */
    private StringBuffer textBuffer = new StringBuffer();
    private StringBuffer[] menuItems = new StringBuffer[5];
    // --- Message dialog flags ---
    private boolean menuOpen;
    private int screenState;
    private boolean hudDirty;
    private int menuIndex;

    /**
     * Last help page that the left and right keys page to (pages 0 to 9).
     *
     * Highest value helpPage may reach, so slots run from 0 to 9; the right slot arrow is hidden at
     * this index.
     */
    private int lastHelpPage = 9;

    /**
     * Current scroll offset for map selection.
     */
    private int scrollOffset = 0;
    private byte startLives = 2;
    private byte speedFactor = 1;

    /** Maximum level index for the world map. */
    private byte maxLevel = 10;

    /**
     * Loaded from "/pt.csp" in onStart and released in onExit.
     */
    private SpriteSheet particleSheet;
    // Particle properties.
    private int[][][] effects = new int[30][30][10];
    /**
     * True while the emitter still has at least one live particle; updateEffects recomputes this every
     * frame.
     */
    private boolean[] effectActive = new boolean[30];
    private int[][] levelConfig = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 40, 41, 0, 0, 0, 40, 35, -1, 0, 2, 2, 0, 0, 1, 0, 0, 1},
            {655, -655, 655, -655, 40, 41, -32768, 0, 0, 40, 35, -1, 3, 2, 2, 0, 0, 1, 0, 0, 1},
            {131072, -131072, 262144, 65536, 40, 41, 13107, 1, 0, 60, 10, 102, 57, 71, 21, 15, 25, 0, 4, 6, 30},
            {65536, -65536, 65536, -65536, 40, 41, 0, 0, 0, 40, 35, -1, 6, 4, 2, 0, 0, 1, 0, 0, 3},
            {65536, -65536, 65536, -65536, 40, 41, 0, 0, 0, 40, 35, -1, 11, 4, 2, 0, 0, 1, 0, 0, 3},
            {131072, -131072, 262144, 65536, 40, 41, 26214, 1, 0, 40, 35, -1, 16, 0, 0, 0, 0, 1, 0, 6, 10},
            {196608, -196608, 393216, 131072, 40, 41, 26214, 1, 0, 40, 35, -1, 16, 0, 0, 0, 0, 1, 0, 6, 20},
            {196608, -196608, 393216, 131072, 40, 41, 26214, 1, 0, 40, 35, -1, 23, 0, 0, 0, 0, 1, 0, 3, 5},
            {196608, -196608, 393216, 131072, 40, 41, 26214, 1, 0, 40, 35, -1, 16, 0, 0, 0, 0, 1, 0, 6, 10},
            {196608, -196608, 393216, 131072, 40, 41, 26214, 1, 0, 40, 35, -1, 16, 0, 0, 0, 0, 1, 0, 9, 10},
            {131072, -131072, 262144, 65536, 40, 41, 26214, 1, 0, 40, 35, -1, 16, 0, 0, 0, 0, 1, 0, 6, 2},
            {196608, -196608, 393216, 131072, 40, 41, 26214, 1, 0, 40, 35, -1, 16, 0, 0, 0, 0, 1, 0, 6, 20},
            {196608, -196608, 196608, -196608, 40, 41, 13107, 1, 1, 40, 15, -1, 50, 0, 0, 0, 0, 1, 1, 3, 30}};
    private StringBuffer[] hintTexts = new StringBuffer[5];
    private boolean demoMode;
    private byte storyPage;
    private byte animTick;
    /**
     * Maps a log page number to its first entry in levelNames; render adds animTick to it.
     */
    private byte[] frameOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * In demoMode, each action press increments animTick, and a stage is loaded or latched only
     * when animTick equals frameDelays[storyPage].
     */
    private byte[] frameDelays = {1, 1, 1, 1, 1, 1, 1, 1, 1};
    private StringBuffer[] levelNames = new StringBuffer[5];
    // --- Player position & movement ---
    /**
     * Horizontal position in 16.16 fixed point: update shifts it right by 16 to get pixels, while
     * playerY is already in pixels.
     *
     * Player x with 16 fractional bits: every comparison shifts it right by 16 before comparing
     * with object coordinates, so 0x100000 stands for 16 units.
     *
     * Kept in fixed point, since tryActivateRope shifts it right 16 to get pixels, while playerY
     * is passed on unshifted.
     *
     * Stored in 16.16 fixed point; playerY below is a plain integer in the same world units, where
     * one tile is 16 units.
     *
     * fixed point: >> 16 gives pixels, a further >> 4 gives tiles
     */
    private int playerX = 0; // 16.16 fixed-point X
    /**
     * Unlike playerX, kept in whole units: it is compared with object coordinates without any
     * shift.
     *
     * Top of the player box in pixels; the feet are at playerY + playerHeight, and the top edge
     * used for head tiles and overlaps is playerY + headOffset.
     */
    private short playerY = 0; // Pixel Y
    /**
     * jumpCounter holds an x in the same fixed point as playerX; blocked movement restores it, and
     * comparing it with playerX gives the direction moved this frame. velocityX is set to plus or
     * minus 458752 (7 << 16) on a knockback and zeroed by several contacts.
     */
    private int jumpCounter = 0;
    /**
     * Value playerY is restored to when a type-84 path end hits the player in updateRopes.
     */
    private short groundY = 0;
    /**
     * Static, so the value is shared by all instances; onStart assigns the same two values
     * whatever the difficulty.
     *
     * 0x6666 in 16.16 is about 0.4 px per frame. It is taken off velocityX each frame while
     * throwing or airborne; ground friction with no keys held takes twice that, about 0.8.
     */
    private static int accelStep = 26214; // Speed change per frame
    /**
     * 0x60000 is 6.0 px per frame in 16.16. It caps walking speed and the speed given when leaving
     * a rope; side jumps set 7.0 directly and are not capped here.
     */
    private static int jumpSpeedB = 393216; // Maximum horizontal speed
    /**
     * During the fall sequence it is subtracted from playerY each tick, so positive values move
     * the player up the screen.
     *
     * Set to 9 by the path-end hit in updateRopes.
     */
    private byte velocityY = 0;
    // --- Physics & Timers ---
    /**
     * guardTimer and landingState keep velocityY from this tick and from the previous tick;
     * isGrounded is set once both are zero.
     */
    private byte guardTimer = 0;
    /**
     * While this is 1, walking, crouching and idle animation switches are skipped; any nonzero
     * value also blocks starting a normal jump unless isGrounded is set.
     */
    private byte landingState = 0;
    // --- Game state flags ---
    private boolean finished; // Player has lost a life
    // --- Animation ---
    private byte animState; // Animation state constant
    /**
     * The fall sequence starts once now has passed deathTime by more than 20, unless effectPlayer
     * finishes first.
     */
    private long deathTime; // Game time when the life was lost
    private boolean hurt;
    /**
     * Counts down by one per live tick. Below 330 the blink starts, below zero the level fails,
     * and scoreDelta is derived from the amount used.
     *
     * Feeds the time bonus (13200 - elapsedTicks) / 33. The cast happens before the division, and
     * values past 13200 give a negative bonus.
     */
    private long elapsedTicks;
    private long lastBlinkTime;
    private boolean blinkOn;
    private int deathCount;
    /**
     * coinTotal, the coins the stage holds, is only ever raised to coinCount; when they match at
     * the exit, 5000 is added to score.
     */
    private short coinCount; // Coins collected in this level
    private short coinTotal;
    private boolean exitReached;
    /**
     * Example: elapsedTicks 3300 gives (13200 - 3300) / 33 = 300. It is computed both when a life
     * is lost and when the exit is reached.
     */
    private int scoreDelta; // Time bonus for the level
    private long lastEventTime; // Timestamp for level transition
    /**
     * Results sequence step when exitReached is set: 0 waits, 1 counts pendingScore into score, 2
     * blinks and waits for the action key.
     */
    private byte fallPhase;
    private boolean stageLoaded;
    private byte hitCounter = 0;
    /**
     * Plays clips from levelArchive; clip 1 runs at start and clip 11 is the fall clip.
     */
    private AnimationPlayer effectPlayer = new AnimationPlayer();
    private SpriteAnimation levelArchive; // Main character sprite
    /**
     * Index of the highlighted menu row, kept in the range 0 to menuItems.length - 1 by wrap-around.
     */
    private int frameCounter;
    /**
     * Lowest value velocityY may reach while falling: 8 by default and 4 when difficulty is 1, so
     * the fall is slower on that setting.
     *
     * Fall speed limit: every decrement of velocityY requires velocityY > -gravity, so a fall
     * never moves more than 8 pixels per update.
     */
    private byte gravity = 8;
    private byte jumpFrames = 11; // Jump length in frames
    private static byte defaultFrame = 11; // Jump length when leaving a rope
    /**
     * Set after two ticks with zero vertical velocity; while set, jumpHeight counts down, and
     * reaching zero clears it again.
     */
    private boolean isGrounded;
    private byte jumpHeight;
    // --- Player box ---
    /**
     * Together with playerHeight, used to place centerX and centerY so the player's box sits in
     * the middle of the view.
     *
     * Added to the player's x when testing the 120-unit wake range of dormant enemies.
     */
    private short playerWidth = 19;
    /**
     * Added to playerY to get the player's foot row for the type -5 start test.
     */
    private short playerHeight = 47;
    /**
     * 0 when standing and 18 while crouched (the down key). It shifts the tile scan window in
     * scanNearbyTiles 18 px lower.
     */
    private short headOffset = 0;
    /**
     * Set by the down key. While set, the jump and fire keys first try to stand up, and that only
     * succeeds if neither head tile is in the blocking range 1..23.
     */
    private boolean attacking = false;
    /**
     * Path-end hits in updateRopes only count while this is zero or below.
     */
    private byte cooldown; // Frames of invulnerability left after a hit
    /**
     * Frames of hit immunity given when a hit only costs shield.
     */
    private byte cooldownDuration = 30;
    /**
     * Map size in tiles; tile animation skips columns past mapWidth and rows past mapHeight, and
     * the re-centre scroll treats reaching them as the far edge.
     *
     * Map width in tiles, used for camera clamping and tile bounds checks; visibleColumns, by
     * contrast, is the back buffer's width in tiles.
     */
    private short mapWidth;
    /**
     * Map height in tiles; (mapHeight + 1) << 4 serves as the bottom limit in units for enemy
     * culling.
     */
    private short mapHeight;
    /**
     * Scratch value shared by both scroll methods for the layer-3 code currently being applied.
     *
     * Scratch values that every draw call overwrites; they carry nothing from one call to the
     * next.
     */
    private int tileCode = 0;
    private int tileSrcX = 0;
    private int tileSrcY = 0;
    private int tileDestX = 0;
    private int tileDestY = 0;
    private int backTileId = 0;
    private int backSrcX = 0;
    private int backSrcY = 0;
    private int shiftX;
    private int shiftY;
    private int extraWidth;
    private int rightWidth;
    private int endY;
    private int restHeight;
    /**
     * Margins in view pixels: the camera scrolls when the player leaves the box these define.
     */
    private short centerX;
    private short centerY;
    /**
     * Index 0 is the main tile atlas, 1 the atlas for map layer 0 and 2 the atlas for map layer 2;
     * each is a grid of 8x8 cells, 8 cells to a row.
     */
    private Image[] frameImages = new Image[3];
    // --- Enemies & items ---
    /**
     * Index into the per-type tables for the object being processed; each loop overwrites it, so
     * it is only valid during that object's own update.
     */
    private int current;
    /**
     * Projectile slots: column 0 is the kind (0 marks a free slot), 1 the source enemy, 3 and 4
     * the position, 5 the mode, 7 the value from itemKinds.
     *
     * Projectile rows: [0] type, where type minus one indexes enemySpeeds; [3],[4] pixel position;
     * [5],[6] velocity; [7] the largest value [6] may grow to.
     */
    private short[][] extras = new short[12][8];
    /**
     * Indexed by projectile kind in spawnProjectile and copied into column 7 of the slot.
     */
    private static final byte[] itemKinds = {0x01, 0x02, 0x00, 0x00, 0x00, 0x00, 0x06, 0x06};
    /**
     * Parallel tables indexed by an enemy's trigger kind enemies[i][7]: horizontal reach, vertical
     * half-reach and the x speed passed to spawnProjectile. For kind 3 facing 0 the player triggers
     * it when objX < px < objX + 150 and objY − 50 < py < objY + 50.
     */
    private static final short[] enemyWidths = {10, 20, 10, 150, 150, 150, 64, 64};
    private static final short[] enemyHeights = {10, 20, 10, 50, 50, 20, 128, 128};
    private static final short[] shotSpeeds = {0, 0, 5, -5, -5, 5, 0, 0};
    /**
     * Indexed by switch type minus one: a positive value names a region in menuSheet, a negative
     * value names region abs(value) in dialogue.
     *
     * Indexed by kind - 1 in updateProjectile: a negative entry selects frame |value| of dialogue,
     * any other selects that frame of menuSheet, to size the projectile.
     *
     * A positive entry is a menuSheet region index, and a negative entry's magnitude is a
     * dialogue region index; the region's size gives the projectile's width and height.
     */
    private static final byte[] enemySpeeds = {2, 3, 2, 2, 3, -4, -4};
    /**
     * Indexed by projectile kind and added to the enemy's top edge for the spawn y.
     */
    private static final byte[] shotOffsets = {0, 0, 8, 8, -13, -13, 16, 16};

    private byte rowCount = 15;
    /**
     * Slots of 13 shorts for updateBullets: [0] type (0 = empty), [1],[2] home tile, [3],[4]
     * position, [5] direction 0..3, [6] speed, [7] width in tiles, [9] flag index or delay
     * counter, [10] timer or fall speed, [11] sub-state, [12] behaviour.
     *
     * Block rows: [0] marker tile, [1],[2] home tile, [3],[4] pixel position, [5] to [7] and [11]
     * set from neighbouring markers, [8] marker parity, [12] kind from spawnObject.
     */
    private short[][] blocks = new short[rowCount][13];

    private byte enemyCount = 14;
    /**
     * Slots of 11 shorts: [0] type (0 = empty), [1],[2] home tile, [3],[4] position, [5] state
     * (-100 dying, -101 falling away), [6] facing, [7] trigger kind, [8] wake phase, [9] fall
     * speed while -101, [10] cleared whenever enemyActive is false.
     *
     * Each slot holds 11 shorts. [0] is the enemy type, with 0 meaning an empty slot; [1] and [2]
     * are the tile position dropSlot writes back to; [4] is the vertical position used to aim the
     * rope.
     *
     * Enemy rows use column 0 as a 1-based index into enemyTypes, 3 and 4 as left and bottom, 5 as
     * health, 6 as facing and 10 as a hit-this-frame flag.
     */
    private short[][] enemies = new short[enemyCount][11];
    private static final short[][] enemyTypes = {
        {0, 1, 2, 50, 24, 53, 50, 0, 3, 0, 0, 0},
        {3, 2, 2, 50, 38, 32, 100, 1, 0, 0, 0, 1},
        {2, 1, 2, 50, 24, 15, 200, 0, 0, 0, 0, 1},
        {1, 1, 2, 50, 24, 53, 50, 0, 0, 1, 0, 0},
        {0, 1, 3, 50, 24, 53, 50, 0, 0, 0, 0, 0},
        {6, 3, 5, 50, 35, 33, 100, 1, 0, 0, 0, 2},
        {6, 4, 5, 50, 35, 33, 100, 1, 0, 0, 0, 2},
        {5, 1, 2, 50, 24, 53, 100, 0, 0, 0, 0, 0},
        {-3, 0, 0, 50, 32, 96, 10, 0, 0, 0, 1, 2},
        {-1, 0, 0, 50, 0, 0, 0, 0, 4, 0, 1, 2},
        {-1, 0, 0, 50, 0, 0, 0, 0, 5, 0, 1, 2},
        {-2, 0, 0, 50, 16, 16, 0, 0, 6, 0, 1, 2},
        {-2, 0, 0, 50, 16, 16, 100, 0, 7, 0, 1, 2},
        {-3, 0, 0, 50, 32, 96, 60, 0, 0, 0, 1, 2},
        {-20, 0, 0, 50, 20, 23, 23, 0, 0, 0, 0, 1},
        {-21, 0, 0, 100, 15, 24, 60, 0, 0, 0, 0, 2},
        {-22, 0, 0, 100, 41, 21, 60, 0, 0, 0, 0, 2},
        {-10, 0, 0, 100, 42, 32, 60, 0, 0, 0, 0, 2},
        {-10, 0, 0, 100, 32, 48, 60, 0, 0, 0, 0, 2},
        {-10, 0, 0, 100, 16, 32, 60, 0, 0, 0, 0, 2},
        {-4, 0, 0, 15, 0, 0, 15, 0, 4, 0, 1, 2},
        {-4, 0, 0, 15, 0, 0, 15, 0, 5, 0, 1, 2},
        {-5, 0, 0, 15, 48, 48, 15, 0, 0, 0, 1, 2}};
    /**
     * Parallel to enemies by slot index.
     */
    private AnimationPlayer[] enemySprites = new AnimationPlayer[enemyCount];
    private SpriteAnimation bonusArchive;
    /**
     * Indexed by blocks[i][9] and blocks2[i][8]; with 16 entries those values must stay within
     * 0..15.
     *
     * One flag per item-layer value 88..103, indexed by value minus 88.
     */
    private boolean[] itemFlags = new boolean[16];
    private short[][] itemData = new short[16][5];

    private byte buttonCount = 10;
    /**
     * Slots of nine shorts for updateBlocks: [0] type (0 = empty), [6] a counter, [8] an itemFlags
     * index.
     *
     * Rows of blocks2 use [3],[4],[5],[6] as the x, y, width and height that updateExtras tests
     * projectiles against.
     */
    private short[][] blocks2 = new short[buttonCount][9];
    /**
     * Indexed by platform kind; column 0 picks how render draws it, 1 for a single block with a
     * cap on top, 2 for a vertical column.
     *
     * Per-type rows for blocks2; updateBlocks reads only column 0, where 2 enables the [6]
     * countdown.
     *
     * Rows are chosen by tileToSlot of a blocks2 kind; only column 0 is read here, and a value
     * of 1 lets the player push that row.
     *
     * Rows are picked by t in spawnObject; columns 1 and 2 are multiplied by 16 to give a
     * rectangle's width and height, and column 3 is copied as is.
     */
    private static final byte[][] directionTable = {
        {0x01, 0x03, 0x03, 0x00},
        {0x01, 0x03, 0x03, 0x01},
        {0x01, 0x03, 0x03, 0x00},
        {0x02, 0x01, 0x04, 0x02},
        {0x02, 0x01, 0x04, 0x03},
        {0x02, 0x01, 0x04, 0x02},
        {0x02, 0x01, 0x04, 0x02}};
    /**
     * One flag per blocks2 row, set while a push is under way so effect 12 or 13 starts only on
     * the first frame of a push.
     */
    private boolean[] buttonPressed = new boolean[buttonCount];
    /**
     * While true, the walk animations are not restarted by the move keys.
     */
    private boolean anyPressed;

    /**
     * Used as a ring buffer: columnOffset and rowOffset mark where the camera's top-left tile sits
     * in it, and drawing wraps past the right and bottom edges back to 0.
     */
    private Image backBuffer; // Back buffer for rendering
    private Graphics backGraphics; // Graphics from the back buffer
    /**
     * Twice the buffer size, because each 8-pixel buffer tile covers 16 map pixels; cameraX and
     * cameraY become tile indices by shifting right 4.
     */
    private int worldScreenWidth;
    private int worldScreenHeight;
    /**
     * Image size rounded up to a multiple of 8, then one extra 8-pixel tile added, so a partly
     * scrolled tile still fits in the buffer.
     */
    private int bufferWidth;
    private int bufferHeight;
    private boolean justLanded;
    /**
     * cameraX and cameraY are in world units, 16 to a tile, while the screen shows 8 pixels per
     * tile; the low three bits of offsetX and offsetY give the sub-tile shift; visibleColumns and
     * visibleRows are the counts of tile columns and rows drawn.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Camera position in map pixels; shifting right by 4 gives the top-left tile used for tile
     * animation.
     *
     * Camera position in world units, where a tile is 16 units and halving gives screen pixels.
     *
     * Camera top-left in world units; objects further than viewMargin outside cameraX..cameraX +
     * worldScreenWidth or cameraY..cameraY + worldScreenHeight get culled.
     */
    private int cameraX;
    /**
     * Write positions in the tile ring buffer, moved 8 pixels per tile and wrapped to the buffer
     * size.
     */
    private int columnOffset;
    private int cameraY;
    private int rowOffset;
    /**
     * Buffer size in 8-pixel tiles, so also the number of tile columns and rows the animation loop
     * visits.
     */
    private int visibleColumns;
    private int visibleRows; // Number of tile rows
    /**
     * Flips whenever now has passed blinkTime by more than 5; it picks which frame of each
     * two-frame animated tile is shown.
     */
    private boolean blinkPhase = false;
    private long blinkTime;
    /**
     * At 3, the per-tick tile animation is skipped.
     */
    private byte currentStage = 0;
    private boolean startingLevel;
    /**
     * Horizontal camera follow runs only while this is 0 or 3.
     *
     * pendingAction is 1 after gripping solid tiles on the right, 2 on the left, and 3 while the
     * centre tile is in 40..45; 0 means none.
     */
    private byte pendingAction; // 1 and 2: side jump available, 3: special movement mode
    private byte activeDir2;
    private byte actionTimer;
    /**
     * True for the single tick after updatePlayerState changes attacking.
     */
    private boolean stateChanged;
    /**
     * While false, updateEnemies zeroes enemies[i][10] on every live enemy it reaches.
     */
    private boolean enemyActive; // Rope throw in progress
    private int selectedIndex; // Game time when the rope throw started
    /**
     * Attack boxes as {dx, dy, width, height}, with the row chosen by tryHitEnemy's frame.
     */
    private int[][] buttonRects = {
        {0, 0, 10, 10},
        {0, 10, 70, 30}
    };
    /**
     * Set to 10 when a hit is absorbed by the shield.
     */
    private int alertLevel;
    /**
     * At 2 or 3, update checks the player with validatePosition instead of calling updatePlayer.
     */
    private byte animStep; // 0: on foot, 2: on a rope, 3: on the thrown rope
    /**
     * Compared by reference with pathBuffers entries: the matching path gets strength 6 instead of
     * 3 in updateRopes.
     *
     * Path of the rope being swung on. Bit 2 of [0] switches to automatic sliding, and [3] is the
     * anchor X in 16.16 used for the swing pose and the leaving speed; it is set to null when the
     * player leaves the rope.
     *
     * Holds a reference to one row of pathBuffers, so changes made through it change that buffer,
     * and activeIndex records which row it is.
     */
    private int[] activeRope;
    /**
     * Clamped to 0 at the top end and to one below lastSegmentPos at the bottom end. It moves
     * 13107, about 0.2, per frame.
     */
    private int heroTime; // Position along the rope
    /**
     * Set to 30 on leaving a rope and decremented once per updatePlayerState call, never below zero.
     */
    private byte animCounter;
    private boolean heavy; // Thrown rope is out
    private byte itemTypeCount = 14;
    /**
     * Entries: [0] kind (80, 81, 84, 87), [2],[3] end point for kind 84, [8] index into
     * pathBuffers, which must be 0..3.
     */
    private short[][] ropes = new short[itemTypeCount][9];
    private static final int[] cameraSteps = {720896, 983040};
    /**
     * Point lists for ropes; a row of ropes picks its list through its slot 8.
     *
     * Four paths of 51 ints; element 0 carries flag bits, bit 1 of which updateRopes clears
     * near a kind-84 end.
     *
     * Four path buffers; an effect row keeps the index of its buffer in column 8.
     *
     * Each path needs 3 + 4 * points ints, so 51 ints hold at most 12 points.
     *
     * Four path slots of 51 ints, which is 3 header ints plus 12 points of 4 ints; a slot counts
     * as free when its flags word at index 0 is 0.
     */
    private int[][] pathBuffers = new int[4][51];
    /**
     * Has the same layout as a path, so any path given to simulateRope must also have no more than
     * 12 points.
     */
    private int[] pathCostA = new int[51];
    /**
     * [2] is the remaining throw length, reduced by 2.0 (131072) per frame until the rope attaches
     * or reaches zero; [3] is the anchor X used for the swing pose and the leaving speed.
     *
     * The path that drawPlayer passes to drawRope while heavy is set.
     */
    private int[] defaultLength = new int[51]; // Thrown rope
    private int activeIndex;
    private byte facingLeft; // Mirror flag
    // --- Keys ---
    /**
     * Any one of the three keys lets trigger kind 7 fire; hasKeyC also starts type -5 enemies.
     */
    private boolean hasKeyA;
    private boolean hasKeyB;
    private boolean hasKeyC;
    // --- Level info ---
    private boolean hasExit; // Exit message already shown
    private boolean loadPaths;
    /**
     * A checkpoint at (0, 0) counts as no checkpoint, because onTileEvent only loads the patch
     * when X or Y is nonzero.
     *
     * Position of the last tile 78, 79 or 80 met in the layer-3 scan, and a key of 1, 2 or 3 for
     * which of those it was.
     */
    private int checkpointX;
    private int checkpointY;
    private int checkpointKey; // Key that opens the checkpoint
    /**
     * While above zero, update counts it down and skips all play; when it reaches zero, the clip
     * origin is reset and collectItem(14, true) opens message 15 once.
     *
     * Set to 30 whenever the matching key loads the checkpoint patch.
     */
    private byte checkpointTimer; // Timer for checkpoint banner display
    /**
     * True while the slot view is open; helpPage selects the slot shown there.
     */
    private boolean helpOpen;
    /**
     * Items give 1..11 (item index plus one) or 9 through collectItem(8), and the locked exit
     * gives 13.
     */
    private byte helpPage; // Help or message page shown

    /**
     * Item animations indexed by item type minus one; entries 0 and 1 also serve as coin icons on
     * the HUD and the result panel.
     */
    private AnimationPlayer[] hudIcons = new AnimationPlayer[6];
    private SpriteAnimation menuArchive;

    private byte hudRows = 40;
    /**
     * Slots of eight shorts for updatePickups: [0] type (0 = empty), [3],[4] position, [5] state
     * (1 moving, 2 landed), [6] vertical speed, [7] horizontal step.
     *
     * HUD rows: [0] type (marker minus 23), [1],[2] tile, [3],[4] pixels, [5] 0 for placed and 1
     * for moving, [6] vertical velocity, [7] horizontal velocity.
     */
    private short[][] hudData = new short[hudRows][8];

    private SpriteSheet dialogue = new SpriteSheet();

    private byte flashColor;
    /**
     * Set to 10 on heavy landings and raised by 5 at random by type -5 landings.
     */
    private byte flashTimer;
    /**
     * Together with respawnRow, records the column (here) and row of the last item-layer tile
     * valued 31 touched while not jumping.
     */
    private int respawnColumn;
    private int respawnRow;
    /**
     * While set, update moves the camera 16 pixels per tick toward the player and does nothing
     * else until both axes settle.
     */
    private boolean needsScroll;
    /**
     * Bonus still to be added to score during result phase 1; its value is copied into scoreAtEnd
     * when phase 0 ends.
     *
     * Accumulates pickup points: 10 and 100 for the two coin types, and 1000, 2000 and 10000 for
     * keys A, B and C.
     */
    private int pendingScore;
    private int scoreAtEnd;
    /**
     * Set by startLevel; while set, demoMode presses at the ends of the stage range load a stage
     * instead of latching.
     */
    private boolean interruptFlag;
    private Image effectImage;

    private static int stageA;
    private static int stageB;
    private static int stageC;
    private static int stageD;
    private static int stageE;
    private static int stageF;
    private static int stageG;
    private static int stageH;
    private static int stageI;
    private static int stageJ;
    private static int stageK;
    private static int stageL;
    private static int stageM;
    private static int stageN;
    private static int stageO;
    private static int stageP;

    // Offsets für die vier Richtungen
    /**
     * Up, right, down and left as tile offsets, with y growing downward.
     */
    private static final byte[][] directionVectors = {
        {0, -1}, // UP
        {1, 0}, // RIGHT
        {0, 1}, // DOWN
        {-1, 0} // LEFT
    };

    /**
     * Once set, bossTimer counts down each tick and updatePlayerState is no longer called; at zero
     * the level ends as cleared.
     *
     * Latched by the first type -10 enemy whose updateEnemy returns true; later true results no
     * longer skip the rest of that enemy's tick.
     */
    private boolean bossTriggered;
    private int bossTimer;
    /**
     * Reset at the start of updateBullets and set when any bounceOnSpring call in that pass
     * returns true.
     */
    private boolean bounceBlocked;
    /**
     * Twice clipW and clipH, so they are in the same doubled scale as cameraX and cameraY.
     */
    private short worldViewWidth;
    private short worldViewHeight;
    private boolean levelDone;
    private boolean blockedAhead = false;

    /**
     * Set from mode in onStart: 5 for mode 1, otherwise 4; copied into lastScreen when the goal
     * clip ends.
     */
    private int screenMode;
    private int lastScreen;
    /**
     * Clip rectangle in view pixels. onStart sets it to the whole of sourceImage, and the end of
     * the checkpoint pause moves its origin back to 0, 0.
     */
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;
    /**
     * Size of sourceImage, which sizes the clip rectangle and the back buffer.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Shake offsets in pixels: render picks them at random while a shake runs and adds them to
     * every draw.
     */
    private int shakeX;
    private int shakeY;
    /**
     * Hearts. A hit costs one while more than one is left, pickup 29 adds one up to maxShield,
     * and a stage start or a retry refills them.
     */
    private byte shield;
    private byte maxShield = 3;
    /**
     * Story-page latches set in demoMode at the group bounds and at the ending; nothing reads them
     * yet.
     */
    private boolean centerLatched;
    private boolean leftLatched;
    private boolean rightLatched;
    private boolean leftNeedsSound;
    private boolean rightNeedsSound;
    /**
     * When set, leaving the results for the next stage plays jingle 3; nothing sets it yet.
     */
    private boolean playCue;
    /**
     * Makes a shield drop from a dying enemy rarer as it grows; nothing writes it yet, so the
     * drop chance stays 2 in 4.
     */
    private int scrollX;

    /**
     * Maps mode to screenMode (1 gives 5, any other value gives 4, and mode 2 also sets
     * blockedAhead). It then sets the fall values for the difficulty, loads all assets and starts
     * the level.
     */
    public final void onStart() {

        if (mode == 1) {
            screenMode = 5;
        } else if (mode == 2) {
            screenMode = 4;
            blockedAhead = true;
        } else {
            blockedAhead = false;
            screenMode = 4;

        }

        if (difficulty == 1) {
            defaultFrame = 13;
            gravity = 4;
            accelStep = 26214;
            jumpSpeedB = 393216;
        } else {
            defaultFrame = 11;
            gravity = 8;
            jumpSpeedB = 393216;
            accelStep = 26214;
        }
        // jumpFrames starts at the frame that difficulty picked; it is 13 on difficulty 1 and 11
        // otherwise.
        jumpFrames = defaultFrame;

        // Any exception ends loading early and is ignored, so releaseResources and startLevel
        // still run with whatever was loaded by then.
        try {

            // logoImage is set only while loadPalettes and loadSprites run and is cleared right
            // after them.
            logoImage = Image.createImage("/cs.png");
            loadPalettes();
            loadSprites();

            logoImage = null;

            // The first clip rectangle covers the whole source image, and the back buffer is sized
            // from it.
            imageWidth = sourceImage.getWidth();
            imageHeight = sourceImage.getHeight();
            clipX = 0;
            clipY = 0;
            clipW = imageWidth;
            clipH = imageHeight;
            // refresh is called between long loading steps throughout onStart and startLevel.
            refresh();
            // round the buffer up to a multiple of 8 plus one extra tile
            bufferWidth = imageWidth - (imageWidth & 7);
            // Example: an image 170 wide gives 170 - (170 & 7) = 168, which is below 170, so 176,
            // then 184 with the extra tile. A width of 176 goes straight to 184.
            if (bufferWidth < imageWidth) {
                bufferWidth += 8;
            }
            bufferWidth += 8;
            // The height is rounded the same way as the width.
            bufferHeight = imageHeight - (imageHeight & 7);
            if (bufferHeight < imageHeight) {
                bufferHeight += 8;
            }
            bufferHeight += 8;

            // The back buffer is cleared to colour 0 once here.
            backBuffer = Image.createImage(bufferWidth, bufferHeight);
            backGraphics = backBuffer.getGraphics();
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());

            visibleColumns = backBuffer.getWidth() >> 3;
            visibleRows = backBuffer.getHeight() >> 3;

            worldScreenWidth = bufferWidth << 1;
            worldScreenHeight = bufferHeight << 1;

            // The player archive comes from the loadout outfit, subA; for example, 3 gives
            // "/c3.csa2".
            levelArchive = new SpriteAnimation(new StringBuffer().append("/c").append(subA).append(".csa2").toString(), true);
            effectPlayer.setAnimation(levelArchive);
            effectPlayer.playByIndexOnce(1);

            refresh();
            particleSheet = new SpriteSheet("/pt.csp", true);

            refresh();

            // One menu archive feeds all six HUD icon players, each playing its named clip once.
            // Its sheet is kept as menuSheet so onExit can release it.
            menuArchive = new SpriteAnimation("/m.csa2", true);
            hudIcons[0] = new AnimationPlayer();
            hudIcons[0].setAnimation(menuArchive);
            hudIcons[0].playByNameOnce("sc");

            hudIcons[1] = new AnimationPlayer();
            hudIcons[1].setAnimation(menuArchive);
            hudIcons[1].playByNameOnce("gc");

            hudIcons[2] = new AnimationPlayer();
            hudIcons[2].setAnimation(menuArchive);
            hudIcons[2].playByNameOnce("bi");

            hudIcons[3] = new AnimationPlayer();
            hudIcons[3].setAnimation(menuArchive);
            hudIcons[3].playByNameOnce("si");

            hudIcons[4] = new AnimationPlayer();
            hudIcons[4].setAnimation(menuArchive);
            hudIcons[4].playByNameOnce("gi");

            hudIcons[5] = new AnimationPlayer();
            hudIcons[5].setAnimation(menuArchive);
            hudIcons[5].playByNameOnce("h");

            menuSheet = menuArchive.sheet;

            effectImage = Image.createImage("/sp1.png");

            refresh();

            textFont = new BitmapFont("9s", 0x00FFFFFF);    // BitmapFont for text rendering
            shadowFont = new BitmapFont("9s", 0x00000000);   // BitmapFont for shadow text rendering
            menuItems = loadStrings("m", 3);
            hintTexts = loadStrings("m", 8);
            levelNames = loadStrings("m", 10);
            loadStrings("m", 7);
            helpTexts = loadStrings("h", 1);
            menuItems = loadStrings("m", 3);

        } catch (Exception e) {
        }

        // Frees loading-time resources before the level starts, and onExit calls it again on
        // teardown.
        releaseResources();

        startLevel();
    }

    /**
     * Each resource is released only if it is still set, so teardown also works after onStart
     * stopped partway through loading.
     */
    public final void onExit() {
        if (menuSheet != null) {
            menuSheet.release();
            menuSheet = null;
        }

        if (dialogue != null) {
            dialogue.release();
            dialogue = null;
        }

        if (particleSheet != null) {
            particleSheet.release();
            particleSheet = null;
        }

        if (frameImages != null) {
            frameImages = null;
        }

        if (levelArchive != null) {

            levelArchive.dispose();
            levelArchive = null;
        }

        if (menuArchive != null) {
            menuArchive.dispose();
            menuArchive = null;
        }

        if (hudIcons != null) {
            for (int i = 0; i < hudIcons.length; i++) {
                hudIcons[i] = null;
            }
        }

        backBuffer = null;
        backGraphics = null;

        if (bonusArchive != null) {

            bonusArchive.dispose();
            bonusArchive = null;
            // enemySprites is cleared only when bonusArchive was loaded.
            enemySprites = null;
        }
        if (effectPlayer != null) {
            effectPlayer = null;
        }

        hintTexts = null;
        menuItems = null;

        releaseResources();
    }

    /**
     * Loads the stage, resets the level, derives the view size and camera margins, centres the
     * camera and starts audio track 0. startingLevel is true only while loading runs.
     */
    private void startLevel() {
        textFont.resetLineCount();
        startingLevel = true;
        refresh();
        menuOpen = false;
        loadStage(false);
        countCoins();
        refresh();
        startingLevel = false;
        interruptFlag = true;
        // Example: clipW 176 gives worldViewWidth 352 and centerX 176 - 9 - 1 = 166. clipH 208 gives
        // worldViewHeight 416 and centerY 208 - 47 - 1 = 160.
        worldViewWidth = (short) (clipW << 1);
        worldViewHeight = (short) (clipH << 1);
        centerX = (short) (worldViewWidth / 2 - playerWidth / 2 - 1);

        centerY = (short) (worldViewHeight / 2 - playerHeight - 1);
        refresh();

        centerCamera();

        midi.play(0, -1);
        menuOpen = false;
    }

    /**
     * Brings the camera onto the player at once, with the margins update uses while needsScroll
     * is set: each axis steps 16 units toward the player, and the loop ends once a step no longer
     * moves the camera (player inside the margins, or the camera held at a map edge). A story
     * page (demoMode) has no map to scroll, and, as in loadStage, an exception ends the scroll.
     */
    private void centerCamera() {
        if (demoMode) {
            return;
        }
        try {
            for (int i = 0; i < 1000; i++) {
                int oldX = cameraX;
                int oldY = cameraY;
                if (playerY < cameraY + centerY) {
                    scrollVertical(-16);
                } else if (playerY > cameraY + (worldViewHeight - centerY)) {
                    scrollVertical(16);
                }
                if ((playerX >> 16) < cameraX + centerX) {
                    scrollHorizontal(-16);
                } else if ((playerX >> 16) > cameraX + (worldViewWidth - centerX)) {
                    scrollHorizontal(16);
                }
                if (cameraX == oldX && cameraY == oldY) {
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Lets go of the rope the player held before the next stage is shown: loadStage makes new
     * path buffers and resets animStep, but activeRope would still point into the old ones.
     */
    private void clearPath() {
        activeRope = null;
    }

    /**
     * Per-tick driver. Every branch returns before the live-play code, so only one of menu, demo,
     * results, fall or play runs in a tick.
     */
    public final void update() {
        // Either of two key flags counts as the action key for menus, demo stepping and the
        // results screen.
        boolean pressedAction = isPressed(256) || isPressed(65536);

        // Restarts track 0 whenever nothing is playing, except while the menu is open or demoMode
        // is set.
        if (midi.currentTrack == -1 && !menuOpen && !demoMode) {
            midi.play(0, -1);
        }

        if (menuOpen) {
            handleInput(pressedAction);
            return;
        }

        // onPause is reached only in live play, not in demoMode, on the results screen or after
        // the player has finished.
        if (isPressed(131072) && !demoMode && !exitReached && !finished) {
            onPause();
        }

        // In demoMode, keys 2 and 64 move scrollOffset by one per tick; an action press resets it
        // to 0 and may change stage.
        if (demoMode && !exitReached) {
            if (keyHeld(2)) {
                scrollOffset--;
            } else if (keyHeld(64)) {
                scrollOffset++;
            }

            if (pressedAction) {

                animTick++;
                scrollOffset = 0;
                textFont.resetLineCount();
                if (animTick == frameDelays[storyPage]) {

                    // At either end of the stage range, or at the first bound, a press only
                    // latches that side and plays sound 3 instead of loading. Each side's
                    // NeedsSound flag is set only on the first latch.
                    if ((stageIndex == stageCount || stageIndex == stageLimits[0]
                            || stageIndex == stageLimits[0] + stageLimits[1]) && !interruptFlag) {

                        if (stageIndex == stageLimits[0]) {
                            centerLatched = true;
                        } else if (stageIndex == stageCount) {

                            if (!leftLatched) {
                                leftNeedsSound = true;
                            }

                            leftLatched = true;
                        } else {
                            if (!rightLatched) {
                                rightNeedsSound = true;
                            }

                            rightLatched = true;
                        }

                        midi.play(3, 1);
                        // The latch takes one press; at a group bound the next press loads the
                        // group's first stage, while the ending page stays.
                        interruptFlag = stageIndex != stageCount;
                        animTick = 0;
                        return;
                    }

                    loadStage(false);
                    countCoins();
                }
            }
            return;
        }

        // Effects and HUD icons advance on every tick that reaches here, including the results
        // screen.
        updateEffects();

        for (int i = 0; i < hudIcons.length; i++) {
            hudIcons[i].update();
        }

        if (exitReached) {
            if (coinTotal < coinCount) {
                coinTotal = coinCount;
            }

            // Phase 0 waits until now passes lastEventTime by more than 15. It then awards the
            // 5000 bonus if coinCount equals coinTotal, and unless this was the last stage it
            // loads the next stage on a separate thread while update keeps running.
            switch (fallPhase) {
                case 0:
                    {

                        if (lastEventTime < now - 15L) {
                            scoreAtEnd = pendingScore;
                            fallPhase = 1;
                            stageLoaded = false;
                            if (coinCount == coinTotal) {
                                points += 5000;
                                justLanded = true;
                            }

                            if (stageIndex != stageCount) {

                                new Thread() {

                                    public final void run() {
                                        loadStage(false);
                                    }
                                }.start();
                                return;
                            }
                        }
                        break;
                    }

                case 1:
                    {
                        // count the bonus into the score in steps of 100
                        if (pendingScore < 100) {
                            // Example: pendingScore 250 adds 100, 100 and then 50 over three
                            // ticks, leaving 0.
                            points += pendingScore;
                            pendingScore = 0;
                        } else {
                            points += 100;
                            pendingScore -= 100;
                        }
                        if (pendingScore < 0) {
                            pendingScore = 0;
                        }

                        // Counting ends when the bonus reaches zero, but phase 2 starts only once
                        // stageLoaded is true or the stage is the last one.
                        if ((pendingScore <= 0 && stageLoaded) || (pendingScore <= 0 && stageIndex == stageCount)) {
                            fallPhase = 2;
                            blinkOn = false;
                            lastBlinkTime = now;
                        }

                        // Key 256 skips the count: the remaining bonus is added at once, once
                        // stageLoaded allows it.
                        if (isPressed(256) && stageLoaded) {
                            if (pendingScore > 0) {
                                points += pendingScore;
                                pendingScore = 0;
                            }
                            fallPhase = 2;
                            blinkOn = false;
                            lastBlinkTime = now;
                            return;
                        }
                        break;
                    }

                // Phase 2 flips blinkOn each time more than 10 has passed. The action key records
                // the result, then either reloads after the last stage or clears the path and
                // resets for the stage already loaded.
                case 2:
                    {

                        if (lastBlinkTime < now - 10L) {

                            blinkOn = !blinkOn;
                            lastBlinkTime = now;
                        }

                        if (pressedAction) {

                            recordStageResult();

                            if (stageIndex == stageCount) {
                                clearPath();
                                exitReached = false;
                                loadStage(false);
                                return;
                            }

                            if (playCue) {
                                midi.play(3, 1);
                            }

                            clearPath();
                            countCoins();
                        }
                        break;
                    }

                default:
                    break;
            }
            return;
        }

        // helpOpen opens the menu and ends the tick, so play resumes only after the menu
        // closes.
        if (helpOpen && !menuOpen) {
            menuOpen = true;
            return;
        }

        elapsedTicks -= 1L;

        // Running out of time triggers handleFailure(true) once, because finished is then expected
        // to skip the check.
        if (elapsedTicks < 0L && !finished) {
            handleFailure(true);
        }

        if (elapsedTicks < 330L) {

            if (lastBlinkTime < now - 5L) {
                blinkOn = !blinkOn;
                lastBlinkTime = now;
            }

        } else {
            blinkOn = false;
        }

        // Fall sequence: after the effect clip ends or 20 has passed since deathTime, clip 11
        // plays and the player is launched upward at 9.
        if (finished) {
            effectPlayer.update();
            if (effectPlayer.isFinished() || deathTime < now - 20L && animState != 1) {
                effectPlayer.playByIndexOnce(11);
                velocityY = 9;
                animState = 1;
            }

            if (animState != 1) {
                return;
            }

            // Example with gravity 8: playerY rises by 9, 8 and so on down to 1, then falls faster
            // each tick until it drops 8 per tick. With gravity 4 the fall is capped at 4 per
            // tick.
            playerY -= velocityY;

            if (velocityY > -gravity) {
                velocityY--;
            }

            // Once the player is below the view, a timed-out level is reloaded with
            // loadStage(true) and reset; otherwise the player respawns.
            if (playerY - cameraY > clipH) {
                if (elapsedTicks < 0L) {
                    loadStage(true);
                    countCoins();
                    return;
                }

                resetForRetry();
            }

            return;
        }

        if (blinkTime < now - 5L) {
            blinkTime = now;
            blinkPhase = !blinkPhase;
        }

        // swap the animated tiles in view between their two frames
        if (currentStage != 3) {
            // Tile 61 is shown as 60 or 61 and tile 63 as 62 or 63 according to blinkPhase;
            // drawCell is called for each such tile in view on every tick.
            int i1 = cameraY >> 4;
            int i2 = cameraX >> 4;

            for (int i3 = 0; i3 < visibleRows; i3++) {
                if (i3 > mapHeight) {
                    continue;
                }
                for (int i4 = 0; i4 < visibleColumns; i4++) {
                    if (i4 <= mapWidth) {
                        byte b1;
                        if ((b1 = tileMap.tiles[1][i1 + i3][i2 + i4]) == 61) {
                            if (blinkPhase) {
                                drawCell(i2 + i4, i1 + i3, true, 60);
                            } else {
                                drawCell(i2 + i4, i1 + i3, true, 61);
                            }
                        } else if (b1 == 63) {
                            if (blinkPhase) {
                                drawCell(i2 + i4, i1 + i3, true, 62);
                            } else {
                                drawCell(i2 + i4, i1 + i3, true, 63);
                            }
                        }
                    }
                }
            }
        }

        // Scroll screen to player
        if (needsScroll) {
            // i1 and i2 mark the vertical and horizontal axes as settled. An axis also counts as
            // settled at camera 0 or at the far map edge, so scrolling stops there.
            int i1 = 0;
            int i2 = 0;
            if (playerY < cameraY + centerY) {
                scrollVertical(-16);
            } else if (playerY > cameraY + (worldViewHeight - centerY)) {
                scrollVertical(16);
            } else {
                i1 = 1;
            }

            if (cameraY == 0 || ((cameraY + worldScreenHeight) >> 4) >= mapHeight) {
                i1 = 1;
            }

            if ((playerX >> 16) < (cameraX + centerX)) {
                scrollHorizontal(-16);
            } else if ((playerX >> 16) > (cameraX + (worldViewWidth - centerX))) {
                scrollHorizontal(16);
            } else {
                i2 = 1;
            }

            if (cameraX == 0 || ((cameraX + worldScreenWidth) >> 4) >= mapWidth) {
                i2 = 1;
            }

            if (i1 == 0 || i2 == 0) {
                return;
            }
            needsScroll = false;
        }

        // Returns every tick while the timer runs, so nothing else in play moves during the
        // checkpoint pause.
        if (checkpointTimer > 0) {
            checkpointTimer--;
            if (checkpointTimer <= 0) {
                clipX = 0;
                clipY = 0;
                collectItem(14, true);
            }
            return;
        }

        if (flashTimer > 0) {
            flashTimer--;
        }

        if (bossTriggered) {

            bossTimer--;
            if (bossTimer <= 0) {
                alertLevel = 0;
                lastScreen = screenMode;
                // Example: 9900 ticks left gives (13200 - 9900) / 33 = 100. stageIndex then
                // wraps to 0 after stageCount.
                scoreDelta = (int) (13200L - elapsedTicks) / 33;
                stageIndex++;
                if (stageIndex > stageCount) {
                    stageIndex = 0;
                }
                exitReached = true;
                levelDone = true;
                // Setting lastEventTime makes result phase 0 wait its 15 before the tally starts.
                lastEventTime = now;
            }
        }

        effectPlayer.update();

        // Enemies and other objects move before the player, so player collision this tick sees
        // their new positions.
        updateEnemies();
        updatePickups();
        updateRopes();
        updateExtras();

        // Saves the position before movement; the camera-follow code below scrolls by the
        // difference.
        jumpCounter = playerX;
        groundY = playerY;
        landingState = guardTimer;
        guardTimer = velocityY;

        // Two ticks of zero vertical velocity in a row set isGrounded.
        if (velocityY == 0 && guardTimer == 0 && landingState == 0 && !isGrounded) {
            isGrounded = true;
        }

        if (isGrounded && jumpHeight != 0) {
            jumpHeight--;
            if (jumpHeight == 0) {
                isGrounded = false;
            }
        }

        if (cooldown > 0) {
            cooldown--;
        }
        if (alertLevel > 0) {
            alertLevel--;
        }

        updateBullets();

        // anyPressed ends up true if any buttonPressed entry is set.
        anyPressed = false;
        for (int i1 = 0; i1 < blocks2.length; i1++) {
            if (buttonPressed[i1]) {
                anyPressed = true;
            }
        }

        // bounceTimer counts down the frames of a jump. When the keys set it in updatePlayerState
        // (a jump, a side jump, leaving a rope, or climbing in mode 3), it is handed on to
        // velocityY: a jump starts rising at its length in frames, a ladder moves at 3 or -2.
        if (bounceTimer > 0) {
            bounceTimer--;
        }
        byte bounceBefore = bounceTimer;

        // Compares attacking before and after updatePlayerState so stateChanged is true only on
        // the tick it changes.
        boolean wasAttacking = this.attacking;
        if (stateChanged) {
            stateChanged = false;
        }
        if (levelArchive != null && !bossTriggered) {
            updatePlayerState();
        }
        if (wasAttacking != this.attacking) {
            stateChanged = true;
        }
        if (bounceTimer != bounceBefore || pendingAction == 3) {
            velocityY = bounceTimer;
        }

        if (actionTimer > 0) {
            actionTimer--;
        }

        // The result of updateBlocks goes to updatePlayer; if validatePosition or updatePlayer
        // returns false, the tick ends before the camera follows.
        boolean updated = updateBlocks();

        if (animStep == 2 || animStep == 3) {
            if (!validatePosition()) {
                return;
            }
        } else {
            if (!updatePlayer(updated)) {
                return;
            }
        }

        // The camera follows by the player's vertical step only when the player is past the lower
        // margin moving down, or above centerY moving up.
        if ((playerY - cameraY + playerHeight) > (worldViewHeight - centerY - 0) && (playerY - groundY) > 0) {
            scrollVertical(playerY - groundY);
        } else if ((playerY - cameraY) < centerY && (playerY - groundY) < 0) {
            scrollVertical(playerY - groundY);
        }

        if (pendingAction != 0 && pendingAction != 3) {
            return;
        }

        // The fixed-point step is shifted to pixels, which rounds toward negative infinity: a left
        // move of 163840 (2.5 pixels) scrolls -3, and the same move right scrolls 2.
        if (playerX < jumpCounter) {
            if ((playerX >> 16) - cameraX - playerWidth < centerX) {
                scrollHorizontal((playerX - jumpCounter) >> 16);
            }

            // If the player is still inside the left margin after that, an extra 2-pixel step is
            // taken and the tick ends.
            if ((playerX >> 16) - cameraX - playerWidth < centerX) {
                scrollHorizontal(-2);
                return;
            }

        } else if (playerX > jumpCounter) {
            if (((playerX >> 16) - cameraX + playerWidth * 2) > (worldViewWidth - centerX)
                    && (playerX - jumpCounter) > 0) {
                scrollHorizontal((playerX - jumpCounter) >> 16);
            }

            // Same extra 2-pixel catch-up on the right side, measured with twice playerWidth
            // beyond the player's x.
            if (((playerX >> 16) - cameraX + playerWidth * 2) > (worldViewWidth - centerX)
                    && (playerX - jumpCounter) > 0) {
                scrollHorizontal(2);

            }
        }

    }

/*
 * Draws one frame of the play screen on a MIDP Graphics: a loading bar, a scrollable story log, a
 * stage result panel, or the live stage with its HUD. render is the only entry point. It calls
 * drawObject, drawSoftKeys, drawRopes and drawMonsters in a fixed back-to-front order, so
 * later draws cover earlier ones. Objects live in short arrays whose slot 0 holds a type code (0
 * means unused) and whose slots 3 and 4 (2 and 3 for projectiles) hold positions at twice screen
 * resolution; these are halved, shifted by the camera offset and the shake offsets, then drawn.
 * The shake offsets, textBuffer and charState are fields that render sets and the helpers read
 * during the same call.
 */
    private boolean confirmingQuit; // true=exit confirmation is shown
    /**
     * Vertical gap in pixels added between lines on the result panel and folded into its height.
     */
    private byte lineSpacing = 2;
    /**
     * Inset in pixels of the HUD hearts, counter, medals and timer from the screen edges.
     */
    private byte hudMargin = 1;
    private byte hudPadding = 10;
    private int displayedTime;
    /**
     * tileId is a field, so its value carries from one cell of the log-screen grid loop to the
     * next; the packed values are pixel offsets into an atlas of 8x8 cells, eight per row.
     */
    private int tileId = 0;
    private int packedTileX = 0;
    private int packedTileY = 0;
    private int charState;
    private boolean exitLocked; // Exit needs a key
    /**
     * Set together with menuOpen and helpOpen whenever a message is opened, both by collectItem
     * and by touching a locked exit without a key.
     */
    private boolean messageShown; // true=page view keeps its slot, OK closes the menu

    public final void render(Graphics g2) {
        // Shows the progress bar only while loading has started but not finished. For example,
        // loadProgress 3 of loadTotal 12 passes 25. At 0, or once loadProgress reaches loadTotal,
        // the normal frame is drawn instead.
        if (this.loadProgress < this.loadTotal && this.loadProgress > 0) {
            this.drawLoading(g2, this.loadProgress * 100 / this.loadTotal);
            return;
        }
        // Shake applies only while an alert, a respawn delay or a message timer is active and no
        // menu, result or log screen is up. The offsets are then drawn fresh from nextRandom on
        // every frame, and every draw adds them, so the whole picture jitters.
        if (this.alertLevel <= 0 && this.checkpointTimer <= 0 && this.flashTimer <= 0 || this.menuOpen || this.exitReached || this.demoMode) {
            this.shakeY = 0;
            this.shakeX = 0;
        } else {
            this.shakeY = this.nextRandom(4) - 2;
            this.shakeX = this.nextRandom(4) - 2;
        }
        // story log screen: tiled backdrop with a scrollable text box
        if (this.demoMode && !this.menuOpen && !this.exitReached) {
            // Rows at or above lastFillRow get the page backdrop. Pages 0 and 7 keep 14 more rows
            // clear for the 112-pixel overlay drawn after the grid: with visibleRows 40, lastFillRow
            // is 23 for those pages and 37 for the others.
            int lastFillRow;
            if (this.storyPage != 0 && this.storyPage != 7) {
                lastFillRow = this.visibleRows - 3;
            } else {
                lastFillRow = this.visibleRows - 3 - 14;
            }
            for (int row = 0; row < this.visibleRows; ++row) {
                for (int col = 0; col < this.visibleColumns; ++col) {
                    // Pages 2 and 5 use a different ground set (tile 14 at the bottom, 6 on the
                    // edge row) from the other pages (10 and 2). Rows between lastFillRow and the
                    // edge row are not assigned, so they keep the -1 set on row lastFillRow and
                    // also get the fill tile.
                    if (this.storyPage != 2 && this.storyPage != 5) {
                        if (row >= this.visibleRows - 2) {
                            this.tileId = 10;
                        } else if (row == this.visibleRows - 3) {
                            this.tileId = 2;
                        } else if (row <= lastFillRow) {
                            this.tileId = -1;
                        }
                    } else if (row >= this.visibleRows - 2) {
                        this.tileId = 14;
                    } else if (row == this.visibleRows - 3) {
                        this.tileId = 6;
                    } else if (row <= lastFillRow) {
                        this.tileId = -1;
                    }
                    if (this.tileId == -1) {
                        // Fill tiles come from frameImages[1] and depend only on the page; ground
                        // tiles come from frameImages[0].
                        int fillTile = 0;
                        switch (this.storyPage) {
                            case 0: 
                            case 7: {
                                fillTile = 3;
                                break;
                            }
                            case 1: 
                            case 3: 
                            case 4: 
                            case 6: {
                                fillTile = 1;
                                break;
                            }
                            case 2: 
                            case 5: {
                                fillTile = 2;
                                break;
                            }
                            case 8: {
                                fillTile = 2;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // With eight cells per atlas row, tile n sits at column n%8 and row n/8,
                        // each shifted left by 3 to get pixels; tile 10, for example, is read from
                        // (16, 8).
                        this.packedTileX = fillTile % 8 << 3;
                        this.packedTileY = fillTile / 8 << 3;
                        this.drawTile(g2, this.frameImages[1], this.packedTileX, this.packedTileY, 8, 8, col << 3, row << 3, 0);
                    } else {
                        this.packedTileX = this.tileId % 8 << 3;
                        this.packedTileY = this.tileId / 8 << 3;
                        this.drawTile(g2, this.frameImages[0], this.packedTileX, this.packedTileY, 8, 8, col << 3, row << 3, 0);
                    }
                }
            }
            if (this.storyPage == 0 || this.storyPage == 7) {
                // Three 56x112 strips from source (0, 8) of frameImages[1], placed at x 0, 56 and
                // 112 from row lastFillRow down, cover the 14 rows kept clear above.
                for (int block = 0; block < 3; ++block) {
                    this.drawTile(g2, this.frameImages[1], 0, 8, 56, 112, 0 + (block * 7 << 3), lastFillRow * 8, 0);
                }
            }
            // The box is 7/8 of the screen width, centred on the canvas. visibleRows counts the
            // lines that fit in 3/4 of the screen height, minus one. With screenHeight 320 and
            // lineHeight 12, visibleRows is 19 and boxY is 160 - 120 + 10 = 50.
            int boxWidth = this.screenWidth - this.screenWidth / 8;
            int lineHeight = this.textFont.lineHeight;
            int visibleRows = (this.screenHeight - (this.screenHeight >> 2)) / lineHeight - 1;
            int boxX = this.screenWidth - boxWidth >> 1;
            int boxY = this.screenHeight / 2 - (lineHeight * (visibleRows + 1) >> 1) + 10;
            drawMenuBackground(g2, lineHeight * visibleRows);
            g2.setColor(0xFFFFFF);
            // scrollOffset is clamped to 0 through wrappedLines - visibleRows + 3. The +3 matches
            // the three rows taken off the line count passed to drawWrappedText, so the last
            // wrapped line can scroll into view.
            if (this.scrollOffset <= 0) {
                this.scrollOffset = 0;
            }
            if (this.scrollOffset >= this.textFont.wrappedLines - visibleRows + 3) {
                this.scrollOffset = (byte)(this.textFont.wrappedLines - visibleRows + 3);
            }
            // Chevron arrows show whether more text lies above or below. Each is two 3-pixel
            // diagonals from a shared apex: the top one points up, and the one 4 pixels above the
            // box bottom points down.
            if (this.scrollOffset > 0) {
                g2.drawLine(boxX + boxWidth / 2, boxY, boxX + boxWidth / 2 + 3, boxY + 3);
                g2.drawLine(boxX + boxWidth / 2, boxY, boxX + boxWidth / 2 - 3, boxY + 3);
            }
            if (this.scrollOffset < this.textFont.wrappedLines - visibleRows + 3) {
                g2.drawLine(boxX + boxWidth / 2, boxY + lineHeight * visibleRows - 4, boxX + boxWidth / 2 + 3, boxY + lineHeight * visibleRows - 4 - 3);
                g2.drawLine(boxX + boxWidth / 2, boxY + lineHeight * visibleRows - 4, boxX + boxWidth / 2 - 3, boxY + lineHeight * visibleRows - 4 - 3);
            }
            this.textBuffer.setLength(0);
            this.textBuffer.append(this.levelNames[this.frameOrder[this.storyPage] + this.animTick]);
            // The text start moves up one line per scrolled line and begins one line down.
            // drawWrappedText gets scrollOffset as the first line and visibleRows - 3 as the line
            // count.
            this.textFont.drawWrappedText(g2, this.textBuffer, boxX + 1, this.shakeY + (boxY + 4) - this.scrollOffset * this.textFont.lineHeight + this.textFont.lineHeight, boxWidth - 2, this.scrollOffset, visibleRows - 3);
            this.textBuffer.setLength(0);
            // iconText[3] is drawn as the left soft key of the log screen, which then returns before
            // any stage drawing.
            this.textBuffer.append(this.iconText[3]);
            this.drawShadowed(g2, this.textBuffer, this.shakeX + 5, this.shakeY + this.screenHeight - 3 - this.textFont.lineHeight, 0, this.textFont, this.shadowFont, true);
            return;
        }
        // stage result screen
        if (this.exitReached) {
            // The panel holds seven text lines and eleven gaps; lineHeight 12 and lineSpacing 2
            // give 84 + 22 = 106 pixels.
            int panelHeight = this.textFont.lineHeight * 7 + this.lineSpacing * 11;
            int panelTop = this.shakeY + (this.screenHeight >> 1) - (panelHeight >> 1);
            int lineLeft = this.shakeX + this.screenWidth / 6;
            int lineWidth = this.screenWidth - this.screenWidth / 3;
            drawMenuBackground(g2, panelHeight);
            int y = panelTop + this.lineSpacing + this.lineSpacing;
            this.textBuffer.setLength(0);
            // stageIndex - 1 is the index of the stage just finished. The last stage of the game
            // and the last stages of the first and second worlds take special titles from the end
            // of stageNames; with stageLimits {10, 10}, indices 9 and 19 take the third-last and
            // second-last titles. Any other stage shows its title from nameIndex followed by
            // its number.
            if (this.stageIndex - 1 == this.stageCount - 1) {
                this.textBuffer.append(this.stageNames[this.stageNames.length - 1]);
            } else if (this.stageIndex - 1 == this.stageLimits[0] - 1) {
                this.textBuffer.append(this.stageNames[this.stageNames.length - 3]);
            } else if (this.stageIndex - 1 == this.stageLimits[0] + this.stageLimits[1] - 1) {
                this.textBuffer.append(this.stageNames[this.stageNames.length - 2]);
            } else {
                this.textBuffer.append(this.stageNames[this.nameIndex[this.stageIndex - 1]]).append(this.suffixes[this.stageIndex - 1]);
            }
            this.drawShadowed(g2, this.textBuffer, this.shakeX + (this.screenWidth >> 1), y, 1, this.textFont, this.shadowFont, true);
            y += this.textFont.lineHeight + this.lineSpacing;
            g2.setColor(0xFEE767);
            g2.drawLine(lineLeft + 10, y, lineLeft + lineWidth - 10, y);
            y += 2 + this.lineSpacing;
            int footerY;
            // In phase 3 the score lines are replaced by the single message hintTexts[5], set two
            // lines lower, and the footer sits three lines below that.
            if (this.fallPhase == 3) {
                int messageY = y + (this.textFont.lineHeight + this.lineSpacing) * 2;
                this.textBuffer.setLength(0);
                this.textBuffer.append(this.hintTexts[5]);
                this.drawShadowed(g2, this.textBuffer, this.shakeX + (this.screenWidth >> 1), messageY, 1, this.textFont, this.shadowFont, true);
                footerY = messageY + (this.textFont.lineHeight + this.lineSpacing) * 3;
            } else {
                // Three medal icons sit centred around the middle, all spaced by the width of
                // region 5. Each shows its lit region (5, 7, 9) when its flag is set and its dim
                // region (6, 8, 10) otherwise.
                if (this.exitLocked) {
                    if (this.hasKeyA) {
                        this.menuSheet.drawRegion(g2, 5, this.shakeX + (this.screenWidth >> 1) - 1 - (this.menuSheet.getRegionWidth(5) >> 1) - this.menuSheet.getRegionWidth(5), this.shakeY + y);
                    } else {
                        this.menuSheet.drawRegion(g2, 6, this.shakeX + (this.screenWidth >> 1) - 1 - (this.menuSheet.getRegionWidth(5) >> 1) - this.menuSheet.getRegionWidth(5), this.shakeY + y);
                    }
                    if (this.hasKeyB) {
                        this.menuSheet.drawRegion(g2, 7, this.shakeX + (this.screenWidth >> 1) - (this.menuSheet.getRegionWidth(5) >> 1), this.shakeY + y);
                    } else {
                        this.menuSheet.drawRegion(g2, 8, this.shakeX + (this.screenWidth >> 1) - (this.menuSheet.getRegionWidth(5) >> 1), this.shakeY + y);
                    }
                    if (this.hasKeyC) {
                        this.menuSheet.drawRegion(g2, 9, this.shakeX + (this.screenWidth >> 1) + (this.menuSheet.getRegionWidth(5) >> 1) + 1, this.shakeY + y);
                    } else {
                        this.menuSheet.drawRegion(g2, 10, this.shakeX + (this.screenWidth >> 1) + (this.menuSheet.getRegionWidth(5) >> 1) + 1, this.shakeY + y);
                    }
                    y += this.menuSheet.getRegionHeight(5) + this.lineSpacing;
                }
                this.textBuffer.setLength(0);
                // Icon and count are centred as one unit, where 13 is the 8-pixel icon plus a
                // 5-pixel gap. A text width of 27 gives halfWidth 20, so on a 240-wide screen the
                // icon lands at x 98 and the text at 113. iconOffset lines the 8-pixel icon up
                // with a font line.
                this.textBuffer.append(this.coinCount + "/" + this.coinTotal);
                int halfWidth = (13 + this.textFont.measure(this.textBuffer)) / 2;
                int iconOffset = (8 - this.textFont.lineHeight) / 2;
                this.hudIcons[0].draw(g2, this.shakeX + this.screenWidth / 2 - halfWidth - 2, y - iconOffset - 1);
                this.drawShadowed(g2, this.textBuffer, this.shakeX + (this.screenWidth >> 1) - halfWidth + 8 + 5, y, 0, this.textFont, this.shadowFont, true);
                y += this.textFont.lineHeight + this.lineSpacing;
                this.textBuffer.setLength(0);
                this.textBuffer.append(this.hintTexts[7]).append(this.pendingScore);
                this.drawShadowed(g2, this.textBuffer, this.shakeX + (this.screenWidth >> 1), y, 1, this.textFont, this.shadowFont, true);
                y += this.textFont.lineHeight + this.lineSpacing;
                this.textBuffer.setLength(0);
                // points is printed centred between coin icons 0 and 1, each placed 2 pixels
                // outside the measured text width.
                this.textBuffer.append(this.points);
                this.drawShadowed(g2, this.textBuffer, this.shakeX + (this.screenWidth >> 1), y, 1, this.textFont, this.shadowFont, true);
                this.hudIcons[0].draw(g2, this.shakeX + this.screenWidth / 2 - (this.textFont.measure(this.textBuffer) >> 1) - 2 - 8, y - iconOffset - 1);
                this.hudIcons[1].draw(g2, this.shakeX + this.screenWidth / 2 + (this.textFont.measure(this.textBuffer) >> 1) + 2, y - iconOffset - 1);
                y += this.textFont.lineHeight + this.lineSpacing;
                // The all-coins bonus adds a line: hintTexts[6] followed by the fixed text
                // " - 5000".
                if (this.justLanded) {
                    this.textBuffer.setLength(0);
                    this.textBuffer.append(this.hintTexts[6]).append(" - 5000");
                    this.drawShadowed(g2, this.textBuffer, this.shakeX + (this.screenWidth >> 1), y, 1, this.textFont, this.shadowFont, true);
                }
                footerY = y + (this.textFont.lineHeight + this.lineSpacing);
            }
            // The continue prompt appears from phase 2 on, but not in phase 5, and only on frames
            // where blinkOn is false, so it blinks as that flag toggles.
            if (this.fallPhase >= 2 && !this.blinkOn && this.fallPhase != 5) {
                this.textBuffer.setLength(0);
                this.textBuffer.append(this.hintTexts[3]);
                this.drawShadowed(g2, this.textBuffer, this.shakeX + (this.screenWidth >> 1), footerY, 1, this.textFont, this.shadowFont, true);
            }
            // the scene behind the result panel is drawn only once on request
            if (!this.levelDone) return;
            // Clearing the flag sends later frames back through the return above; this frame falls
            // through and draws the full stage and HUD below.
            this.levelDone = false;
        }
        // Stage drawing order, back to front: background, bar objects, items, platforms, flags,
        // switches, monsters, projectiles, player, effects, foreground tiles, soft keys, then the
        // HUD, with the menu last so it covers everything.
        this.drawBackground(g2);
        for (int j = 0; j < this.blocks.length; ++j) {
            if (this.blocks[j][0] == 0) continue;
            // charState holds the kind index that tileToSlot derives from the type code and serves as
            // the row into the type tables. drawObject receives slots 12, 8 and 7 as its type,
            // variant and width.
            this.charState = tileToSlot(this.blocks[j][0]);
            this.drawObject(g2, this.blocks[j], this.blocks[j][12], this.blocks[j][8], this.blocks[j][7]);
        }
        for (int entity = 0; entity < this.hudData.length; ++entity) {
            if (this.hudData[entity][0] == 0) continue;
            // An item's type picks its animation: type 1 draws hudIcons[0], type 2 draws
            // hudIcons[1], and so on.
            this.hudIcons[this.hudData[entity][0] - 1].draw(g2, this.shakeX + (this.hudData[entity][3] >> 1) - this.offsetX, this.shakeY + (this.hudData[entity][4] >> 1) - this.offsetY);
        }
        for (int key = 0; key < this.blocks2.length; ++key) {
            if (this.blocks2[key][0] == 0) continue;
            this.charState = tileToSlot(this.blocks2[key][0]);
            // Style 1 draws the body region chosen by slot 7, then a region-6 cap raised by its
            // own height so it sits directly on top.
            if (directionTable[this.charState][0] == 1) {
                this.dialogue.drawRegion(g2, 0 + this.blocks2[key][7], this.shakeX + (this.blocks2[key][3] >> 1) - this.offsetX, this.shakeY + (this.blocks2[key][4] >> 1) - this.offsetY);
                this.dialogue.drawRegion(g2, 6, this.shakeX + (this.blocks2[key][3] >> 1) - this.offsetX, this.shakeY + (this.blocks2[key][4] >> 1) - this.offsetY - this.dialogue.getRegionHeight(6));
                continue;
            }
            if (directionTable[this.charState][0] != 2) continue;
            // Style 2 builds a column slot6/2 pixels tall from repeats of region slot7. With a
            // height of 50 and a region height of 16, three full pieces go at y+2, y+18 and y+34.
            // The 2-pixel remainder goes at the top through drawRegionPart, which is passed height
            // 2 and offset 16 - 2.
            int segmentCount = (this.blocks2[key][6] >> 1) / this.dialogue.getRegionHeight(0 + this.blocks2[key][7]);
            int partialHeight = (this.blocks2[key][6] >> 1) % this.dialogue.getRegionHeight(0 + this.blocks2[key][7]);
            for (int segment = 0; segment < segmentCount; ++segment) {
                this.dialogue.drawRegion(g2, 0 + this.blocks2[key][7], this.shakeX + (this.blocks2[key][3] >> 1) - this.offsetX, this.shakeY + (this.blocks2[key][4] >> 1) - this.offsetY + this.dialogue.getRegionHeight(0 + this.blocks2[key][7]) * segment + partialHeight);
            }
            if (partialHeight == 0) continue;
            this.dialogue.drawRegionPart(g2, 0 + this.blocks2[key][7], this.shakeX + (this.blocks2[key][3] >> 1) - this.offsetX, this.shakeY + (this.blocks2[key][4] >> 1) - this.offsetY, this.dialogue.getRegionWidth(0 + this.blocks2[key][7]), partialHeight, 0, this.dialogue.getRegionHeight(0 + this.blocks2[key][7]) - partialHeight);
        }
        // The loop bound comes from itemFlags, and itemData also has 16 rows, so one index serves
        // both. A zero slot 3 means no flag here; tile 73 is drawn when the flag is set, tile 72
        // otherwise, 8 pixels right of the stored x.
        for (int block = 0; block < this.itemFlags.length; ++block) {
            if (this.itemData[block][3] == 0) continue;
            int tile;
            if (!this.itemFlags[block]) {
                tile = 72;
            } else {
                tile = 73;
            }
            int tileX = tile % 8 << 3;
            int tileY = tile / 8 << 3;
            this.drawTile(g2, this.frameImages[0], tileX, tileY, 8, 8, this.shakeX + (this.itemData[block][3] >> 1) - this.offsetX + 8, this.shakeY + (this.itemData[block][4] >> 1) - this.offsetY, 0);
        }
        for (int switchIndex = 0; switchIndex < this.extras.length; ++switchIndex) {
            if (this.extras[switchIndex][0] == 0) continue;
            // Switch type 6 maps to -4 and draws dialogue region 4; type 1 maps to 2 and draws
            // menuSheet region 2.
            if (enemySpeeds[this.extras[switchIndex][0] - 1] < 0) {
                this.dialogue.drawRegion(g2, Math.abs(enemySpeeds[this.extras[switchIndex][0] - 1]), this.shakeX + (this.extras[switchIndex][3] >> 1) - this.offsetX, this.shakeY + (this.extras[switchIndex][4] >> 1) - this.offsetY);
                continue;
            }
            this.menuSheet.drawRegion(g2, enemySpeeds[this.extras[switchIndex][0] - 1], this.shakeX + (this.extras[switchIndex][3] >> 1) - this.offsetX, this.shakeY + (this.extras[switchIndex][4] >> 1) - this.offsetY);
        }
        this.drawMonsters(g2);
        this.drawRopes(g2);
        this.drawPlayer(g2);
        this.drawEffects(g2);
        this.drawTiles(g2);
        this.drawSoftKeys(g2);
        // Border thickness follows alertLevel: one red ring at 1 or at 9 and above, two at 2 and
        // 8, three at 3 and 7, four at 4 through 6. As the level counts from 1 to 9, the border
        // swells and then shrinks.
        if (this.alertLevel > 0) {
            g2.setColor(0xFF0000);
            g2.drawRect(0, 0, this.screenWidth, this.screenHeight);
            if (this.alertLevel > 1 && this.alertLevel < 9) {
                g2.drawRect(1, 1, this.screenWidth - 2, this.screenHeight - 2);
            }
            if (this.alertLevel > 2 && this.alertLevel < 8) {
                g2.drawRect(2, 2, this.screenWidth - 4, this.screenHeight - 4);
            }
            if (this.alertLevel > 3 && this.alertLevel < 7) {
                g2.drawRect(3, 3, this.screenWidth - 6, this.screenHeight - 6);
            }
        }
        // The first shield of the maxShield slots are drawn filled (region 0) and the rest
        // empty (region 1), each spaced by region 0's width plus one.
        for (int heart = 0; heart < this.maxShield; ++heart) {
            if (heart < this.shield) {
                this.menuSheet.drawRegion(g2, 0, this.shakeX + heart * (this.menuSheet.getRegionWidth(0) + 1) + this.hudMargin, this.shakeY + this.hudMargin);
                continue;
            }
            this.menuSheet.drawRegion(g2, 1, this.shakeX + heart * (this.menuSheet.getRegionWidth(0) + 1) + this.hudMargin, this.shakeY + this.hudMargin);
        }
        // pendingScore is right-aligned, leaving room for region 28's width, and the coin icon sits at the
        // right edge, placed using region 27's width.
        this.textBuffer.setLength(0);
        this.textBuffer.append(this.pendingScore);
        this.hintFont.drawText(g2, this.textBuffer, this.shakeX + this.screenWidth - this.hudMargin - this.hintFont.measure(this.textBuffer) - this.menuSheet.getRegionWidth(28), this.shakeY + this.hudMargin - this.hintFont.lineHeight + this.hudPadding, 0);
        this.hudIcons[0].draw(g2, this.shakeX + this.screenWidth - this.menuSheet.getRegionWidth(27) - this.hudMargin, this.shakeY);
        // Same three-medal row as on the result panel, anchored to the bottom of the screen.
        if (this.exitLocked) {
            if (this.hasKeyA) {
                this.menuSheet.drawRegion(g2, 5, this.shakeX + (this.screenWidth >> 1) - 1 - (this.menuSheet.getRegionWidth(5) >> 1) - this.menuSheet.getRegionWidth(5), this.shakeY + this.screenHeight - this.hudMargin - this.menuSheet.getRegionHeight(5));
            } else {
                this.menuSheet.drawRegion(g2, 6, this.shakeX + (this.screenWidth >> 1) - 1 - (this.menuSheet.getRegionWidth(5) >> 1) - this.menuSheet.getRegionWidth(5), this.shakeY + this.screenHeight - this.hudMargin - this.menuSheet.getRegionHeight(5));
            }
            if (this.hasKeyB) {
                this.menuSheet.drawRegion(g2, 7, this.shakeX + (this.screenWidth >> 1) - (this.menuSheet.getRegionWidth(5) >> 1), this.shakeY + this.screenHeight - this.hudMargin - this.menuSheet.getRegionHeight(5));
            } else {
                this.menuSheet.drawRegion(g2, 8, this.shakeX + (this.screenWidth >> 1) - (this.menuSheet.getRegionWidth(5) >> 1), this.shakeY + this.screenHeight - this.hudMargin - this.menuSheet.getRegionHeight(5));
            }
            if (this.hasKeyC) {
                this.menuSheet.drawRegion(g2, 9, this.shakeX + (this.screenWidth >> 1) + (this.menuSheet.getRegionWidth(5) >> 1) + 1, this.shakeY + this.screenHeight - this.hudMargin - this.menuSheet.getRegionHeight(5));
            } else {
                this.menuSheet.drawRegion(g2, 10, this.shakeX + (this.screenWidth >> 1) + (this.menuSheet.getRegionWidth(5) >> 1) + 1, this.shakeY + this.screenHeight - this.hudMargin - this.menuSheet.getRegionHeight(5));
            }
        }
        // The timer shows only during live play, on frames where blinkOn is false.
        if (!this.menuOpen && !this.exitReached && !this.blinkOn) {
            this.textBuffer.setLength(0);
            if (!this.finished && !this.exitReached && !this.menuOpen) {
                // The value is recomputed only while the timer runs, so a stopped timer keeps
                // showing its last value. It is elapsedTicks/33 + 1 cut to short, so 3300 gives 101;
                // a negative result is shown as 0.
                this.displayedTime = (short)(int)(this.elapsedTicks / 33L + 1L);
            }
            if (this.displayedTime < 0) {
                this.displayedTime = 0;
            }
            this.textBuffer.append(this.hintTexts[2]).append(this.displayedTime);
            this.hintFont.drawText(g2, this.textBuffer, this.shakeX + this.hudMargin, this.shakeY + this.screenHeight - this.hudMargin - this.hintFont.lineHeight, 0);
        }
        if (this.menuOpen) {
            this.drawMenu(g2);
        }
    }

    /**
     * Draws a horizontal bar one 8x8 tile per unit of frameWidth, using tiles 24 to 26, or 27 to
     * 29 when constraint is 1. A type-4 bar whose data[9] lies between 1 and 9 gets a random
     * vertical jitter on even ticks; only half the jitter is applied, and odd ticks use none.
     */
    private void drawObject(Graphics g2, short[] data, int hashCode, int constraint, int frameWidth) {
        int jitter = 0;
        if (hashCode == 4 && this.tickCount % 2L == 0L && data[9] > 0 && data[9] < 10) {
            jitter = this.nextRandom(4) - 2;
        }
        // Tiles 24 to 26 are adjacent in atlas row 3, so one 24x8 cut draws a three-wide bar in a
        // single call.
        if (frameWidth == 3) {
            int tile = 24;
            if (constraint == 1) {
                tile += 3;
            }
            int tileX = tile % 8 << 3;
            int tileY = tile / 8 << 3;
            this.drawTile(g2, this.frameImages[0], tileX, tileY, 24, 8, this.shakeX + (data[3] >> 1) - this.offsetX, this.shakeY + (data[4] >> 1) - this.offsetY + (jitter >> 1), 0);
            return;
        }
        // The first segment uses the left cap (24), the last the right cap (26) and the rest the
        // middle tile (25). Width 1 draws only the left cap, and width 0 draws nothing.
        for (int segment = 0; segment < frameWidth; ++segment) {
            int tile = 25;
            if (segment == 0) {
                tile = 24;
            } else if (segment == frameWidth - 1) {
                tile = 26;
            }
            if (constraint == 1) {
                tile += 3;
            }
            int tileX = tile % 8 << 3;
            int tileY = tile / 8 << 3;
            this.drawTile(g2, this.frameImages[0], tileX, tileY, 8, 8, this.shakeX + (data[3] >> 1) - this.offsetX + (segment << 3), this.shakeY + (data[4] >> 1) - this.offsetY + (jitter >> 1), 0);
        }
    }

    /**
     * Picks the bottom soft-key labels from the menu state. Left: optionStrings[1] while
     * confirmingQuit, iconText[0] while the menu list is shown, iconText[3] on a message page. Right:
     * optionStrings[2] while confirmingQuit, iconText[2] on a help page opened from the menu, and
     * iconText[5] in live play while the timer runs. Both lines are drawn even when the buffer stays
     * empty.
     */
    private void drawSoftKeys(Graphics g2) {
        this.textBuffer.setLength(0);
        if (this.menuOpen) {
            if (this.confirmingQuit) {
                this.textBuffer.append(this.optionStrings[1]);
            } else if (!this.helpOpen) {
                this.textBuffer.append(this.iconText[0]);
            } else if (this.messageShown) {
                this.textBuffer.append(this.iconText[3]);
            }
        }
        this.drawShadowed(g2, this.textBuffer, this.shakeX + 5, this.shakeY + this.screenHeight - this.textFont.lineHeight - 2, 0, this.textFont, this.shadowFont, true);
        this.textBuffer.setLength(0);
        if (this.menuOpen) {
            if (this.confirmingQuit) {
                this.textBuffer.append(this.optionStrings[2]);
            } else if (this.helpOpen && !this.messageShown) {
                this.textBuffer.append(this.iconText[2]);
            }
        } else if (!this.demoMode && !this.exitReached && !this.finished) {
            this.textBuffer.append(this.iconText[5]);
        }
        // The right label is measured so that its right edge sits 5 pixels in from the screen
        // edge.
        this.drawShadowed(g2, this.textBuffer, this.shakeX + this.screenWidth - this.textFont.measure(this.textBuffer) - 5, this.shakeY + this.screenHeight - this.textFont.lineHeight - 2, 0, this.textFont, this.shadowFont, true);
    }

    /**
     * Slot 0 holds the rope kind and slots 2 and 3 its end point. Kinds 80, 81 and 87 draw
     * only a rope from the pathBuffers list named in slot 8. Type 84 adds sprite region 4 centred on
     * the position, without shake. Any other type draws the enemySprites entry at the same index, with
     * shake.
     */
    private void drawRopes(Graphics g2) {
        for (int i2 = 0; i2 < this.ropes.length; ++i2) {
            short[] dataArr;
            switch ((dataArr = this.ropes[i2])[0]) {
                case 0: {
                    break;
                }
                case 80: 
                case 81: 
                case 87: {
                    this.drawRope(g2, this.pathBuffers[dataArr[8]]);
                    break;
                }
                case 84: {
                    this.drawRope(g2, this.pathBuffers[dataArr[8]]);
                    this.menuSheet.drawRegion(g2, 4, (dataArr[2] >> 1) - this.offsetX - (this.menuSheet.getRegionWidth(4) >> 1), (dataArr[3] >> 1) - this.offsetY - (this.menuSheet.getRegionHeight(4) >> 1));
                    break;
                }
                default: {
                    this.enemySprites[i2].draw(g2, this.shakeX + (this.ropes[i2][2] >> 1) - this.offsetX, this.shakeY + (this.ropes[i2][3] >> 1) - this.offsetY);
                    break;
                }
            }
        }
    }

    /**
     * Skips empty slots and slots whose slot 8 is 1; column 0 of the monster's enemyTypes row
     * picks the drawing style.
     */
    private void drawMonsters(Graphics g2) {
        for (int j = 0; j < this.enemies.length; ++j) {
            if (this.enemies[j][0] == 0 || this.enemies[j][8] == 1) continue;
            this.charState = tileToSlot(this.enemies[j][0]);
            if (enemyTypes[this.charState][0] >= 0) {
                this.enemySprites[j].draw(g2, this.shakeX + (this.enemies[j][3] >> 1) - this.offsetX, this.shakeY + (this.enemies[j][4] >> 1) - this.offsetY);
                continue;
            }
            if (enemyTypes[this.charState][0] == -2) {
                // Style -2 draws dialogue region 4 at the position less cameraX and cameraY,
                // halved; no camera offset is subtracted.
                this.dialogue.drawRegion(g2, 4, this.shakeX + (this.enemies[j][3] - this.cameraX >> 1), this.shakeY + (this.enemies[j][4] - this.cameraY >> 1));
                continue;
            }
            if (enemyTypes[this.charState][0] == -3) {
                // Style -3 is a column of region 5 whose top y is slot2*8 (shifted left 4, right
                // 1), stacked like the platform columns to a height of slot4/2. With slot 2 at 5,
                // the top sits at 40 before camera and shake. The column wobbles sideways once
                // slot 5 exceeds half of the type's value in column 6.
                int xOffset = 0;
                if (this.enemies[j][5] > enemyTypes[this.charState][6] >> 1) {
                    xOffset = this.nextRandom(4) - 2;
                }
                int segmentCount = (this.enemies[j][4] >> 1) / this.dialogue.getRegionHeight(5);
                int partialHeight = (this.enemies[j][4] >> 1) % this.dialogue.getRegionHeight(5);
                for (int i3 = 0; i3 < segmentCount; ++i3) {
                    this.dialogue.drawRegion(g2, 5, this.shakeX + (this.enemies[j][3] >> 1) - this.offsetX + xOffset, this.shakeY + (this.enemies[j][2] << 4 >> 1) - this.offsetY + this.dialogue.getRegionHeight(5) * i3 + partialHeight);
                }
                if (partialHeight == 0) continue;
                this.dialogue.drawRegionPart(g2, 5, this.shakeX + (this.enemies[j][3] >> 1) - this.offsetX + xOffset, this.shakeY + (this.enemies[j][2] << 4 >> 1) - this.offsetY, this.dialogue.getRegionWidth(5), partialHeight, 0, this.dialogue.getRegionHeight(5) - partialHeight);
                continue;
            }
            // Styles -20 and below pick region 7 + (|value| - 20), so -21 draws region 8; the
            // region is raised by its own height so its bottom edge sits at the position.
            if (enemyTypes[this.charState][0] <= -20) {
                this.dialogue.drawRegion(g2, 7 + (Math.abs(enemyTypes[this.charState][0]) - 20), this.shakeX + (this.enemies[j][3] >> 1) - this.offsetX, this.shakeY + (this.enemies[j][4] >> 1) - this.offsetY - this.dialogue.getRegionHeight(7 + (Math.abs(enemyTypes[this.charState][0]) - 20)));
                continue;
            }
            if (enemyTypes[this.charState][0] == -10) {
                // Style -10 draws effectImage shifted left by one eighth of its width, with its
                // bottom edge at the position.
                g2.drawImage(this.effectImage, this.shakeX + (this.enemies[j][3] >> 1) - this.offsetX - (this.effectImage.getWidth() >> 2 >> 1), this.shakeY + (this.enemies[j][4] >> 1) - this.offsetY - this.effectImage.getHeight(), 0);
                continue;
            }
            if (enemyTypes[this.charState][0] != -5) continue;
            // alternate between two frames every four ticks
            int frame = 0;
            // tickCount >> 2 changes every four ticks, so region 11 shows while it is even and
            // region 10 while it is odd.
            if ((this.tickCount >> 2) % 2L == 0L) {
                frame = 1;
            }
            this.dialogue.drawRegion(g2, 10 + frame, this.shakeX + (this.enemies[j][3] >> 1) - this.offsetX, this.shakeY + (this.enemies[j][4] >> 1) - this.offsetY - this.dialogue.getRegionHeight(10));
        }
    }

/*
 * Runs the in-game pause menu, a pool of particle effects and tile-map camera scrolling for one
 * play scene. Particles are created by spawnEffect from rows of levelConfig, advanced once per
 * frame by updateEffects in 16.16 fixed point, and drawn by drawEffects relative to offsetX and
 * offsetY. Those two offsets are set only by scrollHorizontal and scrollVertical, which move the
 * camera and refill the tile ring buffer. handleInput and drawMenu share the menu state:
 * frameCounter, helpOpen, confirmingQuit, helpPage, scrollOffset and maxScrollOffset. onPause
 * opens the menu and resetMenu closes it.
 */

private static final int MAX_POOLS = 30;
/**
 * Limits the particles per emitter and is also the default capacity in spawnEffect.
 */
private static final int MAX_PARTS = 30;
/**
 * Index 0 of a particle holds its levelConfig row, and a nonzero value there is what marks the
 * particle as alive.
 */
private static final int PROP_LIFE = 0;

private boolean inWater;

/**
 * Claims the highest-numbered free emitter and returns silently if all 30 are busy. Capacity comes
 * from column 20 of the config row when it is below 30; for example 12 fills particles 0 to 11.
 * The remaining particles stay dead, because an emitter is only free once every particle's index 0
 * is 0.
 */
private void spawnEffect(int x, int y, int configId, int velScale, int velHeightScale) {

  int capacity = 30;
  if (levelConfig[configId][20] < MAX_PARTS) capacity = (byte) levelConfig[configId][20];

  int slot = -1;
  for (int i = MAX_POOLS; --i >= 0; ) {
   if (!effectActive[i]) {
    effectActive[i] = true;
    slot = (byte) i;
    break;
   }
  }

  if (slot == -1) return;

  for (int i = 0; i < capacity; i++) {

   // Particle type, spawn position and velocity.
   effects[slot][i][0] = configId;
   // Positions are stored shifted left by 16, so the low 16 bits hold fractions of a unit.
   effects[slot][i][1] = x << 16;
   effects[slot][i][2] = y << 16;
   // Each velocity is the lower bound in one column plus nextRandom of the span up to the other
   // column.
   effects[slot][i][3] = levelConfig[configId][1] + nextRandom(levelConfig[configId][0] - levelConfig[configId][1]); // addVelX
   effects[slot][i][4] = levelConfig[configId][3] + nextRandom(levelConfig[configId][2] - levelConfig[configId][3]); // addVelY

   // The extra speeds are whole units shifted into the same fixed point; updateEffects subtracts
   // index 4 from Y, so a positive velHeightScale sends the particle up.
   effects[slot][i][3] += velScale << 16;
   effects[slot][i][4] += velHeightScale << 16;

   // Particle color, or sprite frame and frame delay.
   if (levelConfig[configId][11] == -1) {
    effects[slot][i][5] = -1;   // -1 marks a sprite particle
    effects[slot][i][6] = levelConfig[configId][12];  // first frame
    effects[slot][i][7] = levelConfig[configId][14];   // frame delay
   } else {
    // For a circle particle, indexes 5 to 7 hold red, green and blue, each a base plus a random
    // spread.
    effects[slot][i][5] = levelConfig[configId][11] + nextRandom(levelConfig[configId][12]);
    effects[slot][i][6] = levelConfig[configId][13] + nextRandom(levelConfig[configId][14]);
    effects[slot][i][7] = levelConfig[configId][15] + nextRandom(levelConfig[configId][16]);
   }

   // Lifespan counts update frames and reaches 0 after this many calls to updateEffects.
   effects[slot][i][8] = levelConfig[configId][10] + nextRandom(levelConfig[configId][9] - levelConfig[configId][10]);   // lifespan
   // Size is the circle diameter, and for sprite particles it is added to the frame index in
   // drawEffects.
   effects[slot][i][9] = levelConfig[configId][18] + nextRandom(levelConfig[configId][19] - levelConfig[configId][18]);// size
  }
 }

 // ---- Particle animation (called every frame) ----

 private void updateEffects() {
  // Update active effects
  for (int i = 0; i < effects.length; i++) {
   // The flag is cleared first and set again only if a live particle is found, so an emitter
   // becomes free on the frame after its last particle dies.
   if (effectActive[i]) {
    effectActive[i] = false;
    for (int j = 0; j < MAX_PARTS; j++) {
     if (effects[i][j][0] != 0) {
// This emitter has particles.
      effectActive[i] = true;
      int oldX = effects[i][j][1];
      int oldY = effects[i][j][2];
      effects[i][j][8]--;

// See if this particle is dead yet.
      if (effects[i][j][8] <= 0) {
// Kill this particle.
       effects[i][j][0] = 0;
      }

      // X adds its velocity and Y subtracts it, so a positive Y velocity moves the particle up.
      effects[i][j][1] += effects[i][j][3];
      effects[i][j][2] -= effects[i][j][4];
      // Damping multiplies by column 4 over column 5 and is skipped when column 5 is 0, which
      // avoids a division by zero; with 9 over 10 a velocity of 65536 becomes 58982.
      if (levelConfig[effects[i][j][0]][5] != 0) {
// Damp the particle velocity.
       effects[i][j][3] = (effects[i][j][3] * levelConfig[effects[i][j][0]][4]) / levelConfig[effects[i][j][0]][5];
       effects[i][j][4] = (effects[i][j][4] * levelConfig[effects[i][j][0]][4]) / levelConfig[effects[i][j][0]][5];
      }

// Apply gravity to particle Y velocity.
      effects[i][j][4] -= levelConfig[effects[i][j][0]][6];

// Animate sprite frames.
      if (effects[i][j][5] == -1 && levelConfig[effects[i][j][0]][13] != 0) {
       effects[i][j][7]--;
       // Frames step from column 12 up to column 12 plus column 13, each held for column 14
       // updates. With first frame 4, count 3 and delay 2, frames 4 to 7 are each shown for two
       // updates. Column 15 set to -1 loops, 0 kills, and any other value holds the last frame.
       if (effects[i][j][7] <= 0 && effects[i][j][6] < (levelConfig[effects[i][j][0]][12] + levelConfig[effects[i][j][0]][13])) {
        effects[i][j][6]++;
        effects[i][j][7] = levelConfig[effects[i][j][0]][14];
       } else if (effects[i][j][7] <= 0 && effects[i][j][6] >= (levelConfig[effects[i][j][0]][12] + levelConfig[effects[i][j][0]][13])) {
        // Either loop the animation or kill the particle once it ends.
        if (levelConfig[effects[i][j][0]][15] == -1) {
         // Restart from the first frame.
         effects[i][j][6] = levelConfig[effects[i][j][0]][12];
         effects[i][j][7] = levelConfig[effects[i][j][0]][14];
        } else if (levelConfig[effects[i][j][0]][15] == 0) {
         effects[i][j][0] = 0; // kill particle
        }
       }
      }

      if (levelConfig[effects[i][j][0]][7] == 1) {
// Particle collides with the map.
       byte t;
       // Collision samples the particle's centre, found by adding half its size to the whole-unit
       // position, and shifting by 3 gives the tile index.
       int tx = (effects[i][j][1] >> 16) + (effects[i][j][9] / 2);
       int ty = (effects[i][j][2] >> 16) + (effects[i][j][9] / 2);
       tx >>= 3;
       ty >>= 3;
       // The bounds check keeps the tile lookup inside the map arrays.
       if (tx < mapWidth && ty < mapHeight && tx >= 0 && ty >= 0) {
// tilemap - layer 2
        t = (byte) (tileMap.tiles[1][ty][tx] - 1);
        // Only the position is restored and the velocity is kept, so the particle tries the same
        // move again on every following frame.
        if (t >= 1 && t <= 39) {
// Solid tile: undo the move.
         effects[i][j][1] = oldX;
         effects[i][j][2] = oldY;
        }
       }
      }
     }
    }
   }
  }
 }

/**
 * Only index 0 is zeroed, which is enough to mark every particle dead; the other fields are
 * overwritten by the next spawnEffect.
 */
private void clearEffects() {

  for (int i = 0; i < effects.length; i++) {
   effectActive[i] = false;
   for (int j = 0; j < MAX_PARTS; j++) {
    effects[i][j][PROP_LIFE] = 0;
   }
  }
 }

/**
 * Walks every emitter without checking effectActive and relies on index 0 alone to skip dead
 * particles.
 */
private void drawEffects(Graphics screen) {

  // Draw particles.
  for (int i = 0; i < effects.length; i++) {
   for (int j = 0; j < MAX_PARTS; j++) {
    if (effects[i][j][PROP_LIFE] != 0) {
// Draw particle in whatever display position it is
// currently at based on gravity and velocity updates.

     if (effects[i][j][5] == -1) {
// Sprite particle.
      particleSheet.drawRegion(screen, (effects[i][j][6] + effects[i][j][9]),
       left + ((effects[i][j][1] >> 16) >> 1) - (particleSheet.getRegionWidth((effects[i][j][6] + effects[i][j][9])) >> 1) - offsetX,
       top + ((effects[i][j][2] >> 16) >> 1) - (particleSheet.getRegionHeight((effects[i][j][6] + effects[i][j][9])) >> 1) - offsetY);
     } else {
// Draw regular circle particle.
      screen.setColor(effects[i][j][5], effects[i][j][6],
       effects[i][j][7]);
      // The fixed-point position is shifted down by 16 and then halved to get screen pixels, then
      // placed relative to the view's left edge and the camera offset. The sprite branch above also subtracts
      // half the frame size so the sprite is centred.
      screen.fillArc(left + ((effects[i][j][1] >> 16) >> 1) - offsetX, top + ((effects[i][j][2] >> 16) >> 1) - offsetY,
       effects[i][j][9], effects[i][j][9], 0, 360);
     }
    }
   }
  }
 }

/**
 * The row count sets the layout: 8 rows for the slot view, 1 for the exit confirmation, otherwise
 * one row per menu item.
 */
private void drawMenu(Graphics screen) {

  int newCommand;
  int saveFont;

  if (helpOpen) {
   newCommand = 8;
  } else if (confirmingQuit) {
   newCommand = 1;
  } else {
   newCommand = menuItems.length;
  }

  int menuWidth = viewWidth - viewWidth / 8;
  int spacing = textFont.lineHeight + 2 + 2;
  int leftMargin = ((screenWidth - menuWidth) / 2);
  int centerX = screenWidth / 2;
  int topSpacing = (viewHeight / 2) - ((spacing * (newCommand + 1)) / 2);

  // Example: with viewHeight 160, spacing 14 and lineHeight 10, 8 rows need 112 pixels, which is
  // more than the 110 allowed, so the count becomes 120 / 14 - 1 = 7.
  if (helpOpen && (newCommand * spacing) > viewHeight - (viewHeight >> 2) - textFont.lineHeight) {
   // Prevent menu overflow.
   newCommand = ((viewHeight - (viewHeight >> 2)) / spacing) - 1;
  }

  // The background is sized for the rows plus one title row.
  drawMenuBackground(screen, spacing * (newCommand + 1));
  int yPos = topSpacing + 4;

  textBuffer.setLength(0);
  if (helpOpen) {
   // The slot view takes its top from the view's top edge rather than from topSpacing.
   yPos = top + (((viewHeight) >> 1) - ((spacing * (newCommand + 1)) >> 1));
  } else if (confirmingQuit) {
   int bottomCenterY = yPos + (textFont.lineHeight >> 1);
   textBuffer.append(optionStrings[6]);
   // Outline
   shadowFont.drawText(screen, textBuffer, centerX + 1, bottomCenterY - 2, Graphics.HCENTER);
   shadowFont.drawText(screen, textBuffer, centerX - 1, bottomCenterY - 2, Graphics.HCENTER);
   shadowFont.drawText(screen, textBuffer, centerX, bottomCenterY - 1, Graphics.HCENTER);
   shadowFont.drawText(screen, textBuffer, centerX, bottomCenterY - 3, Graphics.HCENTER);
   textFont.drawText(screen, textBuffer, centerX, bottomCenterY - 2, Graphics.HCENTER);
   yPos = bottomCenterY + (spacing - 2);
  } else {
   textBuffer.append(iconText[9]);
   // Outline
   shadowFont.drawText(screen, textBuffer, centerX + 1, yPos - 2, Graphics.HCENTER);
   shadowFont.drawText(screen, textBuffer, centerX - 1, yPos - 2, Graphics.HCENTER);
   shadowFont.drawText(screen, textBuffer, centerX, yPos - 1, Graphics.HCENTER);
   shadowFont.drawText(screen, textBuffer, centerX, yPos - 3, Graphics.HCENTER);
   textFont.drawText(screen, textBuffer, centerX, yPos - 2, Graphics.HCENTER);
   yPos += (spacing - 2);
  }

  // saveFont is only a y cursor for the slot view.
  saveFont = yPos;
  if (helpOpen) {
   // Title of the current slot.
   drawShadowed(screen, helpTexts[helpPage], centerX, saveFont, Graphics.HCENTER, textFont, shadowFont, true);

   saveFont += (textFont.lineHeight >> 1);

   saveFont += 1;

   screen.setColor(0xffff00); // draw yellow arrows

   // With messageShown set, the slot arrows are hidden and left and right do not change the
   // slot.
   if (!messageShown) {

    // Scrolling slots.

    if (helpPage != 0) { // draw left arrow
     // The left arrow is hidden at slot 0.
     screen.drawLine(leftMargin + (menuWidth / 8), saveFont,
      leftMargin + (menuWidth / 8) + 3,
      saveFont - 3);
     screen.drawLine(leftMargin + (menuWidth / 8), saveFont,
      leftMargin + (menuWidth / 8) + 3,
      saveFont + 3);
    }

    if (helpPage != lastHelpPage) { // draw right arrow
     screen.drawLine(leftMargin + menuWidth - (menuWidth / 8), saveFont,
      leftMargin + menuWidth - (menuWidth / 8) - 3,
      saveFont - 3);
     screen.drawLine(leftMargin + menuWidth - (menuWidth / 8), saveFont,
      leftMargin + menuWidth - (menuWidth / 8) - 3,
      saveFont + 3);
    }
   }

   saveFont += textFont.lineHeight + 2;

   // Scroll arrows for the slot text.

   if (scrollOffset != 0) { // draw up arrow
    screen.drawLine(leftMargin + (menuWidth / 2), saveFont,
     leftMargin + (menuWidth / 2) + 3,
     saveFont + 3);
    screen.drawLine(leftMargin + (menuWidth / 2), saveFont,
     leftMargin + (menuWidth / 2) - 3,
     saveFont + 3);
   }
   // The down arrow shows while scrollOffset is below the scroll limit, converted from lines to
   // pixels.
   if (scrollOffset < maxScrollOffset * textFont.lineHeight) {
// draw down arrow
    screen.drawLine(leftMargin + (menuWidth / 2),
     saveFont + (spacing * newCommand) - 4,
     leftMargin + (menuWidth / 2) + 3,
     saveFont + (spacing * newCommand) - 4 - 3);
    screen.drawLine(leftMargin + (menuWidth / 2),
     saveFont + (spacing * newCommand) - 4,
     leftMargin + (menuWidth / 2) - 3,
     saveFont + (spacing * newCommand) - 4 - 3);
   }

   textBuffer.setLength(0);
   // Slot bodies are stored 18 entries after the slot titles in helpTexts.
   textBuffer.append(helpTexts[helpPage + 18]);

   // One row is held back from the text area.
   --newCommand;
   // The start line and a y position shifted up by scrollOffset together scroll the wrapped text
   // by pixels.
   textFont.drawWrappedText(screen, textBuffer,
    leftMargin + 1,
    saveFont + 4 - scrollOffset + textFont.lineHeight,
    menuWidth - 2, scrollOffset / textFont.lineHeight, newCommand);
   // The limit is the number of wrapped lines minus the lines drawn, and it is set after
   // drawing, so handleInput uses the previous frame's value. Example: 12 lines and 6 rows give
   // 12 - 6 = 6, so scrolling stops once scrollOffset reaches 6 lines (60 pixels at lineHeight
   // 10) or more.
   maxScrollOffset = textFont.wrappedLines - newCommand;
   // The line count must be reset so the next drawWrappedText call counts from zero.
   textFont.resetLineCount();

   return;
  }

  // The exit confirmation draws only its title.
  if (confirmingQuit) {
   return;
  }

  ////////////////////////////////////
  // Draw normal list of commands.
  ////////////////////////////////////

  for (int c = 0; c < newCommand; c++) {

   // Only the selected row gets the black fill and the gradient bar.
   if (frameCounter == c) {
    screen.setColor(0);
    screen.fillRect(leftMargin + 2 - 2, yPos + 2, menuWidth - 4, spacing - 4);
// Highlight bar behind the selected row.
   drawGradientBar(screen, leftMargin + 2, yPos, menuWidth - 4, spacing - 4, 244, 52, 3, 244 / (spacing - 4) + 10, 52 / (spacing - 4) + 10, 3 / (spacing - 4) + 1, 1);

   }

   int optionY = yPos + 2;

   // Row 1 shows midi.enabled: iconText[7] when it is 0, iconText[6] otherwise.
   if (c == 1) {
    textBuffer.setLength(0);
    textBuffer.append(menuItems[c] + ": ");
    if (midi.enabled == 0) {
     textBuffer.append(iconText[7]);
    } else {
     textBuffer.append(iconText[6]);
    }

   } else if (c == 2) {
    textBuffer.setLength(0);
    textBuffer.append(menuItems[c] + ": ");
    if (!hintsOn) {
     textBuffer.append(iconText[7]);
    } else {
     textBuffer.append(iconText[6]);
    }

   } else {
    textBuffer.setLength(0);
    textBuffer.append(menuItems[c]);

   }

// Outline
   shadowFont.drawText(screen, textBuffer, centerX + 1, optionY - 2, Graphics.HCENTER);
   shadowFont.drawText(screen, textBuffer, centerX - 1, optionY - 2, Graphics.HCENTER);
   shadowFont.drawText(screen, textBuffer, centerX, optionY - 1, Graphics.HCENTER);
   shadowFont.drawText(screen, textBuffer, centerX, optionY - 3, Graphics.HCENTER);
   textFont.drawText(screen, textBuffer, centerX, optionY - 2, Graphics.HCENTER);
   yPos = optionY + (spacing - 2);
  }
 }

/**
 * The height gains an eighth of the view for padding and is centred on the view. The width is
 * seven eighths of the view plus 6, and the border is drawn one pixel inside the fill.
 */
private static void drawMenuBackground(Graphics screen, int menuHeight) {

  menuHeight += (viewHeight >> 3);
  int menuY = top + (((viewHeight) >> 1) - (menuHeight >> 1));
  int menuX = left + (viewWidth >> 4) - 3;

  screen.setColor(8610304);
  screen.fillRect(menuX, menuY, viewWidth - (viewWidth >> 3) + 6, menuHeight); // interior
  screen.setColor(5848576);
  screen.drawRect(menuX + 1, menuY + 1, viewWidth - (viewWidth >> 3) + 3, menuHeight - 3); // border
 }

/**
 * The branches form a priority chain, so only the first one that matches runs on each call. The
 * slot view keeps only its own branches plus the scroll branch, because the lower branches apply
 * only when helpOpen is false.
 */
private void handleInput(boolean fire) {

  boolean commandOccurred = false;

  // Key 131072 closes the slot view unless messageShown is set; it also cancels the exit
  // confirmation.
  if (keyHeld(131072) && helpOpen && !messageShown) {
   helpOpen = false;
  } else if (keyHeld(131072) && confirmingQuit) {
   confirmingQuit = false;
  } else if ((keyHeld(65536) || fire) && confirmingQuit) {
   returnToTitle();
  } else if ((keyHeld(65536) || fire) && helpOpen && messageShown) {
   commandOccurred = true;
  } else if ((isPressed(4) || isPressed(32)) && !messageShown && helpOpen) {
   // Change slot.
   if (isPressed(4)) {
    if (helpPage > 0) {
     helpPage--;
     scrollOffset = 0; // reset text scroll
    }
   } else if (isPressed(32)) {
    if (helpPage < lastHelpPage) {
     helpPage++;
     scrollOffset = 0; // reset text scroll
    }
   }
  } else if (keyHeld(2) || keyHeld(64)) {
   // UP/DOWN scroll the slot text.
   if (helpOpen) {
    if (keyHeld(2)) {
     if (scrollOffset > 0) {
      scrollOffset -= 8;
     }
    } else if (keyHeld(64)) {
     if (scrollOffset < maxScrollOffset * textFont.lineHeight) {
      scrollOffset += 8;
     }
    }

   } else {
// Up and down scroll the menu items.
    if (isPressed(2)) {
     frameCounter--;
     if (frameCounter < 0) {
      frameCounter = menuItems.length - 1;
     }
    } else if (isPressed(64)) {
     frameCounter++;
     if (frameCounter > menuItems.length - 1) {
      frameCounter = 0;
     }
    }
   }
  } else if (frameCounter == 1) {
   // Toggles midi.enabled between 0 and 1 and stops the player when turning it off; play(0, -1) is
   // called in both cases.
   if (isPressed(4) || isPressed(32) || isPressed(65536) || fire) {

    if (midi.enabled == 0) {
     midi.enabled = 1;

    } else {
     midi.enabled = 0;
     midi.stopPlayer();
    }

    midi.play(0, -1);
   }

  } else if (frameCounter == 2) {
   if (isPressed(4) || isPressed(32) || isPressed(65536) || fire) {
// Set hints on or off.
    hintsOn = !hintsOn;
    // Every toggle also replaces hintsSeen with 15 fresh false entries.
    hintsSeen = new boolean[15];
   }

  } else if (frameCounter == 3) {
// Open the slot view.
   if (!helpOpen && (fire || isPressed(65536))) {
    scrollOffset = 0;
    helpOpen = true;
   }
  } else if (fire || isPressed(65536)) {
   // Row 0 resumes play through resetMenu, and row 4 opens the exit confirmation.
   if (frameCounter == 0) {
    commandOccurred = true;
   } else if (frameCounter == 4) {
// Ask before leaving.
    confirmingQuit = true;
    openConfirm();
   }
  }

  if (commandOccurred) {
   resetMenu();
  }
 }

/**
 * Stops the music and releases resources before gameLoop shows menu state 0.
 */
private static void returnToTitle() {
  midi.stopPlayer();
  releaseResources();
  gameLoop.showMenu((byte) 0);
 }

/**
 * Called once confirmingQuit is set. handleInput and drawMenu read confirmingQuit alone, so the exit
 * confirmation needs nothing more.
 */
private void openConfirm() {
 }

/**
 * The first call opens the menu on row 0. In demo mode it only stops the music and never opens the
 * menu, and while the menu is already open it does nothing.
 */
public final void onPause() {
  if (!menuOpen && !demoMode) {
// Open the menu.
   menuOpen = true;
   frameCounter = 0; // select the first entry
   midi.stopPlayer();
  } else if (demoMode) {
   midi.stopPlayer();
  }
 }

/**
 * In demo mode only the music restarts and the menu state is left alone. Otherwise the slot view
 * state is cleared and the menu closes.
 */
private void resetMenu() {
  if (demoMode) {
   midi.play(0, -1);
   return;
  }

  messageShown = false;
  scrollOffset = 0; // reset text scroll
  helpPage = 0; // slot index
  menuOpen = false;
  helpOpen = false;

// Resume playback after dismissing the menu.
  midi.play(0, -1);
 }

 private int maxScrollOffset;

 /**
  * Moves the camera by the given distance in steps of at most 16. For example, 40 is split into
  * steps of 16, 16 and 8. Each step outside edge clamping crosses at most one tile column, so only
  * one column is redrawn per step.
  */
 private void scrollHorizontal(int screen) {

  int moveX = 0;
  int accumX = 0;
  int accumTileX = 0;

// Move the camera in steps of at most 16, applying tiles as columns come into view.
  while (screen != 0) {
   moveX = screen > 0 ? Math.min(16, screen) : Math.max(-16, screen);
   screen -= moveX;

   accumX = cameraX >> 4;

   cameraX += moveX;
   if (cameraX < 0) {
// Edge of left side of level.
    cameraX = 0;
   }
   // The right clamp keeps the screen inside the map, with 15 extra units of slack.
   if (((cameraX) + worldScreenWidth) >> 4 > mapWidth) {
// Edge of right side of level.
    cameraX = (mapWidth << 4) - worldScreenWidth;
    cameraX += 15;
   }

   int diff = ((cameraX >> 4) - accumX);
// A new tile column has scrolled into view.
   if (diff != 0) {
    // Wrapping resets to bufferWidth - 8 or to 0 rather than taking a modulo, which works because
    // each step moves the offset by a single tile.
    columnOffset += diff << 3;
    if (columnOffset < 0) {
     columnOffset = bufferWidth - 8;
    } else if (columnOffset >= bufferWidth) {
     columnOffset = 0;
    }

    if (diff > 0) {
     // The column entering on the right is the camera column plus the buffer width in tiles minus
     // one.
     accumTileX = (cameraX >> 4) + (((bufferWidth) - 8) >> 3);
     // The buffer column just behind columnOffset, wrapped. Example: with bufferWidth 184 and
     // columnOffset 16, 16 + 176 = 192 becomes 8.
     int renderCol = columnOffset + bufferWidth - 8;
     if (renderCol >= bufferWidth) {
      renderCol -= bufferWidth;
     }

     drawTileColumn(renderCol, accumTileX);
// Apply layer-3 tiles ahead of the right edge.
     int tileY = cameraY >> 4;
     // Scans columns 4 to 7 beyond the new column and rows from 8 above the camera to 8 past the
     // visible rows, skipping map border tiles.
     for (int c = 4; c < 8; c++) {
      for (int r = 0; r < visibleRows + 16; r++) {
       if (tileY + r - 8 > 1 && tileY + r - 8 < mapHeight - 1
        && accumTileX + c > 1 && accumTileX + c < mapWidth - 1) {
// Layer values start at 1.
        tileCode = tileMap.getTile(3, accumTileX + c, tileY + r - 8) - 1;

        // A cell that reads 0 becomes -1, and cells that end up at 0 or below are skipped.
        if (tileCode > 0) {
         spawnObject(tileCode, accumTileX + c, tileY + r - 8);
        }
       }
      }
     }

    } else {
     accumTileX = cameraX >> 4;

     drawTileColumn(columnOffset, accumTileX);
// Apply layer-3 tiles ahead of the left edge.
     int tileY = cameraY >> 4;
     for (int c = 4; c < 8; c++) {
      for (int r = 0; r < visibleRows + 16; r++) {
       if (tileY + r - 8 > 1 && tileY + r - 8 < mapHeight - 1
        && accumTileX - c > 1 && accumTileX - c < mapWidth - 1) {

        tileCode = tileMap.getTile(3, accumTileX - c, tileY + r - 8) - 1;

        if (tileCode > 0) {
         spawnObject(tileCode, accumTileX - c, tileY + r - 8);
        }
       }
      }
     }
    }
   }
  }

// Viewport offset in screen pixels.
  offsetX = cameraX >> 1;
 }

/**
 * Works like scrollHorizontal along the vertical axis, updating rowOffset, redrawing one tile row
 * per crossing and setting offsetY.
 */
private void scrollVertical(int screen) {

  int moveY = 0;
  int accumY = 0;
  int accumTileY = 0;

// Move the camera in steps of at most 16, applying tiles as rows come into view.
  while (screen != 0) {
   moveY = screen > 0 ? Math.min(16, screen) : Math.max(-16, screen);
   screen -= moveY;

   accumY = cameraY >> 4;

   cameraY += moveY;
   if (cameraY < 0) {
// Edge of top side of level.
    cameraY = 0;
   }
   if (((cameraY) + worldScreenHeight) >> 4 > mapHeight) {
// Edge of bottom scrolling border.
    cameraY = (mapHeight << 4) - worldScreenHeight;
    // The bottom clamp keeps the screen inside the map, with 15 extra units of slack.
    cameraY += 15;
   }

   int diff = ((cameraY >> 4) - accumY);
// A new tile row has scrolled into view.
   if (diff != 0) {
    rowOffset += diff << 3;
    if (rowOffset < 0) {
     rowOffset = bufferHeight - 8;
    } else if (rowOffset >= bufferHeight) {
     rowOffset = 0;
    }

    if (diff > 0) {
     // The row entering at the bottom is the camera row plus the buffer height in tiles minus one.
     accumTileY = (cameraY >> 4) + (((bufferHeight) - 8) >> 3);
     int renderRow = rowOffset + bufferHeight - 8;
     if (renderRow >= bufferHeight) {
      renderRow -= bufferHeight;
     }

     drawTileRow(renderRow, accumTileY);
// Apply layer-3 tiles below the bottom edge.
     accumY = cameraX >> 4;
     // Scans rows 0 to 7 beyond the new row, across visibleColumns + 16 columns starting 8 left of the
     // camera, skipping map border tiles.
     for (int r = 0; r < visibleColumns + 16; r++) {
      for (int c = 0; c < 8; c++) {
       if (accumTileY + c > 1 && accumTileY + c < mapHeight - 1
        && accumY + r - 8 > 1 && accumY + r - 8 < mapWidth - 1) {
// Layer values start at 1.
        tileCode = tileMap.getTile(3, accumY + r - 8, accumTileY + c) - 1;

        if (tileCode > 0) {
         spawnObject(tileCode, accumY + r - 8, accumTileY + c);
        }
       }
      }
     }

    } else {
     accumTileY = cameraY >> 4;

     drawTileRow(rowOffset, accumTileY);
// Apply layer-3 tiles above the top edge.
     accumY = cameraX >> 4;
     for (int r = 0; r < visibleColumns + 16; r++) {
      for (int c = 0; c < 8; c++) {
       if (accumTileY - c > 1 && accumTileY - c < mapHeight - 1
        && accumY + r - 8 > 1 && accumY + r - 8 < mapWidth - 1) {

        tileCode = tileMap.getTile(3, accumY + r - 8, accumTileY - c) - 1;

        if (tileCode > 0) {
         spawnObject(tileCode, accumY + r - 8, accumTileY - c);
        }
       }
      }
     }
    }
   }
  }

// Viewport offset in screen pixels.
  offsetY = cameraY >> 1;
 }

/*
 * Level scene: per-tick updates of enemies, walkers, falling pickups and
 * rope objects.
 */

    private byte stageMode = 2;
    /**
     * Caps falling pickups in updateBullets: their counter stops at maxFallSpeed * 4 = 32 and they
     * move counter / 4 per tick, so at most 8 units per tick with the default.
     */
    private byte maxFallSpeed = 8;
    private int tileValue = 0;
    // Scratch values shared by the update routines.
    private static int objX;
    private static int objY;
    private static int homeTileX;
    private static int homeTileY;
    private static int objWidth;
    private static int objHeight;
    private static int objState;
    /**
     * Culling margin, reset to 128 for each enemy and rocket.
     */
    private static int viewMargin;
    private static int spriteId;
    private static int objDirection;
    private static int moveType;
    private static int moveSpeed;
    private static int triggerType;
    private static int triggerWidth;
    private static int triggerHeight;
    private static int triggerOffset;

    /**
     * Runs each occupied enemy slot through the wake-up phase in enemies[i][8]. Phase 1 waits for
     * the player to come near, phase 2 waits for the wake clip to finish, and phase 0 does the
     * normal update: culling, dying, moving, triggers and wall turns. The static scratch fields
     * are loaded per enemy and reloaded after movement, so any helper called in between sees this
     * enemy's values.
     */
    private void updateEnemies() {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i][0] == 0) {
                continue;
            }
            current = tileToSlot(enemies[i][0]);
            objX = enemies[i][3];
            objY = enemies[i][4];
            homeTileX = enemies[i][1];
            homeTileY = enemies[i][2];
            objWidth = enemyTypes[current][4];
            objHeight = enemyTypes[current][5];
            viewMargin = 128;
            objState = enemies[i][5];
            spriteId = enemyTypes[current][0];
            // Negative sprite ids mark special kinds handled below (-3, -4, -5, -10, -20 and
            // lower); their sprites are not advanced here.
            if (spriteId >= 0) {
                enemySprites[i].update();
            }
            if (enemies[i][8] == 1) {
                // Wakes when the player's span [px, px + playerWidth) overlaps (objX − 120, objX +
                // 120): with objX = 500 and width 19, any px from 362 to 619 wakes it.
                if ((playerX >> 16) + playerWidth > objX - 120 && playerX >> 16 < objX + 120) {
                    enemies[i][8] = 2;
                    spawnEffect(objX + (objWidth >> 1), objY, 3, 0, 0);
                    // Clip names are spriteId + 1 plus a suffix, so spriteId 2 plays "3Active".
                    enemySprites[i].playByName((new StringBuffer()).append(spriteId + 1).append("Active").toString());
                }
            } else if (enemies[i][8] == 2) {
                // Once the wake clip ends the enemy enters phase 0 facing 1, playing "l" for
                // horizontal movers (type column 1 == 1) and "d" otherwise.
                if (enemySprites[i].isFinished()) {
                    enemies[i][8] = 0;
                    enemies[i][6] = 1;
                    if (enemyTypes[current][1] == 1) {
                        enemySprites[i].playByNameOnce((new StringBuffer()).append(spriteId + 1).append("l").toString());
                    } else {
                        enemySprites[i].playByNameOnce((new StringBuffer()).append(spriteId + 1).append("d").toString());
                    }
                }
            } else {
                // Off-screen beyond viewMargin, or below the map bottom at (mapHeight + 1) << 4.
                if (objX < cameraX - viewMargin || objX > cameraX + worldScreenWidth + viewMargin || objY < cameraY - viewMargin || objY > (mapHeight + 1 << 4) || objY > cameraY + worldScreenHeight + viewMargin) {
                    // Dying enemies off-screen are dropped at once; others only when their home
                    // tile is also out of view, so an enemy whose spawn point is visible keeps
                    // updating.
                    if (objState == -100 || objState == -101) {
                        dropSlot(enemies[i], true, (byte) 0);
                        continue;
                    }
                    if (homeTileX << 4 < cameraX - viewMargin || homeTileX << 4 > cameraX + worldScreenWidth + viewMargin || homeTileY << 4 < cameraY - viewMargin || homeTileY << 4 > (mapHeight + 1 << 4) || homeTileY << 4 > cameraY + worldScreenHeight + viewMargin) {
                        dropSlot(enemies[i], false, (byte) 0);
                        continue;
                    }
                }
                objState = enemies[i][5];
                // Waits for the current clip to end, then plays "Dead", switches to -101 and
                // starts with fall speed -5.
                if (objState == -100) {
                    if (enemySprites[i].isFinished()) {
                        enemySprites[i].playByNameOnce((new StringBuffer()).append(spriteId + 1).append("Dead").toString());
                        enemies[i][5] = -101;
                        enemies[i][9] = -5;
                        int roll;
                        // The bound grows with scrollX, so a roll below 2 gets rarer: bound 4 at
                        // scrollX 0, 14 at scrollX 80.
                        if ((roll = nextRandom((scrollX >> 3) + 4)) < 2) {
                            spawnHudEntry(29, objX + (objWidth >> 1), objY - (objHeight >> 1), false, -1, 0, 8);
                        }
                    }
                } else if (objState == -101) {
                    // Speed climbs by one per tick from -5: y moves −4, −3, −2, −1, 0, rising 10
                    // units, then falls ever faster until culled.
                    enemies[i][9]++;
                    enemies[i][4] += enemies[i][9];
                } else {
                    // Short-circuit: tryHitEnemy only runs when updateEnemy returned false; a true
                    // result ends the tick except for move types 3 and 4, which still move.
                    if (spriteId >= 0) {
                        if ((updateEnemy(i) || tryHitEnemy(i)) && enemyTypes[current][1] != 3 && enemyTypes[current][1] != 4) {
                            continue;
                        }
                    } else if (spriteId == -3) {
                        if (updateEnemy(i)) {
                            continue;
                        }
                    } else if (spriteId == -5) {
                        if (updateEnemy(i)) {
                            continue;
                        }
                    } else if (spriteId <= -20) {
                        if (tryHitEnemy(i)) {
                            continue;
                        }
                    } else if (spriteId == -10) {
                        if (updateEnemy(i)) {
                            if (!bossTriggered) {
                                bossTriggered = true;
                                bossTimer = 45;
                                effectPlayer.playByIndex(33);
                                continue;
                            }
                        }
                    }
                    // Movement below runs even for special kinds whose helper returned false.
                    if (!enemyActive && enemies[i][10] != 0) {
                        enemies[i][10] = 0;
                    }
                    objDirection = enemies[i][6];
                    moveType = enemyTypes[current][1];
                    moveSpeed = enemyTypes[current][2];
                    // Type 1 moves along x and type 2 along y, facing 0 adding and 1 subtracting;
                    // type 3 always subtracts x, type 4 always adds; others stay put.
                    switch (moveType) {
                        default:
                            break;

                        case 1: // '\001'
                            if (objDirection == 0) {
                                enemies[i][3] += moveSpeed;
                                break;
                            }
                            enemies[i][3] -= moveSpeed;
                            break;

                        case 2: // '\002'
                            if (enemies[i][6] == 0) {
                                enemies[i][4] += moveSpeed;
                                break;
                            }
                            enemies[i][4] -= moveSpeed;
                            break;

                        case 3: // '\003'
                            enemies[i][3] -= moveSpeed;
                            break;

                        case 4: // '\004'
                            enemies[i][3] += moveSpeed;
                            break;
                    }
                    objX = enemies[i][3];
                    objY = enemies[i][4];
                    triggerType = enemies[i][7];
                    triggerWidth = enemyWidths[triggerType];
                    triggerHeight = enemyHeights[triggerType];
                    triggerOffset = shotSpeeds[triggerType];
                    // Kinds 3, 6 and 7 set [7] to 0 on firing, so each fires only once; kinds 4
                    // and 5 do so except for sprite id -4.
                    switch (triggerType) {
                        default:
                            break;

                        // Facing 0 watches the +x side and passes the offset negated with
                        // projectile kind 2; facing 1 watches −x with kind 3.
                        case 3: // '\003'
                            if (enemies[i][6] == 0) {
                                if (playerX >> 16 > objX && playerX >> 16 < objX + triggerWidth && playerY > objY - triggerHeight && playerY < objY + triggerHeight) {
                                    enemies[i][7] = 0;
                                    spawnProjectile(i, -triggerOffset, 2);
                                }
                                break;
                            }
                            if (playerX >> 16 > objX - triggerWidth && playerX >> 16 < objX && playerY > objY - triggerHeight && playerY < objY + triggerHeight) {
                                enemies[i][7] = 0;
                                spawnProjectile(i, triggerOffset, 3);
                            }
                            break;

                        case 4: // '\004'
                        case 5: // '\005'
                            // Sprite id -4 keeps [7], so it may fire every tick while the player
                            // is within four times the reach (600 units for kind 4) and both
                            // keyState bit tests are zero.
                            if (spriteId == -4) {
                                if ((keyState & objState) == 0L && (keyState >> 4 & 2L) == 0L && playerX >> 16 > objX - (triggerWidth << 2) && playerX >> 16 < objX + (triggerWidth << 2) && playerY > objY - triggerHeight && playerY < objY + triggerHeight) {
                                    spawnProjectile(i, triggerOffset, triggerType);
                                }
                            } else if (playerX >> 16 > objX - triggerWidth && playerX >> 16 < objX + triggerWidth && playerY > objY - triggerHeight && playerY < objY + triggerHeight) {
                                enemies[i][7] = 0;
                                spawnProjectile(i, triggerOffset, triggerType);
                            }
                            break;

                        case 6: // '\006'
                        case 7: // '\007'
                            // Kind 6 fires on contact; kind 7 also needs a key. Both then clear
                            // [0], removing the enemy.
                            if (playerX >> 16 > objX - triggerWidth && playerX >> 16 < objX + triggerWidth && playerY > objY - triggerHeight && playerY < objY + triggerHeight && ((triggerType == 7 && (hasKeyC || hasKeyB || hasKeyA)) || triggerType == 6)) {
                                enemies[i][7] = 0;
                                spawnProjectile(i, 0, triggerType);
                                enemies[i][0] = 0;
                            }
                            break;
                    }
                    // For -3, y is an offset from the home tile (the effect is placed at
                    // (homeTileY << 4) + y). State 1 descends to type column 5, -2 and below count
                    // down, -1 rises back to 8, and 2 and above count up before descending again.
                    if (spriteId == -3) {
                        if (objState == 1) {
                            int fallStep;
                            // Step is a third of the offset, capped at 8: offset 12 steps 4,
                            // offset 30 steps 8.
                            if ((fallStep = enemies[i][4] / 3) > 8) {
                                fallStep = 8;
                            }
                            enemies[i][4] += fallStep;
                            if (enemies[i][4] > enemyTypes[current][5]) {
                                enemies[i][4] = enemyTypes[current][5];
                                enemies[i][5] = -2;
                                spawnEffect(enemies[i][3] + 16, (homeTileY << 4) + enemies[i][4], 7, 0, 0);
                                flashTimer = 10;
                            }
                        } else if (objState == -1) {
                            // Rises 2 per tick when type column 6 is below 20, else 1.
                            if (enemyTypes[current][6] < 20) {
                                enemies[i][4] -= 2;
                            } else {
                                enemies[i][4]--;
                            }
                            if (enemies[i][4] < 8) {
                                enemies[i][4] = 8;
                                enemies[i][5] = 2;
                            }
                        } else if (objState < -1) {
                            // Waits until the state is below both −(column 6 / 2) and −10: with
                            // column 6 = 30 it needs −16, 14 ticks after −2.
                            enemies[i][5]--;
                            if (enemies[i][5] < -(enemyTypes[current][6] >> 1) && enemies[i][5] < -10) {
                                enemies[i][4] = enemyTypes[current][5];
                                enemies[i][5] = -1;
                            }
                        } else if (objState > 1) {
                            // Counts up until above column 6: with 30, from 2 to 31 takes 29
                            // ticks.
                            enemies[i][5]++;
                            if (enemies[i][5] > enemyTypes[current][6]) {
                                enemies[i][4] = 8;
                                enemies[i][5] = 1;
                            }
                        }
                    } else if (spriteId == -5) {
                        // Operator precedence: starts when hasKeyC is held and the player's foot
                        // row is below the home row, or whenever [5] is nonzero; here [5] works as
                        // fall speed.
                        if (hasKeyC && playerY + playerHeight >> 4 > homeTileY || enemies[i][5] != 0) {
                            objX = enemies[i][3];
                            objY = enemies[i][4];
                            // Moves right 8 when the player is over 80 units ahead, else 6.
                            if (playerX >> 16 > objX + 80) {
                                enemies[i][3] += 8;
                            } else {
                                enemies[i][3] += 6;
                            }
                            // Uses objX from before this tick's step.
                            int centerCol = objX + (objWidth >> 1) >> 4;
                            int footRow;
                            // Below the last map row no tile is read and the fall speed stops
                            // changing.
                            if ((footRow = objY + 1 >> 4) < mapHeight) {
                                tileValue = tileMap.tiles[1][footRow][centerCol];
                                // Landing on layer-1 tile 2..38 under its centre zeroes the speed
                                // and snaps y back to its value before this tick; a landing after
                                // falling flashes and spawns effect 12.
                                if (tileValue > 1 && tileValue < 39) {
                                    if (enemies[i][5] != 0) {
                                        flashTimer = 10;
                                        spawnEffect(objX + (objWidth >> 1), objY, 12, 0, 0);
                                    }
                                    if (nextRandom(20) < 2) {
                                        flashTimer += 5;
                                    }
                                    enemies[i][5] = 0;
                                    enemies[i][4] = (short) objY;
                                } else {
                                    enemies[i][5]++;
                                }
                            }
                            // Applies half the speed: speed 5 moves 2 units.
                            enemies[i][4] += enemies[i][5] >> 1;
                        }
                    }
                    // Turns walking enemies at walls: a layer-1 tile 2..38 ahead, a layer-3 marker
                    // 127, or, for types whose column 7 is 0, an empty tile (0) at rowBottom
                    // ahead. Horizontal movers probe rows at y ± 8, vertical movers the row at y.
                    if (spriteId >= 0 && moveType != 3 && moveType != 4) {
                        objX = enemies[i][3];
                        objY = enemies[i][4];
                        int rowTop;
                        int rowBottom;
                        if (enemyTypes[current][1] == 2) {
                            rowTop = objY >> 4;
                            rowBottom = objY >> 4;
                        } else {
                            rowTop = objY - 8 >> 4;
                            rowBottom = objY + 8 >> 4;
                        }
                        // With objX = 100 and width 20, facing 0 probes column 7 ((100 + 20) >> 4)
                        // and facing 1 column 5 ((100 − 5) >> 4).
                        int colLeft = objX - 5 >> 4;
                        int colRight = objX + objWidth >> 4;
                        if (enemies[i][6] == 0) {
                            if (tileMap.tiles[1][rowTop][colRight] > 1 && tileMap.tiles[1][rowTop][colRight] < 39 || tileMap.getTile(3, colRight, rowTop) == 127 || (tileMap.tiles[1][rowBottom][colRight] == 0 || tileMap.tiles[1][rowBottom][colRight] == 0) && enemyTypes[current][7] == 0) {
                                enemies[i][6] = 1;
                                // Turning away from facing 0 plays "l" or "d"; the branch below
                                // plays "r" or "u".
                                if (enemyTypes[enemies[i][0] - 1][1] == 1) {
                                    enemySprites[i].playByNameOnce((new StringBuffer()).append(enemyTypes[current][0] + 1).append("l").toString());
                                } else {
                                    enemySprites[i].playByNameOnce((new StringBuffer()).append(enemyTypes[current][0] + 1).append("d").toString());
                                }
                            }
                        } else if (tileMap.tiles[1][rowTop][colLeft] > 1 && tileMap.tiles[1][rowTop][colLeft] < 39 || tileMap.getTile(3, colLeft, rowTop) == 127 || tileMap.tiles[1][rowBottom][colLeft] == 0 && enemyTypes[current][7] == 0) {
                            enemies[i][6] = 0;
                            if (enemyTypes[enemies[i][0] - 1][1] == 1) {
                                enemySprites[i].playByNameOnce((new StringBuffer()).append(enemyTypes[current][0] + 1).append("r").toString());
                            } else {
                                enemySprites[i].playByNameOnce((new StringBuffer()).append(enemyTypes[current][0] + 1).append("u").toString());
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Moves a walker by speed [6] in direction [5]: 0 decreases y, 1 increases x, 2 increases y, 3
     * decreases x. Probes use the position before the move. A layer-1 tile 1..23 at the probe
     * reverses it and returns true; otherwise a layer-3 marker 33..36 sets the direction to marker
     * − 33 and returns true. Being static, it writes only its argument and the scratch fields.
     */
    private static boolean stepWalker(short[] walker) {
        objX = walker[3];
        objY = walker[4];
        moveSpeed = walker[6];
        objWidth = walker[7];
        objDirection = walker[5];
        // The rows sit one unit inside the top and at the bottom of a 16-unit body; the columns
        // sit 8 units inside each end of a body [7] tiles wide. With x = 64 and width 3, leftCol =
        // 72 >> 4 = 4 and rightCol = 104 >> 4 = 6.
        int topRow = walker[4] + 1 >> 4;
        int bottomRow = walker[4] + 16 - 1 >> 4;
        int leftCol = walker[3] + 8 >> 4;
        int rightCol = walker[3] + 16 * objWidth - 8 >> 4;
        int tileEvent = 0;
        byte tile;
        switch (walker[5]) {
            default:
                break;

            case 0: // '\0'
                walker[4] -= moveSpeed;
                if ((tile = tileMap.tiles[1][topRow][leftCol]) >= 1 && tile <= 23)
                {
                    walker[5] = 2;
                    return true;
                } else
                {
                    tileEvent = tileMap.getTile(3, leftCol, topRow);
                    break;
                }

            case 1: // '\001'
                walker[3] += moveSpeed;
                if ((tile = tileMap.tiles[1][topRow][rightCol]) >= 1 && tile <= 23)
                {
                    walker[5] = 3;
                    return true;
                } else
                {
                    tileEvent = tileMap.getTile(3, rightCol, topRow);
                    break;
                }

            case 2: // '\002'
                walker[4] += moveSpeed;
                if ((tile = tileMap.tiles[1][bottomRow][leftCol]) >= 1 && tile <= 23)
                {
                    walker[5] = 0;
                    return true;
                } else
                {
                    tileEvent = tileMap.getTile(3, leftCol, bottomRow);
                    break;
                }

            case 3: // '\003'
                walker[3] -= moveSpeed;
                if ((tile = tileMap.tiles[1][topRow][leftCol]) >= 1 && tile <= 23)
                {
                    walker[5] = 1;
                    return true;
                } else
                {
                    tileEvent = tileMap.getTile(3, leftCol, topRow);
                    break;
                }
        }
        if (tileEvent >= 33 && tileEvent <= 36)
        {
            // Marker 35 sets direction 2.
            walker[5] = (short)(tileEvent - 33);
            return true;
        }
        if (tileEvent == 50)
        {
            // Sub-state 100 makes updateBullets stop moving the walker and only call
            // bounceOnSpring.
            walker[11] = 100;
        }
        return false;
    }

    /**
     * Updates blocks slots by behaviour [12]: 1 patrolling walkers with sub-states in [11], 3
     * walkers held until their itemFlags entry is set, 4 falling pickups that reset off-screen.
     * Slots that are not skipped end with a bounceOnSpring call given startX minus the new x.
     */
    private void updateBullets() {
        bounceBlocked = false;
        for (int i = 0; i < blocks.length; i++) {
            if (blocks[i][0] == 0) {
                continue;
            }
            // Captured before any step, so a walker that moves right 2 passes −2 at the end.
            short startX = blocks[i][3];
            current = tileToSlot(blocks[i][0]);
            switch (blocks[i][12]) {
                case 1: // '\001'
                    // Sub-state 1 waits for bounceOnSpring; 2 moves, resetting [10] on each true
                    // result, and reverses into 3 after 99 ticks without one; 3 moves until
                    // stepWalker turns it (back to 1) or a bounce reverses it (back to 2). The
                    // break after the inner switch also leaves the outer switch, so these still
                    // reach the final bounceOnSpring call.
                    if (blocks[i][11] != 0) {
                        switch (blocks[i][11]) {
                            case 1: // '\001'
                                if (bounceOnSpring(i, 0, blocks[i][12])) {
                                    bounceBlocked = true;
                                    blocks[i][11] = 2;
                                }
                                break;

                            case 2: // '\002'
                                stepWalker(blocks[i]);
                                if (bounceOnSpring(i, 0, blocks[i][12])) {
                                    bounceBlocked = true;
                                    blocks[i][10] = 0;
                                    break;
                                }
                                blocks[i][10]++;
                                if (blocks[i][10] >= 99)
                                {
                                    blocks[i][11] = 3;
                                    // Reversal maps 0↔2 and 1↔3.
                                    switch (blocks[i][5]) {
                                        case 0: // '\0'
                                            blocks[i][5] = 2;
                                            break;

                                        case 1: // '\001'
                                            blocks[i][5] = 3;
                                            break;

                                        case 2: // '\002'
                                            blocks[i][5] = 0;
                                            break;

                                        case 3: // '\003'
                                            blocks[i][5] = 1;
                                            break;
                                    }
                                }
                                break;

                            case 3: // '\003'
                                if (stepWalker(blocks[i])) {
                                    blocks[i][11] = 1;
                                }
                                if (bounceOnSpring(i, 0, blocks[i][12])) {
                                    bounceBlocked = true;
                                    blocks[i][11] = 2;
                                    switch (blocks[i][5]) {
                                        case 0: // '\0'
                                            blocks[i][5] = 2;
                                            break;

                                        case 1: // '\001'
                                            blocks[i][5] = 3;
                                            break;

                                        case 2: // '\002'
                                            blocks[i][5] = 0;
                                            break;

                                        case 3: // '\003'
                                            blocks[i][5] = 1;
                                            break;
                                    }
                                }
                                break;

                            case 100: // 'd'
                                if (bounceOnSpring(i, 0, blocks[i][12])) {
                                    bounceBlocked = true;
                                }
                                // Skips the final bounceOnSpring call.
                                continue;
                        }
                        break;
                    }
                    // Sub-state 0 walkers more than 128 units outside the view horizontally are
                    // dropped; others step.
                    if (blocks[i][3] < cameraX - 128 || blocks[i][3] > cameraX + worldScreenWidth + 128) {
                        dropSlot(blocks[i], false, (byte) 1);
                        continue;
                    }
                    stepWalker(blocks[i]);
                    break;

                case 3: // '\003'
                    // Until the flag is set the walker stays put and skips the final call.
                    if (!itemFlags[blocks[i][9]]) {
                        if (bounceOnSpring(i, 0, blocks[i][12])) {
                            bounceBlocked = true;
                        }
                        continue;
                    }
                    stepWalker(blocks[i]);
                    break;

                case 4: // '\004'
                    // On-screen within 128 sets [11] to 0. Off-screen sets 1, and a pickup whose
                    // [9] is still 0 or below returns to its home tile with counters cleared.
                    if (blocks[i][3] >= cameraX - 128 && blocks[i][3] <= cameraX + worldScreenWidth + 128 && blocks[i][4] <= cameraY + worldScreenHeight + 128 && blocks[i][4] >= cameraY - 128) {
                        blocks[i][11] = 0;
                    } else {
                        blocks[i][11] = 1;
                        if (blocks[i][9] <= 0) {
                            blocks[i][3] = (short) (blocks[i][1] << 4);
                            blocks[i][4] = (short) (blocks[i][2] << 4);
                            blocks[i][9] = 0;
                            blocks[i][10] = 0;
                        }
                        continue;
                    }
                    if (blocks[i][11] == 1) {
                        continue;
                    }
                    current = tileToSlot(blocks[i][0]);
                    // Once [9] is 1 it counts to 10, a 9-tick delay.
                    if (blocks[i][9] > 0 && blocks[i][9] < 10) {
                        blocks[i][9]++;
                        break;
                    }
                    if (blocks[i][9] >= 10) {
                        // Fall speed [10] climbs to 32 and moves [10] / 4 per tick: the first
                        // three ticks move 0, the fourth 1, reaching 8 after 32 ticks.
                        if (blocks[i][10] < maxFallSpeed * 4) {
                            blocks[i][10]++;
                        }
                        blocks[i][4] += blocks[i][10] / 4;
                    }
                    break;

                default:
                    break;
            }
            if (bounceOnSpring(i, startX - blocks[i][3], blocks[i][12])) {
                bounceBlocked = true;
            }
        }

    }

    /**
     * Updates every occupied blocks2 slot and returns true if any updateWalker call did. Later
     * calls still run after a true result; only their results are ignored.
     */
    private boolean updateBlocks() {
        boolean triggered = false;
        for (int i = 0; i < blocks2.length; i++) {
            if (blocks2[i][0] == 0) {
                continue;
            }
            current = tileToSlot(blocks2[i][0]);
            // [6] = 9 reaches 5 after four ticks and stays there.
            if (directionTable[current][0] == 2 && itemFlags[blocks2[i][8]] && blocks2[i][6] > 5) {
                blocks2[i][6]--;
            }
            if (!triggered) {
                triggered = updateWalker(i);
            } else {
                updateWalker(i);
            }
        }

        return triggered;
    }

    /**
     * Moves hudData slots under gravity, culls them outside the view margin or below (mapHeight −
     * 1) << 4, and hands them to onTileEvent when they touch the player.
     */
    private void updatePickups() {
        for (int i = 0; i < hudData.length; i++) {
            if (hudData[i][0] == 0) {
                continue;
            }
            objX = hudData[i][3];
            objY = hudData[i][4];
            current = hudData[i][0];
            viewMargin = 128;
            if (objX < cameraX - viewMargin || objX > cameraX + worldScreenWidth + viewMargin || objY > cameraY + worldScreenHeight + viewMargin || objY < cameraY - viewMargin || objY > (mapHeight - 1 << 4)) {
                dropSlot(hudData[i], true, (byte) 11);
                continue;
            }
            if (overlapsPlayer(objX, objY + 16, 16, 16)) {
                // Passes current + 23 with tile row then column: type 2 gives 25.
                onTileEvent((current + 24) - 1, objY >> 4, objX >> 4, true);
                hudData[i][0] = 0;
                dropSlot(hudData[i], true, (byte) 11);
            }
            if (hudData[i][5] == 1) {
                byte leftTile;
                byte rightTile;
                // Negative speed means moving toward smaller y, so the row at y is probed;
                // otherwise the row at y + 16, under both x edges.
                if (hudData[i][6] < 0) {
                    leftTile = tileMap.tiles[1][objY >> 4][objX >> 4];
                    rightTile = tileMap.tiles[1][objY >> 4][objX + 16 >> 4];
                } else {
                    leftTile = tileMap.tiles[1][objY + 16 >> 4][objX >> 4];
                    rightTile = tileMap.tiles[1][objY + 16 >> 4][objX + 16 >> 4];
                }
                if ((leftTile >= 1 && leftTile <= 39) || (rightTile >= 1 && rightTile <= 39)) {
                    if (hudData[i][6] > 0) {
                        byte groundTile;
                        if ((groundTile = tileMap.tiles[1][objY + 16 >> 4][objX >> 4]) >= 1 || groundTile <= 39) {
                            hudData[i][5] = 2;
                            // Snaps to the tile above the ground: y = 70 gives (86 >> 4) − 1 = 4,
                            // so y becomes 64, state 2.
                            hudData[i][4] = (short) (((objY + 16 >> 4) - 1) << 4);
                        }
                    } else {
                        // Hitting a tile while rising zeroes the vertical speed.
                        hudData[i][6] = 0;
                    }
                } else {
                    // The applied step is capped at 5 units per tick.
                    if (hudData[i][6] > 5) {
                        hudData[i][6] = 5;
                    }
                    hudData[i][4] += hudData[i][6];
                }
                objY = hudData[i][4];
                // The horizontal step applies only when both tiles at the foot row, at the stepped
                // left and right edges, are outside 1..39.
                byte aheadRight = tileMap.tiles[1][objY + 16 >> 4][(objX + hudData[i][7]) + 16 >> 4];
                byte aheadLeft = tileMap.tiles[1][objY + 16 >> 4][(objX + hudData[i][7]) >> 4];
                if ((aheadRight < 1 || aheadRight > 39) && (aheadLeft < 1 || aheadLeft > 39)) {
                    hudData[i][3] += hudData[i][7];
                }
                // Gravity: speed rises by one each tick while state 1.
                hudData[i][6]++;
            }
        }

    }

    /**
     * Steps path physics per row of ropes: kinds 80 and 81 use strength 6 for activeRope and 3
     * otherwise, 87 uses 4, and 84 also tracks its end point and strikes the player.
     */
    private void updateRopes() {
        for (int i = 0; i < ropes.length; i++) {
            short[] entry = ropes[i];
            switch (ropes[i][0]) {
                case 80: // 'P'
                case 81: // 'Q'
                    int rope[] = pathBuffers[entry[8]];
                    simulateRope(rope, activeRope != rope ? 3 : 6, activeRope == rope);
                    break;

                case 84: // 'T'
                    int ropePath[] = pathBuffers[entry[8]];
                    simulateRope(ropePath, 6, false);
                    // Two-element array that getEndPoint fills with the end x and y.
                    int endPoint[] = { 0, 0 };
                    getEndPoint(ropePath, endPoint);
                    entry[2] = (short) endPoint[0];
                    entry[3] = (short) endPoint[1];
                    // Window from 128 left to 32 right of the end and 32 above to 192 below it.
                    if (playerX >> 16 > entry[2] - 128 && playerX >> 16 < entry[2] + 32 && playerY > entry[3] - 32 && playerY < entry[3] + 192) {
                        // Clears bit 1 (value 2) of the path's flag word, keeping the other bits.
                        ropePath[0] &= -3;
                    }
                    // Box half the size of sprite region 4, centred horizontally on the end: width
                    // 64 gives a box from end − 16, 32 wide.
                    if (overlapsPlayer(entry[2] - menuSheet.getRegionWidth(4) / 4, entry[3], menuSheet.getRegionWidth(4) >> 1, menuSheet.getRegionHeight(4) >> 1) && cooldown <= 0) {
                        handleFailure(false);
                        velocityY = 9;
                        playerY = groundY;
                        if (playerX >> 16 < entry[2]) {
                            // Player left of the end: the path is pushed +0x40000 and the player
                            // gets −0x70000; mirrored otherwise.
                            movePath(ropePath, 0x40000, 0x20000, 0xa0000);
                            velocityX = -458752;
                        } else {
                            movePath(ropePath, -0x40000, 0x20000, 0xa0000);
                            velocityX = 0x70000;
                        }
                    }
                    break;

                case 87: // 'W'
                    simulateRope(pathBuffers[entry[8]], 4, false);
                    break;
            }
        }

    }

/*
 * Main gameplay scene of the 2D platformer: player movement, rope throwing and swinging,
 * pickups, keys and the level exit.
 */

    private int velocityX = 0;            // Horizontal speed, 16.16 fixed point
    private byte bounceTimer = 0;         // Frames left of the current jump

    /**
     * Counts down once per frame. While positive, the left and right keys add no acceleration, so
     * a side jump's fixed 7.0 speed is kept for 4 frames.
     */
    private byte coyoteTimer;

    /** Applies a collected pickup; clears its tile first unless that was already done. */
    private void onTileEvent(int tileType, int row, int col, boolean tileCleared) {
        // Callers that already removed the item-layer tile pass true so it is not cleared twice.
        // Otherwise the tile is cleared on layer 3 and a drop is spawned from the layer 1 value
        // minus one at the same cell; setTile takes column then row, while tiles is indexed row
        // first.
        if (!tileCleared) {
            tileMap.setTile((byte)3, col, row, (byte) 0);
            drawCell(col, row, true, tileMap.tiles[1][row][col] - 1);
        }

        // Tile types outside 24..29 only get the tile clearing above.
        switch(tileType) {
            case 24:
                coinCount++;
                pendingScore += 10;
                break;
            case 25:
                coinCount++;
                pendingScore += 100;
                break;
            case 26:
                pendingScore += 1000;
                hasKeyA = true;
                // Each key opens the checkpoint only if checkpointKey names that same key (1 = A,
                // 2 = B, 3 = C). The patch file name is built from the current stage's entry in
                // levelIds.
                if ((checkpointX != 0 || checkpointY != 0) && checkpointKey == 1) {
                    // A failed patch load is swallowed, so the banner timer below is still set and
                    // the key still counts.
                    try {
                        tileMap.loadLayer(checkpointX, checkpointY, "L_" + levelIds[stageIndex] + "f.ctm");
                    } catch (Exception ex) {
                    }
                    checkpointTimer = 30;
                }
                break;
            case 27:
                pendingScore += 2000;
                hasKeyB = true;
                if ((checkpointX != 0 || checkpointY != 0) && checkpointKey == 2) {
                    try {
                        tileMap.loadLayer(checkpointX, checkpointY, "L_" + levelIds[stageIndex] + "f.ctm");
                    } catch (Exception ex) {
                    }
                    checkpointTimer = 30;
                }
                break;
            case 28:
                pendingScore += 10000;
                hasKeyC = true;
                if ((checkpointX != 0 || checkpointY != 0) && checkpointKey == 3) {
                    try {
                        tileMap.loadLayer(checkpointX, checkpointY, "L_" + levelIds[stageIndex] + "f.ctm");
                    } catch (Exception ex) {
                    }
                    checkpointTimer = 30;
                }
                break;
            // Shield grows by one per pickup and never past maxShield; at the cap the pickup is
            // used up with no effect.
            case 29:
                if (shield < maxShield) {
                    shield++;
                }
        }
    }

    /** Marks an item as collected and opens its message. */
    private void collectItem(int x, boolean dontRemoveButDebug) {
        // Without hintsOn, only calls passing true get past this line; scanNearbyTiles always
        // passes false, so its item calls act only while hints are on.
        if (!hintsOn && !dontRemoveButDebug) return;
        // Each item index opens its message once; later touches do nothing.
        if (!hintsSeen[x]) {
            hintsSeen[x] = true;
            menuOpen = true;
            helpOpen = true;
            messageShown = true;
            helpPage = (byte)(x + 1);
        }
    }

    /** Hurts the player; returns false when a life is lost. */
    private boolean handleFailure(boolean kill) {
        // No damage at all while inWater. A normal hit is also ignored during cooldown or while
        // blockedAhead, but kill bypasses both checks. The method returns true whenever no life is
        // lost.
        if (!inWater && (cooldown <= 0 || kill) && (!blockedAhead || kill)) {
            // With 2 or more shield points, a normal hit costs one point and grants
            // cooldownDuration frames of immunity. At 1 point, or on kill, the life is lost, and
            // the shield is still decremented.
            if (shield > 1 && !kill) {
                cooldown = cooldownDuration;
                shield--;
                alertLevel = 10;
                return true;
            }
            shield--;
            enemyActive = false;
            heavy = false;
            // deathTime and finished mark the lost life; the thrown rope and throw state are
            // dropped so no rope stays out.
            deathTime = now;
            effectPlayer.playByIndex(10);
            finished = true;
            scoreDelta = (int)(13200L - elapsedTicks) / 33;
            return false;
        }
        return true;
    }

    /** Clears an enemy slot, putting its marker back into the tile layer when needed. */
    private static void dropSlot(short[] slot, boolean shouldResetTile, byte type) {
        // Slot [1] and [2] are the tile cell the enemy came from; they are read before the slot is
        // zeroed below.
        short x = slot[1];
        short y = slot[2];
        // The restored marker is the type with bit 7 set, plus one, cut to a byte. Example: type 5
        // gives 133 + 1 = 134, stored as byte -122.
        byte tileResetIdx = (byte)((slot[0] | 128) + 1);
        // With shouldResetTile the marker goes back only under rules per type: type 0 when
        // enemyTypes column 10 is nonzero, type 4 when slot[5] is 0, and type 11 when the slot is
        // occupied and slot[5] is 0. Other types restore nothing.
        if (shouldResetTile) {
            switch(type) {
                case 0:
                    if (enemyTypes[slot[0] - 1][10] != 0) {
                        tileMap.setTile((byte)3, x, y, tileResetIdx);
                    }
                    break;
                case 4:
                    if (slot[5] == 0) {
                        tileMap.setTile((byte)3, x, y, tileResetIdx);
                    }
                    break;
                case 11:
                    if (slot[0] != 0 && slot[5] == 0) {
                        // Type 11 writes the marker shifted by 23 instead of the plain marker.
                        tileMap.setTile((byte)3, x, y, (byte)(tileResetIdx + 24 - 1));
                    }
                    break;
            }
        } else {
            // Without shouldResetTile, the plain marker is always written back.
            tileMap.setTile((byte)3, x, y, tileResetIdx);
        }

        // Only entries 0..4 are zeroed; 5..10 keep their old values until the slot is reused.
        slot[0] = 0;
        slot[1] = 0;
        slot[2] = 0;
        slot[3] = 0;
        slot[4] = 0;
    }

    // ============================================================
    // PHYSICS & MOVEMENT
    // ============================================================

    private void updatePlayerState() {
        // decayVelocity and applyVelocity start true and are cleared by the rope states, which
        // place the player directly on the rope; playSwingSound asks for a swing pose after the
        // switch.
        boolean decayVelocity = true;
        boolean applyVelocity = true;
        boolean playSwingSound = false;
        if (animCounter > 0) animCounter--;
        if (coyoteTimer > 0) coyoteTimer--;

        // animStep chooses the mode: 0 on foot, 2 swinging on a level rope, 3 climbing the thrown
        // rope. Other values skip input handling and only run the common steps after the switch.
        switch(animStep) {
            case 0:
                // Standing on ground
                if (this.tryActivateRope()) {
                    // When tryActivateRope takes over, the rest of the foot input is skipped this
                    // frame; velocity is still applied after the switch.
                    break;
                }
                // Fire starts a rope throw
                if (isPressed(256) && !enemyActive && pendingAction == 0) {
                    if (attacking) {
                        // playerX >> 16 is the pixel X and >> 4 the 16-px tile column. Example:
                        // playerX of 100 << 16 is pixel 100, column 6; the right column uses pixel
                        // 100 + 19.
                        int colLeft = (playerX >> 16) >> 4;
                        int colRight = ((playerX >> 16) + playerWidth) >> 4;
                        int row = playerY >> 4;
                        byte tileAtLeft = tileMap.tiles[1][row][colLeft];
                        byte tileAtRight = tileMap.tiles[1][row][colRight];
                        // No room to stand up
                        if (tileAtLeft >= 1 && tileAtLeft <= 23 || tileAtRight >= 1 && tileAtRight <= 23) {
                            // Blocked head room cancels the throw entirely for this frame;
                            // enemyActive stays false.
                            break;
                        }
                        attacking = false;
                        headOffset = 0;
                    }
                    // selectedIndex keeps the start time so the rope leaves the hand only after 5
                    // frames.
                    enemyActive = true;
                    selectedIndex = (int)now;
                    // Even animStates face left and go to throw pose 8; odd ones face right and go
                    // to 9.
                    if (animState == 0 || animState == 2 || animState == 4 || animState == 6 || animState == 8) {
                        if (attacking) {
                            animState = 8;
                            effectPlayer.playByIndex(17);
                        } else {
                            animState = 8;
                            effectPlayer.playByIndex(15);
                        }
                    } else if (animState == 1 || animState == 3 || animState == 5 || animState == 7 || animState == 9) {
                        if (attacking) {
                            animState = 9;
                            effectPlayer.playByIndex(16);
                        } else {
                            animState = 9;
                            effectPlayer.playByIndex(14);
                        }
                    }
                } else if (enemyActive) {
                    // ================================================
                    // ROPE THROW MECHANICS
                    // ================================================
                    // throwDir == -1 means facing left
                    int throwDir = animState % 2 == 0 ? -1 : 1;
                    // The aim and chain set-up run once per throw, on the first frame more than 5
                    // ticks after the start. heavy then stays true and prevents a second set-up.
                    if (!heavy && selectedIndex < now - 5L) {
                        // Aim at the first enemy that can be hit
                        heavy = true;
                        // Takes the first occupied slot whose type has a nonnegative column 0 and
                        // that tryHitEnemy accepts; -1 means no target and a depth of 0.
                        int enemyIdx = -1;
                        for (int i = 0; i < enemies.length; ++i) {
                            if (enemies[i][0] != 0) {
                                current = tileToSlot(enemies[i][0]);
                                if (enemyTypes[current][0] >= 0 && this.tryHitEnemy(i)) {
                                    enemyIdx = i;
                                    break;
                                }
                            }
                        }
                        int targetDepth = 0;
                        if (enemyIdx >= 0) {
                            int enemyScreenY = enemies[enemyIdx][4] - enemyTypes[enemies[enemyIdx][0] - 1][5];
                            int playerHeadY = playerY - playerHeight;
                            // Depth in steps of 24 px from the player's head down to the enemy,
                            // truncated toward zero and negative if the enemy is higher. Example:
                            // enemy [4] 200, type offset 10, playerY 150, height 47: (190 - 103) /
                            // 24 = 3.
                            targetDepth = (enemyScreenY - playerHeadY) / 24;
                        }
                        // The rope starts at hand anchor 32 mirrored to the left when facing left,
                        // or at anchor 31 to the right.
                        if (throwDir == -1) {
                            this.initChain((playerX >> 16) - levelArchive.sheet.getRegionWidth(32), playerY + levelArchive.sheet.getRegionHeight(32), this.defaultLength, throwDir, targetDepth);
                        } else {
                            this.initChain((playerX >> 16) + levelArchive.sheet.getRegionWidth(31), playerY + levelArchive.sheet.getRegionHeight(31), this.defaultLength, throwDir, targetDepth);
                        }
                    }
                    // The start point is re-pinned to the hand every frame before stepping, so the
                    // rope follows the player while it flies.
                    if (heavy) {
                        if (throwDir == -1) {
                            this.setStartPoint(this.defaultLength, (playerX >> 16) - levelArchive.sheet.getRegionWidth(32), playerY + levelArchive.sheet.getRegionHeight(32));
                        } else {
                            this.setStartPoint(this.defaultLength, (playerX >> 16) + levelArchive.sheet.getRegionWidth(31), playerY + levelArchive.sheet.getRegionHeight(31));
                        }
                        this.simulateRope(this.defaultLength, 2, true);
                        // After an attach the switch is left at once, skipping the slowdown and
                        // return below; velocity is then applied by the common code after the
                        // switch.
                        if (this.snapToHook(this.defaultLength)) {
                            // Rope stuck to a tile
                            break;
                        }
                        // 131072 is 2.0 in 16.16, so the remaining length shrinks by 2.0 per
                        // frame.
                        this.defaultLength[2] -= 131072;
                        if (this.defaultLength[2] <= 0) {
                            // Rope ran out without attaching
                            heavy = false;
                            enemyActive = false;
                            // The pose after a failed throw depends on facing and on bounceTimer:
                            // standing poses 0 or 1 (7 or 6 when crouched) on the ground, and jump
                            // poses 4 or 5 in the air.
                            if (animState == 8 && bounceTimer == 0) {
                                if (attacking) {
                                    effectPlayer.playByIndexOnce(7);
                                } else {
                                    effectPlayer.playByIndexOnce(0);
                                }
                            } else if (animState == 9 && bounceTimer == 0) {
                                if (attacking) {
                                    effectPlayer.playByIndexOnce(6);
                                } else {
                                    effectPlayer.playByIndexOnce(1);
                                }
                            } else if (animState == 8) {
                                effectPlayer.playByIndexOnce(4);
                            } else if (animState == 9) {
                                effectPlayer.playByIndexOnce(5);
                            }
                        }
                    }
                }
                // While throwing, slow down and skip the rest of the input handling
                if (enemyActive) {
                    // During a throw, speed moves toward zero by accelStep per frame without
                    // crossing zero. Example: 1.0 falls to about 0.6, 0.2, then 0.
                    if (velocityX < 0) {
                        velocityX += accelStep;
                        if (velocityX > 0) {
                            velocityX = 0;
                        }
                    } else if (velocityX > 0) {
                        velocityX -= accelStep;
                        if (velocityX < 0) {
                            velocityX = 0;
                        }
                    }
                    // Returning here skips the move keys, the swing pose and the common velocity
                    // step, so velocity is applied exactly once this frame.
                    playerX = playerX + mulFixed(velocityX, 65536);
                    return;
                }
                // ================================================
                // HORIZONTAL MOVEMENT + JUMP
                // ================================================
                // Jump
                if ((isPressed(2) || isPressed(8192) || isPressed(16384)) && pendingAction != 3) {
                    // A crouched jump press only stands up, and only with head room; no jump
                    // starts on that press.
                    if (attacking) {
                        int colLeft = (playerX >> 16) >> 4;
                        int colRight = ((playerX >> 16) + playerWidth) >> 4;
                        int row = playerY >> 4;
                        byte tileAtLeft = tileMap.tiles[1][row][colLeft];
                        byte tileAtRight = tileMap.tiles[1][row][colRight];
                        // Tiles 1..23 on the layer 1 row of playerY at either edge column block
                        // standing up.
                        if ((tileAtLeft < 1 || tileAtLeft > 23) && (tileAtRight < 1 || tileAtRight > 23)) {
                            attacking = false;
                            headOffset = 0;
                            if ((animState == 0 || animState == 2 || animState == 4 || animState == 6) && bounceTimer == 0 && landingState != 1) {
                                animState = 6;
                                effectPlayer.playByIndexOnce(0);
                            } else if ((animState == 1 || animState == 3 || animState == 5 || animState == 7) && bounceTimer == 0 && landingState != 1) {
                                animState = 7;
                                effectPlayer.playByIndexOnce(1);
                            }
                        }
                    } else if (bounceTimer == 0 && guardTimer == 0 && landingState == 0 || isGrounded) {
                        // Reached when idle with no jump active, guardTimer and landingState both
                        // 0, or at any time isGrounded is set (&& binds tighter than ||).
                        // bounceTimer = jumpFrames is the full 11-frame jump.
                        isGrounded = false;
                        jumpHeight = 0;
                        bounceTimer = jumpFrames;
                        if (animState == 1 || animState == 3) {
                            effectPlayer.playByIndexOnce(5);
                            animState = 5;
                        } else if (animState == 0 || animState == 2) {
                            effectPlayer.playByIndexOnce(4);
                            animState = 4;
                        }
                    } else if (pendingAction != 0) {
                        // A pending side jump fires when a normal jump is not allowed. 458752 is
                        // 7.0 px per frame, and coyoteTimer 4 keeps the move keys from changing it
                        // for 4 frames.
                        isGrounded = false;
                        jumpHeight = 0;
                        bounceTimer = jumpFrames;
                        coyoteTimer = 4;
                        if (pendingAction == 2) {
                            pendingAction = 0;
                            velocityX = 458752;
                            effectPlayer.playByIndexOnce(5);
                            animState = 5;
                        } else if (pendingAction == 1) {
                            pendingAction = 0;
                            velocityX = -458752;
                            effectPlayer.playByIndexOnce(4);
                            animState = 4;
                        }
                    }
                }

                // Move right
                if (keyHeld(32) || keyHeld(16384)) {
                    // Mode 3 moves 3 px per frame (196608) straight into playerX, bypassing
                    // velocityX.
                    if (pendingAction == 3) {
                        effectPlayer.playByIndexOnce(20);
                        playerX += 196608;
                    } else if (attacking) {
                        if (bounceTimer == 0 && landingState != 1 && !anyPressed) {
                            animState = 1;
                            effectPlayer.playByIndexOnce(8);
                        }
                        // Crouched walking adds 1.0 per frame, capped at 2.0 (131072).
                        velocityX += 65536;
                        if (velocityX > 131072) {
                            velocityX = 131072;
                        }
                    } else if (pendingAction == 2) {
                        // Holding toward a side jump starts it with half the jump length, 11 / 2 =
                        // 5 frames, and 7.0 speed.
                        isGrounded = false;
                        jumpHeight = 0;
                        coyoteTimer = 4;
                        bounceTimer = (byte)(jumpFrames / 2);
                        pendingAction = 0;
                        velocityX = 458752;
                        effectPlayer.playByIndexOnce(5);
                        animState = 5;
                    } else if (pendingAction == 1) {
                        // Holding away from a side jump drops the ground state without starting a
                        // jump.
                        isGrounded = false;
                        jumpHeight = 0;
                    } else {
                        if (bounceTimer == 0 && landingState != 1 && !anyPressed) {
                            animState = 1;
                            effectPlayer.playByIndexOnce(3);
                        }
                        // Walking adds 58982, about 0.9 px per frame per frame. From rest it
                        // reaches the 6.0 cap on the seventh frame.
                        if (coyoteTimer <= 0) {
                            velocityX += 58982;
                            if (velocityX > jumpSpeedB) {
                                velocityX = jumpSpeedB;
                            }
                        }
                    }
                } else if (keyHeld(4) || keyHeld(8192)) {
                    // Move left
                    if (pendingAction == 3) {
                        effectPlayer.playByIndexOnce(20);
                        playerX -= 196608;
                    } else if (attacking) {
                        if (bounceTimer == 0 && landingState != 1 && !anyPressed) {
                            animState = 0;
                            effectPlayer.playByIndexOnce(9);
                        }
                        velocityX -= 65536;
                        if (velocityX < -131072) {
                            velocityX = -131072;
                        }
                    } else if (pendingAction == 1) {
                        // Mirror of the right-side case: a left side jump with half length and
                        // -7.0 speed.
                        isGrounded = false;
                        jumpHeight = 0;
                        coyoteTimer = 4;
                        bounceTimer = (byte)(jumpFrames / 2);
                        pendingAction = 0;
                        velocityX = -458752;
                        effectPlayer.playByIndexOnce(4);
                        animState = 4;
                    } else if (pendingAction == 2) {
                        isGrounded = false;
                        jumpHeight = 0;
                    } else {
                        if (bounceTimer == 0 && landingState != 1 && !anyPressed) {
                            animState = 0;
                            effectPlayer.playByIndexOnce(2);
                        }
                        if (coyoteTimer <= 0) {
                            velocityX -= 58982;
                            if (velocityX < -jumpSpeedB) {
                                velocityX = -jumpSpeedB;
                            }
                        }
                    }
                } else if (isPressed(64) && pendingAction != 3) {
                    // Down
                    attacking = true;
                    // headOffset 18 lowers the pickup and hazard scan window while crouched.
                    headOffset = 18;
                    if ((animState == 0 || animState == 2 || animState == 4) && bounceTimer == 0 && landingState != 1) {
                        animState = 6;
                        effectPlayer.playByIndexOnce(7);
                    } else if ((animState == 1 || animState == 3 || animState == 5) && bounceTimer == 0 && landingState != 1) {
                        animState = 7;
                        effectPlayer.playByIndexOnce(6);
                    }
                } else if (pendingAction == 3) {
                    if (keyHeld(2)) {
                        effectPlayer.playByIndexOnce(20);
                        // In mode 3, up and down only set bounceTimer to 3 or -2; releasing both
                        // sets it to 0 and stops the effect.
                        bounceTimer = 3;
                    } else if (keyHeld(64)) {
                        effectPlayer.playByIndexOnce(20);
                        bounceTimer = -2;
                    } else {
                        bounceTimer = 0;
                        effectPlayer.stop();
                    }
                } else {
                    // Friction when no keys pressed
                    if (bounceTimer == 0) {
                        // With no keys held, ground friction is 2 × accelStep, about 0.8 px per
                        // frame. Example: 6.0 stops after 8 frames. In the air only 0.4 is
                        // removed.
                        if (velocityX < 0) {
                            velocityX += accelStep << 1;
                            if (velocityX > 0) {
                                velocityX = 0;
                            }
                        } else if (velocityX > 0) {
                            velocityX -= accelStep << 1;
                            if (velocityX < 0) {
                                velocityX = 0;
                            }
                        }
                    } else if (velocityX < 0) {
                        velocityX += accelStep;
                        if (velocityX > 0) {
                            velocityX = 0;
                        }
                    } else if (velocityX > 0) {
                        velocityX -= accelStep;
                        if (velocityX < 0) {
                            velocityX = 0;
                        }
                    }

                    // Transition to idle when stopped
                    if ((animState == 0 || animState == 4 || animState == 6 || animState == 8) && bounceTimer == 0 && landingState != 1 && velocityX == 0) {
                        // The idle pose (2 left, 3 right) is set only once speed is exactly zero
                        // with no jump or landing in progress. A crouched player stops the effect
                        // instead of playing a pose.
                        animState = 2;
                        if (attacking) {
                            effectPlayer.stop();
                        } else {
                            effectPlayer.playByIndexOnce(0);
                        }
                    } else if ((animState == 1 || animState == 5 || animState == 7 || animState == 9) && bounceTimer == 0 && landingState != 1 && velocityX == 0) {
                        animState = 3;
                        if (attacking) {
                            effectPlayer.stop();
                        } else {
                            effectPlayer.playByIndexOnce(1);
                        }
                    }
                }
                break;
            case 2:
                {
                    // Swinging on rope
                    int moveStep = 0;
                    // 117964 is about 1.8 and the side step 39321 about 0.6, both in 16.16, passed
                    // to movePath to push the rope.
                    int ropeSpeed = 117964;
                    boolean ropeExhausted = false;
                    boolean atEnd = false;
                    // With bit 2 of [0] clear the player controls the swing and the climb; with it
                    // set the player slides down automatically at 0.2 per frame, facing right, and
                    // leaves at full speed at the bottom.
                    boolean ropePathUnresolved = (activeRope[0] & 2) == 0;
                    if (ropePathUnresolved) {
                        if (keyHeld(4)) {
                            moveStep = -39321;
                            facingLeft = 1;
                        } else if (keyHeld(32)) {
                            moveStep = 39321;
                            facingLeft = 0;
                        }

                        if (keyHeld(2)) {
                            effectPlayer.playByIndexOnce(27);
                            // Up climbs toward the anchor and stops at 0. Down slides toward the
                            // end, and passing lastSegmentPos forces a drop from the rope.
                            heroTime -= 13107;
                            if (heroTime < 0) {
                                heroTime = 0;
                            }
                        } else if (keyHeld(64)) {
                            heroTime += 13107;
                            if (heroTime > lastSegmentPos(activeRope)) {
                                heroTime = lastSegmentPos(activeRope) - 1;
                                ropeExhausted = true;
                            }
                            effectPlayer.playByIndexOnce(27);
                        } else {
                            playSwingSound = true;
                        }
                    } else {
                        heroTime += 13107;
                        if (heroTime > lastSegmentPos(activeRope)) {
                            heroTime = lastSegmentPos(activeRope) - 1;
                            ropeExhausted = true;
                            atEnd = true;
                        }
                        facingLeft = 0;
                        playSwingSound = true;
                    }

                    // The path is moved first and then sampled, so the player sits on this frame's
                    // rope shape.
                    this.movePath(activeRope, moveStep, ropeSpeed, heroTime);
                    int[] resultPoint = new int[2];
                    this.getPointAt(activeRope, heroTime, resultPoint);
                    // getPointAt gives whole pixels, so the fixed-point fraction of playerX is
                    // dropped while on a rope.
                    playerX = resultPoint[0] << 16;
                    playerY = (short)(resultPoint[1]);
                    velocityX = 0;
                    decayVelocity = false;
                    applyVelocity = false;

                    // Jump off rope if Fire/Jump pressed or rope exhausted
                    if (isPressed(256) || isPressed(8192) || isPressed(16384) || ropeExhausted) {
                        // Subtraction binds tighter than >>, so the leaving speed is a quarter of
                        // the horizontal offset from the anchor. Example: 40 px right of it gives
                        // 10.0, capped to 6.0.
                        applyVelocity = true;
                        animStep = 0;
                        velocityX = playerX - activeRope[3] >> 2;
                        if (velocityX > jumpSpeedB) {
                            velocityX = jumpSpeedB;
                        } else if (velocityX < -jumpSpeedB) {
                            velocityX = -jumpSpeedB;
                        }

                        if (velocityX >= 0) {
                            effectPlayer.playByIndexOnce(5);
                        } else {
                            effectPlayer.playByIndexOnce(4);
                        }

                        if (ropeExhausted) {
                            // Reaching the rope end cancels the jump, gives full right speed only
                            // on the automatic slide, and sets isGrounded so the next jump press
                            // is accepted in mid-air.
                            bounceTimer = 0;
                            if (atEnd) {
                                velocityX = jumpSpeedB;
                            } else {
                                velocityX = 0;
                            }
                            isGrounded = true;
                            jumpHeight = 8;
                        } else {
                            // Leaving by a key press starts a jump of defaultFrame frames.
                            bounceTimer = defaultFrame;
                        }

                        activeRope = null;
                        // The 30-frame counter starts as the rope is released.
                        animCounter = 30;
                    }
                }
                break;
            case 3:
                {
                    // Climbing the thrown rope
                    int moveStep = 0;
                    // 98304 is 1.5; the thrown rope uses 10 physics iterations per frame here
                    // against 2 while it flies.
                    int deployedSpeed = 98304;
                    if (keyHeld(4)) {
                        moveStep = -39321;
                        facingLeft = 1;
                    } else if (keyHeld(32)) {
                        moveStep = 39321;
                        facingLeft = 0;
                    }

                    this.movePath(this.defaultLength, moveStep, deployedSpeed, heroTime);
                    this.simulateRope(this.defaultLength, 10, true);
                    playSwingSound = true;
                    int[] resultPoint = new int[2];
                    this.getPointAt(this.defaultLength, heroTime, resultPoint);
                    playerX = resultPoint[0] << 16;
                    playerY = (short)resultPoint[1];
                    velocityX = 0;
                    decayVelocity = false;
                    applyVelocity = false;

                    if (isPressed(256) || isPressed(8192) || isPressed(16384)) {
                        applyVelocity = true;
                        animStep = 0;
                        // Same quarter-offset leaving speed as on a level rope, measured from the
                        // thrown rope's [3].
                        velocityX = playerX - this.defaultLength[3] >> 2;
                        if (velocityX > jumpSpeedB) {
                            velocityX = jumpSpeedB;
                        } else if (velocityX < -jumpSpeedB) {
                            velocityX = -jumpSpeedB;
                        }

                        bounceTimer = defaultFrame;
                        // Clearing heavy lets the thrown rope go. enemyActive is not touched here.
                        heavy = false;
                    }
                }
        }

        // Swing pose from the horizontal offset to the rope's anchor
        if (playSwingSound && animStep != 0) {
            int swingAngle;
            if (animStep == 3) {
                // The offset in 16.16 between the player and the anchor of whichever rope the
                // player is on.
                swingAngle = playerX - this.defaultLength[3];
            } else {
                swingAngle = playerX - activeRope[3];
            }

            // The offset in whole pixels picks one of five poses: within ±19 of the anchor, beyond
            // 40 on either side, or between these. Offsets of exactly ±20 to ±40 at the band edges
            // (such as 40 or -40) match no band and keep the previous pose.
            int swingDeg = swingAngle >> 16;
            if (facingLeft == 0) {
                if (swingDeg > -20 && swingDeg < 20) {
                    effectPlayer.playByIndexOnce(22);
                } else if (swingDeg > 40) {
                    effectPlayer.playByIndexOnce(26);
                } else if (swingDeg > -40 && swingDeg < 0) {
                    effectPlayer.playByIndexOnce(24);
                } else if (swingDeg < -40) {
                    effectPlayer.playByIndexOnce(23);
                } else if (swingDeg > 0 && swingDeg < 40) {
                    effectPlayer.playByIndexOnce(25);
                }
            } else if (swingDeg > -20 && swingDeg < 20) {
                // Facing left uses the mirrored pose set 28..32 for the same bands.
                effectPlayer.playByIndexOnce(30);
            } else if (swingDeg > 40) {
                effectPlayer.playByIndexOnce(28);
            } else if (swingDeg > -40 && swingDeg < 0) {
                effectPlayer.playByIndexOnce(31);
            } else if (swingDeg < -40) {
                effectPlayer.playByIndexOnce(32);
            } else if (swingDeg > 0 && swingDeg < 40) {
                effectPlayer.playByIndexOnce(29);
            }
        }

        // Decay velocityX when not moving
        if (decayVelocity && animStep != 0) {
            // Runs only while decayVelocity is still set and animStep is not on foot; it removes
            // accelStep per frame without crossing zero.
            if (velocityX < 0) {
                velocityX += accelStep;
                if (velocityX > 0) {
                    velocityX = 0;
                }
            } else if (velocityX > 0) {
                velocityX -= accelStep;
                if (velocityX < 0) {
                    velocityX = 0;
                }
            }
        }

        // Apply movement
        if (applyVelocity) {
            // Adds the step mulFixed derives from velocityX and 1.0 (65536); rope modes clear
            // applyVelocity unless the player is leaving the rope.
            playerX = playerX + mulFixed(velocityX, 65536);
        }
    }

    /** Scans the tiles the player overlaps for hazards, the exit and pickups; returns false when the level ends or a life is lost. */
    private boolean scanNearbyTiles() {
        // + binds tighter than >>, so this is the tile column of pixel X + 2. Example: pixel 30
        // gives 32 >> 4 = 2.
        int colNearVal = (playerX >> 16) + 2 >> 4;
        // The row starts 2 px below playerY plus headOffset, so crouching moves the 3-row window
        // down.
        int rowNearVal = playerY + headOffset + 2 >> 4;
        int y = rowNearVal;
        // A 2-column by 3-row block of 16-px tiles starting at the computed cell, checked row by
        // row.
        int rows = 3;
        int cols = 2;
        for(int r = y; r < rows + y; ++r) {
            for(int c = colNearVal; c < cols + colNearVal; ++c) {
                int tileVal = tileMap.tiles[1][r][c] - 1;
                // Layer 1 values 46..49 (after the minus one) kill at once, ignoring shield and
                // cooldown, and end the scan.
                if (tileVal >= 46 && tileVal <= 49) {
                    this.handleFailure(true);
                    return false;
                }

                if (tileVal == 79) {
                    // A locked exit needs any one of the three keys; which key does not matter.
                    if (exitLocked) {
                        if (hasKeyA || hasKeyB || hasKeyC) {
                            // Reaching the exit records the time bonus and advances stageIndex,
                            // wrapping to 0 only once it passes stageCount, so stageCount itself
                            // is a valid index.
                            scoreDelta = (int)(13200L - elapsedTicks) / 33;
                            ++stageIndex;
                            if (stageIndex > stageCount) {
                                stageIndex = 0;
                            }

                            exitReached = true;
                            levelDone = true;
                            lastEventTime = now;
                            return false;
                        }

                        // Without a key the exit shows message 13 once per hasExit reset, and the
                        // scan carries on.
                        if (!hasExit) {
                            hasExit = true;
                            menuOpen = true;
                            messageShown = true;
                            helpOpen = true;
                            helpPage = 13;
                            menuOpen = true;
                            messageShown = true;
                        }
                    } else {
                        scoreDelta = (int)(13200L - elapsedTicks) / 33;
                        ++stageIndex;
                        if (stageIndex > stageCount) {
                            stageIndex = 0;
                        }

                        exitReached = true;
                        levelDone = true;
                        lastEventTime = now;
                        return false;
                    }
                }

                // Item layer
                int itemVal = tileMap.getTile(3, c, r) - 1;
                // Item-layer values are also stored minus one; a raw value of 1 becomes 0 and is
                // ignored with the empty cells.
                if (itemVal > 0) {
                    if (itemVal >= 88 && itemVal <= 103) {
                        itemFlags[itemVal - 88] = true;
                        // Values 88..103 always set their flag, while collectItem(8, false) only
                        // acts while hints are on.
                        collectItem(8, false);
                    } else if (itemVal >= 64 && itemVal <= 74) {
                        // Values 64..74 clear their own tile and spawn the drop here, then open
                        // item messages 1..11, again only while hints are on.
                        tileMap.setTile((byte)3, c, r, (byte) 0);
                        drawCell(c, r, true, tileMap.tiles[1][r][c] - 1);
                        collectItem(itemVal - 64, false);
                    } else if (itemVal == 31 && bounceTimer == 0) {
                        // A value of 31 is only recorded when no jump is in progress.
                        respawnColumn = c;
                        respawnRow = r;
                    }
                }
            }
        }
        // True means play continues; false is returned as soon as a kill tile or an open exit is
        // hit, leaving the remaining cells unscanned.
        return true;
    }

/*
 * Runs per-frame player physics and contact tests for a tile level of 16-pixel tiles. updatePlayer
 * clamps the fixed-point x to the map and resolves side contacts against layer 1. It then counts
 * fall frames, applies gravity to velocityY, moves playerY and snaps the feet to a tile row. The
 * other methods test the player box against enemies, projectiles in extras, raised blocks in
 * blocks and pushable rows in blocks2, each with its own overlap test. All of them share the same
 * fields: they roll playerX back to jumpCounter and playerY to groundY, reset velocityY, and call
 * handleFailure on harmful contact. Positive velocityY moves the player up, because playerY is
 * reduced by it.
 */

	/**
	 * Reused by updatePlayer as the counter of frames spent falling.
	 */
	private int cameraOffset;
	private byte wallType = 0;

	/**
	 * Returns false when the update ended in handleFailure or when scanNearbyTiles fails, true
	 * otherwise. With checkLanding true and no key pressed, the grounded branch runs even without
	 * floor tiles.
	 */
	private boolean updatePlayer(boolean checkLanding) {
		if (playerX < 0)
			playerX = 0;
		// Limit is one tile short of the map's right edge: mapWidth 40 gives (40 - 1) << 4 = 624
		// pixels, and a right edge past it rolls x back.
		if ((playerX >> 16) + playerWidth > ((mapWidth - 1) << 4))
			playerX = jumpCounter;
		// Feet within 16 pixels of the map's bottom end the update as a failure.
		if (playerY + playerHeight + 16 > mapHeight << 4) {
			handleFailure(true);
			return false;
		}
		int leftCol = playerX >> 16 >> 4;
		int rightCol = ((playerX >> 16) + playerWidth) >> 4;
		// Rows are taken 2 pixels inside the box so a box resting exactly on a tile boundary does
		// not read the next row.
		int bottomRow = (playerY + playerHeight - 2) >> 4;
		int topRow = (playerY + headOffset + 2) >> 4;
		if (leftCol < 0)
			leftCol = 0;
		// Only when x changed this frame. Layer values are stored one higher, so after the - 1,
		// values 1..23 count as solid for side contact.
		if (jumpCounter != playerX) {
			int bottomLeft = (tileMap.tiles[1][bottomRow][leftCol]) - 1;
			int bottomRight = (tileMap.tiles[1][bottomRow][rightCol]) - 1;
			int topLeft = (tileMap.tiles[1][topRow][leftCol]) - 1;
			int topRight = (tileMap.tiles[1][topRow][rightCol]) - 1;
			// Moving right, only the right column is tested; when both right tiles are solid, any
			// vertical motion starts a grip on that side.
			if (jumpCounter < playerX) {
				if ((bottomRight >= 1 && bottomRight <= 23) || (topRight >= 1 && topRight <= 23)) {
					playerX = jumpCounter;
					if ((bottomRight >= 1 && bottomRight <= 23) && (topRight >= 1 && topRight <= 23) && velocityY != 0) {
						effectPlayer.playByIndexOnce(18);
						pendingAction = 1;
					}
				}
			} else if (jumpCounter > playerX
					&& ((bottomLeft >= 1 && bottomLeft <= 23) || (topLeft >= 1 && topLeft <= 23))) {
				playerX = jumpCounter;
				// The left grip needs velocityY < 0 (falling), while the right grip above accepts
				// any nonzero velocity.
				if ((bottomLeft >= 1 && bottomLeft <= 23) && (topLeft >= 1 && topLeft <= 23) && velocityY < 0) {
					effectPlayer.playByIndexOnce(19);
					pendingAction = 2;
				}
			}
		} else if (velocityY < 0 && pendingAction == 0) {
			// When x did not change and the player is falling free, columns 2 pixels outside each
			// edge are probed so a player standing still against a wall can still start a grip.
			int outerLeftCol = ((playerX >> 16) - 2) >> 4;
			int outerRightCol = ((playerX >> 16) + playerWidth + 2) >> 4;
			bottomRow = (playerY + playerHeight - 2) >> 4;
			topRow = (playerY + headOffset + 2) >> 4;
			if (outerLeftCol < 0)
				outerLeftCol = 0;
			int bottomLeft = (tileMap.tiles[1][bottomRow][outerLeftCol]) - 1;
			int bottomRight = (tileMap.tiles[1][bottomRow][outerRightCol]) - 1;
			int topLeft = (tileMap.tiles[1][topRow][outerLeftCol]) - 1;
			int topRight = (tileMap.tiles[1][topRow][outerRightCol]) - 1;
			if ((bottomLeft >= 1 && bottomLeft <= 23) && (topLeft >= 1 && topLeft <= 23)) {
				if (velocityY < 0) {
					effectPlayer.playByIndexOnce(19);
					pendingAction = 2;
				}
			} else if ((bottomRight >= 1 && bottomRight <= 23) && (topRight >= 1 && topRight <= 23) && velocityY != 0) {
				effectPlayer.playByIndexOnce(18);
				pendingAction = 1;
			}
		}
		// counts frames spent falling; a long fall ends in a failure on landing
		if (velocityY < 0 && pendingAction == 0)
			cameraOffset++;
		else if (cameraOffset != 0 && pendingAction == 0) {
			// Mode 1 discards the counted fall, so neither failure threshold below can fire.
			if (moveMode == 1)
				cameraOffset = 0;
			// Landing after 50 or more fall frames calls handleFailure(true), 30 to 49 calls
			// handleFailure(false), and fewer only reset the count.
			if (cameraOffset >= 50) {
				cameraOffset = 0;
				handleFailure(true);
				return false;
			} else if (cameraOffset >= 30) {
				cameraOffset = 0;
				handleFailure(false);
				return false;
			}
			cameraOffset = 0;
		}
		// Frames spent gripping or in state 3 never count as falling.
		if (pendingAction != 0)
			cameraOffset = 0;
		if (!scanNearbyTiles()) {
			return false;
		}

		// Recomputed because playerX may have been rolled back above; these use the exact edges,
		// without the 2-pixel inset.
		leftCol = playerX >> 16 >> 4;
		rightCol = (playerX >> 16) + playerWidth >> 4;
		int footRow = (playerY + playerHeight) >> 4;
		int headRow = playerY >> 4;
		int centerCol = (playerX >> 16) + (playerWidth >> 1) >> 4;
		int centerRow = (playerY + (playerHeight >> 1)) >> 4;

		int footLeft = (tileMap.tiles[1][footRow][leftCol]) - 1;
		int footRight = tileMap.tiles[1][footRow][rightCol] - 1;
		int headLeft = tileMap.tiles[1][headRow][leftCol] - 1;
		int headRight = tileMap.tiles[1][headRow][rightCol] - 1;
		int centerTile = (tileMap.tiles[1][centerRow][centerCol]) - 1;
		// A centre tile in 40..45 while not rising enters state 3 and zeroes velocityX; effect 21
		// starts only on entry.
		if (centerTile >= 40 && centerTile <= 45 && velocityY <= 0) {
			if (pendingAction != 3)
				effectPlayer.playByIndexOnce(21);
			pendingAction = 3;
			velocityX = 0;
		} else if ((footLeft >= 1 && footLeft <= 39) || (footRight >= 1 && footRight <= 39) || (velocityY > 0)
				|| (checkLanding && !anyPressed)) {
			// The else branch runs only when rising in state 3 with the centre tile outside
			// 40..45: it leaves state 3, picks effect 4 or 5 by animState parity, and key 2 sets
			// velocityY to 8.
			if (centerTile >= 40 && centerTile <= 45 || velocityY <= 0 || pendingAction != 3) {
				// A solid tile at the head stops vertical motion; in state 3 or while attacking, y
				// also returns to groundY.
				if ((headLeft >= 1 && headLeft <= 23) || (headRight >= 1 && headRight <= 23)) {
					velocityY = 0;
					if (pendingAction == 3 || attacking) {
						velocityY = 0;
						playerY = groundY;
					}
					if (pendingAction == 1 || pendingAction == 2)
						pendingAction = 0;
				} else if (velocityY <= 0) {
					// Foot tiles 30..35 count when both feet are on them, or either one when
					// wallType is 2.
					boolean onSpecialTile = footLeft >= 30 && footLeft <= 35 && footRight >= 30 && footRight <= 35
							|| (footLeft >= 30 && footLeft <= 35 || footRight >= 30 && footRight <= 35) && wallType == 2;

					// A positive actionTimer sends later frames to the decrement branch instead of
					// landing, so the player keeps falling instead of standing.
					if (onSpecialTile && attacking && keyHeld(64) && !stateChanged) {
						actionTimer = 10;
						headOffset = 0;
						attacking = false;
						if (velocityY > -gravity)
							velocityY--;
						effectPlayer.playByIndexOnce(19);
					} else if (actionTimer <= 0) {
						velocityY = 0;
						if (pendingAction == 1) {
							effectPlayer.playByIndexOnce(5);
						} else if (pendingAction == 2) {
							effectPlayer.playByIndexOnce(4);
						}
						pendingAction = 0;
					} else if (actionTimer > 0 && velocityY > -gravity)
						velocityY--;
				} else if (velocityY > -gravity)
					velocityY--;
			} else {
				pendingAction = 0;
				if (animState % 2 == 0) {
					effectPlayer.playByIndexOnce(4);
				} else {
					effectPlayer.playByIndexOnce(5);
				}
				if (keyHeld(2))
					velocityY = 8;
			}
		} else {
			// No floor below: the player is airborne.
			if (pendingAction == 3) {
				pendingAction = 0;
				effectPlayer.playByIndexOnce(5);
			}
			// Stepping off with zero velocity sets bounceTimer to 8 unless guardTimer is 1.
			if (velocityY == 0 && guardTimer != 1)
				bounceTimer = 8;
			if (attacking && !bounceBlocked) {
				if (animState % 2 == 0) {
					effectPlayer.playByIndexOnce(4);
				} else {
					effectPlayer.playByIndexOnce(5);
				}
				attacking = false;
				headOffset = 0;
			}
			if (velocityY > -gravity)
				velocityY--;
		}

		// While gripping and falling, the tiles one column beyond each side are checked; if the
		// gripped side is no longer fully solid, the grip ends. The fall runs at half speed:
		// velocityY -7 >> 1 gives -4, so playerY grows by 4.
		if (pendingAction != 0 && velocityY < 0 && pendingAction != 3) {
			int footOuterLeft = tileMap.tiles[1][footRow][leftCol - 1] - 1;
			int footOuterRight = tileMap.tiles[1][footRow][rightCol + 1] - 1;
			int headOuterLeft = tileMap.tiles[1][headRow][leftCol - 1] - 1;
			int headOuterRight = tileMap.tiles[1][headRow][rightCol + 1] - 1;
			if (pendingAction == 1) {
				if (footOuterRight < 1 || footOuterRight > 23 || headOuterRight < 1 || headOuterRight > 23) {
					pendingAction = 0;
					effectPlayer.playByIndexOnce(5);
				}
				spawnEffect((playerX >> 16) + playerWidth + 5, playerY + playerHeight, 2, 0, 0);
			} else if (pendingAction == 2) {
				if (footOuterLeft < 1 || footOuterLeft > 23 || headOuterLeft < 1 || headOuterLeft > 23) {
					pendingAction = 0;
					effectPlayer.playByIndexOnce(4);
				}
				spawnEffect((playerX >> 16) - 5, playerY + playerHeight, 2, 0, 0);
			}
			playerY -= velocityY * 1 >> 1;
		} else {
			playerY -= velocityY;
		}

		if (guardTimer != 1 && velocityY == 0 && pendingAction != 3) {
			// snap the feet onto the nearest tile boundary
			int offset;
			// Feet at 101 give offset 5 and move up to 96; feet at 110 give offset 14 and move
			// down 2 to 112.
			if ((offset = playerY + playerHeight & 15) != 0 && offset < 8)
				playerY -= offset;
			else if (offset != 0)
				playerY += 16 - offset;
		}
		// A y above the map's top restores groundY and stops vertical motion.
		if (playerY < 0) {
			playerY = groundY;
			velocityY = 0;
		}
		return true;
	}

	/**
	 * Same result as scanNearbyTiles.
	 */
	private boolean validatePosition() {
		if (!scanNearbyTiles()) {
			return false;
		}
		return true;
	}

	/**
	 * Damages enemy index only when enemyActive and heavy are set and the enemy has not been hit
	 * yet, since column 10 blocks repeat hits. Returns true whenever the attack box overlaps, even
	 * if no damage is done.
	 */
	private boolean tryHitEnemy(int index) {
		if (enemyActive && enemies[index][10] == 0) {
			if (heavy) {

				short enemy[] = enemies[index];
				short enemyX = enemy[3];
				short enemyY = enemy[4];
				short enemyWidth = enemyTypes[enemies[index][0] - 1][4];
				short enemyHeight = enemyTypes[enemies[index][0] - 1][5];

				// Frame comes from the ticks since selectedIndex, halved; frames past 1 have no
				// attack box.
				int frame = (int) ((tickCount - selectedIndex) / 2L);
				if (heavy) {
					frame = 1;
				}
				if (frame > 1)
					return false;
				int hitX;
				int hitY;
				int hitWidth;
				int hitHeight;
				// With animState 9 the box starts at the player's right edge; otherwise it ends at
				// x + dx. Using row 1 on the left, the box spans playerX >> 16 minus 70 up to
				// playerX >> 16.
				if (animState == 9) {
					hitX = (playerX >> 16) + playerWidth + buttonRects[frame][0];
					hitY = playerY + buttonRects[frame][1];
					hitWidth = buttonRects[frame][2];
					hitHeight = buttonRects[frame][3];
				} else {
					hitX = (playerX >> 16) + buttonRects[frame][0] - buttonRects[frame][2];
					hitY = playerY + buttonRects[frame][1];
					hitWidth = buttonRects[frame][2];
					hitHeight = buttonRects[frame][3];
				}
				if (attacking) {
					hitY += 10;
				}
				// Enemy column 4 is the bottom edge, so the enemy's top is y - height.
				if (overlapsAttack(enemyX, enemyY - enemyHeight, enemyWidth, enemyHeight, hitX, hitY, hitWidth, hitHeight)) {
					// For types with column 0 at or above 0: 50 damage unless column 11 is 2. The
					// first drop to 0 or below sets the -100 sentinel and plays "Diel" or "Dier"
					// by facing.
					if (enemyTypes[enemies[index][0] - 1][0] >= 0) {
						if (enemyTypes[enemies[index][0] - 1][11] != 2) {
							enemies[index][5] -= 50;
							spawnEffect(enemies[index][3] + (enemyWidth >> 1), enemies[index][4]
									- (enemyHeight >> 1), 1, 0, 0);
							enemies[index][10] = 1;
							if (enemies[index][5] <= 0 && enemies[index][5] != -100 && enemies[index][5] != -101) {
								enemies[index][8] = 0;
								enemies[index][5] = -100;
								if (enemies[index][6] == 0)
									enemySprites[index]
											.playByName((enemyTypes[enemies[index][0] - 1][0] + 1) + "Diel");
								else
									enemySprites[index]
											.playByName((enemyTypes[enemies[index][0] - 1][0] + 1) + "Dier");
							}
						}
					} else if (enemyTypes[enemies[index][0] - 1][0] <= -4) {
						enemies[index][5] -= 50;
						// For types at or below -4, the effect is 8 + (|t| - 20); type -22 gives
						// 10, and the death effect gives 6 + 2 * 2 = 10.
						spawnEffect(enemies[index][3] + (enemyWidth >> 1), enemies[index][4]
								- (enemyHeight >> 1), 8 + (Math.abs(enemyTypes[enemies[index][0] - 1][0]) - 20), 0, 0);
						enemies[index][10] = 1;
						if (enemies[index][5] <= 0) {
							spawnBurst(enemies[index][3]
									+ (enemyTypes[enemies[index][0] - 1][4] >> 1),
									enemies[index][4]
											- enemyTypes[enemies[index][0] - 1][5],
									false, -1, 6 + (Math.abs(enemyTypes[enemies[index][0] - 1][0]) - 20) * 2);
							dropSlot(enemies[index], true, (byte) 0);
						}
					}
					return true;
				}
				return false;
			}
		}
		return false;
	}

	private boolean updateEnemy(int index) {
		// Box as left, bottom, width, height from the enemy's type row.
		int left = enemies[index][3], bottom = enemies[index][4], width = enemyTypes[(-1 + enemies[index][0])][4], height = enemyTypes[(-1 + enemies[index][0])][5];
		// Type checks here read current, not the enemy's own type. Type -3 narrows the box by
		// 8 pixels per side, takes its bottom from column 2 in tiles plus column 4, and uses
		// column 4 as the height.
		if (enemyTypes[(current)][0] == -3) {
			left = enemies[index][3] + 8;
			bottom = (enemies[index][2] << 4)
					+ enemies[index][4];
			width = enemyTypes[enemies[index][0] - 1][4] - 16;
			height = enemies[index][4];
		}
		if (overlapsPlayer(left, bottom, width, height)) {
			if (enemyTypes[(current)][0] == -10)
				return true;
			// Contact hurts when the player is not falling faster than 1 and their mid-height is
			// at or below the enemy's top, or when type column 11 is nonzero. Otherwise it is a
			// stomp.
			if (velocityY >= -1 && playerY + (playerHeight - headOffset) / 2 >= bottom - height
					|| enemyTypes[enemies[index][0] - 1][11] != 0) {
				// Type -5 fails hard and ignores cooldown.
				if (enemyTypes[(current)][0] == -5) {
					handleFailure(true);
					velocityY = 9;
					playerY = groundY;
					return true;
				}
				// A hit that handleFailure accepts knocks the player up with velocityY 9 and sets
				// velocityX to 7 << 16 away from the enemy. It turns the enemy toward the player
				// unless type column 1 is 3 or 4.
				if (cooldown <= 0) {
					if (handleFailure(false)) {
						velocityY = 9;
						playerY = groundY;
						if (playerX >> 16 < enemies[index][3]) {
							velocityX = -458752;
							if (enemyTypes[enemies[index][0] - 1][1] != 3 && enemyTypes[enemies[index][0] - 1][1] != 4)
								enemies[index][6] = 0;
							if (enemyTypes[enemies[index][0] - 1][1] == 1)
								enemySprites[index].playByNameOnce((enemyTypes[enemies[index][0] - 1][0] + 1) + "r");
							else if (enemyTypes[enemies[index][0] - 1][1] == 2)
								enemySprites[index].playByNameOnce((enemyTypes[enemies[index][0] - 1][0] + 1) + "u");
						} else {
							velocityX = 458752;
							if (enemyTypes[enemies[index][0] - 1][1] != 3 && enemyTypes[enemies[index][0] - 1][1] != 4)
								enemies[index][6] = 1;
							if (enemyTypes[enemies[index][0] - 1][1] == 1)
								enemySprites[index].playByNameOnce((enemyTypes[enemies[index][0] - 1][0] + 1) + "l");
							else if (enemyTypes[enemies[index][0] - 1][1] == 2)
								enemySprites[index].playByNameOnce((enemyTypes[enemies[index][0] - 1][0] + 1) + "d");
						}
					}
					return true;
				}
			} else {
				// A stomp deals 50 damage, sets the -100 sentinel on death and bounces the player
				// up with velocityY 9.
				enemies[index][5] -= 50;
				if (enemies[index][5] <= 0 && enemies[index][5] != -100 && enemies[index][5] != -101) {
					enemies[index][5] = -100;
					if (enemies[index][6] == 0)
						enemySprites[index].playByName((enemyTypes[enemies[index][0] - 1][0] + 1) + "Diel");
					else
						enemySprites[index].playByName((enemyTypes[enemies[index][0] - 1][0] + 1) + "Dier");
				}
				velocityY = 9;
				playerY = groundY;
			}
			return true;
		}
		return false;
	}

	/**
	 * x, y are the target's left and bottom edges; all comparisons are strict, so boxes that only
	 * touch do not overlap.
	 */
	private boolean overlapsPlayer(int x, int y, int width, int height) {
		if (playerY + playerHeight > y - height && playerY
				+ headOffset < y && (playerX >> 16) + playerWidth > x && (playerX >> 16) < x
						+ width)
			return true;
		else
			return false;
	}

	/**
	 * Two boxes, each given as left, top, width and height; as in overlapsPlayer, boxes that only
	 * touch do not overlap.
	 */
	private static boolean overlapsAttack(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/**
	 * A free slot (kind 0) never hits. On contact the slot goes to dropSlot with 12 and the player
	 * takes handleFailure(false), with kind 6 also spawning effect 6.
	 */
	private boolean updateProjectile(int index) {
		if (extras[index][0] == 0)
			return false;
		short x = extras[index][3];
		short y = extras[index][4];
		int width;
		int height;
		if (enemySpeeds[(-1 + extras[index][0])] < 0) {
			int frame = Math.abs(enemySpeeds[(-1 + extras[index][0])]);
			width = dialogue.getRegionWidth(frame);
			height = dialogue.getRegionHeight(frame);
		} else {
			width = menuSheet.getRegionWidth(enemySpeeds[(-1 + extras[index][0])]);
			height = menuSheet.getRegionHeight(enemySpeeds[(-1 + extras[index][0])]);
		}
		if (overlapsPlayer(x, y, width, height)) {
			if (extras[index][0] == 6)
				spawnEffect(extras[index][3], extras[index][4], 6, 0, 0);
			dropSlot(extras[index], false, (byte) 12);
			handleFailure(false);
			return true;
		} else
			return false;
	}

	/**
	 * The block's top is raised by column 6, and the landing window is 8 + column 6 pixels deep. A
	 * hit needs the player not to be rising and one of the player's edges strictly inside the
	 * block.
	 */
	private boolean bounceOnSpring(int index, int shift, int kind) {
		short left = blocks[index][3];
		int top = blocks[index][4] - blocks[index][6];
		int width = blocks[index][7] << 4;
		int depth = 8 + blocks[index][6];
		if (((playerX >> 16) + playerWidth > left && (playerX >> 16) + playerWidth < left + width || (playerX >> 16) > left && (playerX >> 16) < left + width)
				&& velocityY <= 0 && playerY + playerHeight >= top && playerY + playerHeight <= top + depth) {
			pendingAction = 0;
			velocityY = 0;
			guardTimer = 0;
			landingState = 0;
			// This leaves the feet exactly at blocks[index][4], since top already subtracted
			// column 6.
			playerY = (short) (top - playerHeight + blocks[index][6]);
			// Carries the player with the block: a shift of 1 moves x by 65536, one pixel.
			playerX -= shift << 16;
			switch (kind) {
			case 1:
			case 3:
				isGrounded = true;
				bounceTimer = 8;
				break;

			// Kind 4 gives a 16-frame bounceTimer and changes column 9 from 0 to 1 once; kinds
			// other than 1, 3 and 4 only snap.
			case 4:
				isGrounded = true;
				bounceTimer = 16;
				if (blocks[index][9] == 0)
					blocks[index][9] = 1;
				break;
			}

			return true;
		}
		return false;
	}

	/**
	 * Returns true while the player overlaps a pushable row or lands on any row, and false on no
	 * overlap or when directionTable forbids pushing from the side. Falling onto the row or rising
	 * into it restores the last position.
	 */
	private boolean updateWalker(int index) {
		short left = blocks2[index][3];
		short top = blocks2[index][4];
		short width = blocks2[index][5];
		short height = blocks2[index][6];
		if (((playerX >> 16) + playerWidth > left && (playerX >> 16) + playerWidth < left + width || (playerX >> 16) > left && (playerX >> 16) < left + width)
				&& playerY + playerHeight >= top && playerY + playerHeight <= top + height) {
			if (velocityY < 0) {
				if (directionTable[tileToSlot(blocks2[index][0])][0] != 1) {
					velocityX = 0;
					playerX = jumpCounter;
					playerY = groundY;
					velocityY = 0;
					buttonPressed[index] = false;
					return true;
				}
				playerX = jumpCounter;
				playerY = groundY;
				if (!buttonPressed[index] && directionTable[tileToSlot(blocks2[index][0])][0] != 1) {
					velocityY = 0;
					velocityX = 0;
				} else if (!buttonPressed[index] && playerY + playerHeight > top + 6)
					velocityX = 0;
			} else if (velocityY == 0) {
				// When the restored feet lie above top + 1, the player stands on the row;
				// otherwise they are beside it and may push.
				if (groundY + playerHeight < top + 1) {
					playerY = groundY;
				} else {
					if (directionTable[tileToSlot(blocks2[index][0])][0] != 1) {
						velocityX = 0;
						playerX = jumpCounter;
						buttonPressed[index] = false;
						return false;
					}
					// Tiles are checked one pixel outside the row and one pixel inside its top and
					// bottom.
					int leftCol = left - 1 >> 4;
					int rightCol = left + width + 1 >> 4;
					int topRow = top + 1 >> 4;
					int bottomRow = top + height - 1 >> 4;
					int topLeft = tileMap.tiles[1][topRow][leftCol] - 1;
					int topRight = tileMap.tiles[1][topRow][rightCol] - 1;
					int bottomLeft = tileMap.tiles[1][bottomRow][leftCol] - 1;
					int bottomRight = tileMap.tiles[1][bottomRow][rightCol] - 1;
					// Key 32 pushes right and key 4 pushes left, by 2 pixels each for row and
					// player. A solid tile next to the row, or another row overlapping it, blocks
					// the push.
					if (keyHeld(32)) {
						if (topRight >= 1 && topRight <= 23 || bottomRight >= 1 && bottomRight <= 23
								|| overlapsOtherWalker(index))
							playerX = jumpCounter;
						else {
							attacking = false;
							headOffset = 0;
							blocks2[index][3] += 2;
							playerX = jumpCounter + 131072; // two pixels in fixed point
							velocityX = 0;
						}
						if (!buttonPressed[index])
							effectPlayer.playByIndexOnce(12);
						buttonPressed[index] = true;
					} else if (keyHeld(4)) {
						if (topLeft >= 1 && topLeft <= 23 || bottomLeft >= 1 && bottomLeft <= 23
								|| overlapsOtherWalker(index))
							playerX = jumpCounter;
						else {
							attacking = false;
							headOffset = 0;
							blocks2[index][3] -= 2;
							playerX = jumpCounter - 131072;
							velocityX = 0;
						}
						if (!buttonPressed[index])
							effectPlayer.playByIndexOnce(13);
						buttonPressed[index] = true;
					} else {
						buttonPressed[index] = false;
						playerX = jumpCounter;
					}

				}
			} else {
				playerX = jumpCounter;
				playerY = groundY;
			}
			return true;
		} else {
			buttonPressed[index] = false;
			return false;
		}
	}

	/**
	 * Uses the same strict-edge test as bounceOnSpring, on the row's current position, and skips
	 * rows whose kind is 0.
	 */
	private boolean overlapsOtherWalker(int index) {
		for (int other = 0; other < blocks2.length; other++) {
			if (blocks2[other][0] != 0 && other != index) {
				short otherLeft = blocks2[other][3];
				short otherTop = blocks2[other][4];
				short otherWidth = blocks2[other][5];
				short otherHeight = blocks2[other][6];
				short left = blocks2[index][3];
				short top = blocks2[index][4];
				short width = blocks2[index][5];
				short height = blocks2[index][6];
				if ((left + width > otherLeft && left + width < otherLeft + otherWidth || left > otherLeft && left < otherLeft + otherWidth)
						&& top + height >= otherTop && top + height <= otherTop + otherHeight)
					return true;
			}
		}
		return false;
	}

	/**
	 * Fills the lowest free slot only, and nothing spawns when all 12 are taken. Kind 4 starts 13
	 * pixels above the enemy's top edge.
	 */
	private void spawnProjectile(int enemyIndex, int mode, int kind) {
		byte slot = -1;
		for (int l = 0; l < extras.length; l++)
			if (slot == -1 && extras[l][0] == 0)
				slot = (byte) l;

		if (slot != -1) {
			extras[slot][0] = (short) kind;
			extras[slot][1] = (short) enemyIndex;
			extras[slot][3] = enemies[enemyIndex][3];
			extras[slot][4] = (short) (enemies[enemyIndex][4] - enemyTypes[enemies[enemyIndex][0] - 1][5] + shotOffsets[kind]);
			extras[slot][5] = (short) mode;
			extras[slot][6] = 0;
			extras[slot][7] = (short) itemKinds[kind];
		}
	}

/*
 * Runs one level of play, with every live object kept as a row of shorts in which column 0 holds
 * the type and 0 marks a free row. spawnObject turns marker tiles of layer 3 into rows of enemies,
 * blocks, itemData, blocks2, ropes or hudData, and clears the marker only when a row was free.
 * Each step updateExtras moves the projectiles in extras, drops those far off screen, and stops
 * them on solid layer-1 tiles or on blocks2 rectangles. drawCell paints single map cells into a
 * wrapping back buffer, countCoins counts what a level holds, and resetForRetry puts the
 * player back at the door.
 */
    private byte margin = 1;
    private byte stateCode;
    private byte attackState;

    private void updateExtras() {
        for (int i = 0; i < extras.length; i++) {
            if (extras[i][0] == 0) {
                continue;
            }
            // Uses a 128-pixel margin around the view; with cameraX 1000 and worldScreenWidth 240, any
            // x outside 872..1368 frees the row.
            if (extras[i][3] < cameraX - 128 || extras[i][3] > cameraX + worldScreenWidth + 128
                    || extras[i][4] < cameraY - 128 || extras[i][4] > cameraY + worldScreenHeight + 128) {
                extras[i][0] = 0;
                continue;
            }
            // Position moves first, then [6] rises by one per step until it reaches [7], so the
            // fall speeds up to a cap while [5] stays fixed.
            extras[i][3] += extras[i][5];
            extras[i][4] += extras[i][6];
            if (extras[i][6] < extras[i][7]) {
                extras[i][6]++;
            }
            int tx2;
            int ty2;
            // Samples the tile under the bottom centre of the sprite, with 16-pixel tiles: x 100
            // and width 8 give (100 + 4) >> 4 = 6.
            if (enemySpeeds[extras[i][0] - 1] < 0) {
                int db = Math.abs(enemySpeeds[extras[i][0] - 1]);
                tx2 = (extras[i][3] + dialogue.getRegionWidth(db) / 2) >> 4;
                ty2 = (extras[i][4] + dialogue.getRegionHeight(db)) >> 4;
            } else {
                tx2 = (extras[i][3] + menuSheet.getRegionWidth(enemySpeeds[extras[i][0] - 1]) / 2) >> 4;
                ty2 = (extras[i][4] + menuSheet.getRegionHeight(enemySpeeds[extras[i][0] - 1])) >> 4;
            }
            // This continue also skips updateProjectile for the row.
            if (tx2 >= mapWidth || ty2 >= mapHeight || tx2 < 0 || ty2 < 0) {
                continue;
            }
            byte sc2;
            // solid tiles of layer 1 stop the projectile
            if ((sc2 = (byte) (tileMap.tiles[1][ty2][tx2] - 1)) >= 1 && sc2 <= 39) {
                // Type 6 leaves an effect 8 pixels right and down from its corner when it is
                // stopped.
                if (extras[i][0] == 6) {
                    spawnEffect(extras[i][3] + 8, extras[i][4] + 8, 6, 0, 0);
                }
                extras[i][0] = 0;
            } else {
                for (int j = 0; j < blocks2.length; j++) {
                    if (blocks2[j][0] == 0) {
                        continue;
                    }
                    short ux = blocks2[j][3];
                    short uy = blocks2[j][4];
                    short uw = blocks2[j][5];
                    short uh = blocks2[j][6];
                    short ex = extras[i][3];
                    short ey = extras[i][4];
                    int ew;
                    int eh;
                    if (enemySpeeds[extras[i][0] - 1] < 0) {
                        int db = Math.abs(enemySpeeds[extras[i][0] - 1]);
                        ew = dialogue.getRegionWidth(db);
                        eh = dialogue.getRegionHeight(db);
                    } else {
                        ew = menuSheet.getRegionWidth(enemySpeeds[extras[i][0] - 1]);
                        eh = menuSheet.getRegionHeight(enemySpeeds[extras[i][0] - 1]);
                    }
                    // Hits when the left or right edge lies strictly inside the rectangle's x span
                    // and the bottom edge lies inside its y span, ends included; only the first
                    // matching rectangle counts.
                    if ((ex + ew > ux && ex + ew < ux + uw || ex > ux && ex < ux + uw) && ey + eh >= uy
                            && ey + eh <= uy + uh) {
                        if (extras[i][0] == 6) {
                            spawnEffect(extras[i][3] + 8, extras[i][4] + 8, 6, 0, 0);
                        }
                        extras[i][0] = 0;
                        break;
                    }
                }
            }
            // Called also for rows cleared earlier in this same pass.
            updateProjectile(i);
        }
    }

    /**
     * Gives the zero-based offset of a marker within its range, using the same ranges as
     * spawnObject; 112 gives 3 because that range starts at 3, and any unmatched tile gives 0.
     */
    private static int tileToSlot(int metaTile) {
        if (metaTile >= 1 && metaTile <= 23) {
            return metaTile - 1;
        }
        if (metaTile >= 44 && metaTile <= 45) {
            return metaTile - 44;
        }
        if (metaTile >= 88 && metaTile <= 103) {
            return metaTile - 88;
        }
        if (metaTile >= 104 && metaTile <= 111) {
            return metaTile - 104;
        }
        if (metaTile >= 46 && metaTile <= 47) {
            return metaTile - 46;
        }
        if (metaTile >= 120 && metaTile <= 122) {
            return metaTile - 119 - 1;
        }
        if (metaTile >= 112 && metaTile <= 118) {
            return metaTile - 112 + 3;
        }
        return 0;
    }

    /**
     * Returns the first row whose column 0 is zero, or -1 when all are used, so callers must check
     * before indexing.
     */
    private static int findFreeRow(short[][] list) {
        for (int i = 0; i < list.length; i++) {
            if (list[i][0] == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans every row but the last and returns the row itself, so callers write straight into
     * ropes; null when none is free.
     */
    private short[] findFreeEffect() {
        for (int i = 0; i < ropes.length - 1; i++) {
            if (ropes[i][0] == 0) {
                return ropes[i];
            }
        }
        return null;
    }

    // Turns a marker tile of layer 3 into a live object and clears the marker.
    private void spawnObject(int metaTile, int tileX, int tileY) {
        // The ranges do not overlap, so the order of the tests does not change the kind; a tile in
        // no range is ignored and its marker stays in place.
        int kind = -1;
        if (metaTile >= 1 && metaTile <= 23) {
            kind = 0;
        } else if (metaTile >= 44 && metaTile <= 45) {
            kind = 1;
        } else if (metaTile >= 88 && metaTile <= 103) {
            kind = 2;
        } else if (metaTile >= 104 && metaTile <= 111) {
            kind = 3;
        } else if (metaTile >= 46 && metaTile <= 47) {
            kind = 4;
        } else if (metaTile >= 120 && metaTile <= 122) {
            kind = 6;
        } else if (metaTile >= 112 && metaTile <= 118) {
            kind = 7;
        } else if (metaTile >= 80 && metaTile <= 83) {
            kind = 8;
        } else if (metaTile >= 84 && metaTile <= 86) {
            kind = 9;
        } else if (metaTile == 87) {
            kind = 10;
        } else if (metaTile >= 24 && metaTile <= 30) {
            kind = 11;
        }
        if (kind == -1) {
            return;
        }
        switch (kind) {
            case 0: {
                int r;
                if ((r = findFreeRow(enemies)) != -1) {
                    // The marker is cleared only once a row is secured; when the table is full,
                    // the marker stays in layer 3.
                    tileMap.setTile((byte) 3, tileX, tileY, (byte) 0);
                    enemies[r][0] = (short) metaTile;
                    enemies[r][1] = (short) tileX;
                    enemies[r][2] = (short) tileY;
                    // Type column 4 is the width, and x is set so the sprite centres on the tile:
                    // tileX 20 and width 24 give 320 + 8 - 12 = 316. Type -5 centres it 11 tiles
                    // to the left.
                    if (enemyTypes[enemies[r][0] - 1][0] == -5) {
                        enemies[r][3] = (short) ((tileX - 11 << 4) + 8 - (enemyTypes[enemies[r][0] - 1][4] >> 1));
                    } else {
                        enemies[r][3] = (short) ((tileX << 4) + 8 - (enemyTypes[enemies[r][0] - 1][4] >> 1));
                    }
                    // Type -3 gets the fixed y 8, and every other type gets the bottom of the
                    // marker's tile: tileY 5 gives 96.
                    if (enemyTypes[enemies[r][0] - 1][0] == -3) {
                        enemies[r][4] = (short) 8;
                    } else {
                        enemies[r][4] = (short) (tileY + 1 << 4);
                    }
                    enemies[r][5] = enemyTypes[enemies[r][0] - 1][3];
                    enemies[r][6] = 1;
                    enemies[r][7] = enemyTypes[enemies[r][0] - 1][8];
                    enemies[r][8] = enemyTypes[enemies[r][0] - 1][9];
                    enemies[r][9] = 0;
                    enemies[r][10] = 0;
                    // Sprites load only for types whose column 0 is not negative; the name is that
                    // value plus one, followed by "l".
                    if (enemyTypes[enemies[r][0] - 1][0] >= 0) {
                        if (enemyTypes[enemies[r][0] - 1][1] == 3) {
                            enemySprites[r].playByName("" + (enemyTypes[enemies[r][0] - 1][0] + 1) + "l");
                        } else {
                            enemySprites[r].playByName("" + (enemyTypes[enemies[r][0] - 1][0] + 1) + "l");
                        }
                    }
                }
            }
                break;
            case 1:
            case 3:
            case 4: {
                int r;
                if ((r = findFreeRow(blocks)) != -1) {
                    tileMap.setTile((byte) 3, tileX, tileY, (byte) 0);
                    blocks[r][0] = (short) metaTile;
                    blocks[r][1] = (short) tileX;
                    blocks[r][2] = (short) tileY;
                    blocks[r][3] = (short) (tileX << 4);
                    blocks[r][4] = (short) (tileY << 4);
                    blocks[r][5] = 0;
                    blocks[r][6] = 1;
                    blocks[r][7] = 3;
                    // neighbouring marker tiles configure the block
                    for (int j = 0; j < 4; j++) {
                        int tt;
                        if ((tt = tileMap.getTile(3, tileX + directionVectors[j][0], tileY + directionVectors[j][1])) >= 33
                                && tt <= 36) {
                            blocks[r][5] = (short) (tt - 33);
                        } else if (tt >= 37 && tt <= 40) {
                            blocks[r][6] = (short) (tt - 37 + 2);
                        } else if (tt >= 41 && tt <= 44) {
                            blocks[r][7] = (short) (tt - 41 + 4);
                        } else if (tt == 49) {
                            blocks[r][11] = 1;
                        }
                    }
                    blocks[r][8] = (short) ((metaTile % 2 == 0) ? 0 : 1);
                    // Kind 4 clears [11] after the neighbour scan, which overrides a 49 neighbour.
                    // Kind 3 keeps its offset 0..7 from 104 in [9].
                    if (kind == 1) {
                        blocks[r][9] = 0;
                        blocks[r][10] = 0;
                    } else if (kind == 4) {
                        blocks[r][9] = 0;
                        blocks[r][10] = 0;
                        blocks[r][11] = 0;
                    } else {
                        blocks[r][9] = (short) ((byte) (metaTile - 104));
                        blocks[r][10] = 0;
                    }
                    // resetForRetry reads this kind to decide how to reset the block.
                    blocks[r][12] = (short) kind;
                }
            }
                break;
            case 2: {
                byte slot;
                // Offsets 0..15 from 88 index the 16 itemFlags and itemData slots directly; this
                // case does not clear the marker, and x is set one tile left of it.
                if ((slot = (byte) (metaTile - 88)) != -1 && !itemFlags[slot]) {
                    itemFlags[slot] = false;
                    itemData[slot][0] = (short) metaTile;
                    itemData[slot][1] = (short) tileX;
                    itemData[slot][2] = (short) tileY;
                    itemData[slot][3] = (short) (tileX - 1 << 4);
                    itemData[slot][4] = (short) (tileY << 4);
                }
            }
                break;
            case 6:
            case 7: {
                int r;
                if ((r = findFreeRow(blocks2)) != -1) {
                    int t;
                    // t chooses the directionTable row, which sets the rectangle's size and its
                    // column 3 value.
                    if (kind == 7) {
                        t = metaTile - 112 + 3;
                    } else {
                        t = metaTile - 119 - 1;
                    }
                    tileMap.setTile((byte) 3, tileX, tileY, (byte) 0);
                    blocks2[r][0] = (short) metaTile;
                    blocks2[r][1] = (short) tileX;
                    blocks2[r][2] = (short) tileY;
                    blocks2[r][3] = (short) (tileX << 4);
                    blocks2[r][4] = (short) (tileY << 4);
                    blocks2[r][5] = (short) (directionTable[t][1] << 4);
                    blocks2[r][6] = (short) (directionTable[t][2] << 4);
                    blocks2[r][7] = (short) directionTable[t][3];
                    if (kind == 7) {
                        // Only kind 7 writes [8]; kind 6 leaves whatever the reused row held.
                        blocks2[r][8] = (short) (8 + metaTile - 112);
                    }
                }
            }
                break;
            case 8: {
                short[] e;
                if ((e = findFreeEffect()) != null) {
                    tileMap.setTile((byte) 3, tileX, tileY, (byte) 0);
                    e[0] = (short) 80;
                    // Packs the marker tile into one short with x in the high byte: tile (3, 7)
                    // gives 0x0307.
                    e[1] = (short) ((tileX << 8) | tileY);
                    e[2] = (short) (tileX << 16);
                    e[3] = (short) (tileY << 16);
                    int pathSlot;
                    // The effect is created even when no path buffer is free; in that case [8] is
                    // not written and no path is built.
                    if ((pathSlot = findFreeSlot()) >= 0) {
                        e[8] = (short) pathSlot;
                        initStraight((tileX << 4) + 8, tileY << 4, pathBuffers[pathSlot], 12, cameraSteps[metaTile - 80]);
                    }
                }
            }
                break;
            case 9: {
                short[] e;
                if ((e = findFreeEffect()) != null) {
                    tileMap.setTile((byte) 3, tileX, tileY, (byte) 0);
                    e[0] = (short) 84;
                    e[1] = (short) ((tileX << 8) | tileY);
                    // The arc ends five tiles right of the marker at the same row, in pixels; the
                    // last argument of initArc is false.
                    e[2] = (short) (tileX + 5 << 4);
                    e[3] = (short) (tileY << 4);
                    e[4] = (short) 100;
                    int pathSlot;
                    if ((pathSlot = findFreeSlot()) >= 0) {
                        e[8] = (short) pathSlot;
                        initArc(tileX << 4, tileY << 4, pathBuffers[pathSlot], e[2], e[3], 12,
                                cameraSteps[metaTile - 84], false);
                    }
                }
            }
                break;
            case 10: {
                short[] e;
                if ((e = findFreeEffect()) != null) {
                    tileMap.setTile((byte) 3, tileX, tileY, (byte) 0);
                    e[0] = (short) 87;
                    e[1] = (short) ((tileX << 8) | tileY);
                    // The end point is 17 tiles right and 4 tiles plus 8 pixels down, and the arc
                    // starts from the centre of the tile below the marker; the last argument of
                    // initArc is true.
                    e[2] = (short) (tileX + 17 << 4);
                    e[3] = (short) ((tileY + 4 << 4) + 8);
                    e[4] = (short) 100;
                    int pathSlot;
                    if ((pathSlot = findFreeSlot()) >= 0) {
                        e[8] = (short) pathSlot;
                        initArc((tileX << 4) + 8, (tileY + 1 << 4) + 8, pathBuffers[pathSlot], e[2], e[3], 12,
                                cameraSteps[metaTile - 87], true);
                    }
                }
            }
                break;
            case 11: {
                int r;
                if ((r = findFreeRow(hudData)) != -1) {
                    tileMap.setTile((byte) 3, tileX, tileY, (byte) 0);
                    // Passing spawn as true makes a placed, non-moving entry, and its marker tile
                    // is cleared once more.
                    spawnHudEntry(metaTile, tileX << 4, tileY << 4, true, r, 0, 8);
                }
            }
                break;
            default:
                break;
        }
    }

    /**
     * Each entry gets a type of 24 plus nextRandom(2) and random velocities. When slot is 0 or
     * more, every pass writes that same row, so only the last entry stays; a negative slot makes
     * each pass find a fresh row.
     */
    private void spawnBurst(int startTx, int startTy, boolean b2, int slot, int count) {
        for (int i = 0; i < count; i++) {
            spawnHudEntry(24 + nextRandom(2), startTx, startTy, b2, slot, nextRandom(6) - 3, nextRandom(8) + 6);
        }
    }

    private void spawnHudEntry(int metaTile, int x, int y, boolean spawn, int slot, int vx, int vy) {
        // A negative slot means "find one"; when hudData is full, nothing is written.
        if (slot < 0) {
            slot = findFreeRow(hudData);
        }
        if (slot < 0) {
            return;
        }
        // Type is the marker minus 23, so marker 25 gives type 2, which countCoins counts.
        hudData[slot][0] = (short) (metaTile - 24 + 1);
        hudData[slot][1] = (short) (x >> 4);
        hudData[slot][2] = (short) (y >> 4);
        hudData[slot][3] = (short) x;
        hudData[slot][4] = (short) y;
        // Placed entries clear their marker tile and leave [6] and [7] as they were.
        if (spawn) {
            tileMap.setTile((byte) 3, x >> 4, y >> 4, (byte) 0);
            hudData[slot][5] = 0;
            return;
        }
        hudData[slot][5] = 1;
        // The vertical velocity is stored negated, so vy 6 is saved as -6.
        hudData[slot][6] = (short) (-vy);
        hudData[slot][7] = (short) vx;
    }

    // Redraws one map cell into the wrapping back buffer.
    private void drawCell(int tileX, int tileY, boolean flag, int dstCol) {
        // Map tiles are 16 pixels wide, but each cell in the back buffer is 8 pixels; a cell
        // outside the visible window is skipped.
        int metaTile = tileMap.tiles[0][tileY][tileX] - 1;
        int camTx = cameraX >> 4;
        int camTy = cameraY >> 4;
        int relTx = tileX - camTx;
        int relTy = tileY - camTy;
        if (relTx < 0 || relTy < 0 || relTx >= visibleColumns || relTy >= visibleRows) {
            return;
        }
        int frameX = relTx << 3;
        int frameY = relTy << 3;
        // The offset rotates the buffer so it can scroll without a full redraw, and one
        // subtraction wraps the result: relTx 10 gives 80, plus an offset of 60 gives 140, which
        // wraps to 12 in a buffer 128 wide.
        if (columnOffset > 0) {
            frameX += columnOffset;
        }
        if (frameX >= backBuffer.getWidth()) {
            frameX -= backBuffer.getWidth();
        }
        if (rowOffset > 0) {
            frameY += rowOffset;
        }
        if (frameY >= backBuffer.getHeight()) {
            frameY -= backBuffer.getHeight();
        }
        // The tile sheet is 8 cells wide: metaTile 10 is drawn from x 16, y 8 of the sheet. A
        // value of 0 or less draws nothing here.
        int srcRow = metaTile % 8 << 3;
        int srcCol = metaTile / 8 << 3;
        if (metaTile >= 1) {
            drawTile(backGraphics, frameImages[1], srcRow, srcCol, 8, 8, frameX, frameY, 0);
        }
        // Paints an overlay cell from frameImages[0] on top, using the same 8-wide layout, indexed
        // by dstCol.
        if (flag) {
            int cRow = dstCol % 8 << 3;
            int cCol = dstCol / 8 << 3;
            if (dstCol >= 1 && cRow >= 0 && cCol >= 0) {
                drawTile(backGraphics, frameImages[0], cRow, cCol, 8, 8, frameX, frameY, 0);
            }
        }
    }

    /**
     * Resets the per-level flags, then totals the collectibles: each layer-3 marker with value 24
     * or 25 after the minus one adds 1. An enemy whose type column 0 is -15 or less adds 6 + (|v|
     * - 20) * 2, so -22 adds 10. Markers already turned into HUD rows of type 1 or 2 are counted
     * from hudData.
     */
    private void countCoins() {
        fallPhase = 0;
        exitReached = false;
        justLanded = false;
        coinTotal = 0;
        coinCount = 0;
        // A flag of 1 locks the exit until all three keys are held, so the key flags reset here.
        if (levelFlags[stageIndex] == 1) {
            exitLocked = true;
            hasKeyA = hasKeyB = hasKeyC = false;
        } else {
            exitLocked = false;
        }
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int metaTile = tileMap.getTile(3, x, y) - 1;
                if (metaTile <= 0) {
                    continue;
                }
                if (metaTile >= 24 && metaTile <= 31) {
                    switch (metaTile) {
                        case 24:
                        case 25:
                            coinTotal++;
                            break;
                        default:
                            break;
                    }
                }
                if (metaTile >= 1 && metaTile <= 23 && enemyTypes[metaTile - 1][0] <= -15) {
                    coinTotal += 6 + (Math.abs(enemyTypes[metaTile - 1][0]) - 20) * 2;
                }
            }
        }
        for (int i = 0; i < hudData.length; i++) {
            if (hudData[i][0] == 0) {
                continue;
            }
            if (hudData[i][0] == 1 || hudData[i][0] == 2) {
                coinTotal++;
            }
        }
    }

    private void resetForRetry() {
        // The retry costs 1000 from pendingScore, which never drops below 0.
        pendingScore -= 1000;
        if (pendingScore < 0) {
            pendingScore = 0;
        }
        playTime += scoreDelta;
        finished = false;
        shield = maxShield;
        attackState = 0;
        blinkOn = false;
        animCounter = 0;
        animStep = 0;
        heavy = false;
        animState = 5;
        jumpFrames = defaultFrame;
        cooldown = cooldownDuration;
        finished = false;
        needsScroll = true;
        // playerX carries 16 fraction bits; respawnColumn 5 gives 72 << 16, half a tile left of the door's
        // tile.
        playerX = (((respawnColumn << 4) - 8) << 16);
        // Puts the player's feet on the bottom of tile row respawnRow: row 10 with height 47 gives
        // y 129.
        playerY = (short) ((respawnRow << 4) + 16 - playerHeight);
        enemyActive = false;
        heavy = false;
        effectPlayer.playByIndexOnce(1);
        cameraOffset = 0;
        alertLevel = 0;
        checkpointTimer = 0;
        flashTimer = 0;
        velocityX = 0;
        velocityY = 0;
        pendingAction = 0;
        shield = maxShield;
        // Blocks of kind 4 go back to their home tile with [9] to [11] cleared, and blocks of kind
        // 1 with [11] set are passed to dropSlot.
        for (int i = 0; i < blocks.length; i++) {
            if (blocks[i][0] != 0 && blocks[i][12] == 4) {
                blocks[i][11] = 0;
                blocks[i][3] = (short) (blocks[i][1] << 4);
                blocks[i][4] = (short) (blocks[i][2] << 4);
                blocks[i][9] = 0;
                blocks[i][10] = 0;
            } else if (blocks[i][12] == 1 && blocks[i][11] != 0) {
                dropSlot(blocks[i], false, (byte) 1);
            }
        }
        // Replaces the table with a larger empty one, dropping every live projectile; updateExtras
        // reads extras.length, so it works with the new size.
        extras = new short[24][8];
    }

/*
 * Simulates, draws and grabs ropes stored as 16.16 fixed-point int arrays: a 3-int header followed
 * by x, y, previous x and previous y for each point. The init methods lay out a path at rest,
 * simulateRope advances it by one step of gravity with damped Verlet motion and then runs passes
 * that restore segment lengths, and drawRope renders the result. tryActivateRope scans pathBuffers
 * for a rope near the player and makes it activeRope, and snapToHook re-lays a rope so that its
 * point 0 sits on a hook tile. The scratch array pathCostA is shared by every simulation call.
 */

    private void simulateRope(int[] path, int stepsPassed, boolean heavySim) {
        // Rope physics simulation in fixed-point. The path buffer format is:
        // [0]=movement flags, [1]=point count, [2]=segment length, then per point x, y, previous x, previous y.
        int movementFlags = path[0];
        int pointCount = path[1];

        boolean reverse = (movementFlags & 2) == 0;
        int last = 3 + (pointCount - 1) * 4;
        // With flag 2 set the last point stays fixed as well.
        int end = reverse ? last : last - 4;

        int momentum = Integer.MAX_VALUE;

        // The loop starts at 7, so point 0 at index 3 is never moved and anchors the rope.
        for (int p = 7; p <= end; p += 4) {
            if (p > momentum) {
                path[p + 1] += 78640;
            }
            // Gravity goes into y before the velocity is read, so it builds up as speed; a heavy
            // rope in a heavy simulation gets half the pull, 9830 instead of 19660.
            if (heavy && heavySim) {
                path[p + 1] += 9830;
            } else {
                path[p + 1] += 19660;
            }
            int x = path[p + 0];
            int y = path[p + 1];
            int dx = x - path[p + 2];
            int dy = y - path[p + 3];
            path[p + 0] += dx;
            path[p + 1] += dy;
            if (p > momentum) {
                path[p + 2] = x + mulFixed(dx, 16384);
                path[p + 3] = y + mulFixed(dy, 16384);
            } else {
                // The previous position is set just past the old one, so the next velocity (new
                // minus previous) is smaller by mulFixed(dx, 300), which damps the swing.
                path[p + 2] = x + mulFixed(dx, 300);
                path[p + 3] = y + mulFixed(dy, 300);
            }
        }

        // stepsPassed is the number of length-restoring passes; with 0 the segments can stretch
        // freely.
        for (int constraintPass = 0; constraintPass < stepsPassed; ++constraintPass) {
            for (int k = 3; k <= (3 + (pointCount - 1) * 4); k += 4) {
                pathCostA[k + 0] = path[k + 0];
                pathCostA[k + 1] = path[k + 1];
            }

            // Enforce segment lengths between points to keep the rope taut.
            for (int k = 3; k <= (3 + (pointCount - 1) * 4) - 4; k += 4) {
                int nx = pathCostA[k + 4];
                int ny = pathCostA[k + 5];
                int dx = nx - pathCostA[k];
                int dy = ny - pathCostA[k + 1];
                int dist = fixedSqrt(mulFixed(dx, dx) + mulFixed(dy, dy));
                if (dist != 0) {
                    // For example, with dist 10 px and a segment of 8 px the ratio is 0.2, and
                    // each end moves 0.1 of the gap toward the other, which leaves them 8 px
                    // apart.
                    int ratio = fixedRatio(dist - path[2], dist);
                    int corr = mulFixed(dx >> 1, ratio);
                    int corrY = mulFixed(dy >> 1, ratio);
                    // Point 0 is never corrected, so its neighbour only moves half of the error in
                    // each pass, and more passes pull it closer.
                    if (k != 3 && k < momentum) {
                        pathCostA[k + 0] += corr;
                        pathCostA[k + 1] += corrY;
                    }
                    // When flag 2 is set, the last point is pinned here as well.
                    if (reverse || (k + 4) != (3 + (pointCount - 1) * 4)) {
                        pathCostA[k + 4] -= corr;
                        pathCostA[k + 5] -= corrY;
                    }
                }
            }

            for (int k = 3; k <= (3 + (pointCount - 1) * 4); k += 4) {
                path[k + 0] = pathCostA[k + 0];
                path[k + 1] = pathCostA[k + 1];
            }
        }
    }

    private void drawRope(Graphics g, int[] ropePath) {
        // Draw the rope by line segments using the current rope path points.
        g.setColor(6371328);
        int offset = 3;
        for (int k = 0; k < ropePath[1] - 1; k++) {
            // Shifting right by 16 drops the fraction and shifting by 1 more halves the value, so
            // world coordinates are drawn at half scale and then scrolled by the offsets. A path
            // with one point draws nothing.
            g.drawLine((ropePath[offset + 0] >> 16 >> 1) - offsetX, (ropePath[offset + 1] >> 16 >> 1) - offsetY,
                    (ropePath[offset + 4] >> 16 >> 1) - offsetX, (ropePath[offset + 5] >> 16 >> 1) - offsetY);
            offset += 4;
        }
    }

    private static void initStraight(int startX, int startY, int[] path, int pointCount, int segLength) {
        // Initialize a rope hanging straight down from a fixed start point.
        int x0 = startX << 16;
        int y0 = startY << 16;
        // Flags 1 leaves bits 2 and 4 clear, so the last point swings freely and tryActivateRope
        // may grab this rope.
        path[0] = 1;
        path[1] = pointCount;
        path[2] = segLength;
        int offset = 3;
        for (int k = 0; k < pointCount; k++) {
            path[offset + 0] = x0;
            // The previous position equals the current one, so every point starts at rest.
            path[offset + 1] = y0 + segLength * k;
            path[offset + 2] = x0;
            path[offset + 3] = y0 + segLength * k;
            offset += 4;
        }
    }

    private static void initArc(int startX, int startY, int[] path, int endX, int endY, int pointCount,
            int segLength, boolean buoyant) {
        // Both values set bit 2, which pins the last point; 7 also sets bit 4, which makes
        // tryActivateRope skip the rope.
        int flags = buoyant ? 3 : 7;

        // Initialize a rope path laid out on a straight line between a start and end point.
        path[0] = flags;
        path[1] = pointCount;
        path[2] = segLength;
        int x0 = startX << 16;
        int y0 = startY << 16;
        int x1 = endX << 16;
        int y1 = endY << 16;
        int x2 = x1 - x0;
        int y2 = y1 - y0;
        // The distance is divided by pointCount rather than pointCount - 1, so the last point
        // falls short of the end: from 0 to 120 px with 12 points the step is 10 px and the last
        // point sits at 110 px.
        x1 = x2 / pointCount;
        y1 = y2 / pointCount;
        int offset = 3;
        for (int k = 0; k < pointCount; k++) {
            path[offset + 0] = x0 + k * x1;
            path[offset + 2] = x0 + k * x1;
            path[offset + 1] = y0 + k * y1;
            path[offset + 3] = y0 + k * y1;
            offset += 4;
        }
    }

    private static void initChain(int offset1, int offset2, int[] path, int dirX, int dirY) {
        // Initialize a twelve-point chain starting at the given point and stepping by the given direction.
        int x0 = offset1 << 16;
        int y0 = offset2 << 16;
        // The y step is whole pixels, while x steps 8 px (524288) times dirX; 12 points fill all
        // 51 ints.
        int yStep = dirY << 16;
        int segLength = 524288;
        path[0] = 1;
        path[1] = 12;
        path[2] = segLength;
        int xStep = segLength * dirX;
        int offset = 3;
        for (int k = 0; k < 12; k++) {
            path[offset + 0] = x0 + xStep * k;
            path[offset + 2] = x0 + xStep * k;
            path[offset + 1] = y0 + yStep * k;
            path[offset + 3] = y0 + yStep * k;
            offset += 4;
        }
    }

    private boolean snapToHook(int[] rope) {
        int lastIndex = rope[1] - 1;
        int k = 3 + (rope[1] - 1) * 4;
        int px = rope[k + 0] >> 16;
        int py = rope[k + 1] >> 16;
        // Tiles are 16 px, so for example pixel 40 is tile 2.
        int tx = px >> 4;
        int ty = py >> 4;

        if (tx < 0 || ty < 0 || tx > tileMap.tileWidth - 1 || ty > tileMap.tileHeight - 1) {
            return false;
        }
        // Tile 71 is the hook the rope end can attach to.
        // The rows above and below are read only where they lie inside the map.
        if (tileMap.tiles[1][ty][tx] != 71 && (ty == 0 || tileMap.tiles[1][ty - 1][tx] != 71)
                && (ty == tileMap.tileHeight - 1 || tileMap.tiles[1][ty + 1][tx] != 71)) {
            return false;
        }

        // Addition binds tighter than a shift, so this is the tile centre, tx * 16 + 8, converted
        // to fixed point.
        int endX = (tx << 4) + 8 << 16;
        int endY;
        // The tile itself wins, then the one above, then the one below.
        if (tileMap.tiles[1][ty][tx] == 71) {
            endY = (ty << 4) + 8 << 16;
        } else if (ty > 0 && tileMap.tiles[1][ty - 1][tx] == 71) {
            endY = (ty - 1 << 4) + 8 << 16;
        } else {
            endY = (ty + 1 << 4) + 8 << 16;
        }

        int targetX = rope[3];
        int targetY = rope[4];
        int dx = targetX - endX;
        int dy = targetY - endY;
        // The rope is laid from the hook back to the old first point; dividing by count - 1 puts
        // the last point at that old anchor.
        int stepX = dx / (rope[1] - 1);
        int stepY = dy / (rope[1] - 1);
        int offset = 3;
        for (int point = 0; point < rope[1]; point++) {
            rope[offset + 0] = endX + stepX * point;
            rope[offset + 2] = endX + stepX * point;
            rope[offset + 1] = endY + stepY * point;
            rope[offset + 3] = endY + stepY * point;
            if (point == rope[1] - 1) {
                rope[offset + 0] += velocityX;
            }
            offset += 4;
        }
        defaultLength[2] = 524288;
        animStep = 3;
        // This is the fixed-point index of the second-to-last point, for example 10 << 16 for 12
        // points.
        heroTime = 65536 * (lastIndex - 1);
        return true;
    }

    private boolean tryActivateRope() {
        for (int i = 0; i < pathBuffers.length; ++i) {
            // Empty buffers (flags 0) and ropes with bit 4 set are skipped.
            if (pathBuffers[i][0] != 0 && (pathBuffers[i][0] & 4) == 0) {
                int idx = findNearPoint(pathBuffers[i], playerX >> 16, playerY);
                // The rope just used cannot be grabbed again while animCounter is above 0;
                // otherwise the first nearby rope in buffer order wins.
                if ((i != activeIndex || animCounter <= 0) && idx >= 0) {
                    enemyActive = false;
                    heavy = false;
                    activeRope = pathBuffers[i];
                    activeIndex = i;
                    heroTime = idx;
                    animStep = 2;
                    movePath(activeRope, velocityX, 0, heroTime);
                    return true;
                }
            }
        }
        return false;
    }

/*
 * Loads a stage, keeps the per-stage records, draws the tile layers and the player, and holds the
 * math for short point paths. loadStage either rebuilds the whole level state, or, at
 * group-boundary stages, sets demoMode with a storyPage and theme images; the next call then
 * loads the real level because demoMode forces the loading branch. The level layers are drawn into
 * backBuffer, a ring buffer whose write position is columnOffset and rowOffset; drawTileColumn and
 * drawTileRow fill it, and drawBackground copies it to the screen in up to four pieces. Paths are
 * int arrays in pathBuffers, stored as 16.16 fixed-point points that movePath pushes and
 * getPointAt interpolates.
 */
    /**
     * Holds currentStage + 1 for the assets now in memory, so its default of 0 means nothing has
     * been loaded yet.
     */
    private byte loadedStage;

    /**
     * When restart is true, or the stage is an ordinary stage, or demoMode was set by the previous
     * call, this rebuilds the level from its files. Otherwise it only sets demoMode, storyPage and
     * the theme images.
     */
    public final void loadStage(boolean restart) {
        if (interruptFlag) {
            interruptFlag = false;
        }

        bossTriggered = false;
        clearEffects();
        // The listed indices are the first stage, stageCount and stageCount - 1, the stage at each
        // group boundary and the stage just before it; for those, the else branch runs unless
        // demoMode or restart is set.
        if (stageIndex != 0 && stageIndex != stageCount && stageIndex != stageCount - 1 && stageIndex != stageLimits[0] && stageIndex != stageLimits[0] + stageLimits[1] && stageIndex != stageLimits[0] - 1 && stageIndex != stageLimits[0] + stageLimits[1] - 1 || demoMode || restart) {
            demoMode = false;
            // stageIndex equal to stageCount loads no map; only stageLoaded is set.
            if (stageIndex == stageCount) {
                stageLoaded = true;
                return;
            }

            // On a restart, scoreDelta is added to playTime here, before the per-stage state is
            // reset below.
            if (restart) {
                pendingScore = 0;
                playTime += scoreDelta;
                jumpFrames = defaultFrame;
                shield = maxShield;
            }

            if (stageIndex == 0 && !hintsSeen[0] && !demoMode) {
                helpOpen = true;
                helpPage = 11;
                menuOpen = true;
                messageShown = true;
            } else if (stageKinds[stageIndex] == 1 && !demoMode) {
                helpOpen = true;
                helpPage = 12;
                messageShown = true;
            }

            currentStage = stageThemes[stageIndex];
            finished = false;
            shield = maxShield;
            attackState = 0;
            blinkOn = false;
            animCounter = 0;
            animStep = 0;
            heavy = false;
            // Images and sprites are reloaded only when the stage theme changes. Each load has its
            // own try, so a missing file leaves that slot as it was and the other loads still run.
            if (loadedStage != currentStage + 1) {
                try {
                    refresh();
                    frameImages[0] = Image.createImage('/' + Integer.toString(currentStage + 1) + ".png");
                } catch (Exception e) {
                }

                try {
                    frameImages[1] = Image.createImage("/b" + (currentStage + 1) + ".png");
                } catch (Exception e) {
                }

                try {
                    frameImages[2] = Image.createImage("/f" + (currentStage + 1) + ".png");
                } catch (Exception e) {
                }

                try {
                    // All enemySprites share this one archive; each gets its own AnimationPlayer.
                    bonusArchive = new SpriteAnimation("/ai" + (currentStage + 1) + ".csa2", true);

                    for(int i = 0; i < enemySprites.length; ++i) {
                        enemySprites[i] = null;
                        refresh();
                        enemySprites[i] = new AnimationPlayer();
                        enemySprites[i].setAnimation(bonusArchive);
                    }

                    refresh();
                } catch (Exception e) {
                }

                try {
                    if (dialogue != null) {
                        dialogue.release();
                    }
                    dialogue = null;
                    refresh();
                    dialogue = new SpriteSheet("/ex" + (currentStage + 1) + ".csp", true);
                } catch (Exception e) {
                }

                try {
                    effectImage = null;
                    refresh();
                    // Stage types 2 and 3 use sp2.png and type 5 uses sp3.png; any other type uses
                    // sp1.png.
                    int spriteSet = 0;
                    if (stageTypes[stageIndex] == 3 || stageTypes[stageIndex] == 2) {
                        spriteSet = 1;
                    } else if (stageTypes[stageIndex] == 5) {
                        spriteSet = 2;
                    }

                    effectImage = Image.createImage("/sp" + (spriteSet + 1) + ".png");
                } catch (Exception e) {
                }

                // This is set even when some of the loads above failed, so a theme that failed is
                // not tried again until the theme changes.
                loadedStage = (byte)(currentStage + 1);
            }

            // The map is always reloaded. If loadMap throws, tileMap still refers to the new empty
            // TileMap, and its sizes are read below.
            try {
                tileMap = null;
                tileMap = new TileMap();
                tileMap.loadMap("/L_" + levelIds[stageIndex] + ".ctm");
                refresh();
            } catch (Exception e) {
            }

            mapWidth = tileMap.tileWidth;
            mapHeight = tileMap.tileHeight;
            cameraX = 0;
            cameraY = 0;
            offsetX = 0;
            offsetY = 0;
            columnOffset = 0;
            rowOffset = 0;
            playerX = 0;
            playerY = 0;
            velocityX = 0;
            velocityY = 0;
            guardTimer = 0;
            landingState = 0;
            jumpCounter = 0;
            groundY = 0;
            animState = 5;
            // All per-level tables are made anew. Some sizes differ from the field initialisers,
            // and these sizes are the ones in force for the rest of the level.
            blocks = new short[rowCount][13];
            blocks2 = new short[buttonCount][9];
            enemies = new short[enemyCount][11];
            itemFlags = new boolean[16];
            itemData = new short[16][8];
            effects = new int[30][30][10];
            extras = new short[24][8];
            ropes = new short[itemTypeCount][10];
            pathBuffers = new int[4][51];
            defaultLength = new int[51];
            enemyActive = false;
            heavy = false;
            effectPlayer.playByIndexOnce(1);
            cameraOffset = 0;
            alertLevel = 0;
            hudData = new short[hudRows][9];
            checkpointTimer = 0;
            checkpointX = 0;
            checkpointY = 0;
            checkpointKey = 0;

            // Scans layer 3 in row order. Tile 1 marks the player start, and tiles 78 to 80 mark a
            // checkpoint; when there are several of these, the last one scanned wins.
            for(int row = 0; row < mapHeight; ++row) {
                for(int col = 0; col < mapWidth; ++col) {
                    int tile;
                    if ((tile = tileMap.getTile(3, col, row)) == 1) {
                        // Start tile at col 5, row 3: playerX = 80 << 16 = 5242880, and playerY =
                        // (4 << 4) - 47 = 17, so the player's bottom edge sits on the tile's
                        // bottom edge.
                        playerX = col << 4 << 16;
                        playerY = (short)((row + 1 << 4) - playerHeight);
                        respawnColumn = col;
                        respawnRow = row;
                        // Clears the start marker so that later layer-3 reads of this cell see an
                        // empty cell.
                        tileMap.setTile((byte)3, col, row, (byte)0);
                    } else if (tile == 78 || tile == 79 || tile == 80) {
                        checkpointX = col;
                        checkpointY = row;

                        switch (tile) {
                            case 78:
                                checkpointKey = 1;
                                break;
                            case 79:
                                checkpointKey = 2;
                                break;
                            case 80:
                                checkpointKey = 3;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            // Scrolls one unit at a time until the player is about half a screen below the view
            // top; if playerY is under worldScreenHeight / 2, the loop does not run. One exception
            // stops all further scrolling.
            try {
                for(int i = 0; i < playerY - worldScreenHeight / 2; ++i) {
                    scrollVertical(1);
                }
            } catch (Exception e) {
            }

            // Fills every 8-pixel column of the back buffer. A failure in one column skips only
            // that column.
            for(int col = 0; col < bufferWidth >> 3; ++col) {
                try {
                    drawTileColumn(col << 3, col);
                } catch (Exception e) {
                }
            }

            // stageLoaded stays false while objects are placed and becomes true once the level is
            // ready.
            stageLoaded = false;

            // Scans visibleColumns + 4 columns of the first visibleRows rows and places every layer-3
            // tile whose value is above 1 as object id tile - 1. Cells out of range throw and are
            // skipped one by one.
            for(int col = 0; col < visibleColumns + 4; ++col) {
                for(int row = 0; row < visibleRows; ++row) {
                    try {
                        int objectId;
                        if ((objectId = tileMap.getTile(3, col, row) - 1) > 0) {
                            spawnObject(objectId, col, row);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            elapsedTicks = 13200L;
            stageLoaded = true;
        } else {
            // When startingLevel is set, the start stages of the second and third groups use storyPage
            // 7 and 8; otherwise each boundary stage has a fixed storyPage, and 2 is used for the
            // rest.
            if (startingLevel && (stageIndex == stageLimits[0] || stageIndex == stageLimits[0] + stageLimits[1])) {
                cameraX = 0;
                cameraY = 0;
                offsetX = 0;
                offsetY = 0;
                demoMode = true;
                if (stageIndex == stageLimits[0]) {
                    storyPage = 7;
                } else {
                    storyPage = 8;
                }

                animTick = 0;
            } else {
                cameraX = 0;
                cameraY = 0;
                offsetX = 0;
                offsetY = 0;
                demoMode = true;
                if (stageIndex == 0) {
                    storyPage = 0;
                } else if (stageIndex == stageCount) {
                    storyPage = 3;
                } else if (stageIndex == stageLimits[0]) {
                    storyPage = 1;
                } else if (stageIndex == stageLimits[0] - 1) {
                    storyPage = 4;
                } else if (stageIndex == stageLimits[0] + stageLimits[1] - 1) {
                    storyPage = 5;
                } else if (stageIndex == stageCount - 1) {
                    storyPage = 6;
                } else {
                    storyPage = 2;
                }

                animTick = 0;
            }

            playerX = 0;
            // Puts the player three tile rows above the bottom visible row, on the screen-origin
            // scale.
            playerY = (short)(top + ((visibleRows - 3) << 4) - playerHeight);
            startStoryView();

            try {
                refresh();
                int themeIndex = 0;
                // themeIndex picks the image set for storyPage: 0 and 7 use set 1, storyPage 2 and
                // 5 use set 2, 8 uses set 3, and 1, 3, 4 and 6 use set 4.
                switch (storyPage) {
                    case 0:
                    case 7:
                        themeIndex = 0;
                        break;
                    case 1:
                    case 3:
                    case 4:
                    case 6:
                        themeIndex = 3;
                        break;
                    case 2:
                    case 5:
                        themeIndex = 1;
                        break;
                    case 8:
                        themeIndex = 2;
                        break;
                    default:
                        break;
                }

                // These images replace the theme's, so loadedStage is cleared and the stage that
                // follows loads its theme again.
                if (stageIndex != stageCount) {
                    currentStage = stageThemes[stageIndex];
                    loadedStage = 0;
                    frameImages[0] = Image.createImage("/" + (themeIndex + 1) + ".png");
                    frameImages[1] = Image.createImage("/b" + (themeIndex + 1) + ".png");
                    frameImages[2] = Image.createImage("/f" + (themeIndex + 1) + ".png");
                }

                effectPlayer.playByIndexOnce(1);
            } catch (Exception e) {
            }

            stageLoaded = true;
        }
    }

    /**
     * Starts the story page that loadStage has just set up, so its text is shown from the first
     * line.
     */
    private void startStoryView() {
        scrollOffset = 0;
        textFont.resetLineCount();
    }

    /**
     * Marks cleared at stageIndex, but writes every record at stageIndex - 1, so stageIndex
     * must be at least 1 here.
     */
    private void recordStageResult() {
        cleared[stageIndex] = true;
        // bestScores and scoreTotals keep the highest value seen.
        if (scoreAtEnd > bestScores[stageIndex - 1]) {
            bestScores[stageIndex - 1] = scoreAtEnd;
        }

        if (coinCount > scoreTotals[stageIndex - 1]) {
            scoreTotals[stageIndex - 1] = coinCount;
        }

        // bestTimes keeps the lowest scoreDelta; a stored 0 means no time yet, so any value
        // replaces it.
        if (scoreDelta < bestTimes[stageIndex - 1] || bestTimes[stageIndex - 1] == 0) {
            bestTimes[stageIndex - 1] = (short)scoreDelta;
        }

        // levelCaps is always overwritten, unlike the records above.
        levelCaps[stageIndex - 1] = coinTotal;
        // percent = scoreTotals * 100 / coinTotal, for example 7 of 8 gives 87; a coinTotal of 0
        // gives 0 rather than dividing by zero.
        int percent = coinTotal == 0 ? 0 : scoreTotals[stageIndex - 1] * 100 / coinTotal;
        int stagePercent = percent;
        // Only an exact 100 is stored as 100; any higher value, for example 9 of 8 giving 112, is
        // stored as 99.
        if (percent > 100) {
            stagePercent = 99;
        }

        if (stagePercent > progress[stageIndex - 1]) {
            progress[stageIndex - 1] = (byte)stagePercent;
        }

        // completion is the integer mean of progress over all stages. It can show 100 only when
        // every stage is at exactly 100; otherwise a mean of 100 or more becomes 99.
        int sum = 0;
        int allComplete = 1;

        for(int i = 0; i < stageCount; ++i) {
            sum += progress[i];
            if (progress[i] != 100) {
                allComplete = 0;
            }
        }

        int progressVal;
        if ((progressVal = sum / stageCount) >= 100 && allComplete == 0) {
            progressVal = 99;
        } else if (progressVal > 100) {
            progressVal = 100;
        }

        completion = (byte)progressVal;
        playTime += scoreDelta;
        // The keys held are recorded for this stage only when exitLocked is set.
        if (exitLocked) {
            if (hasKeyA) {
                keyAUnlocked[stageIndex - 1] = true;
            }

            if (hasKeyB) {
                keyBUnlocked[stageIndex - 1] = true;
            }

            if (hasKeyC) {
                keyCUnlocked[stageIndex - 1] = true;
            }
        }

        // The menu reads the progress back from the record store whenever it starts.
        saveData();
    }

    /**
     * Draws one 8-pixel column of the back buffer at x, starting at tile row cameraY >> 4. For
     * each cell it draws layer 0 from frameImages[1], then layer 1 from frameImages[0] over it,
     * then the hint-marker overlay.
     */
    private void drawTileColumn(int x, int column) {
        int row = cameraY >> 4;
        // Shift binds after the minus, so this is (height - rowOffset) / 8. For example, height
        // 128 and rowOffset 104 give 3 rows here, and with 16 visibleRows the other 13 wrap to y =
        // 0.
        int rowsBeforeWrap = backBuffer.getHeight() - rowOffset >> 3;

        for(int i = 0; i < rowsBeforeWrap; ++i) {
            tileCode = tileMap.tiles[1][row][column] - 1;
            tileSrcX = 0;
            tileSrcY = 0;
            if (tileCode >= 1) {
                // Tile value 20 gives code 19, which is cell (3, 2) of the atlas, at source pixels
                // (24, 16). Codes below 1, which means tile values 0 and 1, are not drawn.
                tileSrcX = tileCode % 8 << 3;
                tileSrcY = tileCode / 8 << 3;
            }

            tileDestY = (i << 3) + rowOffset;
            // Only layer 0 is masked with 0xff, so its values read as 0 to 255 before the minus 1.
            backTileId = (tileMap.tiles[0][row][column] & 0xff) - 1;
            if (backTileId >= 1) {
                backSrcX = backTileId % 8 << 3;
                backSrcY = backTileId / 8 << 3;
                drawTile(backGraphics, frameImages[1], backSrcX, backSrcY, 8, 8, x, tileDestY, 0);
            }

            if (tileCode >= 1) {
                drawTile(backGraphics, frameImages[0], tileSrcX, tileSrcY, 8, 8, x, tileDestY, 0);
            }

            tileCode = tileMap.getTile(3, column, row) - 1;
            // Layer-3 codes 64 to 74 draw as atlas code 71, source (56, 64), while hintsOn is set
            // and that code's hintsSeen entry at code - 64 is false.
            if (tileCode > 0 && tileCode >= 64 && tileCode <= 74 && hintsOn && !hintsSeen[tileCode - 64]) {
                tileCode = 71;
                tileSrcX = tileCode % 8 << 3;
                tileSrcY = tileCode / 8 << 3;
                drawTile(backGraphics, frameImages[0], tileSrcX, tileSrcY, 8, 8, x, tileDestY, 0);
            }

            ++row;
        }

        // rows that wrap around to the top of the back buffer
        int remainingRows = visibleRows - rowsBeforeWrap;

        // The rows after the buffer's bottom edge keep advancing the map row but are drawn from y
        // = 0.
        for(int i = 0; i < remainingRows; ++i) {
            tileCode = tileMap.tiles[1][row][column] - 1;
            tileSrcX = 0;
            tileSrcY = 0;
            if (tileCode >= 1) {
                tileSrcX = tileCode % 8 << 3;
                tileSrcY = tileCode / 8 << 3;
            }

            tileDestY = i << 3;
            backTileId = (tileMap.tiles[0][row][column] & 0xff) - 1;
            if (backTileId >= 1) {
                backSrcX = backTileId % 8 << 3;
                backSrcY = backTileId / 8 << 3;
                drawTile(backGraphics, frameImages[1], backSrcX, backSrcY, 8, 8, x, tileDestY, 0);
            }

            if (tileCode >= 1) {
                drawTile(backGraphics, frameImages[0], tileSrcX, tileSrcY, 8, 8, x, tileDestY, 0);
            }

            tileCode = tileMap.getTile(3, column, row) - 1;
            if (tileCode > 0 && tileCode >= 64 && tileCode <= 74 && hintsOn && !hintsSeen[tileCode - 64]) {
                tileCode = 71;
                tileSrcX = tileCode % 8 << 3;
                tileSrcY = tileCode / 8 << 3;
                drawTile(backGraphics, frameImages[0], tileSrcX, tileSrcY, 8, 8, x, tileDestY, 0);
            }

            ++row;
        }

    }

    /**
     * Draws one map row into the back buffer at y, starting at column cameraX >> 4. It uses the
     * same layer order and hint-marker rule as drawTileColumn, with the wrap on the buffer's width at
     * columnOffset.
     */
    private void drawTileRow(int y, int row) {
        int column = cameraX >> 4;
        // This is (width - columnOffset) / 8, the number of columns that fit before the right edge
        // of the buffer.
        int columnsBeforeWrap = backBuffer.getWidth() - columnOffset >> 3;

        for(int i = 0; i < columnsBeforeWrap; ++i) {
            tileCode = tileMap.tiles[1][row][column] - 1;
            tileSrcX = 0;
            tileSrcY = 0;
            if (tileCode >= 1) {
                tileSrcX = tileCode % 8 << 3;
                tileSrcY = tileCode / 8 << 3;
            }

            tileDestX = (i << 3) + columnOffset;
            backTileId = (tileMap.tiles[0][row][column] & 0xff) - 1;
            if (backTileId >= 1) {
                backSrcX = backTileId % 8 << 3;
                backSrcY = backTileId / 8 << 3;
                drawTile(backGraphics, frameImages[1], backSrcX, backSrcY, 8, 8, tileDestX, y, 0);
            }

            if (tileCode >= 1) {
                drawTile(backGraphics, frameImages[0], tileSrcX, tileSrcY, 8, 8, tileDestX, y, 0);
            }

            tileCode = tileMap.getTile(3, column, row) - 1;
            if (tileCode > 0 && tileCode >= 64 && tileCode <= 74 && hintsOn && !hintsSeen[tileCode - 64]) {
                tileCode = 71;
                tileSrcX = tileCode % 8 << 3;
                tileSrcY = tileCode / 8 << 3;
                drawTile(backGraphics, frameImages[0], tileSrcX, tileSrcY, 8, 8, tileDestX, y, 0);
            }

            ++column;
        }

        // columns that wrap around to the left edge of the back buffer
        int remainingColumns = visibleColumns - columnsBeforeWrap;

        // The remaining visibleColumns - columnsBeforeWrap columns are drawn from x = 0 on, while the
        // map column keeps advancing.
        for(int i = 0; i < remainingColumns; ++i) {
            tileCode = tileMap.tiles[1][row][column] - 1;
            tileSrcX = 0;
            tileSrcY = 0;
            if (tileCode >= 1) {
                tileSrcX = tileCode % 8 << 3;
                tileSrcY = tileCode / 8 << 3;
            }

            tileDestX = i << 3;
            backTileId = (tileMap.tiles[0][row][column] & 0xff) - 1;
            if (backTileId >= 1) {
                backSrcX = backTileId % 8 << 3;
                backSrcY = backTileId / 8 << 3;
                drawTile(backGraphics, frameImages[1], backSrcX, backSrcY, 8, 8, tileDestX, y, 0);
            }

            if (tileCode >= 1) {
                drawTile(backGraphics, frameImages[0], tileSrcX, tileSrcY, 8, 8, tileDestX, y, 0);
            }

            tileCode = tileMap.getTile(3, column, row) - 1;
            if (tileCode > 0 && tileCode >= 64 && tileCode <= 74 && hintsOn && !hintsSeen[tileCode - 64]) {
                tileCode = 71;
                tileSrcX = tileCode % 8 << 3;
                tileSrcY = tileCode / 8 << 3;
                drawTile(backGraphics, frameImages[0], tileSrcX, tileSrcY, 8, 8, tileDestX, y, 0);
            }

            ++column;
        }

    }

    /**
     * Copies the ring buffer to the screen in up to four pieces, so that the cell at
     * (columnOffset, rowOffset) lands at the origin, moved back by the sub-tile shift.
     */
    private void drawBackground(Graphics graphics) {
        // Only the low three bits are used, since the buffer itself moves in whole 8-pixel tiles.
        shiftX = offsetX & 7;
        shiftY = offsetY & 7;
        extraWidth = backBuffer.getWidth() - columnOffset;
        endY = backBuffer.getHeight() - rowOffset;
        // This is the bottom-right part of the buffer, which holds the top-left of the view.
        drawTile(graphics, backBuffer, columnOffset, rowOffset, extraWidth, endY, left - shiftX, top - shiftY, 0);
        // rightWidth equals columnOffset. With width 176 and columnOffset 48, the first piece is
        // 128 wide, and the buffer's left 48 pixels are drawn 128 pixels further right.
        rightWidth = backBuffer.getWidth() - extraWidth;
        if (rightWidth > 0) {
            drawTile(graphics, backBuffer, 0, rowOffset, rightWidth, endY, left - shiftX + extraWidth, top - shiftY, 0);
        }

        // restHeight equals rowOffset. The top rows of the buffer go below the first piece, and
        // the last piece is the top-left corner; when both offsets are 0, only the first copy
        // runs.
        restHeight = backBuffer.getHeight() - endY;
        if (restHeight > 0) {
            drawTile(graphics, backBuffer, columnOffset, 0, extraWidth, restHeight, left - shiftX, top - shiftY + endY, 0);
        }

        if (restHeight > 0 && rightWidth > 0) {
            drawTile(graphics, backBuffer, 0, 0, rightWidth, restHeight, left - shiftX + extraWidth, top - shiftY + endY, 0);
        }

    }

    /**
     * Layer 2 is drawn from frameImages[2] straight to graphics every call rather than into the
     * back buffer, using the same camera cell and sub-tile shift as drawBackground.
     */
    private void drawTiles(Graphics graphics) {
        int firstColumn = cameraX >> 4;
        int firstRow = cameraY >> 4;
        shiftX = offsetX & 7;
        shiftY = offsetY & 7;

        for(int row = 0; row < visibleRows; ++row) {
            for(int col = 0; col < visibleColumns; ++col) {
                // The camera cell plus row and col must stay inside the map; nothing here checks
                // the bounds.
                tileCode = tileMap.tiles[2][row + firstRow][col + firstColumn] - 1;
                tileSrcX = 0;
                tileSrcY = 0;
                if (tileCode >= 1) {
                    tileSrcX = tileCode % 8 << 3;
                    tileSrcY = tileCode / 8 << 3;
                    drawTile(graphics, frameImages[2], tileSrcX, tileSrcY, 8, 8, left + (col << 3) - shiftX, top + (row << 3) - shiftY, 0);
                }
            }
        }

    }

    private void drawPlayer(Graphics graphics) {
        // World units are halved to screen pixels. The position passed is the player's horizontal
        // start and bottom edge relative to the camera, for example ((playerX >> 16) - cameraX)
        // >> 1.
        effectPlayer.draw(graphics, left + ((playerX >> 16) - cameraX >> 1), top + (playerY - cameraY + playerHeight >> 1));
        if (heavy) {
            drawRope(graphics, defaultLength);
        }

    }

    /**
     * Returns the first pathBuffers slot whose flags word is 0, or -1 when all four slots are in
     * use.
     */
    private int findFreeSlot() {
        for(int i = 0; i < pathBuffers.length; ++i) {
            if (pathBuffers[i][0] == 0) {
                return i;
            }
        }

        return -1;
    }

    // path layout: [0] flags, [1] point count, points as 16.16 x/y from index 3 in steps of 4
    private static int lastSegmentPos(int[] path) {
        // The minus binds before the shift, so a path of 5 points gives 4 << 16 = 262144, the
        // position of its last point.
        return path[1] - 1 << 16;
    }

    /**
     * Point 0 is set from pixel coordinates; the point count in path[1] is left as it is.
     */
    private static void setStartPoint(int[] path, int x, int y) {
        path[3] = x << 16;
        path[4] = y << 16;
    }

    /**
     * Pushes points of the path by dx, dy, which are in 16.16 units, at the point nearest to
     * position. Each step away from that point damps the push, and point 0 is never moved.
     */
    private static void movePath(int[] path, int dx, int dy, int position) {
        int index = position >> 16;
        int fraction = position & 0xffff;
        // A push at point 0 does nothing.
        if (index == 0) {
            return;
        }

        // A fraction of about one half or more rounds to the next point; the result is then
        // clamped to the last point.
        if (fraction >= 32767) {
            ++index;
        }

        if (index >= path[1]) {
            index = path[1] - 1;
        }

        // flag 2: the push spreads to both sides of the point
        boolean bothWays = (path[0] & 2) != 0;
        // With flag 2, the push starts no later than the second-to-last point and spreads both
        // ways until neither cursor can move further. On the first pass both cursors are on the
        // same point, so that point gets the push twice.
        if (bothWays) {
            if (index == path[1] - 1) {
                index = path[1] - 2;
            }

            int back = 3 + index * 4;
            int forward = 3 + index * 4;
            int moved = 2;
            while (moved != 0) {
                moved = 0;
                // back > 7 holds only from point 2 on, so the backward spread stops before points
                // 1 and 0.
                if (back > 7) {
                    path[back + 0] += dx;
                    path[back + 1] += dy;
                    ++moved;
                }

                // The forward spread stops before the last point, so the end point never moves in
                // this mode.
                if (forward < (path[1] - 1) * 4 + 3) {
                    path[forward + 0] += dx;
                    path[forward + 1] += dy;
                    ++moved;
                }

                back -= 4;
                forward += 4;
                // damp the push by about 0.7 (16.16 fixed point) per point
                dx = mulFixed(dx, 45875);
                dy = mulFixed(dy, 45875);
            }
            return;
        }

        // Without flag 2, the push goes from the chosen point down to point 1. At point 3 that is
        // dx, then about 0.7 dx, then about 0.49 dx.
        int offset = 3 + index * 4;
        while (index > 0) {
            path[offset + 0] += dx;
            path[offset + 1] += dy;
            --index;
            offset -= 4;
            dx = mulFixed(dx, 45875);
            dy = mulFixed(dy, 45875);
        }
    }

    /**
     * Writes the last point in whole pixels, dropping the 16.16 fraction.
     */
    private static void getEndPoint(int[] path, int[] out) {
        int offset = 3 + (path[1] - 1) * 4;
        out[0] = path[offset + 0] >> 16;
        out[1] = path[offset + 1] >> 16;
    }

    /**
     * Writes the point at a 16.16 position as the point at its index plus the fraction of the way
     * to the next point, in whole pixels.
     */
    private static void getPointAt(int[] path, int position, int[] out) {
        int index = position >> 16;
        int fraction = position & 0xffff;
        // At or past the last point there is no next point to move toward.
        if (index >= path[1] - 1) {
            getEndPoint(path, out);
            return;
        }

        int start = 3 + index * 4;
        int end = start + 4;
        // With the point at 10 px, the next at 20 px and a fraction of 32768, the step is 5 px and
        // out[0] is 15; the addition happens before the >> 16.
        int dx = path[end + 0] - path[start + 0];
        int dy = path[end + 1] - path[start + 1];
        int stepX = mulFixed(dx, fraction);
        int stepY = mulFixed(dy, fraction);
        out[0] = path[start + 0] + stepX >> 16;
        out[1] = path[start + 1] + stepY >> 16;
    }

    /**
     * Returns the position, as index << 16, of the first point inside a box 8 pixels wider than
     * the player's upper half, or -1 when no point is inside.
     */
    private int findNearPoint(int[] path, int x, int y) {
        int left = x << 16;
        int top = y << 16;
        // 8 pixel margin in 16.16 fixed point
        int margin = 524288;
        // For x = 100 and y = 50, the box covers pixels 92 up to 127 across and 42 up to 81 down,
        // with both upper bounds excluded.
        int minX = left - margin;
        int minY = top - margin;
        int maxX = left + (playerWidth << 16) + margin;
        int maxY = top + (playerHeight >> 1 << 16) + margin;
        int offset = 3;

        for(int i = 0; i < path[1]; ++i) {
            int pointX = path[offset + 0];
            int pointY = path[offset + 1];
            if (pointX >= minX && pointX < maxX && pointY >= minY && pointY < maxY) {
                // A hit on the last point returns the point before it, so the result always has a
                // following point for getPointAt and movePath.
                if (i == path[1] - 1) {
                    --i;
                }

                return i << 16;
            }

            offset += 4;
        }

        return -1;
    }

}

/*
 * Runs one level of a tile-based MIDP game and the results screens between levels. onStart sets
 * mode and difficulty values, loads images, sprite archives, fonts and text tables, sizes an
 * off-screen back buffer, and then calls startLevel; onExit releases the same resources. update
 * runs once per tick and sends control down one branch: an open menu takes all input, demoMode
 * steps through stages, a reached exit runs a three-phase score tally, a finished player plays a
 * fall and respawns, and otherwise the scene animates tiles, runs timers, updates enemies and
 * other objects, moves the player and makes the camera follow. Many values it reads, such as now,
 * score, currentStage and lastStage, belong to GameScene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Relies on fields and helpers inherited from GameScene, including host, loop, audio, sfx,
 * textFont, tileMap and the stage-loading methods that update calls.
 */
public final class PlayScene extends GameScene {
    private StringBuffer textBuffer = new StringBuffer();
    private StringBuffer[] menuItems = new StringBuffer[5];
    private boolean menuOpen;
    private int screenState;
    private boolean needsRedraw;
    private boolean hudDirty;
    private int menuIndex;

    /**
     * Maximum index for map selection slots (0-9 => 10 slots).
     */
    private int maxSlotIndex = 9;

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
    private SpriteSheet font;
    private int[][][] tileStates = new int[30][30][10];
    private boolean[] rowUsed = new boolean[30];
    private int[][] objectParams = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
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
    private byte animFrame;
    private byte animTick;
    private byte[] frameOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * In demoMode, each action press increments animTick, and a stage is loaded or latched only
     * when animTick equals frameDelays[animFrame].
     */
    private byte[] frameDelays = {1, 1, 1, 1, 1, 1, 1, 1, 1};
    private StringBuffer[] levelNames = new StringBuffer[5];
    /**
     * Horizontal position in 16.16 fixed point: update shifts it right by 16 to get pixels, while
     * playerY is already in pixels.
     */
    private int playerX = 0;
    private short playerY = 0;
    private int lastPlayerX = 0;
    private short lastPlayerY = 0;
    private int baseX = 0;
    /**
     * Static, so the value is shared by all instances; onStart assigns the same two values
     * whatever the difficulty.
     */
    private static int springVelocityA = 26214;
    private static int springVelocityB = 393216;
    /**
     * During the fall sequence it is subtracted from playerY each tick, so positive values move
     * the player up the screen.
     */
    private byte velocityY = 0;
    /**
     * attackState and landingState keep velocityY from this tick and from the previous tick;
     * isGrounded is set once both are zero.
     */
    private byte attackState = 0;
    private byte landingState = 0;
    private boolean finished;
    private byte animState;
    /**
     * The fall sequence starts once now has passed deathTime by more than 20, unless effectPlayer
     * finishes first.
     */
    private long deathTime;
    private boolean hurt;
    /**
     * Counts down by one per live tick. Below 330 the blink starts, below zero the level fails,
     * and clearTime is derived from the amount used.
     */
    private long elapsedTicks;
    private long lastBlinkTime;
    private boolean blinkOn;
    private int deathCount;
    /**
     * bestDepth only ever drops to coinCount2; when they match at the exit, 5000 is added to
     * score.
     */
    private short coinCount2;
    private short bestDepth;
    private boolean exitReached;
    private int clearTime;
    private long lastEventTime;
    /**
     * Results sequence step when exitReached is set: 0 waits, 1 counts pendingScore into score, 2
     * blinks and waits for the action key.
     */
    private byte fallPhase;
    private boolean canRetry2;
    private byte hitCounter = 0;
    /**
     * Plays clips from levelArchive; clip 1 runs at start and clip 11 is the fall clip.
     */
    private AnimationPlayer effectPlayer = new AnimationPlayer();
    private SpriteAnimation levelArchive;
    private int frameCounter;
    /**
     * Lowest value velocityY may reach while falling: 8 by default and 4 when difficulty is 1, so
     * the fall is slower on that setting.
     */
    private byte gravity = 8;
    private byte animFrame2 = 11;
    private static byte defaultFrame = 11;
    /**
     * Set after two ticks with zero vertical velocity; while set, cooldown counts down, and
     * reaching zero clears it again.
     */
    private boolean isGrounded;
    private byte cooldown;
    /**
     * Together with playerHeight, used to place centerX and centerY so the player's box sits in
     * the middle of the view.
     */
    private short playerWidth = 19;
    private short playerHeight = 47;
    private short headOffset = 0;
    private boolean attacking = false;
    private byte coyoteTimer;
    private byte jumpHeight = 30;
    /**
     * Map size in tiles; tile animation skips columns past mapWidth2 and rows past mapHeight, and
     * the re-centre scroll treats reaching them as the far edge.
     */
    private short mapWidth2;
    private short mapHeight;
    private int tileCode = 0;
    private int missCount = 0;
    private int comboCount = 0;
    private int tickCount = 0;
    private int needsRecenter = 0;
    private int backTileId = 0;
    private int backSrcX = 0;
    private int backSrcY = 0;
    private int lastState;
    private int offsetY;
    private int extraWidth;
    private int spinCount;
    private int endY;
    private int restHeight;
    /**
     * Margins in view pixels: the camera scrolls when the player leaves the box these define.
     */
    private short centerX;
    private short centerY;
    private Image[] frameImages = new Image[3];
    private int currentKind;
    private short[][] extras = new short[12][8];
    private static final byte[] itemKinds = {0x01, 0x02, 0x00, 0x00, 0x00, 0x00, 0x06, 0x06};
    private static final short[] enemyWidths = {10, 20, 10, 150, 150, 150, 64, 64};
    private static final short[] enemyHeights = {10, 20, 10, 50, 50, 20, 128, 128};
    private static final short[] enemyOffsets = {0, 0, 5, -5, -5, 5, 0, 0};
    private static final byte[] enemySpeeds = {2, 3, 2, 2, 3, -4, -4};
    private static final byte[] enemyOffsets2 = {0, 0, 8, 8, -13, -13, 16, 16};

    private byte rowCount = 15;
    private short[][] blocks = new short[rowCount][13];

    private byte enemyCount = 14;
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
    private AnimationPlayer[] enemySprites = new AnimationPlayer[enemyCount];
    private SpriteAnimation bonusArchive;
    private boolean[] particleActive = new boolean[16];
    private short[][] particles = new short[16][5];

    private byte buttonCount = 10;
    private short[][] blocks2 = new short[buttonCount][9];
    private static final byte[][] directionTable = {
        {0x01, 0x03, 0x03, 0x00},
        {0x01, 0x03, 0x03, 0x01},
        {0x01, 0x03, 0x03, 0x00},
        {0x02, 0x01, 0x04, 0x02},
        {0x02, 0x01, 0x04, 0x03},
        {0x02, 0x01, 0x04, 0x02},
        {0x02, 0x01, 0x04, 0x02}};
    private boolean[] buttonPressed = new boolean[buttonCount];
    private boolean anyPressed;

    private Image backBuffer; // Back buffer for rendering
    private Graphics backGraphics; // Graphics from the back buffer
    /**
     * Twice the buffer size, because each 8-pixel buffer tile covers 16 map pixels; cameraX2 and
     * cameraY become tile indices by shifting right 4.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Image size rounded up to a multiple of 8, then one extra 8-pixel tile added, so a partly
     * scrolled tile still fits in the buffer.
     */
    private int bufferWidth;
    private int bufferHeight;
    private boolean justLanded;
    private int offsetX;
    private int offsetY2;
    /**
     * Camera position in map pixels; shifting right by 4 gives the top-left tile used for tile
     * animation.
     */
    private int cameraX2;
    private int columnOffset;
    private int cameraY;
    private int rowOffset;
    /**
     * Buffer size in 8-pixel tiles, so also the number of tile columns and rows the animation loop
     * visits.
     */
    private int mapWidth;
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
    private byte sceneType = 0;
    private boolean canRetry;
    /**
     * Horizontal camera follow runs only while this is 0 or 3.
     */
    private byte pendingAction;
    private byte activeDir2;
    private byte actionTimer;
    /**
     * True for the single tick after updatePlayerState changes attacking.
     */
    private boolean stateChanged;
    private boolean enemyActive;
    private int selectedIndex;
    private int[][] buttonRects = {
        {0, 0, 10, 10},
        {0, 10, 70, 30}
    };
    private int alertLevel;
    /**
     * At 2 or 3, update checks the player with validatePosition instead of calling updatePlayer.
     */
    private byte animStep;
    private int[] activeRope;
    private int heroTime;
    private byte animCounter;
    private boolean heavy;
    private byte itemTypeCount = 14;
    private short[][] effects2 = new short[itemTypeCount][9];
    private static final int[] cameraSteps = {720896, 983040};
    private int[][] pathBuffers = new int[4][51];
    private int[] pathCostA = new int[51];
    private int[] defaultLength = new int[51];
    private int activeIndex;
    private byte facingLeft;
    private boolean hasKeyA;
    private boolean hasKeyB;
    private boolean hasKeyC;
    private boolean hasExit;
    private boolean loadPaths;
    private int checkpointX;
    private int checkpointY;
    private int checkpointKey;
    /**
     * While above zero, update counts it down and skips all play; when it reaches zero, the clip
     * origin is reset and effect 14 is spawned.
     */
    private byte checkpointTimer;
    private boolean justEntered;
    private byte finishTimer;

    private AnimationPlayer[] hudIcons = new AnimationPlayer[6];
    private SpriteAnimation menuArchive;

    private byte hudRows = 40;
    private short[][] hudData = new short[hudRows][8];

    private SpriteSheet dialogue = new SpriteSheet();

    private byte flashColor;
    private byte flashTimer;
    private int doorX;
    private int coinCount;
    /**
     * While set, update moves the camera 16 pixels per tick toward the player and does nothing
     * else until both axes settle.
     */
    private boolean needsScroll;
    /**
     * Bonus still to be added to score during result phase 1; its value is copied into scoreAtEnd
     * when phase 0 ends.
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
    private static final byte[][] directionVectors = {
        {0, -1}, // UP
        {1, 0}, // RIGHT
        {0, 1}, // DOWN
        {-1, 0} // LEFT
    };

    /**
     * Once set, bossTimer counts down each tick and updatePlayerState is no longer called; at zero
     * the level ends as cleared.
     */
    private boolean bossTriggered;
    private int bossTimer;
    private boolean bounceBlocked;
    /**
     * Twice clipW and clipH, so they are in the same doubled scale as cameraX2 and cameraY.
     */
    private short viewWidth;
    private short viewHeight;
    private boolean levelDone;
    private boolean blockedAhead = false;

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
            springVelocityA = 26214;
            springVelocityB = 393216;
        } else {
            defaultFrame = 11;
            gravity = 8;
            springVelocityB = 393216;
            springVelocityA = 26214;
        }
        // animFrame2 starts at the frame that difficulty picked; it is 13 on difficulty 1 and 11
        // otherwise.
        animFrame2 = defaultFrame;

        // Any exception ends loading early and is ignored, so releaseResources and startLevel
        // still run with whatever was loaded by then.
        try {
            host.frameRate = 7;
            host.keyMode = 0;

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
            // loop.refresh is called between long loading steps throughout onStart and startLevel.
            loop.refresh();
            // round the buffer up to a multiple of 8 plus one extra tile
            bufferWidth = imageWidth - (imageWidth & 7);
            // Example: an image 170 wide gives 170 - (170 & 7) = 168, which is below 170, so 176,
            // then 184 with the extra tile. A width of 176 goes straight to 184.
            if (bufferWidth < imageWidth) {
                bufferWidth += 8;
            }
            bufferWidth += 8;
            // The height is rounded the same way as the width.
            int i1 = imageHeight - 0;

            bufferHeight = i1 - (i1 & 7);
            if (bufferHeight < i1) {
                bufferHeight += 8;
            }
            bufferHeight += 8;

            // The back buffer is cleared to colour 0 once here.
            backBuffer = Image.createImage(bufferWidth, bufferHeight);
            backGraphics = backBuffer.getGraphics();
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());

            mapWidth = backBuffer.getWidth() >> 3;
            visibleRows = backBuffer.getHeight() >> 3;

            screenWidth = bufferWidth << 1;
            screenHeight = bufferHeight << 1;

            // The level archive name comes from levelIndex; for example, levelIndex 3 gives
            // "/c3.csa2".
            levelArchive = new SpriteAnimation(new StringBuffer().append("/c").append(levelIndex).append(".csa2").toString(), true);
            effectPlayer.setAnimation(levelArchive);
            effectPlayer.playByIndexOnce(1);

            loop.refresh();
            font = new SpriteSheet("/pt.csp", true);

            loop.refresh();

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

            loop.refresh();

            textFont = new BitmapFont("9s", 0x00FFFFFF);    // BitmapFont for text rendering
            shadowFont = new BitmapFont("9s", 0x00000000);   // BitmapFont for shadow text rendering
            menuItems = splitLines("m", 3);
            hintTexts = splitLines("m", 8);
            levelNames = splitLines("m", 10);
            splitLines("m", 7);
            helpText = splitLines("h", 1);
            menuItems = splitLines("m", 3);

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

        if (font != null) {
            font.release();
            font = null;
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
     * camera and starts audio track 0. canRetry is true only while loading runs.
     */
    private void startLevel() {
        textFont.resetLineCount();
        canRetry = true;
        loop.refresh();
        menuOpen = false;
        loadStage(false);
        resetLevel();
        loop.refresh();
        canRetry = false;
        interruptFlag = true;
        // Example: clipW 176 gives viewWidth 352 and centerX 176 - 9 - 1 = 166. clipH 208 gives
        // viewHeight 416 and centerY 208 - 47 - 1 = 160.
        viewWidth = (short) (clipW << 1);
        viewHeight = (short) (clipH << 1);
        centerX = (short) (viewWidth / 2 - playerWidth / 2 - 1);

        centerY = (short) (viewHeight / 2 - playerHeight - 1);
        loop.refresh();

        centerCamera();

        audio.play(0, -1);
        menuOpen = false;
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
        if (audio.currentTrack == -1 && !menuOpen && !demoMode) {
            audio.play(0, -1);
        }

        if (menuOpen) {
            handleInput(pressedAction);
            return;
        }

        // onEnter is reached only in live play, not in demoMode, on the results screen or after
        // the player has finished.
        if (isPressed(131072) && !demoMode && !exitReached && !finished) {
            onEnter();
        }

        // In demoMode, keys 2 and 64 move scrollOffset by one per tick; an action press resets it
        // to 0 and may change stage.
        if (demoMode && !exitReached) {
            if (isKeyDown(2)) {
                scrollOffset--;
            } else if (isKeyDown(64)) {
                scrollOffset++;
            }

            if (pressedAction) {

                animTick++;
                scrollOffset = 0;
                textFont.resetLineCount();
                if (animTick == frameDelays[animFrame]) {

                    // At either end of the stage range, or at the first bound, a press only
                    // latches that side and plays sound 3 instead of loading. Each side's
                    // NeedsSound flag is set only on the first latch.
                    if ((currentStage == lastStage || currentStage == stageBounds[0]
                            || currentStage == stageBounds[0] + stageBounds[1]) && !interruptFlag) {

                        if (currentStage == stageBounds[0]) {
                            centerLatched = true;
                        } else if (currentStage == lastStage) {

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

                        sfx.play((byte) 3);
                        return;
                    }

                    loadStage(false);
                    resetLevel();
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
            if (bestDepth > coinCount2) {
                bestDepth = coinCount2;
            }

            // Phase 0 waits until now passes lastEventTime by more than 15. It then awards the
            // 5000 bonus if coinCount2 equals bestDepth, and unless this was the last stage it
            // loads the next stage on a separate thread while update keeps running.
            switch (fallPhase) {
                case 0:
                    {

                        if (lastEventTime < now - 15L) {
                            scoreAtEnd = pendingScore;
                            fallPhase = 1;
                            canRetry2 = false;
                            if (coinCount2 == bestDepth) {
                                score += 5000;
                                justLanded = true;
                            }

                            if (currentStage != lastStage) {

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
                            score += pendingScore;
                            pendingScore = 0;
                        } else {
                            score += 100;
                            pendingScore -= 100;
                        }
                        if (pendingScore < 0) {
                            pendingScore = 0;
                        }

                        // Counting ends when the bonus reaches zero, but phase 2 starts only once
                        // canRetry2 is true or the stage is the last one.
                        if ((pendingScore <= 0 && canRetry2) || (pendingScore <= 0 && currentStage == lastStage)) {
                            fallPhase = 2;
                            blinkOn = false;
                            lastBlinkTime = now;
                        }

                        // Key 256 skips the count: the remaining bonus is added at once, once
                        // canRetry2 allows it.
                        if (isPressed(256) && canRetry2) {
                            if (pendingScore > 0) {
                                score += pendingScore;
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

                            if (currentStage == lastStage) {
                                clearPath();
                                exitReached = false;
                                loadStage(false);
                                return;
                            }

                            if (playCue) {
                                sfx.play((byte) 3);
                            }

                            clearPath();
                            resetLevel();
                        }
                        break;
                    }

                default:
                    break;
            }
            return;
        }

        // justEntered opens the menu and ends the tick, so play resumes only after the menu
        // closes.
        if (justEntered && !menuOpen) {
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
                    resetLevel();
                    return;
                }

                respawn();
            }

            return;
        }

        if (blinkTime < now - 5L) {
            blinkTime = now;
            blinkPhase = !blinkPhase;
        }

        // swap the animated tiles in view between their two frames
        if (sceneType != 3) {
            // Tile 61 is shown as 60 or 61 and tile 63 as 62 or 63 according to blinkPhase;
            // onTileEvent is called for each such tile in view on every tick.
            int i1 = cameraY >> 4;
            int i2 = cameraX2 >> 4;

            for (int i3 = 0; i3 < visibleRows; i3++) {
                if (i3 > mapHeight) {
                    continue;
                }
                for (int i4 = 0; i4 < mapWidth; i4++) {
                    if (i4 <= mapWidth2) {
                        byte b1;
                        if ((b1 = tileMap.layers[1][i1 + i3][i2 + i4]) == 61) {
                            if (blinkPhase) {
                                onTileEvent(i2 + i4, i1 + i3, true, 60);
                            } else {
                                onTileEvent(i2 + i4, i1 + i3, true, 61);
                            }
                        } else if (b1 == 63) {
                            if (blinkPhase) {
                                onTileEvent(i2 + i4, i1 + i3, true, 62);
                            } else {
                                onTileEvent(i2 + i4, i1 + i3, true, 63);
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
            } else if (playerY > cameraY + (viewWidth - centerY)) {
                scrollVertical(16);
            } else {
                i1 = 1;
            }

            if (cameraY == 0 || ((cameraY + screenHeight) >> 4) >= mapHeight) {
                i1 = 1;
            }

            if ((playerX >> 16) < (cameraX2 + centerX)) {
                scrollHorizontal(-16);
            } else if ((playerX >> 16) > (cameraX2 + (viewWidth - centerX))) {
                scrollHorizontal(16);
            } else {
                i2 = 1;
            }

            if (cameraX2 == 0 || ((cameraX2 + screenWidth) >> 4) >= mapWidth2) {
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
                spawnEffect(14, true);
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
                // Example: 9900 ticks left gives (13200 - 9900) / 33 = 100. currentStage then
                // wraps to 0 after lastStage.
                clearTime = (int) (13200L - elapsedTicks) / 33;
                currentStage++;
                if (currentStage > lastStage) {
                    currentStage = 0;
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
        updateRockets();
        updateEffects2();
        updateHazards();

        // Saves the position before movement; the camera-follow code below scrolls by the
        // difference.
        lastPlayerX = playerX;
        lastPlayerY = playerY;
        landingState = attackState;
        attackState = velocityY;

        // Two ticks of zero vertical velocity in a row set isGrounded.
        if (velocityY == 0 && attackState == 0 && landingState == 0 && !isGrounded) {
            isGrounded = true;
        }

        if (isGrounded && cooldown != 0) {
            cooldown--;
            if (cooldown == 0) {
                isGrounded = false;
            }
        }

        if (coyoteTimer > 0) {
            coyoteTimer--;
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
        if ((playerY - cameraY + playerHeight) > (viewHeight - centerY - 0) && (playerY - lastPlayerY) > 0) {
            scrollVertical(playerY - lastPlayerY);
        } else if ((playerY - cameraY) < centerY && (playerY - lastPlayerY) < 0) {
            scrollVertical(playerY - lastPlayerY);
        }

        if (pendingAction != 0 && pendingAction != 3) {
            return;
        }

        // The fixed-point step is shifted to pixels, which rounds toward negative infinity: a left
        // move of 163840 (2.5 pixels) scrolls -3, and the same move right scrolls 2.
        if (playerX < lastPlayerX) {
            if ((playerX >> 16) - cameraX2 - playerWidth < centerX) {
                scrollHorizontal((playerX - lastPlayerX) >> 16);
            }

            // If the player is still inside the left margin after that, an extra 2-pixel step is
            // taken and the tick ends.
            if ((playerX >> 16) - cameraX2 - playerWidth < centerX) {
                scrollHorizontal(-2);
                return;
            }

        } else if (playerX > lastPlayerX) {
            if (((playerX >> 16) - cameraX2 + playerWidth * 2) > (viewWidth - centerX)
                    && (playerX - lastPlayerX) > 0) {
                scrollHorizontal((playerX - lastPlayerX) >> 16);
            }

            // Same extra 2-pixel catch-up on the right side, measured with twice playerWidth
            // beyond the player's x.
            if (((playerX >> 16) - cameraX2 + playerWidth * 2) > (viewWidth - centerX)
                    && (playerX - lastPlayerX) > 0) {
                scrollHorizontal(2);

            }
        }

    }
}

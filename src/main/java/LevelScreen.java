/*
 * Loads a stage, keeps the per-stage records, draws the tile layers and the player, and holds the
 * math for short point paths. loadStage either rebuilds the whole level state, or, at
 * group-boundary stages, sets demoMode with an animFrame and theme images; the next call then
 * loads the real level because demoMode forces the loading branch. The level layers are drawn into
 * backBuffer, a ring buffer whose write position is columnOffset and rowOffset; drawTileColumn and
 * drawTileRow fill it, and drawBackground copies it to the screen in up to four pieces. Paths are
 * int arrays in pathBuffers, stored as 16.16 fixed-point points that movePath pushes and
 * getPointAt interpolates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScreen extends BaseScreen {
    private boolean menuOpen, buttonPressed2;
    private int[][][] effects = new int[30][30][10];
    private boolean demoMode;
    private byte animFrame, animTick;
    /**
     * Stored in 16.16 fixed point; playerY below is a plain integer in the same world units, where
     * one tile is 16 units.
     */
    private int playerX = 0;
    private short playerY = 0;
    private int jumpCounter = 0;
    private short groundY = 0;
    private int cameraX = 0;
    private byte velocityY = 0;
    private byte guardTimer = 0;
    private byte landingState = 0;
    private boolean finished;
    private byte attackState;
    private boolean inWater;
    private long elapsedTicks;
    private boolean blinkOn;
    private short bestDepth;
    private short coinCount2;
    private int scoreDelta;
    private boolean canRetry2;
    private byte animState = 0;
    private AnimationPlayer effectPlayer = new AnimationPlayer();
    private int cameraOffset;
    private byte animFrame2 = 11;
    private static byte defaultFrame = 11;
    private short playerWidth = 19;
    private short playerHeight = 47;
    private short mapWidth2, mapHeight;
    /**
     * Scratch values that every draw call overwrites; they carry nothing from one call to the
     * next.
     */
    private int tileCode = 0, tileSrcX = 0, tileSrcY = 0, tileDestX = 0, tileDestY = 0, backTileId = 0;
    private int backSrcX = 0, backSrcY = 0, lastState;
    private int offsetY, extraWidth, rightWidth, endY, restHeight;
    /**
     * Index 0 is the main tile atlas, 1 the atlas for map layer 0 and 2 the atlas for map layer 2;
     * each is a grid of 8x8 cells, 8 cells to a row.
     */
    private Image[] frameImages = new Image[3];
    private short[][] extras = new short[12][8];
    private byte rowCount = 15;
    private short[][] blocks = new short[rowCount][13];
    private byte enemyCount = 14;
    private short[][] enemies = new short[enemyCount][11];
    private AnimationPlayer[] enemySprites = new AnimationPlayer[enemyCount];
    private SpriteAnimation bonusArchive;
    private boolean[] itemFlags = new boolean[16];
    private short[][] itemData = new short[16][5];
    private byte buttonCount = 10;
    private short[][] blocks2 = new short[buttonCount][9];
    /**
     * Used as a ring buffer: columnOffset and rowOffset mark where the camera's top-left tile sits
     * in it, and drawing wraps past the right and bottom edges back to 0.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    private int screenHeight;
    private int bufferWidth;
    /**
     * cameraX2 and cameraY are in world units, 16 to a tile, while the screen shows 8 pixels per
     * tile; the low three bits of offsetX and offsetY2 give the sub-tile shift; mapWidth and
     * visibleRows are the counts of tile columns and rows drawn.
     */
    private int offsetX, offsetY2, cameraX2, columnOffset, cameraY, rowOffset, mapWidth, visibleRows;
    private byte currentStage = 0;
    private boolean canRetry, enemyActive;
    private int alertLevel;
    private byte animStep, animCounter;
    private boolean heavy;
    private byte itemTypeCount = 14;
    private short[][] effects2 = new short[itemTypeCount][9];
    /**
     * Four path slots of 51 ints, which is 3 header ints plus 12 points of 4 ints; a slot counts
     * as free when its flags word at index 0 is 0.
     */
    private int[][] pathBuffers = new int[4][51];
    /**
     * The path that drawPlayer passes to drawRope while heavy is set.
     */
    private int[] defaultLength = new int[51];
    private boolean hasKeyA, hasKeyB, hasKeyC, exitLocked;
    /**
     * Position of the last tile 78, 79 or 80 met in the layer-3 scan, and a key of 1, 2 or 3 for
     * which of those it was.
     */
    private int checkpointX, checkpointY, checkpointKey;
    private byte checkpointTimer;
    private boolean confirming;
    private byte finishTimer;
    private byte hudRows = 40;
    private short[][] hudData = new short[hudRows][8];
    private SpriteSheet dialogue = new SpriteSheet();
    /**
     * Holds currentStage + 1 for the assets now in memory, so its default of 0 means nothing has
     * been loaded yet.
     */
    private byte loadedStage;
    private int doorX, coinCount, level, pendingScore;
    private boolean interruptFlag;
    private Image effectImage;
    private boolean bossTriggered;

    /**
     * When restart is true, or the stage is an ordinary stage, or demoMode was set by the previous
     * call, this rebuilds the level from its files. Otherwise it only sets demoMode, animFrame and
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
            // stageIndex equal to stageCount loads no map; only canRetry2 is set.
            if (stageIndex == stageCount) {
                canRetry2 = true;
                return;
            }

            // On a restart, scoreDelta is added to totalScore here, before the per-stage state is
            // reset below.
            if (restart) {
                level = 0;
                totalScore += scoreDelta;
                animFrame2 = defaultFrame;
                spawnX = spawnY;
            }

            if (stageIndex == 0 && !spikeFlags[0] && !demoMode) {
                confirming = true;
                finishTimer = 11;
                menuOpen = true;
                buttonPressed2 = true;
            } else if (stageKinds[stageIndex] == 1 && !demoMode) {
                confirming = true;
                finishTimer = 12;
                buttonPressed2 = true;
            }

            currentStage = stageThemes[stageIndex];
            finished = false;
            spawnX = spawnY;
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
                    dialogue.release();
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

            mapWidth2 = tileMap.tileWidth;
            mapHeight = tileMap.tileHeight;
            cameraX2 = 0;
            cameraY = 0;
            offsetX = 0;
            offsetY2 = 0;
            columnOffset = 0;
            rowOffset = 0;
            playerX = 0;
            playerY = 0;
            cameraX = 0;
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
            effects2 = new short[itemTypeCount][10];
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
                for(int col = 0; col < mapWidth2; ++col) {
                    int tile;
                    if ((tile = tileMap.getTile(3, col, row)) == 1) {
                        // Start tile at col 5, row 3: playerX = 80 << 16 = 5242880, and playerY =
                        // (4 << 4) - 47 = 17, so the player's bottom edge sits on the tile's
                        // bottom edge.
                        playerX = col << 4 << 16;
                        playerY = (short)((row + 1 << 4) - playerHeight);
                        doorX = col;
                        coinCount = row;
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
            // top; if playerY is under screenHeight / 2, the loop does not run. One exception
            // stops all further scrolling.
            try {
                for(int i = 0; i < playerY - screenHeight / 2; ++i) {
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

            // canRetry2 stays false while objects are placed and becomes true once the level is
            // ready.
            canRetry2 = false;

            // Scans mapWidth + 4 columns of the first visibleRows rows and places every layer-3
            // tile whose value is above 1 as object id tile - 1. Cells out of range throw and are
            // skipped one by one.
            for(int col = 0; col < mapWidth + 4; ++col) {
                for(int row = 0; row < visibleRows; ++row) {
                    try {
                        int objectId;
                        if ((objectId = tileMap.getTile(3, col, row) - 1) > 0) {
                            placeObject(objectId, col, row);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            elapsedTicks = 13200L;
            canRetry2 = true;
        } else {
            // When canRetry is set, the start stages of the second and third groups use animFrame
            // 7 and 8; otherwise each boundary stage has a fixed animFrame, and 2 is used for the
            // rest.
            if (canRetry && (stageIndex == stageLimits[0] || stageIndex == stageLimits[0] + stageLimits[1])) {
                cameraX2 = 0;
                cameraY = 0;
                offsetX = 0;
                offsetY2 = 0;
                demoMode = true;
                if (stageIndex == stageLimits[0]) {
                    animFrame = 7;
                } else {
                    animFrame = 8;
                }

                animTick = 0;
            } else {
                cameraX2 = 0;
                cameraY = 0;
                offsetX = 0;
                offsetY2 = 0;
                demoMode = true;
                if (stageIndex == 0) {
                    animFrame = 0;
                } else if (stageIndex == stageCount) {
                    animFrame = 3;
                } else if (stageIndex == stageLimits[0]) {
                    animFrame = 1;
                } else if (stageIndex == stageLimits[0] - 1) {
                    animFrame = 4;
                } else if (stageIndex == stageLimits[0] + stageLimits[1] - 1) {
                    animFrame = 5;
                } else if (stageIndex == stageCount - 1) {
                    animFrame = 6;
                } else {
                    animFrame = 2;
                }

                animTick = 0;
            }

            playerX = 0;
            // Puts the player three tile rows above the bottom visible row, on the screen-origin
            // scale.
            playerY = (short)(originY + ((visibleRows - 3) << 4) - playerHeight);
            stageView.onStart();

            try {
                refresh();
                int themeIndex = 0;
                // themeIndex picks the image set for animFrame: 0 and 7 use set 1, animFrame 2 and
                // 5 use set 2, 8 uses set 3, and 1, 3, 4 and 6 use set 4.
                switch (animFrame) {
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

                // loadedStage is not changed here, so these theme images stay until the next load
                // whose currentStage + 1 differs from loadedStage.
                if (stageIndex != stageCount) {
                    currentStage = stageThemes[stageIndex];
                    frameImages[0] = Image.createImage("/" + (themeIndex + 1) + ".png");
                    frameImages[1] = Image.createImage("/b" + (themeIndex + 1) + ".png");
                    frameImages[2] = Image.createImage("/f" + (themeIndex + 1) + ".png");
                }

                effectPlayer.playByIndexOnce(1);
            } catch (Exception e) {
            }

            canRetry2 = true;
        }
    }

    /**
     * Marks stageVisited at stageIndex, but writes every record at stageIndex - 1, so stageIndex
     * must be at least 1 here.
     */
    private void recordStageResult() {
        stageVisited[stageIndex] = true;
        // bestScores and scoreTotals keep the highest value seen.
        if (pendingScore > bestScores[stageIndex - 1]) {
            bestScores[stageIndex - 1] = pendingScore;
        }

        if (coinCount2 > scoreTotals[stageIndex - 1]) {
            scoreTotals[stageIndex - 1] = coinCount2;
        }

        // bestTimes keeps the lowest scoreDelta; a stored 0 means no time yet, so any value
        // replaces it.
        if (scoreDelta < bestTimes[stageIndex - 1] || bestTimes[stageIndex - 1] == 0) {
            bestTimes[stageIndex - 1] = (short)scoreDelta;
        }

        // bestDepths is always overwritten, unlike the records above.
        bestDepths[stageIndex - 1] = bestDepth;
        int unused = 0;
        // percent = scoreTotals * 100 / bestDepth, for example 7 of 8 gives 87; a bestDepth of 0
        // gives 0 rather than dividing by zero.
        int percent = bestDepth == 0 ? 0 : scoreTotals[stageIndex - 1] * 100 / bestDepth;
        int exactPercent = percent;
        int stagePercent = percent;
        // Only an exact 100 is stored as 100; any higher value, for example 9 of 8 giving 112, is
        // stored as 99.
        if (percent >= 100 && exactPercent != 100) {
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
        totalScore += scoreDelta;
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

    }

    /**
     * Draws one 8-pixel column of the back buffer at x, starting at tile row cameraY >> 4. For
     * each cell it draws layer 0 from frameImages[1], then layer 1 from frameImages[0] over it,
     * then the spike overlay.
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
            // Layer-3 codes 64 to 74 draw as atlas code 71, source (56, 64), while spikesOn is set
            // and that code's spikeFlags entry at code - 64 is false.
            if (tileCode > 0 && tileCode >= 64 && tileCode <= 74 && spikesOn && !spikeFlags[tileCode - 64]) {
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
            if (tileCode > 0 && tileCode >= 64 && tileCode <= 74 && spikesOn && !spikeFlags[tileCode - 64]) {
                tileCode = 71;
                tileSrcX = tileCode % 8 << 3;
                tileSrcY = tileCode / 8 << 3;
                drawTile(backGraphics, frameImages[0], tileSrcX, tileSrcY, 8, 8, x, tileDestY, 0);
            }

            ++row;
        }

    }

    /**
     * Draws one map row into the back buffer at y, starting at column cameraX2 >> 4. It uses the
     * same layer order and spike rule as drawTileColumn, with the wrap on the buffer's width at
     * columnOffset.
     */
    private void drawTileRow(int y, int row) {
        int column = cameraX2 >> 4;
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
            if (tileCode > 0 && tileCode >= 64 && tileCode <= 74 && spikesOn && !spikeFlags[tileCode - 64]) {
                tileCode = 71;
                tileSrcX = tileCode % 8 << 3;
                tileSrcY = tileCode / 8 << 3;
                drawTile(backGraphics, frameImages[0], tileSrcX, tileSrcY, 8, 8, tileDestX, y, 0);
            }

            ++column;
        }

        // columns that wrap around to the left edge of the back buffer
        int remainingColumns = mapWidth - columnsBeforeWrap;

        // The remaining mapWidth - columnsBeforeWrap columns are drawn from x = 0 on, while the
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
            if (tileCode > 0 && tileCode >= 64 && tileCode <= 74 && spikesOn && !spikeFlags[tileCode - 64]) {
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
        lastState = offsetX & 7;
        offsetY = offsetY2 & 7;
        extraWidth = backBuffer.getWidth() - columnOffset;
        endY = backBuffer.getHeight() - rowOffset;
        // This is the bottom-right part of the buffer, which holds the top-left of the view.
        drawTile(graphics, backBuffer, columnOffset, rowOffset, extraWidth, endY, originX - lastState, originY - offsetY, 0);
        // rightWidth equals columnOffset. With width 176 and columnOffset 48, the first piece is
        // 128 wide, and the buffer's left 48 pixels are drawn 128 pixels further right.
        rightWidth = backBuffer.getWidth() - extraWidth;
        if (rightWidth > 0) {
            drawTile(graphics, backBuffer, 0, rowOffset, rightWidth, endY, originX - lastState + extraWidth, originY - offsetY, 0);
        }

        // restHeight equals rowOffset. The top rows of the buffer go below the first piece, and
        // the last piece is the top-left corner; when both offsets are 0, only the first copy
        // runs.
        restHeight = backBuffer.getHeight() - endY;
        if (restHeight > 0) {
            drawTile(graphics, backBuffer, columnOffset, 0, extraWidth, restHeight, originX - lastState, originY - offsetY + endY, 0);
        }

        if (restHeight > 0 && rightWidth > 0) {
            drawTile(graphics, backBuffer, 0, 0, rightWidth, restHeight, originX - lastState + extraWidth, originY - offsetY + endY, 0);
        }

    }

    /**
     * Layer 2 is drawn from frameImages[2] straight to graphics every call rather than into the
     * back buffer, using the same camera cell and sub-tile shift as drawBackground.
     */
    private void drawTiles(Graphics graphics) {
        int firstColumn = cameraX2 >> 4;
        int firstRow = cameraY >> 4;
        lastState = offsetX & 7;
        offsetY = offsetY2 & 7;

        for(int row = 0; row < visibleRows; ++row) {
            for(int col = 0; col < mapWidth; ++col) {
                // The camera cell plus row and col must stay inside the map; nothing here checks
                // the bounds.
                tileCode = tileMap.tiles[2][row + firstRow][col + firstColumn] - 1;
                tileSrcX = 0;
                tileSrcY = 0;
                if (tileCode >= 1) {
                    tileSrcX = tileCode % 8 << 3;
                    tileSrcY = tileCode / 8 << 3;
                    drawTile(graphics, frameImages[2], tileSrcX, tileSrcY, 8, 8, originX + (col << 3) - lastState, originY + (row << 3) - offsetY, 0);
                }
            }
        }

    }

    private void drawPlayer(Graphics graphics) {
        // World units are halved to screen pixels. The position passed is the player's horizontal
        // start and bottom edge relative to the camera, for example ((playerX >> 16) - cameraX2)
        // >> 1.
        effectPlayer.draw(graphics, originX + ((playerX >> 16) - cameraX2 >> 1), originY + (playerY - cameraY + playerHeight >> 1));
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
                dx = scaleFixed(dx, 45875);
                dy = scaleFixed(dy, 45875);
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
            dx = scaleFixed(dx, 45875);
            dy = scaleFixed(dy, 45875);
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
        if (index >= path[1]) {
            index = path[1] - 1;
        }

        int start = 3 + index * 4;
        int end = start + 4;
        // With the point at 10 px, the next at 20 px and a fraction of 32768, the step is 5 px and
        // out[0] is 15; the addition happens before the >> 16.
        int dx = path[end + 0] - path[start + 0];
        int dy = path[end + 1] - path[start + 1];
        int stepX = scaleFixed(dx, fraction);
        int stepY = scaleFixed(dy, fraction);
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

/*
 * Runs one level of play, with every live object kept as a row of shorts in which column 0 holds
 * the type and 0 marks a free row. spawnObject turns marker tiles of layer 3 into rows of enemies,
 * blocks, itemData, blocks2, effects2 or hudData, and clears the marker only when a row was free.
 * Each step updateExtras moves the projectiles in extras, drops those far off screen, and stops
 * them on solid layer-1 tiles or on blocks2 rectangles. drawCell paints single map cells into a
 * wrapping back buffer, computeBestDepth counts what a level holds, and resetForRetry puts the
 * player back at the door.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayScene extends GameScene {
    private byte margin = 1;
    private byte maxLevel = 10;
    private byte stateCode;
    private int playerX = 0;
    private short playerY = 0;
    private int cameraX = 0;
    private byte velocityY = 0;
    private boolean finished;
    private byte attackState;
    private boolean blinkOn;
    private short bestDepth;
    private short coinCount2;
    private boolean exitReached;
    private int scoreDelta;
    private byte levelPhase;
    private byte animState = 0;
    private AnimationPlayer effectPlayer = new AnimationPlayer();
    private int cameraOffset;
    private byte animFrame2 = 11;
    private static byte defaultFrame = 11;
    private short playerHeight = 47;
    private byte cooldown;
    private byte jumpHeight = 30;
    private short mapWidth2;
    private short mapHeight;
    private Image[] frameImages = new Image[3];
    /**
     * Projectile rows: [0] type, where type minus one indexes enemySpeeds; [3],[4] pixel position;
     * [5],[6] velocity; [7] the largest value [6] may grow to.
     */
    private short[][] extras = new short[12][8];
    /**
     * A positive entry is a spriteSheet region index, and a negative entry's magnitude is a
     * dialogue region index; the region's size gives the projectile's width and height.
     */
    private static final byte[] enemySpeeds = {2, 3, 2, 2, 3, -4, -4};
    /**
     * Block rows: [0] marker tile, [1],[2] home tile, [3],[4] pixel position, [5] to [7] and [11]
     * set from neighbouring markers, [8] marker parity, [12] kind from spawnObject.
     */
    private short[][] blocks = new short[blockCount][13];
    private short[][] enemies = new short[enemyCount][11];
    private AnimationPlayer[] enemySprites = new AnimationPlayer[enemyCount];
    private boolean[] itemFlags = new boolean[16];
    private short[][] itemData = new short[16][5];
    /**
     * Rows of blocks2 use [3],[4],[5],[6] as the x, y, width and height that updateExtras tests
     * projectiles against.
     */
    private short[][] blocks2 = new short[buttonCount][9];
    /**
     * Rows are picked by t in spawnObject; columns 1 and 2 are multiplied by 16 to give a
     * rectangle's width and height, and column 3 is copied as is.
     */
    private static final byte[][] directionTable = {{1, 3, 3, 0}, {1, 3, 3, 1}, {1, 3, 3, 0}, {2, 1, 4, 2},
            {2, 1, 4, 3}, {2, 1, 4, 2}, {2, 1, 4, 2}};
    private Image backBuffer;
    private Graphics backGraphics;
    private int screenWidth;
    private int screenHeight;
    private boolean justLanded;
    private int cameraX2;
    private int columnOffset;
    private int cameraY;
    private int rowOffset;
    private int mapWidth;
    private int visibleRows;
    private byte pendingAction;
    private boolean enemyActive;
    private int alertLevel;
    private byte animStep;
    private byte animCounter;
    private boolean heavy;
    private short[][] effects2 = new short[itemTypeCount][9];
    private static final int[] cameraSteps = {720896, 983040};
    /**
     * Four path buffers; an effect row keeps the index of its buffer in column 8.
     */
    private int[][] pathBuffers = new int[4][51];
    private boolean hasKeyA;
    private boolean hasKeyB;
    private boolean hasKeyC;
    private boolean exitLocked;
    private byte checkpointTimer;
    /**
     * HUD rows: [0] type (marker minus 23), [1],[2] tile, [3],[4] pixels, [5] 0 for placed and 1
     * for moving, [6] vertical velocity, [7] horizontal velocity.
     */
    private short[][] hudData = new short[hudRows][8];
    private DialogueSheet dialogue = new DialogueSheet();
    private byte flashTimer;
    private int doorX;
    private int coinCount;
    private boolean needsScroll;
    private int level;
    /**
     * Up, right, down and left as tile offsets, with y growing downward.
     */
    private static final byte[][] directionVectors = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

    private void updateExtras() {
        for (int i = 0; i < extras.length; i++) {
            if (extras[i][0] == 0) {
                continue;
            }
            // Uses a 128-pixel margin around the view; with cameraX2 1000 and screenWidth 240, any
            // x outside 872..1368 frees the row.
            if (extras[i][3] < cameraX2 - 128 || extras[i][3] > cameraX2 + screenWidth + 128
                    || extras[i][4] < cameraY - 128 || extras[i][4] > cameraY + screenHeight + 128) {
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
                tx2 = (extras[i][3] + spriteSheet.getRegionWidth(enemySpeeds[extras[i][0] - 1]) / 2) >> 4;
                ty2 = (extras[i][4] + spriteSheet.getRegionHeight(enemySpeeds[extras[i][0] - 1])) >> 4;
            }
            // This continue also skips updateProjectile for the row.
            if (tx2 >= mapWidth2 || ty2 >= mapHeight || tx2 < 0 || ty2 < 0) {
                continue;
            }
            byte sc2;
            // solid tiles of layer 1 stop the projectile
            if ((sc2 = (byte) (tileMap.layers[1][ty2][tx2] - 1)) >= 1 && sc2 <= 39) {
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
                        ew = spriteSheet.getRegionWidth(enemySpeeds[extras[i][0] - 1]);
                        eh = spriteSheet.getRegionHeight(enemySpeeds[extras[i][0] - 1]);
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
        if (metaTile >= 119 && metaTile <= 122) {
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
     * effects2; null when none is free.
     */
    private short[] findFreeEffect() {
        for (int i = 0; i < effects2.length - 1; i++) {
            if (effects2[i][0] == 0) {
                return effects2[i];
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
        } else if (metaTile >= 119 && metaTile <= 122) {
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
                            enemySprites[r].load("" + (enemyTypes[enemies[r][0] - 1][0] + 1) + "l");
                        } else {
                            enemySprites[r].load("" + (enemyTypes[enemies[r][0] - 1][0] + 1) + "l");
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
                        initPath((tileX << 4) + 8, tileY << 4, pathBuffers[pathSlot], 12, cameraSteps[metaTile - 80]);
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
     * Each entry gets a type of 24 plus randomInt(2) and random velocities. When slot is 0 or
     * more, every pass writes that same row, so only the last entry stays; a negative slot makes
     * each pass find a fresh row.
     */
    private void spawnBurst(int startTx, int startTy, boolean b2, int slot, int count) {
        for (int i = 0; i < count; i++) {
            spawnHudEntry(24 + randomInt(2), startTx, startTy, b2, slot, randomInt(6) - 3, randomInt(8) + 6);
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
        // Type is the marker minus 23, so marker 25 gives type 2, which computeBestDepth counts.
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
        int metaTile = tileMap.layers[0][tileY][tileX] - 1;
        int camTx = cameraX2 >> 4;
        int camTy = cameraY >> 4;
        int relTx = tileX - camTx;
        int relTy = tileY - camTy;
        if (relTx < 0 || relTy < 0 || relTx >= mapWidth || relTy >= visibleRows) {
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
            drawTileImage(backGraphics, frameImages[1], srcRow, srcCol, 8, 8, frameX, frameY, 0);
        }
        // Paints an overlay cell from frameImages[0] on top, using the same 8-wide layout, indexed
        // by dstCol.
        if (flag) {
            int cRow = dstCol % 8 << 3;
            int cCol = dstCol / 8 << 3;
            if (dstCol >= 1 && cRow >= 0 && cCol >= 0) {
                drawTileImage(backGraphics, frameImages[0], cRow, cCol, 8, 8, frameX, frameY, 0);
            }
        }
    }

    /**
     * Resets the per-level flags, then totals the collectibles: each layer-3 marker with value 24
     * or 25 after the minus one adds 1. An enemy whose type column 0 is -15 or less adds 6 + (|v|
     * - 20) * 2, so -22 adds 10. Markers already turned into HUD rows of type 1 or 2 are counted
     * from hudData.
     */
    private void computeBestDepth() {
        levelPhase = 0;
        exitReached = false;
        justLanded = false;
        bestDepth = 0;
        coinCount2 = 0;
        // A flag of 1 locks the exit until all three keys are held, so the key flags reset here.
        if (levelFlags[levelIndex] == 1) {
            exitLocked = true;
            hasKeyA = hasKeyB = hasKeyC = false;
        } else {
            exitLocked = false;
        }
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth2; x++) {
                int metaTile = tileMap.getTile(3, x, y) - 1;
                if (metaTile <= 0) {
                    continue;
                }
                if (metaTile >= 24 && metaTile <= 31) {
                    switch (metaTile) {
                        case 24:
                        case 25:
                            bestDepth++;
                            break;
                        default:
                            break;
                    }
                }
                if (metaTile >= 1 && metaTile <= 23 && enemyTypes[metaTile - 1][0] <= -15) {
                    bestDepth += 6 + (Math.abs(enemyTypes[metaTile - 1][0]) - 20) * 2;
                }
            }
        }
        for (int i = 0; i < hudData.length; i++) {
            if (hudData[i][0] == 0) {
                continue;
            }
            if (hudData[i][0] == 1 || hudData[i][0] == 2) {
                bestDepth++;
            }
        }
    }

    private void resetForRetry() {
        // The retry costs 1000 from level, which never drops below 0.
        level -= 1000;
        if (level < 0) {
            level = 0;
        }
        totalScore += scoreDelta;
        finished = false;
        savedState = initialState;
        attackState = 0;
        blinkOn = false;
        animCounter = 0;
        animStep = 0;
        heavy = false;
        animState = 5;
        animFrame2 = defaultFrame;
        cooldown = jumpHeight;
        finished = false;
        needsScroll = true;
        // playerX carries 16 fraction bits; doorX 5 gives 72 << 16, half a tile left of the door's
        // tile.
        playerX = (((doorX << 4) - 8) << 16);
        // Puts the player's feet on the bottom of tile row coinCount: row 10 with height 47 gives
        // y 129.
        playerY = (short) ((coinCount << 4) + 16 - playerHeight);
        enemyActive = false;
        heavy = false;
        effectPlayer.playByIndexOnce(1);
        cameraOffset = 0;
        alertLevel = 0;
        checkpointTimer = 0;
        flashTimer = 0;
        cameraX = 0;
        velocityY = 0;
        pendingAction = 0;
        savedState = initialState;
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
}

/**
 * Level scene: per-tick updates of enemies, walkers, falling pickups and
 * rope objects.
 */
public final class PlayScene extends GameScene {

    private byte stageMode = 2;
    /**
     * Player x with 16 fractional bits: every comparison shifts it right by 16 before comparing
     * with object coordinates, so 0x100000 stands for 16 units.
     */
    private int playerX = 0;
    /**
     * Unlike playerX, kept in whole units: it is compared with object coordinates without any
     * shift.
     */
    private short playerY = 0;
    /**
     * Value playerY is restored to when a type-84 path end hits the player in updateEffects2.
     */
    private short savedPlayerY = 0;
    /**
     * Same 16-bit fixed point as playerX; the path-end knock-back sets it to 0x70000 or -458752
     * (-0x70000), seven whole units either way.
     */
    private int playerSpeedX = 0;
    /**
     * Set to 9 by the path-end hit in updateEffects2.
     */
    private byte playerState = 0;
    private AnimationPlayer playerAnimation = new AnimationPlayer();
    /**
     * Caps falling pickups in updateBullets: their counter stops at maxFallSpeed * 4 = 32 and they
     * move counter / 4 per tick, so at most 8 units per tick with the default.
     */
    private byte maxFallSpeed = 8;
    /**
     * Added to the player's x when testing the 120-unit wake range of dormant enemies.
     */
    private short playerWidth = 19;
    /**
     * Added to playerY to get the player's foot row for the type -5 start test.
     */
    private short playerHeight = 47;
    /**
     * Path-end hits in updateEffects2 only count while this is zero or below.
     */
    private byte invincibleTimer;
    /**
     * Map height in tiles; (mapHeight + 1) << 4 serves as the bottom limit in units for enemy
     * culling.
     */
    private short mapHeight;
    private int tileValue = 0;
    /**
     * Index into the per-type tables for the object being processed; each loop overwrites it, so
     * it is only valid during that object's own update.
     */
    private int current;
    /**
     * Parallel tables indexed by an enemy's trigger kind enemies[i][7]: horizontal reach, vertical
     * half-reach and the offset passed to spawnProjectile. For kind 3 facing 0 the player triggers
     * it when objX < px < objX + 150 and objY − 50 < py < objY + 50.
     */
    private static final short[] enemyWidths = {10, 20, 10, 150, 150, 150, 64, 64};
    private static final short[] enemyHeights = {10, 20, 10, 50, 50, 20, 128, 128};
    private static final short[] enemyOffsets = {0, 0, 5, -5, -5, 5, 0, 0};
    /**
     * Slots of 13 shorts for updateBullets: [0] type (0 = empty), [1],[2] home tile, [3],[4]
     * position, [5] direction 0..3, [6] speed, [7] width in tiles, [9] flag index or delay
     * counter, [10] timer or fall speed, [11] sub-state, [12] behaviour.
     */
    private short[][] blocks = new short[rowCount][13];
    /**
     * Slots of 11 shorts: [0] type (0 = empty), [1],[2] home tile, [3],[4] position, [5] state
     * (-100 dying, -101 falling away), [6] facing, [7] trigger kind, [8] wake phase, [9] fall
     * speed while -101, [10] cleared whenever enemyActive is false.
     */
    private short[][] enemies = new short[enemyCount][11];
    /**
     * Parallel to enemies by slot index.
     */
    private AnimationPlayer[] enemySprites = new AnimationPlayer[enemyCount];
    /**
     * Indexed by blocks[i][9] and blocks2[i][8]; with 16 entries those values must stay within
     * 0..15.
     */
    private boolean[] itemFlags = new boolean[16];
    /**
     * Slots of nine shorts for updateBlocks: [0] type (0 = empty), [6] a counter, [8] an itemFlags
     * index.
     */
    private short[][] blocks2 = new short[buttonCount][9];
    /**
     * Per-type rows for blocks2; updateBlocks reads only column 0, where 2 enables the [6]
     * countdown.
     */
    private static final byte[][] flags = {
        {1, 3, 3, 0},
        {1, 3, 3, 1},
        {1, 3, 3, 0},
        {2, 1, 4, 2},
        {2, 1, 4, 3},
        {2, 1, 4, 2},
        {2, 1, 4, 2}
    };
    private int screenWidth;
    private int screenHeight;
    /**
     * Camera top-left in world units; objects further than viewMargin outside cameraX2..cameraX2 +
     * screenWidth or cameraY..cameraY + screenHeight get culled.
     */
    private int cameraX2;
    private int cameraY;
    /**
     * While false, updateEnemies zeroes enemies[i][10] on every live enemy it reaches.
     */
    private boolean enemyActive;
    /**
     * Compared by reference with pathBuffers entries: the matching path gets strength 6 instead of
     * 3 in updateEffects2.
     */
    private int[] activeRope;
    /**
     * Entries: [0] kind (80, 81, 84, 87), [2],[3] end point for kind 84, [8] index into
     * pathBuffers, which must be 0..3.
     */
    private short[][] effects2 = new short[itemTypeCount][9];
    /**
     * Four paths of 51 ints; element 0 carries flag bits, bit 1 of which updateEffects2 clears
     * near a kind-84 end.
     */
    private int[][] pathBuffers = new int[4][51];
    /**
     * Any one of the three keys lets trigger kind 7 fire; hasKeyC also starts type -5 enemies.
     */
    private boolean hasKeyA;
    private boolean hasKeyB;
    private boolean hasKeyC;
    /**
     * Slots of eight shorts for updateRockets: [0] type (0 = empty), [3],[4] position, [5] state
     * (1 moving, 2 landed), [6] vertical speed, [7] horizontal step.
     */
    private short[][] hudData = new short[hudRows][8];
    /**
     * Set to 10 on heavy landings and raised by 5 at random by type -5 landings.
     */
    private byte flashTimer;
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
            current = typeIndex(enemies[i][0]);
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
                if (objX < cameraX2 - viewMargin || objX > cameraX2 + screenWidth + viewMargin || objY < cameraY - viewMargin || objY > (mapHeight + 1 << 4) || objY > cameraY + screenHeight + viewMargin) {
                    // Dying enemies off-screen are dropped at once; others only when their home
                    // tile is also out of view, so an enemy whose spawn point is visible keeps
                    // updating.
                    if (objState == -100 || objState == -101) {
                        dropSlot(enemies[i], true, (byte) 0);
                        continue;
                    }
                    if (homeTileX << 4 < cameraX2 - viewMargin || homeTileX << 4 > cameraX2 + screenWidth + viewMargin || homeTileY << 4 < cameraY - viewMargin || homeTileY << 4 > (mapHeight + 1 << 4) || homeTileY << 4 > cameraY + screenHeight + viewMargin) {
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
                        if ((roll = randomInt((scrollX >> 3) + 4)) < 2) {
                            spawnBurst(29, objX + (objWidth >> 1), objY - (objHeight >> 1), false, -1, 0, 8);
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
                                playerAnimation.playByIndex(33);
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
                    triggerOffset = enemyOffsets[triggerType];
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
                                tileValue = tileMap.layers[1][footRow][centerCol];
                                // Landing on layer-1 tile 2..38 under its centre zeroes the speed
                                // and snaps y back to its value before this tick; a landing after
                                // falling flashes and spawns effect 12.
                                if (tileValue > 1 && tileValue < 39) {
                                    if (enemies[i][5] != 0) {
                                        flashTimer = 10;
                                        spawnEffect(objX + (objWidth >> 1), objY, 12, 0, 0);
                                    }
                                    if (randomInt(20) < 2) {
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
                            if (tileMap.layers[1][rowTop][colRight] > 1 && tileMap.layers[1][rowTop][colRight] < 39 || tileMap.tileAt(3, colRight, rowTop) == 127 || (tileMap.layers[1][rowBottom][colRight] == 0 || tileMap.layers[1][rowBottom][colRight] == 0) && enemyTypes[current][7] == 0) {
                                enemies[i][6] = 1;
                                // Turning away from facing 0 plays "l" or "d"; the branch below
                                // plays "r" or "u".
                                if (enemyTypes[enemies[i][0] - 1][1] == 1) {
                                    enemySprites[i].playByNameOnce((new StringBuffer()).append(enemyTypes[current][0] + 1).append("l").toString());
                                } else {
                                    enemySprites[i].playByNameOnce((new StringBuffer()).append(enemyTypes[current][0] + 1).append("d").toString());
                                }
                            }
                        } else if (tileMap.layers[1][rowTop][colLeft] > 1 && tileMap.layers[1][rowTop][colLeft] < 39 || tileMap.tileAt(3, colLeft, rowTop) == 127 || tileMap.layers[1][rowBottom][colLeft] == 0 && enemyTypes[current][7] == 0) {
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
                if ((tile = tileMap.layers[1][topRow][leftCol]) >= 1 && tile <= 23)
                {
                    walker[5] = 2;
                    return true;
                } else
                {
                    tileEvent = tileMap.tileAt(3, leftCol, topRow);
                    break;
                }

            case 1: // '\001'
                walker[3] += moveSpeed;
                if ((tile = tileMap.layers[1][topRow][rightCol]) >= 1 && tile <= 23)
                {
                    walker[5] = 3;
                    return true;
                } else
                {
                    tileEvent = tileMap.tileAt(3, rightCol, topRow);
                    break;
                }

            case 2: // '\002'
                walker[4] += moveSpeed;
                if ((tile = tileMap.layers[1][bottomRow][leftCol]) >= 1 && tile <= 23)
                {
                    walker[5] = 0;
                    return true;
                } else
                {
                    tileEvent = tileMap.tileAt(3, leftCol, bottomRow);
                    break;
                }

            case 3: // '\003'
                walker[3] -= moveSpeed;
                if ((tile = tileMap.layers[1][topRow][leftCol]) >= 1 && tile <= 23)
                {
                    walker[5] = 1;
                    return true;
                } else
                {
                    tileEvent = tileMap.tileAt(3, leftCol, topRow);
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
            current = typeIndex(blocks[i][0]);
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
                    if (blocks[i][3] < cameraX2 - 128 || blocks[i][3] > cameraX2 + screenWidth + 128) {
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
                    if (blocks[i][3] >= cameraX2 - 128 && blocks[i][3] <= cameraX2 + screenWidth + 128 && blocks[i][4] <= cameraY + screenHeight + 128 && blocks[i][4] >= cameraY - 128) {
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
                    current = typeIndex(blocks[i][0]);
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
            current = typeIndex(blocks2[i][0]);
            // [6] = 9 reaches 5 after four ticks and stays there.
            if (flags[current][0] == 2 && itemFlags[blocks2[i][8]] && blocks2[i][6] > 5) {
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
    private void updateRockets() {
        for (int i = 0; i < hudData.length; i++) {
            if (hudData[i][0] == 0) {
                continue;
            }
            objX = hudData[i][3];
            objY = hudData[i][4];
            current = hudData[i][0];
            viewMargin = 128;
            if (objX < cameraX2 - viewMargin || objX > cameraX2 + screenWidth + viewMargin || objY > cameraY + screenHeight + viewMargin || objY < cameraY - viewMargin || objY > (mapHeight - 1 << 4)) {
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
                    leftTile = tileMap.layers[1][objY >> 4][objX >> 4];
                    rightTile = tileMap.layers[1][objY >> 4][objX + 16 >> 4];
                } else {
                    leftTile = tileMap.layers[1][objY + 16 >> 4][objX >> 4];
                    rightTile = tileMap.layers[1][objY + 16 >> 4][objX + 16 >> 4];
                }
                if ((leftTile >= 1 && leftTile <= 39) || (rightTile >= 1 && rightTile <= 39)) {
                    if (hudData[i][6] > 0) {
                        byte groundTile;
                        if ((groundTile = tileMap.layers[1][objY + 16 >> 4][objX >> 4]) >= 1 || groundTile <= 39) {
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
                byte aheadRight = tileMap.layers[1][objY + 16 >> 4][(objX + hudData[i][7]) + 16 >> 4];
                byte aheadLeft = tileMap.layers[1][objY + 16 >> 4][(objX + hudData[i][7]) >> 4];
                if ((aheadRight < 1 || aheadRight > 39) && (aheadLeft < 1 || aheadLeft > 39)) {
                    hudData[i][3] += hudData[i][7];
                }
                // Gravity: speed rises by one each tick while state 1.
                hudData[i][6]++;
            }
        }

    }

    /**
     * Steps path physics per effects2 entry: kinds 80 and 81 use strength 6 for activeRope and 3
     * otherwise, 87 uses 4, and 84 also tracks its end point and strikes the player.
     */
    private void updateEffects2() {
        for (int i = 0; i < effects2.length; i++) {
            short[] entry = effects2[i];
            switch (effects2[i][0]) {
                case 80: // 'P'
                case 81: // 'Q'
                    int rope[] = pathBuffers[entry[8]];
                    stepPhysics(rope, activeRope != rope ? 3 : 6, activeRope == rope);
                    break;

                case 84: // 'T'
                    int ropePath[] = pathBuffers[entry[8]];
                    stepPhysics(ropePath, 6, false);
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
                    if (overlapsPlayer(entry[2] - spriteSheet.getRegionWidth(4) / 4, entry[3], spriteSheet.getRegionWidth(4) >> 1, spriteSheet.getRegionHeight(4) >> 1) && invincibleTimer <= 0) {
                        handleFailure(false);
                        playerState = 9;
                        playerY = savedPlayerY;
                        if (playerX >> 16 < entry[2]) {
                            // Player left of the end: the path is pushed +0x40000 and the player
                            // gets −0x70000; mirrored otherwise.
                            movePath(ropePath, 0x40000, 0x20000, 0xa0000);
                            playerSpeedX = -458752;
                        } else {
                            movePath(ropePath, -0x40000, 0x20000, 0xa0000);
                            playerSpeedX = 0x70000;
                        }
                    }
                    break;

                case 87: // 'W'
                    stepPhysics(pathBuffers[entry[8]], 4, false);
                    break;
            }
        }

    }
}

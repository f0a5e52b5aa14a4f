/**
 * Main gameplay scene of the 2D platformer: player movement, rope throwing and swinging,
 * pickups, keys and the level exit.
 */
public final class PlayScene extends GameScene {
    // --- Message dialog flags ---
    private boolean menuOpen;
    /**
     * Set together with menuOpen and confirming whenever a message is opened, both by collectItem
     * and by touching a locked exit without a key.
     */
    private boolean buttonPressed2;

    // --- Player position & movement ---
    private int playerX = 0;              // 16.16 fixed-point X
    private short playerY = 0;            // Pixel Y

    private int velocityX = 0;            // Horizontal speed, 16.16 fixed point
    /**
     * 0x6666 in 16.16 is about 0.4 px per frame. It is taken off velocityX each frame while
     * throwing or airborne; ground friction with no keys held takes twice that, about 0.8.
     */
    private static int accelStep = 0x6666;// Speed change per frame
    /**
     * 0x60000 is 6.0 px per frame in 16.16. It caps walking speed and the speed given when leaving
     * a rope; side jumps set 7.0 directly and are not capped here.
     */
    private static int jumpSpeedB = 0x60000;// Maximum horizontal speed
    private byte bounceTimer = 0;         // Frames left of the current jump

    // --- Physics & Timers ---
    private byte guardTimer = 0;
    /**
     * While this is 1, walking, crouching and idle animation switches are skipped; any nonzero
     * value also blocks starting a normal jump unless isGrounded is set.
     */
    private byte landingState = 0;

    // --- Game state flags ---
    private boolean finished;             // Player has lost a life
    private long deathTime;               // Game time when the life was lost
    private boolean inWater;
    /**
     * Feeds the time bonus (13200 - elapsedTicks) / 33. The cast happens before the division, and
     * values past 13200 give a negative bonus.
     */
    private long elapsedTicks;
    private short coinCount2;             // Coins collected in this level
    private boolean exitReached;

    /**
     * Example: elapsedTicks 3300 gives (13200 - 3300) / 33 = 300. It is computed both when a life
     * is lost and when the exit is reached.
     */
    private int scoreDelta;               // Time bonus for the level
    private long lastEventTime;           // Timestamp for level transition

    // --- Animation ---
    private byte animState = 0;           // Animation state constant
    private AnimationPlayer effectPlayer = new AnimationPlayer();
    private SpriteAnimation levelArchive;      // Main character sprite
    private byte bounceDuration = 11;     // Jump length in frames
    private static byte ropeBounceDuration = 11; // Jump length when leaving a rope
    private boolean isGrounded;
    private byte jumpHeight;

    // --- Player box ---
    private short playerWidth = 19;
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
    private byte cooldown;                // Frames of invulnerability left after a hit
    /**
     * Frames of hit immunity given when a hit only costs shield.
     */
    private byte cooldownDuration = 30;

    // --- Enemies & items ---
    private int currentKind;
    /**
     * Each slot holds 11 shorts. [0] is the enemy type, with 0 meaning an empty slot; [1] and [2]
     * are the tile position dropSlot writes back to; [4] is the vertical position used to aim the
     * rope.
     */
    private short[][] enemies = new short[maxEnemies][11];
    /**
     * One flag per item-layer value 88..103, indexed by value minus 88.
     */
    private boolean[] itemFlags = new boolean[16];
    /**
     * While true, the walk animations are not restarted by the move keys.
     */
    private boolean anyPressed;

    private byte pendingAction;              // 1 and 2: side jump available, 3: special movement mode
    /**
     * Counts down once per frame. While positive, the left and right keys add no acceleration, so
     * a side jump's fixed 7.0 speed is kept for 4 frames.
     */
    private byte coyoteTimer;
    private boolean enemyActive;          // Rope throw in progress
    private int selectedIndex;            // Game time when the rope throw started
    /**
     * Set to 10 when a hit is absorbed by the shield.
     */
    private int alertLevel;
    private byte animStep;                // 0: on foot, 2: on a rope, 3: on the thrown rope
    /**
     * Path of the rope being swung on. Bit 2 of [0] switches to automatic sliding, and [3] is the
     * anchor X in 16.16 used for the swing pose and the leaving speed; it is set to null when the
     * player leaves the rope.
     */
    private int[] activeRope;
    /**
     * Clamped to 0 at the top end and to one below lastSegmentPos at the bottom end. It moves
     * 13107, about 0.2, per frame.
     */
    private int heroTime;                 // Position along the rope
    /**
     * Set to 30 on leaving a rope and decremented once per updatePlayer call, never below zero.
     */
    private byte animCounter;
    private boolean heavy;                // Thrown rope is out
    /**
     * [2] is the remaining throw length, reduced by 2.0 (131072) per frame until the rope attaches
     * or reaches zero; [3] is the anchor X used for the swing pose and the leaving speed.
     */
    private int[] defaultLength = new int[51]; // Thrown rope
    private byte facingLeft;              // Mirror flag

    // --- Keys ---
    private boolean hasKeyA;
    private boolean hasKeyB;
    private boolean hasKeyC;

    // --- Level info ---
    private boolean hasExit;              // Exit message already shown
    private boolean exitLocked;           // Exit needs a key
    /**
     * A checkpoint at (0, 0) counts as no checkpoint, because onTileEvent only loads the patch
     * when X or Y is nonzero.
     */
    private int checkpointX;
    private int checkpointY;
    private int checkpointKey;            // Key that opens the checkpoint
    /**
     * Set to 30 whenever the matching key loads the checkpoint patch.
     */
    private byte checkpointTimer;         // Timer for checkpoint banner display
    private boolean confirming;
    /**
     * Items give 1..11 (item index plus one) or 9 through collectItem(8), and the locked exit
     * gives 13.
     */
    private byte messageIndex;            // Message to show, 1-based
    /**
     * Together with coinCount, records the column (here) and row of the last item-layer tile
     * valued 31 touched while not jumping.
     */
    private int doorX;
    private int coinCount;
    /**
     * Accumulates pickup points: 10 and 100 for the two coin types, and 1000, 2000 and 10000 for
     * keys A, B and C.
     */
    private int level;
    private boolean levelDone;
    private boolean blockedAhead = false;

    /** Applies a collected pickup; clears its tile first unless that was already done. */
    private void onTileEvent(int tileType, int row, int col, boolean tileCleared) {
        // Callers that already removed the item-layer tile pass true so it is not cleared twice.
        // Otherwise the tile is cleared on layer 3 and a drop is spawned from the layer 1 value
        // minus one at the same cell; setTile takes column then row, while layers is indexed row
        // first.
        if (!tileCleared) {
            tileMap.setTile((byte)3, col, row, (byte) 0);
            spawnTileDrop(col, row, true, tileMap.layers[1][row][col] - 1);
        }

        // Tile types outside 24..29 only get the tile clearing above.
        switch(tileType) {
            case 24:
                coinCount2++;
                level += 10;
                break;
            case 25:
                coinCount2++;
                level += 100;
                break;
            case 26:
                level += 1000;
                hasKeyA = true;
                // Each key opens the checkpoint only if checkpointKey names that same key (1 = A,
                // 2 = B, 3 = C). The patch file name is built from the current level's entry in
                // levelNames.
                if ((checkpointX != 0 || checkpointY != 0) && checkpointKey == 1) {
                    // A failed patch load is swallowed, so the banner timer below is still set and
                    // the key still counts.
                    try {
                        tileMap.loadPatch(checkpointX, checkpointY, "L_" + levelNames[levelIndex] + "f.ctm");
                    } catch (Exception ex) {
                    }
                    checkpointTimer = 30;
                }
                break;
            case 27:
                level += 2000;
                hasKeyB = true;
                if ((checkpointX != 0 || checkpointY != 0) && checkpointKey == 2) {
                    try {
                        tileMap.loadPatch(checkpointX, checkpointY, "L_" + levelNames[levelIndex] + "f.ctm");
                    } catch (Exception ex) {
                    }
                    checkpointTimer = 30;
                }
                break;
            case 28:
                level += 10000;
                hasKeyC = true;
                if ((checkpointX != 0 || checkpointY != 0) && checkpointKey == 3) {
                    try {
                        tileMap.loadPatch(checkpointX, checkpointY, "L_" + levelNames[levelIndex] + "f.ctm");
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
        // Without debugMode, only calls passing true get past this line; scanNearbyTiles always
        // passes false, so its item calls act only in debug mode.
        if (!debugMode && !dontRemoveButDebug) return;
        // Each item index opens its message once; later touches do nothing.
        if (!itemCollected[x]) {
            itemCollected[x] = true;
            menuOpen = true;
            confirming = true;
            buttonPressed2 = true;
            messageIndex = (byte)(x + 1);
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
            deathTime = gameTime;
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

    private void updatePlayer() {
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
                if (keyPressed(256) && !enemyActive && pendingAction == 0) {
                    if (attacking) {
                        // playerX >> 16 is the pixel X and >> 4 the 16-px tile column. Example:
                        // playerX of 100 << 16 is pixel 100, column 6; the right column uses pixel
                        // 100 + 19.
                        int colLeft = (playerX >> 16) >> 4;
                        int colRight = ((playerX >> 16) + playerWidth) >> 4;
                        int row = playerY >> 4;
                        byte tileAtLeft = tileMap.layers[1][row][colLeft];
                        byte tileAtRight = tileMap.layers[1][row][colRight];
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
                    selectedIndex = (int)gameTime;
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
                    if (!heavy && selectedIndex < gameTime - 5L) {
                        // Aim at the first enemy that can be hit
                        heavy = true;
                        // Takes the first occupied slot whose type has a nonnegative column 0 and
                        // that tryHitEnemy accepts; -1 means no target and a depth of 0.
                        int enemyIdx = -1;
                        for (int i = 0; i < enemies.length; ++i) {
                            if (enemies[i][0] != 0) {
                                currentKind = kindIndex(enemies[i][0]);
                                if (enemyTypes[currentKind][0] >= 0 && this.tryHitEnemy(i)) {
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
                            this.initChain((playerX >> 16) - levelArchive.sprite.anchorX(32), playerY + levelArchive.sprite.anchorY(32), this.defaultLength, throwDir, targetDepth);
                        } else {
                            this.initChain((playerX >> 16) + levelArchive.sprite.anchorX(31), playerY + levelArchive.sprite.anchorY(31), this.defaultLength, throwDir, targetDepth);
                        }
                    }
                    // The start point is re-pinned to the hand every frame before stepping, so the
                    // rope follows the player while it flies.
                    if (heavy) {
                        if (throwDir == -1) {
                            this.setStartPoint(this.defaultLength, (playerX >> 16) - levelArchive.sprite.anchorX(32), playerY + levelArchive.sprite.anchorY(32));
                        } else {
                            this.setStartPoint(this.defaultLength, (playerX >> 16) + levelArchive.sprite.anchorX(31), playerY + levelArchive.sprite.anchorY(31));
                        }
                        this.stepPhysics(this.defaultLength, 2, true);
                        // After an attach the switch is left at once, skipping the slowdown and
                        // return below; velocity is then applied by the common code after the
                        // switch.
                        if (this.attachToTile(this.defaultLength)) {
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
                    playerX = playerX + velocityStep(velocityX, 65536);
                    return;
                }
                // ================================================
                // HORIZONTAL MOVEMENT + JUMP
                // ================================================
                // Jump
                if ((keyPressed(2) || keyPressed(8192) || keyPressed(16384)) && pendingAction != 3) {
                    // A crouched jump press only stands up, and only with head room; no jump
                    // starts on that press.
                    if (attacking) {
                        int colLeft = (playerX >> 16) >> 4;
                        int colRight = ((playerX >> 16) + playerWidth) >> 4;
                        int row = playerY >> 4;
                        byte tileAtLeft = tileMap.layers[1][row][colLeft];
                        byte tileAtRight = tileMap.layers[1][row][colRight];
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
                        // bounceTimer = bounceDuration is the full 11-frame jump.
                        isGrounded = false;
                        jumpHeight = 0;
                        bounceTimer = bounceDuration;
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
                        bounceTimer = bounceDuration;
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
                        bounceTimer = (byte)(bounceDuration / 2);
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
                        bounceTimer = (byte)(bounceDuration / 2);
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
                } else if (keyPressed(64) && pendingAction != 3) {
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
                    if (keyPressed(256) || keyPressed(8192) || keyPressed(16384) || ropeExhausted) {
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
                            // Leaving by a key press starts a jump of ropeBounceDuration frames.
                            bounceTimer = ropeBounceDuration;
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
                    this.stepPhysics(this.defaultLength, 10, true);
                    playSwingSound = true;
                    int[] resultPoint = new int[2];
                    this.getPointAt(this.defaultLength, heroTime, resultPoint);
                    playerX = resultPoint[0] << 16;
                    playerY = (short)resultPoint[1];
                    velocityX = 0;
                    decayVelocity = false;
                    applyVelocity = false;

                    if (keyPressed(256) || keyPressed(8192) || keyPressed(16384)) {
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

                        bounceTimer = ropeBounceDuration;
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
            // Adds the step velocityStep derives from velocityX and 1.0 (65536); rope modes clear
            // applyVelocity unless the player is leaving the rope.
            playerX = playerX + velocityStep(velocityX, 65536);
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
                int tileVal = tileMap.layers[1][r][c] - 1;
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
                            // Reaching the exit records the time bonus and advances levelIndex,
                            // wrapping to 0 only once it passes levelCount, so levelCount itself
                            // is a valid index.
                            scoreDelta = (int)(13200L - elapsedTicks) / 33;
                            ++levelIndex;
                            if (levelIndex > levelCount) {
                                levelIndex = 0;
                            }

                            exitReached = true;
                            levelDone = true;
                            lastEventTime = gameTime;
                            return false;
                        }

                        // Without a key the exit shows message 13 once per hasExit reset, and the
                        // scan carries on.
                        if (!hasExit) {
                            hasExit = true;
                            menuOpen = true;
                            buttonPressed2 = true;
                            confirming = true;
                            messageIndex = 13;
                            menuOpen = true;
                            buttonPressed2 = true;
                        }
                    } else {
                        scoreDelta = (int)(13200L - elapsedTicks) / 33;
                        ++levelIndex;
                        if (levelIndex > levelCount) {
                            levelIndex = 0;
                        }

                        exitReached = true;
                        levelDone = true;
                        lastEventTime = gameTime;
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
                        // acts in debug mode.
                        collectItem(8, false);
                    } else if (itemVal >= 64 && itemVal <= 74) {
                        // Values 64..74 clear their own tile and spawn the drop here, then open
                        // item messages 1..11, again only in debug mode.
                        tileMap.setTile((byte)3, c, r, (byte) 0);
                        spawnTileDrop(c, r, true, tileMap.layers[1][r][c] - 1);
                        collectItem(itemVal - 64, false);
                    } else if (itemVal == 31 && bounceTimer == 0) {
                        // A value of 31 is only recorded when no jump is in progress.
                        doorX = c;
                        coinCount = r;
                    }
                }
            }
        }
        // True means play continues; false is returned as soon as a kill tile or an open exit is
        // hit, leaving the remaining cells unscanned.
        return true;
    }
}

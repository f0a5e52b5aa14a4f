/**
 * Runs per-frame player physics and contact tests for a tile level of 16-pixel tiles. updatePlayer
 * clamps the fixed-point x to the map and resolves side contacts against layer 1. It then counts
 * fall frames, applies gravity to velocityY, moves playerY and snaps the feet to a tile row. The
 * other methods test the player box against enemies, projectiles in extras, raised blocks in
 * blocks and pushable rows in blocks2, each with its own overlap test. All of them share the same
 * fields: they roll playerX back to jumpCounter and playerY to groundY, reset velocityY, and call
 * handleFailure on harmful contact. Positive velocityY moves the player up, because playerY is
 * reduced by it.
 */
public final class PlayScene extends GameScene {

	private int playerX = 0; // fixed point: >> 16 gives pixels, a further >> 4 gives tiles
	/**
	 * Top of the player box in pixels; the feet are at playerY + playerHeight, and the top edge
	 * used for head tiles and overlaps is playerY + headOffset.
	 */
	private short playerY = 0;
	/**
	 * jumpCounter holds an x in the same fixed point as playerX; blocked movement restores it, and
	 * comparing it with playerX gives the direction moved this frame. cameraX is set to plus or
	 * minus 458752 (7 << 16) on a knockback and zeroed by several contacts.
	 */
	private int jumpCounter = 0, cameraX = 0;
	private short groundY = 0;
	/**
	 * pendingAction is 1 after gripping solid tiles on the right, 2 on the left, and 3 while the
	 * centre tile is in 40..45; 0 means none.
	 */
	private byte velocityY = 0, guardTimer = 0, landingState = 0, pendingAction = 0, animState = 0;
	private AnimationPlayer effectPlayer = new AnimationPlayer();
	/**
	 * Reused by updatePlayer as the counter of frames spent falling.
	 */
	private int cameraOffset;
	/**
	 * Fall speed limit: every decrement of velocityY requires velocityY > -gravity, so a fall
	 * never moves more than 8 pixels per update.
	 */
	private byte gravity = 8;
	private boolean isGrounded;
	private byte bounceTimer;
	private short playerWidth = 19;
	private short playerHeight = 47;
	private short headOffset = 0;
	private boolean attacking = false;
	private byte cooldown;
	private short mapWidth2;
	private short mapHeight;
	private int currentKind;
	/**
	 * Projectile slots: column 0 is the kind (0 marks a free slot), 1 the source enemy, 3 and 4
	 * the position, 5 the mode, 7 the value from itemKinds.
	 */
	private short[][] extras = new short[12][8];
	private byte actionTimer;
	private boolean stateChanged;
	private boolean enemyActive;
	/**
	 * Enemy rows use column 0 as a 1-based index into enemyTypes, 3 and 4 as left and bottom, 5 as
	 * health, 6 as facing and 10 as a hit-this-frame flag.
	 */
	private short[][] blocks = new short[rowCount][13], enemies = new short[enemyCount][11], blocks2 = new short[buttonCount][9];
	private AnimationPlayer[] enemySprites = new AnimationPlayer[enemyCount];
	private boolean anyPressed;
	private byte wallType = 0;
	private SpriteSheet dialogue = new SpriteSheet();
	private boolean bounceBlocked;

	/**
	 * Indexed by projectile kind in spawnProjectile and copied into column 7 of the slot.
	 */
	private static final byte[] itemKinds = { 1, 2, 0, 0, 0, 0, 6, 6 };
	/**
	 * Indexed by kind - 1 in updateProjectile: a negative entry selects frame |value| of dialogue,
	 * any other selects that frame of sprites, to size the projectile.
	 */
	private static final byte[] enemySpeeds = { 2, 3, 2, 2, 3, -4, -4 };
	/**
	 * Indexed by projectile kind and added to the enemy's top edge for the spawn y.
	 */
	private static final byte[] enemyOffsets2 = { 0, 0, 8, 8, -13, -13, 16, 16 };
	/**
	 * Rows are chosen by directionIndex of a blocks2 kind; only column 0 is read here, and a value
	 * of 1 lets the player push that row.
	 */
	private static final byte[][] directionTable = {
			{ 1, 3, 3, 0, },
			{ 1, 3, 3, 1, },
			{ 1, 3, 3, 0, },
			{ 2, 1, 4, 2, },
			{ 2, 1, 4, 3, },
			{ 2, 1, 4, 2, },
			{ 2, 1, 4, 2, }
	};
	/**
	 * One flag per blocks2 row, set while a push is under way so effect 12 or 13 starts only on
	 * the first frame of a push.
	 */
	private boolean[] buttonPressed = new boolean[buttonCount];
	private int selectedIndex;
	private boolean heavy;
	/**
	 * Attack boxes as {dx, dy, width, height}, with the row chosen by tryHitEnemy's frame.
	 */
	private int[][] buttonRects = new int[][] {
			{ 0, 0, 10, 10 },
			{ 0, 10, 70, 30 } };

	/**
	 * Returns false when the update ended in handleFailure or when scanNearbyTiles fails, true
	 * otherwise. With checkLanding true and no key pressed, the grounded branch runs even without
	 * floor tiles.
	 */
	private boolean updatePlayer(boolean checkLanding) {
		if (playerX < 0)
			playerX = 0;
		// Limit is one tile short of the map's right edge: mapWidth2 40 gives (40 - 1) << 4 = 624
		// pixels, and a right edge past it rolls x back.
		if ((playerX >> 16) + playerWidth > ((mapWidth2 - 1) << 4))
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
			int bottomLeft = (tileMap.layers[1][bottomRow][leftCol]) - 1;
			int bottomRight = (tileMap.layers[1][bottomRow][rightCol]) - 1;
			int topLeft = (tileMap.layers[1][topRow][leftCol]) - 1;
			int topRight = (tileMap.layers[1][topRow][rightCol]) - 1;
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
			int bottomLeft = (tileMap.layers[1][bottomRow][outerLeftCol]) - 1;
			int bottomRight = (tileMap.layers[1][bottomRow][outerRightCol]) - 1;
			int topLeft = (tileMap.layers[1][topRow][outerLeftCol]) - 1;
			int topRight = (tileMap.layers[1][topRow][outerRightCol]) - 1;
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

		int footLeft = (tileMap.layers[1][footRow][leftCol]) - 1;
		int footRight = tileMap.layers[1][footRow][rightCol] - 1;
		int headLeft = tileMap.layers[1][headRow][leftCol] - 1;
		int headRight = tileMap.layers[1][headRow][rightCol] - 1;
		int centerTile = (tileMap.layers[1][centerRow][centerCol]) - 1;
		// A centre tile in 40..45 while not rising enters state 3 and zeroes cameraX; effect 21
		// starts only on entry.
		if (centerTile >= 40 && centerTile <= 45 && velocityY <= 0) {
			if (pendingAction != 3)
				effectPlayer.playByIndexOnce(21);
			pendingAction = 3;
			cameraX = 0;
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
					if (onSpecialTile && attacking && isHeld(64) && !stateChanged) {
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
				if (isPressed(2))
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
			int footOuterLeft = tileMap.layers[1][footRow][leftCol - 1] - 1;
			int footOuterRight = tileMap.layers[1][footRow][rightCol + 1] - 1;
			int headOuterLeft = tileMap.layers[1][headRow][leftCol - 1] - 1;
			int headOuterRight = tileMap.layers[1][headRow][rightCol + 1] - 1;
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
							spawnDeathEffect(enemies[index][3]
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
		// Type checks here read currentKind, not the enemy's own type. Type -3 narrows the box by
		// 8 pixels per side, takes its bottom from column 2 in tiles plus column 4, and uses
		// column 4 as the height.
		if (enemyTypes[(currentKind)][0] == -3) {
			left = enemies[index][3] + 8;
			bottom = (enemies[index][2] << 4)
					+ enemies[index][4];
			width = enemyTypes[enemies[index][0] - 1][4] - 16;
			height = enemies[index][4];
		}
		if (overlapsPlayer(left, bottom, width, height)) {
			if (enemyTypes[(currentKind)][0] == -10)
				return true;
			// Contact hurts when the player is not falling faster than 1 and their mid-height is
			// at or below the enemy's top, or when type column 11 is nonzero. Otherwise it is a
			// stomp.
			if (velocityY >= -1 && playerY + (playerHeight - headOffset) / 2 >= bottom - height
					|| enemyTypes[enemies[index][0] - 1][11] != 0) {
				// Type -5 fails hard and ignores cooldown.
				if (enemyTypes[(currentKind)][0] == -5) {
					handleFailure(true);
					velocityY = 9;
					playerY = groundY;
					return true;
				}
				// A hit that handleFailure accepts knocks the player up with velocityY 9 and sets
				// cameraX to 7 << 16 away from the enemy. It turns the enemy toward the player
				// unless type column 1 is 3 or 4.
				if (cooldown <= 0) {
					if (handleFailure(false)) {
						velocityY = 9;
						playerY = groundY;
						if (playerX >> 16 < enemies[index][3]) {
							cameraX = -458752;
							if (enemyTypes[enemies[index][0] - 1][1] != 3 && enemyTypes[enemies[index][0] - 1][1] != 4)
								enemies[index][6] = 0;
							if (enemyTypes[enemies[index][0] - 1][1] == 1)
								enemySprites[index].playByNameOnce((enemyTypes[enemies[index][0] - 1][0] + 1) + "r");
							else if (enemyTypes[enemies[index][0] - 1][1] == 2)
								enemySprites[index].playByNameOnce((enemyTypes[enemies[index][0] - 1][0] + 1) + "u");
						} else {
							cameraX = 458752;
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
			width = dialogue.frameWidth(frame);
			height = dialogue.frameHeight(frame);
		} else {
			width = sprites.frameWidth(enemySpeeds[(-1 + extras[index][0])]);
			height = sprites.frameHeight(enemySpeeds[(-1 + extras[index][0])]);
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
	 * Returns true while the player overlaps a pushable row, and false on no overlap or when
	 * directionTable forbids pushing. Falling onto the row or rising into it restores the last
	 * position.
	 */
	private boolean updateWalker(int index) {
		short left = blocks2[index][3];
		short top = blocks2[index][4];
		short width = blocks2[index][5];
		short height = blocks2[index][6];
		if (((playerX >> 16) + playerWidth > left && (playerX >> 16) + playerWidth < left + width || (playerX >> 16) > left && (playerX >> 16) < left + width)
				&& playerY + playerHeight >= top && playerY + playerHeight <= top + height) {
			if (velocityY < 0) {
				if (directionTable[directionIndex(blocks2[index][0])][0] != 1) {
					cameraX = 0;
					playerX = jumpCounter;
					buttonPressed[index] = false;
					return false;
				}
				playerX = jumpCounter;
				playerY = groundY;
				if (!buttonPressed[index] && directionTable[directionIndex(blocks2[index][0])][0] != 1) {
					velocityY = 0;
					cameraX = 0;
				} else if (!buttonPressed[index] && playerY + playerHeight > top + 6)
					cameraX = 0;
			} else if (velocityY == 0) {
				// When the restored feet lie above top + 1, the player stands on the row;
				// otherwise they are beside it and may push.
				if (groundY + playerHeight < top + 1) {
					playerY = groundY;
				} else {
					if (directionTable[directionIndex(blocks2[index][0])][0] != 1) {
						cameraX = 0;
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
					int topLeft = tileMap.layers[1][topRow][leftCol] - 1;
					int topRight = tileMap.layers[1][topRow][rightCol] - 1;
					int bottomLeft = tileMap.layers[1][bottomRow][leftCol] - 1;
					int bottomRight = tileMap.layers[1][bottomRow][rightCol] - 1;
					// Key 32 pushes right and key 4 pushes left, by 2 pixels each for row and
					// player. A solid tile next to the row, or another row overlapping it, blocks
					// the push.
					if (isPressed(32)) {
						if (topRight >= 1 && topRight <= 23 || bottomRight >= 1 && bottomRight <= 23
								|| overlapsOtherWalker(index))
							playerX = jumpCounter;
						else {
							attacking = false;
							headOffset = 0;
							blocks2[index][3] += 2;
							playerX = jumpCounter + 131072; // two pixels in fixed point
							cameraX = 0;
						}
						if (!buttonPressed[index])
							effectPlayer.playByIndexOnce(12);
						buttonPressed[index] = true;
					} else if (isPressed(4)) {
						if (topLeft >= 1 && topLeft <= 23 || bottomLeft >= 1 && bottomLeft <= 23
								|| overlapsOtherWalker(index))
							playerX = jumpCounter;
						else {
							attacking = false;
							headOffset = 0;
							blocks2[index][3] -= 2;
							playerX = jumpCounter - 131072;
							cameraX = 0;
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
			extras[slot][4] = (short) (enemies[enemyIndex][4] - enemyTypes[enemies[enemyIndex][0] - 1][5] + enemyOffsets2[kind]);
			extras[slot][5] = (short) mode;
			extras[slot][6] = 0;
			extras[slot][7] = (short) itemKinds[kind];
		}
	}

}

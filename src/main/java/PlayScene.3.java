/*
 * Runs the in-game pause menu, a pool of particle effects and tile-map camera scrolling for one
 * play scene. Particles are created by spawnEffect from rows of levelConfig, advanced once per
 * frame by updateEffects in 16.16 fixed point, and drawn by drawEffects relative to offsetX and
 * offsetY2. Those two offsets are set only by scrollHorizontal and scrollVertical, which move the
 * camera and refill the tile ring buffer. handleInput and drawMenu share the menu state:
 * frameCounter, confirming, confirming2, finishTimer, scrollOffset and maxScrollOffset. onEnter
 * opens the menu and resetMenu closes it.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayScene extends GameScene {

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

private StringBuffer textBuffer = new StringBuffer();

private StringBuffer[] menuItems = new StringBuffer[5];

private SpriteSheet font;
private boolean demoMode;

private boolean inWater;

private boolean exitReached;

private int scrollOffset = 0;

private boolean buttonPressed2; // true=page view keeps its slot, OK closes the menu

private boolean confirming2; // true=exit confirmation is shown

/**
 * Highest value finishTimer may reach, so slots run from 0 to 9; the right slot arrow is hidden at
 * this index.
 */
private int maxSlotIndex = 9;

private boolean finished;

private boolean menuOpen;

// Particle properties.
private int[][][] effects = new int[30][30][10];
/**
 * True while the emitter still has at least one live particle; updateEffects recomputes this every
 * frame.
 */
private boolean[] effectActive = new boolean[30];

/**
 * Index of the highlighted menu row, kept in the range 0 to menuItems.length - 1 by wrap-around.
 */
private int frameCounter;

/**
 * Scratch value shared by both scroll methods for the layer-3 code currently being applied.
 */
private int tileCode = 0;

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
       if (tx < mapWidth2 && ty < mapHeight && tx >= 0 && ty >= 0) {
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
      font.drawFrame(screen, (effects[i][j][6] + effects[i][j][9]),
       originX + ((effects[i][j][1] >> 16) >> 1) - (font.frameWidth((effects[i][j][6] + effects[i][j][9])) >> 1) - offsetX,
       originY + ((effects[i][j][2] >> 16) >> 1) - (font.frameHeight((effects[i][j][6] + effects[i][j][9])) >> 1) - offsetY2);
     } else {
// Draw regular circle particle.
      screen.setColor(effects[i][j][5], effects[i][j][6],
       effects[i][j][7]);
      // The fixed-point position is shifted down by 16 and then halved to get screen pixels, then
      // placed relative to originX and the camera offset. The sprite branch above also subtracts
      // half the frame size so the sprite is centred.
      screen.fillArc(originX + ((effects[i][j][1] >> 16) >> 1) - offsetX, originY + ((effects[i][j][2] >> 16) >> 1) - offsetY2,
       effects[i][j][9], effects[i][j][9], 0, 360);
     }
    }
   }
  }
 }

/**
 * True while the slot view is open; finishTimer selects the slot shown there.
 */
private boolean confirming;

/**
 * The row count sets the layout: 8 rows for the slot view, 1 for the exit confirmation, otherwise
 * one row per menu item.
 */
private void drawMenu(Graphics screen) {

  int newCommand;
  int saveFont;

  if (confirming) {
   newCommand = 8;
  } else if (confirming2) {
   newCommand = 1;
  } else {
   newCommand = menuItems.length;
  }

  int menuWidth = viewWidth - viewWidth / 8;
  int spacing = textFont.lineHeight + 2 + 2;
  int leftMargin = ((canvasWidth - menuWidth) / 2);
  int centerX = canvasWidth / 2;
  int topSpacing = (viewHeight / 2) - ((spacing * (newCommand + 1)) / 2);

  // Example: with viewHeight 160, spacing 14 and lineHeight 10, 8 rows need 112 pixels, which is
  // more than the 110 allowed, so the count becomes 120 / 14 - 1 = 7.
  if (confirming && (newCommand * spacing) > viewHeight - (viewHeight >> 2) - textFont.lineHeight) {
   // Prevent menu overflow.
   newCommand = ((viewHeight - (viewHeight >> 2)) / spacing) - 1;
  }

  // The background is sized for the rows plus one title row.
  drawMenuBackground(screen, spacing * (newCommand + 1));
  int yPos = topSpacing + 4;

  textBuffer.setLength(0);
  if (confirming) {
   // The slot view takes its top from originY rather than from topSpacing.
   yPos = originY + (((viewHeight) >> 1) - ((spacing * (newCommand + 1)) >> 1));
  } else if (confirming2) {
   int bottomCenterY = yPos + (textFont.lineHeight >> 1);
   textBuffer.append(symbols[6]);
   // Outline
   smallFont.drawString(screen, textBuffer, centerX + 1, bottomCenterY - 2, Graphics.HCENTER);
   smallFont.drawString(screen, textBuffer, centerX - 1, bottomCenterY - 2, Graphics.HCENTER);
   smallFont.drawString(screen, textBuffer, centerX, bottomCenterY - 1, Graphics.HCENTER);
   smallFont.drawString(screen, textBuffer, centerX, bottomCenterY - 3, Graphics.HCENTER);
   textFont.drawString(screen, textBuffer, centerX, bottomCenterY - 2, Graphics.HCENTER);
   yPos = bottomCenterY + (spacing - 2);
  } else {
   textBuffer.append(labels[9]);
   // Outline
   smallFont.drawString(screen, textBuffer, centerX + 1, yPos - 2, Graphics.HCENTER);
   smallFont.drawString(screen, textBuffer, centerX - 1, yPos - 2, Graphics.HCENTER);
   smallFont.drawString(screen, textBuffer, centerX, yPos - 1, Graphics.HCENTER);
   smallFont.drawString(screen, textBuffer, centerX, yPos - 3, Graphics.HCENTER);
   textFont.drawString(screen, textBuffer, centerX, yPos - 2, Graphics.HCENTER);
   yPos += (spacing - 2);
  }

  // saveFont is only a y cursor for the slot view.
  saveFont = yPos;
  if (confirming) {
   // Title of the current slot.
   drawOption(screen, optionLabels[finishTimer], centerX, saveFont, Graphics.HCENTER, textFont, smallFont, true);

   saveFont += (textFont.lineHeight >> 1);

   saveFont += 1;

   screen.setColor(0xffff00); // draw yellow arrows

   // With buttonPressed2 set, the slot arrows are hidden and left and right do not change the
   // slot.
   if (!buttonPressed2) {

    // Scrolling slots.

    if (finishTimer != 0) { // draw left arrow
     // The left arrow is hidden at slot 0.
     screen.drawLine(leftMargin + (menuWidth / 8), saveFont,
      leftMargin + (menuWidth / 8) + 3,
      saveFont - 3);
     screen.drawLine(leftMargin + (menuWidth / 8), saveFont,
      leftMargin + (menuWidth / 8) + 3,
      saveFont + 3);
    }

    if (finishTimer != maxSlotIndex) { // draw right arrow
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
   // Slot bodies are stored 18 entries after the slot titles in optionLabels.
   textBuffer.append(optionLabels[finishTimer + 18]);

   // One row is held back from the text area.
   --newCommand;
   // The start line and a y position shifted up by scrollOffset together scroll the wrapped text
   // by pixels.
   textFont.drawWrapped(screen, textBuffer,
    leftMargin + 1,
    saveFont + 4 - scrollOffset + textFont.lineHeight,
    menuWidth - 2, scrollOffset / textFont.lineHeight, newCommand);
   // The limit is the number of wrapped lines minus the lines that fit, and it is set after
   // drawing, so handleInput uses the previous frame's value. Example: 12 lines, spacing 14, 6
   // rows and lineHeight 10 give 12 - 6 = 6, so scrolling stops once scrollOffset reaches 60 or
   // more.
   maxScrollOffset = (textFont.wrappedLines
    - (((spacing * newCommand) - 1 - 16) / textFont.lineHeight));
   // The line count must be reset so the next drawWrapped call counts from zero.
   textFont.resetLineCount();

   return;
  }

  // The exit confirmation draws only its title.
  if (confirming2) {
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

   // Row 1 shows midi.enabled: labels[7] when it is 0, labels[6] otherwise.
   if (c == 1) {
    textBuffer.setLength(0);
    textBuffer.append(menuItems[c] + ": ");
    if (midi.enabled == 0) {
     textBuffer.append(labels[7]);
    } else {
     textBuffer.append(labels[6]);
    }

   } else if (c == 2) {
    textBuffer.setLength(0);
    textBuffer.append(menuItems[c] + ": ");
    if (!musicOn) {
     textBuffer.append(labels[7]);
    } else {
     textBuffer.append(labels[6]);
    }

   } else {
    textBuffer.setLength(0);
    textBuffer.append(menuItems[c]);

   }

// Outline
   smallFont.drawString(screen, textBuffer, centerX + 1, optionY - 2, Graphics.HCENTER);
   smallFont.drawString(screen, textBuffer, centerX - 1, optionY - 2, Graphics.HCENTER);
   smallFont.drawString(screen, textBuffer, centerX, optionY - 1, Graphics.HCENTER);
   smallFont.drawString(screen, textBuffer, centerX, optionY - 3, Graphics.HCENTER);
   textFont.drawString(screen, textBuffer, centerX, optionY - 2, Graphics.HCENTER);
   yPos = optionY + (spacing - 2);
  }
 }

/**
 * The height gains an eighth of the view for padding and is centred on the view. The width is
 * seven eighths of the view plus 6, and the border is drawn one pixel inside the fill.
 */
private static void drawMenuBackground(Graphics screen, int menuHeight) {

  menuHeight += (viewHeight >> 3);
  int menuY = originY + (((viewHeight) >> 1) - (menuHeight >> 1));
  int menuX = originX + (viewWidth >> 4) - 3;

  screen.setColor(8610304);
  screen.fillRect(menuX, menuY, viewWidth - (viewWidth >> 3) + 6, menuHeight); // interior
  screen.setColor(5848576);
  screen.drawRect(menuX + 1, menuY + 1, viewWidth - (viewWidth >> 3) + 3, menuHeight - 3); // border
 }

/**
 * The branches form a priority chain, so only the first one that matches runs on each call. The
 * slot view keeps only its own branches plus the scroll branch, because the lower branches apply
 * only when confirming is false.
 */
private void handleInput(boolean fire) {

  boolean commandOccurred = false;

  // Key 131072 closes the slot view unless buttonPressed2 is set; it also cancels the exit
  // confirmation.
  if (isKeyDown(131072) && confirming && !buttonPressed2) {
   confirming = false;
  } else if (isKeyDown(131072) && confirming2) {
   confirming2 = false;
  } else if ((isKeyDown(65536) || fire) && confirming2) {
   returnToTitle();
  } else if ((isKeyDown(65536) || fire) && confirming && buttonPressed2) {
   commandOccurred = true;
  } else if ((isKeyPressed(4) || isKeyPressed(32)) && !buttonPressed2 && confirming) {
   // Change slot.
   if (isKeyPressed(4)) {
    if (finishTimer > 0) {
     finishTimer--;
     scrollOffset = 0; // reset text scroll
    }
   } else if (isKeyPressed(32)) {
    if (finishTimer < maxSlotIndex) {
     finishTimer++;
     scrollOffset = 0; // reset text scroll
    }
   }
  } else if (isKeyDown(2) || isKeyDown(64)) {
   // UP/DOWN scroll the slot text.
   if (confirming) {
    if (isKeyDown(2)) {
     if (scrollOffset > 0) {
      scrollOffset -= 8;
     }
    } else if (isKeyDown(64)) {
     if (scrollOffset < maxScrollOffset * textFont.lineHeight) {
      scrollOffset += 8;
     }
    }

   } else {
// Up and down scroll the menu items.
    if (isKeyPressed(2)) {
     frameCounter--;
     if (frameCounter < 0) {
      frameCounter = menuItems.length - 1;
     }
    } else if (isKeyPressed(64)) {
     frameCounter++;
     if (frameCounter > menuItems.length - 1) {
      frameCounter = 0;
     }
    }
   }
  } else if (frameCounter == 1) {
   // Toggles midi.enabled between 0 and 1 and stops the player when turning it off; play(0, -1) is
   // called in both cases.
   if (isKeyPressed(4) || isKeyPressed(32) || isKeyPressed(65536) || fire) {

    if (midi.enabled == 0) {
     midi.enabled = 1;

    } else {
     midi.enabled = 0;
     midi.stopPlayer();
    }

    midi.play(0, -1);
   }

  } else if (frameCounter == 2) {
   if (isKeyPressed(4) || isKeyPressed(32) || isKeyPressed(65536) || fire) {
// Set music on or off.
    musicOn = !musicOn;
    // Every toggle also replaces menuFlags with 15 fresh false entries.
    menuFlags = new boolean[15];
   }

  } else if (frameCounter == 3) {
// Open the slot view.
   if (!confirming && (fire || isKeyPressed(65536))) {
    scrollOffset = 0;
    confirming = true;
   }
  } else if (fire || isKeyPressed(65536)) {
   // Row 0 resumes play through resetMenu, and row 4 opens the exit confirmation.
   if (frameCounter == 0) {
    commandOccurred = true;
   } else if (frameCounter == 4) {
// Ask before leaving.
    confirming2 = true;
    openConfirm();
   }
  }

  if (commandOccurred) {
   resetMenu();
  }
 }

/**
 * Stops the music and releases resources before setting the slots state to 0.
 */
private static void returnToTitle() {
  midi.stopPlayer();
  releaseResources();
  slots.setState((byte) 0);
 }

/**
 * The first call opens the menu on row 0. In demo mode it only stops the music and never opens the
 * menu, and while the menu is already open it does nothing.
 */
public final void onEnter() {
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

  buttonPressed2 = false;
  scrollOffset = 0; // reset text scroll
  finishTimer = 0; // slot index
  menuOpen = false;
  confirming = false;

// Resume playback after dismissing the menu.
  midi.play(0, -1);
 }

/**
 * Map width in tiles, used for camera clamping and tile bounds checks; mapWidth is used only as a
 * loop count in scrollVertical.
 */
private short mapWidth2;

private short mapHeight;

private byte finishTimer;

private int screenWidth;

private int screenHeight;

private int bufferWidth;

 private int bufferHeight;

 private int offsetX, offsetY2;

 /**
  * Camera position in world units, where a tile is 16 units and halving gives screen pixels.
  */
 private int cameraX2, cameraY, mapWidth, visibleRows;

 /**
  * Write positions in the tile ring buffer, moved 8 pixels per tile and wrapped to the buffer
  * size.
  */
 private int columnOffset, rowOffset;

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

   accumX = cameraX2 >> 4;

   cameraX2 += moveX;
   if (cameraX2 < 0) {
// Edge of left side of level.
    cameraX2 = 0;
   }
   // The right clamp keeps the screen inside the map, with 15 extra units of slack.
   if (((cameraX2) + screenWidth) >> 4 > mapWidth2) {
// Edge of right side of level.
    cameraX2 = (mapWidth2 << 4) - screenWidth;
    cameraX2 += 15;
   }

   int diff = ((cameraX2 >> 4) - accumX);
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
     accumTileX = (cameraX2 >> 4) + (((bufferWidth) - 8) >> 3);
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
        && accumTileX + c > 1 && accumTileX + c < mapWidth2 - 1) {
// Layer values start at 1.
        tileCode = tileMap.getTile(3, accumTileX + c, tileY + r - 8) - 1;

        // A cell that reads 0 becomes -1, and cells that end up at 0 or below are skipped.
        if (tileCode > 0) {
         applyTile(tileCode, accumTileX + c, tileY + r - 8);
        }
       }
      }
     }

    } else {
     accumTileX = cameraX2 >> 4;

     drawTileColumn(columnOffset, accumTileX);
// Apply layer-3 tiles ahead of the left edge.
     int tileY = cameraY >> 4;
     for (int c = 4; c < 8; c++) {
      for (int r = 0; r < visibleRows + 16; r++) {
       if (tileY + r - 8 > 1 && tileY + r - 8 < mapHeight - 1
        && accumTileX - c > 1 && accumTileX - c < mapWidth2 - 1) {

        tileCode = tileMap.getTile(3, accumTileX - c, tileY + r - 8) - 1;

        if (tileCode > 0) {
         applyTile(tileCode, accumTileX - c, tileY + r - 8);
        }
       }
      }
     }
    }
   }
  }

// Viewport offset in screen pixels.
  offsetX = cameraX2 >> 1;
 }

/**
 * Works like scrollHorizontal along the vertical axis, updating rowOffset, redrawing one tile row
 * per crossing and setting offsetY2.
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
   if (((cameraY) + screenHeight) >> 4 > mapHeight) {
// Edge of bottom scrolling border.
    cameraY = (mapHeight << 4) - screenHeight;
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
     accumY = cameraX2 >> 4;
     // Scans rows 0 to 7 beyond the new row, across mapWidth + 16 columns starting 8 left of the
     // camera, skipping map border tiles.
     for (int r = 0; r < mapWidth + 16; r++) {
      for (int c = 0; c < 8; c++) {
       if (accumTileY + c > 1 && accumTileY + c < mapHeight - 1
        && accumY + r - 8 > 1 && accumY + r - 8 < mapWidth2 - 1) {
// Layer values start at 1.
        tileCode = tileMap.getTile(3, accumY + r - 8, accumTileY + c) - 1;

        if (tileCode > 0) {
         applyTile(tileCode, accumY + r - 8, accumTileY + c);
        }
       }
      }
     }

    } else {
     accumTileY = cameraY >> 4;

     drawTileRow(rowOffset, accumTileY);
// Apply layer-3 tiles above the top edge.
     accumY = cameraX2 >> 4;
     for (int r = 0; r < mapWidth + 16; r++) {
      for (int c = 0; c < 8; c++) {
       if (accumTileY - c > 1 && accumTileY - c < mapHeight - 1
        && accumY + r - 8 > 1 && accumY + r - 8 < mapWidth2 - 1) {

        tileCode = tileMap.getTile(3, accumY + r - 8, accumTileY - c) - 1;

        if (tileCode > 0) {
         applyTile(tileCode, accumY + r - 8, accumTileY - c);
        }
       }
      }
     }
    }
   }
  }

// Viewport offset in screen pixels.
  offsetY2 = cameraY >> 1;
 }
}

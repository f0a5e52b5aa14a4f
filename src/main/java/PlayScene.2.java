/*
 * Draws one frame of the play screen on a MIDP Graphics: a loading bar, a scrollable story log, a
 * stage result panel, or the live stage with its HUD. render is the only entry point. It calls
 * drawObject, drawSoftKeys, drawProjectiles and drawMonsters in a fixed back-to-front order, so
 * later draws cover earlier ones. Objects live in short arrays whose slot 0 holds a type code (0
 * means unused) and whose slots 3 and 4 (2 and 3 for projectiles) hold positions at twice screen
 * resolution; these are halved, shifted by the camera offset and the shake offsets, then drawn.
 * The shake offsets, textBuffer and charState are fields that render sets and the helpers read
 * during the same call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayScene extends GameScene
{
    /**
     * Scratch buffer, cleared with setLength(0) before each string is built, so every text draw in
     * a frame reuses this one instance.
     */
    private StringBuffer textBuffer = new StringBuffer();
    private boolean menuOpen;
    private boolean showMenu;
    private boolean confirmQuit;
    private int scrollSelect = 0;
    /**
     * Vertical gap in pixels added between lines on the result panel and folded into its height.
     */
    private byte lineSpacing = 2;
    /**
     * Inset in pixels of the HUD hearts, counter, medals and timer from the screen edges.
     */
    private byte hudMargin = 1;
    private byte hudPadding = 10;
    private StringBuffer[] infoTexts = new StringBuffer[5];
    private boolean log_on;
    private byte currentPage;
    private byte autoScroll;
    /**
     * Maps a log page number to its first entry in pages; render adds autoScroll to it.
     */
    private byte[] pageStart = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    private StringBuffer[] pages = new StringBuffer[5];
    private boolean timerStopped;
    private long stageTimer;
    private boolean blinkVisible;
    private int displayedTime;
    private short coinGoal;
    private short totalCoins;
    private boolean gameWon;
    private byte winPhase;
    /**
     * tileId is a field, so its value carries from one cell of the log-screen grid loop to the
     * next; the packed values are pixel offsets into an atlas of 8x8 cells, eight per row.
     */
    private int tileId = 0;
    private int packedTileX = 0;
    private int packedTileY = 0;
    private Image[] tileImages = new Image[3];
    private int charState;
    private short[][] switchSet1 = new short[12][8];
    /**
     * Indexed by switch type minus one: a positive value names a region in sprites, a negative
     * value names region abs(value) in cave2.
     */
    private static final byte[] blockSwitchDirection = {2, 3, 2, 2, 3, -4, -4};
    private short[][] feedbackSet1 = new short[feedbackCount][13];
    private short[][] feedbackSet2 = new short[enemyCount][11];
    private AnimationPlayer[] anims1 = new AnimationPlayer[enemyCount];
    private boolean[] flagSet2 = new boolean[16];
    private short[][] itemSet2 = new short[16][5];
    private short[][] platformSet1 = new short[buttonCount][9];
    /**
     * Indexed by platform kind; column 0 picks how render draws it, 1 for a single block with a
     * cap on top, 2 for a vertical column.
     */
    private static final byte[][] platformData1 = {{1, 3, 3, 0}, {1, 3, 3, 1}, {1, 3, 3, 0}, {2, 1, 4, 2}, {2, 1, 4, 3}, {2, 1, 4, 2}, {2, 1, 4, 2}};
    private boolean deathFall;
    private int offsetX;
    private int offsetY;
    private int rayWidth;
    private int rayHeight;
    private int colCount;
    private int rowCount;
    private int alertLevel;
    private short[][] projectileSet = new short[projectileCount][9];
    /**
     * Point lists for ropes; a projectile picks its list through its slot 8.
     */
    private int[][] raySet = new int[4][51];
    private boolean roomCleared;
    private boolean bonusCollected;
    private boolean achievementEarned;
    private boolean treasureBlocked;
    private byte respawnDelay;
    private boolean needHint;
    /**
     * Item animations indexed by item type minus one; entries 0 and 1 also serve as coin icons on
     * the HUD and the result panel.
     */
    private AnimationPlayer[] coinIcons = new AnimationPlayer[6];
    private short[][] itemSet1 = new short[itemCount][8];
    private SpriteSheet cave2 = new SpriteSheet();
    private byte messageTimer;
    private int cadX;
    private Image effectImage;
    private boolean refreshScene;

    public final void render(Graphics g2) {
        // Shows the progress bar only while loading has started but not finished. For example,
        // loadProgress 3 of loadTotal 12 passes 25. At 0, or once loadProgress reaches loadTotal,
        // the normal frame is drawn instead.
        if (this.loadProgress < this.loadTotal && this.loadProgress > 0) {
            this.drawProgress(g2, this.loadProgress * 100 / this.loadTotal);
            return;
        }
        // Shake applies only while an alert, a respawn delay or a message timer is active and no
        // menu, result or log screen is up. The offsets are then drawn fresh from nextRandom on
        // every frame, and every draw adds them, so the whole picture jitters.
        if (this.alertLevel <= 0 && this.respawnDelay <= 0 && this.messageTimer <= 0 || this.menuOpen || this.gameWon || this.log_on) {
            this.shakeY = 0;
            this.shakeX = 0;
        } else {
            this.shakeY = this.nextRandom(4) - 2;
            this.shakeX = this.nextRandom(4) - 2;
        }
        // story log screen: tiled backdrop with a scrollable text box
        if (this.log_on && !this.menuOpen && !this.gameWon) {
            // Rows at or above lastFillRow get the page backdrop. Pages 0 and 7 keep 14 more rows
            // clear for the 112-pixel overlay drawn after the grid: with rowCount 40, lastFillRow
            // is 23 for those pages and 37 for the others.
            int lastFillRow;
            if (this.currentPage != 0 && this.currentPage != 7) {
                lastFillRow = this.rowCount - 3;
            } else {
                lastFillRow = this.rowCount - 3 - 14;
            }
            for (int row = 0; row < this.rowCount; ++row) {
                for (int col = 0; col < this.colCount; ++col) {
                    // Pages 2 and 5 use a different ground set (tile 14 at the bottom, 6 on the
                    // edge row) from the other pages (10 and 2). Rows between lastFillRow and the
                    // edge row are not assigned, so they keep the -1 set on row lastFillRow and
                    // also get the fill tile.
                    if (this.currentPage != 2 && this.currentPage != 5) {
                        if (row >= this.rowCount - 2) {
                            this.tileId = 10;
                        } else if (row == this.rowCount - 3) {
                            this.tileId = 2;
                        } else if (row <= lastFillRow) {
                            this.tileId = -1;
                        }
                    } else if (row >= this.rowCount - 2) {
                        this.tileId = 14;
                    } else if (row == this.rowCount - 3) {
                        this.tileId = 6;
                    } else if (row <= lastFillRow) {
                        this.tileId = -1;
                    }
                    if (this.tileId == -1) {
                        // Fill tiles come from tileImages[1] and depend only on the page; ground
                        // tiles come from tileImages[0].
                        int fillTile = 0;
                        switch (this.currentPage) {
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
                        this.drawSpriteCell(g2, this.tileImages[1], this.packedTileX, this.packedTileY, 8, 8, col << 3, row << 3, 0);
                    } else {
                        this.packedTileX = this.tileId % 8 << 3;
                        this.packedTileY = this.tileId / 8 << 3;
                        this.drawSpriteCell(g2, this.tileImages[0], this.packedTileX, this.packedTileY, 8, 8, col << 3, row << 3, 0);
                    }
                }
            }
            if (this.currentPage == 0 || this.currentPage == 7) {
                // Three 56x112 strips from source (0, 8) of tileImages[1], placed at x 0, 56 and
                // 112 from row lastFillRow down, cover the 14 rows kept clear above.
                for (int block = 0; block < 3; ++block) {
                    this.drawSpriteCell(g2, this.tileImages[1], 0, 8, 56, 112, 0 + (block * 7 << 3), lastFillRow * 8, 0);
                }
            }
            // The box is 7/8 of the screen width, centred on the canvas. visibleRows counts the
            // lines that fit in 3/4 of the screen height, minus one. With screenHeight 320 and
            // lineHeight 12, visibleRows is 19 and boxY is 160 - 120 + 10 = 50.
            int boxWidth = this.screenWidth - this.screenWidth / 8;
            int lineHeight = this.font.lineHeight;
            int visibleRows = (this.screenHeight - (this.screenHeight >> 2)) / lineHeight - 1;
            int boxX = this.canvasWidth - boxWidth >> 1;
            int boxY = this.screenHeight / 2 - (lineHeight * (visibleRows + 1) >> 1) + 10;
            drawMenuBackground(g2, lineHeight * visibleRows);
            g2.setColor(0xFFFFFF);
            // scrollSelect is clamped to 0 through wrappedLines - visibleRows + 3. The +3 matches
            // the three rows taken off the line count passed to drawWrappedText, so the last
            // wrapped line can scroll into view.
            if (this.scrollSelect <= 0) {
                this.scrollSelect = 0;
            }
            if (this.scrollSelect >= this.font.wrappedLines - visibleRows + 3) {
                this.scrollSelect = (byte)(this.font.wrappedLines - visibleRows + 3);
            }
            // Chevron arrows show whether more text lies above or below. Each is two 3-pixel
            // diagonals from a shared apex: the top one points up, and the one 4 pixels above the
            // box bottom points down.
            if (this.scrollSelect > 0) {
                g2.drawLine(boxX + boxWidth / 2, boxY, boxX + boxWidth / 2 + 3, boxY + 3);
                g2.drawLine(boxX + boxWidth / 2, boxY, boxX + boxWidth / 2 - 3, boxY + 3);
            }
            if (this.scrollSelect < this.font.wrappedLines - visibleRows + 3) {
                g2.drawLine(boxX + boxWidth / 2, boxY + lineHeight * visibleRows - 4, boxX + boxWidth / 2 + 3, boxY + lineHeight * visibleRows - 4 - 3);
                g2.drawLine(boxX + boxWidth / 2, boxY + lineHeight * visibleRows - 4, boxX + boxWidth / 2 - 3, boxY + lineHeight * visibleRows - 4 - 3);
            }
            this.textBuffer.setLength(0);
            this.textBuffer.append(this.pages[this.pageStart[this.currentPage] + this.autoScroll]);
            // The text start moves up one line per scrolled line and begins one line down.
            // drawWrappedText gets scrollSelect as the first line and visibleRows - 3 as the line
            // count.
            this.font.drawWrappedText(g2, this.textBuffer, boxX + 1, this.shakeY + (boxY + 4) - this.scrollSelect * this.font.lineHeight + this.font.lineHeight, boxWidth - 2, this.scrollSelect, visibleRows - 3);
            this.textBuffer.setLength(0);
            // labels[3] is drawn as the left soft key of the log screen, which then returns before
            // any stage drawing.
            this.textBuffer.append(this.labels[3]);
            this.drawTextLine(g2, this.textBuffer, this.shakeX + 5, this.shakeY + this.screenHeight - 3 - this.font.lineHeight, 0, this.font, this.textOutline, true);
            return;
        }
        // stage result screen
        if (this.gameWon) {
            // The panel holds seven text lines and eleven gaps; lineHeight 12 and lineSpacing 2
            // give 84 + 22 = 106 pixels.
            int panelHeight = this.font.lineHeight * 7 + this.lineSpacing * 11;
            int panelTop = this.shakeY + (this.screenHeight >> 1) - (panelHeight >> 1);
            int lineLeft = this.shakeX + this.screenWidth / 6;
            int lineWidth = this.screenWidth - this.screenWidth / 3;
            drawMenuBackground(g2, panelHeight);
            int y = panelTop + this.lineSpacing + this.lineSpacing;
            this.textBuffer.setLength(0);
            // stageOffset - 1 is the index of the stage just finished. The last stage of the game
            // and the last stages of the first and second worlds take special titles from the end
            // of stageTitles; with worldSizes {10, 10}, indices 9 and 19 take the third-last and
            // second-last titles. Any other stage shows its title from stageTitleIndex followed by
            // its number.
            if (this.stageOffset - 1 == this.stageCount - 1) {
                this.textBuffer.append(this.stageTitles[this.stageTitles.length - 1]);
            } else if (this.stageOffset - 1 == this.worldSizes[0] - 1) {
                this.textBuffer.append(this.stageTitles[this.stageTitles.length - 3]);
            } else if (this.stageOffset - 1 == this.worldSizes[0] + this.worldSizes[1] - 1) {
                this.textBuffer.append(this.stageTitles[this.stageTitles.length - 2]);
            } else {
                this.textBuffer.append(this.stageTitles[this.stageTitleIndex[this.stageOffset - 1]]).append(this.stageNumbers[this.stageOffset - 1]);
            }
            this.drawTextLine(g2, this.textBuffer, this.shakeX + (this.screenWidth >> 1), y, 1, this.font, this.textOutline, true);
            y += this.font.lineHeight + this.lineSpacing;
            g2.setColor(0xFEE767);
            g2.drawLine(lineLeft + 10, y, lineLeft + lineWidth - 10, y);
            y += 2 + this.lineSpacing;
            int footerY;
            // In phase 3 the score lines are replaced by the single message infoTexts[5], set two
            // lines lower, and the footer sits three lines below that.
            if (this.winPhase == 3) {
                int messageY = y + (this.font.lineHeight + this.lineSpacing) * 2;
                this.textBuffer.setLength(0);
                this.textBuffer.append(this.infoTexts[5]);
                this.drawTextLine(g2, this.textBuffer, this.shakeX + (this.screenWidth >> 1), messageY, 1, this.font, this.textOutline, true);
                footerY = messageY + (this.font.lineHeight + this.lineSpacing) * 3;
            } else {
                // Three medal icons sit centred around the middle, all spaced by the width of
                // region 5. Each shows its lit region (5, 7, 9) when its flag is set and its dim
                // region (6, 8, 10) otherwise.
                if (this.treasureBlocked) {
                    if (this.roomCleared) {
                        this.sprites.drawRegion(g2, 5, this.shakeX + (this.screenWidth >> 1) - 1 - (this.sprites.getRegionWidth(5) >> 1) - this.sprites.getRegionWidth(5), this.shakeY + y);
                    } else {
                        this.sprites.drawRegion(g2, 6, this.shakeX + (this.screenWidth >> 1) - 1 - (this.sprites.getRegionWidth(5) >> 1) - this.sprites.getRegionWidth(5), this.shakeY + y);
                    }
                    if (this.bonusCollected) {
                        this.sprites.drawRegion(g2, 7, this.shakeX + (this.screenWidth >> 1) - (this.sprites.getRegionWidth(5) >> 1), this.shakeY + y);
                    } else {
                        this.sprites.drawRegion(g2, 8, this.shakeX + (this.screenWidth >> 1) - (this.sprites.getRegionWidth(5) >> 1), this.shakeY + y);
                    }
                    if (this.achievementEarned) {
                        this.sprites.drawRegion(g2, 9, this.shakeX + (this.screenWidth >> 1) + (this.sprites.getRegionWidth(5) >> 1) + 1, this.shakeY + y);
                    } else {
                        this.sprites.drawRegion(g2, 10, this.shakeX + (this.screenWidth >> 1) + (this.sprites.getRegionWidth(5) >> 1) + 1, this.shakeY + y);
                    }
                    y += this.sprites.getRegionHeight(5) + this.lineSpacing;
                }
                this.textBuffer.setLength(0);
                // Icon and count are centred as one unit, where 13 is the 8-pixel icon plus a
                // 5-pixel gap. A text width of 27 gives halfWidth 20, so on a 240-wide screen the
                // icon lands at x 98 and the text at 113. iconOffset lines the 8-pixel icon up
                // with a font line.
                this.textBuffer.append(this.totalCoins + "/" + this.coinGoal);
                int halfWidth = (13 + this.font.measure(this.textBuffer)) / 2;
                int iconOffset = (8 - this.font.lineHeight) / 2;
                this.coinIcons[0].draw(g2, this.shakeX + this.screenWidth / 2 - halfWidth - 2, y - iconOffset - 1);
                this.drawTextLine(g2, this.textBuffer, this.shakeX + (this.screenWidth >> 1) - halfWidth + 8 + 5, y, 0, this.font, this.textOutline, true);
                y += this.font.lineHeight + this.lineSpacing;
                this.textBuffer.setLength(0);
                this.textBuffer.append(this.infoTexts[7]).append(this.cadX);
                this.drawTextLine(g2, this.textBuffer, this.shakeX + (this.screenWidth >> 1), y, 1, this.font, this.textOutline, true);
                y += this.font.lineHeight + this.lineSpacing;
                this.textBuffer.setLength(0);
                // playerX is printed centred between coin icons 0 and 1, each placed 2 pixels
                // outside the measured text width.
                this.textBuffer.append(this.playerX);
                this.drawTextLine(g2, this.textBuffer, this.shakeX + (this.screenWidth >> 1), y, 1, this.font, this.textOutline, true);
                this.coinIcons[0].draw(g2, this.shakeX + this.screenWidth / 2 - (this.font.measure(this.textBuffer) >> 1) - 2 - 8, y - iconOffset - 1);
                this.coinIcons[1].draw(g2, this.shakeX + this.screenWidth / 2 + (this.font.measure(this.textBuffer) >> 1) + 2, y - iconOffset - 1);
                y += this.font.lineHeight + this.lineSpacing;
                // A death by falling adds a penalty line: infoTexts[6] followed by the fixed text
                // " - 5000".
                if (this.deathFall) {
                    this.textBuffer.setLength(0);
                    this.textBuffer.append(this.infoTexts[6]).append(" - 5000");
                    this.drawTextLine(g2, this.textBuffer, this.shakeX + (this.screenWidth >> 1), y, 1, this.font, this.textOutline, true);
                }
                footerY = y + (this.font.lineHeight + this.lineSpacing);
            }
            // The continue prompt appears from phase 2 on, but not in phase 5, and only on frames
            // where blinkVisible is false, so it blinks as that flag toggles.
            if (this.winPhase >= 2 && !this.blinkVisible && this.winPhase != 5) {
                this.textBuffer.setLength(0);
                this.textBuffer.append(this.infoTexts[3]);
                this.drawTextLine(g2, this.textBuffer, this.shakeX + (this.screenWidth >> 1), footerY, 1, this.font, this.textOutline, true);
            }
            // the scene behind the result panel is drawn only once on request
            if (!this.refreshScene) return;
            // Clearing the flag sends later frames back through the return above; this frame falls
            // through and draws the full stage and HUD below.
            this.refreshScene = false;
        }
        // Stage drawing order, back to front: background, bar objects, items, platforms, flags,
        // switches, monsters, projectiles, player, effects, foreground tiles, soft keys, then the
        // HUD, with the menu last so it covers everything.
        this.drawBackground(g2);
        for (int j = 0; j < this.feedbackSet1.length; ++j) {
            if (this.feedbackSet1[j][0] == 0) continue;
            // charState holds the kind index that kindOf derives from the type code and serves as
            // the row into the type tables. drawObject receives slots 12, 8 and 7 as its type,
            // variant and width.
            this.charState = kindOf(this.feedbackSet1[j][0]);
            this.drawObject(g2, this.feedbackSet1[j], this.feedbackSet1[j][12], this.feedbackSet1[j][8], this.feedbackSet1[j][7]);
        }
        for (int entity = 0; entity < this.itemSet1.length; ++entity) {
            if (this.itemSet1[entity][0] == 0) continue;
            // An item's type picks its animation: type 1 draws coinIcons[0], type 2 draws
            // coinIcons[1], and so on.
            this.coinIcons[this.itemSet1[entity][0] - 1].draw(g2, this.shakeX + (this.itemSet1[entity][3] >> 1) - this.offsetX, this.shakeY + (this.itemSet1[entity][4] >> 1) - this.offsetY);
        }
        for (int key = 0; key < this.platformSet1.length; ++key) {
            if (this.platformSet1[key][0] == 0) continue;
            this.charState = kindOf(this.platformSet1[key][0]);
            // Style 1 draws the body region chosen by slot 7, then a region-6 cap raised by its
            // own height so it sits directly on top.
            if (platformData1[this.charState][0] == 1) {
                this.cave2.drawRegion(g2, 0 + this.platformSet1[key][7], this.shakeX + (this.platformSet1[key][3] >> 1) - this.offsetX, this.shakeY + (this.platformSet1[key][4] >> 1) - this.offsetY);
                this.cave2.drawRegion(g2, 6, this.shakeX + (this.platformSet1[key][3] >> 1) - this.offsetX, this.shakeY + (this.platformSet1[key][4] >> 1) - this.offsetY - this.cave2.getRegionHeight(6));
                continue;
            }
            if (platformData1[this.charState][0] != 2) continue;
            // Style 2 builds a column slot6/2 pixels tall from repeats of region slot7. With a
            // height of 50 and a region height of 16, three full pieces go at y+2, y+18 and y+34.
            // The 2-pixel remainder goes at the top through drawRegionPart, which is passed height
            // 2 and offset 16 - 2.
            int segmentCount = (this.platformSet1[key][6] >> 1) / this.cave2.getRegionHeight(0 + this.platformSet1[key][7]);
            int partialHeight = (this.platformSet1[key][6] >> 1) % this.cave2.getRegionHeight(0 + this.platformSet1[key][7]);
            for (int segment = 0; segment < segmentCount; ++segment) {
                this.cave2.drawRegion(g2, 0 + this.platformSet1[key][7], this.shakeX + (this.platformSet1[key][3] >> 1) - this.offsetX, this.shakeY + (this.platformSet1[key][4] >> 1) - this.offsetY + this.cave2.getRegionHeight(0 + this.platformSet1[key][7]) * segment + partialHeight);
            }
            if (partialHeight == 0) continue;
            this.cave2.drawRegionPart(g2, 0 + this.platformSet1[key][7], this.shakeX + (this.platformSet1[key][3] >> 1) - this.offsetX, this.shakeY + (this.platformSet1[key][4] >> 1) - this.offsetY, this.cave2.getRegionWidth(0 + this.platformSet1[key][7]), partialHeight, 0, this.cave2.getRegionHeight(0 + this.platformSet1[key][7]) - partialHeight);
        }
        // The loop bound comes from flagSet2, and itemSet2 also has 16 rows, so one index serves
        // both. A zero slot 3 means no flag here; tile 73 is drawn when the flag is set, tile 72
        // otherwise, 8 pixels right of the stored x.
        for (int block = 0; block < this.flagSet2.length; ++block) {
            if (this.itemSet2[block][3] == 0) continue;
            int tile;
            if (!this.flagSet2[block]) {
                tile = 72;
            } else {
                tile = 73;
            }
            int tileX = tile % 8 << 3;
            int tileY = tile / 8 << 3;
            this.drawSpriteCell(g2, this.tileImages[0], tileX, tileY, 8, 8, this.shakeX + (this.itemSet2[block][3] >> 1) - this.offsetX + 8, this.shakeY + (this.itemSet2[block][4] >> 1) - this.offsetY, 0);
        }
        for (int switchIndex = 0; switchIndex < this.switchSet1.length; ++switchIndex) {
            if (this.switchSet1[switchIndex][0] == 0) continue;
            // Switch type 6 maps to -4 and draws cave2 region 4; type 1 maps to 2 and draws
            // sprites region 2.
            if (blockSwitchDirection[this.switchSet1[switchIndex][0] - 1] < 0) {
                this.cave2.drawRegion(g2, Math.abs(blockSwitchDirection[this.switchSet1[switchIndex][0] - 1]), this.shakeX + (this.switchSet1[switchIndex][3] >> 1) - this.offsetX, this.shakeY + (this.switchSet1[switchIndex][4] >> 1) - this.offsetY);
                continue;
            }
            this.sprites.drawRegion(g2, blockSwitchDirection[this.switchSet1[switchIndex][0] - 1], this.shakeX + (this.switchSet1[switchIndex][3] >> 1) - this.offsetX, this.shakeY + (this.switchSet1[switchIndex][4] >> 1) - this.offsetY);
        }
        this.drawMonsters(g2);
        this.drawProjectiles(g2);
        this.drawPlayer(g2);
        this.drawEffects(g2);
        this.drawTiles(g2);
        this.drawSoftKeys(g2);
        // Border thickness follows alertLevel: one red ring at 1 or at 9 and above, two at 2 and
        // 8, three at 3 and 7, four at 4 through 6. As the level counts from 1 to 9, the border
        // swells and then shrinks.
        if (this.alertLevel > 0) {
            g2.setColor(0xFF0000);
            g2.drawRect(0, 0, this.canvasWidth, this.canvasHeight);
            if (this.alertLevel > 1 && this.alertLevel < 9) {
                g2.drawRect(1, 1, this.canvasWidth - 2, this.canvasHeight - 2);
            }
            if (this.alertLevel > 2 && this.alertLevel < 8) {
                g2.drawRect(2, 2, this.canvasWidth - 4, this.canvasHeight - 4);
            }
            if (this.alertLevel > 3 && this.alertLevel < 7) {
                g2.drawRect(3, 3, this.canvasWidth - 6, this.canvasHeight - 6);
            }
        }
        // The first heartBeat of the maxHearts slots are drawn filled (region 0) and the rest
        // empty (region 1), each spaced by region 0's width plus one.
        for (int heart = 0; heart < this.maxHearts; ++heart) {
            if (heart < this.heartBeat) {
                this.sprites.drawRegion(g2, 0, this.shakeX + heart * (this.sprites.getRegionWidth(0) + 1) + this.hudMargin, this.shakeY + this.hudMargin);
                continue;
            }
            this.sprites.drawRegion(g2, 1, this.shakeX + heart * (this.sprites.getRegionWidth(0) + 1) + this.hudMargin, this.shakeY + this.hudMargin);
        }
        // cadX is right-aligned, leaving room for region 28's width, and the coin icon sits at the
        // right edge, placed using region 27's width.
        this.textBuffer.setLength(0);
        this.textBuffer.append(this.cadX);
        this.hudFont.drawText(g2, this.textBuffer, this.shakeX + this.screenWidth - this.hudMargin - this.hudFont.measure(this.textBuffer) - this.sprites.getRegionWidth(28), this.shakeY + this.hudMargin - this.hudFont.lineHeight + this.hudPadding, 0);
        this.coinIcons[0].draw(g2, this.shakeX + this.screenWidth - this.sprites.getRegionWidth(27) - this.hudMargin, this.shakeY);
        // Same three-medal row as on the result panel, anchored to the bottom of the screen.
        if (this.treasureBlocked) {
            if (this.roomCleared) {
                this.sprites.drawRegion(g2, 5, this.shakeX + (this.screenWidth >> 1) - 1 - (this.sprites.getRegionWidth(5) >> 1) - this.sprites.getRegionWidth(5), this.shakeY + this.screenHeight - this.hudMargin - this.sprites.getRegionHeight(5));
            } else {
                this.sprites.drawRegion(g2, 6, this.shakeX + (this.screenWidth >> 1) - 1 - (this.sprites.getRegionWidth(5) >> 1) - this.sprites.getRegionWidth(5), this.shakeY + this.screenHeight - this.hudMargin - this.sprites.getRegionHeight(5));
            }
            if (this.bonusCollected) {
                this.sprites.drawRegion(g2, 7, this.shakeX + (this.screenWidth >> 1) - (this.sprites.getRegionWidth(5) >> 1), this.shakeY + this.screenHeight - this.hudMargin - this.sprites.getRegionHeight(5));
            } else {
                this.sprites.drawRegion(g2, 8, this.shakeX + (this.screenWidth >> 1) - (this.sprites.getRegionWidth(5) >> 1), this.shakeY + this.screenHeight - this.hudMargin - this.sprites.getRegionHeight(5));
            }
            if (this.achievementEarned) {
                this.sprites.drawRegion(g2, 9, this.shakeX + (this.screenWidth >> 1) + (this.sprites.getRegionWidth(5) >> 1) + 1, this.shakeY + this.screenHeight - this.hudMargin - this.sprites.getRegionHeight(5));
            } else {
                this.sprites.drawRegion(g2, 10, this.shakeX + (this.screenWidth >> 1) + (this.sprites.getRegionWidth(5) >> 1) + 1, this.shakeY + this.screenHeight - this.hudMargin - this.sprites.getRegionHeight(5));
            }
        }
        // The timer shows only during live play, on frames where blinkVisible is false.
        if (!this.menuOpen && !this.gameWon && !this.blinkVisible) {
            this.textBuffer.setLength(0);
            if (!this.timerStopped && !this.gameWon && !this.menuOpen) {
                // The value is recomputed only while the timer runs, so a stopped timer keeps
                // showing its last value. It is stageTimer/33 + 1 cut to short, so 3300 gives 101;
                // a negative result is shown as 0.
                this.displayedTime = (short)(int)(this.stageTimer / 33L + 1L);
            }
            if (this.displayedTime < 0) {
                this.displayedTime = 0;
            }
            this.textBuffer.append(this.infoTexts[2]).append(this.displayedTime);
            this.hudFont.drawText(g2, this.textBuffer, this.shakeX + this.hudMargin, this.shakeY + this.screenHeight - this.hudMargin - this.hudFont.lineHeight, 0);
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
            this.drawSpriteCell(g2, this.tileImages[0], tileX, tileY, 24, 8, this.shakeX + (data[3] >> 1) - this.offsetX, this.shakeY + (data[4] >> 1) - this.offsetY + (jitter >> 1), 0);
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
            this.drawSpriteCell(g2, this.tileImages[0], tileX, tileY, 8, 8, this.shakeX + (data[3] >> 1) - this.offsetX + (segment << 3), this.shakeY + (data[4] >> 1) - this.offsetY + (jitter >> 1), 0);
        }
    }

    /**
     * Picks the bottom soft-key labels from the menu state. Left: prompts[1] while confirming
     * quit, labels[0] while the menu list is hidden, labels[3] while a hint is needed. Right:
     * prompts[2] while confirming quit, labels[2] in the menu when no hint is needed, and
     * labels[5] in live play while the timer runs. Both lines are drawn even when the buffer stays
     * empty.
     */
    private void drawSoftKeys(Graphics g2) {
        this.textBuffer.setLength(0);
        if (this.menuOpen) {
            if (this.confirmQuit) {
                this.textBuffer.append(this.prompts[1]);
            } else if (!this.showMenu) {
                this.textBuffer.append(this.labels[0]);
            } else if (this.needHint) {
                this.textBuffer.append(this.labels[3]);
            }
        }
        this.drawTextLine(g2, this.textBuffer, this.shakeX + 5, this.shakeY + this.screenHeight - this.font.lineHeight - 2, 0, this.font, this.textOutline, true);
        this.textBuffer.setLength(0);
        if (this.menuOpen) {
            if (this.confirmQuit) {
                this.textBuffer.append(this.prompts[2]);
            } else if (this.showMenu && !this.needHint) {
                this.textBuffer.append(this.labels[2]);
            }
        } else if (!this.log_on && !this.gameWon && !this.timerStopped) {
            this.textBuffer.append(this.labels[5]);
        }
        // The right label is measured so that its right edge sits 5 pixels in from the screen
        // edge.
        this.drawTextLine(g2, this.textBuffer, this.shakeX + this.screenWidth - this.font.measure(this.textBuffer) - 5, this.shakeY + this.screenHeight - this.font.lineHeight - 2, 0, this.font, this.textOutline, true);
    }

    /**
     * Slot 0 holds the projectile type and slots 2 and 3 its position. Types 80, 81 and 87 draw
     * only a rope from the raySet list named in slot 8. Type 84 adds sprite region 4 centred on
     * the position, without shake. Any other type draws the anims1 entry at the same index, with
     * shake.
     */
    private void drawProjectiles(Graphics g2) {
        for (int i2 = 0; i2 < this.projectileSet.length; ++i2) {
            short[] dataArr;
            switch ((dataArr = this.projectileSet[i2])[0]) {
                case 0: {
                    break;
                }
                case 80: 
                case 81: 
                case 87: {
                    this.drawRope(g2, this.raySet[dataArr[8]]);
                    break;
                }
                case 84: {
                    this.drawRope(g2, this.raySet[dataArr[8]]);
                    this.sprites.drawRegion(g2, 4, (dataArr[2] >> 1) - this.offsetX - (this.sprites.getRegionWidth(4) >> 1), (dataArr[3] >> 1) - this.offsetY - (this.sprites.getRegionHeight(4) >> 1));
                    break;
                }
                default: {
                    this.anims1[i2].draw(g2, this.shakeX + (this.projectileSet[i2][2] >> 1) - this.offsetX, this.shakeY + (this.projectileSet[i2][3] >> 1) - this.offsetY);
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
        for (int j = 0; j < this.feedbackSet2.length; ++j) {
            if (this.feedbackSet2[j][0] == 0 || this.feedbackSet2[j][8] == 1) continue;
            this.charState = kindOf(this.feedbackSet2[j][0]);
            if (enemyTypes[this.charState][0] >= 0) {
                this.anims1[j].draw(g2, this.shakeX + (this.feedbackSet2[j][3] >> 1) - this.offsetX, this.shakeY + (this.feedbackSet2[j][4] >> 1) - this.offsetY);
                continue;
            }
            if (enemyTypes[this.charState][0] == -2) {
                // Style -2 draws cave2 region 4 at the position less rayWidth and rayHeight,
                // halved; no camera offset is subtracted.
                this.cave2.drawRegion(g2, 4, this.shakeX + (this.feedbackSet2[j][3] - this.rayWidth >> 1), this.shakeY + (this.feedbackSet2[j][4] - this.rayHeight >> 1));
                continue;
            }
            if (enemyTypes[this.charState][0] == -3) {
                // Style -3 is a column of region 5 whose top y is slot2*8 (shifted left 4, right
                // 1), stacked like the platform columns to a height of slot4/2. With slot 2 at 5,
                // the top sits at 40 before camera and shake. The column wobbles sideways once
                // slot 5 exceeds half of the type's value in column 6.
                int xOffset = 0;
                if (this.feedbackSet2[j][5] > enemyTypes[this.charState][6] >> 1) {
                    xOffset = this.nextRandom(4) - 2;
                }
                int segmentCount = (this.feedbackSet2[j][4] >> 1) / this.cave2.getRegionHeight(5);
                int partialHeight = (this.feedbackSet2[j][4] >> 1) % this.cave2.getRegionHeight(5);
                for (int i3 = 0; i3 < segmentCount; ++i3) {
                    this.cave2.drawRegion(g2, 5, this.shakeX + (this.feedbackSet2[j][3] >> 1) - this.offsetX + xOffset, this.shakeY + (this.feedbackSet2[j][2] << 4 >> 1) - this.offsetY + this.cave2.getRegionHeight(5) * i3 + partialHeight);
                }
                if (partialHeight == 0) continue;
                this.cave2.drawRegionPart(g2, 5, this.shakeX + (this.feedbackSet2[j][3] >> 1) - this.offsetX + xOffset, this.shakeY + (this.feedbackSet2[j][2] << 4 >> 1) - this.offsetY, this.cave2.getRegionWidth(5), partialHeight, 0, this.cave2.getRegionHeight(5) - partialHeight);
                continue;
            }
            // Styles -20 and below pick region 7 + (|value| - 20), so -21 draws region 8; the
            // region is raised by its own height so its bottom edge sits at the position.
            if (enemyTypes[this.charState][0] <= -20) {
                this.cave2.drawRegion(g2, 7 + (Math.abs(enemyTypes[this.charState][0]) - 20), this.shakeX + (this.feedbackSet2[j][3] >> 1) - this.offsetX, this.shakeY + (this.feedbackSet2[j][4] >> 1) - this.offsetY - this.cave2.getRegionHeight(7 + (Math.abs(enemyTypes[this.charState][0]) - 20)));
                continue;
            }
            if (enemyTypes[this.charState][0] == -10) {
                // Style -10 draws effectImage shifted left by one eighth of its width, with its
                // bottom edge at the position.
                g2.drawImage(this.effectImage, this.shakeX + (this.feedbackSet2[j][3] >> 1) - this.offsetX - (this.effectImage.getWidth() >> 2 >> 1), this.shakeY + (this.feedbackSet2[j][4] >> 1) - this.offsetY - this.effectImage.getHeight(), 0);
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
            this.cave2.drawRegion(g2, 10 + frame, this.shakeX + (this.feedbackSet2[j][3] >> 1) - this.offsetX, this.shakeY + (this.feedbackSet2[j][4] >> 1) - this.offsetY - this.cave2.getRegionHeight(10));
        }
    }

}

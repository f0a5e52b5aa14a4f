import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Static base of the engine: the MIDlet, its canvas, game loop, scene and music player; input,
 * string tables, images, fixed-point maths, drawing helpers, the saved progress and the menu, shop,
 * stage and operator values that every scene shares. All members are static, so a scene built
 * anew keeps them.
 */
public class AppHost {

  // ---------------------------------------------------------------- wiring

  public static MID app;
  public static GameView gameView;
  public static GameLoop gameLoop;
  public static GameScene activeScene;
  public static MidiPlayer midi;
  public static TileMap tileMap;

  // canvas size; the menu lays out in the width x height rectangle at (left, top)
  public static int screenWidth, screenHeight, viewWidth, viewHeight;
  public static int width, height, left, top;

  public static int softLeftKey = -6, softRightKey = -7;

  // loading bar: steps expected and done
  public static int loadTotal, loadProgress;

  // clocks, counted in frames
  public static long tickCount, now, frameCount;
  public static int frameState, frameDone;

  public static byte language;

  private static final String[] languageCodes = {"en", "fr", "it", "de", "es"};
  private static final Random random = new Random();

  /**
   * Builds the canvas and makes it current, sizes the layout from it, creates the music player,
   * the map and the hint font, then starts the game loop, which shows the splash slides and the
   * menu.
   */
  public static void init(MIDlet m) throws Exception {
    app = (MID) m;
    random.setSeed(System.currentTimeMillis());
    gameView = new GameView();
    Display.getDisplay(m).setCurrent(gameView);
    gameView.initGraphics();
    screenWidth = viewWidth = width = gameView.getWidth();
    screenHeight = viewHeight = height = gameView.getHeight();
    left = top = 0;
    midi = new MidiPlayer();
    tileMap = new TileMap();
    hintFont = new BitmapFont("9s");
    new GameLoop();
    gameLoop.start();
  }

  public static void setDisplay(GameScene scene) {
    activeScene = scene;
  }

  /** Ends the current scene, as the loop stops. */
  public static void releaseScene() {
    try {
      if (activeScene != null) {
        activeScene.onExit();
      }
    } catch (Exception e) {
    }
    setDisplay(null);
  }

  /** Drops the loading-time images and asks for a collection. */
  public static void releaseResources() {
    splashImage = null;
    System.gc();
  }

  /** One loading step: counts it and draws the scene, so its loading bar moves. */
  public static void refresh() {
    loadProgress++;
    try {
      activeScene.render(gameView.graphics);
      gameView.flushGraphics();
    } catch (Exception e) {
    }
  }

  /**
   * Returns to the game canvas after the platform has handled a request. The canvas is set only
   * when another screen took its place: setting the current one again hides it (MicroEmulator
   * shows, then hides it), which would pause the game.
   */
  public static void finishLaunch() {
    if (Display.getDisplay(app).getCurrent() != gameView) {
      Display.getDisplay(app).setCurrent(gameView);
    }
  }

  // ---------------------------------------------------------------- input

  // key bits: the GameCanvas ones, 8192 and 16384 for keys 1 and 3, 65536 and 131072 for the
  // left and right soft keys
  private static int keysHeld, keysPressed, keysBefore;
  private static boolean key1Held, key3Held;

  /** Reads the keys once per update: what is held now, and what went down since the last one. */
  public static void pollInput() {
    int keys = gameView.getKeyStates();
    if (gameView.softLeftHeld) {
      keys |= 65536;
    }
    if (gameView.softRightHeld) {
      keys |= 131072;
    }
    int pressedCode = gameView.lastKeyPressed;
    if (pressedCode == Canvas.KEY_NUM1) {
      key1Held = true;
    } else if (pressedCode == Canvas.KEY_NUM3) {
      key3Held = true;
    }
    gameView.lastKeyPressed = 0;
    if (key1Held) {
      keys |= 8192;
    }
    if (key3Held) {
      keys |= 16384;
    }
    if (gameView.lastKeyReleased == Canvas.KEY_NUM1) {
      key1Held = false;
    } else if (gameView.lastKeyReleased == Canvas.KEY_NUM3) {
      key3Held = false;
    }
    gameView.lastKeyReleased = 0;
    keysPressed = keys & ~keysBefore;
    keysHeld = keys;
    keysBefore = keys;
    now = tickCount;
  }

  /** Forgets the keys, so a key still down from the last scene is not a new press. */
  public static void clearInput() {
    gameView.softLeftHeld = gameView.softRightHeld = false;
    gameView.lastKeyPressed = gameView.lastKeyReleased = 0;
    key1Held = key3Held = false;
    keysPressed = keysHeld = 0;
    keysBefore = gameView.getKeyStates();
  }

  /** True in the update in which one of the keys went down. */
  public static boolean isPressed(int mask) {
    return (keysPressed & mask) != 0;
  }

  /** True while one of the keys is down. */
  public static boolean keyHeld(int mask) {
    return (keysHeld & mask) != 0;
  }

  // ---------------------------------------------------------------- string tables and images

  public static StringBuffer[] iconText, optionStrings, helpTexts, stageNames;
  public static StringBuffer aboutText;

  /**
   * Reads table number {@code table} of /{base}_{language}.str for the current language. The file
   * holds a short table count, then for each table a short entry count and the entries as UTF.
   */
  public static StringBuffer[] loadStrings(String base, int table) {
    StringBuffer[] entries = new StringBuffer[0];
    try {
      if (base.charAt(0) != '/') {
        base = "/" + base;
      }
      DataInputStream in = new DataInputStream(app.getClass().getResourceAsStream(base + "_" + languageCodes[language] + ".str"));
      int tableCount = in.readShort();
      for (int t = 1; t <= tableCount && t <= table; t++) {
        entries = new StringBuffer[in.readShort()];
        for (int i = 0; i < entries.length; i++) {
          entries[i] = new StringBuffer(in.readUTF());
        }
      }
      in.close();
    } catch (Exception e) {
    }
    return entries;
  }

  /** The whole table as one text, one entry a line. */
  public static StringBuffer loadText(String base, int table) {
    StringBuffer[] entries = loadStrings(base, table);
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < entries.length; i++) {
      if (i > 0) {
        text.append('\n');
      }
      text.append(entries[i]);
    }
    return text;
  }

  /** Loads /{name} with every drawn pixel recoloured to rgb; paletteIndex 0 is the glyph colour. */
  public static Image loadImage(String name, int paletteIndex, int rgb) throws Exception {
    Image image = Image.createImage("/" + name);
    int w = image.getWidth();
    int h = image.getHeight();
    int[] pixels = new int[w * h];
    image.getRGB(pixels, 0, w, 0, 0, w, h);
    for (int i = 0; i < pixels.length; i++) {
      if ((pixels[i] & 0xFF000000) != 0) {
        pixels[i] = (pixels[i] & 0xFF000000) | (rgb & 0xFFFFFF);
      }
    }
    return Image.createRGBImage(pixels, w, h, true);
  }

  /** The sheet of animation archive {base}.csa{n}. */
  public static SpriteSheet loadSheet(String base, int n) throws Exception {
    return new SpriteAnimation(base + ".csa" + n, true).sheet;
  }

  // ---------------------------------------------------------------- maths, 16.16 fixed point

  public static int mulFixed(int a, int b) {
    return (int) (((long) a * b) >> 16);
  }

  public static int fixedRatio(int a, int b) {
    return (int) (((long) a << 16) / b);
  }

  public static int fixedSqrt(int v) {
    if (v <= 0) {
      return 0;
    }
    long n = ((long) v) << 16;
    long root = (long) Math.sqrt((double) n);
    while (root * root > n) {
      root--;
    }
    while ((root + 1) * (root + 1) <= n) {
      root++;
    }
    return (int) root;
  }

  /** A whole number from 0 to n - 1; 0 when n is not positive. */
  public static int nextRandom(int n) {
    if (n <= 0) {
      return 0;
    }
    return (random.nextInt() & 0x7FFFFFFF) % n;
  }

  // ---------------------------------------------------------------- drawing

  public static BitmapFont plainFont, blackFont, hintFont, textFont, shadowFont;
  public static SpriteSheet iconSheet, menuSheet;
  public static Image splashImage, logoImage, sourceImage;
  public static int bgColor = 0x402207;

  /** Copies the w x h region at (srcX, srcY) of img to (dstX, dstY). */
  public static void drawTile(Graphics g, Image img, int srcX, int srcY, int w, int h, int dstX, int dstY, int transform) {
    if (img == null || w <= 0 || h <= 0) {
      return;
    }
    g.drawRegion(img, srcX, srcY, w, h, transform, dstX, dstY, Graphics.TOP | Graphics.LEFT);
  }

  /** One line of text, drawn over an outline of it one pixel out on each side when outlined. */
  public static void drawShadowed(Graphics g, StringBuffer text, int x, int y, int anchor, BitmapFont font, BitmapFont outline, boolean outlined) {
    if (outlined) {
      outline.drawText(g, text, x + 1, y, anchor);
      outline.drawText(g, text, x - 1, y, anchor);
      outline.drawText(g, text, x, y + 1, anchor);
      outline.drawText(g, text, x, y - 1, anchor);
    }
    font.drawText(g, text, x, y, anchor);
  }

  /** A wrapped text block, outlined like drawShadowed. */
  public static void drawPanelText(Graphics g, StringBuffer text, int x, int y, BitmapFont font, BitmapFont outline, boolean outlined, int maxWidth, boolean center) {
    if (outlined) {
      outline.drawTextBlock(g, text, x + 1, y, maxWidth, 0, true, center);
      outline.drawTextBlock(g, text, x - 1, y, maxWidth, 0, true, center);
      outline.drawTextBlock(g, text, x, y + 1, maxWidth, 0, true, center);
      outline.drawTextBlock(g, text, x, y - 1, maxWidth, 0, true, center);
    }
    font.drawTextBlock(g, text, x, y, maxWidth, 0, true, center);
  }

  /** The loading screen: a bar that fills to percent. */
  public static void drawLoading(Graphics g, int percent) {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(bgColor);
    g.fillRect(0, 0, screenWidth, screenHeight);
    int barWidth = screenWidth * 2 / 3;
    int x = (screenWidth - barWidth) / 2;
    int y = screenHeight / 2;
    g.setColor(0xFFFFFF);
    g.drawRect(x, y, barWidth, 6);
    g.setColor(0xFFCC00);
    g.fillRect(x + 2, y + 2, (barWidth - 3) * percent / 100, 3);
  }

  /** A bar of step-high rows from colour (r, gr, b), each row darker by (dr, dg, db). */
  public static void drawGradientBar(Graphics g, int x, int y, int w, int h, int r, int gr, int b, int dr, int dg, int db, int step) {
    for (int row = y; row < y + h; row += step) {
      g.setColor(Math.max(r, 0), Math.max(gr, 0), Math.max(b, 0));
      g.fillRect(x, row, w, step);
      r -= dr;
      gr -= dg;
      b -= db;
    }
  }

  /** Takes the loading picture in logoImage as the source of the play view's size. */
  public static void loadPalettes() {
    sourceImage = logoImage;
  }

  /** Shows the loading picture in logoImage. */
  public static void loadSprites() {
    splashImage = logoImage;
    resetSession();
  }

  /** Shows splashImage centred on the last splash slide's brown, at once. */
  public static void resetSession() {
    gameView.resetClip();
    gameView.graphics.setColor(0x402207);
    gameView.graphics.fillRect(0, 0, screenWidth, screenHeight);
    if (splashImage != null) {
      gameView.graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
    gameView.flushGraphics();
  }

  // ---------------------------------------------------------------- operator settings (JAD)

  public static int operatorMode;
  public static boolean operatorEnabled, operatorLoaded, promptMissing;
  public static String operatorUrl, operatorMenu, operatorMessage, operatorLogo;

  // ---------------------------------------------------------------- stages

  // how many /L_i.ctm files the level index looks for, and so the most stages there can be
  public static final int tileSetCount = 64;

  public static int stageIndex, stageCount;
  // stages in each of the three groups
  public static int[] stageLimits = new int[3];
  // per stage: map file number, theme, type, title slot and number within the slot
  public static byte[] levelIds = new byte[tileSetCount], stageThemes = new byte[tileSetCount], stageTypes = new byte[tileSetCount];
  public static byte[] nameIndex = new byte[tileSetCount], suffixes = new byte[tileSetCount];
  public static byte[] stageKinds = new byte[tileSetCount], levelFlags = new byte[tileSetCount];

  // design values of the stages in src/main/resources (tools/ResGen.java): stage 2 opens with the
  // "careful" message (kind 1); stage 3 is a key stage, its exit locked until a key (flag 1)
  static {
    stageKinds[2] = 1;
    levelFlags[3] = 1;
  }

  // ---------------------------------------------------------------- shop and upgrades

  public static final int lastSlot = 10;
  public static int slotC1 = 0, slotC2 = 1, slotB1 = 2, slotB2 = 3, slotB3 = 4, slotD1 = 5, slotD2 = 6, slotA1 = 7, slotA2 = 8, slotA3 = 9, slotA4 = 10;
  public static int[] unlockCosts = {500, 1500, 800, 1600, 3000, 1000, 2500, 600, 1200, 2400, 5000};
  public static int subA, subB, subC, subD;
  public static boolean dirty, anyUnlocked;
  public static boolean groupOpenA, groupOpenB, groupOpenC, inGroupA, inGroupB;

  // ---------------------------------------------------------------- play settings

  // hints shown in stages, and which of the 15 hints have been seen
  public static boolean hintsOn = true;
  public static boolean[] hintsSeen = new boolean[15];
  // stage rules that nothing in this version sets: screen mode, fall speed, fall damage
  public static int mode, difficulty, moveMode;
  public static long keyState;

  // ---------------------------------------------------------------- saved progress

  public static int points, playTime;
  public static byte completion;
  public static boolean[] unlocked = new boolean[lastSlot + 1];
  public static boolean[] cleared = new boolean[tileSetCount];
  public static int[] bestScores = new int[tileSetCount], scoreTotals = new int[tileSetCount];
  public static short[] bestTimes = new short[tileSetCount], levelCaps = new short[tileSetCount];
  public static byte[] progress = new byte[tileSetCount];
  public static boolean[] keyAUnlocked = new boolean[tileSetCount], keyBUnlocked = new boolean[tileSetCount], keyCUnlocked = new boolean[tileSetCount];

  private static final String recordName = "save";

  /** Sets every saved value back to its start. */
  public static void clearProgress() {
    points = 0;
    playTime = 0;
    completion = 0;
    anyUnlocked = groupOpenA = groupOpenB = groupOpenC = false;
    for (int i = 0; i < unlocked.length; i++) {
      unlocked[i] = false;
    }
    for (int i = 0; i < tileSetCount; i++) {
      cleared[i] = keyAUnlocked[i] = keyBUnlocked[i] = keyCUnlocked[i] = false;
      bestScores[i] = scoreTotals[i] = 0;
      bestTimes[i] = levelCaps[i] = 0;
      progress[i] = 0;
    }
  }

  /** Reads the saved progress: without a record the start values stay, and a short record gives what it holds. */
  public static void readProgress() {
    clearProgress();
    try {
      RecordStore store = RecordStore.openRecordStore(recordName, true);
      try {
        if (store.getNumRecords() > 0) {
          DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
          points = in.readInt();
          playTime = in.readInt();
          completion = in.readByte();
          for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = in.readBoolean();
            anyUnlocked |= unlocked[i];
          }
          for (int i = 0; i < tileSetCount; i++) {
            cleared[i] = in.readBoolean();
            bestScores[i] = in.readInt();
            bestTimes[i] = in.readShort();
            scoreTotals[i] = in.readInt();
            levelCaps[i] = in.readShort();
            progress[i] = in.readByte();
            keyAUnlocked[i] = in.readBoolean();
            keyBUnlocked[i] = in.readBoolean();
            keyCUnlocked[i] = in.readBoolean();
          }
        }
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Brings the menu's values up to date with the progress (open groups, the group last played),
   * then writes the progress to the record store.
   */
  public static void saveData() {
    groupOpenA |= cleared[stageLimits[0]];
    groupOpenB |= cleared[stageLimits[0] + stageLimits[1]];
    inGroupA = stageIndex >= stageLimits[0] && stageIndex < stageLimits[0] + stageLimits[1];
    inGroupB = stageIndex >= stageLimits[0] + stageLimits[1] && stageIndex < stageCount;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(points);
      out.writeInt(playTime);
      out.writeByte(completion);
      for (int i = 0; i < unlocked.length; i++) {
        out.writeBoolean(unlocked[i]);
      }
      for (int i = 0; i < tileSetCount; i++) {
        out.writeBoolean(cleared[i]);
        out.writeInt(bestScores[i]);
        out.writeShort(bestTimes[i]);
        out.writeInt(scoreTotals[i]);
        out.writeShort(levelCaps[i]);
        out.writeByte(progress[i]);
        out.writeBoolean(keyAUnlocked[i]);
        out.writeBoolean(keyBUnlocked[i]);
        out.writeBoolean(keyCUnlocked[i]);
      }
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore(recordName, true);
      try {
        if (store.getNumRecords() > 0) {
          store.setRecord(1, data, 0, data.length);
        } else {
          store.addRecord(data, 0, data.length);
        }
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }
}

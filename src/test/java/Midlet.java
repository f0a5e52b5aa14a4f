import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/**
 * Runs the MIDlet in this JVM through MicroEmulator's Headless launcher, as the phone would, and
 * presses its keys through the platform, which hands them to GameView.keyPressed/keyReleased.
 * Each test class runs in a JVM of its own (see pom.xml), so each starts the MIDlet once.
 */
public final class Midlet {
  // MicroEmulator's key codes
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  public interface Condition {
    boolean holds() throws Exception;
  }

  /** Starts MID and waits for the menu's language screen, past the four splash slides. */
  public static MenuCanvas startToLanguageScreen() throws Exception {
    return start("memory");
  }

  /**
   * Starts MID (again, after an earlier start has ended) with the record store kept in memory or,
   * with "file", in files under user.home; waits for the language screen of the new menu.
   */
  public static MenuCanvas start(final String rms, final String... more) throws Exception {
    final Object before = AppHost.activeScene;
    Thread launcher = new Thread() {
      public void run() {
        java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList("--rms", rms, "--appclassloader", "system"));
        args.addAll(java.util.Arrays.asList(more)); // e.g. "--propertiesjad", FILE: an application descriptor
        args.add("MID");
        org.microemu.app.Headless.main(args.toArray(new String[0]));
      }
    };
    launcher.setDaemon(true);
    launcher.start();
    waitFor("the language screen", 30000, new Condition() {
      public boolean holds() {
        return AppHost.activeScene != before && AppHost.activeScene instanceof MenuCanvas && ((MenuCanvas) AppHost.activeScene).screenState == 2;
      }
    });
    // the screen change skips its first update, as a player's first key comes later
    ticks(5);
    return (MenuCanvas) AppHost.activeScene;
  }

  /** From the language screen: the language under the cursor, then sound on or off, to the main menu. */
  public static void toMainMenu(final MenuCanvas menu, boolean soundOn) throws Exception {
    press(SOFT_LEFT);
    waitFor("the sound prompt", 5000, () -> menu.screenState == 40);
    ticks(3);
    press(soundOn ? SOFT_LEFT : SOFT_RIGHT);
    waitFor("the main menu", 5000, () -> menu.screenState == 0);
    ticks(3);
  }

  public static void waitFor(String what, long millis, Condition condition) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  /** Waits for the given number of game updates, or for the loop to end. */
  public static void ticks(int count) throws Exception {
    final long until = AppHost.tickCount + count;
    waitFor(count + " ticks", 10000 + count * 100L, new Condition() {
      public boolean holds() {
        return AppHost.tickCount >= until || !GameLoop.isRunning(AppHost.gameLoop);
      }
    });
  }

  /** Presses and releases a key, each held for a few updates. */
  public static void press(int keyCode) throws Exception {
    keyDown(keyCode);
    ticks(3);
    keyUp(keyCode);
    ticks(3);
  }

  /** Moves the menu's cursor down (wrapping) to the given row and presses Fire on it. */
  public static void choose(MenuCanvas menu, int row) throws Exception {
    for (int i = 0; ((Integer) field(menu, "cursor")).intValue() != row; i++) {
      if (i > 12) {
        throw new AssertionError("no row " + row + " on screen " + menu.screenState);
      }
      press(DOWN);
    }
    press(FIRE);
  }

  /**
   * From the main menu: Play, Levels, the stage's group and the stage, opened first (every stage
   * starts with a story page, which Fire passes); returns the scene once the stage plays.
   */
  public static PlayScene startStage(int stage) throws Exception {
    MenuCanvas menu = (MenuCanvas) AppHost.activeScene;
    AppHost.cleared[stage] = AppHost.groupOpenA = AppHost.groupOpenB = true;
    choose(menu, 0);
    choose(menu, 0);
    choose(menu, stage < AppHost.stageLimits[0] ? 0 : stage < AppHost.stageLimits[0] + AppHost.stageLimits[1] ? 1 : 2);
    while (((Integer) field(menu, "cursor")).intValue() != stage) {
      press(RIGHT);
    }
    press(FIRE);
    waitFor("the story page", 10000, () -> AppHost.activeScene instanceof PlayScene);
    final PlayScene play = (PlayScene) AppHost.activeScene;
    press(FIRE);
    waitFor("the stage", 10000, () -> !((Boolean) field(play, "demoMode")).booleanValue());
    return play;
  }

  /** Leaves a stage through the pause menu: the right soft key, Up to Quit, Fire, and Select to confirm. */
  public static void quitStage() throws Exception {
    press(SOFT_RIGHT);
    press(UP);
    press(FIRE);
    press(SOFT_LEFT);
    waitFor("the main menu", 10000, () -> AppHost.activeScene instanceof MenuCanvas && ((MenuCanvas) AppHost.activeScene).screenState == 0);
    ticks(5);
  }

  /** Puts the player standing on the tile below (tileX, row) and waits while the camera follows. */
  public static void placePlayer(final PlayScene play, int tileX, int row) throws Exception {
    set(play, "playerX", (tileX * 16) << 16);
    set(play, "playerY", (row + 1) * 16 - 47);
    set(play, "velocityX", 0);
    set(play, "velocityY", 0);
    set(play, "bounceTimer", 0);
    set(play, "pendingAction", 0);
    set(play, "needsScroll", true);
    waitFor("the camera", 10000, () -> !((Boolean) field(play, "needsScroll")).booleanValue());
    ticks(3);
  }

  /** Waits for a lost life and the respawn after it, letting go of a walk into the hazard. */
  public static void waitForRespawn(final PlayScene play) throws Exception {
    waitFor("the lost life", 5000, () -> flag(play, "finished"));
    keyUp(RIGHT);
    waitFor("the respawn", 10000, () -> !flag(play, "finished"));
    // the update that clears finished goes on reloading; read the stage once it has ended
    ticks(2);
  }

  /** Holds a key down for the given number of updates, then lets it go. */
  public static void hold(int keyCode, int count) throws Exception {
    keyDown(keyCode);
    ticks(count);
    keyUp(keyCode);
  }

  /** The frame that the loop draws next, drawn into an image of the test's own. */
  private static int[] frame() throws Exception {
    Image image = Image.createImage(AppHost.width, AppHost.height);
    Graphics screen = AppHost.gameView.graphics;
    AppHost.gameView.graphics = image.getGraphics();
    ticks(3);
    AppHost.gameView.graphics = screen;
    ticks(2);
    return pixels(image);
  }

  /** An image's pixels, row by row. */
  public static int[] pixels(Image image) {
    int[] rgb = new int[image.getWidth() * image.getHeight()];
    image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    return rgb;
  }

  /**
   * Whether the last line of the text at helpTexts[entry] is drawn now: the next frame changes
   * when the text's last word is dropped.
   */
  public static boolean lastLineDrawn(int entry) throws Exception {
    StringBuffer text = AppHost.helpTexts[entry];
    int[] whole = frame();
    AppHost.helpTexts[entry] = new StringBuffer(text.substring(0, text.toString().lastIndexOf(' ')));
    int[] shorter = frame();
    AppHost.helpTexts[entry] = text;
    return !Arrays.equals(whole, shorter);
  }

  /** The display of this MIDlet, which after an earlier start may not be the bridge's current one. */
  private static DisplayAccess display() {
    MIDletContext context = MIDletBridge.getMIDletContext(AppHost.app);
    return context == null ? null : context.getMIDletAccess().getDisplayAccess();
  }

  public static void keyDown(int keyCode) {
    display().keyPressed(keyCode);
  }

  /** Lets go of a key; after a key that ended the MIDlet there is no display left to tell. */
  public static void keyUp(int keyCode) {
    DisplayAccess display = display();
    if (display != null) {
      display.keyReleased(keyCode);
    }
  }

  public static Object field(Object owner, String name) throws Exception {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  /** A number field (byte, short, int, long) as an int. */
  public static int num(Object owner, String name) throws Exception {
    return ((Number) field(owner, name)).intValue();
  }

  public static boolean flag(Object owner, String name) throws Exception {
    return ((Boolean) field(owner, name)).booleanValue();
  }

  /** Sets a field, a number given as an int, to set up a case; read it back with field. */
  public static void set(Object owner, String name, Object value) throws Exception {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    Class<?> type = f.getType();
    f.set(owner, type == short.class ? (Object) Short.valueOf(((Integer) value).shortValue())
        : type == byte.class ? (Object) Byte.valueOf(((Integer) value).byteValue())
        : type == long.class ? (Object) Long.valueOf(((Integer) value).longValue()) : value);
  }
}

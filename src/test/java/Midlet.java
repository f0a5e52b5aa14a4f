import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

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
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(keyCode);
    ticks(3);
    display.keyReleased(keyCode);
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

  public static Object field(Object owner, String name) throws Exception {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }
}

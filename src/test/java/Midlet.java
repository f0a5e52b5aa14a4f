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
    Thread launcher = new Thread() {
      public void run() {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MID"});
      }
    };
    launcher.setDaemon(true);
    launcher.start();
    waitFor("the language screen", 30000, new Condition() {
      public boolean holds() {
        return AppHost.activeScene instanceof MenuCanvas && ((MenuCanvas) AppHost.activeScene).screenState == 2;
      }
    });
    // the screen change skips its first update, as a player's first key comes later
    ticks(5);
    return (MenuCanvas) AppHost.activeScene;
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

  /** Waits for the given number of game updates. */
  public static void ticks(int count) throws Exception {
    final long until = AppHost.tickCount + count;
    waitFor(count + " ticks", 10000 + count * 100L, new Condition() {
      public boolean holds() {
        return AppHost.tickCount >= until;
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

  public static Object field(Object owner, String name) throws Exception {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }
}

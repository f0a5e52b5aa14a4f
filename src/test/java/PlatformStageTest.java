import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Stage 2 ("Caves 1", stage kind 1): the crate, the patrol platform, the falling platform over a
 * pit that leaves the map, the switches with the lift and the gate they hold, and the shooter.
 * Each method goes on from where the one before stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformStageTest {
  private static PlayScene play;

  private static int x() throws Exception {
    return Midlet.num(play, "playerX") >> 16;
  }

  private static int y() throws Exception {
    return Midlet.num(play, "playerY");
  }

  private static short[] row(String table, int type) throws Exception {
    for (short[] r : (short[][]) Midlet.field(play, table)) {
      if (r[0] == type) {
        return r;
      }
    }
    throw new AssertionError("no " + type + " in " + table);
  }

  /** The stage opens with the "careful" message of its kind; then Right held against the crate pushes it along, 2 px a frame. */
  @Test
  public void a_pushCrate() throws Exception {
    Midlet.toMainMenu(Midlet.startToLanguageScreen(), false);
    play = Midlet.startStage(2);
    Midlet.ticks(3);
    assertEquals(12, Midlet.num(play, "helpPage"));
    Midlet.press(Midlet.SOFT_LEFT);
    assertFalse(Midlet.flag(play, "menuOpen"));

    short[] crate = row("blocks2", 120);
    assertEquals(96, crate[3]);
    Midlet.hold(Midlet.RIGHT, 40);
    assertTrue("pushed while held", crate[3] > 96 + 40);
    assertEquals("2 px a frame", 0, (crate[3] - 96) % 2);
    assertEquals("the player at the crate", crate[3], x() + 19, 2);
  }

  /** A jump onto the patrol platform: the player stands on it and is carried along. */
  @Test
  public void b_ridePatrolPlatform() throws Exception {
    final short[] platform = row("blocks", 44);
    Midlet.placePlayer(play, 16, 26);
    Midlet.waitFor("the platform at its left end", 10000, () -> platform[3] < 300 && platform[5] == 1);
    Midlet.keyDown(Midlet.RIGHT);
    Midlet.press(Midlet.UP);
    Midlet.keyUp(Midlet.RIGHT);
    Midlet.waitFor("the landing on the platform", 5000, () -> Math.abs(y() + 47 - platform[4]) <= 1);
    Midlet.waitFor("a stop on it", 5000, () -> Midlet.num(play, "velocityX") == 0);
    int offset = x() - platform[3];
    Midlet.ticks(20);
    assertEquals("carried", offset, x() - platform[3], 1);
    assertEquals("on it", platform[4], y() + 47, 1);
  }

  /** The falling platform drops a while after the player lands on it; falling off the bottom of the map costs a life. */
  @Test
  public void c_fallingPlatformAndLeavingMap() throws Exception {
    final short[] platform = row("blocks", 46);
    Midlet.set(play, "playerX", (platform[3] + 10) << 16);
    Midlet.set(play, "playerY", platform[4] - 47 - 4);
    Midlet.set(play, "velocityY", 0);
    Midlet.waitFor("the drop", 5000, () -> platform[4] > 25 * 16 + 8);
    Midlet.waitForRespawn(play);
  }

  /**
   * Switch S releases the lift it holds; switch T opens the gate, which until then blocks the way
   * to the exit and holds up a player who falls onto it.
   */
  @Test
  public void d_switchesReleaseLiftAndOpenGate() throws Exception {
    final short[] lift = row("blocks", 104);
    Midlet.placePlayer(play, 36, 26);
    Midlet.hold(Midlet.RIGHT, 8);
    boolean[] flags = (boolean[]) Midlet.field(play, "itemFlags");
    assertTrue(flags[0]);
    assertEquals("the switch's hint", 9, Midlet.num(play, "helpPage"));
    Midlet.press(Midlet.SOFT_LEFT);
    final int bottom = lift[4];
    Midlet.waitFor("the lift going up", 5000, () -> lift[4] < bottom - 16);

    final short[] gate = row("blocks2", 112);
    Midlet.placePlayer(play, 53, 26);
    Midlet.hold(Midlet.RIGHT, 20);
    assertTrue("blocked by the gate", x() + 19 <= gate[3] + 2);
    Midlet.set(play, "playerX", (gate[3] + 4) << 16);
    Midlet.set(play, "playerY", gate[4] - 47 - 30);
    Midlet.ticks(20);
    assertEquals("stands on the gate", gate[4], y() + 47);
    Midlet.placePlayer(play, 47, 17);
    Midlet.hold(Midlet.RIGHT, 6);
    assertTrue(flags[8]);
    Midlet.waitFor("the gate open", 5000, () -> gate[6] <= 5);
    Midlet.placePlayer(play, 53, 26);
    Midlet.keyDown(Midlet.RIGHT);
    Midlet.waitFor("the exit", 5000, () -> Midlet.flag(play, "exitReached"));
    Midlet.keyUp(Midlet.RIGHT);
  }
}

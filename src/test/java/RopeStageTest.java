import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Stage 1 ("Jungle Gate"): the thrown rope on a hook, the hanging rope and the swing rope, rope
 * hits on a breakable and an enemy, and the falls into its two pits. Each method goes on from
 * where the one before stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RopeStageTest {
  private static PlayScene play;

  private static int x() throws Exception {
    return Midlet.num(play, "playerX") >> 16;
  }

  private static short[] enemy(int type) throws Exception {
    for (short[] e : (short[][]) Midlet.field(play, "enemies")) {
      if (e[0] == type) {
        return e;
      }
    }
    return null;
  }

  /** Fire throws the rope, which catches on the hook over the pit; Left/Right swing on it and Fire lets go. */
  @Test
  public void b_thrownRopeHooksAndSwings() throws Exception {
    Midlet.placePlayer(play, 19, 11);
    Midlet.press(Midlet.RIGHT);
    Midlet.press(Midlet.FIRE);
    Midlet.waitFor("the rope on the hook", 5000, () -> Midlet.num(play, "animStep") == 3);
    int hanging = x();
    Midlet.hold(Midlet.RIGHT, 15);
    assertNotEquals("swinging", hanging, x());
    Midlet.press(Midlet.FIRE);
    assertEquals("let go", 0, Midlet.num(play, "animStep"));
    assertFalse(Midlet.flag(play, "heavy"));
  }

  /** A fall down the deep pit costs a life; one down the shallow pit costs a heart. */
  @Test
  public void c_longFalls() throws Exception {
    Midlet.waitFor("the respawn", 10000, () -> !Midlet.flag(play, "finished") && Midlet.num(play, "animStep") == 0);
    Midlet.placePlayer(play, 23, 11);
    Midlet.waitForRespawn(play);
    assertEquals(3, Midlet.num(play, "shield"));
    Midlet.set(play, "cooldown", 0);
    Midlet.placePlayer(play, 38, 15);
    Midlet.waitFor("the landing", 5000, () -> Midlet.num(play, "playerY") == 34 * 16 - 47 && Midlet.num(play, "velocityY") == 0);
    Midlet.ticks(3);
    assertEquals(2, Midlet.num(play, "shield"));
    assertFalse(Midlet.flag(play, "finished"));
  }

  /**
   * Jumping at the hanging rope grabs it; Up and Down climb, Fire lets go. Walking into the swing
   * rope rides it down; walking into the hanging rope that reaches the ground grabs it.
   */
  @Test
  public void d_hangingAndSwingRopes() throws Exception {
    Midlet.placePlayer(play, 33, 15);
    Midlet.keyDown(Midlet.RIGHT);
    Midlet.press(Midlet.UP);
    Midlet.waitFor("the grip on the rope", 5000, () -> Midlet.num(play, "animStep") == 2);
    Midlet.keyUp(Midlet.RIGHT);
    int at = Midlet.num(play, "heroTime");
    Midlet.hold(Midlet.UP, 5);
    assertTrue("climbed up", Midlet.num(play, "heroTime") < at);
    at = Midlet.num(play, "heroTime");
    Midlet.hold(Midlet.DOWN, 5);
    assertTrue("climbed down", Midlet.num(play, "heroTime") > at);
    Midlet.press(Midlet.FIRE);
    assertEquals(0, Midlet.num(play, "animStep"));

    Midlet.placePlayer(play, 40, 15);
    Midlet.keyDown(Midlet.RIGHT);
    Midlet.waitFor("the swing rope", 5000, () -> Midlet.num(play, "animStep") == 2);
    Midlet.keyUp(Midlet.RIGHT);
    Midlet.waitFor("the end of the swing rope", 10000, () -> Midlet.num(play, "animStep") == 0);
    assertTrue("carried right", x() > 50 * 16);

    Midlet.placePlayer(play, 48, 21);
    Midlet.keyDown(Midlet.RIGHT);
    Midlet.waitFor("walked into the hanging rope", 5000, () -> Midlet.num(play, "animStep") == 2);
    Midlet.keyUp(Midlet.RIGHT);
  }

  /** A rope hit breaks the breakable, which drops its coins, and removes an enemy. */
  @Test
  public void a_ropeHitsBreakableAndEnemy() throws Exception {
    Midlet.toMainMenu(Midlet.startToLanguageScreen(), false);
    play = Midlet.startStage(1);
    Midlet.placePlayer(play, 27, 15);
    assertTrue(enemy(15) != null);
    Midlet.press(Midlet.RIGHT);
    Midlet.press(Midlet.FIRE);
    Midlet.waitFor("the break", 5000, () -> enemy(15) == null);
    int coins = 0;
    for (short[] item : (short[][]) Midlet.field(play, "hudData")) {
      if ((item[0] == 1 || item[0] == 2) && item[5] == 1) {
        coins++;
      }
    }
    assertEquals("coins thrown out", 6, coins);

    Midlet.placePlayer(play, 13, 11);
    Midlet.press(Midlet.RIGHT);
    final short[] flyer = enemy(2);
    Midlet.waitFor("the flyer low", 10000, () -> flyer[4] > 150);
    Midlet.press(Midlet.FIRE);
    Midlet.waitFor("the hit", 5000, () -> flyer[5] <= -100 || flyer[0] == 0);
  }
}

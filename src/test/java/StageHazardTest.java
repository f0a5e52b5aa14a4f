import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Enemies and hazards on stage 0 and the rules of hearts and lives: contact with the walker,
 * stomping it, the spikes, the respawn point, the shield pickup, the last heart and the timer.
 * Each method goes on from where the one before stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageHazardTest {
  private static PlayScene play;

  private static short[] walker() throws Exception {
    for (short[] e : (short[][]) Midlet.field(play, "enemies")) {
      if (e[0] == 5) {
        return e;
      }
    }
    throw new AssertionError("no walker");
  }


  /** Walking into the walker costs a heart, knocks the player back away from it and gives a short cooldown. */
  @Test
  public void a_contactCostsHeartWithKnockBack() throws Exception {
    Midlet.toMainMenu(Midlet.startToLanguageScreen(), false);
    play = Midlet.startStage(0);
    Midlet.press(Midlet.SOFT_LEFT);
    Midlet.placePlayer(play, 26, 26);
    Midlet.waitFor("the hit", 5000, () -> Midlet.num(play, "shield") == 2);
    short[] walker = walker();
    int away = (Midlet.num(play, "playerX") >> 16) < walker[3] ? -1 : 1;
    assertEquals(away * 7.0, Midlet.num(play, "velocityX") / 65536.0, 1.0);
    assertTrue(Midlet.num(play, "velocityY") > 0);
    assertTrue(Midlet.num(play, "cooldown") > 20);
    assertFalse(Midlet.flag(play, "finished"));
  }

  /** Landing on the walker from above (here: from the drop-through floor over it) removes it: its health drops to the dying states. */
  @Test
  public void c_stompRemovesEnemy() throws Exception {
    Midlet.waitFor("the cooldown", 5000, () -> Midlet.num(play, "cooldown") == 0);
    final short[] walker = walker();
    Midlet.waitFor("the walker in the middle of its way", 10000, () -> walker[3] > 26 * 16 && walker[3] < 29 * 16);
    int hearts = Midlet.num(play, "shield");
    Midlet.set(play, "playerX", (walker[3] + (walker[6] == 0 ? 8 : -4)) << 16);
    Midlet.set(play, "playerY", walker[4] - 53 - 47 - 10);
    Midlet.waitFor("the stomp", 5000, () -> walker[5] <= -100);
    assertEquals("a stomp costs nothing", hearts, Midlet.num(play, "shield"));
  }

  /** Spikes cost a life at once; the player comes back at the respawn point last walked over, hearts full, 1000 stage points less. */
  @Test
  public void d_spikesCostLifeAndRespawnAtLastPoint() throws Exception {
    Midlet.placePlayer(play, 21, 26);
    Midlet.hold(Midlet.RIGHT, 5);
    assertEquals("the respawn point is recorded", 22, Midlet.num(play, "respawnColumn"));
    Midlet.set(play, "pendingScore", 1500);
    Midlet.placePlayer(play, 17, 26);
    Midlet.keyDown(Midlet.RIGHT);
    Midlet.waitForRespawn(play);
    assertEquals(22 * 16 - 8, Midlet.num(play, "playerX") >> 16);
    assertEquals(3, Midlet.num(play, "shield"));
    assertEquals(500, Midlet.num(play, "pendingScore"));
  }

  /** The shield pickup adds a heart; a hit on the last heart costs a life, and the retry refills the hearts. */
  @Test
  public void b_shieldAddsHeartAndLastHeartCostsLife() throws Exception {
    Midlet.set(play, "shield", 1);
    Midlet.placePlayer(play, 12, 26);
    Midlet.hold(Midlet.RIGHT, 8);
    assertEquals(2, Midlet.num(play, "shield"));
    Midlet.set(play, "shield", 1);
    Midlet.set(play, "cooldown", 0);
    Midlet.placePlayer(play, walker()[1], 26);
    Midlet.waitForRespawn(play);
    assertEquals(3, Midlet.num(play, "shield"));
  }

  /** When the timer runs out a life is lost and the stage starts again with a full timer. */
  @Test
  public void e_timeoutRestartsStage() throws Exception {
    Midlet.set(play, "elapsedTicks", 5);
    Midlet.waitForRespawn(play);
    assertTrue(Midlet.num(play, "elapsedTicks") > 13000);
    assertEquals("back at the start", 32, Midlet.num(play, "playerX") >> 16);
    assertEquals(0, Midlet.num(play, "pendingScore"));
  }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Stage 3 ("Cave Gate", a key stage): coins, the exit locked until a key, key A laying in the patch
 * that opens its wall, the shield, the hint marker and key B. Each method goes on from where the
 * one before stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KeyStageTest {
  private static PlayScene play;

  private static int score() throws Exception {
    return Midlet.num(play, "pendingScore");
  }

  /** Coins add 10 points each and count toward the total; the locked exit shows its message once and lets the player pass. */
  @Test
  public void a_coinsAndLockedExit() throws Exception {
    Midlet.toMainMenu(Midlet.startToLanguageScreen(), false);
    play = Midlet.startStage(3);
    assertTrue("a key stage: the exit is locked and the HUD shows the medals", Midlet.flag(play, "exitLocked"));
    assertEquals("2 coins of 10, 2 of 100", 4, Midlet.num(play, "coinTotal"));

    Midlet.keyDown(Midlet.RIGHT);
    Midlet.waitFor("the locked exit", 5000, () -> Midlet.flag(play, "menuOpen"));
    Midlet.keyUp(Midlet.RIGHT);
    assertEquals(20, score());
    assertEquals(2, Midlet.num(play, "coinCount"));
    assertEquals("the locked-exit message", 13, Midlet.num(play, "helpPage"));
    assertFalse(Midlet.flag(play, "exitReached"));
    Midlet.press(Midlet.SOFT_LEFT);
    Midlet.hold(Midlet.RIGHT, 10);
    assertFalse("the message shows once", Midlet.flag(play, "menuOpen"));
    assertTrue((Midlet.num(play, "playerX") >> 16) > 11 * 16);
  }

  /** Key A adds 1000 and lays its patch in at the anchor: the wall it stands for is gone; a message follows the pause. */
  @Test
  public void b_keyOpensItsGate() throws Exception {
    assertEquals(2, AppHost.tileMap.tiles[1][24][52]);
    Midlet.placePlayer(play, 24, 26);
    Midlet.keyDown(Midlet.RIGHT);
    Midlet.waitFor("key A", 5000, () -> Midlet.flag(play, "hasKeyA"));
    Midlet.keyUp(Midlet.RIGHT);
    Midlet.ticks(1); // the update that took the key goes on laying in the patch
    assertEquals(1020, score());
    assertTrue("the pause while the gate opens", Midlet.num(play, "checkpointTimer") > 0);
    for (int row = 23; row <= 26; row++) {
      assertEquals(0, AppHost.tileMap.tiles[1][row][52]);
    }
    Midlet.waitFor("the gate message", 5000, () -> Midlet.flag(play, "menuOpen"));
    assertEquals(15, Midlet.num(play, "helpPage"));
    Midlet.press(Midlet.SOFT_LEFT);
  }

  /** The shield pickup adds a heart; the hint marker opens its message and is used up. */
  @Test
  public void c_shieldAndHintMarker() throws Exception {
    Midlet.set(play, "shield", 2);
    Midlet.placePlayer(play, 28, 26);
    Midlet.keyDown(Midlet.RIGHT);
    Midlet.waitFor("the hint", 5000, () -> Midlet.flag(play, "menuOpen"));
    Midlet.keyUp(Midlet.RIGHT);
    assertEquals(3, Midlet.num(play, "shield"));
    assertEquals(1, Midlet.num(play, "helpPage"));
    assertEquals(0, AppHost.tileMap.getTile(3, 34, 26));
    Midlet.press(Midlet.SOFT_LEFT);
  }

  /** Key B adds 2000 but lays in no patch, as the stage's anchor belongs to key A; with a key the exit ends the stage. */
  @Test
  public void d_otherKeyAndOpenExit() throws Exception {
    Midlet.placePlayer(play, 54, 26);
    Midlet.keyDown(Midlet.RIGHT);
    Midlet.waitFor("key B", 5000, () -> Midlet.flag(play, "hasKeyB"));
    Midlet.keyUp(Midlet.RIGHT);
    assertEquals(3020, score());
    assertEquals(0, Midlet.num(play, "checkpointTimer"));

    Midlet.placePlayer(play, 12, 26);
    Midlet.keyDown(Midlet.LEFT);
    Midlet.waitFor("the exit", 5000, () -> Midlet.flag(play, "exitReached"));
    Midlet.keyUp(Midlet.LEFT);
  }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Finishing a stage: the exit and the result panel with its tally, the records kept when a stage is
 * played again, and the goal object with the all-coins bonus. Each method goes on from where the
 * one before stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FinishTest {
  private static PlayScene play;

  private static int phase() throws Exception {
    return Midlet.num(play, "fallPhase");
  }

  /** Plays stage 0 to its exit with the given stage points and time used; Fire skips the count, Select goes on. */
  private static void finishStage0(int stagePoints, int ticksLeft) throws Exception {
    play = Midlet.startStage(0);
    Midlet.press(Midlet.SOFT_LEFT);
    Midlet.hold(Midlet.RIGHT, 12);
    Midlet.set(play, "pendingScore", stagePoints);
    Midlet.set(play, "elapsedTicks", ticksLeft);
    Midlet.placePlayer(play, 46, 26);
    Midlet.keyDown(Midlet.RIGHT);
    Midlet.waitFor("the exit", 5000, () -> Midlet.flag(play, "exitReached"));
    Midlet.keyUp(Midlet.RIGHT);
  }

  /**
   * The exit opens the result panel: coins n of the stage's total, no all-coins bonus, the stage
   * points counted into the score 100 at a time until Fire adds the rest; Select records the stage
   * and goes on to the next stage's story page.
   */
  @Test
  public void a_exitTallyAndNext() throws Exception {
    Midlet.toMainMenu(Midlet.startToLanguageScreen(), false);
    finishStage0(1000, 13200 - 33 * 20);
    final int before = AppHost.points;
    assertEquals(11, Midlet.num(play, "coinTotal"));
    assertTrue(Midlet.num(play, "coinCount") < 11);
    Midlet.waitFor("the count", 5000, () -> phase() == 1 && AppHost.points > before);
    assertFalse("not all coins: no bonus", Midlet.flag(play, "justLanded"));
    int counted = AppHost.points - before;
    assertTrue("100 a tick", counted > 0 && counted < 1000 && counted % 100 == 0);
    Midlet.press(Midlet.FIRE);
    assertEquals(2, phase());
    assertEquals(before + 1000, AppHost.points);

    Midlet.press(Midlet.SOFT_LEFT);
    Midlet.waitFor("the story page", 5000, () -> Midlet.flag(play, "demoMode") && !Midlet.flag(play, "exitReached"));
    assertEquals(1, AppHost.stageIndex);
    assertTrue("the next stage is open", AppHost.cleared[1]);
    assertEquals(1000, AppHost.bestScores[0]);
    assertEquals(20, AppHost.bestTimes[0]);
    assertEquals(11, AppHost.levelCaps[0]);
  }

  /**
   * Stage 1 after its story page draws with its theme's tiles, though stage 0 had the same theme;
   * played again with fewer points and more time, stage 0 keeps its best score and time, and its
   * coin share is the best one too.
   */
  @Test
  public void b_recordsKeptBest() throws Exception {
    int bestScore = AppHost.bestScores[0];
    int bestShare = AppHost.progress[0];
    Midlet.press(Midlet.FIRE);
    Midlet.waitFor("stage 1", 5000, () -> !Midlet.flag(play, "demoMode"));
    assertEquals(AppHost.stageThemes[0], AppHost.stageThemes[1]);
    Image tiles = ((Image[]) Midlet.field(play, "frameImages"))[0];
    assertArrayEquals(Midlet.pixels(Image.createImage("/" + (AppHost.stageThemes[1] + 1) + ".png")), Midlet.pixels(tiles));
    Midlet.quitStage();
    finishStage0(500, 13200 - 33 * 40);
    Midlet.waitFor("the count", 5000, () -> phase() == 1);
    Midlet.press(Midlet.FIRE);
    Midlet.press(Midlet.SOFT_LEFT);
    Midlet.waitFor("the story page", 5000, () -> !Midlet.flag(play, "exitReached"));
    assertEquals(bestScore, AppHost.bestScores[0]);
    assertEquals(20, AppHost.bestTimes[0]);
    assertTrue(AppHost.progress[0] >= bestShare);
  }

  /**
   * Stage 4 played through: key B opens the wall, the goal object ends the stage with the goal
   * pose, and with every coin of the stage taken the all-coins bonus of 5000 is paid.
   */
  @Test
  public void c_goalAndAllCoinsBonus() throws Exception {
    Midlet.press(Midlet.FIRE);
    Midlet.waitFor("stage 1", 5000, () -> !Midlet.flag(play, "demoMode"));
    Midlet.quitStage();
    play = Midlet.startStage(4);
    Midlet.keyDown(Midlet.RIGHT);
    Midlet.waitFor("the gate message", 10000, () -> Midlet.flag(play, "menuOpen"));
    Midlet.press(Midlet.SOFT_LEFT);
    Midlet.keyDown(Midlet.RIGHT);
    Midlet.waitFor("the goal", 10000, () -> Midlet.flag(play, "bossTriggered"));
    Midlet.keyUp(Midlet.RIGHT);
    assertEquals(Midlet.num(play, "coinTotal"), Midlet.num(play, "coinCount"));
    Midlet.waitFor("the result panel", 5000, () -> Midlet.flag(play, "exitReached"));
    final int before = AppHost.points;
    Midlet.waitFor("the count", 5000, () -> phase() == 1);
    assertTrue(Midlet.flag(play, "justLanded"));
    assertEquals(before + 5000, AppHost.points, 200);
  }
}

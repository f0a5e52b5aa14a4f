import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story pages: between groups (the last stage of the jungle leads to the caves' page, which
 * scrolls, latches the new group with a press and goes on with the next), and the ending after
 * the last stage. Each method goes on from where the one before stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
  private static PlayScene play;

  private static boolean story() throws Exception {
    return Midlet.flag(play, "demoMode") && !Midlet.flag(play, "exitReached");
  }

  /** Plays the current stage's exit at (x, row), skips the count and goes on with Select. */
  private static void throughExit(int x, int row) throws Exception {
    Midlet.placePlayer(play, x, row);
    Midlet.keyDown(Midlet.RIGHT);
    Midlet.waitFor("the exit", 5000, () -> Midlet.flag(play, "exitReached"));
    Midlet.keyUp(Midlet.RIGHT);
    Midlet.waitFor("the count", 5000, () -> Midlet.num(play, "fallPhase") >= 1);
    Midlet.press(Midlet.FIRE);
    Midlet.waitFor("the prompt", 5000, () -> Midlet.num(play, "fallPhase") == 2);
    Midlet.press(Midlet.SOFT_LEFT);
    Midlet.waitFor("the story page", 5000, () -> story());
  }

  /** After the jungle's last stage: the caves' page; Down and Up scroll its text, Fire latches the group, Fire again starts stage 2. */
  @Test
  public void a_pageBetweenGroups() throws Exception {
    Midlet.toMainMenu(Midlet.startToLanguageScreen(), false);
    play = Midlet.startStage(1);
    throughExit(59, 21);
    assertEquals(AppHost.stageLimits[0], AppHost.stageIndex);
    assertEquals("the page of the caves", 1, Midlet.num(play, "storyPage"));

    Midlet.hold(Midlet.DOWN, 6);
    int scrolled = Midlet.num(play, "scrollOffset");
    assertTrue("scrolled down", scrolled > 0);
    Midlet.hold(Midlet.UP, 3);
    assertTrue("scrolled up", Midlet.num(play, "scrollOffset") < scrolled);

    Midlet.press(Midlet.FIRE);
    assertTrue("the new group is latched", Midlet.flag(play, "centerLatched"));
    assertTrue(story());
    Midlet.press(Midlet.SOFT_LEFT);
    Midlet.waitFor("stage 2", 5000, () -> !Midlet.flag(play, "demoMode"));
    assertEquals(2, AppHost.stageIndex);
    assertEquals(64, AppHost.tileMap.tileWidth);
    Midlet.waitFor("the message of stage 2", 5000, () -> Midlet.flag(play, "menuOpen"));
    Midlet.press(Midlet.SOFT_LEFT);
  }

  /** On stage 5 the chaser waits on its ledge; once key C is held it runs after the player, and catching him costs a life. */
  @Test
  public void b_chaserRunsOnceKeyCIsHeld() throws Exception {
    Midlet.quitStage();
    play = Midlet.startStage(5);
    Midlet.keyDown(Midlet.RIGHT);
    Midlet.waitFor("key C", 10000, () -> Midlet.flag(play, "hasKeyC"));
    Midlet.keyUp(Midlet.RIGHT);
    final short[] chaser = chaser();
    final int waiting = chaser[3];
    Midlet.waitFor("the gate message", 5000, () -> Midlet.flag(play, "menuOpen"));
    assertEquals("still waiting during the pause", waiting, chaser[3]);
    Midlet.press(Midlet.SOFT_LEFT);
    Midlet.waitFor("the chase", 5000, () -> chaser[3] > waiting + 48);
    Midlet.waitFor("caught", 5000, () -> Midlet.flag(play, "finished"));
  }

  /** After the last stage the ending page shows and stays: a press latches it again. */
  @Test
  public void c_endingAfterLastStage() throws Exception {
    Midlet.waitFor("the respawn", 10000, () -> !Midlet.flag(play, "finished"));
    throughExit(68, 26);
    assertEquals(AppHost.stageCount, AppHost.stageIndex);
    assertEquals("the ending", 3, Midlet.num(play, "storyPage"));
    Midlet.press(Midlet.FIRE);
    assertTrue(Midlet.flag(play, "leftLatched"));
    Midlet.press(Midlet.FIRE);
    assertTrue(story());
    assertEquals(3, Midlet.num(play, "storyPage"));
  }

  private static short[] chaser() throws Exception {
    for (short[] e : (short[][]) Midlet.field(play, "enemies")) {
      if (e[0] == 23) {
        return e;
      }
    }
    throw new AssertionError("no chaser");
  }
}

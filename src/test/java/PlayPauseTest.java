import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayPauseTest {

  /**
   * The right soft key opens the pause menu on Resume (play stops, music too); its rows wrap; the
   * music and hints rows toggle; Help turns pages with Left/Right, scrolls with Down to a page's
   * last line and goes back with the right soft key; Resume plays on; Quit asks, the right soft key
   * says no, and Select says yes: the main menu, music stopped and the stage released.
   */
  @Test
  public void pauseMenuRows() throws Exception {
    Midlet.toMainMenu(Midlet.startToLanguageScreen(), true);
    final PlayScene play = Midlet.startStage(0);
    Midlet.press(Midlet.SOFT_LEFT);
    Midlet.press(Midlet.SOFT_RIGHT);
    assertTrue(Midlet.flag(play, "menuOpen"));
    assertEquals(0, Midlet.num(play, "frameCounter"));
    assertEquals(-1, AppHost.midi.currentTrack);
    long time = Midlet.num(play, "elapsedTicks");
    Midlet.ticks(5);
    assertEquals("play stops", time, Midlet.num(play, "elapsedTicks"));
    Midlet.press(Midlet.UP);
    assertEquals("wraps to Quit", 4, Midlet.num(play, "frameCounter"));
    Midlet.press(Midlet.DOWN);
    Midlet.press(Midlet.DOWN);

    assertEquals(1, AppHost.midi.enabled);
    Midlet.press(Midlet.FIRE);
    assertEquals("music off", 0, AppHost.midi.enabled);
    Midlet.press(Midlet.DOWN);
    Midlet.press(Midlet.FIRE);
    assertFalse("hints off", AppHost.hintsOn);
    Midlet.press(Midlet.FIRE);
    assertTrue(AppHost.hintsOn);

    Midlet.press(Midlet.DOWN);
    Midlet.press(Midlet.FIRE);
    assertTrue("help", Midlet.flag(play, "helpOpen"));
    Midlet.press(Midlet.RIGHT);
    assertEquals(1, Midlet.num(play, "helpPage"));
    Midlet.press(Midlet.LEFT);
    assertEquals(0, Midlet.num(play, "helpPage"));
    Midlet.hold(Midlet.DOWN, 4);
    assertTrue("the long first page scrolls", Midlet.num(play, "scrollOffset") > 0);
    Midlet.hold(Midlet.DOWN, 40);
    assertTrue("down to its last line", Midlet.lastLineDrawn(18));
    Midlet.press(Midlet.SOFT_RIGHT);
    assertFalse(Midlet.flag(play, "helpOpen"));
    assertTrue(Midlet.flag(play, "menuOpen"));

    Midlet.press(Midlet.UP);
    Midlet.press(Midlet.UP);
    Midlet.press(Midlet.UP);
    Midlet.press(Midlet.FIRE);
    assertFalse("resumed", Midlet.flag(play, "menuOpen"));
    Midlet.ticks(3);
    assertTrue(Midlet.num(play, "elapsedTicks") < time);

    Midlet.press(Midlet.SOFT_RIGHT);
    Midlet.press(Midlet.UP);
    Midlet.press(Midlet.FIRE);
    assertTrue("quit asks", Midlet.flag(play, "confirmingQuit"));
    Midlet.press(Midlet.SOFT_RIGHT);
    assertFalse(Midlet.flag(play, "confirmingQuit"));
    assertTrue(Midlet.flag(play, "menuOpen"));
    Midlet.press(Midlet.FIRE);
    Midlet.press(Midlet.SOFT_LEFT);
    Midlet.waitFor("the main menu", 5000, () -> AppHost.activeScene instanceof MenuCanvas);
    Midlet.ticks(3);
    assertEquals(0, ((MenuCanvas) AppHost.activeScene).screenState);
    assertEquals(-1, AppHost.midi.currentTrack);
    assertNull("the stage is released", Midlet.field(play, "levelArchive"));
  }
}

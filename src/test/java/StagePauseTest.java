import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StagePauseTest {

  /**
   * In a stage with music on, hiding the game pauses the loop, opens the pause menu and stops the
   * music; shown again, the menu stays until Resume, which brings the music back.
   */
  @Test
  public void hidingOpensThePauseMenuAndStopsMusic() throws Exception {
    MenuCanvas menu = Midlet.startToLanguageScreen();
    Midlet.toMainMenu(menu, true);
    final PlayScene play = Midlet.startStage(1);
    Midlet.ticks(5);
    assertEquals(0, AppHost.midi.currentTrack);
    assertFalse(Midlet.flag(play, "menuOpen"));

    Display.getDisplay(AppHost.app).setCurrent(new Form("call"));
    Midlet.waitFor("the pause", 5000, () -> Midlet.flag(AppHost.gameLoop, "paused"));
    assertTrue(Midlet.flag(play, "menuOpen"));
    assertEquals(-1, AppHost.midi.currentTrack);

    Display.getDisplay(AppHost.app).setCurrent(AppHost.gameView);
    Midlet.waitFor("the resume", 5000, () -> !Midlet.flag(AppHost.gameLoop, "paused"));
    Midlet.ticks(5);
    assertTrue("the pause menu stays open", Midlet.flag(play, "menuOpen"));
    assertEquals(-1, AppHost.midi.currentTrack);
    Midlet.press(Midlet.SOFT_LEFT);
    assertFalse(Midlet.flag(play, "menuOpen"));
    assertEquals(0, AppHost.midi.currentTrack);
  }
}

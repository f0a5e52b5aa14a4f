import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

  private static boolean paused() throws Exception {
    return ((Boolean) Midlet.field(AppHost.gameLoop, "paused")).booleanValue();
  }

  /**
   * Hiding the canvas pauses the loop and shows the menu's pause screen with the music stopped;
   * showing it resumes the loop, and Select leaves the pause screen and restarts the music. The
   * MIDlet's own pause and start do the same.
   */
  @Test
  public void hidingPausesMenuAndSelectRestartsMusic() throws Exception {
    final MenuCanvas menu = Midlet.startToLanguageScreen();
    Midlet.toMainMenu(menu, true);
    assertEquals(0, AppHost.midi.currentTrack);

    Display.getDisplay(AppHost.app).setCurrent(new Form("call"));
    Midlet.waitFor("the pause", 5000, () -> paused());
    assertTrue(menu.pauseShown);
    assertEquals(-1, AppHost.midi.currentTrack);
    long frozen = AppHost.tickCount;
    Thread.sleep(400);
    assertEquals(frozen, AppHost.tickCount);

    Display.getDisplay(AppHost.app).setCurrent(AppHost.gameView);
    Midlet.waitFor("the resume", 5000, () -> !paused());
    Midlet.ticks(5);
    assertTrue("the pause screen stays until Select", menu.pauseShown);
    assertEquals(-1, AppHost.midi.currentTrack);
    Midlet.press(Midlet.SOFT_LEFT);
    assertFalse(menu.pauseShown);
    assertEquals(0, AppHost.midi.currentTrack);
    assertEquals(0, menu.screenState);

    MIDletBridge.getMIDletAccess().pauseApp();
    assertTrue(paused());
    assertTrue(menu.pauseShown);
    MIDletBridge.getMIDletAccess().startApp();
    assertFalse(paused());
  }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class OperatorScreenTest {

  /**
   * Operator mode 3: after the language comes the operator screen, here with the message as the
   * logo file is missing; Select goes on to the sound prompt, and the main menu has no operator
   * row. Exiting with the music on stops it and ends the MIDlet (MicroEmulator then shows its
   * launcher; the JVM lives on).
   */
  @Test
  public void operatorScreenAfterLanguage() throws Exception {
    final MenuCanvas menu = Midlet.start("memory", "--propertiesjad", OperatorTest.descriptor("Operator-Mode: 3",
        "Operator-Logo: missing.png", "Operator-Message-en: Brought to you by Example Mobile"));
    Midlet.press(Midlet.SOFT_LEFT);
    assertEquals(127, menu.screenState);
    assertNull(AppHost.logoImage);
    assertEquals("Brought to you by Example Mobile", AppHost.operatorMessage);
    Midlet.press(Midlet.SOFT_LEFT);
    assertEquals(40, menu.screenState);
    Midlet.press(Midlet.SOFT_LEFT);
    assertEquals(0, menu.screenState);
    assertEquals(4, ((int[][]) Midlet.field(menu, "menuData"))[0][1]);

    assertEquals(0, AppHost.midi.currentTrack);
    Midlet.press(Midlet.SOFT_RIGHT);
    Midlet.press(Midlet.SOFT_LEFT);
    Midlet.waitFor("the end of the MIDlet", 5000, () -> AppHost.activeScene == null);
    assertEquals(-1, AppHost.midi.currentTrack);
    assertNull(Midlet.field(AppHost.midi, "player"));
    assertFalse(GameLoop.isRunning(AppHost.gameLoop));
  }
}

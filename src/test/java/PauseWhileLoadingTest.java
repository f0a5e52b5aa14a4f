/*
 * Starts the emulator headless on a launcher thread, then hides the game canvas behind a form
 * while a splash slide is showing. It checks that the paused game loop keeps the same splash stage
 * for three seconds with no scene active. Showing the canvas again lets loading go on until the
 * menu reaches its language screen (screenState 2).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseWhileLoadingTest {

  /** Hidden during the splash slides, the game holds its slide and goes on to the menu once shown. */
  @Test
  public void pauseDuringSplashHoldsTheSlide() throws Exception {
    Thread launcher = new Thread() {
      public void run() {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MID"});
      }
    };
    // As a daemon thread, the launcher does not hold the JVM open after the test ends.
    launcher.setDaemon(true);
    launcher.start();
    Midlet.waitFor("the first slide", 10000, () -> AppHost.gameLoop != null && AppHost.splashImage != null);
    Display.getDisplay(AppHost.app).setCurrent(new Form("call"));
    Midlet.waitFor("the pause", 5000, () -> ((Boolean) Midlet.field(AppHost.gameLoop, "paused")).booleanValue());
    Object slide = Midlet.field(AppHost.gameLoop, "splashStage");
    Thread.sleep(3000);
    assertEquals(slide, Midlet.field(AppHost.gameLoop, "splashStage"));
    assertTrue(AppHost.activeScene == null);

    Display.getDisplay(AppHost.app).setCurrent(AppHost.gameView);
    Midlet.waitFor("the language screen", 30000, () -> AppHost.activeScene instanceof MenuCanvas && ((MenuCanvas) AppHost.activeScene).screenState == 2);
  }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The language and main menu lists, the exit and reset questions, help and about, and a stage
 * started from the level list; each method goes on from where the one before stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  private static MenuCanvas menu;

  private static int cursor() throws Exception {
    return ((Integer) Midlet.field(menu, "cursor")).intValue();
  }

  private static int markerY() throws Exception {
    return ((Integer) Midlet.field(menu, "markerY")).intValue();
  }

  /** Up and Down wrap in the language and main menu lists; the torch follows; Back asks to exit, Back again stays. */
  @Test
  public void a_listsWrapAndExitQuestionGoesBack() throws Exception {
    menu = Midlet.startToLanguageScreen();
    Midlet.press(Midlet.UP);
    assertEquals("Up from English wraps to Español", 4, AppHost.language);
    Midlet.press(Midlet.DOWN);
    assertEquals(0, AppHost.language);
    Midlet.toMainMenu(menu, false);
    assertEquals("no operator row without a descriptor", 4, ((int[][]) Midlet.field(menu, "menuData"))[0][1]);
    assertFalse(AppHost.operatorEnabled);

    int rowStep = AppHost.plainFont.lineHeight + 5;
    int top = markerY();
    Midlet.press(Midlet.UP);
    assertEquals("Up from Play wraps to About", 3, cursor());
    Midlet.ticks(10);
    assertEquals(top + 3 * rowStep, markerY());
    Midlet.press(Midlet.DOWN);
    assertEquals(0, cursor());

    Midlet.press(Midlet.SOFT_RIGHT);
    assertEquals(42, menu.screenState);
    Midlet.press(Midlet.SOFT_RIGHT);
    assertEquals(0, menu.screenState);
    assertTrue(GameLoop.isRunning(AppHost.gameLoop));
  }

  /** Fire and Back on the reset question return to the options and keep the progress. */
  @Test
  public void b_resetQuestionCancels() throws Exception {
    AppHost.points = 700;
    Midlet.choose(menu, 1);
    assertEquals(1, menu.screenState);
    Midlet.choose(menu, 1);
    assertEquals(41, menu.screenState);
    Midlet.press(Midlet.FIRE);
    assertEquals(1, menu.screenState);
    Midlet.choose(menu, 1);
    assertEquals(41, menu.screenState);
    Midlet.press(Midlet.SOFT_RIGHT);
    assertEquals(1, menu.screenState);
    assertEquals(700, AppHost.points);
    Midlet.press(Midlet.SOFT_RIGHT);
    assertEquals(0, menu.screenState);
  }

  /**
   * Help turns its pages 0 to 9 with Left and Right and scrolls a long page with Up and Down, down
   * to its last line.
   */
  @Test
  public void c_helpTurnsPagesAndScrolls() throws Exception {
    Midlet.choose(menu, 2);
    assertEquals(60, menu.screenState);
    Midlet.press(Midlet.LEFT);
    assertEquals(0, ((Byte) Midlet.field(menu, "scrollRow")).byteValue());
    Midlet.press(Midlet.DOWN);
    assertTrue("page 0 scrolls down", (Integer) Midlet.field(menu, "scrollOffset") > 0);
    Midlet.press(Midlet.UP);
    Midlet.press(Midlet.UP);
    assertEquals(0, Midlet.field(menu, "scrollOffset"));
    Midlet.hold(Midlet.DOWN, 30);
    assertTrue("the last line in view", Midlet.lastLineDrawn(18));
    for (int i = 0; i < 10; i++) {
      Midlet.press(Midlet.RIGHT);
    }
    assertEquals("the last page is 9", 9, ((Byte) Midlet.field(menu, "scrollRow")).byteValue());
    Midlet.press(Midlet.SOFT_RIGHT);
    assertEquals(0, menu.screenState);
    assertEquals(2, cursor());
  }

  /** About shows its text with the version. */
  @Test
  public void d_aboutShowsVersion() throws Exception {
    Midlet.choose(menu, 3);
    assertEquals(61, menu.screenState);
    assertTrue(AppHost.aboutText.toString(), AppHost.aboutText.toString().indexOf("Version 1.1.0") >= 0);
    Midlet.press(Midlet.SOFT_RIGHT);
    assertEquals(0, menu.screenState);
    assertEquals(3, cursor());
  }

  /** With nothing bought, Select on the first stage of the level list starts it. */
  @Test
  public void e_levelListStartsStage() throws Exception {
    Midlet.choose(menu, 0);
    Midlet.choose(menu, 0);
    Midlet.choose(menu, 0);
    assertEquals(33, menu.screenState);
    Midlet.press(Midlet.FIRE);
    assertTrue(AppHost.activeScene instanceof PlayScene);
    assertEquals(0, AppHost.stageIndex);
  }
}

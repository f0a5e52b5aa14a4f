import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

  /** After the splash slides the language screen lists the five languages; Down and Select load French. */
  @Test
  public void languageScreenLoadsChosenLanguage() throws Exception {
    MenuCanvas menu = Midlet.startToLanguageScreen();
    String[] names = (String[]) Midlet.field(menu, "langStrings");
    assertEquals("Français", names[1]);
    assertEquals(5, ((int[][]) Midlet.field(menu, "menuData"))[2][1]);

    Midlet.press(Midlet.DOWN);
    Midlet.press(Midlet.SOFT_LEFT);
    Midlet.waitFor("the sound prompt", 5000, () -> menu.screenState == 40);
    assertEquals(1, AppHost.language);
    assertEquals("Activer le son ?", AppHost.optionStrings[0].toString());
  }
}

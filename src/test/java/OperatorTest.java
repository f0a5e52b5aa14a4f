import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class OperatorTest {

  /** Writes an application descriptor with the given lines to a temporary file. */
  static String descriptor(String... lines) throws Exception {
    File jad = File.createTempFile("operator", ".jad");
    jad.deleteOnExit();
    FileWriter out = new FileWriter(jad);
    out.write("MIDlet-Name: MID\nMIDlet-Vendor: Test\nMIDlet-Version: 1.1.0\n");
    for (String line : lines) {
      out.write(line + "\n");
    }
    out.close();
    return jad.getPath();
  }

  /**
   * Operator mode 2: the main menu gets the operator row; Select asks the prompt, Back returns,
   * and Select on the prompt hands the URL to platformRequest while the game stays in the menu.
   */
  @Test
  public void operatorRowOpensUrlAfterPrompt() throws Exception {
    final List<String> messages = new Vector<String>();
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable throwable) {
        messages.add(text);
      }
    });
    final MenuCanvas menu = Midlet.start("memory", "--propertiesjad", descriptor("Operator-Mode: 2",
        "Operator-URL: http://example.com/games", "Operator-Menu-en: More games",
        "Operator-Prompt-en: Open the games page?", "Operator-Message-gn: Example Mobile"));
    Midlet.toMainMenu(menu, false);
    assertEquals(5, ((int[][]) Midlet.field(menu, "menuData"))[0][1]);
    assertEquals("More games", AppHost.operatorMenu);

    Midlet.choose(menu, 2);
    assertEquals(42, menu.screenState);
    assertEquals("Open the games page?", AppHost.optionStrings[9].toString());
    Midlet.press(Midlet.SOFT_RIGHT);
    assertEquals(0, menu.screenState);
    assertTrue(messages.isEmpty());

    Midlet.choose(menu, 2);
    Midlet.press(Midlet.SOFT_LEFT);
    Midlet.waitFor("the platform request", 5000, () -> !messages.isEmpty());
    assertTrue(messages.get(0), messages.get(0).endsWith("http://example.com/games"));
    assertEquals(0, menu.screenState);
    assertTrue(GameLoop.isRunning(AppHost.gameLoop));
  }
}

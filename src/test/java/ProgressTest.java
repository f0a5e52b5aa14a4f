/*
 * Starts the game twice with progress saved in between, then checks what a third start reads back
 * after Reset and after the stored record is swapped for a shorter one. Every step drives the real
 * menus with simulated key presses and waits on screenState values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ProgressTest {

  /**
   * Leaves through the exit question (state 42), answered with the left soft key, and waits until
   * no scene is active, so the next Midlet.start begins from a stopped game.
   */
  private static void exitFromMainMenu(final MenuCanvas menu) throws Exception {
    Midlet.press(Midlet.SOFT_RIGHT);
    Midlet.waitFor("the exit question", 5000, () -> menu.screenState == 42);
    Midlet.ticks(3);
    Midlet.press(Midlet.SOFT_LEFT);
    Midlet.waitFor("the end of the MIDlet", 5000, () -> AppHost.activeScene == null);
  }

  /**
   * Progress saved on leaving the shop and on exit comes back on the next start; Reset wipes it;
   * a short record gives what it holds and leaves the rest at the start values.
   */
  @Test
  public void progressIsKeptAcrossStarts() throws Exception {
    // Each run gets a fresh empty home directory, which the "no record yet" check just below
    // relies on.
    System.setProperty("user.home", Files.createTempDirectory("progress").toString());

    final MenuCanvas first = Midlet.start("file");
    assertEquals("no record yet", 0, AppHost.points);
    Midlet.toMainMenu(first, false);
    // Written straight into the shared fields after the menu opens; the shop round trip and the
    // exit below must carry them into the record.
    AppHost.points = 2500;
    AppHost.playTime = 3725;
    AppHost.completion = 17;
    AppHost.cleared[1] = true;
    AppHost.bestScores[0] = 900;
    AppHost.bestTimes[0] = 75;
    AppHost.scoreTotals[0] = 1400;
    AppHost.levelCaps[0] = 12;
    AppHost.progress[0] = 50;
    AppHost.keyAUnlocked[0] = true;
    AppHost.unlocked[2] = true;
    Midlet.press(Midlet.FIRE);
    Midlet.waitFor("the play menu", 5000, () -> first.screenState == 4);
    Midlet.ticks(3);
    Midlet.press(Midlet.DOWN);
    Midlet.press(Midlet.FIRE);
    Midlet.waitFor("the shop", 5000, () -> first.screenState == 34);
    Midlet.ticks(3);
    Midlet.press(Midlet.SOFT_RIGHT);
    Midlet.waitFor("the play menu", 5000, () -> first.screenState == 4);
    Midlet.ticks(3);
    Midlet.press(Midlet.SOFT_RIGHT);
    Midlet.waitFor("the main menu", 5000, () -> first.screenState == 0);
    Midlet.ticks(3);
    exitFromMainMenu(first);

    // Clears the in-memory progress, so the checks after the second start can only pass on values
    // read back from the record.
    AppHost.clearProgress();
    final MenuCanvas second = Midlet.start("file");
    assertEquals(2500, AppHost.points);
    assertEquals(3725, AppHost.playTime);
    assertEquals(17, AppHost.completion);
    assertTrue(AppHost.cleared[1]);
    assertEquals(900, AppHost.bestScores[0]);
    assertEquals(75, AppHost.bestTimes[0]);
    assertEquals(1400, AppHost.scoreTotals[0]);
    assertEquals(12, AppHost.levelCaps[0]);
    assertEquals(50, AppHost.progress[0]);
    assertTrue(AppHost.keyAUnlocked[0]);
    assertTrue(AppHost.unlocked[2]);
    assertTrue(AppHost.anyUnlocked);

    Midlet.toMainMenu(second, false);
    Midlet.press(Midlet.DOWN);
    Midlet.press(Midlet.FIRE);
    Midlet.waitFor("the options", 5000, () -> second.screenState == 1);
    Midlet.ticks(3);
    Midlet.press(Midlet.DOWN);
    Midlet.press(Midlet.FIRE);
    // State 41 is the reset question; the left soft key answers yes.
    Midlet.waitFor("the reset question", 5000, () -> second.screenState == 41);
    Midlet.ticks(3);
    Midlet.press(Midlet.SOFT_LEFT);
    Midlet.waitFor("the options", 5000, () -> second.screenState == 1);
    assertEquals(0, AppHost.points);
    assertFalse(AppHost.unlocked[2]);
    RecordStore store = RecordStore.openRecordStore("save", false);
    // Replaces record 1 with five bytes; the third start must take points 256 from them and leave
    // every other field at its start value.
    store.setRecord(1, new byte[] {0, 0, 1, 0, 0}, 0, 5);
    store.closeRecordStore();
    // Ends the MIDlet directly rather than through the exit question.
    AppHost.app.shutdown();
    Midlet.waitFor("the end of the MIDlet", 5000, () -> AppHost.activeScene == null);

    // Stale values set before the third start; the assertions below show that the start replaced
    // them.
    AppHost.points = 7;
    AppHost.cleared[1] = true;
    final MenuCanvas third = Midlet.start("file");
    assertEquals("read from the short record", 256, AppHost.points);
    assertEquals(0, AppHost.playTime);
    assertFalse("wiped by the reset", AppHost.cleared[1]);
    Midlet.toMainMenu(third, false);
    assertEquals(0, third.screenState);
  }
}

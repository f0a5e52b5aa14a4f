import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {

  private static int playerState() throws Exception {
    Player player = (Player) Midlet.field(AppHost.midi, "player");
    return player == null ? Player.CLOSED : player.getState();
  }

  /**
   * Music left off at the sound prompt stays off; the Sound option starts track 0 looping, the
   * menu restarts it when nothing plays, and the option and the mute key stop it.
   */
  @Test
  public void menuMusicFollowsTheSoundSetting() throws Exception {
    final MenuCanvas menu = Midlet.startToLanguageScreen();
    Midlet.toMainMenu(menu, false);
    Midlet.ticks(5);
    assertEquals(0, AppHost.midi.enabled);
    assertEquals(-1, AppHost.midi.currentTrack);

    Midlet.press(Midlet.DOWN);
    Midlet.press(Midlet.FIRE);
    Midlet.waitFor("the options", 5000, () -> menu.screenState == 1);
    Midlet.ticks(3);
    Midlet.press(Midlet.FIRE);
    assertEquals(1, AppHost.midi.enabled);
    assertEquals(0, AppHost.midi.currentTrack);
    assertEquals(Player.STARTED, playerState());

    AppHost.midi.stopPlayer();
    Midlet.ticks(3);
    assertEquals("restarted when nothing plays", 0, AppHost.midi.currentTrack);
    assertEquals(Player.STARTED, playerState());

    Midlet.press(Midlet.FIRE);
    assertEquals(0, AppHost.midi.enabled);
    assertEquals(-1, AppHost.midi.currentTrack);

    Midlet.press(Midlet.FIRE);
    assertEquals(Player.STARTED, playerState());
    Midlet.press(49); // key 1, the Game-A key: mute
    assertEquals(0, AppHost.midi.enabled);
    assertEquals(Player.CLOSED, playerState());
  }
}

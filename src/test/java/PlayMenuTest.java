import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The play menu: shop, stage groups, the cheat, the level list and the loadout that starts a
 * stage; each method goes on from where the one before stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayMenuTest {
  private static MenuCanvas menu;

  private static int cursor() throws Exception {
    return ((Integer) Midlet.field(menu, "cursor")).intValue();
  }

  private static boolean popup(String name) throws Exception {
    return ((Boolean) Midlet.field(menu, name)).booleanValue();
  }

  /** The shop wraps through its eleven upgrades; with too few points Select shows the can't-afford popup and buys nothing. */
  @Test
  public void a_shopWithTooFewPoints() throws Exception {
    menu = Midlet.startToLanguageScreen();
    Midlet.toMainMenu(menu, false);
    Midlet.choose(menu, 0);
    assertEquals(4, menu.screenState);
    assertEquals("Stages and Shop", 2, ((int[][]) Midlet.field(menu, "menuData"))[4][1]);
    Midlet.choose(menu, 1);
    assertEquals(34, menu.screenState);
    Midlet.press(Midlet.LEFT);
    assertEquals(AppHost.lastSlot, cursor());
    Midlet.press(Midlet.RIGHT);
    assertEquals(0, cursor());

    Midlet.press(Midlet.FIRE);
    assertTrue(popup("cannotAfford"));
    Midlet.press(Midlet.FIRE);
    assertFalse(popup("cannotAfford"));
    assertFalse(AppHost.unlocked[0]);
    assertEquals(0, AppHost.points);
    Midlet.press(Midlet.SOFT_RIGHT);
    assertEquals(4, menu.screenState);
  }

  /** A locked group and a locked stage cannot be chosen; Left and Right wrap inside the group. */
  @Test
  public void b_lockedGroupAndStage() throws Exception {
    Midlet.choose(menu, 0);
    assertEquals(3, menu.screenState);
    Midlet.choose(menu, 1);
    assertEquals("Caves is locked", 3, menu.screenState);
    Midlet.press(Midlet.UP);
    Midlet.press(Midlet.FIRE);
    assertEquals(33, menu.screenState);
    assertTrue("the jungle has a second stage", AppHost.stageLimits[0] > 1);
    Midlet.press(Midlet.LEFT);
    assertEquals(AppHost.stageLimits[0] - 1, cursor());
    Midlet.press(Midlet.RIGHT);
    Midlet.press(Midlet.RIGHT);
    assertEquals(1, cursor());
    Midlet.press(Midlet.FIRE);
    assertEquals("stage 1 is locked", 33, menu.screenState);
    Midlet.press(Midlet.SOFT_RIGHT);
    assertEquals(3, menu.screenState);
  }

  /** A group opens once its first stage is open, when the progress is next saved (here: leaving the shop). */
  @Test
  public void c_groupOpensWithItsFirstStage() throws Exception {
    AppHost.cleared[AppHost.stageLimits[0]] = true;
    Midlet.press(Midlet.SOFT_RIGHT);
    Midlet.choose(menu, 1);
    Midlet.press(Midlet.SOFT_RIGHT);
    assertTrue(AppHost.groupOpenA);
    assertFalse(AppHost.groupOpenB);
    Midlet.choose(menu, 0);
    Midlet.choose(menu, 1);
    assertEquals(33, menu.screenState);
    assertEquals(AppHost.stageLimits[0], cursor());
    Midlet.press(Midlet.SOFT_RIGHT);
    Midlet.choose(menu, 2);
    assertEquals("the temple stays locked", 3, menu.screenState);
  }

  /** Left Left Right Right Up Down Left Right, each key in time, gives the points and opens everything. */
  @Test
  public void d_cheatNeedsEachKeyInTime() throws Exception {
    Midlet.press(Midlet.LEFT);
    Midlet.press(Midlet.LEFT);
    Midlet.ticks(40);
    int[] rest = {Midlet.RIGHT, Midlet.RIGHT, Midlet.UP, Midlet.DOWN, Midlet.LEFT, Midlet.RIGHT};
    for (int key : rest) {
      Midlet.press(key);
    }
    assertEquals("too slow", 0, AppHost.points);

    Midlet.press(Midlet.LEFT);
    Midlet.press(Midlet.LEFT);
    for (int key : rest) {
      Midlet.press(key);
    }
    assertEquals(1000000, AppHost.points);
    assertTrue(AppHost.groupOpenA && AppHost.groupOpenB && AppHost.groupOpenC);
    for (int i = 0; i < AppHost.stageCount; i++) {
      assertTrue(AppHost.cleared[i]);
    }
  }

  /** Select asks, Back takes the question back, Select twice buys: the points drop and the upgrade is owned. */
  @Test
  public void e_shopBuys() throws Exception {
    Midlet.press(Midlet.SOFT_RIGHT);
    Midlet.choose(menu, 1);
    Midlet.press(Midlet.FIRE);
    assertTrue(popup("confirmBuy"));
    Midlet.press(Midlet.SOFT_RIGHT);
    assertFalse(popup("confirmBuy"));
    assertEquals(34, menu.screenState);
    assertEquals(1000000, AppHost.points);

    Midlet.press(Midlet.FIRE);
    Midlet.press(Midlet.FIRE);
    assertTrue(AppHost.unlocked[0]);
    assertEquals(1000000 - AppHost.unlockCosts[0], AppHost.points);
    Midlet.press(Midlet.FIRE);
    assertFalse("an owned upgrade is not offered again", popup("confirmBuy"));
    Midlet.press(Midlet.RIGHT);
    Midlet.press(Midlet.FIRE);
    Midlet.press(Midlet.FIRE);
    assertTrue(AppHost.unlocked[1]);
    assertEquals(1000000 - AppHost.unlockCosts[0] - AppHost.unlockCosts[1], AppHost.points);
    Midlet.press(Midlet.SOFT_RIGHT);
    assertEquals(4, menu.screenState);
  }

  /**
   * A stage played before opens the loadout when an upgrade is owned: one upgrade per group is
   * switched on, Back returns to the level list, and the first row starts the stage with them.
   */
  @Test
  public void f_loadoutStartsStage() throws Exception {
    Midlet.choose(menu, 0);
    Midlet.choose(menu, 1);
    int stage = AppHost.stageLimits[0];
    assertEquals(stage, cursor());
    AppHost.levelCaps[stage] = 20; // as playing the stage once leaves it
    Midlet.press(Midlet.FIRE);
    assertEquals(35, menu.screenState);
    Midlet.press(Midlet.SOFT_RIGHT);
    assertEquals(33, menu.screenState);
    assertEquals(stage, cursor());
    Midlet.press(Midlet.FIRE);
    assertEquals(35, menu.screenState);

    Midlet.press(Midlet.DOWN);
    Midlet.press(Midlet.FIRE);
    assertEquals(1, AppHost.subC);
    Midlet.press(Midlet.RIGHT);
    assertEquals(0, AppHost.subC);
    Midlet.press(Midlet.LEFT);
    assertEquals(1, AppHost.subC);
    Midlet.press(Midlet.DOWN);
    Midlet.press(Midlet.FIRE);
    assertEquals("the second boots replace the first", 2, AppHost.subC);
    Midlet.press(Midlet.DOWN);
    Midlet.press(Midlet.FIRE);
    assertEquals("not owned", 0, AppHost.subB);
    Midlet.press(Midlet.UP);
    Midlet.press(Midlet.UP);
    Midlet.press(Midlet.UP);
    Midlet.press(Midlet.UP);
    assertEquals(0, cursor());
    Midlet.press(Midlet.FIRE);
    assertTrue(AppHost.activeScene instanceof PlayScene);
    assertEquals(stage, AppHost.stageIndex);
    assertEquals(2, AppHost.subC);
    assertTrue(AppHost.dirty);
  }
}

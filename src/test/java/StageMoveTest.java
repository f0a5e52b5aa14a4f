import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Stage 0 ("Jungle 1") from the level picker: the stage index, the start with its HUD and hint,
 * then moving (walk, jump, wall jump, crouch and crawl, drop-through floor, ladder) and the tile
 * rules these rest on. Each method goes on from where the one before stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageMoveTest {
  private static PlayScene play;

  private static int x() throws Exception {
    return Midlet.num(play, "playerX") >> 16;
  }

  private static int y() throws Exception {
    return Midlet.num(play, "playerY");
  }

  /** The picker starts stage 0: its map, the player on the start tile, full hearts, the timer, and the first-stage hint, which Select closes. */
  @Test
  public void a_pickerStartsStageWithHudAndHint() throws Exception {
    Midlet.toMainMenu(Midlet.startToLanguageScreen(), false);
    assertEquals("six stages in the index", 6, AppHost.stageCount);
    assertArrayEquals(new int[] {2, 2, 2}, AppHost.stageLimits);
    play = Midlet.startStage(0);

    assertEquals(0, AppHost.stageIndex);
    assertEquals(50, AppHost.tileMap.tileWidth);
    assertEquals(30, AppHost.tileMap.tileHeight);
    assertEquals(32, x());
    assertEquals(26 * 16 + 16 - 47, y());
    assertEquals(3, Midlet.num(play, "shield"));
    assertEquals(3, Midlet.num(play, "maxShield"));
    assertEquals(0, Midlet.num(play, "pendingScore"));
    assertFalse("no key medals on an ordinary stage", Midlet.flag(play, "exitLocked"));
    assertTrue(Midlet.num(play, "elapsedTicks") > 13000);
    assertTrue(Midlet.flag(play, "menuOpen"));
    assertEquals("the first-stage hint", 11, Midlet.num(play, "helpPage"));

    Midlet.press(Midlet.SOFT_LEFT);
    assertFalse(Midlet.flag(play, "menuOpen"));
    long time = Midlet.num(play, "elapsedTicks");
    Midlet.ticks(10);
    assertTrue("the timer runs", Midlet.num(play, "elapsedTicks") < time);
  }

  /** Right walks up to 6 px a tick, Up jumps and lands again, Down crouches and crawls at most 2. */
  @Test
  public void b_walkJumpCrouch() throws Exception {
    Midlet.hold(Midlet.RIGHT, 12);
    assertTrue(x() > 60);
    assertEquals(6.0, Midlet.num(play, "velocityX") / 65536.0, 0.01);
    Midlet.waitFor("a stop", 5000, () -> Midlet.num(play, "velocityX") == 0);

    final int ground = y();
    Midlet.press(Midlet.UP);
    Midlet.waitFor("the top of the jump", 5000, () -> y() < ground - 40);
    Midlet.waitFor("the landing", 5000, () -> y() == ground);

    Midlet.press(Midlet.DOWN);
    assertTrue(Midlet.flag(play, "attacking"));
    assertEquals(18, Midlet.num(play, "headOffset"));
    int before = x();
    Midlet.hold(Midlet.RIGHT, 10);
    assertTrue(x() > before);
    assertEquals("crawling is slow", 2.0, Midlet.num(play, "velocityX") / 65536.0, 0.01);
    Midlet.press(Midlet.UP);
    assertFalse("Up stands up first", Midlet.flag(play, "attacking"));
    assertEquals(ground, y());
  }

  /** Walls stop the walk; jumping into a wall grips it, and Up again jumps off it the other way. */
  @Test
  public void c_wallStopsAndWallJump() throws Exception {
    Midlet.placePlayer(play, 13, 26);
    Midlet.keyDown(Midlet.RIGHT);
    Midlet.ticks(15);
    assertTrue("stopped at the wall in column 16", x() + 19 <= 16 * 16 && x() > 13 * 16);
    Midlet.press(Midlet.UP);
    assertEquals("gripping the wall on the right", 1, Midlet.num(play, "pendingAction"));
    Midlet.press(Midlet.UP);
    Midlet.keyUp(Midlet.RIGHT);
    assertTrue("kicked off to the left", Midlet.num(play, "velocityX") < 0);
    assertEquals(0, Midlet.num(play, "pendingAction"));
  }

  /** A one-way floor lets a jump pass up through it and then holds the player on top. */
  @Test
  public void d_oneWayFloorHoldsFromAbove() throws Exception {
    Midlet.keyUp(Midlet.UP);
    Midlet.placePlayer(play, 10, 26);
    Midlet.press(Midlet.UP);
    Midlet.ticks(30);
    assertEquals("standing on the floor of row 24", 24 * 16 - 47, y());
  }

  /** Standing on a drop-through floor holds; crouching with Down held falls through it. */
  @Test
  public void e_dropThroughFloor() throws Exception {
    Midlet.placePlayer(play, 27, 21);
    final int on = 22 * 16 - 47;
    assertEquals(on, y());
    Midlet.ticks(10);
    assertEquals(on, y());
    Midlet.hold(Midlet.DOWN, 4);
    Midlet.waitFor("the fall through", 5000, () -> y() > on + 16);
  }

  /** The ladder: a jump grabs it, Up climbs it, Down climbs down, Up held at its top hops above it. */
  @Test
  public void f_ladder() throws Exception {
    Midlet.placePlayer(play, 37, 26);
    Midlet.press(Midlet.UP);
    Midlet.waitFor("the grip on the ladder", 5000, () -> Midlet.num(play, "pendingAction") == 3);
    int low = y();
    Midlet.hold(Midlet.UP, 20);
    assertTrue("climbed", y() < low - 20);
    assertEquals(3, Midlet.num(play, "pendingAction"));
    int high = y();
    Midlet.hold(Midlet.DOWN, 10);
    assertTrue("climbed down", y() > high + 10);
    Midlet.keyDown(Midlet.UP);
    Midlet.waitFor("the hop above the ladder's top (row 17)", 5000, () -> y() + 47 < 17 * 16);
    Midlet.keyUp(Midlet.UP);
  }
}

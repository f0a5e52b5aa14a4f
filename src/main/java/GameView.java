import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/** Game window: key input and graphics surface for {@link AppHost}. */
public final class GameView extends GameCanvas {
  public Graphics graphics;

  public GameView() {
    super(false);
    setFullScreenMode(true);
  }

  public final void initGraphics() {
    // Soft key codes must be detected once the canvas exists, because detection relies on
    // getKeyName.
    graphics = getGraphics();

    //set static soft key codes on AppHost, so they can be accessed easily
    detectSoftKeys();
  }


  /**
   * The view size follows the screen, so layouts that read viewWidth and viewHeight pick up the
   * change.
   */
  public final void sizeChanged(int w, int h) {
    AppHost.screenHeight = h;
    AppHost.screenWidth = w;
    AppHost.viewHeight = h;
    AppHost.viewWidth = w;
  }

  public final void hideNotify() {
    if (AppHost.gameLoop != null) {
      AppHost.gameLoop.setPaused(true);
    }
  }

  public final void showNotify() {
    if (AppHost.gameLoop != null) {
      AppHost.gameLoop.setPaused(false);
    }
  }
  // Track which buttons the user is currently pressing.
  // instead of  function getKeyStates(), only for the starting keys!
  public boolean softLeftHeld;
  public boolean softRightHeld;
  public int lastKeyPressed = 0, lastKeyReleased = 0;

  /**
   * Soft keys are not passed to GameCanvas, so getKeyStates never reports them; callers read the
   * held flags instead.
   */
  public final void keyPressed(int keyCode) {
    lastKeyPressed = keyCode;
    if (keyCode == AppHost.softLeftKey) {
      softLeftHeld = true;
      return;
    }
    if (keyCode == AppHost.softRightKey) {
      softRightHeld = true;
      return;
    }
    super.keyPressed(keyCode);
  }

  public final void keyReleased(int keyCode) {
    lastKeyReleased = keyCode;
    if (keyCode == AppHost.softLeftKey) {
      softLeftHeld = false;
    } else if (keyCode == AppHost.softRightKey) {
      softRightHeld = false;
    }
    super.keyReleased(keyCode);
  }

  public final void resetClip() {
    graphics.setClip(0, 0, getWidth(), getHeight());
  }
  //##########################################

  public final void keyRepeated(int keyCode) {
    super.keyRepeated(keyCode);
  }
  //##########################################

  private final void detectSoftKeys() {
    // The defaults of -6 and -7 hold when no check below finds a soft key.
    AppHost.softLeftKey = -6;
    AppHost.softRightKey = -7;
    //first case Motorola:
    try {
      // check: do we have a motorola?
      Class.forName("com.motorola.phonebook.PhoneBookRecord");
      try {
        // getKeyName may throw for codes the device does not know, so each probe is wrapped in
        // try.
        if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
          AppHost.softLeftKey = -21;
          AppHost.softRightKey = -22;
        } else {
          AppHost.softLeftKey = 21;
          AppHost.softRightKey = 22;
        }
      } catch (Exception ee2) {
        AppHost.softLeftKey = 21;
        AppHost.softRightKey = 22;
      }
    } catch (ClassNotFoundException ce) {
      try {
        if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
          AppHost.softLeftKey = 21;
          AppHost.softRightKey = 22;
          return;
        }
        if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
          AppHost.softLeftKey = -6;
          AppHost.softRightKey = -7;
          return;
        }
      } catch (Exception ee) {
        // fall through to the key name scan
      }


      // fallback for not Motorola phones:
      try {
        // if all above does not returns a soft key it can be found like this:
        for (int i = -127; i < 127; i++) {
          if (getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
            if (getKeyName(i).indexOf("1") >= 0) {
              AppHost.softLeftKey = i;
            }
            if (getKeyName(i).indexOf("2") >= 0) {
              AppHost.softRightKey = i;
            }
          }
        }
      } catch (Exception ee) {
        // keep the keys found so far
      }
    }
  }

  public Object flushLock = new Object();

  /**
   * Lets other threads take flushLock to keep their drawing from overlapping a flush.
   */
  public final void flushGraphics() {
    synchronized (flushLock) {
      super.flushGraphics();
    }
  }

}

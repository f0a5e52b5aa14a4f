import javax.microedition.lcdui.Graphics;

/**
 * Base for scenes driven by GameLoop: update then render each frame, onStart on entry, onExit on
 * teardown, and onPause when the game pauses.
 */
public abstract class GameScene extends AppHost {
    public boolean pauseShown = false;
    public abstract void update();
    public abstract void render(Graphics g);
    public abstract void onPause();
    public abstract void onStart();
    public abstract void onExit();
}

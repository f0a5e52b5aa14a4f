import javax.microedition.lcdui.Graphics;

/**
 * Base for scenes driven by GameLoop: update then render each frame, onStart on entry, onExit on
 * teardown, and onEnter on pause.
 */
public abstract class GameScene extends AppHost {
    public boolean needsRedraw = false;
    public abstract void update();
    public abstract void render(Graphics g);
    public abstract void onEnter();
    public abstract void onStart();
    public abstract void onExit();
}

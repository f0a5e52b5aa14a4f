import javax.microedition.lcdui.Graphics;

// Base class for all game screens
public abstract class Screen extends AppHost
{
    public boolean initialized = false;
    public byte pendingState = -1;

    /**
     * The main loop calls update twice per frame, then render once unless the frame is skipped.
     */
    public abstract void update();          // Called each frame
    public abstract void render(Graphics g); // Draw screen
    public abstract void onShow();          // Called when the game is paused
    public abstract void onEnter();         // When screen is entered
    public abstract void onExit();          // When screen is exited
}

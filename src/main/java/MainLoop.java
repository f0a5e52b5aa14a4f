/*
 * Runs the game on a background thread: after a four-image timed logo sequence it opens the intro
 * menu, then repeatedly advances and draws GameBase.currentScreen and paces each frame to
 * frameMillis. The start and stop methods and setPaused control the loop only through the volatile
 * running and paused flags. loadGameScreen and loadMenu swap between the menu and gameplay
 * screens, calling onExit on the old one and onEnter on the new one. Timing values are public
 * statics shared through GameBase with the canvas and other classes.
 */
import javax.microedition.lcdui.Image;

public class MainLoop extends GameBase implements Runnable
{
    private IntroScreen menuState;
    private Screen screen; // Game state
    /**
     * Volatile because start, stop and setPaused write these from other threads while the loop
     * thread reads them.
     */
    private volatile boolean running; // Is loop active?
    private volatile boolean paused; // Is game paused?
    private int errorCount = 0; // Consecutive errors
    /**
     * With this at 0 the first exception reaching the outer handler in run takes the exit branch,
     * since 1 < 0 is false.
     */
    private int maxErrors = 0; // Error threshold
    public static int frameMillis = 60; // Target ms per frame
    /**
     * Starts at -60 because frameMillis is already 60 when this initialiser runs.
     */
    public static int frameDebt = 0 - frameMillis; // Frame sync correction
    private static boolean skipFrame;
    private boolean splashing = true; // Showing logo animation?
    private long lastSwitchTime; // Time of the last logo switch
    private long now; // Current time (ms)
    private byte splashStep; // Logo index
    public static long lastFrameStart = 0L; // Previous frame start
    public static long frameDelta = 0L; // Elapsed since last frame
    /**
     * A gap between frame starts above this many milliseconds makes the loop call hideNotify and
     * then showNotify on the canvas.
     */
    public static long stallThreshold = 1700L; // Freeze detection (1.7s)
    /**
     * Reset to false at the start of each frame, so a value set elsewhere suppresses only the next
     * stall check.
     */
    public static boolean resumeNoticed = false;

    public MainLoop()
    {
        // Publishes this instance through GameBase.game so other classes can reach the loop.
        GameBase.game = this;
    }

    public void start()
    {
        // Set before the thread starts, otherwise the while(running) test could end run at once.
        running = true;
        new Thread(this).start();
    }

    public void stop()
    {
        GameBase.shutdown();
        GameBase.music.stop();
        running = false;
    }
    
    public void run()
    {
        int catchUp = 0;
        try 
        {
            // Any failure loading these is ignored, and the splash then proceeds with whatever
            // splashImage holds.
            GameBase.splashImage = Image.createImage("/" + "tt.png");
            GameBase.assets = loadAssets("/m", 2);
        }
        catch(final Exception e) {}
        now = System.currentTimeMillis();
        lastSwitchTime = now;
        try 
        {
            while(running) 
            {
                // While paused, polls every 300 ms and skips all timing, update and drawing until
                // paused turns false.
                while(paused)
                {
                    try 
                    {
                        Thread.sleep(300L);
                        continue;
                    }
                    catch(final InterruptedException e){}
                    continue;
                }
                // Skipped on the first frame, when no previous start time exists, so frameDelta
                // stays 0 and no stall is detected.
                if(lastFrameStart != 0L)
                	frameDelta = System.currentTimeMillis() - lastFrameStart;
                if(frameDelta > stallThreshold && !resumeNoticed && !paused) 
                {
                    GameBase.canvas.hideNotify();
                    GameBase.canvas.showNotify();
                }
                resumeNoticed = false;
                lastFrameStart = System.currentTimeMillis();
                try 
                {
                    if(splashing) 
                    {
                        now = System.currentTimeMillis();
                        switch(splashStep) 
                        {
                            case 0:
                                GameBase.canvas.clearFrame();
                                GameBase.canvas.graphics.setColor(0);
                                GameBase.canvas.graphics.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
                                // Anchor 3 combines horizontal and vertical centring, so each logo
                                // is drawn centred on the screen.
                                GameBase.canvas.graphics.drawImage(GameBase.splashImage, GameBase.screenWidth >> 1, GameBase.screenHeight >> 1, 3);
                                GameBase.canvas.flushGraphics();
                                // Each logo stays up for at least 2200 ms; the next image is
                                // loaded and the step advanced only once that time has passed
                                // since the last switch.
                                if(lastSwitchTime <= now - 2200L)
                                {
                                    lastSwitchTime = now;
                                    GameBase.splashImage = Image.createImage("/" + "splash.png");
                                    splashStep++;
                                    System.gc();
                                }
                            	break;
                            case 1:
                                GameBase.canvas.clearFrame();
                                GameBase.canvas.graphics.setColor(0);
                                GameBase.canvas.graphics.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
                                GameBase.canvas.graphics.drawImage(GameBase.splashImage, GameBase.screenWidth >> 1, GameBase.screenHeight >> 1, 3);
                                GameBase.canvas.flushGraphics();
                                if(lastSwitchTime <= now - 2200L)
                                {
                                    lastSwitchTime = now;
                                    GameBase.splashImage = Image.createImage("/" + "thq.png");
                                    splashStep++;
                                    System.gc();
                                }
                            	break;
                            case 2:
                                GameBase.canvas.clearFrame();
                                GameBase.canvas.graphics.setColor(0);
                                GameBase.canvas.graphics.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
                                GameBase.canvas.graphics.drawImage(GameBase.splashImage, GameBase.screenWidth >> 1, GameBase.screenHeight >> 1, 3);
                                GameBase.canvas.flushGraphics();
                                if(lastSwitchTime <= now - 2200L)
                                {
                                    lastSwitchTime = now;
                                    GameBase.splashImage = Image.createImage("/" + "cs.png");
                                    splashStep++;
                                    System.gc();
                                }
                            	break;
                            case 3:
                                GameBase.canvas.clearFrame();
                                // The last logo uses a brown background instead of black and ends
                                // the splash rather than loading another image.
                                GameBase.canvas.graphics.setColor(0x402007);
                                GameBase.canvas.graphics.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
                                GameBase.canvas.graphics.drawImage(GameBase.splashImage, GameBase.screenWidth >> 1, GameBase.screenHeight >> 1, 3);
                                GameBase.canvas.flushGraphics();
                                if(lastSwitchTime <= now - 2200L) 
                                {
                                    splashing = false;
                                }
                                break;
                        }
                        // During the splash, continue returns to the loop top, so the rest of the
                        // frame is skipped; once it ends, the menu is loaded with state -1 in the
                        // same pass.
                        if(splashing)
                        {
                        	continue;
                        }
                        loadMenu((byte) -1);
                    }
                    final long currentTimeMillis = System.currentTimeMillis();
                    if(GameBase.currentScreen != null)
                    {
                        for(; running && frameDebt > frameMillis && catchUp < 0; catchUp++) 
                        {
                            updateLogic();
                            frameDebt -= frameMillis;
                        }
                        // Clears any accumulated overrun, so it never carries past the current
                        // frame.
                        frameDebt = catchUp = 0;
                        // One call runs two update passes, each polling input before updating the
                        // screen.
                        updateLogic();
                        GameBase.tickCount++;
                        if(!running) 
                        {
                            return;
                        }
                        // A set skipFrame skips drawing for one frame only and also skips this
                        // frame's sleep.
                        if(skipFrame) 
                        {
                            skipFrame = false;
                            continue;
                        }
                        GameBase.currentScreen.render(GameBase.canvas.graphics);
                        GameBase.canvas.flushGraphics();
                    }
                    final long elapsed = System.currentTimeMillis() - currentTimeMillis;
                    // Sleeps off the rest of the 60 ms budget; for example, 20 ms of work leads to
                    // a 40 ms sleep plus the fixed 15 ms below.
                    if(elapsed < frameMillis) 
                    {
                        Thread.sleep(frameMillis - elapsed);
                    }
                   else if(GameBase.renderedFrames == GameBase.expectedFrames) 
                   {
                      // An overrun is recorded only when the rendered and expected frame counts
                      // match; for example, 75 ms of work adds 15 ms.
                      frameDebt += elapsed - frameMillis;
                   }
                    // Every frame also yields and sleeps 15 ms, so even an overrunning frame gives
                    // other threads time.
                    Thread.yield();
                    Thread.sleep(15L);
                    Thread.yield();
                }
                catch(final Exception ex2) 
                {
                }
            }
        }
        catch(final Exception ex) 
        {
            System.out.println("CRITICAL EXCEPTION: " + ex);
            ex.printStackTrace();
            // Counts failures that escape the frame handler, which end the loop; the exit path
            // calls onExit on the intro screen.
            errorCount++;
            if(errorCount < maxErrors) 
            {
                try 
                {
                    Thread.sleep(100L);
                }
                catch(final Exception ex3){}
            } else 
            {
               GameBase.introScreen.onExit();
            }
        }
    }
    
    private void updateLogic() {
        int count = 2;
        // The pre-decrement gives exactly two passes (count 1, then 0), and it stops early if stop
        // clears running between them.
        while (--count >= 0 && running) {
            GameBase.updateCount++;
            GameBase.pollInput();
            GameBase.currentScreen.update();
        }
    }
    
    public void setPaused(final boolean paused) 
    {
        // onShow is called only on the move into the paused state and only when a screen is
        // active.
        if(paused && GameBase.currentScreen != null) 
        {
            GameBase.currentScreen.onShow();
        }
        this.paused = paused;
    }
    
    public void loadGameScreen(int mode)
    {
        // The menu is exited and detached before the gameplay screen is made current, so both are
        // never entered together.
        if(menuState != null) 
        {
            menuState.onExit();
            menuState = null;
            GameBase.setScreen((Screen) null);
        }
        GameBase.gameMode = (byte)mode;
        screen = new GameplayState();
        GameBase.setScreen(screen);
        // Input is cleared both before and after onEnter, so keys held during the switch or during
        // setup do not reach the new screen.
        GameBase.clearInput();
        GameBase.currentScreen.onEnter();
        GameBase.clearInput();
    }
    
    public void loadMenu(final byte param) 
    {
        GameBase.music.stop();
        // The old menu, or null, is made current before the gameplay screen's onExit runs, so the
        // loop stops updating that screen first.
        GameBase.setScreen(menuState);
        if(screen != null) 
        {
            screen.onExit();
            screen = null;
        }
        GameBase.clearInput();
        menuState = new IntroScreen();
        GameBase.setScreen(menuState);
        menuState.onEnter();
        // Called after onEnter; the splash passes -1 here.
        menuState.changeState(param);
        GameBase.clearInput();
    }
}

/*
 * Runs the game on its own thread: first a splash sequence of four images, then a fixed-rate loop
 * that updates and renders whichever scene is active, switching between the menu and a play stage
 * on request. start sets running and spawns the thread. run draws the splashes, opens the menu
 * with showMenu, then on each pass calls tick for one update, renders, and sleeps out the rest of
 * a frameDelay slot. A watchdog thread started from run shares lastTick and running with the loop,
 * and pulses setPaused when its own checks are spaced over 3 seconds apart. stop clears running,
 * which ends both threads at their next check.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLoop extends AppHost implements Runnable {
    // menu scene, while it is shown
    private MenuCanvas menuState;
    
    // current active scene
    private GameScene playScene;
    
    // loop control
    private volatile boolean running;
    /**
     * Written by setPaused from other threads and read by the loop; volatile so the loop sees the
     * change on its next check, as with running, which the watchdog also reads.
     */
    private volatile boolean paused;
    
    // error tracking
    private int errorCount = 0;
    private int maxErrors = 0;

    /**
     * Target frame length in milliseconds; a frame that finishes early sleeps the remainder, so
     * the loop runs at most about 32 frames a second.
     */
    public static int frameDelay = 31;
    /**
     * Starts one frame slot below zero, is reset to 0 at each frame that has an active scene, and
     * grows by each frame's overrun.
     */
    public static int sleepBudget = 0 - frameDelay;
    /**
     * When set, the next frame updates but skips both the render and the frame-timing sleep; the
     * loop clears it after that one use.
     */
    private static boolean skipFrame;
    
    // splash screen state
    private boolean splashActive = true;
    private long splashStart; // time the current slide was shown
    private long splashNow;   // current time
    private byte splashStage; // current slide
    
    /**
     * Time of the watchdog's last check; 0 means no check yet, which the watchdog treats as no
     * stall.
     */
    public long lastTick = 0;

    public GameLoop() {
        gameLoop = this;
    }

    public final void start() throws Exception {
        // Set before the thread starts so the run loop, and the watchdog it spawns, see true on
        // their first check.
        running = true;
        new Thread(this).start();
    }

    public final void stop() {
        releaseScene();
        GameLoop.midi.stopPlayer();
        // The scene is released and the music stopped before the flag is cleared; the loop and the
        // watchdog then exit at their next check of running.
        this.running = false;
    }

    public final void run() {
        try {
            // Load failures here are swallowed, so the splash and menu may start with missing
            // images.
            GameLoop.splashImage = Image.createImage("/tt.png");
            GameLoop.menuSheet = loadSheet("/m", 2);
        } catch (Exception e) {
        }

        // The watchdog reads running, so it must start after start() has set it.
        this.startWatchdog();
        // Both timestamps start equal, so slide 0 stays up for at least 2200 ms.
        splashNow = System.currentTimeMillis();
        splashStart = splashNow;

        try {
            while (this.running) {
                // While paused, the thread polls every 300 ms and does no update, render or frame
                // timing.
                while (this.paused) {
                    try {
                        Thread.sleep(300L);
                    } catch (InterruptedException e) {
                    }
                }
                
                if (splashActive) {
                    splashNow = System.currentTimeMillis();
                    
                    // Each slide is redrawn on every pass. Once 2200 ms have passed since it
                    // appeared, stages 0 to 2 load the next image and advance, and stage 3 ends
                    // the splash; for example, a slide that appears at t=5000 is replaced on the
                    // first pass with t>=7200.
                    switch (splashStage) {
                        case 0:
                            gameView.resetClip();
                            gameView.graphics.setColor(0);
                            gameView.graphics.fillRect(0, 0, gameView.getWidth(), gameView.getHeight());
                            gameView.graphics.drawImage(splashImage, gameView.getWidth() / 2, gameView.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                            gameView.flushGraphics();
                            if (splashStart <= splashNow - 2200L) {
                                splashStart = splashNow;

                                splashImage = Image.createImage("/splash.png");
                                splashStage++;

                                // Runs a collection now that splashImage points at the next slide
                                // and the previous image is no longer held here.
                                System.gc();
                            }
                            break;
                        case 1:
                            gameView.resetClip();
                            gameView.graphics.setColor(0);
                            gameView.graphics.fillRect(0, 0, gameView.getWidth(), gameView.getHeight());
                            gameView.graphics.drawImage(splashImage, gameView.getWidth() / 2, gameView.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                            gameView.flushGraphics();
                            if (splashStart <= splashNow - 2200L) {
                                splashStart = splashNow;

                                splashImage = Image.createImage("/thq.png");
                                splashStage++;

                                System.gc();
                            }
                            break;
                        case 2:
                            gameView.resetClip();
                            gameView.graphics.setColor(0);
                            gameView.graphics.fillRect(0, 0, gameView.getWidth(), gameView.getHeight());
                            gameView.graphics.drawImage(splashImage, gameView.getWidth() / 2, gameView.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                            gameView.flushGraphics();
                            if (splashStart <= splashNow - 2200L) {
                                splashStart = splashNow;

                                splashImage = Image.createImage("/cs.png");
                                splashStage++;

                                System.gc();
                            }
                            break;
                        case 3:
                            gameView.resetClip();
                            gameView.graphics.setColor(0x402207);
                            gameView.graphics.fillRect(0, 0, gameView.getWidth(), gameView.getHeight());
                            gameView.graphics.drawImage(splashImage, gameView.getWidth() / 2, gameView.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                            gameView.flushGraphics();
                            if (splashStart <= splashNow - 2200L) {
                                splashActive = false;
                            }
                            break;
                    }
                    
                    // continue skips the frame timing below, so splash passes redraw without
                    // sleeping.
                    if (splashActive) {
                        continue;
                    }
                    
                    // Reached once, on the pass where the last slide expires; that same pass then
                    // goes on to run the menu's first frame.
                    showMenu((byte) -1);
                }
                
                long frameStart = System.currentTimeMillis();
                if (activeScene != null) {
                    sleepBudget = 0;

                    this.tick();
                    tickCount++;

                    // The update may have called stop, so nothing is rendered once running is
                    // false.
                    if (!this.running) {
                        break;
                    }
                    
                    // render scene unless frame was skipped
                    if (skipFrame) {
                        skipFrame = false;
                        continue;
                    }

                    activeScene.render(gameView.graphics);
                    gameView.flushGraphics();
                }

                long frameTime;
                // For example, a 20 ms frame sleeps 11 ms; a 40 ms frame does not sleep and adds
                // its 9 ms overrun to sleepBudget, but only when frameState equals frameDone.
                if ((frameTime = System.currentTimeMillis() - frameStart) < frameDelay) {
                    Thread.sleep(frameDelay - frameTime);
                } else if (frameState == frameDone) {
                    sleepBudget += (int)(frameTime - frameDelay);
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop thread: below maxErrors it waits 100 ms and returns,
            // otherwise the app is shut down.
            errorCount++;
            
            if (errorCount < maxErrors) {
                try {
                    Thread.sleep(100L);
                    
                    return;
                } catch (Exception e1) {
                    return;
                }
            }

            app.shutdown();
        }
    }

    /**
     * Runs exactly one update step: remaining starts at 1, so --remaining is 0 on the first test
     * and -1 on the second. The step yields for 1 ms, counts the frame, polls input, updates the
     * active scene, then clears both soft-key held flags so they last for only one update.
     */
    private void tick() {
        int remaining = 1;
        while (--remaining >= 0 && this.running) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
            }

            frameCount += 1L;
    
            pollInput();
            activeScene.update();
            gameView.softRightHeld = gameView.softLeftHeld = false;
        }
    }

    public final void setPaused(boolean pause) {
        // Only the pause side calls onPause; resuming just clears the flag.
        if (pause && activeScene != null) {
            activeScene.onPause();
        }
        
        this.paused = pause;
    }

    /**
     * The menu's onExit runs and the display is cleared before stageIndex is set and the new
     * PlayScene is shown; onStart is then called through activeScene, after setDisplay.
     */
    public final void startStage(int stage) {
        if (menuState != null) {
            menuState.onExit();
            menuState = null;
            setDisplay(null);
        }

        stageIndex = stage;
        playScene = new PlayScene();
        setDisplay(playScene);
        // Input is cleared both before and after onStart, so keys held while the stage loads are
        // not taken as presses.
        clearInput();
        activeScene.onStart();
        clearInput();
    }
    
    /**
     * The old menu is displayed first (null when coming from a stage, since startStage clears it),
     * so the play scene's onExit runs after it has left the display. A fresh MenuCanvas is then
     * built, shown, started and given state; the splash passes -1.
     */
    public final void showMenu(byte state) {
        GameLoop.midi.stopPlayer();
        setDisplay(menuState);
        
        if (playScene != null) {
            playScene.onExit();
            playScene = null;
        }
        
        clearInput();
        menuState = new MenuCanvas();
        setDisplay(menuState);
        menuState.onStart();
        menuState.setState(state);
        clearInput();
    }

    // watchdog thread: toggles pause when the loop stalls for more than 3 seconds
    private void startWatchdog() {
        new Thread() {
            
            private final GameLoop owner;

            {
                this.owner = GameLoop.this;
            }
            
            public final void run() {
                while (GameLoop.isRunning(this.owner)) {
                    long currentTime = System.currentTimeMillis();

                    try {
                        Thread.sleep(300L);
                    } catch (InterruptedException e) {
                    }

                    // lastTick is written only by this thread, so the gap measures the time
                    // between two watchdog passes, not loop progress; with 300 ms sleeps, a gap
                    // over 3000 ms means this thread was held up. Pausing then resuming calls the
                    // active scene's onPause and leaves the game unpaused.
                    if (this.owner.lastTick != 0L && currentTime - this.owner.lastTick > 3000L) {
                        this.owner.setPaused(true);
                        this.owner.setPaused(false);
                    }

                    this.owner.lastTick = currentTime;
                }
            }
        }.start();
    }

    /**
     * Static accessor that the watchdog's anonymous class uses to read the owner's volatile
     * running flag.
     */
    public static boolean isRunning(GameLoop loop) {
        return loop.running;
    }
}

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** J2ME entry point: wires the MIDlet lifecycle to {@link AppHost}'s engine. */
public class MID extends MIDlet {

    /**
     * Guards against running initGame again when the platform resumes the MIDlet after a pause.
     */
    private boolean started;

    public final void startApp() throws MIDletStateChangeException {
        if (!started) {
            started = true;
            initGame();
        }
        if (AppHost.gameLoop != null) {
            AppHost.gameLoop.setPaused(false);
        }
    }

    public final void pauseApp() {
        // Pausing is skipped while the scene's pause screen is already shown, so the platform is
        // told of the pause only once.
        if (AppHost.gameLoop != null && !AppHost.activeScene.pauseShown) {
            AppHost.gameLoop.setPaused(true);
            notifyPaused();
        }
        System.gc();
        Thread.yield();
    }

    public final void destroyApp(boolean unconditional) {
        AppHost.releaseResources();
        shutdown();
    }

    public final void initGame() {
        try {
            AppHost.init(this);
        } catch (Exception ex) {
            shutdown();
        }
    }

    public final void shutdown() {
        try {
            AppHost.gameLoop.stop();
            System.gc();
            Runtime.getRuntime().gc();
            Thread.yield();
        } catch (Exception ignored) {
        }
        notifyDestroyed();
    }
}

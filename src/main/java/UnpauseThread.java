/**
 * When started, calls setPaused(false) on its owner from a separate thread.
 */
class UnpauseThread extends Thread {
    private final GameLoop owner;

    UnpauseThread(GameLoop owner) {
        this.owner = owner;
    }

    public void run() {
        owner.setPaused(false);
    }
}

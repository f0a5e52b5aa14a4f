/**
 * Runs owner.setPaused(false) on its own thread, away from the caller.
 */
class UnpauseThread extends Thread {
    private final GameplayState owner;

    UnpauseThread(GameplayState owner) {
        this.owner = owner;
    }

    public void run() {
        owner.setPaused(false);
    }
}

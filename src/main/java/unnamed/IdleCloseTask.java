package unnamed;

import java.util.TimerTask;

/**
 * Timer task that restarts the server connection
 */
public final class IdleCloseTask extends TimerTask {

    private ServerConnection owner;

    public IdleCloseTask(ServerConnection owner) {
        this.owner = owner;
    }

    /**
     * This runs on the Timer's background thread, not on the thread that scheduled it.
     */
    public final void run() {
        owner.restart();
    }
}

/*
 * Timer task that saves the emoticon table while MainCanvas.timeoutCounter is positive, then calls
 * scheduleTimeout and adds repaint flags.
 */
package unnamed;

import java.util.TimerTask;

final class PeriodicTickTask extends TimerTask {

    private MainCanvas owner;

    /**
     * Set owner
     */
    PeriodicTickTask(MainCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        if (MainCanvas.timeoutCounter > 0) {
            owner.saveEmoticonTable();
        }
        owner.scheduleTimeout();
        owner.addRepaintFlags(Integer.MAX_VALUE);
    }
}

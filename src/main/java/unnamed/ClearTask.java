/*
 * Timer task that, when it fires, sets the connection of the tracker it was given to null.
 */
package unnamed;

import java.util.TimerTask;

final class ClearTask extends TimerTask {
    private AnalyticsTracker target;

    public ClearTask(AnalyticsTracker analyticsTracker) {
        this.target = analyticsTracker;
    }

    public final void run() {
        this.target.connection = null;
    }
}

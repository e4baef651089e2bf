package unnamed;

import java.util.TimerTask;

/**
 * Repeats scrolling ticks until it is cancelled or the list stops scrolling. repeat false ends
 * the task after the first pass.
 */
public final class PollTask extends TimerTask {
    private EntryList list;
    private MainCanvas canvas;
    private boolean running;
    private boolean repeat;
    private volatile boolean active;

    public PollTask(EntryList list, MainCanvas canvas, boolean repeat) {
        this.list = list;
        this.canvas = canvas;
        this.repeat = repeat;
    }

    public final void run() {
        // This flag actually means "active". cancel() clears it, which ends the loop on its next
        // check.
        this.active = true;
        this.list.scrolling = true;
        this.list.refreshFromSelection();
        do {
            if (this.running) {
                this.canvas.addRepaintFlags(64);
                // Pauses for 2 s at offset 0, pauses for 1.5 s and resets when text overflows, and
                // otherwise ticks every 100 ms.
                if (this.list.scrollOffsetX == 0) {
                    try {
                        Thread.sleep(2000L); // Initial pause
                    } catch (Exception ex) {
                    }
                } else if (this.list.textOverflow) {
                    try {
                        Thread.sleep(1500L); // Scroll pause
                    } catch (Exception ex) {
                    }
                    this.list.textOverflow = false;
                    this.list.scrollOffsetX = 0;
                } else {
                    try {
                        Thread.sleep(100L); // Minimal scroll tick
                    } catch (Exception ex) {
                    }
                }
            } else {
                this.canvas.addRepaintFlags(2);
                try {
                    Thread.sleep(500L); // Wait before starting on repeat
                } catch (Exception ex) {
                }
            }
            // Still set while the task has not been cancelled
            if (this.active) {
                if (!this.repeat) {
                    return;
                }
                // After the first 500 ms wait it switches into the scrolling branch.
                this.running = true;
            }
        } while (this.list.scrolling && this.active);
    }

    /**
     * Only clears flags and resets the offset; the TimerTask itself is not cancelled, and the
     * method always returns true.
     */
    public final boolean cancel() {
        this.active = false;
        this.list.scrollOffsetX = 0;
        return true;
    }
}

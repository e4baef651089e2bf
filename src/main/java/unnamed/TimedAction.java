/*
 * A timer task that runs one ServerLink call chosen by code: 3 calls disconnect, 2 calls
 * closeFetchConnection, 1 calls clearBuffers, and any other code calls nothing.
 */
package unnamed;

import java.util.TimerTask;

public final class TimedAction extends TimerTask {
	private ServerLink link;
	private int action;
	public TimedAction(ServerLink serverLink, int actionCode) {
		link = serverLink; action = actionCode;
	}
	
	public final void run() {
		if (link != null) {
			if (action == 3) link.disconnect();
			else
			if (action == 2) link.closeFetchConnection();
			else
			if (action == 1) link.clearBuffers();
		}
		// Dropping the link makes any later run do nothing.
		link = null;
	}
}

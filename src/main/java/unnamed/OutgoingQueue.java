package unnamed;

import java.util.Vector;

/**
 *  Sends queued requests and hands the responses to the handler.
 */
final class OutgoingQueue extends Thread {

    /**
     *  Request queue.
     */
    Vector queue;

    /**
     *  Connection whose server link sends the requests.
     */
    private ServerConnection connection;

    /**
     *  Queue contents.
     */
    private Vector result;

    /**
     *  Server connection that handles the responses.
     */
    private ServerConnection handler;

    /**
     *  Instantiates the queue and the associated packet handling.
     *
     *@param  handler     connection that handles the responses
     *@param  connection  connection whose server link sends the requests
     */
    OutgoingQueue(ServerConnection handler, ServerConnection connection) {
        this.handler = handler;
        queue = new Vector();
        result = new Vector();
        this.connection = connection;
    }

    /**
     *  Empties the queue and returns its contents.
     *
     *@return    the queued requests, or null if the queue was empty
     */
    public final Vector drain() {
        // result is a field that each call replaces; the returned vector is a fresh copy and never
        // the live queue.
        result = null;
        synchronized (queue) {
            if (!queue.isEmpty()) {
                result = new Vector();
                for (int i = 0; i < queue.size(); i++) {
                    result.addElement(queue.elementAt(i));
                }
                queue.removeAllElements();
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public final void run() {
        SettingsPacket outgoing = null;
        while (true) {
            synchronized (queue) {
                // Producers must add to the queue and call notify while holding the queue lock. A
                // spurious wakeup or an interrupt with an empty queue waits again.
                while (queue.isEmpty()) {
                    try {
                        // wait until something arrives
                        queue.wait();
                    } catch (Exception e) {
                    }
                }
                try {
                    outgoing = (SettingsPacket) queue.firstElement();
                    // Sequence numbers stay between 1 and 32767: (n % 32767) + 1, so n = 32767
                    // gives 1.
                    outgoing.sequence = (short) (ServerConnection.nextSequenceOf(handler) % 32767 + 1);
                    queue.removeElementAt(0);
                } catch (Exception e) {
                    // just trapping unexpected error
                    e.printStackTrace();
                }
            }
            try {
                // The packet is listed as sent before the blocking request, so responses can be
                // matched against it.
                synchronized (this) {
                    // indicate that this packet has been sent
                    ServerConnection.sentListOf(handler).addElement(outgoing);
                    // send the request and process the response
                    SettingsPacket[] incoming = ServerLink.getInstance(connection).handleRequest(outgoing, 2);
                    try {
                        if (incoming != null) {
                            ServerConnection.markSignalled(handler, true);
                            handler.handleResponses(incoming);
                        }
                    } catch (Exception e) {
                        ServerConnection.traceLog += ":D1A:PS:" + outgoing.id + ":";
                        // A failed response whose first packet has id 923 is reported as a send
                        // failure; every other failure is shown as an error and logged.
                        if (incoming != null && incoming.length > 0 && incoming[0].id == 923) {
                            handler.showFailure(e.getMessage());
                        } else {
                            handler.showError(ServerConnection.traceLog + " " + AppUtil.getLocalizedString(319) + e.getMessage());
                            MainCanvas.appendLogEntry(ServerConnection.traceLog + "EX:" + e.getMessage(), false);
                        }
                        // traceLog is shared and static; it is cleared after each report so codes
                        // do not pile up.
                        ServerConnection.traceLog = "";
                    }
                }
            } catch (Exception e) {
                // If the whole send fails, a synthetic packet 301 carrying the error text is
                // passed to the handler.
                SettingsPacket failure = new SettingsPacket((short) 301);
                ServerConnection.traceLog += ":D5A:EX:" + AppUtil.getLocalizedString(378);
                failure.putValue(new PropertyValue((short) 1, ServerConnection.traceLog + " " + AppUtil.getLocalizedString(319) + e.getMessage()));
                try {
                    handler.handleResponses(new SettingsPacket[]{failure});
                } catch (Exception ex) {
                    // no success => give up
                    ServerConnection.traceLog += ":D5A-EX:" + AppUtil.getLocalizedString(379);
                    handler.showError(ex.getMessage());
                } finally {
                    MainCanvas.appendLogEntry(ServerConnection.traceLog + e.getMessage(), false);
                    ServerConnection.traceLog = "";
                }
            }
        }
    }
}

/*
 * Sends page-view events to a stats server over HTTP on a background thread. track puts page and
 * referrer pairs on a shared Vector, which is also the lock and the wait/notify signal. run takes
 * the pairs in order, turns their indexes into action names and calls sendRequest, retrying
 * failures. The visitor id and the opt-out flag are kept in SettingsStore.config under keys 14 and
 * 13, and a server reply of "1" sets and saves the opt-out. sendRequest adds device and network
 * headers, follows redirects and arms a Timer with a ClearTask while it waits for the status.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class AnalyticsTracker implements Runnable
{
    /**
     * Indexed by the ints queued in track: pair[0] picks the utmp page name and pair[1] the utmr
     * referrer name, so index 2 sends ACTION_WELCOME_PAGE.
     */
    private static final String[] ACTION_NAMES =
    {
        "ACTION_NA", "ACTION_WELCOME1STTIMEUSER_PAGE", 
        "ACTION_WELCOME_PAGE", "ACTION_REGISTER_STEP1_PAGE", 
        "ACTION_LOGIN_PAGE", "ACTION_CHANGELANGUAGE_PAGE",
        "ACTION_REGISTER_STEP2_PAGE", "ACTION_REGISTER_STEP3_PAGE",
        "ACTION_CONNECTIONSETTING_PAGE", "ACTION_REGISTER_STEP1_NAMEXIST",
        "ACTION_REGISTER_STEP1_USEDSUGGESTEDNAME", "ACTION_REGISTER_STEP2_FAILED",
        "ACTION_REGISTER_STEP3_CODEACTIVATED", "ACTION_REGISTER_STEP3_RESENDSMSCODE", 
        "ACTION_REGISTER_STEP3_REMINDLATER", "ACTION_REGISTER_STEP2_SUCCESS"
    };
    
    /**
     * True while the worker should keep waiting for work; false after a stop, or from construction
     * when opted out.
     */
    private boolean running;
    /**
     * FIFO of int[2] {page, referrer}, and the monitor that track, stopRunning and run synchronise
     * and wait on.
     */
    private Vector queue;
    private String visitorId;
    /**
     * 1 means opted out; start only launches a worker when it is 0, and -1 is the value before the
     * setting is read.
     */
    private short optOut;
    /**
     * Timer for the request in progress; sendRequest and cancelTimeout keep at most one scheduled.
     */
    private Timer timeout;
    HttpConnection connection;
    private Thread worker;
    private Hasher hasher;

    /**
     * Loads or creates the visitor id, then reads the opt-out flag; no worker thread is started
     * here.
     */
    public AnalyticsTracker()
    {
        running = true;
        optOut = -1;
        connection = null;
        worker = null;
        hasher = new Hasher();
        queue = new Vector();
        visitorId = SettingsStore.config.getString((short)14);
        // A missing or empty stored id gets a fresh time-based id, saved at once so later runs
        // reuse it.
        if (visitorId == null || visitorId.equals(""))
        {
            resetVisitorId();
            SettingsStore.config.putValue(new PropertyValue((short)14,
                    visitorId));
            SettingsStore.saveConfig();
        }
        // The salted id is fed to the hasher here and the digest is discarded.
        computeHash(new StringBuffer("HASH_SALT_PLACEHOLDER-").append(visitorId).toString());
        optOut = SettingsStore.config.getShortValue((short)13).shortValue();
        if (optOut == 1)
        {
            running = false;
        }
    }

    public final void resetVisitorId()
    {
        // The id is the current time in milliseconds written as a decimal string.
        StringBuffer idBuffer = new StringBuffer(String.valueOf(System.currentTimeMillis()));
        visitorId = idBuffer.toString();
    }

    /**
     * page and referrer index ACTION_NAMES, so both must be 0 to 15. A negative page asks the worker to stop
     * instead of queuing. Returns false when opted out or when an exception is thrown.
     */
    public final boolean track(int page, int referrer)
    {
        try
        {
            // An opted-out tracker drops the event and reports false before touching the queue.
            if (optOut == 1)
            {
                return false;
            }
            synchronized (queue)
            {
                if (page < 0)
                {
                    stopRunning();
                }
                else
                {
                    // A new worker is started only when running is false, and start itself does
                    // nothing unless optOut is 0.
                    if (!running)
                    {
                        start();
                    }
                    queue.addElement(new int[] {
                        page, referrer
                    });
                    // Wakes a worker that is waiting in run on an empty queue.
                    queue.notify();
                }
            }
            return true;
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    private void stopRunning()
    {
        // Does nothing when already stopped; track calls this while holding the queue lock, which
        // the reentrant monitor allows.
        if (!running)
        {
            return;
        }
        running = false;
        // The notify lets a waiting worker re-check running and leave its loop once the queue is empty.
        synchronized (queue)
        {
            queue.notify();
        }
    }

    /**
     * Serialised on this object; each call with optOut 0 creates and starts a new worker thread.
     */
    public final synchronized void start()
    {
        if (optOut == 0)
        {
            running = true;
            worker = new Thread(this);
            worker.start();
        }
    }

    /**
     * The lock is held only to take the head pair, so the network work runs without blocking
     * track.
     */
    public final void run()
    {
        // After a stop, the pairs queued before it are still sent; an opt-out ends the loop at once.
        while (running || optOut != 1 && queue.size() > 0)
        {
            int pair[];
            synchronized (queue)
            {
                if (queue.size() <= 0)
                {
                    try
                    {
                        queue.wait();
                    }
                    catch (Exception exception)
                    {
                    }
                    // After waking, the loop re-checks running and the queue.
                    continue;
                }
                // Takes the oldest pair first.
                pair = (int[])queue.elementAt(0);
                queue.removeElementAt(0);
            }
            String reply = null;

            // Example: pair {2, 4} gives utmr=ACTION_LOGIN_PAGE&utmp=ACTION_WELCOME_PAGE.
            StringBuffer query = new StringBuffer("utmr=")
                                    .append(ACTION_NAMES[pair[1]])
                                    .append("&utmp=")
                                    .append(ACTION_NAMES[pair[0]]);

            // Up to three attempts, pausing after each failed one
            int attempts = 0;
            do
            {
                // A null reply means the send failed; any other reply, whatever its text, ends the
                // retries.
                if ((reply = sendRequest(query.toString())) != null)
                {
                    // The server answers "1" to turn tracking off for good
                    if (reply.equals("1"))
                    {
                        optOut = 1;
                        SettingsStore.config.putValue(new PropertyValue((short)13,
                                optOut));
                        SettingsStore.saveConfig();
                        stopRunning();
                    }
                    break;
                }
                // Three failures in a row drop the pair after about 1.5 s of pauses, and the loop
                // moves on to the next one.
                attempts++;
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException interruptedException)
                {
                    interruptedException.printStackTrace();
                }
            }
            while (attempts < 3);
        }
        // Cleared when the loop ends, so the field no longer refers to a finished thread.
        worker = null;
    }

    private void cancelTimeout()
    {
        // Cancelling the Timer discards its ClearTask if that task has not yet run.
        if (timeout != null)
        {
            timeout.cancel();
            timeout = null;
        }
    }

    private String computeHash(String text)
    {
        // Feeds the text to the shared Hasher and returns its digest.
        hasher.update(text);
        return hasher.digest();
    }

    private String sendRequest(String request)
    {
        // Returns the response body as text, or null on a non-200 outcome, too many redirects or a
        // caught exception; run treats null as a failed attempt.
        StringBuffer urlBuffer = new StringBuffer("http://stats.example/sites/lib/ga_midlet.php?");
        // Each request carries the visitor id and a digest of the salted id as query parameters.
        urlBuffer.append(request).append("&utmvid=").append(visitorId).append("&hash=").append(computeHash(new StringBuffer("HASH_SALT_PLACEHOLDER-").append(visitorId).toString()));
        request = urlBuffer.toString();
        InputStream in = null;
        OutputStream out = null;
        ByteArrayOutputStream buffer = null;
        int status = 0;
        int redirects = 0;
        try
        {
            // Only one timer is kept: any earlier one is cancelled first. It uses 30 s while the
            // server connection is logged in and 120 s otherwise.
            cancelTimeout();
            timeout = new Timer();
            timeout.schedule(new ClearTask(this), ServerConnection.loggedIn ? 30000
                    : 120000);
            // Redirects repeat the request at the resolved Location until a 200 arrives, at most 5
            // times. Any other status returns null so the caller retries.
            do
            {
                // A new connection is opened on each pass, so a redirect target gets the full set
                // of headers again.
                connection = (HttpConnection)Connector.open(request, Connector.READ_WRITE);
                connection.setRequestProperty(AppUtil.getLocalizedString(193), MainCanvas.appVersion);
                // Screen size, cell and network values go as request headers, not in the query.
                connection.setRequestProperty("sw", (new StringBuffer()).append(MainCanvas.screenWidth).toString());
                connection.setRequestProperty("sh", (new StringBuffer()).append(MainCanvas.screenHeight).toString());
                connection.setRequestProperty("cellid", MainCanvas.getCellId());
                connection.setRequestProperty("lac", MainCanvas.getLocationAreaCode());
                connection.setRequestProperty("mnc", MainCanvas.getNetworkCode());
                connection.setRequestProperty("mcc", MainCanvas.getCountryCode());
                connection.setRequestProperty("ver", MainCanvas.appVersion);
                // The language is read from config key 6 on every request.
                connection.setRequestProperty("lang", SettingsStore.config.getString((short)6));
                connection.setRequestProperty("epoch", (new StringBuffer()).append(System.currentTimeMillis()).toString());
                if (MainCanvas.userAgent != null)
                {
                    connection.setRequestProperty("User-Agent", MainCanvas.userAgent);
                }
                connection.setRequestMethod("GET");
                out = connection.openOutputStream();
                out.flush();
                // The request is sent here; the status decides whether to finish, follow a
                // redirect or give up.
                status = connection.getResponseCode();
                switch (status)
                {
                case HttpConnection.HTTP_OK:
                    break;
                    
                case HttpConnection.HTTP_MOVED_TEMP:
                case HttpConnection.HTTP_MOVED_PERM:
                    // Follow the redirect on the next pass
                    request = AppUtil.resolveRelativeUrl(connection.getHost(), connection.getHeaderField("Location"));
                    out.close();
                    connection.close();
                    // The counter rises before the test, so five redirects are followed and the
                    // sixth falls through to default and returns null.
                    if (++redirects <= 5)
                    {
                        break;
                    }
                    
                default:
                    return null;
                }
            }
            while (status != HttpConnection.HTTP_OK);
            // The timer stops once a 200 arrives, so reading the body is not timed.
            cancelTimeout();
            in = connection.openInputStream();
            String lengthHeader = connection.getHeaderField("Content-Length");
            int ch = 0;
            byte body[] = null;
            // Without a usable length, the body is read byte by byte until the end of the stream.
            if (lengthHeader == null || lengthHeader.equals("0"))
            {
                buffer = new ByteArrayOutputStream();
                do
                {
                    if ((ch = in.read()) == -1)
                    {
                        break;
                    }
                    buffer.write(ch);
                }
                while (true);
                body = buffer.toByteArray();
            }
            else
            {
                // A positive length caps the read: Content-Length 1 reads one byte, enough for the
                // opt-out reply "1"; a non-numeric value throws and ends in null.
                int length = Integer.parseInt(lengthHeader);
                int count = 0;
                buffer = new ByteArrayOutputStream();
                while (count < length && (ch = in.read()) != -1)
                {
                    buffer.write(ch);
                    count++;
                }
                body = buffer.toByteArray();
            }
            // The bytes are decoded with the platform default encoding.
            return new String(body);
        }
        catch (ConnectionNotFoundException e)
        {
            // Connection failures return null, so run can retry.
            connection = null;
            return null;
        }
        catch (SecurityException e)
        {
            connection = null;
            return null;
        }
        catch (Exception e)
        {
            connection = null;
            return null;
        }
        catch (Error error)
        {
            // Errors are not swallowed: the connection field is cleared and the error propagates
            // to the worker.
            connection = null;
            throw error;
        }
        finally
        {
            // Closes what the last pass left open and stops the timer.
            cancelTimeout();
            try
            {
                if (in != null)
                {
                    in.close();
                }
                if (out != null)
                {
                    out.close();
                }
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (Exception e)
            {
            }
            // Cleared after every request, whatever its outcome.
            connection = null;
        }
    }
}

/*
 * Sends request packets to the server and returns or delivers its replies, over HTTP when
 * MainCanvas.connectionType is 1 and over a raw socket when it is 2. handleRequest dispatches on
 * the packet id. URL fetches (922 with https, 1001, 1003, 1005) go through fetchBytes, and a plain
 * 922 from caller 2 in HTTP mode is proxied with redirects. Other packets are POSTed as bytes to
 * the gateway URL, and the reply is parsed into packets. In socket mode handleRequest only writes,
 * and the run loop of this single thread reads each incoming packet and hands it to the listener.
 * HTTP requests share the connection fields and timers and get headers and cookies from
 * setRequestHeaders; closeAll ends each one.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * Asynchronous read/write handler for connection
 */
public final class ServerLink extends Thread {

    /**
     * Appended to the gateway URL for most packets, and sent as the sid header while logged in.
     */
    public static String sessionId = null;
    /**
     * Receives socket replies, errors and disconnect requests.
     */
    private ServerConnection listener;
    /**
     * Socket streams; a non-null s_in is what lets the run loop start reading.
     */
    private InputStream s_in;
    private OutputStream s_out;
    private StreamConnection socket;
    /**
     * Connection and streams of the current gateway or proxied request; closeHttp closes and
     * clears them.
     */
    private HttpConnection con;
    private InputStream http_in;
    private OutputStream http_out;
    /**
     * Connection and streams used by fetchBytes.
     */
    private HttpConnection fetchConnection;
    private OutputStream fetchOut;
    private InputStream fetchIn;
    private ByteArrayOutputStream receivedBuffer;
    private InputStream receivedStream;
    private byte[] requestBody;
    /**
     * Packet currently being read by run; replaced for each read.
     */
    private SettingsPacket incoming;
    /**
     * Limits fetchBytes to 30 s by scheduling TimedAction code 2.
     */
    private Timer fetchTimer;
    /**
     * Armed by startTimeout for each HTTP request.
     */
    private Timer keepAliveTimer;
    /**
     * Single shared thread; creating and clearing it are guarded by lock.
     */
    private static ServerLink instance = null;
    private static Integer lock = new Integer(0);

    /**
     * Private, so instances come only from getInstance. The thread starts at once, and run loops
     * only if socket mode is set at that moment.
     */
    private ServerLink(ServerConnection listener) {
        this.listener = listener;
        // Start reading right away
        start();
    }

    /**
     * Only drops the reference: the running thread and its streams are not stopped here, and the
     * next getInstance builds a new thread.
     */
    public static void clearInstance() {
        synchronized (lock) {
            instance = null;
        }
    }

    /**
     * The listener argument is used only when a new instance is created; later calls return the
     * existing one and ignore it.
     */
    public static ServerLink getInstance(ServerConnection listener) {
        synchronized (lock) {
            if (instance == null) {
                instance = new ServerLink(listener);
            }
        }
        return instance;
    }

    /**
     * Check if the socket connection is established
     */
    public final synchronized boolean isConnected() {
        return (MainCanvas.connectionType == 2 && socket != null);
    }

    /**
     * Replaces any pending timer so only one is armed. The TimedAction with code 3 fires after 30
     * s when logged in, else after 120 s.
     */
    private void startTimeout() {
        cancelTimeout();
        keepAliveTimer = new Timer();
        keepAliveTimer.schedule(new TimedAction(this, 3), ServerConnection.loggedIn ? 30000
                : 120000);
    }

    private void cancelTimeout() {
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
    }

    /**
     * When logged in, the listener is asked to disconnect with flag true; otherwise only a
     * localized error is shown.
     */
    public final void disconnect() {
        closeHttp();
        if (ServerConnection.loggedIn) {
            listener.disconnect(true);
        } else {
            listener.showError(AppUtil.getLocalizedString(274));
        }
    }

    /**
     * Close failures are ignored, and the references are cleared in finally in every case, so a
     * later request starts from null fields. The fetch connection is closed too.
     */
    public final void closeHttp() {
        try {
            if (http_in != null) {
                http_in.close();
            }
            if (con != null) {
                con.close();
            }
            if (http_out != null) {
                http_out.close();
            }
        } catch (Exception e) {
        } finally {
            http_out = null;
            con = null;
            http_in = null;
        }
        closeFetchConnection();
    }

    public final void closeFetchConnection() {
        try {
            if (fetchIn != null) {
                fetchIn.close();
            }
            if (fetchOut != null) {
                fetchOut.close();
            }
            if (fetchConnection != null) {
                fetchConnection.close();
            }
        } catch (Exception e) {
        } finally {
            fetchConnection = null;
            fetchIn = null;
            fetchOut = null;
        }
    }

    public final void clearBuffers() {
        receivedStream = null;
        receivedBuffer = null;
    }

    /**
     * Handles a request packet and returns the response packets.
     */
    public final synchronized SettingsPacket[] handleRequest(SettingsPacket request, int caller) {

        // HTTPS urls are fetched directly
        if (request != null && request.id == 922 && request.getString((short) 2).startsWith("https")) {
            // Taken in any connection mode and for any caller. Field 2 must hold the URL, since
            // the check above calls startsWith on it, and field 3, if set, is sent as form POST
            // data. fetchBytes returns null on any failure, so each error appears here as status
            // 404.
            SettingsPacket response = new SettingsPacket((short) 923);
            String url = request.getString((short) 2);
            byte[] data = fetchBytes(url, request.getString((short) 3));
            response.sequence = request.sequence;
            if (data == null) {
                response.putValue(new PropertyValue((short) 1, HttpConnection.HTTP_NOT_FOUND));// status code
            } else {
                response.putValue(new PropertyValue((short) 1, HttpConnection.HTTP_OK));// status code
                response.putValue(new PropertyValue((short) 2, data));// Content
            }
            return new SettingsPacket[] { response };
        }

        // A 1003 request asks for a language pack and gets a 1004 reply; 1001 gets 1002 and 1005
        // gets 1005. A failed fetch yields a one-element array holding null.
        if (request != null && (request.id == 1001 || request.id == 1003)) {
            return new SettingsPacket[] { fetchDataPacket(request.sequence, request.getString((short) 1),
                    request.id == 1003) };
        } else if (request != null && request.id == 1005) {
            return new SettingsPacket[] { fetchBinaryPacket(request.sequence, request.getString((short) 1)) };
        } else if (request != null && MainCanvas.connectionType == 1 && request.id == 922 && caller == 2) {
            SettingsPacket response = null;
            short sequence = request.sequence;
            int redirCount = 0;
            int requestKind = 1;
            String url = request.getString((short) 2);
            if (request.getInt((short) 4) != null) {
                requestKind = request.getInt((short) 4).intValue();
            }
            try {
                int statusCode;
                do {
                    // Each attempt, including each one after a redirect, rearms the keep-alive
                    // timer.
                    cancelTimeout();
                    startTimeout();
                    con = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
                    setRequestHeaders(con, url, requestKind);
                    // If field 3 is present, the request is a form POST with that text as the
                    // body; otherwise an empty GET is sent.
                    if (request.getString((short) 3) != null) {
                        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        con.setRequestMethod(HttpConnection.POST);
                        requestBody = request.getString((short) 3).getBytes();
                        con.setRequestProperty("Content-Length", Integer.toString(requestBody.length));
                        http_out = con.openOutputStream();
                        http_out.write(requestBody);
                    } else {
                        con.setRequestMethod(HttpConnection.GET);
                        http_out = con.openOutputStream();
                        http_out.flush();
                    }
                    statusCode = con.getResponseCode();
                    // Check Redirect
                    if (statusCode != HttpConnection.HTTP_OK) {
                        // Only 301 and 302 are followed. The new URL is resolved from the current
                        // host and the Location header, and the loop then reconnects.
                        switch (statusCode) {
                        case HttpConnection.HTTP_MOVED_TEMP:
                        case HttpConnection.HTTP_MOVED_PERM:
                            url = AppUtil.resolveRelativeUrl(con.getHost(), con.getHeaderField("Location"));
                            con.close();
                            // At most 5 redirects are followed; a further one is answered like any other status
                            if (++redirCount <= 5) {
                                // Example: the sixth redirect makes redirCount 6, so control falls
                                // into default and returns a 923 carrying 301 or 302.
                                break;
                            }
                        default:
                            // Any other status ends the request with a 923 packet carrying only
                            // the status; closeAll still runs through finally.
                            SettingsPacket statusResponse = new SettingsPacket((short) 923);
                            statusResponse.sequence = request.sequence;
                            statusResponse.putValue(new PropertyValue((short) 1, statusCode));
                            return new SettingsPacket[] { statusResponse };
                        }
                    }
                } while (statusCode != HttpConnection.HTTP_OK);
                // The headers have arrived, so the body below is read without the keep-alive
                // timer.
                cancelTimeout();
                http_in = con.openInputStream();
                // Cookies are filed under the final URL after any redirects.
                storeCookies(con, url);
                byte[] data = null;
                // Get the ContentLength
                String headerField = con.getHeaderField("Content-Length");
                // A Content-Length of 0 is treated like a missing one, so the body is read until
                // end of stream.
                if (headerField == null || headerField.equals("0")) {
                    // read till end of stream
                    int ch;
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    while ((ch = http_in.read()) != (-1)) {
                        buffer.write(ch);
                    }
                    data = buffer.toByteArray();
                } else {
                    // readFully throws on a short body or a negative length, and parseInt throws
                    // on a non-numeric header; both end as an ERR02 packet.
                    data = readFully(http_in, Integer.parseInt(headerField));
                }
                response = new SettingsPacket((short) 923);
                response.sequence = request.sequence;
                if (data == null) {
                    response.putValue(new PropertyValue((short) 1, HttpConnection.HTTP_NOT_FOUND));// status code
                } else {
                    response.putValue(new PropertyValue((short) 1, HttpConnection.HTTP_OK));// status code
                    response.putValue(new PropertyValue((short) 2, data));// Content
                    // Field 5 is echoed back when present. Field 6 must be present, or the
                    // resulting exception is reported as ERR02.
                    if (request.getBytes((short) 5) != null) {
                        response.putValue(new PropertyValue((short) 5, request.getString((short) 5)));
                    }
                    response.putValue(new PropertyValue((short) 6, request.getInt((short) 6).intValue()));
                }
            } catch (ConnectionNotFoundException e) {
                // Error replies use packet id 0, with the message in field 2 and the request's
                // sequence so the caller can match them.
                response = new SettingsPacket((short) 0);
                response.sequence = sequence;
                response.putValue(new PropertyValue((short) 2, "ERR01: " + AppUtil.getLocalizedString(272) + " url:"
                        + url));
            } catch (SecurityException e) {
                response = new SettingsPacket((short) 0);
                response.sequence = sequence;
                response.putValue(new PropertyValue((short) 2, AppUtil.getLocalizedString(376) + " :"
                        + e.getMessage()));
            } catch (Exception e) {
                e.printStackTrace();
                response = new SettingsPacket((short) 0);
                response.sequence = sequence;
                response.putValue(new PropertyValue((short) 2, "ERR02: " + AppUtil.getLocalizedString(272) + " :"
                        + e.getMessage() + " url:" + url));
            } finally {
                closeAll();
            }
            return new SettingsPacket[] { response };
        } else if (MainCanvas.connectionType == 1) {
            con = null;
            http_in = null;
            http_out = null;
            SettingsPacket response = null;
            byte[] data = null;
            // -1 is the sequence on error replies for a null request.
            short sequence = (request != null) ? request.sequence : ((short) -1);
            try {
                startTimeout();
                String server = ServerConnection.gatewayUrl;
                // Packets 200, 100, 2 and 904, and the empty GET, go to the bare gateway URL; all
                // others get sessionId appended as plain text.
                if (request == null || (request.id != 200 && request.id != 100 && request.id != 2 && request.id != 904)) {
                    if (sessionId != null) {
                        server = server + sessionId;
                    }
                }
                if (!server.startsWith("http://")) {
                    server = "http://" + server;
                }
                con = (HttpConnection) Connector.open(server, Connector.READ_WRITE);
                setRequestHeaders(con, server, 1);
                if (request == null) {
                    con.setRequestMethod(HttpConnection.GET);
                    http_out = con.openOutputStream();
                    http_out.flush();
                } else {
                    con.setRequestProperty("Content-Type", "image/gif");
                    con.setRequestMethod(HttpConnection.POST);
                    // The body is the packet's serialized form.
                    this.requestBody = request.toBytes();
                    con.setRequestProperty("Content-Length", Integer.toString(this.requestBody.length));
                    http_out = con.openOutputStream();
                    System.out.println("data to send" + this.requestBody.length);
                    http_out.write(this.requestBody);
                }
                // Any non-200 status becomes an exception, which is caught below as ERR06.
                if (con.getResponseCode() != HttpConnection.HTTP_OK) {
                    throw new Exception("ERR03: " + con.getRequestMethod() + ":Response Code: "
                            + con.getResponseCode() + " " + request.getString((short) 3));
                }
                http_in = con.openInputStream();
                // Get the ContentLength
                String headerField = con.getHeaderField("Content-Length");
                if (headerField == null || headerField.equals("0")) {
                    int ch;
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    while ((ch = http_in.read()) != (-1)) {
                        buffer.write(ch);
                    }
                    // parseAll can return several packets from one reply. They are returned
                    // directly, and finally closes the connection after the return value is
                    // computed.
                    return SettingsPacket.parseAll(buffer.toByteArray());
                } else {
                    data = readFully(http_in, Integer.parseInt(headerField));
                    return SettingsPacket.parseAll(data);
                }

            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
                response = new SettingsPacket((short) 0);
                response.sequence = sequence;
                response.putValue(new PropertyValue((short) 2, "ERR04: " + AppUtil.getLocalizedString(272)));
            } catch (SecurityException e) {
                e.printStackTrace();
                response = new SettingsPacket((short) 0);
                response.sequence = sequence;
                response.putValue(new PropertyValue((short) 2, "ERR05: "
                        + AppUtil.getLocalizedString(376) + " :" + e.getMessage()));
            } catch (Exception e) {
                e.printStackTrace();
                response = new SettingsPacket((short) 0);
                response.sequence = sequence;
                response.putValue(new PropertyValue((short) 2, "ERR06: " + AppUtil.getLocalizedString(272) + " :"
                        + e.getMessage()));
            } finally {
                closeAll();
            }
            // Reached only after one of the catch blocks has built an error packet.
            return new SettingsPacket[] { response };
        } else if (MainCanvas.connectionType == 2) {
            try {
                OutputStream out = s_out;
                out.write(request.toBytes());
                out.flush();
                return null;
            } catch (Exception e) {
                // Reflect back connection failure
                SettingsPacket response = new SettingsPacket((short) 0);
                response.putValue(new PropertyValue((short) 2, AppUtil.getLocalizedString(272)));
                return new SettingsPacket[] { response };
            }
        }
        // No branch matched, for example an unknown connection type.
        return null;
    }

    /**
     * close all the open connections
     */
    private void closeAll() {
        // Ends an HTTP request: closes both connections and cancels the keep-alive timer.
        closeHttp();
        cancelTimeout();
    }

    /**
     * The socket connection is not HTTP. Different method
     * 
     * @param host
     * @param port
     * @throws Exception
     */
    public final synchronized void connectSocket(String host, String port) {
        // The third argument false tells Connector not to raise timeout exceptions. Host and port
        // are recorded only after both streams open. notify wakes the run loop, which waits on
        // this same object; both methods hold its monitor. A failure reaches the caller as the
        // wrapped Exception, even though none is declared.
        try {
            socket = (StreamConnection) Connector.open("socket://" + host + ":" + port, Connector.READ_WRITE,
                    false);
            s_out = socket.openOutputStream();
            s_in = socket.openInputStream();
            ServerConnection.gatewayHost = host;
            ServerConnection.gatewayPort = port;
            notify();
        } catch (Exception e) {
            // rethrown unchecked, this method declares no exceptions
            throw ServerLink.<RuntimeException>rethrowUnchecked(new Exception(e.toString()));
        }
    }

    /**
     * Disconnect socket connections
     */
    public final void closeSocket() {
        // Close errors are ignored. Clearing s_in sends the run loop back to waiting for a new
        // socket.
        try {
            if (s_in != null) {
                s_in.close();
            }
            if (s_out != null) {
                s_out.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        }
        s_in = null;
        s_out = null;
        socket = null;
    }

    /**
     * Listen for responses
     */
    public final void run() {
        // Only socket mode loops; in any other mode run returns at once and the thread ends.
        if (MainCanvas.connectionType == 2) {
            // Loop indefinitely, trying to read changes from socket
            while (true) {
                // Read settingspacket if available
                if (s_in != null) {
                    // readFrom reads one whole packet, or throws if the stream fails.
                    incoming = new SettingsPacket();
                    try {
                        incoming.readFrom(s_in);
                    } catch (Exception e) {
                        // If reconnection is enabled, then disconnect
                        if (ServerConnection.loggedIn) {
                            // With listener.closing set, a read failure destroys the midlet
                            // instead of logging and disconnecting.
                            if (listener.closing) {
                                listener.destroyMidlet();
                            } else {
                                MainCanvas.appendLogEntry(ServerConnection.traceLog + ":D11:RDF:" + e.toString(),
                                        false);
                                listener.disconnect(true);
                                ServerConnection.traceLog = "";
                            }
                        } else {
                            // Ignore errors, go on with usual cycle
                            incoming = null;
                        }
                    }
                    // A handler exception does not stop the loop. A 923 reply goes to showFailure;
                    // any other is logged and shown with a localized prefix, and traceLog is
                    // reset.
                    if (incoming != null) {
                        try {
                            listener.handleResponses(new SettingsPacket[] { incoming });
                        } catch (Exception e) {
                            e.printStackTrace();
                            ServerConnection.traceLog = ServerConnection.traceLog + ":D9:PR:" + incoming.id + ":EX:"
                                    + e.toString();
                            // Give error response
                            if (incoming.id == 923) {
                                listener.showFailure(e.getMessage());
                            } else {
                                // Log error and alert user
                                MainCanvas.appendLogEntry(ServerConnection.traceLog, false);
                                listener.showError(AppUtil.getLocalizedString(319) + e.toString());
                            }
                            ServerConnection.traceLog = "";
                        }
                    }
                } else {
                    // Polls every second until connectSocket opens a stream, and its notify ends
                    // the wait early. wait needs the monitor of this, hence the synchronized
                    // block.
                    synchronized (this) {
                        try {
                            wait(1000); // Wait until new stream is created
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Splits text into tag and text tokens: each '<...>' becomes one token with its brackets, and
     * text between tags keeps its spaces. Example: 'a <b> c' yields 'a ', '<b>' and ' c'. An
     * unclosed '<y' is returned as '<y', and null or blank input gives an empty Vector.
     */
    public static Vector tokenize(String data) {
        Vector results = new Vector();
        String pending = "", token = "";
        int seperator = -1;
        while (data != null) {
            data = data.trim();
            if (data.length() == 0) {
                break;
            }
            if (pending.length() > 0) {
                pending = pending + " ";
            }
            do {
                if ((seperator = data.indexOf("<")) != -1) {
                    int splitIndex = seperator;
                    token = pending + data.substring(0, splitIndex);
                    if (token.length() > 0) {
                        results.addElement(token);
                    }
                    pending = "<";
                    data = data.substring(splitIndex + 1);
                }
                if ((seperator = data.indexOf(">")) != -1) {
                    int splitIndex = seperator;
                    token = pending + data.substring(0, splitIndex + 1);
                    if (token.length() > 0) {
                        results.addElement(token);
                    }
                    pending = "";
                    data = data.substring(splitIndex + 1);
                }
            } while (((data.indexOf("<")) != -1) || ((data.indexOf(">")) != -1));
            pending += data;
            data = null;
        }
        if (pending.length() > 0) {
            results.addElement(pending);
        }
        return results;
    }

    /**
     * Fetch the contents of the url. Return null if an error occurs
     * 
     * @param url
     * @param post
     *            POST data
     */
    private synchronized byte[] fetchBytes(final String url, final String post) {
        // Spaces in the URL are encoded before connecting. Any failure, including a non-200
        // status, returns null.
        String address = AppUtil.encodeSpaces(url);
        try {
            if (fetchTimer != null) {
                fetchTimer.cancel();
                fetchTimer = null;
            }
            fetchTimer = new Timer();
            // TimedAction code 2 fires after 30 s; finally cancels the timer.
            fetchTimer.schedule(new TimedAction(this, 2), 30000);
            byte[] data = null;
            fetchConnection = (HttpConnection) Connector.open(address, Connector.READ_WRITE);
            setRequestHeaders(fetchConnection, address, 1);
            if (post == null) {
                fetchConnection.setRequestMethod(HttpConnection.GET);
                http_out = fetchConnection.openOutputStream();
                http_out.flush();
            } else {
                fetchConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                fetchConnection.setRequestMethod(HttpConnection.POST);
                fetchConnection.setRequestProperty("Content-Length", Integer.toString(post.getBytes().length));
                fetchOut = fetchConnection.openOutputStream();
                fetchOut.write(post.getBytes());
            }
            if (fetchConnection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new Exception();
            }
            fetchIn = fetchConnection.openInputStream();
            storeCookies(fetchConnection, address);
            // Get the ContentLength
            String headerField = fetchConnection.getHeaderField("Content-Length");
            // A missing, unparsable or non-positive Content-Length makes the body be read to end
            // of stream.
            int contentLength = 0;
            if (headerField != null) {
                try {
                    contentLength = Integer.parseInt(headerField);
                } catch (Exception e) {
                    contentLength = 0;
                }
            }
            if (contentLength > 0) {
                data = readFully(fetchIn, contentLength);

            } else {
                int ch;
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                while ((ch = fetchIn.read()) != (-1)) {
                    buffer.write(ch);
                }
                data = buffer.toByteArray();
            }

            return data;
        } catch (Exception e) {
            // if any error, return null
            return null;
        } finally {
            // closeAll also closes con and its streams and cancels the keep-alive timer, not only
            // the fetch connection.
            closeAll();
            fetchTimer.cancel();
        }

    }

    /**
     * Walks the header indexes until both key and value are null, and collects each value whose
     * key is exactly "Set-Cookie"; a key with different case is not matched. Nothing is stored
     * when no such header is found.
     */
    private static void storeCookies(HttpConnection con, String url) throws IOException {
        con.getHeaderField("Set-Cookie");
        Vector cookies = null;
        for (int i = 0; true; i++) {
            String key = con.getHeaderFieldKey(i);
            String value = con.getHeaderField(i);
            if (key == null && value == null) {
                break;
            } else if (key != null && key.equals("Set-Cookie")) {
                if (cookies == null) {
                    cookies = new Vector(5);
                }
                cookies.addElement(value);
            }
        }
        if (cookies != null) {
            String[] cookieValues = new String[cookies.size()];
            cookies.copyInto(cookieValues);
            CookieJar.storeCookies(url, cookieValues);
        }
    }

    /**
     * Common settings for all HTTP connections
     * 
     * @param connection
     * @param address
     * @param requestKind
     *            1 adds a no-cache header
     */
    private static void setRequestHeaders(HttpConnection connection, String address, int requestKind)
            throws IOException {
        // Adds device, network and screen details, a millisecond timestamp, and sid while logged
        // in.
        connection.setRequestProperty(AppUtil.getLocalizedString(193), MainCanvas.appVersion);
        connection.setRequestProperty("sw", "" + MainCanvas.screenWidth);
        connection.setRequestProperty("sh", "" + MainCanvas.screenHeight);
        connection.setRequestProperty("cellid", MainCanvas.getCellId());
        connection.setRequestProperty("lac", MainCanvas.getLocationAreaCode());
        connection.setRequestProperty("mnc", MainCanvas.getNetworkCode());
        connection.setRequestProperty("mcc", MainCanvas.getCountryCode());
        connection.setRequestProperty("ver", MainCanvas.appVersion);
        connection.setRequestProperty("lang",
                SettingsStore.config.getString((short) 6));
        connection.setRequestProperty("epoch", "" + System.currentTimeMillis());
        if (ServerConnection.loggedIn) {
            connection.setRequestProperty("sid", sessionId);
        }
        // User-Agent is set only when MainCanvas.userAgent is known, with config field 1 appended
        // when present.
        if (MainCanvas.userAgent != null) {
            if (SettingsStore.config.getString((short) 1) != null) {
                connection.setRequestProperty("User-Agent", MainCanvas.userAgent + " "
                        + SettingsStore.config.getString((short) 1));
            } else {
                connection.setRequestProperty("User-Agent", MainCanvas.userAgent);
            }
        }
        // getCookieHeader returns an empty string rather than null, so a Cookie header is always
        // set, possibly empty.
        String cookieHeader = CookieJar.getCookieHeader(address);
        if (cookieHeader != null) {
            connection.setRequestProperty("Cookie", cookieHeader);
        }
        if (requestKind == 1) {
            connection.setRequestProperty("Pragma", "no-cache");
        }
    }

    /**
     * Wraps the fetched bytes in field 1 of a 1005 packet; returns null when the fetch fails.
     */
    private synchronized SettingsPacket fetchBinaryPacket(short sequence, String url) {
        SettingsPacket response = new SettingsPacket((short) 1005);
        byte[] data = fetchBytes(url, null);
        if (data != null) {
            try {
                response.putValue(new PropertyValue((short) 1, data));
            } catch (Exception e) {
                return null;
            }
            response.sequence = sequence;
            return response;
        }
        return null;
    }

    /**
     * Resolves the URL against gatewayUrl, or against gatewayHost if that is null, and parses the
     * body as one serialized packet. A fetch or parse failure returns null.
     */
    private synchronized SettingsPacket fetchDataPacket(short sequence, String url, boolean isLanguagePack) {
        SettingsPacket response = new SettingsPacket(isLanguagePack ? (short) 1004 : (short) 1002);
        String origin = ServerConnection.gatewayUrl != null ? ServerConnection.gatewayUrl
                : ServerConnection.gatewayHost;
        byte[] data = fetchBytes(AppUtil.resolveRelativeUrl(origin, url), null);
        if (data != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            try {
                response.readFrom(bais);
            } catch (Exception e) {
                return null;
            }
            response.sequence = sequence;
            return response;
        }
        return null;
    }

    /**
     * Reads exactly length bytes in chunks of at most 4096. Example: 10000 bytes take reads of
     * 4096, 4096 and 1808 when each read fills its request. A length of zero returns an empty
     * array; an early end of stream or a negative length throws IOException.
     */
    private static byte[] readFully(InputStream input, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid Content-Length: " + length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int remaining = length;
        while (remaining > 0) {
            int len = input.read(buffer, 0, Math.min(buffer.length, remaining));
            if (len == -1) {
                throw new IOException("Unexpected end of stream");
            }
            out.write(buffer, 0, len);
            remaining -= len;
        }
        return out.toByteArray();
    }

    /**
     * The cast to the inferred type T is erased at runtime, so any Throwable, including a checked
     * one, propagates from a method that declares none. The method always throws; its return type
     * only lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

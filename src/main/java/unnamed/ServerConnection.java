/*
 * Carries every client request to the server and applies the server's replies to the display,
 * tabs, contact cache and stored settings. The send and request methods each build a packet of
 * numbered fields and append it to the outgoing list. The run loop on this thread takes the
 * packets one at a time, stamps a sequence number, connects on demand through ServerLink and parks
 * the packet in the sent list until a reply with the same sequence is matched by handleResponses.
 * With connection type 1, a URL gateway built from gatewayUrl, replies come back from the send
 * call and are handled inline. With type 2, a socket to gatewayHost and gatewayPort, replies come
 * in through handleResponses, and run waits on this object's monitor until signalled or timed out.
 * When the list is idle while logged in, the loop polls the server, and send failures become a
 * synthetic 301 packet that shows an error and drops the session.
 */
package unnamed;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import main.Main;

/**
 * Extends Thread so that start() runs the send loop in run. The object's own monitor is shared by
 * several methods. It is the lock for handleResponses, wake and reset, and it is what run holds
 * while sending and releases while it waits for a socket reply. Packets therefore reach
 * handleResponses from another thread only while run is waiting or idle.
 */
public final class ServerConnection extends Thread {

    /**
     * Static, so it outlives any one instance. A value set by a 203 login reply is still seen by
     * the constructor of a later connection, which then starts its queue thread at once. While it
     * is on, and the connection type is 1, enqueue routes packet 922 URL fetches to OutgoingQueue
     * instead of the outgoing list.
     */
    private static boolean localMode = false;
    /**
     * Set from field 35 of a matched 203 login reply. It is on whenever that field holds anything
     * other than 1, and off when the field is absent.
     */
    public static boolean proxyEnabled = false;
    /**
     * Set from field 37 of a matched 203 reply. It is true unless that field equals 1, and it
     * defaults to true when the field is missing.
     */
    public static boolean homeTabClosable = true;
    /**
     * Set true only by a matched 203 reply. It is cleared by login-stage error replies and by
     * showError. run reads it to decide whether idle time triggers a poll and how long a packet 2
     * may wait for its answer. showError reads it to decide whether to reset the lists.
     */
    public static boolean loggedIn;
    public static String gatewayUrl = "http://gateway.example/";
    /**
     * Host for connection type 2, kept as a string. The constructor and the first socket attempt
     * load it from record "25", falling back to the built-in host when that record is absent.
     */
    public static String gatewayHost = "gateway.example";
    /**
     * Port for connection type 2, kept as a string and loaded from record "26". On the second
     * socket attempt, connectGateway flips it between "25" and "9119" depending on the stored
     * port.
     */
    public static String gatewayPort = "25";
    /**
     * Static breadcrumb shared with the error paths. handleResponses resets it for each packet to
     * "PR:RP:OK:RT:<id>:", so packet 203 gives "PR:RP:OK:RT:203:". run appends stage markers such
     * as ":D12:EX:". Each error path writes it to the log and then sets it back to the empty
     * string.
     */
    public static String traceLog;
    /**
     * Attempt counter for socket connects inside connectGateway. Value 1 uses the stored or
     * default host and port, value 2 keeps the host and swaps the port, and any later value makes
     * the loop report failure. An error reply to packet 2 and showError both put it back to 1.
     */
    public int retryCount = 1;
    /**
     * Holds a 420 packet that answered one of our own requests. When the matching 403 arrives and
     * the contact list saves without error, its field 1 (int) and field 2 (long) are queued as the
     * stored list version. reset clears it.
     */
    public SettingsPacket listVersionPacket;
    public long reconnectDelay = 10000L;
    /**
     * Cleared, together with restarting, when a matched 203 login reply arrives.
     */
    public boolean stopped;
    /**
     * Set by restart before it logs in again, and cleared by the matched 203 reply that completes
     * that login.
     */
    public boolean restarting;
    /**
     * When present, restart cancels it and drops the reference before sending a fresh login.
     */
    public Timer reconnectTimer;
    /**
     * Set by run once a packet 300 has been sent. From then on, any call to handleResponses exits
     * the application instead of processing the batch, including a null batch in connection type
     * 1.
     */
    public boolean closing;
    /**
     * Room names whose incoming type 3 messages are discarded by the 500 handler. An error or
     * success reply to a 704 request naming the room removes it, so messages from that room are
     * accepted again.
     */
    public Vector leftRooms;
    /**
     * Group chat titles whose incoming type 2 messages are discarded by the 500 handler. Any reply
     * to a 753 request for the title removes it from this list.
     */
    public Vector leftGroupChats;
    /**
     * FIFO of packets that have not been sent yet. Every change is made while holding its monitor.
     * run waits on that monitor for up to a second when the list is empty, and enqueue and
     * setLocalMode notify it.
     */
    private Vector outgoing;
    /**
     * Tells run whether the reply to the packet it just sent has been dealt with. run clears it
     * before each send. Handlers and the no-wait packet ids set it. In socket mode, a value still
     * false after the wait counts as a missing reply.
     */
    private boolean signalled;
    /**
     * Packets handed to ServerLink and still waiting for a reply. Entries are matched by sequence
     * in findSent, and each handler calls removeSent once the request is settled. Every access is
     * made while holding this list's monitor.
     */
    private Vector sent;
    private MainCanvas display;
    private TabController tabs;
    private Main midlet;
    /**
     * Contact and group model that contact, group, presence and list-download replies insert into,
     * update and remove from.
     */
    private EntryList contactCache;
    /**
     * Raw counter behind nextSequence. run maps each value into 1..32767 before stamping a packet,
     * so sequence numbers repeat after 32767 sends.
     */
    private int sequence = 0;
    /**
     * Separate sender used for URL fetches while localMode is on. The constructor or setLocalMode
     * creates it only when it is null, so one instance serves for the life of the connection.
     */
    private OutgoingQueue queueThread;
    /**
     * Boxed integers used only as monitors. sequenceLock serialises counter increments, and
     * queueLock (below) serialises setLocalMode.
     */
    private Integer sequenceLock = new Integer(0);
    private Integer queueLock = new Integer(0);

    /**
     * Resets the static trace string and loads the socket host and port from records "25" and
     * "26", using the built-in pair when "25" is missing. Both packet lists start empty and the
     * counter starts at 0. Because localMode is static, an instance created after a login that
     * turned it on starts OutgoingQueue straight away instead of waiting for the next 203.
     */
    public ServerConnection(MainCanvas display, Main midlet, EntryList contactCache, TabController tabs) {
        this.display = display;
        this.midlet = midlet;
        this.tabs = tabs;
        this.contactCache = contactCache;
        traceLog = "";
        outgoing = new Vector();
        sent = new Vector();
        if (SettingsStore.readFirstRecord("25") == null) {
            ServerConnection.gatewayHost = "gateway.example";
            ServerConnection.gatewayPort = "25";
        } else {
            ServerConnection.gatewayHost = SettingsStore.readFirstRecord("25");
            ServerConnection.gatewayPort = SettingsStore.readFirstRecord("26");
        }
        leftRooms = new Vector();
        leftGroupChats = new Vector();
        sequence = 0;
        if (ServerConnection.localMode) {
            queueThread = new OutgoingQueue(this, this);
            queueThread.start();
        }
    }

    /**
     * Switches how URL fetches are routed, under queueLock. Turning the mode off moves anything
     * OutgoingQueue still holds back onto the outgoing list in its original order, wakes run, and
     * returns true. Turning it on starts OutgoingQueue if none exists yet and returns false. The
     * static field is set first, so enqueue sees the new mode before the packets are moved.
     */
    private boolean setLocalMode(boolean localMode) {
        synchronized (queueLock) {
            ServerConnection.localMode = localMode;
            if (!localMode) {
                Vector queued;
                if (queueThread != null && (queued = queueThread.drain()) != null && !queued.isEmpty()) {
                    synchronized (outgoing) {
                        // Takes element 0 on each pass, so the drained packets keep their order
                        // behind whatever the outgoing list already held.
                        while (!queued.isEmpty()) {
                            try {
                                outgoing.addElement(queued.elementAt(0));
                                queued.removeElementAt(0);
                            } catch (Exception ex) {
                            }
                        }
                        // Wakes run, which may be in its one-second wait on this list, so the
                        // moved packets go out without delay.
                        outgoing.notify();
                        return true;
                    }
                }
                return true;
            }
            if (queueThread == null) {
                queueThread = new OutgoingQueue(this, this);
                queueThread.start();
            }
            return false;
        }
    }

    /**
     * Makes sure ServerLink has a connection before a send, and does nothing if one is already
     * live. With connection type 1 it only recomputes gatewayUrl from record "25" (unless the mode
     * is 13) and opens nothing, so it returns true. With type 2 it opens the socket and returns
     * false when that fails, which makes run throw an IOException. A packet 2 sent from modes 49
     * or 54 gets the multi-attempt loop below.
     */
    private boolean connectGateway(SettingsPacket settingsPacket) {
        if (!ServerLink.getInstance(this).isConnected()) {
            String storedHost = SettingsStore.readFirstRecord("25");
            if (MainCanvas.connectionType == 1 && storedHost != null && MainCanvas.currentMode != 13) {
                ServerConnection.gatewayUrl = (storedHost.startsWith("http://") ? storedHost : "http://" + storedHost) + (storedHost.endsWith("/") ? "" : "/");
            } else if (MainCanvas.connectionType == 2) {
                if (settingsPacket.id == 2 && (MainCanvas.currentMode == 49 || MainCanvas.currentMode == 54)) {
                    // first try the stored gateway, then the alternative port
                    while (retryCount <= 3) {
                        // The first attempt reloads host and port from the records, so a port
                        // changed by an earlier second attempt is put back before connecting.
                        if (retryCount == 1) {
                            if (SettingsStore.readFirstRecord("25") == null) {
                                ServerConnection.gatewayHost = "gateway.example";
                                ServerConnection.gatewayPort = "25";
                            } else {
                                ServerConnection.gatewayHost = SettingsStore.readFirstRecord("25");
                                ServerConnection.gatewayPort = SettingsStore.readFirstRecord("26");
                            }
                        } else {
                            // Any attempt after the second ends the loop with failure. With
                            // retryCount at 3 this returns false at once.
                            if (retryCount != 2) {
                                return false;
                            }
                            // The second attempt keeps the host and swaps only the port. A stored
                            // port of "9119" gives "25", and any other stored port, or none, gives
                            // "9119".
                            if (SettingsStore.readFirstRecord("26") != null && SettingsStore.readFirstRecord("26").equals("9119")) {
                                ServerConnection.gatewayPort = "25";
                            } else {
                                ServerConnection.gatewayPort = "9119";
                            }
                        }
                        // Success returns immediately. On failure the half-open ServerLink is
                        // closed and its instance cleared, so the next getInstance builds a new
                        // one, and retryCount moves on so the next pass tries the other port.
                        try {
                            ServerLink.getInstance(this).connectSocket(ServerConnection.gatewayHost, ServerConnection.gatewayPort);
                            return true;
                        } catch (Exception ex) {
                            ServerLink.getInstance(this).closeSocket();
                            ServerLink.clearInstance();
                            ++retryCount;
                        }
                    }
                    // Reached only when the loop body never runs, that is when retryCount is
                    // already above 3 on entry. Every pass through the loop returns from inside
                    // it.
                    return true;
                }
                // Any other type-2 send gets a single attempt with the current host and port. On
                // failure the instance is discarded and false is returned, so run reports the
                // connection error.
                try {
                    ServerLink.getInstance(this).connectSocket(ServerConnection.gatewayHost, ServerConnection.gatewayPort);
                } catch (Exception ex) {
                    ServerLink.getInstance(this).closeSocket();
                    ServerLink.clearInstance();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Single entry point that every sender in this class uses to queue a packet for run. A 922 URL
     * fetch, while localMode is on with connection type 1 and OutgoingQueue exists, is added to
     * OutgoingQueue's own list under both monitors and wakes that thread instead. Either way the
     * packet is not numbered yet; run assigns the sequence when it actually sends.
     */
    private void enqueue(SettingsPacket settingsPacket) {
        synchronized (outgoing) {
            if (ServerConnection.localMode && settingsPacket.id == 922 && MainCanvas.connectionType == 1 && queueThread != null) {
                OutgoingQueue queue = queueThread;
                synchronized (queue.queue) {
                    queue.queue.addElement(settingsPacket);
                    queue.queue.notify();
                }
                return;
            }
            outgoing.addElement(settingsPacket);
            outgoing.notify();
        }
    }

    /**
     * Packet 925, with the language code in field 1. In socket mode run does not wait for its
     * reply, and an error or success reply to it neither shows anything nor wakes run. The 1004
     * handler calls this after saving a language pack while logged in.
     */
    public final void sendLanguage(String languageCode) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 925);
        settingsPacket.putValue(new PropertyValue((short) 1, languageCode));
        enqueue(settingsPacket);
    }

    /**
     * Builds packet 922, which asks the server to fetch a URL on the client's behalf. Field 1 is 2
     * when postData is given and 1 otherwise. Field 4 carries kind, and the 923 handler routes
     * results by it: 2 for images, 1 for pages, 3 discarded. Field 5 holds the display cache key
     * when one is given. Fields 7 to 10 carry the current cell, area, country and network codes.
     * The reply is matched through sent, and requestingPage tells the handler which PageManager
     * receives the result.
     */
    public final void requestUrl(int kind, String url, final String postData, final String imageKey, final PageManager pageManager, int n2) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 922);
        settingsPacket.putValue(new PropertyValue((short) 1, (postData != null) ? ((byte) 2) : ((byte) 1)));
        settingsPacket.putValue(new PropertyValue((short) 2, url));
        if (postData != null) {
            settingsPacket.putValue(new PropertyValue((short) 3, postData));
        }
        settingsPacket.putValue(new PropertyValue((short) 4, kind));
        if (imageKey != null) {
            settingsPacket.putValue(new PropertyValue((short) 5, imageKey));
        }
        settingsPacket.putValue(new PropertyValue((short) 6, 0));
        settingsPacket.putValue(new PropertyValue((short) 7, MainCanvas.getCellId()));
        settingsPacket.putValue(new PropertyValue((short) 8, MainCanvas.getLocationAreaCode()));
        settingsPacket.putValue(new PropertyValue((short) 9, MainCanvas.getCountryCode()));
        settingsPacket.putValue(new PropertyValue((short) 10, MainCanvas.getNetworkCode()));
        String cookieHeader;
        // Field 11 is added only when the cookie jar has a non-empty header for this URL. Cookies
        // in the 923 reply are stored back under the same URL.
        if (!(cookieHeader = CookieJar.getCookieHeader(url)).equals("")) {
            settingsPacket.putValue(new PropertyValue((short) 11, new String[] { cookieHeader }));
        }
        if (pageManager != null) {
            settingsPacket.requestingPage = pageManager;
        }
        enqueue(settingsPacket);
    }

    /**
     * Packet 1001. run treats 1001, 1003 and 1005 specially: whatever the connection type, it
     * passes the reply batch straight to handleResponses right after the send instead of waiting.
     */
    public final void requestLanguageList(String url) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 1001);
        settingsPacket.putValue(new PropertyValue((short) 1, url));
        enqueue(settingsPacket);
    }

    /**
     * Packet 1003. Like 1001, run handles its reply inline, immediately after the send.
     */
    public final void requestLanguagePack(String url) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 1003);
        settingsPacket.putValue(new PropertyValue((short) 1, url));
        enqueue(settingsPacket);
    }

    /**
     * Generic packet with the caller's id and a single string in field 1.
     */
    public final void sendCommand(short id, String value) {
        final SettingsPacket settingsPacket = new SettingsPacket(id);
        settingsPacket.putValue(new PropertyValue((short) 1, value));
        enqueue(settingsPacket);
    }

    /**
     * Packet 753. Whether the reply is an error or a success, handleResponses removes chatTitle
     * from leftGroupChats without waking run, and socket mode never waits for it.
     */
    public final void sendLeaveGroupChat(String chatTitle, byte kind) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 753);
        settingsPacket.putValue(new PropertyValue((short) 1, chatTitle));
        settingsPacket.putValue(new PropertyValue((short) 2, kind));
        enqueue(settingsPacket);
    }

    /**
     * Packet 754, carrying the chat title in field 1 and kind as a byte in field 2.
     */
    public final void requestGroupChatMembers(String chatTitle, byte kind) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 754);
        settingsPacket.putValue(new PropertyValue((short) 1, chatTitle));
        settingsPacket.putValue(new PropertyValue((short) 2, kind));
        enqueue(settingsPacket);
    }

    /**
     * Packet 913. The keywords get a trailing space before going into field 1, and fromChat
     * travels in field 2. The 914 reply reads field 2 back, and only a value of 1 lets a vibration
     * or sound play. An error reply caches a 12 by 12 placeholder cut from cached image 129 under
     * the padded keyword string.
     */
    public final void requestEmoticons(final String keywords, final int fromChat) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 913);
        settingsPacket.putValue(new PropertyValue((short) 1, keywords + " "));
        settingsPacket.putValue(new PropertyValue((short) 2, fromChat));
        enqueue(settingsPacket);
    }

    /**
     * Packet 703, carrying only the room name. A 701 reply to it opens a locked room session tab,
     * and a success reply makes an existing room tab visible. An error is written into the room as
     * a red line, or shown as a notice if the room cannot take it.
     */
    public final void sendJoinRoom(final String roomName, final boolean b) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 703);
        settingsPacket.putValue(new PropertyValue((short) 1, roomName));
        enqueue(settingsPacket);
    }

    /**
     * Packet 10, with a fixed 1 in field 1 and one log line in field 2. After a login it is used
     * to upload stored log entries. Its error reply is dropped silently, and socket mode never
     * waits for it.
     */
    private void sendLogLine(short id, final String logLine) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 10);
        settingsPacket.putValue(new PropertyValue((short) 1, (short) 1));
        settingsPacket.putValue(new PropertyValue((short) 2, logLine));
        enqueue(settingsPacket);
    }

    /**
     * Packet 921, with the flag in field 1. An error reply re-sends the same value taken from the
     * failed request, so the setting keeps being retried until a reply comes back without error. A
     * success reply is silent.
     */
    public final void sendAlertsEnabled(final byte enabled) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 921);
        settingsPacket.putValue(new PropertyValue((short) 1, enabled));
        enqueue(settingsPacket);
    }

    /**
     * Packet 11, the answer to a server query (packet 12). kind 1 returns a numeric setting, kind
     * 2 a stored key/value pair. Field 3 is left out when the value is null.
     */
    private void sendSettingValue(byte kind, final String key, final String value) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 11);
        settingsPacket.putValue(new PropertyValue((short) 1, kind));
        settingsPacket.putValue(new PropertyValue((short) 2, key));
        if (value != null) {
            settingsPacket.putValue(new PropertyValue((short) 3, value));
        }
        enqueue(settingsPacket);
    }

    /**
     * Packet 504, with a fixed 1 in field 1 and the image bytes in field 2. An imageType of -1
     * leaves field 4 out. On success, a URL in reply field 1 is opened. Without such a URL, a
     * forAvatar value of 0 opens the photo home page instead.
     */
    public final void sendPhoto(final short n, final byte[] imageData, final short imageType, final byte forAvatar) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 504);
        settingsPacket.putValue(new PropertyValue((short) 1, (short) 1));
        settingsPacket.putValue(new PropertyValue((short) 2, imageData));
        if (imageType != -1) {
            settingsPacket.putValue(new PropertyValue((short) 4, imageType));
        }
        settingsPacket.putValue(new PropertyValue((short) 5, forAvatar));
        enqueue(settingsPacket);
    }

    public final void requestCaptcha() {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 101);
        settingsPacket.putValue(new PropertyValue((short) 1, MainCanvas.screenWidth));
        settingsPacket.putValue(new PropertyValue((short) 1, MainCanvas.screenHeight));
        enqueue(settingsPacket);
    }

    /**
     * Packet 17, with the code in field 1. An error reply to it is handled like a failed login:
     * progress and footer closed, session id cleared, socket closed, and the mode set back to 15.
     */
    public final void sendVerificationCode(final String code) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 17);
        settingsPacket.putValue(new PropertyValue((short) 1, code));
        enqueue(settingsPacket);
    }

    /**
     * Fetches an image as a kind 2 URL request, keyed by the original url rather than the built
     * address. The 923 reply then stores the bytes in the display cache under the name callers
     * look up.
     */
    public final void requestImage(final String url) {
        requestUrl(2, MainCanvas.buildUrl(url), null, url, null, 0);
    }

    /**
     * Same as requestImage, with width and height folded into the built URL. Incoming chat
     * messages use it with the chat icon size taken from fields 31 and 32 of the login reply.
     */
    public final void requestSizedImage(final String url, final int width, final int height) {
        requestUrl(2, MainCanvas.buildImageUrl(url, width, height), null, url, null, 0);
    }

    /**
     * Uses url unchanged, both as the address to fetch and as the cache key.
     */
    public final void requestImageUrl(final String url) {
        requestUrl(2, url, null, url, null, 0);
    }

    /**
     * Packet 1005, answered inline by run. The reply's field 1 bytes are turned into a string with
     * the platform default charset and handed to the display's username check.
     */
    public final void requestUsernameCheck(final String url) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 1005);
        settingsPacket.putValue(new PropertyValue((short) 1, url));
        enqueue(settingsPacket);
    }

    /**
     * Sends no cache key, so the 923 reply goes to pageManager.storeImage instead of the display
     * cache and is followed by a prefetch of the next page. A non-200 status stores null bytes for
     * the URL.
     */
    public final void requestPageImage(final String url, final PageManager pageManager) {
        requestUrl(2, url, null, null, pageManager, 0);
    }

    /**
     * Packet 904, with the number in field 2. A success reply closes progress, switches to mode 15
     * and shows a confirmation notice.
     */
    public final void requestPasswordReset(final String mobileNumber) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 904);
        settingsPacket.putValue(new PropertyValue((short) 2, mobileNumber));
        enqueue(settingsPacket);
    }

    /**
     * Packet 926, carrying the service id as a one-byte array. The 208 handler issues it when no
     * stored record exists for that service. A matching 927 reply is applied and, if that
     * succeeds, saved.
     */
    private void requestServiceIcons(byte serviceId) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 926);
        final byte[] payload;
        (payload = new byte[1])[0] = serviceId;
        settingsPacket.putValue(new PropertyValue((short) 1, payload));
        enqueue(settingsPacket);
    }

    /**
     * Packet 417, with the username in field 1 and a fixed 2 in field 2. Errors show a notice;
     * successes are silent and never awaited.
     */
    public final void sendFriendRequest(final String username, final boolean b) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 417);
        settingsPacket.putValue(new PropertyValue((short) 1, username));
        settingsPacket.putValue(new PropertyValue((short) 2, (byte) 2));
        enqueue(settingsPacket);
    }

    /**
     * Puts roomName in field 1 and targetName in field 2, the reverse of the parameter order.
     */
    public final void sendRoomCommand(short id, final String targetName, final String roomName) {
        final SettingsPacket settingsPacket = new SettingsPacket(id);
        settingsPacket.putValue(new PropertyValue((short) 1, roomName));
        settingsPacket.putValue(new PropertyValue((short) 2, targetName));
        enqueue(settingsPacket);
    }

    /**
     * With a chat title, the invite is packet 752, keyed by that title. Without one it is 751,
     * keyed by contactName. The invitee and kind follow in fields 2 and 3. An error reply to
     * either shows the server's text, and run does not wait for them.
     */
    public final void sendInvite(final String contactName, final String invitee, final String chatTitle, final byte kind) {
        SettingsPacket settingsPacket;
        if (chatTitle != null) {
            settingsPacket = new SettingsPacket((short) 752);
            settingsPacket.putValue(new PropertyValue((short) 1, chatTitle));
        } else {
            settingsPacket = new SettingsPacket((short) 751);
            settingsPacket.putValue(new PropertyValue((short) 1, contactName));
        }
        settingsPacket.putValue(new PropertyValue((short) 2, invitee));
        settingsPacket.putValue(new PropertyValue((short) 3, kind));
        enqueue(settingsPacket);
    }

    /**
     * Stores the password first. If the username differs from the stored one, it also stores the
     * new name, blanks config fields 3 and 4 and deletes every entry store, so the previous user's
     * contacts are not reused. The config is saved before packet 200 is built. Its 201 reply
     * carries the challenge that sendHash answers.
     */
    public final void login(final String username, final String password) {
        MainCanvas.storeWriteFailed = false;
        SettingsStore.config.putValue(new PropertyValue((short) 2, password));
        if (!username.equals(SettingsStore.config.getString((short) 1))) {
            SettingsStore.config.putValue(new PropertyValue((short) 1, username));
            SettingsStore.config.putValue(new PropertyValue((short) 3, ""));
            SettingsStore.config.putValue(new PropertyValue((short) 4, ""));
            EntryList.deleteAllStores();
        }
        SettingsStore.saveConfig();
        if (!SettingsStore.isConfigValid()) {
            // A config that fails validation reloads theme settings and resets the display before
            // the login goes out.
            MainCanvas.theme = MainCanvas.loadSettings(true);
            display.reset();
        }
        // The client version string is "J2MEv" plus the version and build id. For appVersion
        // "4.10", the field 3 value computed below is 4 * 100 + 10 = 410, cast to short.
        final String clientVersion = "J2MEv" + MainCanvas.appVersion + MainCanvas.buildId;
        // "major.minor" becomes major * 100 + minor
        final int version = Integer.parseInt(MainCanvas.appVersion.substring(0, MainCanvas.appVersion.indexOf("."))) * 100
                + Integer.parseInt(MainCanvas.appVersion.substring(MainCanvas.appVersion.indexOf(".") + 1, MainCanvas.appVersion.length()));
        final SettingsPacket settingsPacket;
        (settingsPacket = new SettingsPacket((short) 200)).putValue(new PropertyValue((short) 1, (short) 1));
        settingsPacket.putValue(new PropertyValue((short) 2, (byte) 2));
        settingsPacket.putValue(new PropertyValue((short) 3, (short) version));
        settingsPacket.putValue(new PropertyValue((short) 5, username));
        settingsPacket.putValue(new PropertyValue((short) 7, clientVersion));
        settingsPacket.putValue(new PropertyValue((short) 8, MainCanvas.userAgent));
        settingsPacket.putValue(new PropertyValue((short) 11, MainCanvas.fontHeight));
        // Usable area reported to the server: 6 pixels narrower than the screen, and the screen
        // height minus the header height.
        settingsPacket.putValue(new PropertyValue((short) 12, MainCanvas.screenWidth - 6));
        settingsPacket.putValue(new PropertyValue((short) 13, MainCanvas.screenHeight - MainCanvas.headerHeight));
        settingsPacket.putValue(new PropertyValue((short) 15, SettingsStore.config.getString((short) 6)));
        settingsPacket.putValue(new PropertyValue((short) 16, MainCanvas.theme.getInt((short) 1).intValue()));
        if (MainCanvas.getCellId() != null) {
            settingsPacket.putValue(new PropertyValue((short) 17, MainCanvas.getCellId()));
        }
        // Field 9 depends on the session. If a session id survives from before, it is sent in
        // field 18 with display.pageCount as a byte. Otherwise config field 7 equal to 1 sends 99,
        // and anything else sends 1.
        if (ServerLink.sessionId != null) {
            settingsPacket.putValue(new PropertyValue((short) 18, ServerLink.sessionId));
            settingsPacket.putValue(new PropertyValue((short) 9, (byte) display.pageCount));
        } else if (SettingsStore.config.getInt((short) 7).intValue() == 1) {
            settingsPacket.putValue(new PropertyValue((short) 9, (byte) 99));
        } else {
            settingsPacket.putValue(new PropertyValue((short) 9, (byte) 1));
        }
        // Setting 17 equal to 1 sends 1, and any other value sends 0. The cell, area, country and
        // network codes below are each added only when available.
        settingsPacket.putValue(new PropertyValue((short) 19, SettingsStore.getSetting(17) == 1 ? (byte) 1 : (byte) 0));
        if (MainCanvas.getLocationAreaCode() != null) {
            settingsPacket.putValue(new PropertyValue((short) 20, MainCanvas.getLocationAreaCode()));
        }
        if (MainCanvas.getCountryCode() != null) {
            settingsPacket.putValue(new PropertyValue((short) 21, MainCanvas.getCountryCode()));
        }
        if (MainCanvas.getNetworkCode() != null) {
            settingsPacket.putValue(new PropertyValue((short) 22, MainCanvas.getNetworkCode()));
        }
        enqueue(settingsPacket);
    }

    /**
     * Packet 800. Fields 4 and 5 are fixed at 0 and 1, and s and s2 go into fields 1 and 2.
     */
    public final void sendRegister(final String s, final String s2, final int n, final int n2) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 800);
        settingsPacket.putValue(new PropertyValue((short) 4, (byte) 0));
        settingsPacket.putValue(new PropertyValue((short) 5, (byte) 1));
        settingsPacket.putValue(new PropertyValue((short) 1, s));
        settingsPacket.putValue(new PropertyValue((short) 2, s2));
        enqueue(settingsPacket);
    }

    /**
     * Reuses the last 906 packet stored on the display, relabels that same object as 907 and adds
     * field 1. Whatever the server sent in it, such as field 30, is echoed back. The 907 reply
     * then uses field 30 to reset that service's state.
     */
    public final void sendAcceptCall(final byte b) {
        final SettingsPacket settingsPacket;
        (settingsPacket = display.imAccount).id = 907;
        settingsPacket.putValue(new PropertyValue((short) 1, (byte) 1));
        enqueue(settingsPacket);
    }

    /**
     * serviceId is cut to a byte in field 1. Only id 206 carries fields 2 and 3, and an error
     * reply to 206 shows a notice and, in setup stage 1, resyncs the registry.
     */
    public final void sendAction(short id, final int serviceId, final int n2, final boolean b) {
        final SettingsPacket settingsPacket = new SettingsPacket(id);
        settingsPacket.putValue(new PropertyValue((short) 1, (byte) serviceId));
        if (id == 206) {
            settingsPacket.putValue(new PropertyValue((short) 2, (byte) n2));
            settingsPacket.putValue(new PropertyValue((short) 3, (byte) 0));
        }
        enqueue(settingsPacket);
    }

    /**
     * Packet 713, with no fields. Callers check hasPending(713) first, so a second request is not
     * queued while one is waiting or in flight. An error reply sets the room list's empty-list
     * text, and socket mode does not wait for it.
     */
    public final void requestRoomCategories() {
        enqueue(new SettingsPacket((short) 713));
    }

    /**
     * Packet 716. A 717 reply unmarks the category whose id is in field 1 and sets its text. An
     * error removes that category entry and shows the reason.
     */
    public final void requestCategoryRooms(final short categoryId, final byte firstPage) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 716);
        settingsPacket.putValue(new PropertyValue((short) 1, categoryId));
        settingsPacket.putValue(new PropertyValue((short) 2, firstPage));
        enqueue(settingsPacket);
    }

    /**
     * Packet 711. A 701 reply to it builds the room entry and inserts it after an existing
     * unmarked entry with the same id. A notice is shown if that insert fails or the room tab
     * cannot take a confirmation line.
     */
    public final void sendAddFavoriteRoom(final String roomName) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 711);
        settingsPacket.putValue(new PropertyValue((short) 1, roomName));
        enqueue(settingsPacket);
    }

    /**
     * Packet 712, with categoryId in field 1 and the room name in field 2.
     */
    public final void sendRemoveFavoriteRoom(final String roomName, final short categoryId) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 712);
        settingsPacket.putValue(new PropertyValue((short) 1, categoryId));
        settingsPacket.putValue(new PropertyValue((short) 2, roomName));
        enqueue(settingsPacket);
    }

    /**
     * Packet 103. The client version string goes into both fields 9 and 10. A success reply saves
     * this request's username and password as the stored credentials and deletes all entry stores.
     */
    public final void sendSignupInfo(final String username, final String password, final String mobileNumber, final String captchaToken, final String captchaAnswer) {
        final String clientVersion = "J2MEv" + MainCanvas.appVersion + MainCanvas.buildId;
        final SettingsPacket settingsPacket;
        (settingsPacket = new SettingsPacket((short) 103)).putValue(new PropertyValue((short) 1, username));
        settingsPacket.putValue(new PropertyValue((short) 2, password));
        settingsPacket.putValue(new PropertyValue((short) 3, mobileNumber));
        settingsPacket.putValue(new PropertyValue((short) 4, captchaToken));
        settingsPacket.putValue(new PropertyValue((short) 5, captchaAnswer));
        settingsPacket.putValue(new PropertyValue((short) 9, clientVersion));
        settingsPacket.putValue(new PropertyValue((short) 10, clientVersion));
        enqueue(settingsPacket);
    }

    /**
     * Packet 7. A 6 reply to it closes dialogs, and when pageId is 5 it opens a text form in mode
     * 36 holding the reply's field 1.
     */
    public final void requestTextPage(final int pageId) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 7);
        settingsPacket.putValue(new PropertyValue((short) 1, pageId));
        enqueue(settingsPacket);
    }

    /**
     * Packet 419, with a long timestamp. A success reply closes progress and navigates back, and
     * it stores the connection type if setting 10 is still -1. It also asks for room categories
     * when the rooms tab exists, the list is empty and no 713 is pending.
     */
    private void sendTimestamp(final long timestamp) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 419);
        settingsPacket.putValue(new PropertyValue((short) 1, timestamp));
        enqueue(settingsPacket);
    }

    public final void sendRaw(final short id) {
        enqueue(new SettingsPacket(id));
    }

    /**
     * Answers the login challenge. Field 1 is the Java String hashCode of the challenge followed
     * by the lower-cased password. For challenge "a" and password "B" the string is "ab", whose
     * hash is 97 * 31 + 98 = 3105. An error reply to 202 is handled as a failed login.
     */
    private void sendHash(final String password, final String challenge) {
        final SettingsPacket settingsPacket;
        (settingsPacket = new SettingsPacket((short) 202)).putValue(new PropertyValue((short) 1, (challenge + password.toLowerCase()).hashCode()));
        enqueue(settingsPacket);
    }

    /**
     * Packet 9. Replies to it, whether error or success, are silent and never awaited in socket
     * mode.
     */
    public final void sendInviteAnswer(final byte accept, final short code) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 9);
        settingsPacket.putValue(new PropertyValue((short) 1, accept));
        settingsPacket.putValue(new PropertyValue((short) 2, code));
        enqueue(settingsPacket);
    }

    /**
     * Packet 900. A success reply reselects the current tab and shows the server's text.
     */
    public final void sendSmsInvite(final String mobileNumber, final String name) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 900);
        settingsPacket.putValue(new PropertyValue((short) 1, mobileNumber));
        settingsPacket.putValue(new PropertyValue((short) 2, name));
        enqueue(settingsPacket);
    }

    /**
     * Packet 500 with field 3 fixed at 1. Field 2 holds MainCanvas.lastUrl for kind 2 and the
     * stored username otherwise. A contactId or textColor of -1 leaves that field out, and field 8
     * holds the bytes when data is given, else the text. handleResponses matches replies on the
     * kind in field 1 and never wakes run for them.
     */
    public final void sendPrivateMessage(final short kind, final String recipient, final int contactId, final String text, final byte[] data, final short contentType, final int textColor) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 500);
        settingsPacket.putValue(new PropertyValue((short) 1, (byte) kind));
        settingsPacket.putValue(new PropertyValue((short) 2, (kind == 2) ? MainCanvas.lastUrl : SettingsStore.config.getString((short) 1)));
        settingsPacket.putValue(new PropertyValue((short) 3, (byte) 1));
        settingsPacket.putValue(new PropertyValue((short) 4, recipient));
        if (contactId != -1) {
            settingsPacket.putValue(new PropertyValue((short) 5, contactId));
        }
        settingsPacket.putValue(new PropertyValue((short) 6, contentType));
        if (data == null) {
            settingsPacket.putValue(new PropertyValue((short) 8, text));
        } else {
            settingsPacket.putValue(new PropertyValue((short) 8, data));
        }
        if (textColor != -1) {
            settingsPacket.putValue(new PropertyValue((short) 13, textColor));
        }
        enqueue(settingsPacket);
    }

    /**
     * Same packet 500 layout, with messageType in field 3 and no contact id. An error reply with
     * field 3 above 1 is written into the chat named by field 4.
     */
    public final void sendRoomMessage(final short kind, final String chatTitle, final String text, final int messageType, final byte[] data, final short contentType, final int textColor) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 500);
        settingsPacket.putValue(new PropertyValue((short) 1, (byte) kind));
        settingsPacket.putValue(new PropertyValue((short) 2, SettingsStore.config.getString((short) 1)));
        settingsPacket.putValue(new PropertyValue((short) 3, (byte) messageType));
        settingsPacket.putValue(new PropertyValue((short) 4, chatTitle));
        settingsPacket.putValue(new PropertyValue((short) 6, contentType));
        if (data == null) {
            settingsPacket.putValue(new PropertyValue((short) 8, text));
        } else {
            settingsPacket.putValue(new PropertyValue((short) 8, data));
        }
        if (textColor != -1) {
            settingsPacket.putValue(new PropertyValue((short) 13, textColor));
        }
        enqueue(settingsPacket);
    }

    /**
     * Generic packet with the caller's id and one int in field 1.
     */
    public final void sendValue(final short id, final int value) {
        final SettingsPacket settingsPacket = new SettingsPacket(id);
        settingsPacket.putValue(new PropertyValue((short) 1, value));
        enqueue(settingsPacket);
    }

    /**
     * Packet 408, with only the name in field 2. The 401 reply matched to it inserts the group. In
     * modes 57 or 52 it also rebuilds the open form's group choice with the new group selected,
     * and otherwise it switches to mode 10.
     */
    public final void sendCreateGroup(final String groupName) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 408);
        settingsPacket.putValue(new PropertyValue((short) 2, groupName));
        enqueue(settingsPacket);
    }

    /**
     * Packet 410. A success reply renames the selected group in the cache and saves it.
     */
    public final void sendRenameGroup(final String groupName, final int groupId) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 410);
        settingsPacket.putValue(new PropertyValue((short) 1, groupId));
        settingsPacket.putValue(new PropertyValue((short) 2, groupName));
        enqueue(settingsPacket);
    }

    /**
     * Packet 600. An error reply writes field 2 back into display.presence, so previousPresence
     * must be the value to restore.
     */
    public final void sendPresence(int presence, int previousPresence) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 600);
        settingsPacket.putValue(new PropertyValue((short) 1, (byte) presence));
        settingsPacket.putValue(new PropertyValue((short) 2, (byte) previousPresence));
        enqueue(settingsPacket);
    }

    /**
     * Packet 601. An error reply saves field 2 into config field 4, putting the earlier status
     * back.
     */
    public final void sendStatusMessage(final String statusMessage, final String previousStatus) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 601);
        settingsPacket.putValue(new PropertyValue((short) 1, statusMessage));
        settingsPacket.putValue(new PropertyValue((short) 2, previousStatus));
        enqueue(settingsPacket);
    }

    /**
     * Packet 602. An error reply saves field 2 into config field 3, putting the earlier picture
     * key back.
     */
    public final void sendDisplayPicture(final String pictureKey, final String previousPicture) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 602);
        settingsPacket.putValue(new PropertyValue((short) 1, pictureKey));
        settingsPacket.putValue(new PropertyValue((short) 2, previousPicture));
        enqueue(settingsPacket);
    }

    /**
     * Packet 411. A groupId of -1 sends no field 2, and the success handler then stores "-1" as
     * the contact's group value.
     */
    public final void sendMoveContact(final int contactId, final int groupId) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 411);
        settingsPacket.putValue(new PropertyValue((short) 1, contactId));
        if (groupId != -1) {
            settingsPacket.putValue(new PropertyValue((short) 2, groupId));
        }
        enqueue(settingsPacket);
    }

    /**
     * Forwards imName, imType and groupId to the full builder, with every other field null and
     * optIn false.
     */
    public final void sendAddImContact(final String s, final String s2, final String imName, final byte imType, final int groupId, final boolean b2, final String s4) {
        sendAddContact(null, null, null, null, null, null, null, null, groupId, false, null, imName, imType);
    }

    /**
     * Public form without IM fields. Passing imType -1 keeps field 31 out of the packet.
     */
    public final void sendAddContact(final String nickname, final String mobileNumber, final String username, final String s4, final String s5, final String s6, final String s7, final String s8, final int groupId, final boolean optIn, final String s9) {
        sendAddContact(nickname, mobileNumber, username, null, null, null, null, null, groupId, optIn, null, null, (byte) (-1));
    }

    /**
     * Builds packet 405 and adds only the values that are present: non-null strings, and groupId
     * or imType other than -1. The opt-in byte in field 24 is sent only together with a username
     * in field 12. A 402 reply matched to this request inserts the new contact and saves it if it
     * has a name or title.
     */
    private void sendAddContact(final String nickname, final String mobileNumber, final String username, final String s4, final String s5, final String s6, final String s7, final String s8, final int groupId, final boolean optIn, final String s9, final String imName, final byte imType) {
        final SettingsPacket settingsPacket = new SettingsPacket((short) 405);
        if (groupId != -1) {
            settingsPacket.putValue(new PropertyValue((short) 2, groupId));
        }
        if (nickname != null) {
            settingsPacket.putValue(new PropertyValue((short) 3, nickname));
        }
        if (username != null) {
            settingsPacket.putValue(new PropertyValue((short) 12, username));
            settingsPacket.putValue(new PropertyValue((short) 24, optIn ? (byte) 1 : (byte) 0));
        }
        if (s5 != null) {
            settingsPacket.putValue(new PropertyValue((short) 14, s5));
        }
        if (s4 != null) {
            settingsPacket.putValue(new PropertyValue((short) 16, s4));
        }
        if (s6 != null) {
            settingsPacket.putValue(new PropertyValue((short) 18, s6));
        }
        if (s7 != null) {
            settingsPacket.putValue(new PropertyValue((short) 22, s7));
        }
        if (s8 != null) {
            settingsPacket.putValue(new PropertyValue((short) 29, s8));
        }
        if (mobileNumber != null) {
            settingsPacket.putValue(new PropertyValue((short) 8, mobileNumber));
        }
        if (s9 != null) {
            settingsPacket.putValue(new PropertyValue((short) 26, s9));
        }
        if (imName != null) {
            settingsPacket.putValue(new PropertyValue((short) 30, imName));
        }
        if (imType != -1) {
            settingsPacket.putValue(new PropertyValue((short) 31, imType));
        }
        enqueue(settingsPacket);
    }

    /**
     * Packet 407, with contactId in field 1 and the other values only when present. IM names and
     * types go in as parallel arrays only when both vectors are non-empty and the same size;
     * otherwise both fields are left out. Each type is parsed from its string form and cut to a
     * byte, so a non-numeric element throws NumberFormatException.
     */
    public final void sendEditContact(final String nickname, final String mobileNumber, final String username, final Vector imNames, final Vector imTypes, final int contactId, final int groupId) {
        final SettingsPacket settingsPacket;
        (settingsPacket = new SettingsPacket((short) 407)).putValue(new PropertyValue((short) 1, contactId));
        if (nickname != null) {
            settingsPacket.putValue(new PropertyValue((short) 3, nickname));
        }
        if (mobileNumber != null) {
            settingsPacket.putValue(new PropertyValue((short) 8, mobileNumber));
        }
        if (username != null) {
            settingsPacket.putValue(new PropertyValue((short) 12, username));
        }
        if (groupId != -1) {
            settingsPacket.putValue(new PropertyValue((short) 2, groupId));
        }
        if (imNames != null && imNames.size() > 0 && imTypes != null && imTypes.size() > 0 && imTypes.size() == imNames.size()) {
            final String[] names = new String[imTypes.size()];
            final byte[] types = new byte[imTypes.size()];
            for (int i = 0; i < imTypes.size(); ++i) {
                types[i] = (byte) Integer.parseInt(imTypes.elementAt(i).toString());
                names[i] = imNames.elementAt(i).toString();
            }
            settingsPacket.putValue(new PropertyValue((short) 30, names));
            settingsPacket.putValue(new PropertyValue((short) 31, types));
        }
        enqueue(settingsPacket);
    }

    /**
     * Lets another thread end run's socket-mode wait as if a reply had arrived, by setting
     * signalled under the same monitor run waits on.
     */
    public final synchronized void wake() {
        signalled = true;
        this.notify();
    }

    /**
     * Applies a batch of server packets in order, each chosen by its id. Other threads get in only
     * while run is waiting or outside its synchronized block, and run itself can call in. While
     * closing it exits the application, and a null batch shuts the display down. An exception in
     * any packet is printed and rethrown with the trace string as its message, and the rest of the
     * batch is skipped.
     */
    public final synchronized void handleResponses(SettingsPacket[] packets) {
        try {
            String trace = "PR:";
            if (closing) {
                midlet.exitApp();
                return;
            }
            if (packets == null) {
                display.shutdown(true);
                return;
            }
            String prefix = trace + "RP:OK:";
            for (int i = 0; i < packets.length; i++) {
                // Each packet overwrites traceLog, so a rethrown exception and any log line
                // written below name the id of the packet being processed.
                traceLog = prefix + "RT:" + packets[i].id + ":";
                try {
                    switch (packets[i].id) {
                        case 0: {
                            // error reply to one of our requests
                            SettingsPacket request;
                            // The failed request is found by sequence. wakeSender starts true, and
                            // each case that run does not wait for turns it off.
                            if ((request = findSent(packets[i].sequence)) != null) {
                                boolean wakeSender = true;
                                switch (request.id) {
                                    // A failed packet 2 ends the connection attempt. The socket
                                    // and instance are dropped, the connection type is reloaded
                                    // from setting 10, the user is marked logged out and
                                    // retryCount goes back to 1. Modes 49 and 54 get fixed
                                    // notices, and other modes show the server's text.
                                    case 2:
                                        display.closeProgressBar();
                                        if (ServerLink.getInstance(this) != null) {
                                            ServerLink.getInstance(this).closeSocket();
                                            ServerLink.clearInstance();
                                            MainCanvas.connectionType = SettingsStore.getSetting(10);
                                        }
                                        ServerConnection.loggedIn = false;
                                        retryCount = 1;
                                        if (MainCanvas.currentMode == 49) {
                                            display.pushNotice(AppUtil.getLocalizedString(277), 52, AppUtil.getLocalizedString(120), MainCanvas.currentMode, 1, -1);
                                            break;
                                        }
                                        if (MainCanvas.currentMode == 54) {
                                            display.pushNotice(AppUtil.getLocalizedString(84), 108, AppUtil.getLocalizedString(120), MainCanvas.currentMode, 9, -1);
                                            break;
                                        }
                                        display.pushNotice(packets[i].getString((short) 2), MainCanvas.actionCode, AppUtil.getLocalizedString(120), MainCanvas.currentMode, 2, -1);
                                        break;
                                    // Fire-and-forget requests: the error is dropped with no
                                    // notice and without waking run.
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 302:
                                    case 925:
                                        wakeSender = false;
                                        break;
                                    // Login-stage failures. Progress and footer are closed, the
                                    // session id is cleared so the next login starts without one,
                                    // the socket is dropped, the server's text is shown and the
                                    // mode returns to 15.
                                    case 17:
                                    case 200:
                                    case 201:
                                    case 202:
                                    case 419:
                                        display.closeProgressBar();
                                        display.closeFooterStrip();
                                        display.tick();
                                        ServerLink.sessionId = null;
                                        if (ServerLink.getInstance(this) != null) {
                                            ServerLink.getInstance(this).closeSocket();
                                            ServerLink.clearInstance();
                                            MainCanvas.connectionType = SettingsStore.getSetting(10);
                                        }
                                        display.pushNotice(packets[i].getString((short) 2), MainCanvas.actionCode, AppUtil.getLocalizedString(120), MainCanvas.currentMode, 2, -1);
                                        ServerConnection.loggedIn = false;
                                        MainCanvas.currentMode = 15;
                                        break;
                                    case 206:
                                        display.pushNotice(packets[i].getString((short) 2), MainCanvas.actionCode, AppUtil.getLocalizedString(120), MainCanvas.currentMode, 2, -1);
                                        if (display.imSetupStage == 1) {
                                            display.syncRegistry();
                                        }
                                        display.clearDialogs();
                                        wakeSender = false;
                                        break;
                                    case 300:
                                        midlet.exitApp();
                                        break;
                                    // Dialogs and the notice beneath them are closed before the
                                    // server's reason is shown, so the user returns to the list
                                    // rather than the confirmation.
                                    case 406:
                                    case 409:
                                        display.closeProgressBar();
                                        display.clearDialogs();
                                        display.popNotice();
                                        display.pushNotice(packets[i].getString((short) 2), MainCanvas.actionCode, AppUtil.getLocalizedString(120), MainCanvas.currentMode, 2, -1);
                                        break;
                                    // These show the server's text with action 99 and do not wake
                                    // run.
                                    case 417:
                                    case 706:
                                    case 709:
                                    case 710:
                                    case 711:
                                    case 712:
                                    case 751:
                                    case 752:
                                        display.pushNotice(packets[i].getString((short) 2), 99, AppUtil.getLocalizedString(120), MainCanvas.currentMode, 2, -1);
                                        wakeSender = false;
                                        break;
                                    // For kind 1 the error is put into the conversation. With a
                                    // contact id it goes to that id. When field 3 is above 1 it
                                    // goes to the chat named by field 4. Otherwise it goes to the
                                    // recipient name. Kinds 2 and 9 close progress and show a
                                    // notice instead.
                                    case 500: {
                                        switch (request.getByte((short) 1).byteValue()) {
                                            case 1:
                                                if (request.getInt((short) 5) != null) {
                                                    tabs.enqueueEntry(2, request.getInt((short) 5).intValue(), packets[i].getString((short) 2),
                                                            request.getByte((short) 1).byteValue(),
                                                            request.getString((short) 4).toString(), AppUtil.getLocalizedString(120), 1, null,
                                                            null, (short) 1, -1, -1, null, null);
                                                    break;
                                                }
                                                if (request.getByte((short) 3) != null && request.getByte((short) 3).byteValue() > 1) {
                                                    tabs.enqueueEntry(2, -1, packets[i].getString((short) 2),
                                                            request.getByte((short) 1).byteValue(), null, AppUtil.getLocalizedString(120),
                                                            request.getByte((short) 3).byteValue(), request.getString((short) 4),
                                                            null, (short) 1, -1, -1, null, null);
                                                    break;
                                                }
                                                tabs.enqueueEntry(2, -1, packets[i].getString((short) 2), request.getByte((short) 1).byteValue(),
                                                        request.getString((short) 4).toString(), AppUtil.getLocalizedString(120), 1, null, null,
                                                        (short) 1, -1, -1, null, null);
                                                break;
                                            case 2:
                                            case 9:
                                                display.closeProgressBar();
                                                display.pushNotice(packets[i].getString((short) 2), MainCanvas.actionCode, AppUtil.getLocalizedString(120), MainCanvas.currentMode, 2, -1);
                                                break;
                                            default:
                                                break;
                                        }
                                        wakeSender = false;
                                        break;
                                    }
                                    // The presence, status and picture errors put back the
                                    // previous value the request carried in field 2.
                                    case 600:
                                        display.presence = request.getInt((short) 2);
                                        wakeSender = false;
                                        break;
                                    case 601:
                                        SettingsStore.config.putValue(new PropertyValue((short) 4, request.getString((short) 2)));
                                        SettingsStore.saveConfig();
                                        wakeSender = false;
                                        break;
                                    case 602:
                                        SettingsStore.config.putValue(new PropertyValue((short) 3, request.getString((short) 2)));
                                        SettingsStore.saveConfig();
                                        wakeSender = false;
                                        break;
                                    // A room that can take the line shows the error inside it in
                                    // red, and only otherwise is a notice shown.
                                    case 703:
                                        display.closeProgressBar();
                                        if (!tabs.addLineToRoom(request.getString((short) 1), 5, 2, packets[i].getString((short) 2), 16711680, null)) {
                                            display.pushNotice(packets[i].getString((short) 2), MainCanvas.actionCode, AppUtil.getLocalizedString(120), MainCanvas.currentMode, 2, -1);
                                        }
                                        break;
                                    // Either outcome takes the room out of leftRooms, so its
                                    // messages are accepted again.
                                    case 704:
                                        wakeSender = false;
                                        this.leftRooms.removeElement(request.getString((short) 1));
                                        break;
                                    case 713:
                                        wakeSender = false;
                                        display.roomList.emptyText = AppUtil.getLocalizedString(231);
                                        break;
                                    // Removes the room-list entry whose id matches the category id
                                    // in field 1 of the request, then shows the reason.
                                    case 716:
                                        if ((request = findSent(packets[i].sequence)) != null) {
                                            ListEntry room = display.roomList.findFollower(request.getShortValue((short) 1).shortValue());
                                            display.roomList.removeEntry(room);
                                        }
                                        display.pushNotice(packets[i].getString((short) 2), MainCanvas.actionCode, AppUtil.getLocalizedString(120), MainCanvas.currentMode, 2, -1);
                                        wakeSender = false;
                                        break;
                                    case 753:
                                        wakeSender = false;
                                        leftGroupChats.removeElement(request.getString((short) 1));
                                        break;
                                    // Caches a 12 by 12 placeholder, cut from cached image 129 at
                                    // x 120 and y 12, under the request's keyword string, so the
                                    // lookup stops waiting.
                                    case 913: {
                                        Image image = Image.createImage(AppUtil.getCachedImage(129), 120, 12, 12, 12, Sprite.TRANS_NONE);
                                        display.addImage(request.getString((short) 1), image);
                                        display.clearPending();
                                        wakeSender = false;
                                        break;
                                    }
                                    // Re-sends the same flag, so this request repeats until it
                                    // succeeds.
                                    case 921:
                                        sendAlertsEnabled(request.getByte((short) 1).byteValue());
                                        wakeSender = false;
                                        break;
                                    default:
                                        display.closeProgressBar();
                                        display.closeFooterStrip();
                                        display.pushNotice(packets[i].getString((short) 2), MainCanvas.actionCode, AppUtil.getLocalizedString(120), MainCanvas.currentMode, 2, -1);
                                        break;
                                }
                                // notify only makes run runnable. run resumes once this
                                // synchronized method returns.
                                if (wakeSender) {
                                    this.signalled = true;
                                    notify();
                                }
                                removeSent(request.sequence);
                                display.addRepaintFlags(Integer.MAX_VALUE);
                                // Leaves the case, so the lines below run only for an error that
                                // matches nothing in sent.
                                break;
                            }
                            // An unmatched error is logged together with the trace and the
                            // server's text, and the display is shut down.
                            MainCanvas.appendLogEntry(traceLog + ":ERNM:RC" + packets[i].getString((short) 2), false);
                            disconnect(true);
                            traceLog = "";
                            break;
                        }
                        case 1: {
                            // success reply to one of our requests
                            SettingsPacket request;
                            // Success replies without a matching request are ignored. Matched ones
                            // settle the request, then repaint.
                            if ((request = findSent(packets[i].sequence)) != null) {
                                boolean wakeSender = true;
                                switch (request.id) {
                                    // Requests that need nothing on success: no notice, and run is
                                    // not woken.
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 417:
                                    case 600:
                                    case 601:
                                    case 602:
                                    case 706:
                                    case 712:
                                    case 752:
                                    case 921:
                                    case 925:
                                        wakeSender = false;
                                        break;
                                    case 103:
                                        display.tracker.track(15, 6);
                                        display.closeProgressBar();
                                        SettingsStore.config.putValue(new PropertyValue((short) 1, request.getString((short) 1)));
                                        SettingsStore.config.putValue(new PropertyValue((short) 2, request.getString((short) 2)));
                                        SettingsStore.saveConfig();
                                        EntryList.deleteAllStores();
                                        display.pushNotice(packets[i].getString((short) 1), 12, AppUtil.getLocalizedString(305), 15, 1, -1);
                                        break;
                                    // Marks the canvas running and shows the server's text,
                                    // returning to the mode of the selected tab.
                                    case 204:
                                        display.closeProgressBar();
                                        display.tick();
                                        MainCanvas.running = true;
                                        display.pushNotice(packets[i].getString((short) 1), 18, AppUtil.getLocalizedString(305), tabs.modeForTab(tabs.selected), 1, -1);
                                        display.tracker.track(12, 7);
                                        display.tracker.track(-1, -1);
                                        break;
                                    // Switches to mode 41 and remembers field 1 of the request as
                                    // lastUrl.
                                    case 205:
                                        display.closeProgressBar();
                                        MainCanvas.currentMode = 41;
                                        MainCanvas.lastUrl = request.getString((short) 1);
                                        break;
                                    // The service named in field 1 moves to state 1 and is stored
                                    // back.
                                    case 302: {
                                        byte styleId = request.getByte((short) 1).byteValue();
                                        Style style = MainCanvas.findEntryById(styleId);
                                        if (style != null) {
                                            style.state = 1;
                                            MainCanvas.replaceEntry(styleId, style);
                                        }
                                        wakeSender = false;
                                        break;
                                    }
                                    case 405:
                                        display.closeProgressBar();
                                        tabs.setSelected(tabs.selected);
                                        break;
                                    // 406 deletes the selected contact and 409 the selected group,
                                    // from both the cache and the stores. 410 renames the selected
                                    // group and saves it. All three then clear dialogs and
                                    // reselect the current tab.
                                    case 406:
                                    case 409:
                                    case 410:
                                        display.closeProgressBar();
                                        if (request.id == 406) {
                                            contactCache.removeEntry(display.selectedContact);
                                            EntryList.deleteContact(display.selectedContact);
                                        } else if (request.id == 409) {
                                            contactCache.removeEntry(display.selectedGroup);
                                            EntryList.deleteGroup(display.selectedGroup);
                                        } else if (request.id == 410) {
                                            contactCache.renameSelectedGroup(request.getString((short) 2));
                                            EntryList.saveGroup(display.selectedGroup);
                                        }
                                        display.clearDialogs();
                                        display.popNotice();
                                        tabs.setSelected(tabs.selected);
                                        break;
                                    // The contact is taken out of the list and given its new group
                                    // id in value 54, which is -1 when the request had no group.
                                    // It is then prepared with the collapsed state of that group
                                    // if it belongs to one, reinserted and saved.
                                    case 411: {
                                        display.closeProgressBar();
                                        StoredEntry contact = display.selectedContact;
                                        contactCache.removeEntry(display.selectedContact);
                                        if (request.getInt((short) 2) != null) {
                                            contact.setValue(54, "" + request.getInt((short) 2).intValue());
                                        } else {
                                            contact.setValue(54, "-1");
                                        }
                                        if (contact.inGroup()) {
                                            contactCache.prepareEntry(contact, contactCache.getEntry(contactCache.indexOfGroup(contact.id)).collapsed);
                                        } else {
                                            contactCache.prepareEntry(contact, false);
                                        }
                                        contactCache.insertEntry(contact, true, false, false);
                                        EntryList.saveContact(contact);
                                        display.clearDialogs();
                                        break;
                                    }
                                    case 419:
                                        display.closeProgressBar();
                                        display.closeFooterStrip();
                                        display.navigateBack(0);
                                        if (SettingsStore.getSetting(10) == -1) {
                                            SettingsStore.putSetting(10, MainCanvas.connectionType);
                                        }
                                        if (tabs.indexOfType(8) != -1 && display.roomList.getCount() == 0 && !hasPending((short) 713)) {
                                            requestRoomCategories();
                                        }
                                        break;
                                    // Kind 2 and kind 9 show fixed notices. For other kinds,
                                    // content types 2 and 5 add a confirmation entry to the
                                    // conversation, using the contact id when one was sent.
                                    case 500:
                                        if (request.getByte((short) 1).byteValue() == 2) {
                                            display.closeProgressBar();
                                            display.pushNotice(AppUtil.getLocalizedString(356), 43, AppUtil.getLocalizedString(283), MainCanvas.currentMode, 7, -1);
                                        } else if (request.getByte((short) 1).byteValue() == 9) {
                                            display.closeProgressBar();
                                            display.pushNotice(packets[i].getString((short) 1), 43, AppUtil.getLocalizedString(271), MainCanvas.currentMode, 1, -1);
                                        } else if (request.getShortValue((short) 6) != null && (request.getShortValue((short) 6).shortValue() == 2
                                                || request.getShortValue((short) 6).shortValue() == 5)) {
                                            tabs.enqueueEntry(2, request.getInt((short) 5) != null ? request.getInt((short) 5).intValue() : -1,
                                                    AppUtil.getLocalizedString(230), request.getByte((short) 1).byteValue(),
                                                    request.getString((short) 4) != null ? request.getString((short) 4).toString() : null,
                                                    AppUtil.getLocalizedString(152), request.getByte((short) 3).byteValue(), request.getString((short) 4), null,
                                                    (short) 1, -1, -1, "-1", null);
                                        }
                                        wakeSender = false;
                                        break;
                                    // A URL in reply field 1 takes priority. Without one, the
                                    // photo home page opens only for requests sent with forAvatar
                                    // 0.
                                    case 504:
                                        display.closeProgressBar();
                                        if (packets[i].getString((short) 1) != null) {
                                            display.loadPage(packets[i].getString((short) 1), null, true, true, null);
                                            break;
                                        }
                                        if (request.getByte((short) 5) != null && request.getByte((short) 5).byteValue() == 0) {
                                            display.loadPage(AppUtil.buildUrl("/sites/index.php?c=photo&v=midlet&username=%s&a=home", null),
                                                    null, true, true, null);
                                        }
                                        break;
                                    // Makes an existing room tab visible, looked up by name in
                                    // field 1 of the request. If no such tab exists, dialogs are
                                    // still cleared.
                                    case 703: {
                                        display.closeProgressBar();
                                        int index;
                                        if ((index = tabs.indexOfNamed(request.getString((short) 1), 5)) != -1) {
                                            tabs.modelAt(index).visible = true;
                                        }
                                        display.clearDialogs();
                                        break;
                                    }
                                    case 704:
                                        wakeSender = false;
                                        this.leftRooms.removeElement(request.getString((short) 1));
                                        break;
                                    // Either reply text is optional. Both cases are silent when
                                    // field 1 is absent, and neither wakes run.
                                    case 709:
                                        if (packets[i].getString((short) 1) != null) {
                                            display.pushNoticeWithIcon(packets[i].getString((short) 1), 99, AppUtil.getLocalizedString(305), MainCanvas.currentMode, 1, -1, AppUtil.getCachedImage(137));
                                        }
                                        wakeSender = false;
                                        break;
                                    case 710:
                                        if (packets[i].getString((short) 1) != null) {
                                            display.pushNotice(packets[i].getString((short) 1), 99, AppUtil.getLocalizedString(305), MainCanvas.currentMode, 1, -1);
                                        }
                                        wakeSender = false;
                                        break;
                                    case 753:
                                        wakeSender = false;
                                        leftGroupChats.removeElement(request.getString((short) 1));
                                        break;
                                    // Reselects the current tab and shows the server's
                                    // confirmation.
                                    case 900:
                                        display.closeProgressBar();
                                        tabs.setSelected(tabs.selected);
                                        display.pushNotice(packets[i].getString((short) 1), 16, AppUtil.getLocalizedString(305), MainCanvas.currentMode, 10, -1);
                                        break;
                                    case 904:
                                        display.closeProgressBar();
                                        MainCanvas.currentMode = 15;
                                        display.pushNotice(AppUtil.getLocalizedString(395), MainCanvas.actionCode, AppUtil.getLocalizedString(305), MainCanvas.currentMode, 10, -1);
                                        break;
                                    // In setup stage 3 the service held in pageCount is reset to
                                    // state 0 and the stage moves to 4. Otherwise a service named
                                    // in request field 30 is reset to state 0. Stage 0 then
                                    // navigates back three steps, and any other stage moves to 4,
                                    // reselects the tab and resyncs the registry.
                                    case 907: {
                                        display.closeProgressBar();
                                        display.popNotice();
                                        display.clearDialogs();
                                        if (display.imSetupStage == 3) {
                                            Style style;
                                            if ((style = MainCanvas.findEntryById(display.pageCount)) != null) {
                                                style.state = 0;
                                                MainCanvas.replaceEntry(style.id, style);
                                            }
                                            display.imSetupStage = 4;
                                            display.popNotice();
                                            display.clearDialogs();
                                            break;
                                        }
                                        if (request.getString((short) 30) != null && !request.getString((short) 30).equals("")) {
                                            Style style;
                                            if ((style = MainCanvas.findEntryById(request.getByte((short) 30).byteValue())) != null) {
                                                style.state = 0;
                                                MainCanvas.replaceEntry(style.id, style);
                                                if (style.state != 0) {
                                                    SettingsStore.setAutoLogin(style.id, 1);
                                                }
                                            }
                                        }
                                        if (display.imSetupStage == 0) {
                                            display.navigateBack(3);
                                            break;
                                        }
                                        display.imSetupStage = 4;
                                        tabs.setSelected(tabs.selected);
                                        display.syncRegistry();
                                        break;
                                    }
                                    default:
                                        display.closeProgressBar();
                                        break;
                                }
                                if (wakeSender) {
                                    this.signalled = true;
                                    notify();
                                }
                                removeSent(request.sequence);
                                display.addRepaintFlags(Integer.MAX_VALUE);
                            }
                            break;
                        }
                        // Accepted only for a pending request. In modes 54, 49 or 13 the
                        // connection settings that worked are saved, the socket is closed and run
                        // is woken. In any mode the request is then removed.
                        case 3:
                            if (findSent(packets[i].sequence) != null) {
                                if (MainCanvas.currentMode == 54 || MainCanvas.currentMode == 49 || MainCanvas.currentMode == 13) {
                                    display.closeProgressBar();
                                    display.clearDialogs();
                                    SettingsStore.putSetting(10, MainCanvas.connectionType);
                                    if (MainCanvas.connectionType == 1) {
                                        String url = ServerConnection.gatewayUrl;
                                        if (url.startsWith("http://")) {
                                            url = ServerConnection.gatewayUrl.substring(7, ServerConnection.gatewayUrl.length() - 1);
                                        }
                                        MainCanvas.saveRecord("25", url);
                                    } else {
                                        MainCanvas.saveRecord("25", ServerConnection.gatewayHost);
                                    }
                                    MainCanvas.saveRecord("26", ServerConnection.gatewayPort);
                                    // After saving, mode 15 is chosen when a reconnect is needed,
                                    // and mode 43 otherwise.
                                    if (MainCanvas.needsReconnect) {
                                        MainCanvas.currentMode = 15;
                                    } else {
                                        MainCanvas.currentMode = 43;
                                    }
                                    ServerLink.getInstance(this).closeSocket();
                                    ServerLink.clearInstance();
                                    display.addRepaintFlags(Integer.MAX_VALUE);
                                    this.signalled = true;
                                    notify();
                                }
                                removeSent(packets[i].sequence);
                            }
                            break;
                        // Queues a type 2 message built from fields 1 to 4 for the display to
                        // show.
                        case 5: {
                            Message message = new Message((byte) 2, packets[i].getByte((short) 1).byteValue(), packets[i].getString((short) 2),
                                    packets[i].getByte((short) 3).byteValue(), packets[i].getString((short) 4));
                            display.messageQueue.addElement(message);
                            display.addRepaintFlags(Integer.MAX_VALUE);
                            break;
                        }
                        // Opens the returned text in a form only for page 5 requests, then settles
                        // the request and wakes run.
                        case 6: {
                            SettingsPacket request;
                            if ((request = findSent(packets[i].sequence)) != null) {
                                display.clearDialogs();
                                display.closeProgressBar();
                                if (request.getInt((short) 1).intValue() == 5) {
                                    display.textForm = new ListMenu2(AppUtil.getLocalizedString(248), 36, packets[i].getString((short) 1), null);
                                    MainCanvas.currentMode = 36;
                                }
                                removeSent(packets[i].sequence);
                                this.signalled = true;
                                notify();
                                display.addRepaintFlags(Integer.MAX_VALUE);
                            }
                            break;
                        }
                        // Queues a type 1 message, with field 5 defaulting to 0 and the packet's
                        // sequence passed along.
                        case 8: {
                            Message message = new Message((byte) 1, packets[i].getByte((short) 1).byteValue(), packets[i].getString((short) 2),
                                    packets[i].getString((short) 3), packets[i].getString((short) 4),
                                    packets[i].getInt((short) 5) != null ? packets[i].getInt((short) 5).intValue() : 0, packets[i].sequence);
                            display.messageQueue.addElement(message);
                            display.addRepaintFlags(Integer.MAX_VALUE);
                            break;
                        }
                        // The server writes a value. Kind 1 sets the numeric setting named by
                        // field 2 to field 3, both parsed as ints. Kind 2 stores the string pair.
                        case 11:
                            if (packets[i].getByte((short) 1).byteValue() == 1) {
                                SettingsStore.putSetting(Integer.parseInt(packets[i].getString((short) 2)), Integer.parseInt(packets[i].getString((short) 3)));
                                break;
                            }
                            if (packets[i].getByte((short) 1).byteValue() == 2) {
                                MainCanvas.storeOrLoadPair(packets[i].getString((short) 2), packets[i].getString((short) 3));
                            }
                            break;
                        // The server reads a value. The answer goes back through sendSettingValue
                        // with the same kind and key, as a string.
                        case 12:
                            if (packets[i].getByte((short) 1).byteValue() == 1) {
                                sendSettingValue(packets[i].getByte((short) 1).byteValue(), packets[i].getString((short) 2),
                                        "" + SettingsStore.getSetting(Integer.parseInt(packets[i].getString((short) 2))));
                                break;
                            }
                            if (packets[i].getByte((short) 1).byteValue() == 2) {
                                sendSettingValue(packets[i].getByte((short) 1).byteValue(), packets[i].getString((short) 2),
                                        MainCanvas.storeOrLoadPair(packets[i].getString((short) 2), null));
                            }
                            break;
                        // Keeps the whole packet as the banner only when field 1 is present. It
                        // then updates the contact list banner and flags tab type 1 busy.
                        case 14:
                            if (packets[i].getString((short) 1) != null) {
                                MainCanvas.bannerPacket = packets[i];
                            } else {
                                MainCanvas.bannerPacket = null;
                            }
                            contactCache.setBanner(packets[i].getString((short) 1), packets[i].getString((short) 2));
                            tabs.setTabBusy(tabs.indexOfType(1), true);
                            display.addRepaintFlags(Integer.MAX_VALUE);
                            break;
                        // Captcha push. The current mode is kept in lastMode before switching to
                        // 60. If the captcha form is already open while logged out, lastMode
                        // becomes 15 instead. Text, image and token are replaced only when the
                        // packet carries them. notifyAll wakes every thread waiting on this
                        // object.
                        case 16:
                            display.closeProgressBar();
                            display.closeFooterStrip();
                            display.tick();
                            if (MainCanvas.currentMode != 60) {
                                MainCanvas.lastMode = MainCanvas.currentMode;
                                MainCanvas.currentMode = 60;
                            } else if (!ServerConnection.loggedIn) {
                                MainCanvas.lastMode = 15;
                            }
                            display.form = null;
                            if (packets[i].getString((short) 1) != null) {
                                MainCanvas.captchaText = packets[i].getString((short) 1);
                            }
                            if (packets[i].getBytes((short) 2) != null) {
                                byte[] imageData;
                                MainCanvas.captchaImage = Image.createImage(imageData = packets[i].getBytes((short) 2), 0, imageData.length);
                            }
                            if (packets[i].getString((short) 3) != null) {
                                MainCanvas.captchaToken = packets[i].getString((short) 3);
                            }
                            notifyAll();
                            display.clearDialogs();
                            display.addRepaintFlags(Integer.MAX_VALUE);
                            break;
                        // Captcha answer to one of our requests. It switches to mode 30 and copies
                        // text, image (field 3) and token (field 2) when present, then wakes run.
                        case 102: {
                            SettingsPacket request;
                            if ((request = findSent(packets[i].sequence)) != null) {
                                MainCanvas.currentMode = 30;
                                if (packets[i].getString((short) 1) != null) {
                                    MainCanvas.captchaText = packets[i].getString((short) 1);
                                }
                                if (packets[i].getBytes((short) 3) != null) {
                                    byte[] imageData;
                                    MainCanvas.captchaImage = Image.createImage(imageData = packets[i].getBytes((short) 3), 0, imageData.length);
                                }
                                if (packets[i].getString((short) 2) != null) {
                                    MainCanvas.captchaToken = packets[i].getString((short) 2);
                                }
                                display.closeProgressBar();
                                this.signalled = true;
                                notify();
                                removeSent(request.sequence);
                                display.addRepaintFlags(Integer.MAX_VALUE);
                            }
                            break;
                        }
                        // Clears all three captcha values before copying in new ones, so anything
                        // the packet omits stays null. It then refills the open form and shows the
                        // server's message.
                        case 104: {
                            SettingsPacket request;
                            if ((request = findSent(packets[i].sequence)) != null) {
                                display.closeProgressBar();
                                display.tracker.track(11, 6);
                                MainCanvas.captchaText = null;
                                MainCanvas.captchaImage = null;
                                MainCanvas.captchaToken = null;
                                if (packets[i].getString((short) 1) != null) {
                                    MainCanvas.captchaText = packets[i].getString((short) 1);
                                }
                                if (packets[i].getBytes((short) 3) != null) {
                                    byte[] imageData;
                                    MainCanvas.captchaImage = Image.createImage(imageData = packets[i].getBytes((short) 3), 0, imageData.length);
                                }
                                if (packets[i].getString((short) 2) != null) {
                                    MainCanvas.captchaToken = packets[i].getString((short) 2);
                                }
                                display.form.updateValues("", "", MainCanvas.captchaImage, MainCanvas.captchaToken, MainCanvas.captchaText);
                                display.pushNotice(packets[i].getString((short) 1), MainCanvas.actionCode, AppUtil.getLocalizedString(120), MainCanvas.currentMode, 2, -1);
                                this.signalled = true;
                                notify();
                                removeSent(request.sequence);
                                display.addRepaintFlags(Integer.MAX_VALUE);
                            }
                            break;
                        }
                        // Login challenge. The connection settings that worked are saved, and for
                        // type 1 only the host is saved. Field 2 becomes the session id, and the
                        // hashed answer is queued before run is woken for the next send.
                        case 201: {
                            SettingsPacket request;
                            if ((request = findSent(packets[i].sequence)) != null) {
                                SettingsStore.putSetting(10, MainCanvas.connectionType);
                                if (MainCanvas.connectionType == 1) {
                                    String url;
                                    if ((url = ServerConnection.gatewayUrl).startsWith("http://")) {
                                        url = ServerConnection.gatewayUrl.substring(7, ServerConnection.gatewayUrl.length() - 1);
                                    }
                                    MainCanvas.saveRecord("25", url);
                                } else {
                                    MainCanvas.saveRecord("25", ServerConnection.gatewayHost);
                                    MainCanvas.saveRecord("26", ServerConnection.gatewayPort);
                                }
                                ServerLink.sessionId = packets[i].getString((short) 2);
                                display.footerStrip.setMessage(AppUtil.getLocalizedString(181));
                                // answer the login challenge with a hash of the password
                                sendHash(SettingsStore.config.getString((short) 2), packets[i].getString((short) 1));
                                this.signalled = true;
                                notify();
                                removeSent(request.sequence);
                                display.addRepaintFlags(16);
                            }
                            break;
                        }
                        case 203: {
                            // login accepted
                            display.tracker.track(-1, -1);
                            // Only a 203 that answers a pending request logs in. Either way,
                            // tracking is reset and garbage collection is requested.
                            if (findSent(packets[i].sequence) != null) {
                                ServerConnection.loggedIn = true;
                                // Returns to the mode that was showing before the login screen,
                                // unless none is recorded or it was 15.
                                if (MainCanvas.lastMode != -1 && MainCanvas.lastMode != 15) {
                                    MainCanvas.currentMode = MainCanvas.lastMode;
                                }
                                if (display.footerStrip == null) {
                                    display.showFooterStrip(AppUtil.getLocalizedString(83));
                                }
                                display.closeProgressBar();
                                // Drops anything queued before the login completed.
                                outgoing.removeAllElements();
                                display.presence = display.pageCount;
                                restarting = false;
                                stopped = false;
                                // Server configuration is applied only when the display is not
                                // paused. A paused display keeps its lists and settings.
                                if (!display.paused) {
                                    MainCanvas.lastUrl = packets[i].getString((short) 1);
                                    MainCanvas.running = packets[i].getByte((short) 2).byteValue() != 0;
                                    MainCanvas.baseUrl = packets[i].getString((short) 28);
                                    if (packets[i].getByte((short) 27).byteValue() != 2) {
                                        packets[i].getByte((short) 27).byteValue();
                                    }
                                    if (packets[i].getByte((short) 33) != null) {
                                        // Field 33 equal to 1 turns localMode off. Any other
                                        // value, or no field at all, turns it on and makes sure
                                        // OutgoingQueue is running.
                                        ServerConnection.localMode = packets[i].getInt((short) 33).byteValue() != 1;
                                    } else {
                                        ServerConnection.localMode = true;
                                    }
                                    if (ServerConnection.localMode) {
                                        setLocalMode(ServerConnection.localMode);
                                    }
                                    if (packets[i].getByte((short) 35) != null) {
                                        ServerConnection.proxyEnabled = packets[i].getInt((short) 35).byteValue() != 1;
                                    } else {
                                        ServerConnection.proxyEnabled = false;
                                    }
                                    if (packets[i].getByte((short) 37) != null) {
                                        ServerConnection.homeTabClosable = packets[i].getInt((short) 37).byteValue() != 1;
                                    } else {
                                        ServerConnection.homeTabClosable = true;
                                    }
                                    if ((MainCanvas.sectionUrl = packets[i].getString((short) 13)) != null) {
                                        MainCanvas.sectionCount = packets[i].getInt((short) 14);
                                    }
                                    if (packets[i].getByte((short) 18) != null) {
                                        packets[i].getByte((short) 18).byteValue();
                                    }
                                    display.clearAllLists();
                                    if (packets[i].getString((short) 3) != null) {
                                        // When field 3 is present, field 4 decides its use: 1
                                        // makes it the error text, and anything else the fallback
                                        // URL.
                                        if ((MainCanvas.menuMode = packets[i].getByte((short) 4).byteValue()) == 1) {
                                            MainCanvas.lastError = packets[i].getString((short) 3);
                                        } else {
                                            MainCanvas.fallbackUrl = packets[i].getString((short) 3);
                                        }
                                    }
                                    if (packets[i].getInt((short) 31) != null && packets[i].getInt((short) 32) != null) {
                                        MainCanvas.chatIconHeight = packets[i].getInt((short) 32);
                                        MainCanvas.chatIconWidth = packets[i].getInt((short) 31);
                                    }
                                    SettingsStore.config.putValue(new PropertyValue((short) 9, packets[i].getString((short) 23)));
                                    MainCanvas.siteBaseUrl = packets[i].getString((short) 26)
                                            .substring(0, packets[i].getString((short) 26).indexOf("/", 7) + 1);
                                    if (packets[i].getInt((short) 24) != null) {
                                        MainCanvas.alertLimit = packets[i].getInt((short) 24);
                                    }
                                    SettingsStore.config.putValue(new PropertyValue((short) 11, packets[i].getShortValue((short) 31).shortValue()));
                                    SettingsStore.config.putValue(new PropertyValue((short) 10, MainCanvas.siteBaseUrl + packets[i].getString((short) 32)));
                                    contactCache.markAllOffline();
                                    SettingsStore.saveConfig();
                                    // A changed emoticon size is stored in setting 12, the
                                    // emoticon grid is laid out again and the cached record stores
                                    // are cleared.
                                    if (packets[i].getInt((short) 16) != null && MainCanvas.emoticonSize != packets[i].getInt((short) 16).intValue()) {
                                        MainCanvas.emoticonSize = packets[i].getInt((short) 16);
                                        SettingsStore.putSetting(12, MainCanvas.emoticonSize);
                                        display.emoticonGrid.updateLayout();
                                        display.clearRecordStores();
                                    }
                                }
                                // Without a stored list version, -1 is used, so the server's
                                // version is compared against -1. Without a stored timestamp, the
                                // current time is sent.
                                int lastVersion = MainCanvas.contactListVersion == null ? -1 : Integer.parseInt(MainCanvas.contactListVersion);
                                long timestamp = MainCanvas.contactListTimestamp == null ? new Date().getTime() : Long.parseLong(MainCanvas.contactListTimestamp);
                                if (tabs.indexOfType(8) == -1) {
                                    tabs.addTab(8, null, null, true);
                                }
                                if (display.roomList.getCount() == 0 && !hasPending((short) 713)) {
                                    requestRoomCategories();
                                }
                                // Matching versions only ask for changes since the timestamp
                                // (419). Otherwise cached contacts are cleared (except when the
                                // stored version is 0), stores deleted and the full list requested
                                // with 400. Its 401 and 402 replies are inserted without saving
                                // until a 403 saves them all.
                                if (packets[i].getInt((short) 20).intValue() == lastVersion) {
                                    display.footerStrip.setMessage(AppUtil.getLocalizedString(238));
                                    sendTimestamp(timestamp);
                                } else {
                                    if (lastVersion != 0) {
                                        contactCache.clearItems();
                                    }
                                    EntryList.deleteAllStores();
                                    display.footerStrip.setMessage(AppUtil.getLocalizedString(105));
                                    sendRaw((short) 400);
                                }
                                if (display.paused) {
                                    tabs.updateDisplayTitles();
                                    tabs.addLineToPrivateChats(AppUtil.getLocalizedString(30), 3, 16711680, null);
                                }
                                // Stored log lines are uploaded newest first when field 29 is
                                // absent or equal to 1.
                                if (packets[i].getValue((short) 29) == null || packets[i].getByte((short) 29).byteValue() == 1) {
                                    Vector logEntries;
                                    int size = (logEntries = MainCanvas.readLogEntries()).size();
                                    while (size > 0) {
                                        size--;
                                        sendLogLine((short) 1, logEntries.elementAt(size).toString());
                                    }
                                }
                                // Record store "41" is deleted on every accepted login. A failure,
                                // such as the store not existing, is ignored.
                                try {
                                    RecordStore.deleteRecordStore("41");
                                } catch (Exception ex) {
                                }
                                try {
                                    tabs.reloadMobPage();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                this.signalled = true;
                                notify();
                                removeSent(packets[i].sequence);
                                display.addRepaintFlags(Integer.MAX_VALUE);
                            }
                            System.gc();
                            break;
                        }
                        // Turns an IM service on or off, using field 1 for the service id and
                        // field 2 for the flag.
                        case 207: {
                            boolean enabled = packets[i].getByte((short) 2).byteValue() == 1;
                            byte styleId;
                            Style style = MainCanvas.findEntryById(styleId = packets[i].getByte((short) 1).byteValue());
                            // Equivalent to: a disable for a service already in state 0 is
                            // ignored. An enable sets state 2. A disable sets state 1, shows the
                            // reason from field 3 and marks that network's contacts offline.
                            if (!enabled && (enabled || style.state == 0)) {
                                break;
                            }
                            style.state = enabled ? (byte) 2 : (byte) 1;
                            MainCanvas.replaceEntry(styleId, style);
                            if (!enabled) {
                                display.pushNotice(packets[i].getString((short) 3).toString(), MainCanvas.actionCode, style.name, MainCanvas.currentMode, 2, -1);
                                contactCache.markNetworkOffline(style.id);
                                display.clearDialogs();
                            }
                            display.addRepaintFlags(Integer.MAX_VALUE);
                            break;
                        }
                        // Service definition: name, id and three byte values, the last defaulting
                        // to 0.
                        case 208: {
                            String styleName = packets[i].getString((short) 2);
                            byte styleId = packets[i].getByte((short) 1).byteValue();
                            byte value1 = packets[i].getByte((short) 3).byteValue();
                            byte value2 = packets[i].getByte((short) 4).byteValue();
                            byte value3 = 0;
                            if (packets[i].getByte((short) 5) != null) {
                                value3 = packets[i].getByte((short) 5).byteValue();
                            }
                            // Skipped when the name is missing or the id, field 3 or field 4 is
                            // negative. The display is still flagged for repaint.
                            if (styleName != null && styleId >= 0 && value1 >= 0 && value2 >= 0) {
                                Style style = new Style(styleName, styleId, value1, value2, value3);
                                if (MainCanvas.imServices == null) {
                                    MainCanvas.imServices = new Hashtable();
                                }
                                MainCanvas.imServices.put(String.valueOf(styleId), style);
                                SettingsPacket record;
                                if ((record = MainCanvas.loadStyleRecord(styleId)) == null) {
                                    requestServiceIcons(styleId);
                                } else {
                                    MainCanvas.applyRecord(record);
                                }
                                // A value2 of 2 turns auto-login on outright. A value of 1 does so
                                // only when the display has no item for the service yet.
                                if (value2 == 2) {
                                    SettingsStore.setAutoLogin(styleId, 1);
                                } else if (value2 == 1 && !display.hasItem(styleId)) {
                                    SettingsStore.setAutoLogin(styleId, 1);
                                    display.hasItem(styleId);
                                }
                            }
                            display.addRepaintFlags(4);
                            break;
                        }
                        // Synthetic failure packet built by run for send errors. It shows the
                        // message and drops the session through showError, then wakes run.
                        case 301:
                            showError(packets[i].getString((short) 1));
                            this.signalled = true;
                            notify();
                            break;
                        case 401: {
                            StoredEntry entry = new StoredEntry(packets[i].getString((short) 2), packets[i].getInt((short) 1).intValue(), false, 0);
                            SettingsPacket request;
                            if ((request = findSent(packets[i].sequence)) != null) {
                                // Answer to our own group creation, which settles the request and
                                // wakes run.
                                if (request.id == 408) {
                                    if (MainCanvas.currentMode == 57 || MainCanvas.currentMode == 52) {
                                        contactCache.insertEntry(entry, true, false, false);
                                        // refresh the group choice in the open form
                                        for (int row = display.form.getItemCount(); row > 0; row--) {
                                            if (display.form.getItemType(row - 1) == 12) {
                                                int selectedIndex = 0;
                                                Vector groups = contactCache.getGroups();
                                                Vector choices = new Vector();
                                                choices.addElement(new ChoiceItem(AppUtil.getLocalizedString(218), null, false));
                                                choices.addElement(new ChoiceItem(AppUtil.getLocalizedString(90), null, true));
                                                for (int j = 0; j < groups.size(); j++) {
                                                    StoredEntry group = (StoredEntry) groups.elementAt(j);
                                                    choices.addElement(new ChoiceItem(group.text, String.valueOf(group.id), false));
                                                    if (group.text.equals(entry.text)) {
                                                        selectedIndex = choices.size() - 1;
                                                    }
                                                }
                                                ListRow listRow = (ListRow) display.form.items.elementAt(row - 1);
                                                listRow.columns = selectedIndex;
                                                listRow.items = choices;
                                                display.addRepaintFlags(Integer.MAX_VALUE);
                                                break;
                                            }
                                        }
                                    } else {
                                        MainCanvas.currentMode = 10;
                                        contactCache.insertEntry(entry, true, false, false);
                                    }
                                    display.closeProgressBar();
                                    this.signalled = true;
                                    notify();
                                    removeSent(request.sequence);
                                } else {
                                    // Part of a list download or an update: the group is added
                                    // only if it is not already present. During a 400 download it
                                    // is not saved.
                                    if (contactCache.indexOfGroup(entry.id) == -1) {
                                        contactCache.insertEntry(entry, false, false, false);
                                    }
                                    if (request.id == 400) {
                                        display.addRepaintFlags(Integer.MAX_VALUE);
                                        break;
                                    }
                                }
                                display.addRepaintFlags(Integer.MAX_VALUE);
                                EntryList.saveGroup(entry);
                                break;
                            }
                            // Unsolicited group: it is inserted, and the contacts tab is repainted
                            // if it is showing.
                            contactCache.insertEntry(entry, true, false, false);
                            if (tabs.typeAt(tabs.selected) == 1) {
                                display.addRepaintFlags(2);
                            }
                            break;
                        }
                        // Builds a contact from the packet, sets its icon, and either answers our
                        // add or edit or updates the list.
                        case 402: {
                            int icon = 8;
                            StoredEntry entry;
                            (entry = new StoredEntry(null, 99, -1, 0)).setValue(53, "" + packets[i].getInt((short) 1));
                            if (packets[i].getInt((short) 2) != null) {
                                entry.setValue(54, "" + packets[i].getInt((short) 2));
                            }
                            if (packets[i].getString((short) 3) != null) {
                                entry.setValue(4, packets[i].getString((short) 3));
                            }
                            if (packets[i].getString((short) 8) != null) {
                                entry.setValue(1, packets[i].getString((short) 8));
                            }
                            // A username in field 12 makes this a member contact, with its network
                            // in field 13. Otherwise the IM names (33) and types (31) are copied
                            // pairwise, with presences (32) defaulting to 99. On each pass value
                            // 93 becomes the type when that service is in state 2, else 1, so the
                            // last pair decides.
                            if (packets[i].getString((short) 12) != null) {
                                entry.setValue(57, packets[i].getString((short) 12));
                                entry.setValue(58, "" + packets[i].getByte((short) 13).byteValue());
                                entry.setValue(93, String.valueOf(1));
                            } else if (packets[i].getBytes((short) 31) != null && packets[i].getStringArray((short) 33) != null) {
                                byte[] imTypes = packets[i].getBytes((short) 31);
                                String[] imNames = packets[i].getStringArray((short) 33);
                                byte[] presences = packets[i].getBytes((short) 32);
                                for (int k = 0; k < imTypes.length; k++) {
                                    entry.setEntry(-1, imNames[k], imTypes[k], 0);
                                    entry.setEntry(-1, null, imTypes[k], presences != null ? presences[k] : 99);
                                    if (MainCanvas.findEntryById(imTypes[k]).state == 2) {
                                        entry.setValue(93, String.valueOf(imTypes[k]));
                                    } else {
                                        entry.setValue(93, String.valueOf(1));
                                    }
                                }
                            } else {
                                entry.setValue(93, String.valueOf(1));
                            }
                            if (entry.url != null && entry.type != 99) {
                                entry.setValue(69, "" + entry.type);
                                icon = 8;
                            } else if (entry.url != null) {
                                entry.setValue(69, "" + entry.type);
                                icon = 8;
                            } else if (entry.codes != null && entry.codes.size() > 0 && entry.attributes != null && entry.attributes.size() > 0) {
                                byte[] imTypes = packets[i].getBytes((short) 31);
                                for (int k = 0; k < imTypes.length; k++) {
                                    if ((icon = entry.getCode(String.valueOf(imTypes[k]))) != 99) {
                                        entry.setValue(69, "" + entry.getCode(String.valueOf(imTypes[0])));
                                        break;
                                    }
                                    if (entry.title != null) {
                                        icon = 7;
                                    }
                                }
                            } else if (entry.title != null) {
                                icon = 7;
                            }
                            // Icon 7 takes no state offset. Otherwise state 4 and state 3 both add
                            // 2 and state 99 adds 3, so base 8 gives 10 or 11.
                            if (icon != 7) {
                                if (entry.state == 4) {
                                    icon++;
                                }
                                if (entry.state == 4) {
                                    icon++;
                                } else if (entry.state == 3) {
                                    icon += 2;
                                } else if (entry.state == 99) {
                                    icon += 3;
                                }
                            }
                            entry.setValue(92, "" + icon);
                            if (packets[i].getString((short) 27) != null) {
                                entry.setValue(2, packets[i].getString((short) 27));
                            }
                            if (packets[i].getString((short) 28) != null) {
                                entry.setValue(91, packets[i].getString((short) 28));
                            }
                            int index = contactCache.indexOfGroup(entry.id);
                            StoredEntry prepared;
                            if (entry.inGroup() && index >= 0) {
                                prepared = contactCache.prepareEntry(entry, contactCache.getEntry(index).collapsed);
                            } else {
                                prepared = contactCache.prepareEntry(entry, false);
                            }
                            SettingsPacket request;
                            // Reply to our add (405) or edit (407). An edit first removes the
                            // selected contact. The new entry is inserted, and it is saved only if
                            // it has a non-empty url or title.
                            if ((request = findSent(packets[i].sequence)) != null && (request.id == 405 || request.id == 407)) {
                                display.closeProgressBar();
                                if (request.id == 407) {
                                    contactCache.removeEntry(display.selectedContact);
                                }
                                contactCache.insertEntry(prepared, true, false, false);
                                if (tabs.typeAt(tabs.selected) == 3) {
                                    MainCanvas.currentMode = 6;
                                    if (tabs.modelAt(tabs.selected).getEntryName() != null && tabs.modelAt(tabs.selected).getEntryName().equals(prepared.url)) {
                                        tabs.modelAt(tabs.selected).entry = prepared;
                                    }
                                } else {
                                    tabs.setSelected(tabs.selected);
                                }
                                if (prepared.url != null && !prepared.url.equals("") || prepared.title != null && !prepared.title.equals("")) {
                                    EntryList.saveContact(prepared);
                                }
                                this.signalled = true;
                                notify();
                                removeSent(request.sequence);
                                display.addRepaintFlags(Integer.MAX_VALUE);
                                break;
                            }
                            // Otherwise any cached copy with the same id is replaced. During a 400
                            // download nothing is saved yet, because a 403 saves the whole list.
                            int contactIndex;
                            if ((contactIndex = contactCache.indexOfId(packets[i].getInt((short) 1).intValue())) != -1) {
                                contactCache.removeEntry(contactCache.getEntry(contactIndex));
                            }
                            contactCache.insertEntry(prepared, false, false, false);
                            if (request != null && request.id == 400) {
                                break;
                            }
                            if (prepared.url != null && !prepared.url.equals("") || prepared.title != null && !prepared.title.equals("")) {
                                EntryList.saveContact(prepared);
                            }
                            display.addRepaintFlags(2);
                            break;
                        }
                        // Ends a list download. It saves all contacts and, on success, queues the
                        // version kept from the earlier 420. On failure it flags the failed write
                        // and deletes store "32".
                        case 403: {
                            SettingsPacket request;
                            if ((request = findSent(packets[i].sequence)) != null) {
                                display.footerStrip.setMessage(AppUtil.getLocalizedString(238));
                                display.addRepaintFlags(Integer.MAX_VALUE);
                                if (display.contactList.saveAll()) {
                                    display.queueListVersion(this.listVersionPacket.getInt((short) 1).intValue(), this.listVersionPacket.getLong((short) 2).longValue());
                                } else {
                                    MainCanvas.storeWriteFailed = true;
                                    SettingsStore.deleteStore("32");
                                }
                                display.closeFooterStrip();
                                display.navigateBack(0);
                                if (SettingsStore.getSetting(10) == -1) {
                                    SettingsStore.putSetting(10, MainCanvas.connectionType);
                                }
                                removeSent(request.sequence);
                                this.signalled = true;
                                notify();
                                display.addRepaintFlags(Integer.MAX_VALUE);
                            }
                            break;
                        }
                        // Presence update. Field 2 gives a single status, while fields 9 and 10
                        // give per-network arrays passed with -1 as the status. Errors are printed
                        // and the repaint still happens.
                        case 404:
                            try {
                                if (packets[i].getByte((short) 2) != null && packets[i].getInt((short) 1) != null) {
                                    contactCache.applyResponse(packets[i].getInt((short) 1).intValue(), null, null, packets[i].getByte((short) 2).byteValue());
                                } else if (packets[i].getBytes((short) 9) != null && packets[i].getBytes((short) 10) != null
                                        && packets[i].getInt((short) 1) != null) {
                                    contactCache.applyResponse(packets[i].getInt((short) 1).intValue(), packets[i].getBytes((short) 9), packets[i].getBytes((short) 10), -1);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            display.addRepaintFlags(Integer.MAX_VALUE);
                            break;
                        // Server-side removal. Any tab item showing the contact's url is closed,
                        // and then the contact is removed from the cache and its store.
                        case 406:
                            synchronized (this) {
                                int index;
                                if ((index = contactCache.indexOfId(packets[i].getInt((short) 1).intValue())) != -1) {
                                    StoredEntry entry;
                                    int itemIndex;
                                    if ((entry = contactCache.getEntry(index)).url != null && (itemIndex = tabs.indexOfUrlItem(entry.url)) != -1) {
                                        tabs.removeItem(itemIndex);
                                    }
                                    contactCache.removeEntry(entry);
                                    EntryList.deleteContact(entry);
                                }
                            }
                            display.addRepaintFlags(Integer.MAX_VALUE);
                            break;
                        // A 420 answering our request is kept for the coming 403. An unsolicited
                        // one is queued at once, but only if a version exists and no store write
                        // has failed.
                        case 420:
                            if (findSent(packets[i].sequence) != null) {
                                this.listVersionPacket = packets[i];
                                break;
                            }
                            if (MainCanvas.contactListVersion != null && !MainCanvas.storeWriteFailed) {
                                display.queueListVersion(packets[i].getInt((short) 1).intValue(), packets[i].getLong((short) 2).longValue());
                            }
                            break;
                        // Updates one field of the entry with id field 1 (or -1), defaulting to
                        // the empty string, and queues the entry on the display's request queue.
                        case 421: {
                            StoredEntry entry = contactCache.updateEntry(packets[i].getInt((short) 1) != null ? packets[i].getInt((short) 1).intValue() : -1,
                                    packets[i].getString((short) 2) != null ? packets[i].getString((short) 2) : "", null);
                            display.requestQueue.enqueue(entry);
                            if (tabs.typeAt(tabs.selected) == 1) {
                                display.addRepaintFlags(2);
                            }
                            if (packets[i].getString((short) 3) != null && !MainCanvas.storeWriteFailed) {
                                display.queueListVersion(Integer.parseInt(MainCanvas.contactListVersion), packets[i].getLong((short) 3).longValue());
                            }
                            break;
                        }
                        // Adds an alert only when the alerts tab exists and field 4 is present. If
                        // that tab is not selected, it is flagged busy once and an update is
                        // started.
                        case 422: {
                            int index;
                            if ((index = tabs.indexOfType(2)) != -1 && packets[i].getString((short) 4) != null && packets[i].getString((short) 4) != "") {
                                display.alertList.addEntry(packets[i].getInt((short) 1).intValue(), packets[i].getByte((short) 2).byteValue(),
                                        packets[i].getString((short) 3), packets[i].getString((short) 4));
                                if (tabs.typeAt(tabs.selected) == 2) {
                                    display.addRepaintFlags(2);
                                    break;
                                }
                                if (!((Binding) tabs.items.elementAt(index)).isBusy()) {
                                    ((Binding) tabs.items.elementAt(index)).setBusy(true);
                                    display.beginUpdate();
                                }
                            }
                            break;
                        }
                        // Same as 421, with the string going to the other field of updateEntry.
                        case 423: {
                            StoredEntry entry = contactCache.updateEntry(packets[i].getInt((short) 1) != null ? packets[i].getInt((short) 1).intValue() : -1, null,
                                    packets[i].getString((short) 2) != null ? packets[i].getString((short) 2) : "");
                            display.requestQueue.enqueue(entry);
                            if (packets[i].getString((short) 3) != null && !MainCanvas.storeWriteFailed) {
                                display.queueListVersion(Integer.parseInt(MainCanvas.contactListVersion), packets[i].getLong((short) 3).longValue());
                            }
                            if (tabs.typeAt(tabs.selected) == 1) {
                                display.addRepaintFlags(2);
                            }
                            break;
                        }
                        case 500: {
                            // incoming chat message
                            byte messageType;
                            // Types 2 and 3 are checked against leftGroupChats and leftRooms. All
                            // other types are shown as display kind 1, with the contact id from
                            // field 5.
                            if ((messageType = packets[i].getByte((short) 3).byteValue()) != 3 && messageType != 2) {
                                String imageKey = null;
                                // For type 1 with an icon key, an uncached icon is requested at
                                // the chat icon size, but only when chat icons are enabled.
                                if (packets[i].getByte((short) 3).byteValue() == 1 && packets[i].getString((short) 10) != null
                                        && packets[i].getString((short) 10) != "" && (imageKey = packets[i].getString((short) 10)) != null && display.chatIcons
                                        && !MainCanvas.hasImage(imageKey)) {
                                    requestSizedImage(imageKey, MainCanvas.chatIconWidth, MainCanvas.chatIconHeight);
                                }
                                // "0" stands in when there is no icon key, so addMessage always
                                // receives a key.
                                if (imageKey == null) {
                                    imageKey = "0";
                                }
                                tabs.addMessage(1, packets[i].getInt((short) 5) != null ? packets[i].getInt((short) 5).intValue() : -1,
                                        packets[i].getString((short) 8), packets[i].getByte((short) 1).byteValue(), packets[i].getString((short) 2),
                                        packets[i].getString((short) 2), packets[i].getByte((short) 3).byteValue(), null,
                                        packets[i].getString((short) 11), packets[i].getShortValue((short) 6).shortValue(),
                                        packets[i].getInt((short) 12) != null ? packets[i].getInt((short) 12).intValue() : -1,
                                        packets[i].getInt((short) 13) != null ? packets[i].getInt((short) 13).intValue() : -1,
                                        packets[i].getString((short) 14), imageKey, 0);
                            } else {
                                if (messageType == 3 && this.leftRooms.contains(packets[i].getString((short) 4))
                                        || packets[i].getByte((short) 3).byteValue() == 2 && leftGroupChats.contains(packets[i].getString((short) 4))) {
                                    break;
                                }
                                String imageKey = null;
                                if (packets[i].getString((short) 10) != null && packets[i].getString((short) 10) != "") {
                                    imageKey = packets[i].getString((short) 10);
                                }
                                // Field 9 present selects display kind 4 instead of 1.
                                tabs.addMessage(packets[i].getByte((short) 9) != null ? 4 : 1, -1, packets[i].getString((short) 8),
                                        packets[i].getByte((short) 1).byteValue(), null, packets[i].getString((short) 2),
                                        packets[i].getByte((short) 3).byteValue(), packets[i].getString((short) 4), packets[i].getString((short) 11),
                                        packets[i].getShortValue((short) 6).shortValue(),
                                        packets[i].getInt((short) 12) != null ? packets[i].getInt((short) 12).intValue() : -1,
                                        packets[i].getInt((short) 13) != null ? packets[i].getInt((short) 13).intValue() : -1,
                                        packets[i].getString((short) 14), imageKey, 0);
                            }
                            // Repaints only when the chat screen (mode 6) is showing with no
                            // progress bar, notice or menu on top.
                            if (display.progressBar == null && display.noticeStack.isEmpty() && display.menuStack.isEmpty() && MainCanvas.currentMode == 6) {
                                display.addRepaintFlags(3);
                            }
                            break;
                        }
                        case 502:
                            display.pushEvent(packets[i]);
                            display.addRepaintFlags(Integer.MAX_VALUE);
                            break;
                        case 503:
                            MainCanvas.sectionCount = packets[i].getInt((short) 1);
                            if (MainCanvas.currentMode == 10) {
                                display.addRepaintFlags(2);
                            }
                            break;
                        // Profile update. Status, picture key, base URL and config field 12 are
                        // each applied only when present, and a new picture also drops the cached
                        // avatar image.
                        case 603:
                            if (packets[i].getString((short) 1) != null) {
                                SettingsStore.config.putValue(new PropertyValue((short) 4, packets[i].getString((short) 1)));
                            }
                            if (packets[i].getString((short) 2) != null) {
                                MainCanvas.ownAvatarImage = null;
                                SettingsStore.config.putValue(new PropertyValue((short) 3, packets[i].getString((short) 2).toString()));
                            }
                            if (packets[i].getString((short) 3) != null) {
                                MainCanvas.baseUrl = packets[i].getString((short) 3);
                            }
                            if (packets[i].getString((short) 4) != null) {
                                SettingsStore.config.putValue(new PropertyValue((short) 12, packets[i].getString((short) 4).toString()));
                            }
                            SettingsStore.saveConfig();
                            if (tabs.typeAt(tabs.selected) == 1) {
                                display.addRepaintFlags(2);
                            }
                            break;
                        case 701: {
                            SettingsPacket request;
                            if ((request = findSent(packets[i].sequence)) != null) {
                                display.closeProgressBar();
                                display.clearDialogs();
                                // Reply to a join: a new locked room session is merged into the
                                // tabs. It carries the member count (field 8), label (10) and note
                                // (12), plus any cached group style for the id in field 11.
                                if (request.id == 703) {
                                    int count = 0;
                                    if (packets[i].getInt((short) 8) != null) {
                                        count = packets[i].getInt((short) 8).intValue();
                                    }
                                    String extra = null;
                                    if (packets[i].getString((short) 10) != null) {
                                        extra = packets[i].getString((short) 10);
                                    }
                                    ThemeSettings group = null;
                                    Integer groupId;
                                    if ((groupId = packets[i].getInt((short) 11)) != null) {
                                        group = (ThemeSettings) display.groupInfos.get(groupId);
                                    }
                                    String note = null;
                                    if (packets[i].getString((short) 12) != null) {
                                        note = packets[i].getString((short) 12);
                                    }
                                    MessageList2 session;
                                    (session = new MessageList2(null, 1, packets[i].getString((short) 1).toString(), 3, display, count)).label = extra;
                                    session.text = note;
                                    session.styleKey = groupId;
                                    session.style = group;
                                    session.locked = true;
                                    tabs.mergeOrAdd(5, session, null, false);
                                    break;
                                }
                                // Otherwise the packet describes one room for the list, and fields
                                // 4 and 3 form its extra text. For example, 5 and 20 give
                                // "(5/20)".
                                ListEntry room = new ListEntry(packets[i].getString((short) 1), 2, packets[i].getShortValue((short) 6), 57,
                                        "(" + packets[i].getInt((short) 4).intValue() + "/" + packets[i].getInt((short) 3).intValue() + ")", null);
                                if (request.id == 711) {
                                    ListEntry known = display.roomList.findById(room.id);
                                    boolean added = false;
                                    if (known != null && !known.marked) {
                                        added = display.roomList.insertAfter(room, false);
                                    }
                                    if (!added || !tabs.addLineToRoom(packets[i].getString((short) 1), 5, 3, AppUtil.getLocalizedString(65), 16741120, null)) {
                                        display.pushNotice(AppUtil.getLocalizedString(65), MainCanvas.actionCode, AppUtil.getLocalizedString(267), MainCanvas.currentMode, 7, -1);
                                    }
                                    removeSent(request.sequence);
                                } else {
                                    display.roomList.insertEntry(room, false);
                                }
                                display.addRepaintFlags(Integer.MAX_VALUE);
                            }
                            break;
                        }
                        // Member list for a room or group chat, shown as a menu.
                        case 708:
                        case 755:
                            if (findSent(packets[i].sequence) != null) {
                                int adminStart = 0;
                                Vector adminNames = new Vector();
                                Vector moderatorNames = new Vector();
                                int listCode = -1;
                                if (display.getTopDialog() != null) {
                                    listCode = display.getTopDialog().getValue(display.getTopDialog().selected);
                                }
                                ListMenu3 menu = new ListMenu3(45, AppUtil.getLocalizedString(331));
                                if (packets[i].getString((short) 3) != null) {
                                    int indexOf;
                                    // Each list is a run of names, each ending in ";". "ann;bob;"
                                    // gives ann and bob.
                                    for (; adminStart < packets[i].getString((short) 3).length(); adminStart = indexOf + 1) {
                                        indexOf = packets[i].getString((short) 3).indexOf(";", adminStart);
                                        adminNames.addElement(packets[i].getString((short) 3).substring(adminStart, indexOf));
                                    }
                                }
                                int moderatorStart = 0;
                                if (packets[i].getString((short) 4) != null) {
                                    int indexOf;
                                    for (; moderatorStart < packets[i].getString((short) 4).length(); moderatorStart = indexOf + 1) {
                                        indexOf = packets[i].getString((short) 4).indexOf(";", moderatorStart);
                                        moderatorNames.addElement(packets[i].getString((short) 4).substring(moderatorStart, indexOf));
                                    }
                                }
                                int nameStart = 0;
                                if (packets[i].getByte((short) 5) != null) {
                                    menu.style = packets[i].getByte((short) 5).byteValue();
                                } else {
                                    menu.style = 1;
                                }
                                if (packets[i].getString((short) 2) != null) {
                                    int indexOf;
                                    for (; nameStart < packets[i].getString((short) 2).length(); nameStart = indexOf + 1) {
                                        indexOf = packets[i].getString((short) 2).indexOf(";", nameStart);
                                        String name = packets[i].getString((short) 2).substring(nameStart, indexOf);
                                        // listCode 103 hides names already stored for this
                                        // service. Moderators then get icon 73, and admins 72. The
                                        // admin check runs second, so it wins for a name on both
                                        // lists.
                                        if (listCode != 103 || !contactCache.hasValue(MainCanvas.idForCode(menu.style), name)) {
                                            menu.addEntry(74, name, (byte) 1, null, 3, false, null);
                                            for (int j = 0; j < moderatorNames.size(); j++) {
                                                if (name.equals(moderatorNames.elementAt(j).toString())) {
                                                    menu.replaceEntry(menu.count() - 1, 73, name, (byte) 1,
                                                            listCode == 105 ? "(" + AppUtil.getLocalizedString(321) + ")" : null, 2, null, false);
                                                    break;
                                                }
                                            }
                                            for (int j = 0; j < adminNames.size(); j++) {
                                                if (name.equals(adminNames.elementAt(j).toString())) {
                                                    menu.replaceEntry(menu.count() - 1, 72, name, (byte) 1, null, 1, null, false);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // listCode 101 in style 1, or with no style field, gets an extra
                                // final entry, with a separator above it when the menu is not
                                // empty.
                                if (listCode == 101 && (packets[i].getByte((short) 5) == null || packets[i].getByte((short) 5).byteValue() == 1)) {
                                    if (menu.count() > 0) {
                                        ((ChatMessage) menu.items.lastElement()).separator = true;
                                    }
                                    menu.addEntry(-1, AppUtil.getLocalizedString(119), (byte) 1, null, 4, false, null);
                                }
                                menu.reset();
                                if (menu.count() > 0) {
                                    display.menuStack.addElement(menu);
                                } else {
                                    display.pushNotice(AppUtil.getLocalizedString(217), MainCanvas.actionCode, AppUtil.getLocalizedString(120), MainCanvas.currentMode, 2, -1);
                                }
                                this.signalled = true;
                                notify();
                                removeSent(packets[i].sequence);
                                display.closeProgressBar();
                                display.addRepaintFlags(Integer.MAX_VALUE);
                            }
                            break;
                        case 714: {
                            if (findSent(packets[i].sequence) != null) {
                                boolean collapsed = packets[i].getByte((short) 4).byteValue() == 1;
                                String collapsedIds;
                                if ((collapsedIds = AppUtil.loadFromStore()) != null) {
                                    // A stored list of collapsed ids overrides the server's flag:
                                    // the category is collapsed exactly when its id appears there.
                                    int index = MainCanvas.indexOfToken(packets[i].getShortValue((short) 1).shortValue(), collapsedIds);
                                    if (collapsed && index == -1) {
                                        collapsed = false;
                                    } else if (!collapsed && index != -1) {
                                        collapsed = true;
                                    }
                                }
                                boolean pinned = packets[i].getByte((short) 5).byteValue() == 1;
                                boolean removable = packets[i].getByte((short) 3).byteValue() == 1;
                                display.roomList.addGroup(packets[i].getString((short) 2), packets[i].getShortValue((short) 1).shortValue(), pinned, collapsed, removable);
                                display.addRepaintFlags(Integer.MAX_VALUE);
                                break;
                            }
                            // An unsolicited 714 only renames an existing category.
                            ListEntry room;
                            if ((room = display.roomList.findById(packets[i].getShortValue((short) 1).shortValue())) != null) {
                                room.text = packets[i].getString((short) 2);
                                display.addRepaintFlags(Integer.MAX_VALUE);
                            }
                            break;
                        }
                        // Appends the search entry once categories exist, saves the
                        // closed-category list and sends the menu items.
                        case 715: {
                            SettingsPacket request;
                            if ((request = findSent(packets[i].sequence)) != null && display.roomList.getCount() > 0) {
                                ListEntry room = new ListEntry(AppUtil.getLocalizedString(270), 4, (short) 1000, 51, null,
                                        AppUtil.buildUrl("/sites/index.php?c=chatroom&a=search&v=midlet", null));
                                display.roomList.insertEntry(room, false);
                                display.saveClosedCategories();
                                removeSent(request.sequence);
                                display.sendMenuItems();
                                display.addRepaintFlags(Integer.MAX_VALUE);
                            }
                            break;
                        }
                        // Unmarks the requested category and sets its text from field 1.
                        case 717: {
                            SettingsPacket request;
                            if ((request = findSent(packets[i].sequence)) != null && display.roomList.getCount() > 0) {
                                display.roomList.findById(request.getShortValue((short) 1).shortValue()).marked = false;
                                display.roomList.setEntryText(request.getShortValue((short) 1).shortValue(), packets[i].getString((short) 1));
                                removeSent(request.sequence);
                                display.addRepaintFlags(Integer.MAX_VALUE);
                            }
                            break;
                        }
                        case 718:
                            display.roomList.setHeaderItem(packets[i].getString((short) 1), packets[i].getString((short) 2), 51, 0);
                            if (MainCanvas.currentMode == 55) {
                                display.addRepaintFlags(2);
                            }
                            break;
                        // Creates the style group the first time it is seen and then overwrites
                        // every attribute from fields 2 to 15. Its image is taken from the cache
                        // or requested, and a requested image arrives later in a 923 reply.
                        case 719: {
                            Integer groupId;
                            if ((groupId = packets[i].getInt((short) 1)) != null) {
                                ThemeSettings group;
                                if ((group = (ThemeSettings) display.groupInfos.get(groupId)) == null) {
                                    group = new ThemeSettings(groupId);
                                    display.groupInfos.put(groupId, group);
                                }
                                group.setBgColor(packets[i].getInt((short) 2));
                                group.setImagePath(packets[i].getString((short) 3));
                                if (group.getImagePath() != null) {
                                    if (MainCanvas.hasImage(group.getImagePath())) {
                                        group.setImage(MainCanvas.getImage(group.getImagePath()));
                                    } else {
                                        requestImage(group.getImagePath());
                                    }
                                }
                                group.setItemHeight(packets[i].getInt((short) 4));
                                group.setFocusColor(packets[i].getInt((short) 5));
                                group.setBorderColor(packets[i].getInt((short) 6));
                                group.setTextColor(packets[i].getInt((short) 7));
                                group.setShadowColor(packets[i].getInt((short) 8));
                                group.setHighlightColor(packets[i].getInt((short) 9));
                                group.setLinkColor(packets[i].getInt((short) 10));
                                group.setErrorColor(packets[i].getInt((short) 11));
                                group.setAccentColor(packets[i].getInt((short) 12));
                                group.setHintColor(packets[i].getInt((short) 13));
                                group.setDisabledColor(packets[i].getInt((short) 14));
                                group.setFrameColor(packets[i].getInt((short) 15));
                            }
                            break;
                        }
                        // For our own request the chat name comes from the request, otherwise from
                        // field 2. Field 3 defaults to 1.
                        case 750: {
                            SettingsPacket request;
                            if ((request = findSent(packets[i].sequence)) != null) {
                                tabs.makeGroupChat(packets[i].getString((short) 1), request.getString((short) 1),
                                        packets[i].getByte((short) 3) == null ? (byte) 1 : packets[i].getByte((short) 3).byteValue());
                                removeSent(packets[i].sequence);
                            } else {
                                tabs.makeGroupChat(packets[i].getString((short) 1), packets[i].getString((short) 2),
                                        packets[i].getByte((short) 3) == null ? (byte) 1 : packets[i].getByte((short) 3).byteValue());
                            }
                            display.addRepaintFlags(Integer.MAX_VALUE);
                            break;
                        }
                        // Keeps field 1 as input text. A message in field 2 is shown for
                        // confirmation; otherwise the number is dialled at once.
                        case 804:
                            if (findSent(packets[i].sequence) != null) {
                                display.closeProgressBar();
                            }
                            MainCanvas.inputText = packets[i].getString((short) 1);
                            if (packets[i].getString((short) 2) != null) {
                                display.pushNotice(packets[i].getString((short) 2), 28, AppUtil.getLocalizedString(81), MainCanvas.currentMode, 3, -1);
                            } else {
                                display.dialNumber(MainCanvas.inputText);
                            }
                            display.addRepaintFlags(Integer.MAX_VALUE);
                            break;
                        // Stores the packet for a later sendAcceptCall. A service in field 30
                        // moves to state 1; otherwise the service held in pageCount goes back to
                        // state 0.
                        case 906:
                            display.imAccount = packets[i];
                            if (display.imAccount.getByte((short) 30) != null) {
                                Style style;
                                (style = MainCanvas.findEntryById(display.imAccount.getByte((short) 30).byteValue())).state = 1;
                                MainCanvas.replaceEntry(style.id, style);
                            } else {
                                Style style;
                                if ((style = MainCanvas.findEntryById(display.pageCount)) != null) {
                                    style.state = 0;
                                    MainCanvas.replaceEntry(style.id, style);
                                }
                            }
                            display.addRepaintFlags(Integer.MAX_VALUE);
                            break;
                        // Extra menu rows are sorted into eleven lists by category 1 to 11, and
                        // other categories are dropped. continue moves straight to the next
                        // packet.
                        case 911: {
                            int category = packets[i].getInt((short) 1).intValue();
                            ChatMessage chatMessage = new ChatMessage(-1, packets[i].getString((short) 3).toString(), (byte) 1, null,
                                    packets[i].getInt((short) 2).intValue(), packets[i].getString((short) 4).toString(), false);
                            switch (category) {
                                case 1:
                                    display.groupRowExtras.addElement(chatMessage);
                                    continue;
                                case 2:
                                    display.cachedItems.addElement(chatMessage);
                                    continue;
                                case 3:
                                    display.pageRowExtras.addElement(chatMessage);
                                    continue;
                                case 4:
                                    display.contactRowExtras.addElement(chatMessage);
                                    continue;
                                case 5:
                                    display.settingsExtras.addElement(chatMessage);
                                    continue;
                                case 6:
                                    display.roomMenuExtras.addElement(chatMessage);
                                    continue;
                                case 7:
                                    display.privateChatExtras.addElement(chatMessage);
                                    continue;
                                case 8:
                                    display.groupChatExtras.addElement(chatMessage);
                                    continue;
                                case 9:
                                    display.roomChatExtras.addElement(chatMessage);
                                    continue;
                                case 10:
                                    display.ownRowExtras.addElement(chatMessage);
                                    continue;
                                case 11:
                                    display.sectionRowExtras.addElement(chatMessage);
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        // Caches an emoticon or media item from fields 1 to 4.
                        case 914: {
                            SettingsPacket request;
                            if ((request = findSent(packets[i].sequence)) != null) {
                                byte kind = 1;
                                if (packets[i].getByte((short) 5) != null) {
                                    kind = packets[i].getByte((short) 5).byteValue();
                                }
                                // Without data in field 4, the kind is forced to 0.
                                if (packets[i].getBytes((short) 4) == null) {
                                    kind = 0;
                                }
                                display.cacheImage(kind, packets[i].getString((short) 1), packets[i].getString((short) 2), packets[i].getString((short) 3),
                                        packets[i].getBytes((short) 4));
                                display.clearPending();
                                MainCanvas.timeoutCounter = 1;
                                // Only when the original request had field 2 equal to 1 do kind 2
                                // (vibrate) and kind 4 (play the bytes) fire.
                                if (request.getInt((short) 2).intValue() == 1) {
                                    if (kind == 2) {
                                        display.vibrate(500);
                                    } else if (kind == 4) {
                                        display.playSound(packets[i].getBytes((short) 4), null);
                                    }
                                }
                                if (display.progressBar == null && display.noticeStack.isEmpty() && display.menuStack.isEmpty()
                                        && (MainCanvas.currentMode == 6 || MainCanvas.currentMode == 7 || MainCanvas.currentMode == 61)) {
                                    display.addRepaintFlags(2);
                                }
                            }
                            break;
                        }
                        case 915:
                            display.clearRecordStores();
                            break;
                        case 916:
                            display.setKeywords(packets[i].getString((short) 1), packets[i].getString((short) 2));
                            break;
                        case 918:
                            display.loadPage(packets[i].getString((short) 1).toString(), null, packets[i].getByte((short) 2).byteValue() == 1, true, null);
                            break;
                        // Server command: 1 selects the first tab, 2 reloads the theme, 3 clears
                        // record stores, 4 reloads the language pack and 5 reloads state.
                        case 920:
                            switch (packets[i].getInt((short) 1).intValue()) {
                                case 1:
                                    display.tabs.setSelected(0);
                                    break;
                                case 2:
                                    MainCanvas.theme = MainCanvas.loadSettings(true);
                                    display.reset();
                                    break;
                                case 3:
                                    display.clearRecordStores();
                                    break;
                                case 4:
                                    MainCanvas.languagePack = MainCanvas.loadLanguageSettings(true);
                                    display.clearDialogs();
                                    display.popNotice();
                                    break;
                                case 5:
                                    display.clearDialogs();
                                    display.popNotice();
                                    display.reloadState();
                                    break;
                                default:
                                    break;
                            }
                            display.addRepaintFlags(Integer.MAX_VALUE);
                            break;
                        case 923: {
                            // page or image fetched on our behalf
                            SettingsPacket request;
                            // Cookies from field 11 are stored under the requested URL before the
                            // result is routed by the request's kind in field 4.
                            if ((request = findSent(packets[i].sequence)) != null) {
                                String[] cookies = packets[i].getStringArray((short) 11);
                                CookieJar.storeCookies(request.getString((short) 2), cookies);
                                PageManager pageManager = request.requestingPage;
                                // Images: without a cache key the result goes to the page manager,
                                // and a non-200 status stores null bytes. With a key, a 200 status
                                // stores the bytes, through putImage when field 6 is 1.
                                if (request.getInt((short) 4).intValue() == 2) {
                                    removeSent(request.sequence);
                                    if (request.getValue((short) 5) == null) {
                                        if (pageManager != null) {
                                            if (packets[i].getInt((short) 1).intValue() == 200) {
                                                pageManager.storeImage(request.getString((short) 2),
                                                        packets[i].getValue((short) 3) != null ? packets[i].getLong((short) 3).longValue() : -1L,
                                                        packets[i].getBytes((short) 2));
                                            } else {
                                                pageManager.storeImage(request.getString((short) 2),
                                                        packets[i].getValue((short) 3) != null ? packets[i].getLong((short) 3).longValue() : -1L, null);
                                            }
                                            tabs.prefetchNextPage();
                                        }
                                    } else if (packets[i].getInt((short) 1).intValue() == 200) {
                                        String target = request.getString((short) 5);
                                        if (packets[i].getInt((short) 6) != null && packets[i].getInt((short) 6).intValue() == 1) {
                                            display.putImage(target, packets[i].getBytes((short) 2));
                                        } else {
                                            display.storeImage(target, packets[i].getBytes((short) 2));
                                        }
                                    } else {
                                        display.storeImage(request.getString((short) 5), null);
                                    }
                                    display.addRepaintFlags(Integer.MAX_VALUE);
                                } else if (request.getInt((short) 4).intValue() == 1) {
                                    removeSent(request.sequence);
                                    if (pageManager != null) {
                                        if (packets[i].getInt((short) 1).intValue() == 200) {
                                            pageManager.storePage(request.getString((short) 2), request.getString((short) 3), packets[i].getBytes((short) 2),
                                                    packets[i].getValue((short) 3) != null ? packets[i].getLong((short) 3).longValue() * 1000L : 0L);
                                        } else {
                                            storeErrorPage(request.getString((short) 2), request.getString((short) 3), packets[i].getInt((short) 1).intValue(),
                                                    packets[i].getValue((short) 3) != null ? packets[i].getLong((short) 3).longValue() : 0L, pageManager);
                                        }
                                        tabs.prefetchNextPage();
                                    }
                                    display.addRepaintFlags(Integer.MAX_VALUE);
                                } else if (request.getInt((short) 4).intValue() == 3) {
                                    removeSent(request.sequence);
                                }
                                // Lets the page manager prefetch again after any matched result.
                                if (pageManager != null) {
                                    pageManager.prefetchIdle = true;
                                }
                            }
                            break;
                        }
                        // Index 0 always holds 0, and the ids from "3;5" follow, giving [0, 3, 5].
                        // The colour command is shown only when at least one id arrived.
                        case 924: {
                            display.chatColors.removeAllElements();
                            display.chatColors.addElement(new Integer(0));
                            String[] ids = AppUtil.splitOn(packets[i].getString((short) 2), ";");
                            for (int j = 0; j < ids.length; j++) {
                                display.chatColors.addElement(Integer.valueOf(ids[j]));
                            }
                            display.reloadColors();
                            if (display.chatColors.size() > 1) {
                                display.setColorCommandVisible(true, false);
                                break;
                            }
                            display.setColorCommandVisible(false, false);
                            break;
                        }
                        // A matched 927 is applied, and saved only when applying succeeds.
                        case 927:
                            if (findSent(packets[i].sequence) != null) {
                                display.clearDialogs();
                                display.closeProgressBar();
                                if (MainCanvas.applyRecord(packets[i])) {
                                    MainCanvas.saveStyleRecord(packets[i]);
                                }
                                display.addRepaintFlags(2);
                            }
                            break;
                        // Clears the picked emoticons, repainting only when a chat screen is
                        // showing with nothing on top.
                        case 928:
                            display.clearPickedEmoticons();
                            if (display.progressBar == null && display.noticeStack.isEmpty() && display.menuStack.isEmpty()
                                    && (MainCanvas.currentMode == 6 || MainCanvas.currentMode == 7 || MainCanvas.currentMode == 61)) {
                                display.addRepaintFlags(2);
                            }
                            break;
                        // Saves the packet as the account record, makes it the theme and resets
                        // the display.
                        case 1000:
                            SettingsStore.saveAccount(packets[i]);
                            MainCanvas.theme = packets[i];
                            display.reset();
                            display.addRepaintFlags(Integer.MAX_VALUE);
                            break;
                        // Language list sent in triples of fields starting at index 1. For each
                        // triple (j, j+1, j+2) the entry gets j+1, j+2 and j, so a count of 6
                        // yields two entries.
                        case 1002: {
                            display.closeProgressBar();
                            ListMenu3 languageMenu = new ListMenu3(57, AppUtil.getLocalizedString(172));
                            int count = packets[i].count();
                            for (int j = 0; j < count; j++) {
                                if (j % 3 == 1) {
                                    languageMenu.addLabelEntry(packets[i].getString((short) (j + 1)), packets[i].getString((short) (j + 2)),
                                            packets[i].getString((short) j));
                                }
                            }
                            display.addMenu(languageMenu);
                            this.signalled = true;
                            notify();
                            display.addRepaintFlags(Integer.MAX_VALUE);
                            break;
                        }
                        // On a saved pack, commands and dialogs are reset. If logged in, the
                        // language is reported, forms are dropped and room categories are
                        // re-requested. Modes 43 and 15 instead rebuild their forms.
                        case 1004:
                            display.closeProgressBar();
                            if (MainCanvas.saveLanguageSettings(packets[i])) {
                                display.resetCommands();
                                display.clearDialogs();
                                display.popNotice();
                                if (ServerConnection.loggedIn) {
                                    sendLanguage(packets[i].getString((short) 1));
                                    tabs.setSelected(tabs.selected);
                                    display.form = null;
                                    display.textForm = null;
                                    if (tabs.indexOfType(8) != -1 && !hasPending((short) 713)) {
                                        if (display.roomList.getCount() > 0) {
                                            display.roomList.clear();
                                        }
                                        requestRoomCategories();
                                    }
                                } else if (MainCanvas.currentMode == 43) {
                                    display.form = new ListMenu2(AppUtil.getLocalizedString(340), MainCanvas.currentMode, null, null);
                                    display.textForm = new ListMenu2(AppUtil.getLocalizedString(193), 49, null, null);
                                } else if (MainCanvas.currentMode == 15) {
                                    display.form = new ListMenu2(AppUtil.getLocalizedString(183), MainCanvas.currentMode, null, null);
                                }
                            }
                            display.addRepaintFlags(Integer.MAX_VALUE);
                            break;
                        // Converts the reply bytes with the platform default charset.
                        case 1005:
                            display.closeProgressBar();
                            display.handleUsernameCheck(new String(packets[i].getBytes((short) 1)));
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                    // Wraps the failure in an Exception carrying the trace string, which the outer
                    // handler rethrows.
                    ex.printStackTrace();
                    throw new Exception(traceLog);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows unchanged even though this method declares no checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Closes any live ServerLink, clears its instance and reloads the connection type from setting
     * 10.
     */
    public final void restoreMode() {
        if (ServerLink.getInstance(this) != null) {
            ServerLink.getInstance(this).closeSocket();
            ServerLink.clearInstance();
            MainCanvas.connectionType = SettingsStore.getSetting(10);
        }
    }

    public final void disconnect(final boolean b) {
        display.shutdown(true);
    }

    /**
     * Cancels the reconnect timer and empties both lists before logging in again with the stored
     * username and password. A 203 reply clears restarting.
     */
    public final void restart() {
        restarting = true;
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        clearQueues();
        login(SettingsStore.config.getString((short) 1), SettingsStore.config.getString((short) 2));
    }

    /**
     * After this, replies to anything sent earlier find no request. Error replies of that kind are
     * logged and shut the display down, and success replies are ignored.
     */
    public final void clearQueues() {
        sent.removeAllElements();
        outgoing.removeAllElements();
    }

    public final void destroyMidlet() {
        this.midlet.notifyDestroyed();
    }

    /**
     * Drops the session after a failure. It shows the message (mode 54 gets a fixed notice),
     * closes the socket, clears the session id and lists, resets the lists again if logged in,
     * sets retryCount back to 1 and reopens the login form outside modes 13 and 54.
     */
    public final void showError(final String message) {
        display.closeProgressBar();
        display.closeFooterStrip();
        display.popNotice();
        if (MainCanvas.currentMode == 54) {
            display.pushNotice(AppUtil.getLocalizedString(84), 108, AppUtil.getLocalizedString(120), MainCanvas.currentMode, 9, -1);
        } else {
            display.pushNotice(message, 99, AppUtil.getLocalizedString(120), MainCanvas.currentMode, 2, -1);
            if (MainCanvas.currentMode != 13) {
                tabs.setSelected(tabs.indexOfType(1));
            }
        }
        if (ServerLink.getInstance(this) != null) {
            ServerLink.getInstance(this).closeSocket();
            ServerLink.clearInstance();
            MainCanvas.connectionType = SettingsStore.getSetting(10);
        }
        ServerLink.sessionId = null;
        display.paused = false;
        display.clearAllLists();
        if (ServerConnection.loggedIn) {
            ServerConnection.loggedIn = false;
            reset();
        }
        display.clearAllRecordStores();
        retryCount = 1;
        display.alertList.reset();
        if (MainCanvas.currentMode != 13 && MainCanvas.currentMode != 54) {
            display.createLoginForm();
        }
        display.addRepaintFlags(Integer.MAX_VALUE);
    }

    /**
     * Clears per-login state: contacts go offline, tabs are rebuilt, alerts and rooms are emptied,
     * and the stored list version is dropped.
     */
    private synchronized void reset() {
        display.contactList.markAllOffline();
        display.tabs.rebuildTabs();
        display.alertList.reset();
        display.roomList.clear();
        listVersionPacket = null;
        display.clearDialogs();
    }

    /**
     * True when a packet with this id is either still queued or sent and awaiting a reply. The two
     * lists are checked one after the other, each under its own monitor.
     */
    public final boolean hasPending(final short id) {
        synchronized (outgoing) {
            int size = outgoing.size();
            for (int i = 0; i < size; ++i) {
                if (((SettingsPacket) outgoing.elementAt(i)).id == id) {
                    return true;
                }
            }
        }
        synchronized (sent) {
            int size = sent.size();
            for (int i = 0; i < size; ++i) {
                if (((SettingsPacket) sent.elementAt(i)).id == id) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Removes every packet with the id from both lists. The index steps back after each removal so
     * the element that slid into place is checked, so [7, 7, 3] without 7 leaves [3].
     */
    public final void removePending(final short id) {
        synchronized (outgoing) {
            for (int i = 0; i < outgoing.size(); ++i) {
                if (((SettingsPacket) outgoing.elementAt(i)).id == id) {
                    outgoing.removeElementAt(i--);
                }
            }
        }
        synchronized (sent) {
            for (int i = 0; i < sent.size(); ++i) {
                if (((SettingsPacket) sent.elementAt(i)).id == id) {
                    sent.removeElementAt(i--);
                }
            }
        }
    }

    /**
     * Linear search by sequence that returns the first match or null. Entries are not removed
     * here.
     */
    private SettingsPacket findSent(long sequence) {
        synchronized (sent) {
            int size = sent.size();
            for (int i = 0; i < size; ++i) {
                if (((SettingsPacket) sent.elementAt(i)).sequence == sequence) {
                    return (SettingsPacket) sent.elementAt(i);
                }
            }
            return null;
        }
    }

    /**
     * Removes only the first packet with that sequence. A sequence that is not present is ignored.
     */
    private void removeSent(long sequence) {
        synchronized (sent) {
            int size = sent.size();
            for (int i = 0; i < size; ++i) {
                if (((SettingsPacket) sent.elementAt(i)).sequence == sequence) {
                    sent.removeElementAt(i);
                    return;
                }
            }
        }
    }

    /**
     * Builds a local HTML error page naming the status and URL, with a link or a resubmit form to
     * try again, and stores it through the page manager.
     */
    public static void storeErrorPage(final String url, String formData, final int status, final long maxAge, final PageManager pageManager) {
        String pageStart = "<html><head><title>" + AppUtil.getLocalizedString(120) + "</title></head><body><p>[" + status + "] " + url + " " + AppUtil.getLocalizedString(309);
        String page;
        // With form data, every stored log line is appended, each followed by " & ", so the log
        // lines become extra form fields.
        if (formData != null) {
            final Vector logEntries = MainCanvas.readLogEntries();
            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < logEntries.size(); ++i) {
                sb.append(logEntries.elementAt(i));
                sb.append(" & ");
            }
            formData = formData + " " + sb;
            String fields = "";
            // Each "&"-separated piece becomes a hidden input. "a=1&b" gives a with value 1, and b
            // with value b.
            final String[] pairs = AppUtil.splitOn(formData, "&");
            for (int j = 0; j < pairs.length; ++j) {
                if (pairs[j].indexOf("=") == -1) {
                    fields = fields + "<input type=\"hidden\" name=\"" + pairs[j] + "\" value=\"" + pairs[j] + "\">";
                } else {
                    String value = pairs[j].substring(pairs[j].indexOf("=") + 1, pairs[j].length());
                    String name = pairs[j].substring(0, pairs[j].indexOf("="));
                    fields = fields + "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value + "\">";
                }
            }
            page = pageStart + "</p><br><form method=\"POST\" action=\"" + url + "\">" + fields + "<input type=\"submit\" value=\""
                    + AppUtil.getLocalizedString(314) + ".\"></form></body></html>";
        } else {
            page = pageStart + "</p><br><a href=\"" + url + "\">" + AppUtil.getLocalizedString(314) + ".</a>" + "</body></html>";
        }
        pageManager.storePage(url, formData, page.getBytes(), maxAge);
    }

    /**
     * Send loop that never ends. Each pass takes one packet, or builds an idle poll, connects,
     * sends, and then either handles the replies or waits for them. Every failure is routed
     * through a 301 packet.
     */
    public final void run() {
        long lastActivity = 0L;
        SettingsPacket settingsPacket = null;
        while (true) {
            synchronized (outgoing) {
                if (outgoing.isEmpty()) {
                    // While not logged in, or idle for less than 5 seconds (type 1) or 60 seconds
                    // (type 2), it waits up to a second and checks again. lastActivity starts at
                    // 0, so the first idle pass after login polls at once.
                    if (!ServerConnection.loggedIn || System.currentTimeMillis() - lastActivity <= (MainCanvas.connectionType == 1 ? 5000 : 60000)) {
                        try {
                            outgoing.wait(1000L);
                        } catch (Exception ex) {
                        }
                        continue;
                    }
                    // idle while logged in: poll the server
                    if (MainCanvas.connectionType == 1) {
                        settingsPacket = null;
                    } else if (MainCanvas.connectionType == 2) {
                        // A packet 2 still queued or unanswered means the previous poll got no
                        // reply, so the session is shut down instead of stacking another.
                        if (hasPending((short) 2)) {
                            MainCanvas.appendLogEntry(traceLog + ":PNR", false);
                            display.shutdown(true);
                            traceLog = "";
                            continue;
                        }
                        (settingsPacket = new SettingsPacket((short) 2)).putValue(new PropertyValue((short) 1, 1));
                        // Maps the counter into 1..32767. The first call returns 1, giving
                        // sequence 2, and a counter of 32767 gives 1.
                        settingsPacket.sequence = (short) (nextSequence() % 32767 + 1);
                    }
                } else {
                    (settingsPacket = (SettingsPacket) outgoing.firstElement()).sequence = (short) (nextSequence() % 32767 + 1);
                    outgoing.removeElementAt(0);
                }
            }
            // Cleared before each send, so only a signal for this packet counts.
            signalled = false;
            try {
                // The monitor is held across the connect and the send. The wait calls below
                // release it, which is what lets handleResponses run for socket replies.
                synchronized (this) {
                    if (!connectGateway(settingsPacket)) {
                        display.tick();
                        if (MainCanvas.currentMode == 13) {
                            traceLog = traceLog + "(1):D7";
                            throw new IOException(AppUtil.getLocalizedString(275));
                        }
                        traceLog = traceLog + "(2):D8";
                        throw new IOException(AppUtil.getLocalizedString(276));
                    }
                    // Registered before sending so the reply can be matched by sequence. The null
                    // poll of type 1 is never registered.
                    if (settingsPacket != null) {
                        sent.addElement(settingsPacket);
                    }
                    SettingsPacket[] responses = ServerLink.getInstance(this).handleRequest(settingsPacket, 1);
                    if (display.tabs.needsRedraw) {
                        display.tabs.needsRedraw = false;
                        display.addRepaintFlags(Integer.MAX_VALUE);
                    }
                    // A real packet, or any type 1 exchange, counts as activity for the idle
                    // timer.
                    if (settingsPacket != null || MainCanvas.connectionType == 1) {
                        lastActivity = System.currentTimeMillis();
                    }
                    // The language list, language pack and username check are answered inline for
                    // any connection type.
                    if (settingsPacket != null && (settingsPacket.id == 1001 || settingsPacket.id == 1003 || settingsPacket.id == 1005)) {
                        signalled = true;
                        handleResponses(responses);
                    } else if (MainCanvas.connectionType == 2 && responses == null) {
                        // socket mode: replies arrive asynchronously, wait for them
                        switch (settingsPacket.id) {
                            case 2:
                                // The idle poll carries field 1 and is never waited for. Other
                                // packet 2s wait 60 seconds when logged in and 45 seconds
                                // otherwise.
                                if (settingsPacket.getValue((short) 1) != null) {
                                    signalled = true;
                                    break;
                                }
                                try {
                                    wait(ServerConnection.loggedIn ? 60000L : 45000L);
                                    break;
                                } catch (Exception ex) {
                                    break;
                                }
                            // Packets whose reply is not awaited: signalled is set at once.
                            case 9:
                            case 10:
                            case 11:
                            case 17:
                            case 206:
                            case 302:
                            case 417:
                            case 500:
                            case 600:
                            case 601:
                            case 602:
                            case 704:
                            case 706:
                            case 709:
                            case 710:
                            case 711:
                            case 712:
                            case 713:
                            case 716:
                            case 751:
                            case 752:
                            case 753:
                            case 913:
                            case 921:
                            case 922:
                            case 925:
                            case 926:
                                signalled = true;
                                break;
                            case 300:
                                closing = true;
                                break;
                            // Packet 400, the full list download, waits up to 120 seconds. Any
                            // other packet is marked signalled first and then paused for a second,
                            // so it never counts as unanswered.
                            default:
                                try {
                                    if (settingsPacket.id == 400) {
                                        wait(120000L);
                                        break;
                                    }
                                    signalled = true;
                                    wait(1000L);
                                    break;
                                } catch (Exception ex) {
                                    break;
                                }
                        }
                        // No reply arrived in time. A login-stage packet (packet 2 while logged
                        // out, or 200) gets the port-swap retry in mode 54, and throws a
                        // connection error in other modes. Any other packet logs and shuts down.
                        if (!signalled) {
                            if (settingsPacket.id == 2 && !ServerConnection.loggedIn || settingsPacket.id == 200) {
                                if (MainCanvas.currentMode != 54) {
                                    throw new IOException(AppUtil.getLocalizedString(275));
                                }
                                // First failure: drop the socket, move to attempt 2 and queue the
                                // same packet again, so connectGateway retries on the other port.
                                if (retryCount == 1) {
                                    ServerLink.getInstance(this).closeSocket();
                                    ServerLink.clearInstance();
                                    retryCount = 2;
                                    enqueue(settingsPacket);
                                } else if (retryCount == 2) {
                                    ServerLink.getInstance(this).closeSocket();
                                    ServerLink.clearInstance();
                                }
                                signalled = true;
                                notify();
                            } else {
                                MainCanvas.appendLogEntry(traceLog + ":RNC:RC", false);
                                display.shutdown(true);
                                traceLog = "";
                            }
                        }
                    } else if (MainCanvas.connectionType == 1) {
                        if (settingsPacket != null && settingsPacket.id == 300) {
                            closing = true;
                        }
                        try {
                            if (responses == null) {
                                if (closing) {
                                    handleResponses(responses);
                                }
                            } else {
                                handleResponses(responses);
                            }
                        } catch (Exception ex) {
                            traceLog = traceLog + ":D1:PS:" + settingsPacket.id + ":";
                            showError(traceLog + " " + AppUtil.getLocalizedString(319) + ex.getMessage());
                            MainCanvas.appendLogEntry(traceLog + "EX:" + ex.getMessage(), false);
                            traceLog = "";
                        }
                    } else if (ServerConnection.loggedIn) {
                        MainCanvas.appendLogEntry(traceLog + ":SD:RC:", false);
                        display.shutdown(true);
                        traceLog = "";
                    } else if (MainCanvas.currentMode != 13) {
                        if (retryCount == 1) {
                            ServerLink.getInstance(this).closeSocket();
                            ServerLink.clearInstance();
                            retryCount = 2;
                            enqueue(settingsPacket);
                        } else if ((MainCanvas.currentMode == 49 || MainCanvas.currentMode == 54) && retryCount == 2) {
                            ServerLink.getInstance(this).closeSocket();
                            ServerLink.clearInstance();
                        }
                        signalled = true;
                        notify();
                    } else {
                        SettingsPacket failure = new SettingsPacket((short) 301);
                        traceLog = traceLog + ":D4:PS:" + settingsPacket.id + ":(1):";
                        failure.putValue(new PropertyValue((short) 1, AppUtil.getLocalizedString(275)));
                        try {
                            handleResponses(new SettingsPacket[] { failure });
                        } catch (Exception ex) {
                            traceLog = traceLog + ":D4-EX:" + ex.toString();
                            showError(traceLog + " " + AppUtil.getLocalizedString(319));
                        } finally {
                            MainCanvas.appendLogEntry(traceLog, false);
                            traceLog = "";
                        }
                    }
                }
            } catch (IOException ex) {
                // Connection errors become a 301 packet carrying the exception message. If
                // handling that fails too, the failure's message is shown directly.
                SettingsPacket failure = new SettingsPacket((short) 301);
                traceLog = traceLog + ":D12:EX:" + AppUtil.getLocalizedString(378);
                failure.putValue(new PropertyValue((short) 1, ex.getMessage()));
                try {
                    handleResponses(new SettingsPacket[] { failure });
                } catch (Exception failureEx) {
                    traceLog = traceLog + ":D12-EX:" + AppUtil.getLocalizedString(379);
                    showError(failureEx.getMessage());
                } finally {
                    MainCanvas.appendLogEntry(traceLog, false);
                    traceLog = "";
                }
            } catch (Exception ex) {
                // Any other error becomes a 301 packet whose text includes the trace and the
                // exception message.
                SettingsPacket failure = new SettingsPacket((short) 301);
                traceLog = traceLog + ":D5:EX:" + AppUtil.getLocalizedString(378);
                failure.putValue(new PropertyValue((short) 1, traceLog + " " + AppUtil.getLocalizedString(319) + ex.getMessage()));
                try {
                    handleResponses(new SettingsPacket[] { failure });
                } catch (Exception failureEx) {
                    traceLog = traceLog + ":D5-EX:" + AppUtil.getLocalizedString(379);
                    showError(failureEx.getMessage());
                } finally {
                    MainCanvas.appendLogEntry(traceLog + ex.getMessage(), false);
                    traceLog = "";
                }
            }
        }
    }

    /**
     * Increments under sequenceLock, so packets numbered from different threads never share a
     * counter value.
     */
    private int nextSequence() {
        synchronized (sequenceLock) {
            return ++this.sequence;
        }
    }

    /**
     * Shows the current trace string as the notice text, with message inserted into localized
     * string 411 alongside it, then repaints.
     */
    public final void showFailure(final String message) {
        display.pushNotice(traceLog, 99, AppUtil.fillPlaceholder(AppUtil.getLocalizedString(411), message), MainCanvas.currentMode, 2, -1);
        display.addRepaintFlags(Integer.MAX_VALUE);
    }

    /**
     * Gives other classes in the package access to the private counter.
     */
    static int nextSequenceOf(ServerConnection serverConnection) {
        return serverConnection.nextSequence();
    }

    /**
     * Exposes the list of sent packets, so another class in the package can register packets it
     * sends itself.
     */
    static Vector sentListOf(ServerConnection serverConnection) {
        return serverConnection.sent;
    }

    /**
     * Sets the connection's signalled flag to true.
     */
    static void markSignalled(final ServerConnection serverConnection, final boolean signalled) {
        serverConnection.signalled = true;
    }

    /**
     * The cast to the type parameter T is erased, so no check happens at run time and the original
     * Throwable propagates unchanged. This lets handleResponses rethrow any Throwable without
     * declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

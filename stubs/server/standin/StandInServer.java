/*
 * STAND-IN SERVER for the chat client.
 *
 * The service's own server can't be had. This is a small stand-in for it, written only from what
 * the client in src/main/java sends and reads, for local runs and for tests. It is plain Java SE 8 with no dependencies and keeps its state (accounts,
 * contacts, groups, rooms) in memory; every answer is built from what clients have sent.
 *
 * It listens on 127.0.0.1 only:
 *   - a raw socket port (default 9119): packets back to back, as ServerLink reads them;
 *   - an HTTP port (default 8080) that is at once
 *       the HTTP gateway   POST <gatewayUrl><sessionId> with one packet, replies and queued
 *                          pushes in the body; an empty body is an idle poll,
 *       the web side       /sites/index.php?... pages, /img/... PNGs it draws,
 *       an HTTP proxy      requests with an absolute URI for the fixed *.example hosts in the
 *                          client (language list and packs, username check, analytics, gateway),
 *                          so MicroEmulator started with -Dhttp.proxyHost=127.0.0.1
 *                          -Dhttp.proxyPort=8080 reaches it without any change to the client.
 *
 * Start: java -cp target/classes standin.StandInServer [socketPort] [httpPort]
 * In tests: StandInServer s = StandInServer.start(0, 0); ... s.socketPort(), s.httpPort(); s.stop();
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    public static final int DEFAULT_SOCKET_PORT = 9119;
    public static final int DEFAULT_HTTP_PORT = 8080;

    private static volatile boolean verbose;

    private final Service service;
    private final ServerSocket socketServer;
    private final HttpServer http;
    private final ExecutorService httpThreads;
    private final List<Service.Peer> peers = Collections.synchronizedList(new ArrayList<Service.Peer>());
    private final String host = "127.0.0.1";
    private volatile boolean running = true;

    private StandInServer(int socketPort, int httpPort) throws IOException {
        InetAddress loopback = InetAddress.getByName(host);
        service = new Service(this);
        socketServer = new ServerSocket(socketPort, 50, loopback);
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
        } catch (IOException e) {
            socketServer.close();
            throw e;
        }
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serveHttp(ex);
            }
        });
        httpThreads = Executors.newCachedThreadPool(daemonThreads("standin-http"));
        http.setExecutor(httpThreads);
        http.start();
        daemon("standin-accept", new Runnable() {
            public void run() {
                acceptLoop();
            }
        });
        daemon("standin-reaper", new Runnable() {
            public void run() {
                while (running) {
                    Service.sleep(5000);
                    service.reap(System.currentTimeMillis());
                }
            }
        });
    }

    /** Starts a stand-in; port 0 picks any free port. */
    public static StandInServer start(int socketPort, int httpPort) throws IOException {
        return new StandInServer(socketPort, httpPort);
    }

    public int socketPort() {
        return socketServer.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    Service service() {
        return service;
    }

    /** The host put in the URLs it hands out (203 image and site bases). */
    public String publicHost() {
        return host;
    }

    /** Log every packet to standard output (on for main, off by default for tests). */
    public static void setVerbose(boolean on) {
        verbose = on;
    }

    public void stop() {
        running = false;
        try {
            socketServer.close();
        } catch (IOException e) {
            // closing anyway
        }
        http.stop(0);
        httpThreads.shutdownNow();
        synchronized (peers) {
            for (Service.Peer p : peers) {
                p.close();
            }
            peers.clear();
        }
    }

    public static void main(String[] args) throws IOException {
        int socketPort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_SOCKET_PORT;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_HTTP_PORT;
        setVerbose(!Boolean.getBoolean("standin.quiet"));
        StandInServer s = start(socketPort, httpPort);
        System.out.println("Stand-in server (not the real service) on 127.0.0.1: socket port " + s.socketPort()
                + ", HTTP gateway/web/proxy port " + s.httpPort());
        System.out.println("Client settings (mode 13): server 127.0.0.1, port " + s.socketPort()
                + ", Socket  -- or server 127.0.0.1:" + s.httpPort() + ", HTTP");
        System.out.println("MicroEmulator: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.httpPort());
        // the listener threads are daemons: keep the JVM up
        synchronized (StandInServer.class) {
            while (true) {
                try {
                    StandInServer.class.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    // ------------------------------------------------------------------ raw socket

    private void acceptLoop() {
        while (running) {
            final Socket sock;
            try {
                sock = socketServer.accept();
            } catch (IOException e) {
                if (running) {
                    log("accept failed: " + e);
                }
                return;
            }
            try {
                sock.setTcpNoDelay(true);
            } catch (IOException e) {
                // not important
            }
            final Service.Peer peer = new Service.Peer(sock);
            peers.add(peer);
            log("socket connection from " + sock.getRemoteSocketAddress());
            daemon("standin-write", new Runnable() {
                public void run() {
                    peer.writeLoop();
                }
            });
            daemon("standin-read", new Runnable() {
                public void run() {
                    readLoop(peer);
                }
            });
        }
    }

    private void readLoop(Service.Peer peer) {
        try {
            InputStream in = peer.socket.getInputStream();
            while (running) {
                Packet p = Packet.read(in);
                if (p == null) {
                    break;
                }
                service.handle(peer, p);
            }
        } catch (IOException e) {
            if (running) {
                log("socket read ended: " + e.getMessage());
            }
        } finally {
            peers.remove(peer);
            synchronized (peer) {
                if (!peer.closeAfterFlush) {
                    peer.close();
                }
            }
            service.peerClosed(peer);
            log("socket connection closed (" + peer.label() + ")");
        }
    }

    // ------------------------------------------------------------------ HTTP: gateway, web, proxy

    private void serveHttp(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath();
            byte[] body = Service.readAll(ex.getRequestBody());
            String reqHost = uri.getHost();
            if (reqHost == null) {
                String h = ex.getRequestHeaders().getFirst("Host");
                reqHost = h == null ? host : h.replaceAll(":\\d+$", "");
            }
            log(ex.getRequestMethod() + " " + uri + " (" + body.length + " bytes)");
            if (isGatewayPath(path)) {
                gateway(ex, path, body);
                return;
            }
            String url = "http://" + reqHost + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            String post = body.length > 0 ? new String(body, "UTF-8") : null;
            Web.Response r = service.web.fetch(url, post, sessionAccount(ex));
            respond(ex, r.status, r.type, r.body);
        } catch (Exception e) {
            log("HTTP error: " + e);
            respond(ex, 500, "text/plain", ("stand-in error: " + e).getBytes("UTF-8"));
        } finally {
            ex.close();
        }
    }

    /** "/" or "/" + a session id (the ids this server hands out in 201). */
    private static boolean isGatewayPath(String path) {
        String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        if (p.equals("/")) {
            return true;
        }
        return p.matches("/S[0-9a-f]{15}");
    }

    /** A logged-in account for direct page requests that carry the session header "sid". */
    private Service.Account sessionAccount(HttpExchange ex) {
        String sid = ex.getRequestHeaders().getFirst("sid");
        if (sid == null) {
            return null;
        }
        synchronized (service) {
            Service.Session s = service.sessions.get(sid);
            return s != null && s.loggedIn ? s.account : null;
        }
    }

    private void gateway(HttpExchange ex, String path, byte[] body) throws IOException {
        String sid = path.length() > 1 ? path.substring(1).replace("/", "") : null;
        List<Packet> in;
        try {
            in = Packet.readAll(body);
        } catch (IOException e) {
            respond(ex, 400, "text/plain", ("bad packet: " + e.getMessage()).getBytes("UTF-8"));
            return;
        }
        Service.Peer peer;
        if (sid == null || sid.length() == 0) {
            peer = new Service.Peer(null);
        } else {
            Service.Session s;
            synchronized (service) {
                s = service.sessions.get(sid);
                if (s != null && s.peer != null && s.peer.socket == null) {
                    s.lastSeen = System.currentTimeMillis();
                }
            }
            if (s == null || s.peer == null || s.peer.socket != null) {
                // unknown or ended session: an error the client answers by logging in again
                List<Packet> out = new ArrayList<Packet>();
                for (Packet p : in) {
                    out.add(new Packet(0, p.seq).str(2, "Your session has ended. Please log in again."));
                }
                if (out.isEmpty()) {
                    out.add(new Packet(0, 0).str(2, "Your session has ended."));
                }
                log("HTTP gateway: unknown session " + sid);
                respond(ex, 200, "application/octet-stream", Packet.concat(out));
                return;
            }
            peer = s.peer;
        }
        for (Packet p : in) {
            service.handle(peer, p);
        }
        List<Packet> out = peer.drain();
        for (Packet p : out) {
            log("-> " + peer.label() + " " + p);
        }
        respond(ex, 200, "application/octet-stream", Packet.concat(out));
    }

    private static void respond(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if (body == null || body.length == 0) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
        }
    }

    // ------------------------------------------------------------------ utilities

    static void log(String s) {
        if (verbose) {
            System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + s);
        }
    }

    /** A classpath resource (the bundled /en-US pack, /default_v2 skin) or null. */
    static byte[] resource(String name) {
        InputStream in = StandInServer.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            return Service.readAll(in);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static java.util.concurrent.ThreadFactory daemonThreads(final String name) {
        return new java.util.concurrent.ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }
}

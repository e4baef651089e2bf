// STAND-IN SERVER for the chat client: part of the stand-in server, not the service's code.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The stand-in's web side: /sites/index.php pages built from the request (in the HTML subset
 * HtmlPage reads: double-quoted attribute values without spaces, plain tags), PNG images it
 * draws itself, the language list and packs (1001/1003), the username check (1005) and the
 * analytics hits. Used for 922 fetches and for plain HTTP (direct or as a proxy).
 */
final class Web {

    static final String LANGUAGE_DIR = "/sites/resources/language/v4.6/";

    static final class Response {
        final int status;
        final String type;
        final byte[] body;
        final long maxAge;

        Response(int status, String type, byte[] body, long maxAge) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.maxAge = maxAge;
        }
    }

    private final Service service;

    Web(Service service) {
        this.service = service;
    }

    static Response notFound() {
        return new Response(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), 0);
    }

    static Response text(String s) {
        return new Response(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), 0);
    }

    boolean ownHost(String host) {
        if (host == null || host.length() == 0) {
            return true;
        }
        String h = host.toLowerCase(Locale.ROOT);
        return h.endsWith(".example") || h.equals("127.0.0.1") || h.equals("localhost")
                || h.equals(service.server.publicHost().toLowerCase(Locale.ROOT));
    }

    /** Answers one URL (absolute or a path) with an optional form-encoded POST body. */
    Response fetch(String url, String post, Service.Account me) {
        synchronized (service) {
            if (url == null) {
                return notFound();
            }
            String host = null;
            String rest = url;
            int scheme = url.indexOf("://");
            if (scheme >= 0) {
                rest = url.substring(scheme + 3);
                int slash = rest.indexOf('/');
                String hostPort = slash < 0 ? rest : rest.substring(0, slash);
                rest = slash < 0 ? "/" : rest.substring(slash);
                host = hostPort.indexOf(':') >= 0 ? hostPort.substring(0, hostPort.indexOf(':')) : hostPort;
            }
            if (!ownHost(host)) {
                return notFound();
            }
            int qm = rest.indexOf('?');
            String path = qm < 0 ? rest : rest.substring(0, qm);
            String query = qm < 0 ? "" : rest.substring(qm + 1);
            Map<String, String> params = new LinkedHashMap<String, String>();
            parseParams(query, params);
            if (post != null) {
                parseParams(post, params);
            }
            if (path.equals("/sites/index.php")) {
                if ("registration_api".equals(params.get("c"))) {
                    return text(service.checkUsername(params.get("username")));
                }
                return new Response(200, "text/html; charset=utf-8", page(params, me).getBytes(StandardCharsets.UTF_8), 0);
            }
            if (path.equals(LANGUAGE_DIR + "l")) {
                Packet list = new Packet(1002).str(1, "en-US").str(2, "English")
                        .str(3, "http://www.chatapp.example" + LANGUAGE_DIR + "en-US")
                        .str(4, "de-DE").str(5, "Deutsch")
                        .str(6, "http://www.chatapp.example" + LANGUAGE_DIR + "de-DE");
                return new Response(200, "application/octet-stream", list.toBytes(), 0);
            }
            if (path.startsWith(LANGUAGE_DIR)) {
                String code = path.substring(LANGUAGE_DIR.length());
                byte[] pack = code.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})?") ? StandInServer.resource("/" + code) : null;
                return pack == null ? notFound() : new Response(200, "application/octet-stream", pack, 0);
            }
            if (path.equals("/sites/lib/ga_midlet.php")) {
                // the digest is the MD5 of the client's salt and visitor id (AnalyticsTracker); a hit
                // without a matching one is refused (the client tries twice more, then drops it)
                String vid = params.get("utmvid");
                if (vid == null || !md5("HASH_SALT_PLACEHOLDER-" + vid).equals(params.get("hash"))) {
                    StandInServer.log("analytics hit refused: digest does not match visitor " + vid);
                    return new Response(403, "text/plain", "bad digest".getBytes(StandardCharsets.UTF_8), 0);
                }
                StandInServer.log("analytics hit " + params.get("utmp") + " after " + params.get("utmr") + ", visitor " + vid);
                // "1" turns the client's tracking off for good: the stand-in says so when started with
                // -Dstandin.statsOff=true (read on every hit)
                return text(Boolean.getBoolean("standin.statsOff") ? "1" : "0");
            }
            if (path.startsWith("/img/")) {
                return image(path.substring(5), params);
            }
            return notFound();
        }
    }

    static void parseParams(String s, Map<String, String> into) {
        if (s == null) {
            return;
        }
        for (String part : s.split("&")) {
            if (part.length() == 0) {
                continue;
            }
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&#34;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A link or hidden value, which the client sends back as written: URL-escaped. */
    static String attr(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : (s == null ? "" : s).getBytes(StandardCharsets.UTF_8)) {
            int c = b & 255;
            if (c <= 32 || c == '"' || c == '%' || c == '<' || c == '>' || c >= 127) {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    static String link(String href, String text) {
        return "<a href=\"" + attr(href) + "\">" + esc(text) + "</a>";
    }

    static String page(String c, String a, String more) {
        return "/sites/index.php?c=" + c + "&v=midlet&a=" + a + (more == null ? "" : more);
    }

    // ------------------------------------------------------------------ pages

    private static final class Form {
        final StringBuilder sb = new StringBuilder();

        Form(String method, String c, String a) {
            sb.append("<form method=\"").append(method).append("\" action=\"/sites/index.php\">");
            hidden("c", c);
            hidden("v", "midlet");
            hidden("a", a);
        }

        Form hidden(String name, String value) {
            sb.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(attr(value)).append("\">");
            return this;
        }

        Form field(String label, String type, String name, String value) {
            sb.append(esc(label)).append("<br><input type=\"").append(type).append("\" name=\"").append(name)
                    .append("\" value=\"").append(esc(value)).append("\"><br>");
            return this;
        }

        String end(String button) {
            return sb.append("<input type=\"submit\" value=\"").append(attr(button)).append("\"></form>").toString();
        }
    }

    String page(Map<String, String> params, Service.Account me) {
        String c = params.containsKey("c") ? params.get("c") : "";
        String a = params.containsKey("a") ? params.get("a") : "";
        String title = (c + " " + a).trim().replace('_', ' ');
        if (title.length() == 0) {
            title = "index";
        }
        StringBuilder b = new StringBuilder();
        b.append("<html><head><title>").append(esc(title)).append("</title></head><body>\n");
        b.append("<p><b>").append(esc(title)).append("</b></p>\n");
        StringBuilder asked = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (asked.length() > 0) {
                asked.append(", ");
            }
            asked.append(e.getKey()).append('=').append(e.getValue());
        }
        b.append("<p><small>Page asked for: ").append(esc(asked.toString())).append("</small></p>\n");
        String body;
        if (c.equals("home") || c.equals("migworld")) {
            body = home(me);
        } else if (c.equals("chatroom")) {
            body = chatroom(a, params, me);
        } else if (c.equals("profile")) {
            body = profile(a, params, me);
        } else if (c.equals("settings") && a.equals("change_password")) {
            body = changePassword(params, me);
        } else if (c.equals("im") && a.equals("setup_im")) {
            body = setupIm(params, me);
        } else if (c.equals("settings") && a.equals("change_tab_order")) {
            // the client keeps the order itself (settings 22-24): 0 home first, 1 contacts first, 2 rooms first
            body = "<p>Tab to show first:<br>" + link("chatapp:reorderHomeTab(0)", "Home") + "<br>"
                    + link("chatapp:reorderHomeTab(1)", "Contacts") + "<br>"
                    + link("chatapp:reorderHomeTab(2)", "Rooms") + "</p>";
        } else if (c.equals("photo") || c.equals("photos")) {
            body = photos(a, params, me);
        } else if (c.equals("group")) {
            body = groups(params, me);
        } else if (c.equals("help")) {
            body = "<p>This is the stand-in server, written from what the client sends and reads. It keeps "
                    + service.accounts.size() + " account(s), " + service.rooms.size() + " room(s) and "
                    + service.sessions.size() + " session(s) in memory.</p>";
        } else if (c.equals("report")) {
            body = report(params, me);
        } else if (c.equals("call") || c.equals("sms")) {
            body = phone(c, a, params, me);
        } else {
            body = "<p>The stand-in has no content for this page; it only shows what was asked for.</p>";
        }
        b.append(body).append('\n');
        b.append("<p>").append(link(page("home", "get_mobpage", null), "Home")).append(" | ")
                .append(link(page("chatroom", "search", null), "Rooms")).append(" | ")
                .append(link(page("profile", "search", null), "People")).append("</p>\n");
        b.append("</body></html>\n");
        return b.toString();
    }

    private static String presenceName(int p) {
        switch (p) {
            case 1:
                return "online";
            case 3:
                return "busy";
            case 4:
                return "away";
            default:
                return "offline";
        }
    }

    private String home(Service.Account me) {
        StringBuilder b = new StringBuilder();
        if (me == null) {
            return "<p>Not logged in.</p>";
        }
        b.append("<p>Hello <b>").append(esc(me.name)).append("</b>");
        if (me.status.length() > 0) {
            b.append(": ").append(esc(me.status));
        }
        b.append("</p>\n<p><b>Contacts online</b><br>");
        int n = 0;
        for (Service.Contact c : me.contacts) {
            Service.Account t = service.account(c.username);
            if (t != null && service.presenceOf(t) != 99) {
                b.append(link("chatapp:privateChat(" + t.name + ")", t.name)).append(" (")
                        .append(presenceName(service.presenceOf(t))).append(")<br>");
                n++;
            }
        }
        if (n == 0) {
            b.append("none<br>");
        }
        b.append("</p>\n<p><b>Rooms</b><br>");
        for (Service.Room r : service.rooms.values()) {
            b.append(link("chatapp:joinChatroom(" + r.name + ")", r.name)).append(" (").append(r.members.size())
                    .append('/').append(r.max).append(")<br>");
        }
        if (service.rooms.isEmpty()) {
            b.append("none yet<br>");
        }
        b.append("</p>\n<p>").append(link(page("chatroom", "search", null), "Search rooms")).append("<br>")
                .append(link(page("chatroom", "create", null), "Create a room")).append("<br>")
                .append(link(page("profile", "home", null), "Your profile")).append("<br>")
                .append(link(page("profile", "edit", null), "Edit your status")).append("<br>")
                .append(link(page("photo", "home", null), "Your photos")).append("<br>")
                .append(link(page("help", "main", null), "Help")).append("</p>");
        return b.toString();
    }

    private String roomLine(Service.Room r) {
        return link("chatapp:joinChatroom(" + r.name + ")", r.name) + " (" + r.members.size() + "/" + r.max + ") "
                + link(page("chatroom", "setup", "&roomName=" + r.name), "info") + "<br>";
    }

    private String chatroom(String a, Map<String, String> params, Service.Account me) {
        StringBuilder b = new StringBuilder();
        if (a.equals("create")) {
            String name = params.get("name");
            if (name != null && name.trim().length() > 0) {
                name = name.trim();
                Service.Room r = service.room(name);
                if (r != null) {
                    b.append("<p>The room ").append(esc(r.name)).append(" already exists.</p>");
                } else if (!Service.validRoomName(name)) {
                    b.append("<p>Room names are 1-40 characters without spaces or ';'.</p>");
                } else if (me == null) {
                    b.append("<p>Log in to create a room.</p>");
                } else {
                    r = service.createRoom(name, me.name);
                    String topic = params.get("topic");
                    if (topic != null && topic.trim().length() > 0) {
                        r.topic = topic.trim();
                    }
                    if ("10".equals(params.get("size")) || "50".equals(params.get("size"))) {
                        r.max = Integer.parseInt(params.get("size"));
                    }
                    b.append("<p>Room ").append(esc(r.name)).append(" created.</p>");
                }
                if (r != null) {
                    b.append("<p>").append(roomLine(r)).append("</p>");
                }
            }
            Form f = new Form("get", "chatroom", "create").field("Room name", "text", "name", "").field("Topic", "text", "topic", "");
            f.sb.append("Size<br><select name=\"size\"><option value=\"10\">10 people</option><option value=\"25\" selected>")
                    .append("25 people</option><option value=\"50\">50 people</option></select><br>");
            b.append(f.end("Create"));
            return b.toString();
        }
        if (a.equals("setup")) {
            Service.Room r = service.room(params.get("roomName"));
            if (r == null) {
                return "<p>There is no room named " + esc(params.get("roomName")) + ".</p>";
            }
            String topic = params.get("topic");
            if (topic != null && me != null && me.name.equals(r.owner)) {
                r.topic = topic.trim();
                b.append("<p>Topic saved.</p>");
            }
            b.append("<p><b>").append(esc(r.name)).append("</b><br>Owner: ").append(esc(r.owner))
                    .append("<br>Topic: ").append(esc(r.topic == null ? "-" : r.topic))
                    .append("<br>Moderators: ").append(esc(Service.listed(r.mods)))
                    .append("<br>In the room: ").append(esc(Service.listed(r.members))).append("</p>");
            b.append("<p>").append(link("chatapp:joinChatroom(" + r.name + ")", "Join " + r.name)).append("</p>");
            if (me != null && me.name.equals(r.owner)) {
                b.append(new Form("get", "chatroom", "setup").hidden("roomName", r.name)
                        .field("Topic", "text", "topic", r.topic).end("Save"));
            }
            return b.toString();
        }
        // search (and every other chatroom page): a form, then the rooms that match
        String q = params.get("q");
        if (q == null) {
            q = params.get("roomName");
        }
        b.append(new Form("get", "chatroom", "search").field("Room name", "text", "q", q).end("Search"));
        b.append("<p>");
        int n = 0;
        for (Service.Room r : service.rooms.values()) {
            if (q == null || r.name.toLowerCase(Locale.ROOT).contains(q.trim().toLowerCase(Locale.ROOT))) {
                b.append(roomLine(r));
                n++;
            }
        }
        if (n == 0) {
            b.append(q == null || q.length() == 0 ? "There are no rooms yet.<br>" : "No room matches " + esc(q) + ".<br>");
        }
        b.append("</p><p>").append(link(page("chatroom", "create", q != null && q.length() > 0 ? "&name=" + q : null),
                q != null && q.length() > 0 ? "Create " + q : "Create a room")).append("</p>");
        return b.toString();
    }

    private String profile(String a, Map<String, String> params, Service.Account me) {
        StringBuilder b = new StringBuilder();
        if (a.equals("search")) {
            String q = params.get("q");
            b.append(new Form("get", "profile", "search").field("Username", "text", "q", q).end("Find"));
            b.append("<p>");
            int n = 0;
            for (Service.Account x : service.accounts.values()) {
                if (q != null && x.name.toLowerCase(Locale.ROOT).contains(q.trim().toLowerCase(Locale.ROOT))) {
                    b.append(link(page("profile", "home", "&username=" + x.name), x.name)).append(" (")
                            .append(presenceName(service.presenceOf(x))).append(")<br>");
                    n++;
                }
            }
            if (q != null && n == 0) {
                b.append("Nobody matches ").append(esc(q)).append(".<br>");
            }
            return b.append("</p>").toString();
        }
        if (a.equals("edit")) {
            if (me == null) {
                return "<p>Log in to edit your profile.</p>";
            }
            String status = params.get("status");
            if (status != null) {
                me.status = status.trim();
                service.fanOutStatus(me);
                service.sendTo(me, new Packet(603).str(1, me.status));
                b.append("<p>Status saved.</p>");
            }
            return b.append(new Form("post", "profile", "edit").field("Status message", "text", "status", me.status).end("Save"))
                    .toString();
        }
        Service.Account who = params.get("username") != null ? service.account(params.get("username")) : me;
        if (who == null) {
            return "<p>There is no user named " + esc(params.get("username")) + ".</p>";
        }
        if (a.equals("add") && me != null && who != me) {
            if (service.contactFor(me, who.name) == null) {
                Service.Contact c = new Service.Contact();
                c.id = service.newId();
                c.username = who.name;
                me.contacts.add(c);
                me.version++;
                service.sendTo(me, service.contactPacket(me, c, 0));
                b.append("<p>").append(esc(who.name)).append(" was added to your contacts.</p>");
            }
        }
        b.append("<p><img src=\"/img/u/").append(attr(who.name)).append("?w=48&h=48\" width=\"48\" height=\"48\"><br><b>")
                .append(esc(who.name)).append("</b> (").append(presenceName(service.presenceOf(who))).append(")<br>")
                .append(esc(who.status)).append("<br>Contacts: ").append(who.contacts.size()).append("</p>");
        if (me != null && who != me) {
            b.append("<p>").append(link("chatapp:privateChat(" + who.name + ")", "Chat with " + who.name)).append("<br>");
            if (service.contactFor(me, who.name) == null) {
                b.append(link(page("profile", "add", "&username=" + who.name), "Add to contacts")).append("<br>");
            }
            b.append(link(page("photo", "home", "&username=" + who.name), "Photos")).append("</p>");
        }
        return b.toString();
    }

    private String changePassword(Map<String, String> params, Service.Account me) {
        if (me == null) {
            return "<p>Log in to change your password.</p>";
        }
        StringBuilder b = new StringBuilder();
        String old = params.get("old");
        String nw = params.get("new");
        if (old != null && nw != null) {
            if (!old.equalsIgnoreCase(me.password)) {
                b.append("<p>The current password is not right.</p>");
            } else if (nw.length() < 3) {
                b.append("<p>The new password needs at least 3 characters.</p>");
            } else {
                me.password = nw;
                b.append("<p>Password changed.</p>");
            }
        }
        return b.append(new Form("post", "settings", "change_password").field("Current password", "password", "old", "")
                .field("New password", "password", "new", "").end("Change")).toString();
    }

    /** Sets up the one IM network the stand-in offers; the client learns of it by a 208 push (state 1). */
    private String setupIm(Map<String, String> params, Service.Account me) {
        if (me == null) {
            return "<p>Log in to set up an IM account.</p>";
        }
        String user = params.get("imuser");
        if (user != null && user.trim().length() > 0) {
            me.imSetUp = true;
            service.sendTo(me, new Packet(208).b(1, Service.IM_ID).str(2, "Stand-in IM").b(3, Service.IM_ID).b(4, 1).b(5, 0));
            return "<p>Stand-in IM account " + esc(user.trim()) + " set up.</p>";
        }
        return new Form("post", "im", "setup_im").hidden("im", String.valueOf(Service.IM_ID))
                .field("IM username", "text", "imuser", "").field("IM password", "password", "impass", "").end("Save");
    }

    private String photos(String a, Map<String, String> params, Service.Account me) {
        StringBuilder b = new StringBuilder();
        if (a.equals("view") && params.get("id") != null) {
            int id;
            try {
                id = Integer.parseInt(params.get("id"));
            } catch (NumberFormatException e) {
                id = -1;
            }
            if (id < 0 || id >= service.photos.size()) {
                return "<p>No such photo.</p>";
            }
            return "<p>Photo " + id + " by " + esc(service.photoOwners.get(id)) + "<br><img src=\"/img/photo/" + id
                    + "\"></p>";
        }
        Service.Account who = params.get("username") != null ? service.account(params.get("username")) : me;
        if (who == null) {
            return "<p>No such user.</p>";
        }
        b.append("<p>Photos of ").append(esc(who.name)).append(":<br>");
        // f=sendfromphoto: the client picks a photo for a chat; the link hands its address back
        boolean send = "sendfromphoto".equals(params.get("f"));
        for (Integer id : who.photos) {
            b.append(link(send ? "chatapp:sendScrapbookPhoto(" + service.siteBase() + "img/photo/" + id + ")"
                    : page("photo", "view", "&id=" + id), "Photo " + id)).append("<br>");
        }
        if (who.photos.isEmpty()) {
            b.append("none yet<br>");
        }
        if (who == me && !send) {
            b.append(link("chatapp:uploadPhotoToScrapbook()", "Upload a photo")).append("<br>")
                    .append(link("chatapp:setDisplayPicture()", "Set display picture")).append("<br>");
        }
        return b.append("</p>").toString();
    }

    private String groups(Map<String, String> params, Service.Account me) {
        StringBuilder b = new StringBuilder("<p><b>Group chats</b><br>");
        int n = 0;
        for (Service.GroupChat g : service.groupChats.values()) {
            if (me != null && g.members.contains(me.name)) {
                b.append(esc(g.name)).append(": ").append(esc(Service.listed(g.members))).append("<br>");
                n++;
            }
        }
        if (n == 0) {
            b.append("none<br>");
        }
        b.append("</p><p><b>Rooms</b><br>");
        for (Service.Room r : service.rooms.values()) {
            b.append(link("chatapp:joinGroupChatroom(" + r.name + ",0)", r.name)).append(" (").append(r.members.size())
                    .append('/').append(r.max).append(")<br>");
        }
        return b.append("</p>").toString();
    }

    /** Call and SMS pages: "dial" pushes 804 (the client dials tel:N); a sent SMS is only logged. */
    private String phone(String c, String a, Map<String, String> params, Service.Account me) {
        String n = params.get(c.equals("call") ? "number_to_call" : "to_number");
        if (n != null && service.account(n) != null) { // the client falls back to the username
            n = service.account(n).mobile;
        }
        if (me == null || n == null || !n.matches("\\+?[0-9]{3,20}")) {
            return "<p>" + (me == null ? "Log in first." : "No phone number given.") + "</p>";
        }
        if (c.equals("call")) {
            if (a.equals("dial")) {
                service.sendTo(me, new Packet(804).str(1, n));
                return "<p>Dialling " + n + " from your phone.</p>";
            }
            return "<p>" + link(page("call", "dial", "&number_to_call=" + n), "Call " + n) + "</p>";
        }
        String text = params.get("text");
        if (text != null && text.trim().length() > 0) {
            StandInServer.log("sms from " + me.name + " to " + n + ": " + text);
            return "<p>SMS to " + n + " recorded (the stand-in sends no SMS).</p>";
        }
        return new Form("post", "sms", "send").hidden("to_number", n).field("Message to " + n, "text", "text", "").end("Send");
    }

    private String report(Map<String, String> params, Service.Account me) {
        String text = params.get("text");
        if (text != null) {
            StandInServer.log("report from " + (me == null ? "-" : me.name) + " about " + params.get("subject_id") + ": " + text);
            return "<p>Thank you, the report was recorded.</p>";
        }
        Form f = new Form("post", "report", "report_abuse");
        for (String k : new String[] {"type", "subject", "subject_id"}) {
            if (params.get(k) != null) {
                f.hidden(k, params.get(k));
            }
        }
        return f.field("What happened?", "text", "text", "").end("Send");
    }

    // ------------------------------------------------------------------ images

    private Response image(String name, Map<String, String> params) {
        int w = clamp(params.get("w"), 32);
        int h = clamp(params.get("h"), 32);
        if (name.startsWith("photo/")) {
            try {
                int id = Integer.parseInt(name.substring(6));
                if (id >= 0 && id < service.photos.size()) {
                    return new Response(200, "image/jpeg", service.photos.get(id), 3600);
                }
            } catch (NumberFormatException e) {
                // fall through
            }
            return notFound();
        }
        String label = name.startsWith("u/") ? name.substring(2) : name;
        if (label.endsWith(".png")) {
            label = label.substring(0, label.length() - 4);
        }
        String initials = label.length() > 2 ? label.substring(0, 2) : label;
        return new Response(200, "image/png", picture(w, h, 0x336699 ^ (label.hashCode() & 0x7f7f7f), initials), 3600);
    }

    private static int clamp(String v, int dflt) {
        try {
            int n = Integer.parseInt(v);
            return Math.max(8, Math.min(240, n));
        } catch (Exception e) {
            return dflt;
        }
    }

    /** 5x7 glyphs, one byte per row, low five bits, leftmost pixel = bit 4. */
    private static final String GLYPH_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ?";
    private static final int[][] GLYPHS = {
        {0x0E, 0x11, 0x13, 0x15, 0x19, 0x11, 0x0E}, {0x04, 0x0C, 0x04, 0x04, 0x04, 0x04, 0x0E},
        {0x0E, 0x11, 0x01, 0x02, 0x04, 0x08, 0x1F}, {0x1F, 0x02, 0x04, 0x02, 0x01, 0x11, 0x0E},
        {0x02, 0x06, 0x0A, 0x12, 0x1F, 0x02, 0x02}, {0x1F, 0x10, 0x1E, 0x01, 0x01, 0x11, 0x0E},
        {0x06, 0x08, 0x10, 0x1E, 0x11, 0x11, 0x0E}, {0x1F, 0x01, 0x02, 0x04, 0x08, 0x08, 0x08},
        {0x0E, 0x11, 0x11, 0x0E, 0x11, 0x11, 0x0E}, {0x0E, 0x11, 0x11, 0x0F, 0x01, 0x02, 0x0C},
        {0x0E, 0x11, 0x11, 0x1F, 0x11, 0x11, 0x11}, {0x1E, 0x11, 0x11, 0x1E, 0x11, 0x11, 0x1E},
        {0x0E, 0x11, 0x10, 0x10, 0x10, 0x11, 0x0E}, {0x1C, 0x12, 0x11, 0x11, 0x11, 0x12, 0x1C},
        {0x1F, 0x10, 0x10, 0x1E, 0x10, 0x10, 0x1F}, {0x1F, 0x10, 0x10, 0x1E, 0x10, 0x10, 0x10},
        {0x0E, 0x11, 0x10, 0x17, 0x11, 0x11, 0x0F}, {0x11, 0x11, 0x11, 0x1F, 0x11, 0x11, 0x11},
        {0x0E, 0x04, 0x04, 0x04, 0x04, 0x04, 0x0E}, {0x07, 0x02, 0x02, 0x02, 0x02, 0x12, 0x0C},
        {0x11, 0x12, 0x14, 0x18, 0x14, 0x12, 0x11}, {0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x1F},
        {0x11, 0x1B, 0x15, 0x15, 0x11, 0x11, 0x11}, {0x11, 0x11, 0x19, 0x15, 0x13, 0x11, 0x11},
        {0x0E, 0x11, 0x11, 0x11, 0x11, 0x11, 0x0E}, {0x1E, 0x11, 0x11, 0x1E, 0x10, 0x10, 0x10},
        {0x0E, 0x11, 0x11, 0x11, 0x15, 0x12, 0x0D}, {0x1E, 0x11, 0x11, 0x1E, 0x14, 0x12, 0x11},
        {0x0F, 0x10, 0x10, 0x0E, 0x01, 0x01, 0x1E}, {0x1F, 0x04, 0x04, 0x04, 0x04, 0x04, 0x04},
        {0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x0E}, {0x11, 0x11, 0x11, 0x11, 0x11, 0x0A, 0x04},
        {0x11, 0x11, 0x11, 0x15, 0x15, 0x15, 0x0A}, {0x11, 0x11, 0x0A, 0x04, 0x0A, 0x11, 0x11},
        {0x11, 0x11, 0x11, 0x0A, 0x04, 0x04, 0x04}, {0x1F, 0x01, 0x02, 0x04, 0x08, 0x10, 0x1F},
        {0x0E, 0x11, 0x01, 0x02, 0x04, 0x00, 0x04},
    };

    /** A small RGB canvas that encodes itself as PNG. */
    static final class Canvas {
        final int w;
        final int h;
        final int[] px;

        Canvas(int w, int h, int bg) {
            this.w = w;
            this.h = h;
            this.px = new int[w * h];
            java.util.Arrays.fill(px, bg);
        }

        void set(int x, int y, int c) {
            if (x >= 0 && y >= 0 && x < w && y < h) {
                px[y * w + x] = c;
            }
        }

        void rect(int x, int y, int rw, int rh, int c) {
            for (int j = y; j < y + rh; j++) {
                for (int i = x; i < x + rw; i++) {
                    set(i, j, c);
                }
            }
        }

        void glyph(char ch, int x, int y, int scale, int c) {
            int gi = GLYPH_CHARS.indexOf(Character.toUpperCase(ch));
            int[] g = GLYPHS[gi < 0 ? GLYPHS.length - 1 : gi];
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 5; col++) {
                    if ((g[row] & (0x10 >> col)) != 0) {
                        rect(x + col * scale, y + row * scale, scale, scale, c);
                    }
                }
            }
        }

        void text(String s, int x, int y, int scale, int c) {
            for (int k = 0; k < s.length(); k++) {
                glyph(s.charAt(k), x + k * 6 * scale, y, scale, c);
            }
        }

        void disc(int cx, int cy, int r, int c) {
            for (int j = -r; j <= r; j++) {
                for (int i = -r; i <= r; i++) {
                    if (i * i + j * j <= r * r) {
                        set(cx + i, cy + j, c);
                    }
                }
            }
        }

        byte[] png() {
            try {
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                for (int y = 0; y < h; y++) {
                    raw.write(0);
                    for (int x = 0; x < w; x++) {
                        int c = px[y * w + x];
                        raw.write(c >> 16);
                        raw.write(c >> 8);
                        raw.write(c);
                    }
                }
                Deflater d = new Deflater();
                d.setInput(raw.toByteArray());
                d.finish();
                ByteArrayOutputStream z = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                while (!d.finished()) {
                    z.write(buf, 0, d.deflate(buf));
                }
                d.end();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
                ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
                DataOutputStream hd = new DataOutputStream(ihdr);
                hd.writeInt(w);
                hd.writeInt(h);
                hd.write(new byte[] {8, 2, 0, 0, 0});
                chunk(out, "IHDR", ihdr.toByteArray());
                chunk(out, "IDAT", z.toByteArray());
                chunk(out, "IEND", new byte[0]);
                return out.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
            DataOutputStream d = new DataOutputStream(out);
            d.writeInt(data.length);
            byte[] t = type.getBytes(StandardCharsets.US_ASCII);
            d.write(t);
            d.write(data);
            CRC32 crc = new CRC32();
            crc.update(t);
            crc.update(data);
            d.writeInt((int) crc.getValue());
        }
    }

    /** A coloured square with up to two letters on it (avatars, badges, icons). */
    static byte[] picture(int w, int h, int colour, String letters) {
        Canvas cv = new Canvas(w, h, colour);
        String t = letters.length() > 2 ? letters.substring(0, 2) : letters;
        if (t.length() > 0) {
            int scale = Math.max(1, Math.min(w / (6 * t.length() + 1), h / 9));
            int tw = (6 * t.length() - 1) * scale;
            cv.text(t, (w - tw) / 2, (h - 7 * scale) / 2, scale, 0xffffff);
        }
        return cv.png();
    }

    static byte[] icon(int colour, String letters, int size) {
        return picture(size, size, colour, letters);
    }

    /** The registration picture: the code in large letters on a noisy background. */
    static byte[] captcha(String code) {
        int scale = 3;
        Canvas cv = new Canvas(code.length() * 6 * scale + 10, 7 * scale + 12, 0xf0f0e0);
        java.util.Random r = new java.util.Random(code.hashCode());
        for (int k = 0; k < 120; k++) {
            cv.set(r.nextInt(cv.w), r.nextInt(cv.h), 0x999999);
        }
        for (int k = 0; k < code.length(); k++) {
            cv.glyph(code.charAt(k), 5 + k * 6 * scale, 4 + r.nextInt(5), scale, 0x202060);
        }
        return cv.png();
    }

    /** Emoticon {@code k} of Service.EMOTICONS, drawn as a 14x14 face. */
    static byte[] smiley(int k) {
        Canvas cv = new Canvas(14, 14, 0xffffff);
        cv.disc(7, 7, 6, 0xffcc00);
        int ink = 0x000000;
        cv.rect(4, 4, 2, 2, ink);
        if (k == 2) {
            cv.rect(8, 5, 3, 1, ink);
        } else {
            cv.rect(9, 4, 2, 2, ink);
        }
        switch (k) {
            case 1:
                cv.rect(5, 10, 4, 1, ink);
                cv.set(4, 11, ink);
                cv.set(9, 11, ink);
                break;
            case 3:
                cv.rect(4, 8, 6, 3, ink);
                break;
            case 4:
                cv.rect(4, 9, 6, 1, ink);
                cv.rect(6, 10, 2, 2, 0xff3333);
                break;
            case 5:
                cv.rect(6, 8, 3, 3, ink);
                break;
            default:
                cv.rect(5, 10, 4, 1, ink);
                cv.set(4, 9, ink);
                cv.set(9, 9, ink);
        }
        return cv.png();
    }
}


/*
 * Drives the MIDlet as a user would, through key presses, commands and reflective field reads,
 * against a local test server that serves both the chat protocol and the HTTP pages. The
 * @BeforeAll step registers bob and alice over raw sockets, gives alice her contacts, then logs
 * the MIDlet in as alice. The tests run in @Order and share one client, so each starts from the
 * tab, page or screen the previous one left. The helpers at the end find the selected tab, its
 * PageManager and the HtmlPage it shows, and move focus with DOWN until a link or form item
 * matches.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Vector;

import com.sun.net.httpserver.HttpServer;

import org.microemu.app.ui.Message;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Packet;
import standin.RawUser;

/**
 * The browser (tab 7), in-app links, community pages, call/SMS a contact, invite by SMS; then HtmlPage
 * parsing, link resolution, form encoding, the error page and link commands. The MIDlet is alice (contacts
 * bob and carol, a phone contact).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BrowserJobsTest {

	/**
	 * Key codes given to c.key: the negative ones are navigation keys, while digit keys such as
	 * '1' are passed as their characters.
	 */
	private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5;
	/**
	 * One client for all tests; the ordered tests rely on it keeping its state between them.
	 */
	private static Client c;
	/**
	 * Base URL of the test server's HTTP port, ending in '/', so host plus a path gives a full
	 * page address.
	 */
	private static String host;

	@BeforeAll
	static void logIn() throws Exception {
		c = Client.start();
		// bob needs only an account, registered with mobile 15550202, the number the call and SMS
		// pages carry later; his socket is closed at once.
		new RawUser(Client.server).registerAndLogIn("bob", "secret", "15550202").close();
		RawUser alice = new RawUser(Client.server).registerAndLogIn("alice", "secret");
		// Packet 405 adds a contact: by user name in field 12 for bob, and as a phone contact with
		// number in field 8 and name in field 3 for carol.
		alice.request(new Packet(405).str(12, "bob"));
		alice.request(new Packet(405).str(8, "15557777").str(3, "carol"));
		// alice's raw session ends before the MIDlet itself connects and logs in under the same
		// name.
		alice.close();
		c.connect();
		c.logIn("alice", "secret");
		host = "http://127.0.0.1:" + Client.server.httpPort() + "/";
	}

	@Test @Order(1)
	void browserFollowsALinkAndSubmitsAFormWithATextFieldAndASelect() {
		// Tab type 7 is the browser; the first page it loads is its home page.
		showTab(7);
		c.await("the home page", () -> shows("a=get_mobpage"));
		fire("a=create", 0);
		c.await("the room form", () -> shows("a=create"));
		enter("bigroom");
		// Kind 6 is the select: DOWN then FIRE picks its second option, whose value is 50
		// according to the URL awaited below, and kind 2 is the submit button.
		fire(null, 6);
		c.key(DOWN);
		c.key(FIRE);
		fire(null, 2);
		c.await("the room made with 50 places", () -> shows("a=create&name=bigroom&size=50") && words().contains("(0/50)"));
	}

	@Test @Order(2)
	void inAppLinkRunsItsCommand() {
		// Focuses the link whose URL is this in-app command; firing it joins the room instead of
		// loading a page.
		fire("chatapp:joinChatroom(bigroom)", 0);
		// Type 5 is a room tab and mode 6 the chat view.
		c.await("the room tab (703)", () -> tabType(selected()) == 5 && c.mode() == 6);
	}

	@Test @Order(3)
	void creditMenuAndHotkeyOpenTheirPages() {
		// Labels are looked up by bundled string id, so the steps follow the menus whatever text
		// those ids hold.
		rowMenu("carol");
		choose(c.text(190));
		choose(c.text(92));
		choose(c.text(313));
		// The transfer page opened from carol's row names no recipient, so its URL ends with the
		// action itself.
		c.await("transfer credit, to nobody", () -> shows("c=account") && url().endsWith("a=transfer_credit"));
		rowMenu(null);
		// On the user's own row the digit 1 is a hotkey for the profile page.
		c.key('1');
		c.await("the profile (hotkey 1)", () -> shows("c=profile&a=home&v=midlet"));
	}

	@Test @Order(4)
	void callAndSmsAContactAndTheAddFriendEntry() {
		StringBuffer asked = new StringBuffer();
		// Collects the text of every dialog the emulator shows; the tel: request appears there, so
		// the collected text ends with the dialled URL.
		Message.addListener((level, title, text, cause) -> asked.append(text));
		rowMenu("bob");
		choose(c.text(41));
		c.await("the call page", () -> shows("number_to_call=15550202"));
		fire("a=dial", 0);
		c.await("804 -> platformRequest(tel:)", () -> asked.toString().endsWith("URL: tel:15550202"));
		rowMenu("bob");
		choose(c.text(299));
		c.await("the SMS page", () -> shows("to_number=15550202"));
		enter("see you");
		fire(null, 2);
		// The server's answer page says "recorded" once the SMS form has arrived by POST.
		c.await("the SMS sent (POST)", () -> words().contains("recorded"));
		rowMenu(null);
		// From the own row's options down to the add-friend entry, which opens mode 57; string 29
		// then leaves that form.
		choose(c.text(128));
		choose(c.text(12));
		choose(c.text(40));
		c.await("the add-friend form", () -> c.mode() == 57);
		c.command(c.text(29));
	}

	@Test @Order(5)
	void inviteByTextMessage() {
		rowMenu(null);
		choose(c.text(158));
		c.await("the invite form", () -> c.mode() == 23);
		// Enters the number into the field labelled by string 199, then focuses the item labelled
		// by string 156 and presses FIRE to send the invitation.
		c.fill(c.text(199), "447700900123");
		c.focus(c.text(156));
		c.key(FIRE);
		// The newest notice's wrapped lines are joined and whitespace runs collapsed, so the
		// sentence matches wherever it was broken.
		c.await("the server's notice (900 -> 1)", () -> String.join(" ", (Vector<String>) Client.field(((Vector<?>) c.field("noticeStack"))
				.lastElement(), "lines")).replaceAll("\\s+", " ").contains("Invitation from alice to 447700900123"));
		c.command(c.text(74));
	}

	@Test @Order(6)
	void pageParsesTheSubsetResolvesLinksAndEncodesForms() throws Exception {
		// Covers an entity and a numeric reference, links resolved three ways, a POST form with a
		// hidden field, an empty text field, checked and unchecked boxes and a select, and a GET
		// form.
		String html = "<html><head><title>Rules</title></head><body><p>a &lt; b &#65;</p>"
				+ "<a href=\"other.php?x=1\">r</a><a href=\"../up.php\">u</a><a href=\"chatapp:focusTab(0)\">t</a>"
				+ "<form method=\"post\" action=\"/sites/index.php\"><input type=\"hidden\" name=\"c\" value=\"t\">"
				+ "<input type=\"text\" name=\"q\" value=\"a b\"><input type=\"text\" name=\"e\" value=\"\">"
				+ "<input type=\"checkbox\" name=\"f\" checked><input type=\"checkbox\" name=\"g\"><select name=\"s\">"
				+ "<option value=\"1\">one</option><option value=\"2\" selected>two</option></select>"
				+ "<input type=\"submit\" value=\"Go\"></form><form action=\"find.php\"><input type=\"text\" name=\"k\" value=\"x\">"
				+ "<input type=\"submit\" value=\"Find\"></form></body></html>";
		String url = host + "sites/dir/page.php";
		showTab(7);
		// The page is built directly and made the PageManager's current page, so storePage lays
		// the bytes out into this object as a load would.
		Object page = c.midletClass("HtmlPage").getConstructors()[0].newInstance(c.canvas, pages(), url, null);
		set(pages(), "current", page);
		c.callOn(pages(), "storePage", url, null, html.getBytes(), 0L);
		assertEquals("Rules", Client.field(page, "title"));
		assertTrue(texts(page).contains("a < b A"), texts(page));
		// Link indices follow document order: anchors 0 to 2, text q 3, text e 4, boxes f 5 and g
		// 6, select 7, Go 8, text k 9, Find 10.
		assertEquals(11, ((Vector<?>) Client.field(page, "links")).size(), "3 links, 3 text fields, 2 check boxes, a select, 2 buttons; no hidden input");
		// activate returns kind ("0" a link, "1" a form), URL and body; other.php resolves against
		// /sites/dir/, and ../up.php one directory up, to /sites/up.php.
		assertArrayEquals(new String[] { "0", host + "sites/dir/other.php?x=1", null }, activate(page, 0), "against the page's directory");
		assertArrayEquals(new String[] { "0", host + "sites/up.php", null }, activate(page, 1));
		assertArrayEquals(new String[] { "0", "chatapp:focusTab(0)", null }, activate(page, 2), "kept as written");
		// The POST data comes back as the body; the GET form below puts it into the URL and leaves
		// the body null.
		assertArrayEquals(new String[] { "1", host + "sites/index.php", "c=t&q=a%20b&f=on&s=2" }, activate(page, 8),
				"hidden first, then the fields in order; empty and unchecked ones left out; spaces encoded");
		assertArrayEquals(new String[] { "1", host + "find.php?k=x", null }, activate(page, 10),
				"GET puts the data after '?'; the action resolves against the page's host");
	}

	@Test @Order(7)
	void aNon200AnswerShowsTheErrorPageWithARetryLink() throws Exception {
		// A path the server does not serve answers 404; the error page takes string 120 as its
		// title, shows the status in brackets and offers the failed URL again as link 0.
		c.call("loadPage", host + "nowhere", null, true, true, null);
		c.await("the error page", () -> shows(host + "nowhere") && c.text(120).equals(Client.field(page(), "title")));
		assertTrue(words().contains("[404]"), words());
		assertArrayEquals(new String[] { "0", host + "nowhere", null }, activate(page(), 0));
	}

	@Test @Order(8)
	void linkCommandsTakeTheNameAndEverythingUpToTheLastCharacterAsArguments() {
		Object pages = pages();
		int tabs = tabs().size();
		// The argument ends in f(1) with its own closing parenthesis, so only taking everything up
		// to the last character keeps it whole; a new browser tab must open for it.
		c.call("dispatchMig33Url", "chatapp:newBrowser(" + host + "sites/index.php?c=help&a=f(1))", null);
		c.await("a new tab with the whole argument", () -> url().endsWith("a=f(1)") && tabs().size() > tabs);
		// Without the chatapp: prefix the string is a plain link, resolved against the host and
		// loaded into the PageManager passed as second argument.
		c.call("dispatchMig33Url", "/sites/index.php?c=help&a=main", pages);
		c.await("a plain link, resolved and loaded in the given page", () -> host.concat("sites/index.php?c=help&a=main")
				.equals(Client.field(Client.field(pages, "current"), "baseUrl")));
		c.call("dispatchMig33Url", "chatapp:focusTab(0)", null);
		// Tab kind 0 in focusTab lands on tab type 1.
		assertEquals(1, tabType(selected()), "kind 0 = the contact list");
	}

	@Test @Order(9)
	void pagesTakeTheNewWidthWhenTheScreenTurns() {
		int w = (Integer) c.field("screenWidth"), h = (Integer) c.field("screenHeight");
		// The widths are set 40 px larger than the real screen, so sizeChanged with the real size
		// is a change that must reach PageManager.
		c.set("screenWidth", w + 40); // as if first laid out on a wider screen
		c.set("contentWidth", w + 40);
		c.call("sizeChanged", w, h);
		// PageManager's content width is the screen width less 8, e.g. 168 on a 176 px wide
		// screen.
		assertEquals(w - 8, c.staticField("PageManager", "contentWidth"));
	}

	@Test @Order(10)
	void anImageSizedInPercentDoesNotStopTheLayout() throws Exception {
		// A percentage width is no pixel count, yet the text after the image must still be laid
		// out.
		assertTrue(texts(layOut("<p><img src=\"a.png\" width=\"50%\" height=\"20\">after</p>")).contains("after"));
	}

	@Test @Order(11)
	void aStrayClosingBoldTagDoesNotStopTheLayout() throws Exception {
		// A closing bold tag with no opening one must not end the layout either.
		assertTrue(texts(layOut("<p>plain</b> after</p>")).contains("after"));
	}

	@Test @Order(12)
	void aTypedValueWithAmpersandEqualsAndPercentArrivesWhole() {
		showTab(7);
		c.call("loadPage", host + "sites/index.php?c=profile&a=edit&v=midlet", null, true, true, null);
		c.await("the status form", () -> shows("a=edit"));
		// &, = and % would split or alter the form data unless percent-encoded; the check reads
		// the status the server stored for alice.
		enter("Tom & Jerry = 100%");
		fire(null, 2);
		c.await("the status saved whole", () -> "Tom & Jerry = 100%".equals(Client.field(Client.standIn("accounts").get("alice"), "status")));
	}

	@Test @Order(13)
	void overHttpRedirectsThatPointBackToEachOtherEndInTheirStatus() throws Exception {
		// Port 0 lets the system pick a free port for a server that redirects /a to b and every
		// other path to a, so the redirects never end.
		HttpServer loop = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + loop.getAddress().getPort() + "/";
		loop.createContext("/", x -> {
			x.getResponseHeaders().add("Location", base + (x.getRequestURI().getPath().equals("/a") ? "b" : "a"));
			x.sendResponseHeaders(302, -1);
			x.close();
		});
		loop.start();
		// Request 922 carries the URL in field 2; connectionType is switched to 1 for this request
		// only, and the finally block puts back 2 for the later tests.
		Object request = c.midletClass("SettingsPacket").getConstructor(short.class).newInstance((short) 922);
		c.callOn(request, "putValue", c.midletClass("PropertyValue").getConstructor(short.class, String.class).newInstance((short) 2, base + "a"));
		c.set("connectionType", 1);
		try {
			// A redirect chain followed without end would hit the 20 s limit; instead the answer
			// 923 must carry the last status, 302, in field 1.
			Object[] answer = assertTimeoutPreemptively(Duration.ofSeconds(20),
					() -> (Object[]) c.callOn(c.staticField("ServerLink", "instance"), "handleRequest", request, 2));
			assertEquals((short) 923, Client.field(answer[0], "id"));
			assertEquals(302, c.callOn(answer[0], "getInt", (short) 1));
		} finally {
			c.set("connectionType", 2);
			loop.stop(0);
		}
	}

	// ---- steering the MIDlet as a user, reading it through fields

	/** Lays html out as the page shown in the browser tab, as a load of it does, and returns that page. */
	private static Object layOut(String html) throws ReflectiveOperationException {
		showTab(7);
		String url = host + "sites/dir/page.php";
		// As in the parsing test, the page is made current before storePage so that it receives
		// the layout.
		Object page = c.midletClass("HtmlPage").getConstructors()[0].newInstance(c.canvas, pages(), url, null);
		set(pages(), "current", page);
		c.callOn(pages(), "storePage", url, null, html.getBytes(), 0L);
		return page;
	}

	/**
	 * Element i of any object that keeps its entries in an "items" Vector: the tab bar, a page or
	 * a menu.
	 */
	private static Object at(Object holder, int i) { return ((Vector<?>) Client.field(holder, "items")).elementAt(i); }
	private static int selected() { return (Integer) Client.field(c.field("tabs"), "selected"); }
	private static int tabType(int i) { return (Integer) Client.field(at(c.field("tabs"), i), "id"); }
	private static Vector<?> tabs() { return (Vector<?>) Client.field(c.field("tabs"), "items"); }

	private static void showTab(int type) {
		// At most 30 RIGHT presses cycle the tabs; the assertion fails the test if the type never
		// came up.
		for (int i = 0; i < 30 && tabType(selected()) != type; i++) {
			c.key(RIGHT);
		}
		assertEquals(type, tabType(selected()));
	}

	/** The PageManager of the selected tab, and the HtmlPage it shows. */
	private static Object pages() { return Client.field(at(c.field("tabs"), selected()), "owner"); }
	private static Object page() { return Client.field(pages(), "current"); }
	private static String url() { return (String) Client.field(page(), "baseUrl"); }
	/**
	 * shows also needs the loaded flag, so a URL that matches while the page is still loading does
	 * not count.
	 */
	private static boolean shows(String part) { return (Boolean) Client.field(page(), "loaded") && url().contains(part); }
	/** The page's tokens as read; texts(): its laid-out text items. */
	private static String words() { return String.join(" ", (Vector<String>) Client.field(page(), "lines")); }

	private static String texts(Object page) {
		StringBuilder b = new StringBuilder();
		for (Object item : (Vector<?>) Client.field(page, "items")) {
			Object label = Client.field(item, "textItem");
			// Items without a text label add nothing; each label adds its text and a space.
			b.append(label == null ? "" : Client.field(label, "text") + " ");
		}
		return b.toString();
	}

	private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
		// getDeclaredField finds only fields declared on the object's own class, not on its
		// superclasses.
		java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	private static String[] activate(Object page, int link) throws ReflectiveOperationException {
		set(page, "focusIndex", link);
		return (String[]) c.callOn(page, "activate");
	}

	/** Presses DOWN until the focused link's URL contains part (or, kind > 0, it is a form item of that kind), then FIRE. */
	private static void fire(String part, int kind) {
		for (int i = 0; i < 40; i++) {
			int at = (Integer) Client.field(page(), "focusIndex");
			// A negative focusIndex means no link has focus yet, so DOWN is pressed.
			Object link = at < 0 ? null : ((Vector<?>) Client.field(page(), "links")).elementAt(at);
			// With a kind, the link's first layout item must be a form item of that kind;
			// otherwise its URL must contain part. After 40 presses the test fails with the page's
			// words.
			if (link != null && (kind > 0 ? (Integer) Client.field(at(page(), (Integer) Client.field(link, "firstItem")), "kind") == kind
					: String.valueOf(Client.field(link, "url")).contains(part))) {
				c.key(FIRE);
				return;
			}
			c.key(DOWN);
		}
		throw new AssertionError("no focus on " + part + "/" + kind + " in " + words());
	}

	/** The page's (next) text field: FIRE, type, OK. */
	private static void enter(String text) {
		// Kind 4 is a text field: FIRE opens the editor, and the command labelled by string 88
		// confirms the typed text.
		fire(null, 4);
		c.type(text);
		c.command(c.text(88));
	}

	/** Options on the contact-list row of that name (null: the user's own row, the first). */
	private static void rowMenu(String name) {
		showTab(1);
		Object list = c.field("contactList");
		// At most 20 presses, UP toward index 0 for the own row or DOWN toward the named contact,
		// then the options command labelled by string 191.
		for (int i = 0; i < 20; i++) {
			int at = (Integer) Client.field(list, "selectedIndex");
			if (name == null ? at == 0 : name.equals(Client.field(at(list, at), "name"))) {
				break;
			}
			c.key(name == null ? UP : DOWN);
		}
		c.command(c.text(191));
	}

	/** Moves the open menu's selection with DOWN to the entry with this label and presses FIRE. */
	private static void choose(String label) {
		// The open menu is the last one on the menu stack; after up to 30 DOWN presses the
		// assertion confirms the entry was reached before FIRE.
		Object menu = ((Vector<?>) c.field("menuStack")).lastElement();
		for (int i = 0; i < 30 && !label.equals(Client.field(at(menu, (Integer) Client.field(menu, "selected")), "text")); i++) {
			c.key(DOWN);
		}
		assertEquals(label, Client.field(at(menu, (Integer) Client.field(menu, "selected")), "text"));
		c.key(FIRE);
	}
}

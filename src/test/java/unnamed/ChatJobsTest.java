/*
 * Runs chat scenarios against a local test server. The MIDlet logs in as alice, while bob and
 * carol stay connected as raw protocol users that send lines and check what they receive. The
 * @BeforeAll step has alice add both, lets each accept the request, and wraps the emulator's
 * Device in a proxy that counts vibrations. The tests run in @Order and share the client and both
 * users, so each continues from the tabs and screens left before it. The helpers at the end read
 * tabs, chat lines and menus through fields, and wait for packets or soft keys before acting.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import standin.Packet;
import standin.RawUser;

/**
 * Chat (private and group chat, emoticons, text colour, sound and vibration, alerts and invitations),
 * then the rules they rest on: message routing to tabs, queued room lines replayed in order on join, keyword
 * matching, a chat icon fetched once when no default avatar loaded. The MIDlet is alice; bob, carol, dave
 * and zed speak the protocol over the socket.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatJobsTest {

	/**
	 * Navigation key codes given to c.key; DOWN appears below as the literal -2.
	 */
	private static final int RIGHT = -4, FIRE = -5;
	private static Client c;
	/**
	 * bob and carol keep their sockets open for the whole class, so later tests can send their
	 * lines and read what is pushed to them.
	 */
	private static RawUser bob, carol;
	/**
	 * Raised by the Device proxy on each vibrate call and never reset.
	 */
	private static int vibrations;

	@BeforeAll
	static void logIn() throws Exception {
		c = Client.start();
		bob = new RawUser(Client.server).registerAndLogIn("bob", "secret");
		carol = new RawUser(Client.server).registerAndLogIn("carol", "secret");
		RawUser alice = new RawUser(Client.server).registerAndLogIn("alice", "secret");
		alice.request(new Packet(405).str(12, "bob"));
		alice.request(new Packet(405).str(12, "carol"));
		alice.close();
		for (RawUser u : new RawUser[] { bob, carol }) {
			// Each added user answers the contact request (type 8, any seq) with 9, byte 1 and
			// that request's seq in field 2, the same acceptance alice gives dave later.
			u.request(new Packet(9).b(1, 1).s(2, u.await(8, -1).seq));
		}
		Device device = DeviceFactory.getDevice();
		// Every Device call passes through to the real device; only vibrate calls are counted.
		DeviceFactory.setDevice((Device) java.lang.reflect.Proxy.newProxyInstance(Device.class.getClassLoader(),
				new Class<?>[] { Device.class }, (p, m, a) -> {
					vibrations += m.getName().equals("vibrate") ? 1 : 0;
					return m.invoke(device, a);
				}));
		c.connect();
		c.logIn("alice", "secret");
	}

	@Test
	@Order(1)
	void privateChatFromTheContactMenuSendsAndShowsTheAnswerWithTheBeep() throws Exception {
		// Turns setting 2 on; the last assertion of this test ties it to the alert beep.
		c.callOn("SettingsStore", "putSetting", 2, 1);
		Object list = c.field("contactList");
		// Moves the contact list's selection down at most 20 rows until bob's row is selected.
		for (int i = 0; i < 20 && !"bob".equals(Client.field(((Vector<?>) Client.field(list, "items"))
				.elementAt((Integer) Client.field(list, "selectedIndex")), "name")); i++) {
			c.key(-2);
		}
		c.key(FIRE);
		choose(text(237));
		// Mode 6 is the chat view and tab type 3 a private chat.
		c.await("bob's chat tab", () -> c.mode() == 6 && tabType() == 3);
		// String 342 opens the message box and string 281 sends its text.
		cmd(text(342));
		c.type("hello bob");
		cmd(text(281));
		// Field 8 of the 500 bob receives holds the text and field 2 the sender.
		assertEquals("alice", push(bob, 500, q -> "hello bob".equals(q.getStr(8))).getStr(2));
		int tabs = tabs().size();
		long beep = (Long) Client.field(c.field("tabs"), "lastAlertTime");
		// If the last beep was 500 ms ago this sleeps 1600 ms, so bob's answer arrives after the 2
		// s gap and must beep again.
		Thread.sleep(Math.max(0, 2100 - (System.currentTimeMillis() - beep))); // one beep per 2 s at most
		bob.send(line("bob", 1, "alice", "hi alice"));
		c.await("bob's answer in the same tab", () -> lines(chat()).contains("hi alice"));
		// The answer goes to the open tab instead of adding one.
		assertEquals(tabs, tabs().size());
		assertNotEquals(beep, Client.field(c.field("tabs"), "lastAlertTime"), "setting 2: the beep");
	}

	@Test
	@Order(2)
	void cancelLeavesTheMessageBoxForTheChatTabWithoutSending() throws Exception {
		cmd(text(342));
		c.type("not this");
		// String 29 is the cancel entry of the box's menu.
		c.menu(text(29));
		c.await("the chat tab", () -> c.shown() == c.canvas && c.mode() == 6 && tabType() == 3);
		cmd(text(342));
		c.await("the box again, empty", () -> "".equals(((javax.microedition.lcdui.TextBox) c.shown()).getString()));
		c.type("this");
		cmd(text(281));
		// The first 500 bob receives after this holds the new text alone.
		assertEquals("this", push(bob, 500, q -> true).getStr(8), "the cancelled text was not sent");
	}

	@Test
	@Order(3)
	void emoticonGridInsertsTheKeywordAndBobIsToldWhichKeywordsTheLineHas() throws Exception {
		cmd(text(342));
		c.type("hi ");
		cmd(text(154));
		// Mode 7 is the emoticon grid.
		c.await("the grid with the 916 keywords", () -> c.mode() == 7);
		// Three RIGHT presses select the fourth cell, whose keyword the assertion shows to be :d;
		// string 153 inserts it.
		c.key(RIGHT);
		c.key(RIGHT);
		c.key(RIGHT);
		cmd(text(153));
		assertEquals("hi :d ", ((javax.microedition.lcdui.TextBox) c.shown()).getString(), "the keyword appended with a space");
		cmd(text(281));
		// Field 11 lists the emoticon keywords found in the line.
		assertEquals(":d", push(bob, 500, q -> "hi :d".equals(q.getStr(8))).getStr(11));
		// The sender's own line wraps each emoticon keyword in ± marks.
		assertTrue(lines(chat()).contains("\u00b1:d\u00b1"), "own line marks the emoticon: " + lines(chat()));
	}

	@Test
	@Order(4)
	void textColourFromThePickerGoesWithTheMessage() throws Exception {
		cmd(text(342));
		cmd(text(60));
		// Mode 59 is the colour picker; one RIGHT selects 0xcc0000 and string 278 takes it.
		c.await("colour picker", () -> c.mode() == 59);
		c.key(RIGHT);
		cmd(text(278));
		// The chat keeps the chosen colour in its focusIndex field.
		assertEquals(0xcc0000, Client.field(chat(), "focusIndex"));
		c.type("in red");
		cmd(text(281));
		// Field 13 of the sent line carries the colour.
		assertEquals(0xcc0000, (int) push(bob, 500, q -> "in red".equals(q.getStr(8))).getInt(13));
	}

	@Test
	@Order(5)
	void aDingPlaysItsSoundAndABuzzVibrates() throws Exception {
		bob.send(line("bob", 1, "alice", "(ding)"));
		// Each card is fetched once; kind 4 plays a sound, leaving a player behind, and kind 2
		// vibrates.
		c.await("the (ding) card fetched (913 -> 914 kind 4) and played", () -> c.field("soundPlayer") != null);
		bob.send(line("bob", 1, "alice", "(buzz)"));
		c.await("the (buzz) card fetched (913 -> 914 kind 2) and buzzed", () -> vibrations > 0);
	}

	@Test
	@Order(6)
	void groupChatInviteParticipantsAndLeave() throws Exception {
		// String 191 opens the options and string 16 the invite list, where carol is chosen; this
		// turns the private chat into a group chat.
		cmd(text(191));
		choose(text(16));
		choose("carol");
		// carol's 500 with byte 3 equal to 2 is the group's line; its field 4 names the group,
		// which becomes the tab title.
		Packet started = push(carol, 500, q -> q.getByte(3) == 2);
		c.await("the chat became group chat " + started.getStr(4), () -> tabType() == 4
				&& started.getStr(4).equals(Client.field(chat(), "title")));
		// The '*' key asks for the participants and lists them in a menu.
		c.key('*');
		c.await("participants (754 -> 755)", () -> "[alice][bob][carol]".equals(menuLabels()));
		// String 29 closes that menu; string 75 then leaves the group, which tells carol and
		// closes the tab.
		cmd(text(29));
		cmd(text(191));
		choose(text(75));
		assertTrue(push(carol, 500, q -> "alice has left".equals(q.getStr(8))) != null);
		c.await("the group tab closed", () -> tabType() != 4);
	}

	@Test
	@Order(7)
	void alertsTabAndAnInvitationAnsweredFromThePopUp() throws Exception {
		// focusTab(1) opens the alerts tab, mode 50 and type 2, and the server records that alice
		// turned alerts on.
		c.call("dispatchMig33Url", "chatapp:focusTab(1)", null);
		c.await("alerts tab (921)", () -> c.mode() == 50 && tabType() == 2
				&& (Boolean) Client.field(Client.standIn("accounts").get("alice"), "alerts"));
		RawUser dave = new RawUser(Client.server).registerAndLogIn("dave", "secret");
		// dave adding alice makes the server send alice a contact request.
		dave.request(new Packet(405).str(12, "alice"));
		c.await("the pop-up (8 -> messageQueue)", () -> c.notice() != null && c.notice().contains("dave wants"));
		c.await("the alert (422)", () -> ((Vector<?>) Client.field(c.field("alertList"), "items")).size() == 1);
		// String 348 accepts the request from the alert.
		cmd(text(348));
		c.await("accepted with 9: dave in alice's contacts (402)", () -> ((Vector<?>) Client.field(c.field("contactList"), "items"))
				.stream().anyMatch(e -> "dave".equals(Client.field(e, "name"))));
	}

	@Test
	@Order(8)
	void incomingMessagesGoToTheTabOfTheirSenderOrChat() throws Exception {
		RawUser zed = new RawUser(Client.server).registerAndLogIn("zed", "secret");
		int before = tabs().size();
		// A line from a sender without a tab opens exactly one new private tab.
		zed.send(line("zed", 1, "alice", "two"));
		c.await("one new type 3 tab for zed", () -> tabs().size() == before + 1 && lines(last()).contains("two"));
		assertEquals(3, Client.field(tabs().lastElement(), "id"));
		// 751 from bob starts a group chat with alice and carol; the group's first line opens a
		// second new tab.
		bob.request(new Packet(751).str(1, "alice").str(2, "carol").b(3, 1));
		c.await("the group chat's first line", () -> tabs().size() == before + 2);
		Object group = last();
		// carol's type 2 line addressed to the group title lands in that tab without adding
		// another.
		carol.send(new Packet(500).b(1, 1).str(2, "carol").b(3, 2).str(4, (String) Client.field(group, "title")).s(6, 1).str(8, "to all"));
		c.await("carol's line in the group tab", () -> lines(group).contains("to all"));
		assertEquals(before + 2, tabs().size());
	}

	@Test
	@Order(9)
	void roomLinesThatArriveBeforeTheJoinAreReplayedInOrderWhenItCompletes() throws Exception {
		// A second session logs in as alice and joins the lobby, so room lines reach the MIDlet
		// before its own join; bob's entry and both lines are queued as three pending calls.
		RawUser alice2 = new RawUser(Client.server);
		Packet ch = alice2.request(new Packet(200).s(1, 1).b(2, 2).str(5, "alice").b(9, 1));
		alice2.request(new Packet(202).i(1, (ch.getStr(1) + "secret").hashCode()));
		alice2.request(new Packet(703).str(1, "lobby"));
		bob.request(new Packet(703).str(1, "lobby"));
		bob.send(line("bob", 3, "lobby", "first"));
		bob.send(line("bob", 3, "lobby", "second"));
		c.await("three calls queued in the room tab", () -> ((Vector<?>) Client.field(last(), "pending")).size() == 3);
		Object room = last();
		// The join replays the three queued calls in order, then adds the welcome line, and
		// empties the queue.
		c.call("dispatchMig33Url", "chatapp:joinChatroom(lobby)", null);
		c.await("the welcome line after the replay", () -> lines(room).contains("Welcome"));
		String shown = lines(room);
		assertTrue(shown.indexOf("bob has entered") < shown.indexOf("first") && shown.indexOf("first") < shown.indexOf("second")
				&& shown.indexOf("second") < shown.indexOf("Welcome"), shown);
		assertEquals(0, ((Vector<?>) Client.field(room, "pending")).size());
	}

	@Test
	@Order(10)
	void aLineWhoseKeywordListFromTheServerHasADoubleSpaceIsShown() throws Exception {
		bob.send(line("bob", 1, "alice", "first"));
		c.await("bob's tab", () -> lines(last()).contains("first"));
		Object tab = last();
		// as TabController passes on field 11 of a 500 (the stand-in sends single spaces only)
		assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> c.callOn(tab, "addEntry", 1, "bob", "look :) here", ":d  :)", (short) 1, -1, -1, null, true, "-1", 0));
		// :) is still found and marked although the list holds two spaces in a row.
		assertTrue(lines(tab).contains("\u00b1:)\u00b1 here"), lines(tab));
	}

	@Test
	@Order(11)
	void linkNavigationScrollsToAPartlyHiddenBottomAlert() throws Exception {
		c.call("dispatchMig33Url", "chatapp:focusTab(1)", null);
		c.await("alerts tab", () -> c.mode() == 50);
		Object alerts = c.field("alertList");
		// reset empties the list, so the heights and positions follow only from the three alerts
		// added here.
		c.callOn(alerts, "reset");
		c.callOn(alerts, "addEntry", 300, (byte) 0, null, alert(1)); // 83 px high, older
		c.callOn(alerts, "addEntry", 0, (byte) 0, null, alert(2)); // 113 px; together past the 154 px view
		c.key(-2); // the older one: scrolled up so it ends at the bottom, the top one partly hidden
		c.callOn(alerts, "addEntry", 120, (byte) 0, null, alert(2)); // between them: reaches past the bottom
		c.key(-2);
		assertEquals(1, Client.field(alerts, "selected"), "the view scrolls to the new alert before moving on");
	}

	@Test
	@Order(12)
	void withNoDefaultAvatarALineWithoutAPictureAsksForItOnceThenDrawsIt() throws Exception {
		// A one-element array so that the anonymous map below can count.
		int[] asks = { 0 };
		// as a fresh start with no default avatar: "0" neither cached (earlier cases fetch it when the host failed
		// to load /default-avatar.png) nor asked for; the canvas's lock keeps requestImage and putImage out meanwhile
		c.await("no request for \"0\" under way", () -> {
			synchronized (c.canvas) {
				// While a request for "0" is under way the condition is retried; otherwise the
				// cached image and avatar are cleared and pendingImages is replaced by a map that
				// counts puts of "0".
				if (((java.util.Hashtable<?, ?>) c.field("pendingImages")).containsKey("0")) {
					return false;
				}
				((java.util.Hashtable<?, ?>) c.field("imageCache")).remove("0");
				c.set("avatarImage", null);
				c.set("pendingImages", new java.util.Hashtable<Object, Object>() {
					@Override
					public synchronized Object put(Object key, Object value) {
						asks[0] += "0".equals(key) ? 1 : 0;
						return super.put(key, value);
					}
				});
				return true;
			}
		});
		bob.send(line("bob", 1, "alice", "no picture")); // no image key (field 10): tag "0"
		c.await("bob's line", () -> tabs().stream().anyMatch(t -> (Integer) Client.field(t, "id") == 3
				&& lines(Client.field(t, "target")).contains("no picture")));
		// Up to 10 RIGHT presses bring bob's tab with the line into view, so it is drawn and asks
		// for the picture.
		for (int i = 0; i < 10 && !(tabType() == 3 && lines(chat()).contains("no picture")); i++) {
			c.key(RIGHT);
		}
		c.await("image \"0\" delivered", () -> (Boolean) c.callOn("MainCanvas", "hasImage", "0"));
		// After delivery the line is redrawn and given a second; another request in that time
		// would raise the count above 1.
		c.call("repaint");
		Thread.sleep(1000);
		assertEquals(1, asks[0], "asked for \"0\" once, then drawn from the cache");
	}

	/** An alert with one link, 83 px high in the test host's 172 px wide list, 30 px more for each 2 more. */
	private static String alert(int more) {
		String text = "<a href=\"chatapp:a\">bob</a> wants to be your friend and says hello to you all";
		// Each pass lengthens the alert, e.g. alert(2) is 113 px high.
		for (int i = 0; i < more; i++) {
			text += " and more and more and more and more words";
		}
		return text;
	}

	// ---- the tabs (TabController items: Binding id = tab type, target = MessageList2), lines, packets, menus

	private static Vector<?> tabs() { return (Vector<?>) Client.field(c.field("tabs"), "items"); }
	/**
	 * The selected tab; its id is the tab type and its target the MessageList2.
	 */
	private static Object tab() { return tabs().elementAt((Integer) Client.field(c.field("tabs"), "selected")); }
	private static int tabType() { return (Integer) Client.field(tab(), "id"); }
	private static Object chat() { return Client.field(tab(), "target"); }
	private static Object last() { return Client.field(tabs().lastElement(), "target"); }

	@SuppressWarnings("unchecked")
	private static String lines(Object chat) {
		// A chat's lines joined with newlines, so contains checks span the whole chat.
		return String.join("\n", (Vector<String>) Client.field(chat, "lines"));
	}

	private static Packet line(String from, int type, String to, String text) {
		// A 500 line: byte 1 in field 1, sender in field 2, type in field 3 (1 private, 2 group, 3
		// room), recipient in field 4, 1 in field 6 and the text in field 8.
		return new Packet(500).b(1, 1).str(2, from).b(3, type).str(4, to).s(6, 1).str(8, text);
	}

	private static Packet push(RawUser u, int type, java.util.function.Predicate<Packet> match) throws Exception {
		// Skips packets of this type that do not match; await throws IOException when none arrives
		// within 15 s.
		for (Packet p = u.await(type, -1);; p = u.await(type, -1)) {
			if (match.test(p)) {
				return p;
			}
		}
	}

	private static String menuLabels() {
		StringBuilder b = new StringBuilder();
		// Labels of the top menu as [a][b], so a label is matched exactly by its brackets.
		for (Object entry : (Vector<?>) Client.field(((Vector<?>) c.field("menuStack")).lastElement(), "items")) {
			b.append('[').append(Client.field(entry, "text")).append(']');
		}
		return b.toString();
	}

	/** Moves the open menu's selection down to the entry with this label and chooses Go. */
	private static void choose(String label) {
		// Waits for the entry to appear, moves down at most 30 times, then confirms with string
		// 278.
		c.await("menu entry " + label, () -> menuLabels().contains("[" + label + "]"));
		Object menu = ((Vector<?>) c.field("menuStack")).lastElement();
		for (int i = 0; i < 30 && !label.equals(Client.field(((Vector<?>) Client.field(menu, "items"))
				.elementAt((Integer) Client.field(menu, "selected")), "text")); i++) {
			c.key(-2);
		}
		cmd(text(278));
	}

	private static void cmd(String label) {
		// Waits until the label is among the soft keys before pressing it.
		c.await("command " + label, () -> c.softKeys().contains("[" + label + "]"));
		c.command(label);
	}

	/** A bundled label; through a MethodHandle, as Method.invoke breaks after ~15 calls on MIDlet classes. */
	private static String text(int id) {
		try {
			return (String) java.lang.invoke.MethodHandles.lookup()
					.unreflect(c.midletClass("AppUtil").getMethod("getLocalizedString", int.class)).invoke(id);
		} catch (Throwable e) {
			throw new IllegalStateException(e);
		}
	}
}

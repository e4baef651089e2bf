package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Vector;
import java.util.function.Predicate;

import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Packet;
import standin.RawUser;

/**
 * The contact list, managing contacts, groups, presence and status; then the list order, a
 * presence push applied to its contact, and the stored list reused when the version matches (419) or reloaded
 * (400). The MIDlet is alice; bob speaks the protocol over the socket.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ContactJobsTest {

	private static final int DOWN = -2, FIRE = -5;
	private static Client c;
	private static RawUser bob;

	@BeforeAll
	static void logIn() throws Exception {
		c = Client.start();
		bob = new RawUser(Client.server).registerAndLogIn("bob", "secret");
		RawUser alice = new RawUser(Client.server).registerAndLogIn("alice", "secret");
		// The new group's id comes back in field 1. Setting field 2 of a contact to it puts Xavier
		// and Dave in Work.
		int work = alice.request(new Packet(408).str(2, "Work")).getInt(1);
		alice.request(new Packet(408).str(2, "family"));
		alice.request(new Packet(405).str(3, "Ann").str(8, "555"));
		// This contact is given by user name, unlike Ann's name and number.
		alice.request(new Packet(405).str(12, "bob"));
		alice.request(new Packet(405).i(2, work).str(3, "Xavier").str(8, "1"));
		alice.request(new Packet(405).i(2, work).str(3, "Dave").str(8, "2"));
		// The setup session is closed before the MIDlet logs in as alice.
		alice.close();
		// bob answers the type-8 packet he gets with a type-9 packet, echoing its seq.
		bob.request(new Packet(9).b(1, 1).s(2, bob.await(8, -1).seq));
		c.connect();
		c.logIn("alice", "secret");
	}

	@Test
	@Order(1)
	void contactListShowsTheServersListAndFireActsOnARow() {
		c.await("the list (400 -> 401, 402, 403)", () -> rows().endsWith("Xavier"));
		select("[Work]");
		c.key(FIRE);
		c.await("Work collapsed", () -> rows().endsWith("[Work]"));
		c.key(FIRE);
		c.await("Work expanded", () -> rows().endsWith("[Work] Dave Xavier"));
		c.key('7');
		assertEquals("Xavier", selected());
		// '1' puts the selection on the own row, where FIRE opens the status box.
		c.key('1');
		c.key(FIRE);
		assertEquals(c.text(323), ((TextBox) c.shown()).getTitle(), "own row: the status box");
		cmd(c.text(29));
		select("Dave");
		c.key(FIRE);
		assertEquals(1, Client.field(((Vector<?>) c.field("menuStack")).lastElement(), "kind"), "the contact menu");
		cmd(c.text(29));
	}

	@Test
	@Order(2)
	void addEditAndDeleteAPhoneContactAndAskBobToBeAFriend() throws Exception {
		c.key('1');
		cmd(c.text(191));
		choose(c.text(128));
		choose(c.text(12));
		choose(c.text(15));
		assertEquals(52, c.mode());
		c.fill(c.text(199), "5550123");
		c.fill(c.text(212), "Carl");
		c.row(c.text(10));
		c.await("Carl in the list (405 -> 402)", () -> rows().contains("Ann Carl [family]"));
		select("Carl");
		c.key(FIRE);
		choose(c.text(107));
		assertEquals(9, c.mode());
		c.fill(c.text(104), "Cleo");
		c.row(c.text(322));
		c.await("Carl renamed (407 -> 402)", () -> rows().contains("Ann Cleo [family]") && !rows().contains("Carl"));
		select("Cleo");
		c.key(FIRE);
		choose(c.text(96));
		cmd(c.text(88));
		c.await("Cleo deleted (406)", () -> !rows().contains("Cleo") && server("contacts").size() == 4);
		select("bob");
		c.key(FIRE);
		choose(c.text(32));
		cmd(c.text(348));
		// bob gets the request as a type-8 packet naming alice in field 2 or 3.
		push(8, p -> (p.getStr(2) + p.getStr(3)).contains("alice"));
	}

	@Test
	@Order(3)
	void newGroupMoveRenameAndDelete() {
		c.key('1');
		cmd(c.text(191));
		choose(c.text(90));
		c.type("Golf");
		cmd(c.text(88));
		c.await("group Golf (408 -> 401)", () -> rows().contains("[family] [Golf] [Work]"));
		moveAnnTo("Golf");
		c.await("Ann in Golf (411)", () -> rows().contains("[Golf] Ann [Work]"));
		select("[Golf]");
		cmd(c.text(191));
		choose(c.text(139));
		c.type("Tennis");
		cmd(c.text(88));
		c.await("Golf renamed (410)", () -> rows().contains("[Tennis] Ann"));
		moveAnnTo(c.text(218));
		c.await("Ann out of Tennis (411, no group)", () -> rows().contains("bob Ann [family] [Tennis] [Work]"));
		select("[Tennis]");
		cmd(c.text(191));
		choose(c.text(136));
		cmd(c.text(88));
		// Only family and Work are left.
		c.await("Tennis deleted (409)", () -> !rows().contains("Tennis") && server("groups").size() == 2);
	}

	@Test
	@Order(4)
	void presenceAndStatusReachBob() throws Exception {
		c.key('1');
		cmd(c.text(191));
		choose(c.text(287));
		choose(c.text(35));
		// Away is presence 3, both in the packet bob gets and in the canvas.
		push(404, p -> p.getByte(2) == 3);
		assertEquals(3, (Integer) c.field("presence"), "the own row shows away");
		cmd(c.text(191));
		choose(c.text(323));
		c.type("gone fishing");
		cmd(c.text(88));
		push(421, p -> "gone fishing".equals(p.getStr(2)));
		// The status is kept in config under key 4 as well.
		assertEquals("gone fishing", c.callOn(c.staticField("SettingsStore", "config"), "getString", (short) 4), "config 4");
	}

	@Test
	@Order(5)
	void listOrderAndAPresencePushChangeOnlyThatContactsPlace() throws Exception {
		// groups by name whatever the case; ungrouped contacts first, online ones before offline
		assertEquals("#8 #6 #7 bob Ann [family] [Work] Dave Xavier", rows());
		bob.request(new Packet(600).b(1, 4).b(2, 1));
		c.await("bob busy (404)", () -> state("bob") == 4);
		assertEquals(99, state("Ann"));
		// Presence 99 is offline, after which bob sorts after Ann by name.
		bob.request(new Packet(600).b(1, 99).b(2, 4));
		c.await("bob offline (404)", () -> state("bob") == 99);
		assertEquals("#8 #6 #7 Ann bob [family] [Work] Dave Xavier", rows(), "offline ones by name");
	}

	@Test
	@Order(6)
	void theStoredListIsReusedWhenTheVersionMatchesAndReloadedWhenNot() throws Exception {
		set(server("groups").get(1), "name", "kin");
		String before = rows();
		c.call("startSession", "alice", "secret");
		assertEquals(before, rows(), "read back from RMS");
		// Gives a reload, if one were asked for, a second to reach the list.
		Thread.sleep(1000);
		assertEquals(before, rows(), "version matched: 419, no reload");
		Object account = account();
		set(account, "version", (Integer) Client.field(account, "version") + 1);
		c.call("startSession", "alice", "secret");
		c.await("the list reloaded (400)", () -> rows().contains("[kin]"));
	}

	/**
	 * Runs last although declared here: clearAllRecords wipes the stored records that the earlier
	 * tests read back.
	 */
	@Test
	@Order(9)
	void aFullStoreWithOneCachedPictureEvictsThatPicture() {
		c.callOn("AppUtil", "clearAllRecords");
		c.call("storeImage", "http://img.example/ann.png", new byte[] { 1 });
		c.callOn("MainCanvas", "evictOldest");
		assertEquals(0, ((java.util.Hashtable<?, ?>) c.field("cache")).size(), "storeImage retries only while this frees some");
	}

	@Test
	@Order(7)
	void movingUpWhileTheListIsPaintedDoesNotLockUp() throws Exception {
		Object list = c.field("contactList");
		Object items = Client.field(list, "items");
		c.await("the contact list", () -> c.mode() == 10 && rows().contains("[Work]"));
		select("[Work]");
		// The thread holds items as a navigation call does, asks for a full repaint, and gives the
		// paint 1 s to start and block on items. It then moves up; if moving up waits on the
		// paint, the thread never ends.
		Thread up = new Thread(() -> {
			synchronized (items) { // as a navigation call holds it
				c.call("addRepaintFlags", Integer.MAX_VALUE);
				try {
					Thread.sleep(1000); // the paint starts and waits for the rows
				} catch (InterruptedException e) {
					return;
				}
				c.callOn(list, "selectPrevious");
			}
		});
		// A daemon, so a thread left stuck does not keep the JVM alive. join returns after 5 s
		// either way.
		up.setDaemon(true);
		up.start();
		up.join(5000);
		assertFalse(up.isAlive(), "the UP key and the paint wait on each other");
	}

	@Test
	@Order(8)
	void aPresencePushForAPhoneContactGoesThrough() throws Exception {
		// Ann is a phone contact: no username (url) and no network attributes
		Object list = c.field("contactList");
		// Ann has no user name and no network attributes. The push must go through without
		// throwing and leave her offline (99).
		c.callOn(list, "applyResponse", Client.field(row("Ann"), "contactId"), new byte[] { 5 }, new byte[] { 1 }, -1);
		assertEquals(99, state("Ann"));
	}

	private static Object row(String name) {
		for (Object e : (Vector<?>) Client.field(c.field("contactList"), "items")) {
			if (name.equals(Client.field(e, "name"))) {
				return e;
			}
		}
		return null;
	}

	/** Ann's menu: Move to group, then the group. */
	private static void moveAnnTo(String group) {
		select("Ann");
		c.key(FIRE);
		choose(c.text(205));
		choose(group);
	}

	/** Chooses a soft-key command once the screen shows it (the canvas binds its commands when it paints). */
	private static void cmd(String label) {
		c.await("command " + label, () -> c.softKeys().contains("[" + label + "]"));
		c.command(label);
	}

	/** The contact list as text: #mode for the fixed rows, [group], contact name; hidden rows left out. */
	private static String rows() {
		StringBuilder b = new StringBuilder();
		for (Object e : (Vector<?>) Client.field(c.field("contactList"), "items")) {
			// Hidden rows add nothing, and a space goes only between shown rows.
			b.append((Byte) Client.field(e, "hidden") == 1 ? "" : (b.length() > 0 ? " " : "") + label(e));
		}
		return b.toString();
	}

	private static String label(Object e) {
		int mode = (Integer) Client.field(e, "mode");
		// Mode 0 is a group and 1 a contact; any other mode is a fixed row, shown as #mode.
		return mode == 0 ? "[" + Client.field(e, "text") + "]" : mode == 1 ? (String) Client.field(e, "name") : "#" + mode;
	}

	private static String selected() {
		Object list = c.field("contactList");
		return label(((Vector<?>) Client.field(list, "items")).elementAt((Integer) Client.field(list, "selectedIndex")));
	}

	private static int state(String name) {
		for (Object e : (Vector<?>) Client.field(c.field("contactList"), "items")) {
			if (name.equals(Client.field(e, "name"))) {
				return (Byte) Client.field(e, "state");
			}
		}
		return -1;
	}

	/** Moves the list selection with DOWN (it wraps) to the row with this label. */
	private static void select(String row) {
		// At most 30 DOWN presses; rows above the selection are reached only because the list
		// wraps.
		for (int i = 0; i < 30 && !row.equals(selected()); i++) {
			c.key(DOWN);
		}
		assertEquals(row, selected());
	}

	/** Moves the open menu's selection with DOWN to the entry with this label and presses FIRE. */
	private static void choose(String label) {
		Object menu = ((Vector<?>) c.field("menuStack")).lastElement();
		Vector<?> items = (Vector<?>) Client.field(menu, "items");
		for (int i = 0; i < 30 && !label.equals(Client.field(items.elementAt((Integer) Client.field(menu, "selected")), "text")); i++) {
			c.key(DOWN);
		}
		assertEquals(label, Client.field(items.elementAt((Integer) Client.field(menu, "selected")), "text"));
		c.key(FIRE);
	}

	/** The first packet of this type that bob receives and that matches (earlier ones are dropped). */
	private static void push(int type, Predicate<Packet> match) throws Exception {
		while (!match.test(bob.await(type, -1))) {
			// an earlier push of the same type
		}
	}

	/** The stand-in's account of alice (read, and for the version test changed behind the client's back). */
	private static Object account() {
		return c.callOn(Client.field(Client.server, "service"), "account", "alice");
	}

	private static List<?> server(String list) {
		return (List<?>) Client.field(account(), list);
	}

	private static void set(Object target, String name, Object value) throws Exception {
		// Looks only at fields declared on the object's own class, unlike Client.find, which also
		// searches superclasses.
		java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true); f.set(target, value);
	}
}

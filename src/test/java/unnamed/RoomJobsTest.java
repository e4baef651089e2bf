package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Packet;
import standin.RawUser;

/**
 * Chat rooms: the room list (tab 8) with its categories (713 -> 714/715), a category
 * opened with FIRE (716 -> 701 rows), FIRE on a room (703 -> 701) opens the room tab (type 5), where the
 * other member's post (500 type 3) shows; then the rules it rests on: favourites (711/712, offered by the
 * category a row sits in), the closed categories kept in RMS "47" and read back by 714, and leaving (704).
 * The MIDlet is alice; bob speaks the protocol over the socket. The MIDlet is read through fields.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RoomJobsTest {

	/**
	 * RIGHT moves between tabs.
	 */
	private static final int DOWN = -2, RIGHT = -4, FIRE = -5;
	private static Client c;
	private static RawUser bob;
	/**
	 * Labels are read from the MIDlet's own texts, so they match whatever language it shows.
	 */
	private static String options, addFavourite, removeFavourite, leave;

	@BeforeAll
	static void logIn() throws Exception {
		c = Client.start();
		options = c.text(191);
		addFavourite = c.text(267);
		removeFavourite = c.text(256);
		leave = c.text(75);
		bob = new RawUser(Client.server).registerAndLogIn("bob", "secret");
		// alice's raw connection is closed at once; only the account is needed for the MIDlet to
		// log in.
		new RawUser(Client.server).registerAndLogIn("alice", "secret").close();
		c.connect();
		c.logIn("alice", "secret");
		// bob joins lobby first, so alice finds another member there and bob's post reaches her.
		bob.request(new Packet(703).str(1, "lobby"));
	}

	@Test
	@Order(1)
	void roomJoinedFromTheListShowsTheOtherMembersPost() throws Exception {
		showTab(8);
		// Mode 55 is the room list tab (type 8).
		assertEquals(55, c.mode());
		// Row ids are category ids, as the later lookups use them: 1 Favourites, 2 Recent, 3 All
		// rooms.
		selectRow("All rooms", 3);
		c.key(FIRE);
		c.await("the rooms of 'All rooms' (716 -> 701)", () -> row("lobby", 3) != null);
		selectRow("lobby", 3);
		c.key(FIRE);
		// The room tab has to exist and also be the selected tab.
		c.await("the room tab (703 -> 701)", () -> c.mode() == 6 && roomTab("lobby") != null && roomTab("lobby") == tabTarget(selected()));
		bob.send(new Packet(500).b(1, 1).str(2, "bob").b(3, 3).str(4, "lobby").s(6, 1).str(8, "hello alice"));
		c.await("bob's post in the room tab", () -> lines(roomTab("lobby")).contains("hello alice"));
	}

	@Test
	@Order(2)
	void aGroupRoomLinkOpensTheRoomWithItsWelcome() throws Exception {
		// den9 made on the room page with a topic, alice not yet in it
		c.call("loadPage", c.callOn("AppUtil", "buildUrl", "/sites/index.php?c=chatroom&v=midlet&a=create&name=den9&topic=tea%20time",
				null), null, true, true, null);
		// Waits until the server has the room, so the join below finds it.
		c.await("den9 made by alice", () -> Client.standIn("rooms").get("den9") != null);
		// Joined by link, not from the list; the tab must still carry the welcome and topic.
		c.call("dispatchMig33Url", "chatapp:joinGroupChatroom(den9,0)", null);
		c.await("the den9 tab with the welcome (703 -> 701, 500)", () -> lines(roomTab("den9")).contains("Welcome to den9"));
		// The topic from 701 becomes the room tab's text.
		assertEquals("tea time", Client.field(roomTab("den9"), "text"), "701 field 12");
	}

	@Test
	@Order(3)
	void aRoomOffersAddInAnyCategoryAndRemoveOnlyInFavourites() throws Exception {
		showTab(8);
		selectRow("Favourites", 1);
		c.key(FIRE);
		// The wait ends when the Favourites row is no longer marked; the category starts empty.
		c.await("the (empty) favourites (716 -> 717)", () -> !(Boolean) Client.field(row("Favourites", 1), "marked"));
		selectRow("lobby", 3);
		c.command(options);
		// Outside Favourites only add is offered.
		assertTrue(menuLabels().contains(addFavourite) && !menuLabels().contains(removeFavourite), menuLabels());
		choose(addFavourite);
		c.await("the room in the favourites (711 -> 701)", () -> row("lobby", 1) != null);
		selectRow("lobby", 1);
		c.command(options);
		assertTrue(menuLabels().contains(removeFavourite) && !menuLabels().contains(addFavourite), menuLabels());
		choose(removeFavourite);
		c.await("the row to leave the favourites (712)", () -> row("lobby", 1) == null);
		// 712 drops only the favourites row.
		assertTrue(row("lobby", 3) != null, "the room stays in 'All rooms'");
	}

	@Test
	@Order(4)
	void closedCategoriesAreSavedAndTheNextListKeepsThem() throws Exception {
		// Favourites and All rooms are open now, Recent is closed: "47" keeps the closed ones
		assertEquals("2 ", c.callOn("AppUtil", "loadFromStore"));
		// Away from the rooms tab, the list is cleared and asked for again as at login.
		showTab(1);
		c.callOn(c.field("roomList"), "clear");
		c.callOn(c.field("connection"), "requestRoomCategories");
		c.await("the list again (713 -> 714, 715, 716)", () -> row("lobby", 3) != null);
		assertFalse((Boolean) Client.field(row("Favourites", 1), "collapsed"), "the stand-in says closed, 47 open");
		assertTrue((Boolean) Client.field(row("Recent", 2), "collapsed"));
		assertFalse((Boolean) Client.field(row("All rooms", 3), "collapsed"));
	}

	@Test
	@Order(5)
	void theDirectoryHeaderComingBeforeTheCategoriesIsShown() throws Exception {
		Object list = c.field("roomList");
		c.callOn(list, "clear");
		// The server's session for the MIDlet pushes 718 into a list that has no categories yet.
		Object session = Client.standIn("sessions").get(c.staticField("ServerLink", "sessionId"));
		c.callOn(Client.field(session, "peer"), "send", new Packet(718).str(1, "Room directory").str(2, "http://127.0.0.1/"));
		// The header must be the first row even when it arrives first.
		c.await("the header (718)", () -> "Room directory".equals(Client.field(at(list, 0), "text")));
	}

	@Test
	@Order(6)
	void leavingDropsTheTabAndTheMembership() throws Exception {
		showTab(5);
		c.command(options);
		choose(leave);
		c.await("the room tab to close", () -> roomTab("lobby") == null);
		// The member list from 707, joined by ";": only bob remains.
		assertEquals("bob;", bob.request(new Packet(707).str(1, "lobby")).getStr(2), "704 took alice out");
		// leftRooms holds rooms whose 704 is not yet answered; the wait ends when lobby's answer
		// is in.
		c.await("704's answer", () -> !((Vector<?>) Client.field(c.field("connection"), "leftRooms")).contains("lobby"));
	}

	@Test
	@Order(7)
	void aRoomAddedToFavouritesWhileTheRoomListIsEmptyIsConfirmed() throws Exception {
		c.callOn(c.field("roomList"), "clear"); // no room list, as without a rooms tab
		showTab(5);
		c.command(options);
		choose(addFavourite);
		// With no room list to show the new row, text 65 in a notice confirms the add.
		c.await("the notice (711 -> 701)", () -> c.notice() != null && c.notice().contains(c.text(65)));
	}

	// ---- steering the MIDlet as a user, reading it through fields (Client.callOn's Method.invoke breaks
	// after some 15 calls of one method: the JDK then makes an accessor class in the MIDlet's class loader)

	private static Object at(Object holder, int i) {
		return ((Vector<?>) Client.field(holder, "items")).elementAt(i);
	}

	private static int selected() {
		return (Integer) Client.field(c.field("tabs"), "selected");
	}

	private static int tabType(int i) {
		return (Integer) Client.field(at(c.field("tabs"), i), "id");
	}

	private static Object tabTarget(int i) {
		return Client.field(at(c.field("tabs"), i), "target");
	}

	/**
	 * The first type-5 tab with this title, or null.
	 */
	private static Object roomTab(String title) {
		for (int i = 0; i < ((Vector<?>) Client.field(c.field("tabs"), "items")).size(); i++) {
			if (tabType(i) == 5 && title.equals(Client.field(tabTarget(i), "title"))) {
				return tabTarget(i);
			}
		}
		return null;
	}

	/** Presses RIGHT until a tab of this type is shown. */
	private static void showTab(int type) {
		// At most 30 presses; the assert below fails if the tab type never shows.
		for (int i = 0; i < 30 && tabType(selected()) != type; i++) {
			c.key(RIGHT);
		}
		assertEquals(type, tabType(selected()));
	}

	private static String lines(Object model) {
		return model == null ? "" : Client.field(model, "lines").toString();
	}

	/** The room-list row with this text and (category) id, or null. */
	private static Object row(String text, int id) {
		for (Object e : (Vector<?>) Client.field(c.field("roomList"), "items")) {
			// The Short id is unboxed, so == compares numbers here.
			if (text.equals(Client.field(e, "text")) && ((Short) Client.field(e, "id")) == id) {
				return e;
			}
		}
		return null;
	}

	/** Moves the room-list selection with DOWN to that row. */
	private static void selectRow(String text, int id) {
		Object list = c.field("roomList");
		Object target = row(text, id);
		// Rows are compared by identity, because one room can show under more than one category.
		for (int i = 0; i < 30 && at(list, (Integer) Client.field(list, "selected")) != target; i++) {
			c.key(DOWN);
		}
		assertTrue(at(list, (Integer) Client.field(list, "selected")) == target, text);
	}

	private static Object menu() {
		return ((Vector<?>) c.field("menuStack")).lastElement();
	}

	private static String menuLabels() {
		StringBuilder b = new StringBuilder();
		for (Object entry : (Vector<?>) Client.field(menu(), "items")) {
			b.append('[').append(Client.field(entry, "text")).append(']');
		}
		return b.toString();
	}

	/** Moves the open menu's selection with DOWN to the entry with this label and presses FIRE. */
	private static void choose(String label) {
		Object menu = menu();
		for (int i = 0; i < 30 && !label.equals(Client.field(at(menu, (Integer) Client.field(menu, "selected")), "text")); i++) {
			c.key(DOWN);
		}
		assertEquals(label, Client.field(at(menu, (Integer) Client.field(menu, "selected")), "text"));
		c.key(FIRE);
	}
}

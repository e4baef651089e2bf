/*
 * Logs the MIDlet in as carol through the screens, with bob connected over a raw socket, then
 * checks settings in @Order sequence: the skin pushed at login, tab navigation and closing,
 * settings saved to record stores, tab order, an extra IM network, the language pack and text
 * wrapping. The tests share the MIDlet's state, so each relies on what earlier ones left: test 4
 * puts contacts back first for the helpers, and test 9 checks the IM removed in test 5. The
 * helpers at the end steer by key codes and commands, and read tabs, menus and stores through
 * reflection.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Packet;
import standin.RawUser;

/**
 * Settings through the MIDlet (carol, logged in through the screens): skin pushed at login, tabs
 * (LEFT/RIGHT, '#' list, close tab, close all), settings that go through RMS, tab order from the web page,
 * other IM networks (setup page, sign out, auto-login, remove), and the language pack from the stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsJobsTest {

	/**
	 * POUND is the character code of '#'.
	 */
	private static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, POUND = 35;
	private static Client c;
	private static RawUser bob;
	/**
	 * These labels are read in the bundled language. Test 6 restores English at its end, so later
	 * tests can still match them.
	 */
	private static String ok, options;

	@BeforeAll
	static void logIn() throws Exception {
		c = Client.start();
		ok = c.text(88);
		options = c.text(191);
		bob = new RawUser(Client.server).registerAndLogIn("bob", "secret");
		// carol is registered over a raw socket and disconnected at once, so that the MIDlet can
		// then log in to that account.
		new RawUser(Client.server).registerAndLogIn("carol", "secret").close();
		c.connect();
		c.logIn("carol", "secret");
	}

	@Test
	@Order(1)
	void loginSendsSkinVersionAndTheServersNewerSkinIsSavedAndApplied() {
		// Waits until the live theme's key 1 reads 2. loadSettings(false) then reads what was
		// saved, and its key 5 must hold 0xB0E0B0.
		c.await("the 1000 push to be applied", () -> (Integer) c.callOn(c.staticField("MainCanvas", "theme"), "getInt", (short) 1) == 2);
		Object next = c.callOn("MainCanvas", "loadSettings", false); // what the next start applies ("33"/"37")
		assertEquals(0xB0E0B0, c.callOn(next, "getInt", (short) 5));
	}

	@Test
	@Order(2)
	void tabsMoveWithLeftRightPoundListsChatsAndCloseTabCloseAllDropPages() throws Exception {
		keys(RIGHT, RIGHT);
		assertEquals(7, tabType(selected()), "contacts, rooms, home");
		c.key(LEFT);
		assertEquals(55, c.mode());
		// A private message (500) from bob opens a chat tab of type 3.
		bob.send(new Packet(500).b(1, 1).str(2, "bob").b(3, 1).str(4, "carol").s(6, 1).str(8, "hi carol"));
		c.await("bob's chat tab", () -> typesOfTabs().contains("3,"));
		// '#' opens the tab list menu, of kind 47. FIRE on its preselected entry selects the chat
		// tab.
		c.key(POUND);
		assertEquals(47, Client.field(menu(), "kind"));
		c.key(FIRE);
		assertEquals(3, tabType(selected()));
		mainMenu(288, 59); // Settings -> Change password: a page tab
		c.await("the page tab", () -> tabType(selected()) == 7 && selected() != home());
		// Close tab on the page tab removes it, so the types no longer end in 7.
		c.command(options);
		choose(c.text(76));
		assertFalse(typesOfTabs().endsWith("7,"), typesOfTabs());
		// Two pages opened one after the other add two page tabs at the end.
		mainMenu(288, 59);
		mainMenu(288, 57);
		assertTrue(typesOfTabs().endsWith("7,7,"), typesOfTabs());
		// RIGHT is pressed at most once per tab until homeIndex is selected. Close all must then
		// keep home, contacts, rooms and the chat, in that order.
		for (int i = 0; i < items(c.field("tabs")).size() && selected() != home(); i++) {
			c.key(RIGHT);
		}
		assertEquals(home(), selected(), "RIGHT reaches the home tab");
		c.command(options);
		choose(c.text(415));
		assertEquals("1,8,7,3,", typesOfTabs(), "close all drops the pages but home, not the chat");
	}

	@Test
	@Order(3)
	void settingsTogglesAndTheTabOrderPageGoThroughRms() {
		// The sound setting is read before the toggle, so the check works from either value: 1 -
		// sound turns 0 into 1 and 1 into 0.
		int sound = (Integer) c.callOn("SettingsStore", "getSetting", 2);
		mainMenu(288, 302);
		assertEquals(1 - sound, stored(2), "sound is saved in store 49 at once");
		choose(c.text(151));
		choose(c.text(240));
		assertEquals(1, stored(18), "hide alert images");
		mainMenu(288, 405); // the stand-in's tab order page: first link "Home" = chatapp:reorderHomeTab(0)
		c.await("the tab order page", () -> (Boolean) Client.field(Client.field(page(), "current"), "finished"));
		c.key(FIRE);
		// FIRE on the first link moves home to the front. Key 22 then holds 7, keys 23 and 24 hold
		// the remaining types 1 and 8, and the live tab bar starts 7,1,8.
		c.await("home first", () -> stored(22) == 7);
		assertEquals("1,8", stored(23) + "," + stored(24));
		assertEquals("7,1,8,", typesOfTabs().substring(0, 6));
	}

	@Test
	@Order(4)
	void tabOrderRulesRoomsFirstOnlyOnceAndANewTabBarReadsTheOrder() throws Exception {
		Object tabs = c.field("tabs");
		// reorderTabs returns true when it moves the type to the front, and false when that type
		// is already first.
		assertTrue((Boolean) c.callOn(tabs, "reorderTabs", 2));
		assertFalse((Boolean) c.callOn(tabs, "reorderTabs", 2), "rooms already first");
		// A new TabController on the same canvas and contact list reads the stored order, so its
		// first tab is rooms (8).
		Object fresh = c.midletClass("TabController").getConstructors()[0].newInstance(c.canvas, c.field("contactList"));
		assertEquals(8, Client.field(((Vector<?>) Client.field(fresh, "items")).elementAt(0), "id"));
		// Puts contacts back first, because the later helpers look for type 1.
		c.callOn(tabs, "reorderTabs", 1);
	}

	@Test
	@Order(5)
	void otherImNetworkIsSetUpOnItsPageThenSignedOutAutoLoginOffAndRemoved() {
		mainMenu(188, -1); // only the inactive list: FIRE on "Stand-in IM" opens its setup page
		c.key(FIRE);
		c.await("the setup page", () -> (Boolean) Client.field(Client.field(page(), "current"), "finished"));
		// FIRE edits the page's first field, where the IM name is typed. Two DOWN presses and FIRE
		// then submit the form.
		c.key(FIRE);
		c.type("carol.im");
		c.command(ok);
		keys(DOWN, DOWN, FIRE);
		// imState reads the state byte of entry 5. The awaits here treat 2 as signed in, 1 as
		// signed out and 0 as removed.
		c.await("208 (set up) then the automatic 206 -> 207 (signed in)", () -> imState() == 2);
		mainMenu(188, -1);
		c.key(FIRE);
		// On the network's menu one entry turns auto-login off, which is checked in store 50 at
		// once, and another entry signs out.
		choose(c.text(27));
		assertEquals(0, c.callOn("SettingsStore", "getAutoLogin", 5), "auto-login off in store 50");
		choose(c.text(297));
		c.await("302 -> signed out", () -> imState() == 1);
		mainMenu(188, -1);
		c.key(FIRE);
		choose(c.text(255));
		c.command(ok);
		c.await("907 -> removed", () -> imState() == 0);
	}

	@Test
	@Order(6)
	void languagePackFromTheStandInChangesTheLabelsAndEnUsBringsTheBundledOneBack() {
		// Keeps the Settings label in the bundled language, for comparison once English is back.
		String settings = c.text(288);
		mainMenu(288, 172);
		// Choosing from the 1002 list and confirming loads the pack through 1003/1004. After that,
		// c.text returns the new strings.
		c.await("the language list (1001 -> 1002)", () -> (Integer) Client.field(menu(), "kind") == 57);
		choose("Deutsch");
		c.command(c.text(222));
		c.await("the pack (1003 -> 1004)", () -> "Einstellungen".equals(c.text(288)));
		assertEquals(c.text(29), ((Command) c.field("cancelCommand")).getLabel(), "soft keys rebuilt in the new language");
		Object config = c.staticField("SettingsStore", "config");
		// The language code is kept in config key 6 and also in the store read by
		// loadLanguageSettings.
		assertEquals("de-DE", c.callOn(config, "getString", (short) 6));
		assertEquals("de-DE", c.callOn(c.callOn("MainCanvas", "loadLanguageSettings", false), "getString", (short) 1), "from 45");
		mainMenu(288, 172);
		c.await("the language list", () -> (Integer) Client.field(menu(), "kind") == 57);
		// English brings the bundled pack back without an await.
		choose("English");
		c.command(c.text(222));
		assertEquals(settings, c.text(288));
		assertEquals("en-US", c.callOn(c.callOn("MainCanvas", "loadLanguageSettings", false), "getString", (short) 1));
	}

	@Test
	@Order(7)
	void anAccountStoreWithoutItsRecordGivesTheBundledSkin() {
		// Deleting store 33 and then reading it makes the store again, empty. loadSettings must
		// then fall back to key 5 of the bundled default_v2 skin.
		c.callOn("SettingsStore", "deleteStore", "33");
		c.callOn("SettingsStore", "readFirstRecord", "33"); // makes "33" again, empty
		Object bundled = c.callOn("MainCanvas", "loadDefaultResource", "default_v2");
		assertEquals(c.callOn(bundled, "getInt", (short) 5), c.callOn(c.callOn("MainCanvas", "loadSettings", false), "getInt", (short) 5));
	}

	@Test
	@Order(8)
	void inZhCnAServerTextWithAWordWiderThanTheLineIsCutAcrossRows() throws Exception {
		Object config = c.staticField("SettingsStore", "config");
		Object language = c.callOn(config, "getString", (short) 6);
		// Switches config key 6 to zh-CN for the wrapping check. The finally block puts the old
		// value back, so later tests keep their language.
		c.callOn(config, "putValue", c.midletClass("PropertyValue").getConstructor(short.class, String.class).newInstance((short) 6, "zh-CN"));
		String url = "http://www.chatapp.example/sites/resources/terms/full-terms-of-use-v4.6";
		try {
			// The preemptive 10-second timeout fails the test instead of hanging if building the
			// rows does not finish.
			Object text = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> c.midletClass("ListMenu2")
					.getConstructor(String.class, int.class, String.class, Vector.class).newInstance("", 36, "See " + url, null));
			StringBuilder rows = new StringBuilder();
			for (Object row : items(text)) {
				rows.append(Client.field(row, "caption"));
			}
			assertEquals("See " + url, rows.toString(), "nothing lost or added");
			assertTrue(items(text).size() > 2, "the address takes more than one row");
		} finally {
			c.callOn(config, "putValue", c.midletClass("PropertyValue").getConstructor(short.class, String.class).newInstance((short) 6, language));
		}
	}

	@Test
	@Order(9)
	void anImProfileWithoutAnImIdIsKept() {
		// A 906 packet carrying only field 1 is parsed and passed to handleResponses as if the
		// server had sent it.
		Object profile = c.callOn("SettingsPacket", "parseAll", (Object) new Packet(906).str(1, "carol.im").toBytes());
		c.callOn(c.field("connection"), "handleResponses", profile);
		assertEquals("carol.im", c.callOn(c.field("imAccount"), "getString", (short) 1));
		assertEquals(0, imState(), "the IM removed in test 5 stays removed");
	}

	// ---- steering the MIDlet as a user, reading it through fields

	/** Options on the contacts tab, then the entry with that label; sub > 0 picks an entry of the next menu. */
	private static void mainMenu(int label, int sub) {
		// Presses Cancel until menuStack is empty, at most ten times, so that the next Options
		// opens the main menu.
		for (int i = 0; i < 10 && !((Vector<?>) c.field("menuStack")).isEmpty(); i++) {
			c.command(c.text(29)); // Cancel
		}
		assertTrue(((Vector<?>) c.field("menuStack")).isEmpty(), "Cancel closes the menus");
		for (int i = 0; i < items(c.field("tabs")).size() && tabType(selected()) != 1; i++) {
			c.key(RIGHT);
		}
		assertEquals(1, tabType(selected()), "RIGHT reaches the contacts tab");
		c.await("the Options soft key", () -> c.softKeys().contains(options));
		c.command(options);
		choose(c.text(label));
		// A sub of 0 or less leaves the entry chosen in the first menu to act alone, as with 188.
		if (sub > 0) {
			choose(c.text(sub));
		}
	}

	/** Moves the open menu's selection with DOWN to the entry with this label and presses FIRE. */
	private static void choose(String label) {
		// At most 30 DOWN presses. A label that is not in the menu ends in the failing assertion.
		for (int i = 0; i < 30 && !label.equals(focused()); i++) {
			c.key(DOWN);
		}
		assertEquals(label, focused());
		c.key(FIRE);
	}

	private static Object focused() {
		return Client.field(items(menu()).elementAt((Integer) Client.field(menu(), "selected")), "text");
	}

	private static void keys(int... codes) {
		for (int k : codes) {
			c.key(k);
		}
	}

	private static String typesOfTabs() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < items(c.field("tabs")).size(); i++) {
			b.append(tabType(i)).append(',');
		}
		return b.toString();
	}

	/**
	 * Reads the key from a freshly loaded settings store, so the saved value is checked.
	 */
	private static int stored(int key) { return (Integer) c.callOn(c.callOn("SettingsStore", "loadSettings"), "getInt", (short) key); }

	private static int imState() { return (Byte) Client.field(c.callOn("MainCanvas", "findEntryById", 5), "state"); }

	private static Vector<?> items(Object holder) { return (Vector<?>) Client.field(holder, "items"); }

	private static int selected() { return (Integer) Client.field(c.field("tabs"), "selected"); }

	private static int home() { return (Integer) Client.field(c.field("tabs"), "homeIndex"); }

	private static int tabType(int i) { return (Integer) Client.field(items(c.field("tabs")).elementAt(i), "id"); }

	/**
	 * The page object behind the selected tab. Its current document's finished flag is awaited
	 * before keys are sent.
	 */
	private static Object page() { return Client.field(items(c.field("tabs")).elementAt(selected()), "owner"); }

	private static Object menu() { return ((Vector<?>) c.field("menuStack")).lastElement(); }
}

package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

import standin.Packet;
import standin.RawUser;

/**
 * On one MIDlet from its first start: connect, register, the login form's error
 * paths, forgot password, log in with the activation step, a lost connection, exit. The rules they rest on
 * are checked on the way: the endpoint saved from reply 3, the taken-name branch of 1005, the server's error
 * back on the login form, the 202 hash of the lower-cased password, the user name stored lower-cased.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginJobsTest {

	private static Client c;
	private static RawUser bob;

	@BeforeAll
	static void start() throws Exception {
		c = Client.start();
		// bob exists before alice registers, so registering "bob" hits a taken name.
		bob = new RawUser(Client.server).registerAndLogIn("bob", "secret");
	}

	@Test
	@Order(1)
	void connectSavesTheEndpointAndShowsTheWelcomeScreen() {
		assertEquals(49, c.mode(), "first start: intro");
		c.connect();
		// Records 25 and 26 hold the host and port saved from reply 3, both as strings.
		assertEquals("127.0.0.1", c.callOn("SettingsStore", "readFirstRecord", "25"));
		assertEquals(String.valueOf(Client.server.socketPort()), c.callOn("SettingsStore", "readFirstRecord", "26"));
		assertEquals(2, c.callOn("SettingsStore", "getSetting", 10), "setting 10: socket");
	}

	@Test
	@Order(2)
	void registerOffersOtherNamesForATakenOneThenCreatesTheAccount() {
		c.row(c.text(248));
		c.await("registration step 1", () -> c.mode() == 62);
		c.fill(c.text(328), "bob");
		c.row(c.text(391));
		// The taken name makes the server answer 1005, and the form lists other names as rows.
		c.await("the taken name's suggestions (1005)", () -> rows().contains(c.text(392)));
		// rows() joins captions as "|a|b|", so "|bob1|" matches one whole caption, not part of
		// one.
		assertTrue(c.mode() == 62 && rows().contains("|bob1|"), rows());
		c.register("alice", "Secret1");
		assertEquals("alice", Client.field(account(), "name"));
		assertEquals("alice", config(1), "the login form is filled from the 103 request");
	}

	@Test
	@Order(3)
	void theLoginFormRefusesAnEmptyNameAndShowsTheServersError() {
		c.fill(c.text(328), "");
		c.row(c.text(183));
		// The empty name is refused before anything is sent: text 120, then text 167 with %s
		// replaced by the field label.
		assertEquals(c.text(120) + ": " + c.text(167).replace("%s", c.text(328)), c.notice());
		c.dismiss();
		c.fill(c.text(328), "alice");
		c.fill(c.text(227), "wrong");
		c.row(c.text(183));
		// Only the server sends this text, so seeing it proves the request went out and the answer
		// came back.
		c.await("the server's error", () -> c.notice() != null && c.notice().contains("Wrong password for alice."));
		c.dismiss();
		c.await("back on the login form", () -> c.mode() == 15 && c.notice() == null);
		assertEquals(false, c.staticField("ServerConnection", "loggedIn"));
	}

	@Test
	@Order(4)
	void forgotPasswordSendsTheMobileNumberAndReturnsToTheLoginForm() {
		// Kept to compare after the 904 reply, which gives the account a new password.
		Object old = Client.field(account(), "password");
		c.row(c.text(127));
		c.await("forgot password", () -> c.mode() == 14);
		c.fill(c.text(199), (String) Client.field(account(), "mobile"));
		c.row(c.text(88));
		c.await("the notice on the login form", () -> c.mode() == 15 && c.notice() != null);
		assertEquals(c.text(305) + ": " + c.text(395), c.notice());
		c.dismiss();
		assertNotEquals(old, Client.field(account(), "password"), "904 set a new password");
	}

	@Test
	@Order(5)
	void logInWithTheActivationStepReachesTheContactList() throws InterruptedException {
		// Upper-cased, yet the login passes because 202 hashes the lower-cased password.
		String password = ((String) Client.field(account(), "password")).toUpperCase();
		c.fill(c.text(328), "Alice");
		c.fill(c.text(227), password);
		c.row(c.text(183));
		c.await("registration step 3 (203 f2 = 0)", () -> c.mode() == 41);
		Thread.sleep(1000); // the contact list painted on the way shows the queued SMS (5) of test 4 with Skip
		// Soft keys showing only text 103 mean an SMS notice is on top; at most 10 are closed.
		for (int i = 0; i < 10 && c.softKeys().equals("[" + c.text(103) + "]"); i++) {
			c.dismiss();
		}
		assertNotEquals("[" + c.text(103) + "]", c.softKeys(), "the SMS notices dismissed");
		// The first key of mobileCodes is used as the activation code.
		c.fill(c.text(387), (String) Client.standIn("mobileCodes").keySet().iterator().next());
		c.row(c.text(412));
		c.await("204 answered", () -> (Boolean) c.field("running") && shows("verified."));
		// a queued SMS (5) can show before or after it: each is closed, as the queue lets them show
		for (int i = 0; i < 10 && (c.notice() != null || !((Vector<?>) c.field("messageQueue")).isEmpty()); i++) {
			c.await("the next notice", () -> c.notice() != null);
			c.dismiss();
		}
		c.await("contact list", () -> c.mode() == 10 && (Boolean) c.staticField("ServerConnection", "loggedIn"));
		assertEquals("alice", config(1), "user name stored lower-cased");
		assertEquals(password, config(2));
		assertEquals(Client.field(account(), "mobile"), c.field("lastUrl"), "own number from 203 f1");
		assertTrue((Boolean) Client.field(account(), "mobileVerified"));
	}

	@Test
	@Order(6)
	void aLostConnectionShowsTheRedNoticeAndLogsInAgainWithTheOldSession() throws Exception {
		for (int i = 0; i < 10 && c.softKeys().equals("[" + c.text(103) + "]"); i++) {
			c.dismiss(); // the stand-in's SMS pushes (5) queued while on the login form
		}
		assertNotEquals("[" + c.text(103) + "]", c.softKeys(), "the SMS notices dismissed");
		bob.send(new Packet(500).b(1, 1).b(3, 1).str(4, "alice").s(6, 1).str(8, "hi alice"));
		c.await("bob's chat tab", () -> privateChat().contains("hi alice"));
		// The session id is read before the drop, so the reconnect can be checked to reuse it.
		String session = (String) c.staticField("ServerLink", "sessionId");
		// Closing the server side of this session's socket is the lost connection; the client has
		// to notice it on its own.
		Object peer = Client.field(Client.standIn("sessions").get(session), "peer");
		((Socket) Client.field(peer, "socket")).close();
		c.await("the red notice", () -> privateChat().contains(c.text(102)));
		c.await("logged in again", () -> (Boolean) c.staticField("ServerConnection", "loggedIn"));
		// The same sessionId after the reconnect: the client logged in again with the old session.
		assertEquals(session, c.staticField("ServerLink", "sessionId"));
		assertTrue((Boolean) Client.field(Client.standIn("sessions").get(session), "loggedIn"));
	}

	@Test
	@Order(7)
	void exitWhileOnlineLogsOutThenEndsTheMidlet() throws InterruptedException {
		for (int i = 0; i < 10 && c.call("getTopDialog") == null; i++) {
			c.command(c.text(191)); // just after the new login the first press can land before the screen is ready
			Thread.sleep(300);
		}
		Object menu = c.call("getTopDialog");
		// At most 30 UP presses to reach the entry with text 121, read from the selected row's
		// label.
		for (int i = 0; i < 30 && !c.text(121).equals(c.callOn(menu, "getText", Client.field(menu, "selected"))); i++) {
			c.key(Client.UP);
		}
		c.key(Client.FIRE);
		// The current MIDlet changes only once this one has ended; the next line checks the server
		// saw the logout.
		c.await("the MIDlet ends after 300", () -> MIDletBridge.getCurrentMIDlet() != c.midlet);
		assertEquals(false, c.callOn(Client.field(Client.server, "service"), "online", account()));
	}

	/** Whether a notice open on the canvas, on top or under another, has this text. */
	private static boolean shows(String text) {
		// noticeStack holds every open notice, so one hidden under a queued SMS still counts.
		for (Object box : (Vector<?>) c.field("noticeStack")) {
			if (String.valueOf(Client.field(box, "lines")).contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The current form's captions as "|a|b|", so a caption can be matched whole, bars included.
	 */
	private static String rows() {
		StringBuilder b = new StringBuilder("|");
		for (Object row : (Vector<?>) Client.field(c.field("form"), "items")) {
			b.append(Client.field(row, "caption")).append('|');
		}
		return b.toString();
	}

	/** The lines of the private chat tab (type 3). */
	private static String privateChat() {
		for (Object tab : (Vector<?>) Client.field(c.field("tabs"), "items")) {
			if ((Integer) Client.field(tab, "id") == 3) {
				return String.valueOf(Client.field(Client.field(tab, "target"), "lines"));
			}
		}
		return "";
	}

	/**
	 * A string from SettingsStore.config by id; here 1 is the user name and 2 the password.
	 */
	private static Object config(int id) {
		return c.callOn(c.staticField("SettingsStore", "config"), "getString", (short) id);
	}

	/**
	 * alice's account on the server, read for its password, mobile and flags.
	 */
	private static Object account() {
		return Client.standIn("accounts").get("alice");
	}
}

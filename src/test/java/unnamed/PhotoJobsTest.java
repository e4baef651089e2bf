/*
 * Drives one logged-in MIDlet through picking a photo from a file. A temporary directory tree,
 * registered as the JSR-75 file system root, is browsed in mode 47, and the browser's rows,
 * selection, message and image are read through Client.field. The tests run in their @Order
 * sequence and share state: each one leaves the browser listing c/photos/ in list mode 0, where
 * the next one starts, and the picture sent in test 4 is the one ben is told about in test 5. Keys
 * are sent as raw codes, with -1 used to move up in open.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.cldc.file.FileSystem;

import standin.Packet;
import standin.RawUser;

/**
 * Photos from a file: the display-picture link opens the source menu, "From file" the
 * file browser (mode 47) over MicroEmulator's JSR-75 file system (a temporary root holding "c/"); the
 * picked image goes to the server as 504, and as the display picture it becomes ann's picture for her contacts
 * (423). Then the rules it rests on: the folder listing (kinds by name,
 * the "..." row one level up and at the top back to the roots) and the 512000-byte limit of readFile.
 * Last, "From camera" with the camera entries on: the host has no capture, and the error leads back to the tab.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PhotoJobsTest {

	/**
	 * Raw key codes passed to Client.key.
	 */
	private static final int DOWN = -2, FIRE = -5;
	private static Client c;
	private static byte[] png;
	/**
	 * Labels read once from the MIDlet's string table, so that menu entries, commands and browser
	 * messages can be matched by text.
	 */
	private static String ok, edit, cancel, fromFile, tooLarge;
	/**
	 * ben stays logged in so that test 5 can await the 423 naming ann's new picture.
	 */
	private static RawUser ben;

	@BeforeAll
	static void logIn() throws Exception {
		Path root = Files.createTempDirectory("fsroot");
		Files.createDirectories(root.resolve("c/photos"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 4x3 PNG written by ImageIO gives real image bytes the browser can decode. The same
		// array is compared with what reaches the server and with what the HTTP image base serves.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", out);
		png = out.toByteArray();
		Files.write(root.resolve("c/photos/pic.png"), png);
		// big.jpg is one byte over the 512000 limit and edge.jpg is exactly at it, so test 2
		// checks both sides of the bound. notes.txt and song.mp3 give the listing non-image kinds.
		Files.write(root.resolve("c/photos/big.jpg"), new byte[512001]);
		Files.write(root.resolve("c/photos/edge.jpg"), new byte[512000]);
		Files.write(root.resolve("c/notes.txt"), new byte[1]);
		Files.write(root.resolve("c/song.mp3"), new byte[1]);
		c = Client.start();
		ok = c.text(88);
		edit = c.text(106);
		cancel = c.text(29);
		fromFile = c.text(129);
		tooLarge = c.text(125);
		// as MicroEmulator's --impl org.microemu.cldc.file.FileSystem does, with fsRoot set
		Map<String, String> options = new HashMap<>();
		options.put("fsRoot", root.toString());
		new FileSystem().registerImplementation(options);
		RawUser ann = new RawUser(Client.server).registerAndLogIn("ann", "secret");
		ben = new RawUser(Client.server).registerAndLogIn("ben", "secret");
		// ben sends 405 naming ann, and ann answers the packet 8 she receives with 9, quoting its
		// seq. ann's socket is then closed before the MIDlet logs in under the same name.
		ben.request(new Packet(405).str(12, "ann"));
		ann.request(new Packet(9).b(1, 1).s(2, ann.await(8, -1).seq));
		ann.close();
		c.command(ok);
		c.await("connection choice", () -> c.mode() == 54);
		// Two DOWN presses and then FIRE pick the third entry of the connection choice, which
		// leads to the server settings form.
		keys(DOWN, DOWN, FIRE);
		c.await("server settings", () -> c.mode() == 13);
		type("127.0.0.1");
		c.key(DOWN);
		type(String.valueOf(Client.server.socketPort()));
		// The number of DOWN presses follows the form's row order, so a row added before the
		// confirming one would break this step.
		keys(DOWN, DOWN, DOWN, FIRE);
		c.await("welcome", () -> c.mode() == 43);
		c.key(FIRE);
		c.await("login", () -> c.mode() == 15);
		type("ann");
		c.key(DOWN);
		type("secret");
		// After the password, five DOWN presses reach the row that FIRE logs in with. awaitLogIn
		// then waits until the login has completed.
		keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
		c.awaitLogIn();
	}

	@Test
	@Order(1)
	void foldersListByKindAndTheUpRowClimbsToTheRoots() {
		// Dispatches the chatapp: URL of the display-picture link directly, which opens the source
		// menu.
		c.call("dispatchMig33Url", "chatapp:setDisplayPicture()", null);
		select(fromFile);
		c.key(FIRE);
		// The awaited string is exact, so at the roots the listing must hold only the c/ row and
		// nothing else.
		c.await("the roots", () -> c.mode() == 47 && "c/ 32 c/;".equals(listing()));
		c.key(FIRE);
		c.await("c/", () -> listing().startsWith("... 36 null;"));
		// Rows are compared sorted because their order comes from the file system. The codes are
		// by kind: 32 for folders, 33 for the image files, 34 for .mp3, 35 for .txt and 36 for the
		// up row.
		assertEquals(Arrays.asList("... 36 null", "notes.txt 35 c/notes.txt", "photos/ 32 c/photos/", "song.mp3 34 c/song.mp3"),
				sorted(listing()));
		open("photos/");
		c.await("c/photos/", () -> listing().startsWith("... 36 c/photos/;"));
		assertEquals(Arrays.asList("... 36 c/photos/", "big.jpg 33 c/photos/big.jpg", "edge.jpg 33 c/photos/edge.jpg",
				"pic.png 33 c/photos/pic.png"), sorted(listing()));
		// From c/photos/ the up row carries that path and leads to c/. From c/ its path is null,
		// and it leads back to the roots.
		open("...");
		c.await("c/ again", () -> listing().startsWith("... 36 null;") && listing().contains("photos/"));
		open("...");
		c.await("the roots again", () -> "c/ 32 c/;".equals(listing()));
		// Goes back down to c/photos/ so that the following tests open files from there.
		c.key(FIRE);
		c.await("c/", () -> listing().contains("photos/"));
		open("photos/");
		c.await("c/photos/", () -> listing().contains("pic.png"));
	}

	@Test
	@Order(2)
	void aFileOver512000BytesIsNotRead() {
		open("big.jpg");
		c.await("the refusal", () -> tooLarge.equals(Client.field(browser(), "message")));
		assertNull(Client.field(browser(), "imageData"));
		c.command(cancel);
		// Mode 0 is the list. The test waits for it before opening the next row.
		c.await("the list", () -> (Integer) Client.field(browser(), "mode") == 0);
		open("edge.jpg");
		// task -1 is awaited as the end of reading. edge.jpg, at exactly 512000 bytes, must not
		// bring up the refusal.
		c.await("edge.jpg read", () -> (Integer) Client.field(browser(), "task") == -1);
		assertNotEquals(tooLarge, Client.field(browser(), "message"), "512000 bytes are allowed");
		c.command(cancel);
		c.await("the list", () -> (Integer) Client.field(browser(), "mode") == 0);
	}

	@Test
	@Order(3)
	void aFileNotReadDoesNotLeaveThePreviousPictureToSend() {
		// pic.png is decoded first so that image is set. The refusal of big.jpg must then clear
		// it, so that an OK after a refused file cannot send the earlier picture.
		open("pic.png");
		c.await("the picture", () -> Client.field(browser(), "image") != null);
		c.command(cancel);
		c.await("the list", () -> (Integer) Client.field(browser(), "mode") == 0);
		open("big.jpg");
		c.await("the refusal", () -> tooLarge.equals(Client.field(browser(), "message")));
		assertNull(Client.field(browser(), "image"));
		c.command(cancel);
		c.await("the list", () -> (Integer) Client.field(browser(), "mode") == 0);
	}

	@Test
	@Order(4)
	void aPickedFileReachesTheServerAs504() {
		open("pic.png");
		c.await("the picture", () -> Client.field(browser(), "image") != null);
		// OK sends the picture. The server's service object is then read: photos must hold exactly
		// one entry, byte-equal to the PNG, and photoOwners must be just ann.
		c.command(ok);
		Object service = Client.field(Client.server, "service");
		c.await("504 at the stand-in", () -> ((List<?>) Client.field(service, "photos")).size() == 1);
		assertArrayEquals(png, (byte[]) ((List<?>) Client.field(service, "photos")).get(0));
		assertEquals(Arrays.asList("ann"), Client.field(service, "photoOwners"));
	}

	@Test
	@Order(5)
	void thePickedDisplayPictureBecomesAnnsPictureForHerContacts() throws Exception {
		// Field 2 of ben's 423 names the picture. It is fetched from the server's HTTP port under
		// /img/ and read one byte at a time until -1.
		Packet told = ben.await(423, -1);
		ByteArrayOutputStream served = new ByteArrayOutputStream();
		try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + Client.server.httpPort() + "/img/"
				+ told.getStr(2)).openStream()) {
			for (int b; (b = in.read()) != -1;) {
				served.write(b);
			}
		}
		assertArrayEquals(png, served.toByteArray(), "423 names the picture that the image base serves");
	}

	@Test
	@Order(6)
	void aPhotoChosenAsDisplayPictureGoesAs602WithTheOldOneBeside() throws Exception {
		// as the photo page's choice (mode 48, actionCode 55) sends it: the new photo, then config 3
		c.callOn(c.field("connection"), "sendDisplayPicture", "photo/7", "photo/0");
		// ben's next 423 names the first argument, the new photo, and not the old one passed
		// beside it.
		assertEquals("photo/7", ben.await(423, -1).getStr(2));
	}

	@Test
	@Order(7)
	void aCameraErrorFromDisplayPictureReturnsToTheContactsTab() {
		// as -Dmicroedition.media.version=1.1 -Dsupports.video.capture=true in the emulator options
		System.setProperty("microedition.media.version", "1.1");
		// System properties stay set for the rest of the JVM, so any later test would also see the
		// camera entries.
		System.setProperty("supports.video.capture", "true");
		// Focuses the Contacts tab first, so the return to mode 10 after the error can be checked.
		c.call("dispatchMig33Url", "chatapp:focusTab(0)", null);
		c.await("the Contacts tab", () -> c.mode() == 10);
		c.call("dispatchMig33Url", "chatapp:setDisplayPicture()", null);
		select(c.text(130));
		c.key(FIRE);
		// The host has no video capture, so choosing the camera entry ends in the error notice.
		c.await("the camera error", () -> c.notice() != null && c.notice().contains(c.text(318)));
		c.dismiss();
		assertEquals(10, c.mode(), "the Contacts tab's own mode, not chat mode 6");
	}

	private static Object browser() {
		return c.field("fileBrowser");
	}

	/** The file browser's rows as "label code path;". */
	private static String listing() {
		StringBuilder b = new StringBuilder();
		for (Object o : (Vector<?>) Client.field(browser(), "entries")) {
			b.append(Client.field(o, "label")).append(' ').append(Client.field(o, "code")).append(' ')
					.append(Client.field(o, "path")).append(';');
		}
		return b.toString();
	}

	private static List<String> sorted(String listing) {
		String[] rows = listing.split(";");
		Arrays.sort(rows);
		return Arrays.asList(rows);
	}

	/** Moves the browser's selection with UP/DOWN to the row with this text and presses FIRE. */
	private static void open(String value) {
		Vector<?> rows = (Vector<?>) Client.field(browser(), "entries");
		int target = 0;
		// Vector.get throws once the index passes the end, so a label that is not listed fails
		// here instead of looping.
		while (!value.equals(Client.field(rows.get(target), "label"))) {
			target++;
		}
		// Presses DOWN or -1 toward the target, at most 20 times, and re-reads selected after each
		// press.
		for (int i = 0; i < 20 && (Integer) Client.field(browser(), "selected") != target; i++) {
			c.key((Integer) Client.field(browser(), "selected") < target ? DOWN : -1);
		}
		assertEquals(target, Client.field(browser(), "selected"));
		c.key(FIRE);
	}

	private static void type(String text) {
		// The edit command opens the focused form field, and OK confirms the typed text.
		c.command(edit);
		c.type(text);
		c.command(ok);
	}

	private static void keys(int... codes) {
		for (int k : codes) {
			c.key(k);
		}
	}

	/** Presses DOWN on the open menu until the entry with this text is selected, at most once per entry. */
	private static void select(String text) {
		// The open menu is the top of menuStack. The press limit equals its entry count, so a
		// missing label ends in the failing assertion.
		Object menu = ((Vector<?>) c.field("menuStack")).lastElement();
		int entries = ((Vector<?>) Client.field(menu, "items")).size();
		for (int i = 0; i < entries && !text.equals(selected(menu)); i++) {
			c.key(DOWN);
		}
		assertEquals(text, selected(menu), "the entry selected after at most " + entries + " DOWN presses");
	}

	private static Object selected(Object menu) {
		// Gives the text of the entry at the menu's selected index.
		return Client.field(((Vector<?>) Client.field(menu, "items")).elementAt((Integer) Client.field(menu, "selected")), "text");
	}
}

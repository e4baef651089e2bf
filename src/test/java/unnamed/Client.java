package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.ui.CommandManager;

import standin.StandInServer;

/**
 * The MIDlet (main.Main) running in MicroEmulator's headless host, with in-memory record stores, against
 * the stand-in server in this JVM; the client's direct HTTP requests go to the stand-in as their proxy.
 * MicroEmulator loads the MIDlet's classes with its own class loader, so the canvas is read through
 * reflection, and keys and soft-key commands go in through the host as a user's do. One MIDlet per JVM
 * (Surefire forks a JVM per test class).
 */
final class Client {

	static StandInServer server;
	private static Client client;

	final MIDlet midlet;
	final Displayable canvas;
	private final DisplayAccess display;

	private Client(MIDlet midlet) {
		this.midlet = midlet;
		this.display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		// The first displayable shown is taken as the canvas. field, set and call keep using it
		// while a TextBox or list is on top.
		this.canvas = display.getCurrent();
	}

	/** Starts the stand-in and the MIDlet once, and waits for the first screen after loading. */
	static synchronized Client start() throws Exception {
		// Later calls in the same JVM reuse the running MIDlet. synchronized keeps two callers
		// from starting a second host.
		if (client != null) {
			return client;
		}
		server = StandInServer.start(0, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
		// The host runs on its own thread so start can poll for the first screen. It is a daemon,
		// so it never keeps the JVM alive after the tests.
		Thread host = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--propertiesjad", "main.jad", "main.Main" }));
		host.setDaemon(true);
		host.start();
		// Waits up to 30 s for the MIDlet, its display access and a first displayable, all of
		// which the constructor reads.
		long end = System.currentTimeMillis() + 30000;
		while ((MIDletBridge.getCurrentMIDlet() == null
				|| MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess() == null
				|| Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == null)
				&& System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		client = new Client(MIDletBridge.getCurrentMIDlet());
		client.await("start-up to finish", () -> !(Boolean) client.field("loading"));
		return client;
	}

	int mode() {
		return (Integer) field("currentMode");
	}

	/** A field of MainCanvas (static or of the canvas). */
	Object field(String name) {
		return field(canvas, name);
	}

	/** Sets a field of MainCanvas, as the program's own code would. */
	void set(String name, Object value) {
		try {
			find(canvas.getClass(), name).set(canvas, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A field of any of the MIDlet's objects. */
	static Object field(Object target, String name) {
		try {
			return find(target.getClass(), name).get(target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A static field of one of the MIDlet's classes (e.g. "ServerConnection", "loggedIn"). */
	Object staticField(String className, String name) {
		try {
			return find(midletClass(className), name).get(null);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Calls a method of MainCanvas (found by name and number of arguments). */
	Object call(String method, Object... args) {
		return callOn(canvas, method, args);
	}

	/** Calls a method of one of the MIDlet's objects, or a static one when target is a class name. */
	Object callOn(Object target, String method, Object... args) {
		// A String target names a class and makes the call static, so methods of String itself
		// can't be reached this way.
		Class<?> c = target instanceof String ? midletClass((String) target) : target.getClass();
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			for (Method m : k.getDeclaredMethods()) {
				// The first method with this name and argument count wins, subclass before
				// superclass. Overloads of equal arity are not told apart, and arguments must fit
				// the declared types.
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(target instanceof String ? null : target, args);
					} catch (ReflectiveOperationException e) {
						// Unwraps the invocation wrapper so the MIDlet's own exception is the
						// cause that shows.
						throw new IllegalStateException(method, e.getCause() != null ? e.getCause() : e);
					}
				}
			}
		}
		throw new IllegalArgumentException("no method " + method + "/" + args.length + " on " + c);
	}

	Class<?> midletClass(String simpleName) {
		try {
			// Loaded through the canvas's class loader, since MicroEmulator loads the MIDlet with
			// its own; the test's loader would not give the class the MIDlet actually uses.
			return Class.forName("unnamed." + simpleName, true, canvas.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Field find(Class<?> c, String name) {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException("no field " + name + " on " + c);
	}

	/** What the display shows now (the canvas, or a TextBox, or a Form). */
	Displayable shown() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Presses and releases a key on what is shown, through the host, and waits until the MIDlet has handled both. */
	void key(int keyCode) {
		Display midletDisplay = Display.getDisplay(midlet);
		// Both events go to the host's event thread; the call queued by handled runs only after
		// they have been handled.
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		handled(midletDisplay, "key " + keyCode);
		pause();
	}

	/**
	 * Waits until the host's event thread has handled what was queued on it before (keys, repaints): a call
	 * queued after them runs then, unless the MIDlet has ended and that thread with it.
	 */
	private void handled(Display midletDisplay, String what) {
		CountDownLatch handled = new CountDownLatch(1);
		midletDisplay.callSerially(handled::countDown);
		long end = System.currentTimeMillis() + 15000;
		try {
			// Stops once the latch is counted down or the MIDlet is no longer current, because an
			// ended MIDlet's event thread never runs the queued call. Only a live MIDlet can hit
			// the 15 s limit.
			while (!handled.await(50, TimeUnit.MILLISECONDS) && MIDletBridge.getCurrentMIDlet() == midlet) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError(what + " not handled in 15 s (mode " + mode() + ")");
				}
			}
		} catch (InterruptedException e) {
			// Keeps the interrupt for the caller and returns without waiting further.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Brings the canvas's soft keys up to date with what it holds. paint sets them, then clears pendingRedraw,
	 * so a repaint asked for while a paint runs can be lost; of two full repaints asked for in turn, the second
	 * paints what is there now.
	 */
	private void repaintTwice() {
		for (int i = 0; i < 2; i++) {
			// Integer.MAX_VALUE sets every flag bit, asking for a full repaint. Each round waits
			// for its paint before the next one is asked for.
			call("addRepaintFlags", Integer.MAX_VALUE);
			handled(Display.getDisplay(midlet), "a repaint");
		}
	}

	/** The soft keys of what is shown, as "[label]...", once the canvas has painted what it holds now. */
	String softKeys() {
		repaintTwice();
		return labels(shown());
	}

	/** Chooses the soft-key command with this label on what is shown, through the host, once it is offered. */
	void command(String label) {
		// Each poll repaints twice, so the label is looked for among soft keys that match the
		// canvas's state now.
		await("the command " + label, () -> softKeys().contains("[" + label + "]"));
		Displayable d = shown();
		for (Object o : commands(d)) {
			Command c = (Command) o;
			if (c.getLabel().equals(label)) {
				display.commandAction(c, d);
				pause();
				return;
			}
		}
	}

	/** Chooses a command that the host lists under its Menu soft key, through that list, as a user does. */
	void menu(String label) {
		await("the command " + label, () -> labels(shown()).contains("[" + label + "]"));
		CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
		await("the host's menu", () -> shown() instanceof List);
		List list = (List) shown();
		// If the label is listed twice, the last entry stays selected; if it is missing, the
		// selection is left as it is.
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(label)) {
				list.setSelectedIndex(i, true);
			}
		}
		display.commandAction(List.SELECT_COMMAND, list);
		pause();
	}

	static Vector<?> commands(Displayable d) {
		try {
			// Displayable offers no public way to read its commands, so getCommands is called
			// through reflection.
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			return (Vector<?>) m.invoke(d);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static String labels(Displayable d) {
		StringBuilder b = new StringBuilder();
		for (Object o : commands(d)) {
			b.append('[').append(((Command) o).getLabel()).append(']');
		}
		return b.toString();
	}

	/** Types into the TextBox that is shown, replacing its text. */
	void type(String text) {
		((TextBox) shown()).setString(text);
	}

	/** The bundled label for a string id, as the screens show it. */
	String text(int id) {
		return (String) callOn("AppUtil", "getLocalizedString", id);
	}

	/** Waits up to 15 s for a condition that the MIDlet's threads make true. */
	void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			try {
				// A RuntimeException from the condition, such as a field not set yet or a cast of
				// null, counts as not yet.
				if (condition.getAsBoolean()) {
					return;
				}
			} catch (RuntimeException e) {
				// not there yet
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (mode " + mode() + ", shown "
						+ shown() + " " + labels(shown()) + ", notice " + notice() + ")");
			}
			pause();
		}
	}

	// ---- shared flows (J10): connection, registration and login as a user does them

	/** First start (mode 49) → connection choice → Advanced → 127.0.0.1, the stand-in's socket port, TCP → welcome (43). */
	void connect() {
		command(text(88));
		await("connection choice", () -> mode() == 54);
		row(text(189));
		await("server settings", () -> mode() == 13);
		fill(text(285), "127.0.0.1");
		fill(text(233), String.valueOf(server.socketPort()));
		focus(text(306));
		key(FIRE);
		row(text(82));
		await("welcome", () -> mode() == 43);
	}

	/** From the welcome screen or the login form: registers with a mobile number; ends on the login form. */
	void register(String user, String pass) {
		if (mode() != 62) {
			// The link to registration has a different caption on the welcome screen (43) than on
			// the login form.
			row(text(mode() == 43 ? 248 : 247));
			await("registration step 1", () -> mode() == 62);
		}
		fill(text(328), user);
		row(text(391));
		await("registration step 2", () -> mode() == 30 && field("captchaToken") != null);
		fill(text(227), pass);
		// The number is derived from the user name. abs is taken after %, so it stays within
		// 0..999999 and cannot overflow. A hash of -1234567 gives "60234567"; a hash of 1000042
		// gives "6042", with no zero padding.
		fill(text(199), "60" + Math.abs(user.hashCode() % 1000000));
		fill(text(268), (String) standIn("captchas").get(field("captchaToken")));
		row(text(304));
		await("account created", () -> mode() == 15 && notice() != null);
		dismiss();
	}

	/** Closes the notice on top with its (first) soft-key command. */
	void dismiss() {
		// Keeps the first label. "[OK][Back]" becomes "OK" by dropping the leading bracket and
		// everything from the first closing bracket on.
		command(softKeys().replaceAll("^\\[|\\].*$", ""));
	}

	/** From the welcome screen or the login form to the contact list (mode 10); "Later" on the activation step. */
	void logIn(String user, String pass) {
		if (mode() == 43) {
			row(text(183));
		}
		await("login form", () -> mode() == 15);
		fill(text(328), user);
		fill(text(227), pass);
		row(text(183));
		awaitLogIn();
		// A first login can stop at the activation step (41); this row skips it.
		if (mode() == 41) {
			row(text(410));
		}
		await("contact list", () -> mode() == 10);
	}

	/**
	 * Waits until a first login has really finished: the contact list's answer ends it with navigateBack, which
	 * either shows the activation step (41) or drops the dialogs and starts the IM setup (imSetupStage 0 -> 1).
	 * loggedIn and mode 10 come earlier, with 203.
	 */
	void awaitLogIn() {
		// && binds tighter than ||. Mode 41 alone ends the wait; otherwise mode 10, loggedIn and a
		// started IM setup are all needed.
		await("logged in", () -> mode() == 41 || mode() == 10 && (Boolean) staticField("ServerConnection", "loggedIn")
				&& (Integer) field("imSetupStage") != 0);
	}

	static final int DOWN = -2, UP = -1, FIRE = -5;

	/** The form row with this caption gets the focus, by DOWN then UP. */
	void focus(String caption) {
		// Up to 30 DOWN, then 30 UP, so a row above the start is reached on forms that don't wrap.
		// Rows further off fail the check below.
		for (int i = 0; i < 60 && !caption.equals(focused()); i++) {
			key(i < 30 ? DOWN : UP);
		}
		if (!caption.equals(focused())) {
			throw new AssertionError("no row " + caption + " in mode " + mode());
		}
	}

	/** The caption of the focused form row (ListRow.caption, what getItemCaption gives). */
	String focused() {
		Object form = field("form");
		return (String) field(((Vector<?>) field(form, "items")).elementAt((Integer) field(form, "focusIndex")), "caption");
	}

	/** Edits the field with this caption: Edit, type, OK. */
	void fill(String caption, String value) {
		focus(caption);
		command(text(106));
		type(value);
		command(text(88));
	}

	/** FIRE on the button or link with this caption. */
	void row(String caption) {
		focus(caption);
		key(FIRE);
	}

	/** The notice shown on top as "title: line line", or null. */
	String notice() {
		Object box = call("getTopNotice");
		if (box == null) {
			return null;
		}
		StringBuilder b = new StringBuilder(field(box, "title") + ":");
		for (Object line : (Vector<?>) field(box, "lines")) {
			b.append(' ').append(line);
		}
		// Runs of spaces, e.g. from empty lines, are folded into one.
		return b.toString().replaceAll(" +", " ");
	}

	/** A map of the stand-in's state (e.g. "captchas": token → code, "mobileCodes": code → number). */
	static java.util.Map<?, ?> standIn(String name) {
		return (java.util.Map<?, ?>) field(field(server, "service"), name);
	}

	private static void pause() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * MainCanvas starts the AnalyticsTracker, whose start-up hit goes as a direct
 * HTTP request to the stand-in (the proxy); the stand-in answers "1" only to a hit whose Hasher digest
 * matches its visitor id, and only while it is told to turn tracking off (-Dstandin.statsOff=true).
 * Then a hit tracked just before a stop, as activation (204) does, is still sent.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AnalyticsJobTest {

	@Test
	@Order(1)
	void startUpHitReachesTheStandInAndItsAnswerTurnsTrackingOffForGood() throws Exception {
		// Set before Client.start, so the server already answers "1" to the start-up hit.
		System.setProperty("standin.statsOff", "true");
		Client c = Client.start();
		assertEquals(49, c.mode(), "first start shows the intro, which tracks the first-time welcome page");
		Object config = c.staticField("SettingsStore", "config");
		c.await("the stand-in's \"1\" to be saved as config 13",
				() -> ((Short) c.callOn(config, "getShortValue", (short) 13)).shortValue() == 1);
		assertFalse((Boolean) c.callOn(c.field("tracker"), "track", 2, 1), "no more tracking in this run");
		// the next start reads config 13 back from RMS, and a tracker made then neither starts nor queues
		assertEquals((short) 1, c.callOn(c.callOn("SettingsStore", "loadConfig"), "getShortValue", (short) 13));
		// A fresh tracker, as on the next start, made from the MIDlet's own class.
		Object next = c.midletClass("AnalyticsTracker").getConstructor().newInstance();
		c.callOn(next, "start");
		assertFalse((Boolean) c.callOn(next, "track", 1, 0), "tracking stays off after a restart");
	}

	@Test
	@Order(2)
	void aHitTrackedJustBeforeTheStopIsStillSent() throws Exception {
		Client c = Client.start();
		Object config = c.staticField("SettingsStore", "config");
		// opt-out cleared, as on a fresh install, for a new tracker; the stand-in still answers "1"
		c.callOn(config, "putValue", c.midletClass("PropertyValue").getConstructor(short.class, short.class)
				.newInstance((short) 13, (short) 0));
		Object tracker = c.midletClass("AnalyticsTracker").getConstructor().newInstance();
		c.callOn(tracker, "start");
		// The worker must be blocked on the queue, so both calls below land before it wakes.
		c.await("the worker waiting", () -> ((Thread) Client.field(tracker, "worker")).getState() == Thread.State.WAITING);
		synchronized (Client.field(tracker, "queue")) { // as 204 tracks 12, then stops, before the worker wakes
			c.callOn(tracker, "track", 12, 7);
			// -1, -1 stops the tracker; the hit queued just before it must still go out.
			c.callOn(tracker, "track", -1, -1);
		}
		// The server answers "1" only to a sent hit, so config 13 turning 1 proves it went.
		c.await("the stand-in's \"1\" to the activation hit",
				() -> ((Short) c.callOn(config, "getShortValue", (short) 13)).shortValue() == 1);
	}
}

package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The single worker that saves contact entries and logs setting pairs in the background. */
class EventQueueTest {

	@Test
	void anItemThatFailsDoesNotStopTheWorker() throws Exception {
		EventQueue events = new EventQueue();
		events.enqueue(new SettingsPacket((short) 420)); // without keys 1 and 2
		events.enqueue("next");
		// The queue is private, so it is read by reflection to see that the worker took both
		// items.
		Field f = EventQueue.class.getDeclaredField("queue");
		f.setAccessible(true);
		Vector<?> queue = (Vector<?>) f.get(events);
		// At most 50 polls of 100 ms, so a stopped worker fails the test after about five seconds.
		for (int i = 0; i < 50 && !queue.isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(queue.isEmpty(), "the item after the failing one is taken too");
	}
}

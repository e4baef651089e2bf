/*
 * Runs a background worker, started by the constructor, that takes queued items from a shared
 * Vector in first-in-first-out order. A StoredEntry is passed to EntryList.saveContact. A
 * SettingsPacket has its int key 1 and long key 2 passed to SettingsStore.saveListVersion. Other
 * types, and items whose handling throws, are dropped.
 */
package unnamed;

import java.util.Vector;

public final class EventQueue implements Runnable {
				
	private boolean active = false;	
	private Vector queue = new Vector();
	
	public EventQueue() {
		new Thread(this).start();
	}
	
	public final void run() {
		
		Object entry;
		while (true) {
			entry = null;
			synchronized (queue) {
				if (queue.size() > 0) {
					entry = queue.elementAt(0);
					queue.removeElementAt(0);
				} else {
					try {
						// The wait releases the lock until enqueue calls notify; entry stays null,
						// so this pass only sleeps before checking again.
						queue.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			if (entry != null) {
				try {
				if (entry instanceof StoredEntry) {
					EntryList.saveContact((StoredEntry) entry);
				} else
					if (!(entry instanceof SettingsPacket)) {} else {
					SettingsStore.saveListVersion(((SettingsPacket)entry).getInt((short) 1).intValue(), ((SettingsPacket)entry).getLong((short) 2).longValue());
				}
				} catch (Exception e) {
					// An item that fails is dropped; the worker goes on with the next one.
				}
			}			
			// The 200 ms pause follows every pass, so items are handled at most about five per
			// second.
			try {Thread.sleep(200L);} catch (Exception e) {}
		}
	}
	
	/**
	 * Appends and wakes the worker while holding the same lock the worker uses, so no item is
	 * added between its size check and its wait. The result is true on every return.
	 */
	public final boolean enqueue(Object item) {
		synchronized (queue) {
			queue.addElement(item);
			queue.notify();
		}
		return true;
	}
}

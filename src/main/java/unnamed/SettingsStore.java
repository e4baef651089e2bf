/*
 * Keeps the app's persistent state in MIDP record stores: an int settings packet, a list of
 * entries mapping a key-1 id to a key-2 counter, a config packet, account data with a check
 * string, and a list-version pair. The settings, entries and config are loaded once when the class
 * initializes. Most writers delete the store and rewrite it whole. Most storage errors are
 * swallowed, so the in-memory and stored state can differ.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SettingsStore {
	
	/**
	 * If the store is empty or unreadable, this starts as an empty packet; getSetting then
	 * supplies defaults.
	 */
	private static SettingsPacket settings = loadSettings();
	private static Vector entries = loadEntries();
	
	/**
	 * These are compile-time constants that are inlined, so the initializers above can use them
	 * even though they are declared later.
	 */
	private static final String CONFIG_STORE = "46";
	private static final String LIST_VERSION_STORE = "32";
	private static final String ENTRIES_STORE = "50";
	private static final String ACCOUNT_STORE = "33";
	private static final String ACCOUNT_CHECK_STORE = "37";
	private static final String SETTINGS_STORE = "49";
	
	public static Vector getEntries() {
		// Returns the live list, not a copy; setAutoLogin changes it while holding its lock.
		return entries;
	}

	/**
	 * Keeps at most one pair in the list version store: record 1 holds listVersion and record 2 holds timestamp,
	 * both as decimal text. The old store is deleted even when storeWriteFailed blocks the write.
	 */
	public static final boolean saveListVersion(int listVersion, long timestamp) {
		RecordStore rs = null;
		deleteStore(LIST_VERSION_STORE);

		// Once any write has failed, storeWriteFailed stays set and every later call returns false without
		// writing.
		if (MainCanvas.storeWriteFailed) return false;
		
		try {
			rs = RecordStore.openRecordStore(LIST_VERSION_STORE, true);
			// Stored as decimal text in the default encoding; 42 becomes "42".
			byte[] versionBytes = String.valueOf(listVersion).getBytes();
			rs.addRecord(versionBytes, 0, versionBytes.length);
			byte[] timestampBytes = String.valueOf(timestamp).getBytes();
			rs.addRecord(timestampBytes, 0, timestampBytes.length);
		} catch (Exception e) {
			// Deleting the store on failure drops any half-written pair; readListVersion then sees
			// an empty store and returns null.
			deleteStore(LIST_VERSION_STORE);
			MainCanvas.storeWriteFailed = true;
			return false;
		} finally {
			closeStore(rs);
		}
		return true;
	}

	public static final void deleteStore(String rsName) {
		try { RecordStore.deleteRecordStore(rsName); } 
		catch (Exception e) { }
	}

	public static String readFirstRecord(String rsName) {
		String text = null;
		RecordStore rs = null;
		try {
			// Opening with create set makes an empty store when it is missing, and the method then
			// returns null.
			rs = RecordStore.openRecordStore(rsName, true);
			if (rs.getNumRecords() == 0) return null;
			text = new String(rs.getRecord(1));
		} catch (Exception e) {
		} finally {
			closeStore(rs);
		}
		return text;
	}

	private static SettingsPacket loadSettings() {
		
		SettingsPacket loaded = new SettingsPacket();
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(SETTINGS_STORE,true);
			if (rs.getNumRecords() > 0)
				loaded.readFrom(new ByteArrayInputStream(rs.getRecord(1)));
		}
		catch (Exception e) {} 
		finally {closeStore(rs);}
		return loaded;
	}
	
	private static void closeStore(RecordStore rs) {
		try { if (rs == null) return; rs.closeRecordStore();} 
		catch (Exception e) {}
	}
	
	private static Vector loadEntries() {
		RecordStore rs = null;
		SettingsPacket entry;
		Vector loaded = new Vector();
		try {
			rs = RecordStore.openRecordStore(ENTRIES_STORE,true);
			if (rs.getNumRecords() > 0) {
				// With no filter and no comparator, MIDP does not specify the order, so the list
				// order after a reload can differ from the saved order.
				for (RecordEnumeration re = rs.enumerateRecords(null,null,false); re.hasNextElement();) {
					entry = new SettingsPacket();
					entry.readFrom(new ByteArrayInputStream(re.nextRecord()));
					loaded.addElement(entry);
				}
			}
		}
		catch (Exception e) {} finally {closeStore(rs);}
		return loaded;
	}
	
	/**
	 * Returns the counter stored for serviceId. An unknown serviceId gets a new entry with value 1, which
	 * is also persisted.
	 */
	public static int getAutoLogin(int serviceId) {
		SettingsPacket entry = null;
		for (int i = 0; i < entries.size(); i++) {
			// An entry without key 1 makes intValue throw NullPointerException.
			if (((SettingsPacket) entries.elementAt(i)).getInt((short) 1).intValue() != serviceId) continue;
			return ((SettingsPacket)entries.elementAt(i)).getInt((short) 2).intValue();
		}
		entry = new SettingsPacket();
		entry.putValue(new PropertyValue((short) 1,serviceId));
		entry.putValue(new PropertyValue((short) 2,1));
		// The new entry is already in the list, so setAutoLogin finds it, replaces it, moves it to
		// the end and saves the whole list; the list keeps a single entry for the id.
		entries.addElement(entry);
		setAutoLogin(serviceId, 1);
		return 1;
	}
	
	/**
	 * A missing key gets a default that is cached only in memory until putSetting writes the
	 * packet: 23 gives 8, 24 gives 7, 12 gives 12, 10 and 15 give 2, the listed zero keys give 0,
	 * and every other key gives 1.
	 */
	public static int getSetting(int key) {
		int theValue;
		if (settings.getInt((short) key) == null) {
			switch (key) {
			case 18:;  case 8:; case 7:; case 17:; case 3:; case 4:; case 5:; case 9: theValue = 0; break;
			case 23:  theValue = 8; break;
			case 24:  theValue = 7; break;
			case 12: theValue = 12; break;
			case 10: case 15: theValue = 2; break;
			case 25:;case 22: theValue = 1; break;
			default: theValue = 1;
			}			
			settings.putValue(new PropertyValue((short) key,theValue));
			return theValue;
		}
		return settings.getInt((short) key).intValue();
	}
	
	public static synchronized void putSetting(int key, int theValue) {
	
		// The whole packet is stored as one record, so each call rewrites all settings. A failed
		// write is ignored and leaves only the memory copy.
		settings.putValue(new PropertyValue((short) key,theValue));
		RecordStore rs = null;
		deleteStore(SETTINGS_STORE);
		try {
			rs = RecordStore.openRecordStore(SETTINGS_STORE, true);
			byte[] data = settings.toBytes();
			rs.addRecord(data, 0, data.length);
		} 
		catch (Exception e) {} finally {closeStore(rs);}
	}
	
	/**
	 * Replaces the entry whose key 1 equals serviceId and moves it to the end of the list. If
	 * there is no such entry, a new one is appended. The entire list is then rewritten to the
	 * store.
	 */
	public static synchronized void setAutoLogin(int serviceId, int autoLogin) {

		boolean found = false;
		
		synchronized (entries) {
				SettingsPacket entry;
				if (entries.size() > 0) {
					// Breaking right after removeElementAt keeps the shifted indexes from being
					// used. For example, [A(5), B(7)] with setAutoLogin(5, 3) becomes [B(7), A(5,
					// 3)].
					for (int i = 0, size = entries.size(); i < size; i++) {
						
						if (((SettingsPacket) entries.elementAt(i)).getInt((short) 1).intValue() != serviceId) continue;
							found = true;
							entry = new SettingsPacket();
							entry.putValue(new PropertyValue((short) 1,serviceId));
							entry.putValue(new PropertyValue((short) 2,autoLogin));
							entries.removeElementAt(i);
							entries.addElement(entry);
							break;
					}
					if (found == false) {
						entry = new SettingsPacket();
						entry.putValue(new PropertyValue((short) 1,serviceId));
						entry.putValue(new PropertyValue((short) 2,autoLogin));
						entries.addElement(entry);
					}
				} else {
						entry = new SettingsPacket();
						entry.putValue(new PropertyValue((short) 1,serviceId));
						entry.putValue(new PropertyValue((short) 2,autoLogin));
						entries.addElement(entry);
					}
			RecordStore rs = null;
			// Writes one record per entry, in list order.
			deleteStore(ENTRIES_STORE);
			byte[] data;
			try {
				rs = RecordStore.openRecordStore(ENTRIES_STORE, true);
				for (int i = 0, size = entries.size(); i < size; i++) {
					data = ((SettingsPacket)entries.elementAt(i)).toBytes();
					rs.addRecord(data, 0, data.length);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeStore(rs);
			}
		}
	}
	
	/**
	 * Initialized after the other static fields, because static initializers run in textual order.
	 */
	public static SettingsPacket config = loadConfig();
	
	private static SettingsPacket loadConfig() {
		RecordStore rs = null;
		SettingsPacket loaded = new SettingsPacket();
		try {
			// Opening without create makes a missing store throw. The exception is caught and
			// leaves an empty packet that the defaults below fill.
			rs = RecordStore.openRecordStore(CONFIG_STORE, false);
			loaded.readFrom(new ByteArrayInputStream(rs.getRecord(1)));
		} catch (Exception e) {}
		finally {closeStore(rs);}
		// Each missing key gets a default: keys 1–4, 9, 10, 12 and 14 get empty strings, 5 and 8
		// get int 1, 7 gets int 0, 6 gets "en-US", 11 gets short 1 and 13 gets short 0. These stay
		// in memory until saveConfig.
		if (loaded.getValue((short) 1) == null) loaded.putValue(new PropertyValue((short) 1, "")); 
		if (loaded.getValue((short) 2) == null) loaded.putValue(new PropertyValue((short) 2, ""));
		if (loaded.getValue((short) 3) == null) loaded.putValue(new PropertyValue((short) 3, ""));
		if (loaded.getValue((short) 12) == null) loaded.putValue(new PropertyValue((short) 12, ""));
		if (loaded.getValue((short) 4) == null) loaded.putValue(new PropertyValue((short) 4, ""));
		if (loaded.getValue((short) 5) == null) loaded.putValue(new PropertyValue((short) 5,1));
		if (loaded.getValue((short) 6) == null) loaded.putValue(new PropertyValue((short) 6, "en-US"));
		if (loaded.getValue((short) 7) == null) loaded.putValue(new PropertyValue((short) 7,0));
		if (loaded.getValue((short) 8) == null) loaded.putValue(new PropertyValue((short) 8,1));
		if (loaded.getValue((short) 9) == null) loaded.putValue(new PropertyValue((short) 9,""));
		if (loaded.getValue((short) 10) == null) loaded.putValue(new PropertyValue((short) 10,""));
		if (loaded.getValue((short) 11) == null) loaded.putValue(new PropertyValue((short) 11,(short) 1));
		if (loaded.getValue((short) 13) == null) loaded.putValue(new PropertyValue((short) 13,(short) 0));
		if (loaded.getValue((short) 14) == null) loaded.putValue(new PropertyValue((short) 14,""));
		
		return loaded;
	}
	
	public static void saveConfig() {
		RecordStore rs = null;
		try {
			byte[] data = SettingsStore.config.toBytes();
			rs = RecordStore.openRecordStore(CONFIG_STORE, true);
			// Overwrites record 1 in place when it exists, so the record id stays 1 for
			// loadConfig.
			if (rs.getNumRecords() > 0) rs.setRecord(1, data, 0, data.length);
			else rs.addRecord(data, 0, data.length);
		} catch (Exception e) {
		} finally {
			closeStore(rs);
		}
	}

	/**
	 * Returns true when no check record exists. Otherwise config key 1 must exist and equal the
	 * stored check text.
	 */
	public static boolean isConfigValid() {
		RecordStore rs = null;
		String storedCheck = null;
		try {
			rs = RecordStore.openRecordStore(ACCOUNT_CHECK_STORE, false);
			storedCheck = new String(rs.getRecord(1));
		} catch (Exception e) {
		} finally {
			closeStore(rs);
		}
		if (storedCheck != null) {
			if (SettingsStore.config.getString((short) 1) == null || !SettingsStore.config.getString((short) 1).equals(storedCheck))
				return false;	
		}
		return true;
	}
	
	public static void saveAccount(SettingsPacket account) {
		RecordStore rs = null;
		deleteStore(ACCOUNT_STORE);
		// Both stores are cleared first. A failure writing the account does not stop the check
		// write, which stores config key 1 for isConfigValid.
		deleteStore(ACCOUNT_CHECK_STORE);
		try {
			byte[] data = account.toBytes();
			rs = RecordStore.openRecordStore(ACCOUNT_STORE, true);
			rs.addRecord(data, 0, data.length);
		} catch (Exception e) {
		} finally {
			closeStore(rs);
		}
		try {
			rs = RecordStore.openRecordStore(ACCOUNT_CHECK_STORE, true);
			byte[] data = SettingsStore.config.getString((short) 1).getBytes();
			rs.addRecord(data, 0, data.length);
		} catch (Exception e) {
		} finally {
			closeStore(rs);
		}
	}
	
	/**
	 * Index 1 gives the listVersion text and index 2 gives the date text written by saveListVersion.
	 */
	public static final String readListVersion(int index) {
		String text = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(LIST_VERSION_STORE, true);
			if (rs.getNumRecords() == 0) return null;
			// An index with no record raises an exception that is caught, and the method returns
			// null.
			text = new String(rs.getRecord(index));
		} catch (Exception e) {
		} finally {
			closeStore(rs);
		}
		return text;
	}
}

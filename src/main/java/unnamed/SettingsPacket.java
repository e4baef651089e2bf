/*
 * Holds PropertyValues keyed by id, plus a packet id and sequence number. It converts to and from
 * the binary layout described below. Values read back are always raw type-1 bytes, so the typed
 * getters decode them on each call. The write order follows Hashtable enumeration, which is not
 * fixed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Layout: marker byte 2, short id, short sequence, int payload length, then for each value a short
 * id, an int length and the data.
 */
public final class SettingsPacket {

	public short id;
	public short sequence;

	/**
	 * Keyed by Short id; putting a second value with the same id replaces the first.
	 */
	private Hashtable values = new Hashtable();
	public PageManager requestingPage;

	public SettingsPacket() {
	}

	public SettingsPacket(short id) {
		this.id = id;
	}

	public final PropertyValue getValue(short valueId) {
		// Returns null when no value has this id.
		return (PropertyValue) values.get(new Short(valueId));
	}

	public final void putValue(PropertyValue value) {
		values.put(new Short(value.getId()), value);
	}

	public final Byte getByte(short valueId) {
		PropertyValue v = getValue(valueId);
		if (v == null) return null;
		return v.getByte();
	}

	public final Short getShortValue(short valueId) {
		PropertyValue v = getValue(valueId);
		if (v == null) return null;
		return v.getShort();
	}

	public final Integer getInt(short valueId) {
		PropertyValue v = getValue(valueId);
		if (v == null) return null;
		return v.getInt();
	}

	public final Long getLong(short valueId) {
		PropertyValue v = getValue(valueId);
		if (v == null) return null;
		return v.getLong();
	}

	public final String getString(short valueId) {
		PropertyValue v = getValue(valueId);
		if (v == null) return null;
		return v.getString();
	}

	public final byte[] getBytes(short valueId) {
		PropertyValue v = getValue(valueId);
		if (v == null) return null;
		// Returns the serialized bytes; an int value gives 4 big-endian bytes.
		return v.toBytes();
	}

	public final String[] getStringArray(short valueId) {
		PropertyValue v = getValue(valueId);
		if (v == null) return null;
		return v.getStringArray();
	}

	public final int count() {
		return values.size();
	}

	private int payloadSize() {
		int payload = 0;
		for (Enumeration e = values.elements(); e.hasMoreElements();) {
			PropertyValue v = (PropertyValue) e.nextElement();
			payload += v.getRecordSize();
		}
		return payload;
	}

	private int totalSize() {
		// The header is 1 marker + 2 id + 2 sequence + 4 length = 9 bytes; one int value makes 9 +
		// 10 = 19.
		return 1 + 2 + 2 + 4 + payloadSize();
	}

	public final void readFrom(InputStream in) {
		try {
			DataInputStream input = new DataInputStream(in);
			// A marker other than 2 raises IOException, which sneakyThrow passes on unchecked.
			byte marker = input.readByte();
			if (marker != 2)
				throw new IOException("Invalid packet id:2");
			
			this.id = input.readShort();
			this.sequence = input.readShort();
			
			// Earlier values are discarded only after the header has been read. A failure partway
			// through the payload leaves the values read so far.
			this.values = new Hashtable();
			int payloadLength = input.readInt();
			
			while (payloadLength > 0) {
				short valueId = input.readShort();
				int valueLength = input.readInt();
				byte valueData[] = new byte[valueLength];
				input.readFully(valueData);
				putValue(new PropertyValue(valueId, valueData));
				// Each record uses 6 header bytes plus its data; a payload of 10 holding one int
				// value gives 10 - (6 + 4) = 0 and ends the loop. A payload length of zero or less
				// reads no values.
				payloadLength -= 6 + valueLength;
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Reads packets back to back until the input is used up. Empty input gives null, not an empty
	 * array. A malformed or cut-off packet makes readFrom throw, and the exception reaches the
	 * caller.
	 */
	public static SettingsPacket[] parseAll(byte data[]) {
		
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		Vector collected = new Vector();

		while (in.available() > 0) {
			SettingsPacket packet = new SettingsPacket();
			packet.readFrom(in);
			collected.addElement(packet);
		}
		int count = collected.size();
		if (count == 0)
			return null;
		SettingsPacket result[] = new SettingsPacket[count];
		collected.copyInto(result);
		return result;
	}

	public final byte[] toBytes() {
		try {
			ByteArrayOutputStream outBuf = new ByteArrayOutputStream(totalSize());
			DataOutputStream out = new DataOutputStream(outBuf);
			byte marker = 2;
			out.write(marker);
			out.writeShort(this.id);
			out.writeShort(this.sequence);
			// The length written is the sum of getRecordSize, which equals the bytes that follow
			// only when each value's toBytes length equals its getSize.
			out.writeInt(payloadSize());
			for (Enumeration e = values.elements(); e.hasMoreElements();) {
				PropertyValue value = (PropertyValue) e.nextElement();
				out.writeShort(value.getId());
				out.writeInt(value.getSize());
				byte valueData[] = value.toBytes();
				out.write(valueData, 0, valueData.length);
			}
			return outBuf.toByteArray();
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and removed by erasure, so the original throwable leaves
		// unchanged. The RuntimeException return type only lets callers write throw
		// sneakyThrow(...).
		throw (T) thrown;
	}
	
}

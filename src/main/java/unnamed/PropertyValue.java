/*
 * Holds one id-tagged value as a boxed number (type 2 byte, 3 int, 4 short, 5 long), a string
 * array (type 8) or raw bytes (type 1). Each getter returns the stored object when the type
 * matches, decodes raw bytes big-endian when the type is 1, and otherwise returns null. toBytes
 * gives the serialized data, getSize its length, and getRecordSize that length plus a 6-byte
 * header.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class PropertyValue {
	public PropertyValue(short id, byte b) {
		this.id = id;
		type = 2;
		size = 1;
		value = new Byte(b);
	}

	public PropertyValue(short id, int i) {
		this.id = id;
		type = 3;
		size = 4;
		value = new Integer(i);
	}

	public PropertyValue(short id, short s) {
		this.id = id;
		type = 4;
		size = 2;
		value = new Short(s);
	}

	public PropertyValue(short id, long l) {
		this.id = id;
		type = 5;
		size = 8;
		value = new Long(l);
	}

	public PropertyValue(short id, String v[]) {
		this.id = id;
		setStrings(v);
	}

	/**
	 * Text is kept as raw type-1 bytes in UTF-8, or in the platform default encoding if UTF-8 is
	 * unsupported.
	 */
	public PropertyValue(short id, String v) {
		this.id = id;
		try {
			setBytes(v.getBytes("UTF-8"));
		} catch (Exception e) {
			setBytes(v.getBytes());
		}
	}

	public PropertyValue(short id, byte v[]) {
		this.id = id;
		setBytes(v);
	}

	public final short getId() {
		return id;
	}

	public final int getSize() {
		return size;
	}

	/**
	 * Adds 2 bytes for the short id and 4 for the int length; an int value gives 4 + 6 = 10.
	 */
	public final int getRecordSize() {
		return size + 6;
	}

	public final Byte getByte() {
		if (type == 2) return (Byte) value;
		
		if (type == 1) {
			// Raw bytes give their first byte; an empty array makes v[0] throw.
			byte v[] = (byte[]) value;
			return new Byte(v[0]);
		}
		
		return null;
	}

	public final Integer getInt() {
		if (type == 3) return (Integer) value;
		if (type == 1) {
			try {
				// Reads the first four bytes big-endian, so {0,0,1,0} gives 256; fewer than four
				// bytes raise EOFException, which is an IOException, and give null. Extra bytes
				// are ignored.
				DataInputStream input = new DataInputStream(
						new ByteArrayInputStream((byte[]) value));
				return new Integer(input.readInt());
			} catch (IOException e) {
				return null;
			}
		}
		
		return null;
	}

	public final Long getLong() {
		if (type == 5) return (Long) value;
		if (type == 1) {
			try {
				// Needs at least eight bytes, read big-endian; a shorter array gives null.
				DataInputStream input = new DataInputStream(
						new ByteArrayInputStream((byte[]) value));
				return new Long(input.readLong());
			} catch (IOException e) {
				return null;
			}
		}
		
		return null;
	}

	public final Short getShort() {
		if (type == 4) return (Short) value;
		
		if (type == 1) {
			try {
				// Needs at least two bytes; {1,0} gives 256.
				DataInputStream input = new DataInputStream(
						new ByteArrayInputStream((byte[]) value));
				return new Short(input.readShort());
			} catch (IOException e) {
				return null;
			}
		}
		
		return null;
	}

	public final String getString() {
		if (type == 7) return (String) value;
		
		if (type == 1) {
			try {
				return new String((byte[]) value, "UTF-8");
			} catch (Exception utf) {
				return new String((byte[]) value);
			}
		}
		
		return null;
	}

	public final byte[] toBytes() {
		
		// size is only the starting capacity; the buffer grows if more is written.
		ByteArrayOutputStream buf = new ByteArrayOutputStream(size);
		DataOutputStream out = new DataOutputStream(buf);
		
		try {
			String[] strings;
			byte data[];
			switch (type) {
			
			case 1:
				byte raw[] = (byte[]) value;
				out.write(raw, 0, raw.length);
				break;
			case 2:
				out.writeByte(getByte().byteValue());
				break;
			case 3:
				out.writeInt(getInt().intValue());
				break;
			case 4:
				out.writeShort(getShort().shortValue());
				break;
			case 5:
				out.writeLong(getLong().longValue());
				break;
			case 7:
				data = getString().getBytes("UTF-8");
				out.write(data, 0, data.length);
				break;
			case 8:
				// Joins the strings with single zero bytes and no trailing zero, so {"ab","c"}
				// gives a, b, 0, c, which is 4 bytes and matches the size from setStrings.
				strings = getStringArray();
				for (int i = 0; i < strings.length; i++) {
					try {
						data = strings[i].getBytes("UTF-8");
						out.write(data, 0, data.length);
						if (i < strings.length - 1) out.writeByte(0);
					}
					catch (Exception e) { return null; }
				}
				break;	
			}
		} catch (IOException ioe) {return null;}
		
		return buf.toByteArray();
	}

	public final String[] getStringArray() {
		if (type == 8) return (String[]) value;
		
		if (type == 1) {
			try {
				Vector collector = new Vector();
				byte bytes[] = (byte[]) value;
				int length = 0;
				// Strings are separated by single zero bytes
				for (int offset = 0; offset < bytes.length; offset = offset + length + 1) {
					length = 0;
					if (bytes[offset] != 0) {
						for (length = 0; length <= bytes.length; length += 1) {
							if ((offset + length) < bytes.length) {
								if (bytes[offset + length] == 0) {
									collector.addElement(new String(bytes,
											offset, length, "UTF-8"));
									break;
								}
							} else if ((offset + length) == bytes.length) {
								collector.addElement(new String(bytes, offset,
										length, "UTF-8"));
								break;
							}
						}
					}
				}
				String result[] = new String[collector.size()];
				collector.copyInto(result);
				return result;
				
			} catch (IOException e) {
				return null;
			}
		}
		
		return null;
	}

	private void setStrings(String[] strings) {
		type = 8;
		size = 0;
		for (int i = 0; i < strings.length; i++) {
			try {
				size += strings[i].getBytes("UTF-8").length;
			} catch (Exception e) {
				size += strings[i].getBytes().length;
			}
			// Counts one separator between each pair of strings, so {"ab","c"} gives size 2 + 1 +
			// 1 = 4.
			if (i < (strings.length - 1)) size += 1;
		}
		
		value = strings;
	}

	private void setBytes(byte[] bytes) {
		type = 1;
		byte buf[] = new byte[bytes.length];
		// The copy keeps later changes to the caller's array out of this value.
		System.arraycopy(bytes, 0, buf, 0, bytes.length);
		value = buf;
		size = buf.length;
	}

	private short id;
	private byte type;
	private int size;
	private Object value;
}

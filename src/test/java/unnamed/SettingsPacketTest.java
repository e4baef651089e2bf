package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/** The packet format that all traffic and both bundled packs use. */
class SettingsPacketTest {

	@Test
	void valuesWrittenAreReadBack() {
		SettingsPacket packet = new SettingsPacket((short) 202);
		packet.sequence = 3;
		packet.putValue(new PropertyValue((short) 1, 42));
		packet.putValue(new PropertyValue((short) 2, "héllo"));
		packet.putValue(new PropertyValue((short) 3, new byte[] { 9, 8, 7 }));

		SettingsPacket read = new SettingsPacket();
		read.readFrom(new ByteArrayInputStream(packet.toBytes()));

		assertEquals(202, read.id);
		assertEquals(3, read.sequence);
		assertEquals(42, read.getInt((short) 1).intValue());
		assertEquals("héllo", read.getString((short) 2));
		assertArrayEquals(new byte[] { 9, 8, 7 }, read.getBytes((short) 3));
		assertNull(read.getString((short) 4));
	}

	@Test
	void aStringListReadBackKeepsAShortLastString() {
		SettingsPacket packet = new SettingsPacket((short) 202);
		packet.putValue(new PropertyValue((short) 1, new String[] { "ann", "bo" }));
		SettingsPacket read = new SettingsPacket();
		read.readFrom(new ByteArrayInputStream(packet.toBytes()));
		assertArrayEquals(new String[] { "ann", "bo" }, read.getStringArray((short) 1));
	}

	@Test
	void packetsBackToBackAreSplitAndABadMarkerIsRefused() {
		SettingsPacket a = new SettingsPacket((short) 2);
		SettingsPacket b = new SettingsPacket((short) 3);
		b.putValue(new PropertyValue((short) 1, "x"));
		byte[] first = a.toBytes(), second = b.toBytes();
		byte[] both = new byte[first.length + second.length];
		System.arraycopy(first, 0, both, 0, first.length);
		System.arraycopy(second, 0, both, first.length, second.length);

		SettingsPacket[] parsed = SettingsPacket.parseAll(both);
		assertEquals(2, parsed.length);
		assertEquals(3, parsed[1].id);
		assertEquals("x", parsed[1].getString((short) 1));

		both[0] = 1;
		assertThrows(java.io.IOException.class, () -> SettingsPacket.parseAll(both));
	}
}

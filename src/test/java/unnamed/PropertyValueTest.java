package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Values read from a packet are raw bytes, decoded when read. */
class PropertyValueTest {

	@Test
	void rawValuesDecodeAsTheTypesTheyWereWrittenAs() {
		PropertyValue number = new PropertyValue((short) 1, new PropertyValue((short) 1, 513).toBytes());
		PropertyValue text = new PropertyValue((short) 2, new PropertyValue((short) 2, "héllo").toBytes());
		assertEquals(513, number.getInt().intValue());
		assertEquals("héllo", text.getString());
	}
}

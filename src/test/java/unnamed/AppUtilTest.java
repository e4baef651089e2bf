package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/** AppUtil's drawing helpers that need no MIDlet. */
class AppUtilTest {

	@Test
	void aOneRowGradientIsTheStartColour() {
		// A single row has no steps between colours, so only the start colour is returned.
		assertArrayEquals(new int[] { 0x112233 }, AppUtil.interpolateColors(0x112233, 0x445566, 1));
	}
}

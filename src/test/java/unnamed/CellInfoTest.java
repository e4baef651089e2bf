package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The cell information that login and page requests send, from a handset that only exposes its IMSI. */
class CellInfoTest {

	@BeforeEach
	void imsiOnly() {
		// The first three digits are the country code (310) and the next two the network code
		// (26).
		System.setProperty("IMSI", "310260123456789");
	}

	@AfterEach
	void clear() {
		// Cleared after each test, so the property does not carry over to other tests in the JVM.
		System.clearProperty("IMSI");
	}

	@Test
	void theCountryCodeIsTheImsisFirstThreeDigits() {
		assertEquals("310", MainCanvas.getCountryCode());
	}

	@Test
	void theNetworkCodeIsTheTwoDigitsAfterTheCountryCode() {
		assertEquals("26", MainCanvas.getNetworkCode());
	}
}

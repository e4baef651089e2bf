package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The popup menu (ListMenu3) as the menu builders fill it. Only the row metrics are set; the screen
 * width stays 0, so rows are not measured (no fonts without a device).
 */
class ListMenu3Test {

	/**
	 * The metrics are static on MainCanvas, so they are set once here for every test in this
	 * class.
	 */
	@BeforeAll
	static void metrics() {
		MainCanvas.itemHeight = 14;
		MainCanvas.bodyHeight = 200;
	}

	@Test
	void aMenuResetWhileEmptyStartsAtItsFirstRowOnceFilled() {
		ListMenu3 menu = new ListMenu3(1, null);
		menu.reset();
		menu.addEntry(-1, "a", (byte) 1, null, 1, false, null);
		menu.addEntry(-1, "b", (byte) 1, null, 2, false, null);
		menu.reset();
		// Next and then previous come back to row 0 only if the second reset put the selection on
		// the first row.
		menu.selectNext();
		menu.selectPrevious();
		assertEquals(0, menu.selected);
	}

	@Test
	void aRowWithFlagKeepsItsIconAndRightLabel() {
		ListMenu3 menu = new ListMenu3(1, null);
		// The last argument is the flag; the icon 3 and right label "R" must still be readable
		// with it set.
		menu.addEntryWithFlag(3, "a", (byte) 1, "R", 1, false, null, true);
		ChatMessage row = (ChatMessage) menu.items.elementAt(0);
		assertEquals(3, row.iconIndex);
		assertEquals("R", menu.getRightLabel(0));
	}

	@Test
	void aReplacedRowKeepsItsKindAndHint() {
		ListMenu3 menu = new ListMenu3(1, null);
		menu.addEntry(-1, "a", (byte) 1, null, 1, false, null);
		// The row is replaced with kind 2 and hint "#"; both must show on the replaced row.
		menu.replaceEntry(0, -1, "b", (byte) 2, null, 1, "#", false);
		assertEquals(true, menu.isSpecial(0));
		assertEquals("#", ((ChatMessage) menu.items.elementAt(0)).hint);
	}
}

package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The room list (ListMenu) as the room packets fill it, without the canvas (no skin: colour 0). */
class ListMenuTest {

	@Test
	void removingARowSoThatOneIsLeftKeepsTheWindowOnIt() {
		// An empty SettingsPacket is set as the theme, so no skin is loaded and colours come out
		// 0.
		MainCanvas.theme = new SettingsPacket();
		ListMenu list = new ListMenu(null);
		list.addGroup("Favourites", (short) 1, false, false, false);
		list.addGroup("Recent", (short) 2, false, false, false);
		list.removeEntry(list.getItem(1));
		assertEquals(1, list.getCount());
		assertEquals("Favourites", list.getItem(0).text);
	}
}

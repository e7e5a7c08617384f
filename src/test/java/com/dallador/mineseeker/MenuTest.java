/*
 * Checks the English main menu, both ways to exit, the bounds on a custom mine count, and the
 * Help/About pages reached from the menu.
 */
package com.dallador.mineseeker;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** Jobs 2, 4 and 11: the main menu and its Exit, the custom mine count, and Help/About. */
public class MenuTest {
	@Before
	public void start() throws Exception {
		// Phone.midlet is static and shared across tests, so the full first start with its
		// language choice runs only when no MIDlet has been started yet. Otherwise the game is
		// restarted, which also undoes an Exit done by an earlier test.
		if (Phone.midlet == null)
			Phone.startIn("English [EN]");
		else
			Phone.restart();
	}

	@Test
	public void mainMenuRowsAndBothExits() throws Exception {
		List menu = (List) Phone.current();
		assertSame(Phone.midlet.mainMenu, menu);
		String[] rows = {"New Game", "High Scores", "Settings", "Help/About", "Exit"};
		assertEquals(rows.length, menu.size());
		for (int i = 0; i < rows.length; i++)
			assertEquals(rows[i], menu.getString(i));
		Phone.choose("Exit");
		assertFalse(Phone.running());
		Phone.restart();
		// Exit is offered twice: as the last list row chosen above and as a soft-key command on
		// the same menu.
		Phone.press("Exit");
		assertFalse(Phone.running());
	}

	@Test
	public void customCountTakesOneTo255Mines() throws Exception {
		Phone.choose("New Game");
		Phone.choose("Custom...");
		TextBox box = (TextBox) Phone.current();
		// An empty box, 0 and 256 each bring the same error alert, after which the box returns;
		// 255 is then the largest count accepted.
		for (String wrong : new String[] {"", "0", "256"}) {
			box.setString(wrong);
			Phone.press("Select");
			Alert error = (Alert) Phone.current();
			assertEquals(wrong, "Only 1-255 mines!", error.getString());
			assertSame(box, Phone.waitFor(box, 3000));
		}
		box.setString("255");
		Phone.press("Select");
		GameDisplay game = Phone.midlet.gameCanvas;
		assertSame(game, Phone.current());
		assertEquals(255, game.startingMines);
		assertEquals(255, game.counts[0]);
	}

	@Test
	public void helpListsThePagesOfTheHelpFileThenAbout() throws Exception {
		Phone.choose("Help/About");
		List help = (List) Phone.current();
		String[] rows = {"The game", "Keys", "Scores", "About this game", "Back"};
		assertEquals(rows.length, help.size());
		for (int i = 0; i < rows.length; i++)
			assertEquals(rows[i], help.getString(i));
		Phone.choose("Keys");
		Form keys = (Form) Phone.current();
		assertEquals("Keys", keys.getTitle());
		assertEquals("2, 4, 6, 8 or the arrows: move the cursor.", ((StringItem) keys.get(0)).getText());
		Phone.press("Back");
		assertSame(help, Phone.current());
		Phone.choose("About this game");
		Form about = (Form) Phone.current();
		assertTrue(about.get(2) instanceof ImageItem);
		Phone.press("Back");
		// Back on a help page returns to the help list, and the list's own Back row then returns
		// to the main menu.
		Phone.choose("Back");
		assertSame(Phone.midlet.mainMenu, Phone.current());
	}
}

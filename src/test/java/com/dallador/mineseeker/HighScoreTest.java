/*
 * Drives won games through the entry form that follows them and through the High Scores screen,
 * then checks the stored table by reading it back with a new GameSettings. Each test wins a game
 * with won, which also pins the clock so the score is known. It seeds the Easy table with table or
 * keeps the defaults, and presses key -6 to leave the won board. The entry form appears only for a
 * game good enough to place; in the three shown cases where it does not, that key leads straight
 * to the pause menu.
 */
package com.dallador.mineseeker;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 8 and 9: a won game's entry in the high scores, and the High Scores screen. */
public class HighScoreTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.startIn("English [EN]");
	}

	/** Wins a game of this level that lasts this many seconds, and returns its score. */
	private static int won(String level, int seconds) throws Exception {
		GameDisplay game = Phone.play(level);
		Phone.win();
		assertTrue(game.won);
		// Overwrites the clock after the win so the score does not depend on how long the reveals
		// took. The returned value matches the total the entry form reports: 4 s on Easy with the
		// counter at 15 gives 4 * 10 - 15 = 25.
		game.counts[2] = seconds;
		return seconds * 10 - game.counts[0];
	}

	/** Stores a table for the Easy category around a score. */
	private static void table(int score, int... offsets) {
		GameSettings settings = Phone.midlet.settings;
		for (int i = 0; i < 5; i++) {
			settings.highScoreNames[0][i] = "P" + i;
			settings.highScoreValues[0][i] = score + offsets[i];
		}
		// Writes the seeded rows out so that a GameSettings built later reads them back.
		settings.saveSettings(4);
	}

	private static String text(Form form, int item) {
		return ((StringItem) form.get(item)).getText();
	}

	@Test
	public void entryStoresTheScoreAheadOfATieAndShiftsTheLowerRows() throws Exception {
		int score = won("Easy", 4);
		// Around a score of 25 the table holds 15, 25, 35, 45, 55, and lower ranks higher. The new
		// 25 is therefore 2nd, goes ahead of the existing 25 and pushes 55 off the end.
		table(score, -10, 0, 10, 20, 30);
		Phone.key(-6);
		Form entry = (Form) Phone.current();
		assertEquals("A new High Score!", text(entry, 0));
		assertEquals("Score: 40. Additional bonus: 15. Total score: 25. Place: 2nd.", text(entry, 1));
		TextField name = (TextField) entry.get(3);
		assertEquals("<>", name.getString());
		name.setString("Ann L\u00e9e");
		((ButtonItem) entry.get(2)).pointerPressed(1, 1);
		assertSame(Phone.midlet.gameCanvas.pauseMenu, Phone.current());

		GameSettings stored = new GameSettings();
		assertArrayEquals(new String[] {"P0", "Ann L\u00e9e", "P1", "P2", "P3"}, stored.highScoreNames[0]);
		assertArrayEquals(new int[] {score - 10, score, score, score + 10, score + 20}, stored.highScoreValues[0]);
		assertEquals("Ann L\u00e9e", stored.playerName);

		Phone.choose("Main Menu");
		Phone.choose("High Scores");
		Form scores = (Form) Phone.current();
		assertEquals("Easy Category:", ((StringItem) scores.get(0)).getLabel());
		assertEquals("  2. Ann L\u00e9e", ((StringItem) scores.get(4)).getLabel());
		assertEquals("(" + score + " p)", text(scores, 4));
		assertEquals("Normal Category:", ((StringItem) scores.get(12)).getLabel());
		assertEquals("  1. <>", ((StringItem) scores.get(14)).getLabel());
		assertEquals("(99999 p)", text(scores, 14));
		Phone.press("Back");
		assertSame(Phone.midlet.mainMenu, Phone.current());
	}

	@Test
	public void cancelLeavesTheTableAsItWas() throws Exception {
		// A Hard win of 30 s scores 300 - 45 = 255, which ranks 1st against the default 99999
		// rows; after Cancel the top Hard row still reads 99999.
		int score = won("Hard", 30);
		Phone.key(-6);
		Form entry = (Form) Phone.current();
		assertTrue(text(entry, 1).endsWith("Total score: " + score + ". Place: 1st."));
		Phone.press("Cancel");
		assertSame(Phone.midlet.gameCanvas.pauseMenu, Phone.current());
		assertEquals(99999, new GameSettings().highScoreValues[2][0]);
	}

	@Test
	public void shortCustomOrWorseGamesDoNotReachTheEntryForm() throws Exception {
		GameDisplay game = Phone.midlet.gameCanvas;
		won("Normal", 1);
		Phone.key(-6);
		assertSame("a game of one second", game.pauseMenu, Phone.current());

		Phone.choose("Restart");
		Phone.choose("Custom...");
		((TextBox) Phone.current()).setString("200");
		Phone.press("Select");
		Phone.win();
		game.counts[2] = 30;
		Phone.key(-6);
		assertSame("200 mines", game.pauseMenu, Phone.current());

		int score = won("Easy", 20);
		// All five rows lie below the score, the last by 1, so the game ranks after the 5th and no
		// entry form is offered.
		table(score, -50, -40, -30, -20, -1);
		Phone.key(-6);
		assertSame("worse than 5th", game.pauseMenu, Phone.current());
	}
}

/*
 * Plays real games through Phone's keys and taps, and checks counters, clock, pause handling and
 * chat against the board array and the revealed array. In the board array 9 is a mine, 0 an empty
 * tile and 1 to 8 a number. In the revealed array the tests read 0 as covered, 1 as opened and 3
 * as marked. One English start serves all tests, and each test opens a fresh game with Phone.play.
 */
package com.dallador.mineseeker;

import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 3, 5, 6, 7 and 13: a game from its level to its end, its menus and its messages. */
public class PlayTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.startIn("English [EN]");
	}

	private static int mines() throws Exception {
		int count = 0;
		for (int[] column : Phone.board())
			for (int tile : column)
				if (tile == 9)
					count++;
		return count;
	}

	@Test
	public void eachLevelLaysItsMinesAndShowsTheBoard() throws Exception {
		String[] levels = {"Easy", "Normal", "Hard"};
		for (int i = 0; i < 3; i++) {
			GameDisplay game = Phone.play(levels[i]);
			assertSame(game, Phone.current());
			assertEquals(15 * (i + 1), mines());
			assertEquals(15 * (i + 1), game.counts[0]);
			// Every level starts with the counter equal to its mine count, 15, 30 or 45, and with
			// the cursor at (7, 7).
			assertEquals(7, game.cursorX);
			assertEquals(7, game.cursorY);
		}
		assertEquals(0x00c0ff, Phone.pixel(1, 1)); // covered tiles on the highlight colour
		// Tiles are 11 pixels apart, so the cursor's tile at (7, 7) starts at x = 77, where its
		// frame is black.
		assertEquals(0, Phone.pixel(7 * 11, 7 * 11 + 5)); // the cursor's frame
		Phone.key(-6);
		Phone.choose("Restart");
		Phone.press("Back");
		assertSame(Phone.midlet.mainMenu, Phone.current());
		Phone.choose("New Game");
		// After backing out of the restart list and reopening New Game, the level list shows
		// Normal selected even though Hard was played last.
		assertEquals("Normal", Phone.midlet.newGameList.getString(Phone.midlet.newGameList.getSelectedIndex()));
	}

	@Test
	public void cursorMovesAndRepeatsWhileHeld() throws Exception {
		GameDisplay game = Phone.play("Easy");
		Phone.key('6');
		// From (7, 7) the key '6' moves one tile right and -2 one tile down, giving (8, 8).
		Phone.key(-2);
		assertEquals(8, game.cursorX);
		assertEquals(8, game.cursorY);
		Phone.access.keyPressed(-3);
		Thread.sleep(450);
		Phone.access.keyReleased(-3);
		Phone.sync();
		int x = game.cursorX;
		// A single press from 8 would stop at 7, so a column below 7 proves that the held key
		// repeated. The later sleep proves that the repeat stopped on release.
		assertTrue("held left repeats: " + x, x < 7);
		Thread.sleep(200);
		assertEquals(x, game.cursorX);
	}

	@Test
	public void emptyTileFloodsItsAreaAndBorderAndGivesBackMarks() throws Exception {
		GameDisplay game = Phone.play("Easy");
		int[][] board = Phone.board();
		int sx = -1, sy = -1;
		for (int y = 0; y < 16 && sx < 0; y++)
			for (int x = 0; x < 16 && sx < 0; x++)
				if (board[x][y] == 0) {
					sx = x;
					sy = y;
				}
		// The area: empty tiles joined also across corners; the border: every tile touching it.
		boolean[][] area = new boolean[16][16], open = new boolean[16][16];
		area[sx][sy] = true;
		// Grows the area to a fixed point: each pass marks every neighbour of an area tile as
		// opened and adds the empty ones to the area, stopping after a pass that adds nothing.
		for (boolean grew = true; grew;) {
			grew = false;
			for (int y = 0; y < 16; y++)
				for (int x = 0; x < 16; x++)
					for (int dy = -1; dy <= 1; dy++)
						for (int dx = -1; dx <= 1; dx++) {
							int nx = x + dx, ny = y + dy;
							if (area[x][y] && nx >= 0 && ny >= 0 && nx < 16 && ny < 16) {
								open[nx][ny] = true;
								if (board[nx][ny] == 0 && !area[nx][ny])
									grew = area[nx][ny] = true;
							}
						}
		}
		int mx = -1, my = -1;
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 16; x++)
				if (open[x][y] && board[x][y] > 0) {
					mx = x;
					my = y;
				}
		// Marks one numbered tile that the flood will reach, which drops the counter from 15 to
		// 14.
		Phone.moveTo(mx, my);
		Phone.key('*');
		assertEquals(14, game.counts[0]);
		Phone.reveal(sx, sy);
		// The marked tile is opened like the rest, so it reads 1 rather than 3, and its mark goes
		// back to the counter, 14 to 15.
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 16; x++)
				assertEquals(x + "," + y, open[x][y] ? 1 : 0, Phone.revealed()[x][y]);
		assertEquals(15, game.counts[0]);
		assertEquals(0xffff00, Phone.pixel(sx * 11 + 1, sy * 11 + 1)); // opened tiles are drawn
	}

	@Test
	public void marksFollowTheMineCounter() throws Exception {
		GameDisplay game = Phone.play("Custom...");
		((TextBox) Phone.current()).setString("1");
		Phone.press("Select");
		// With one mine the counter starts at 1, and the first mark at (7, 7) takes it to 0.
		Phone.key('*');
		assertEquals(3, Phone.revealed()[7][7]);
		assertEquals(0, game.counts[0]);
		Phone.key('6');
		Phone.key('*');
		assertEquals("no mine left to mark", 0, Phone.revealed()[8][7]);
		Phone.key('4');
		Phone.key('*');
		// A second '*' on the marked tile clears the mark and returns it to the counter.
		assertEquals(0, Phone.revealed()[7][7]);
		assertEquals(1, game.counts[0]);
	}

	@Test
	public void uncoveringEveryOtherTileWins() throws Exception {
		GameDisplay game = null;
		int[][] board = null;
		// The last tile: a number that no empty tile touches, so no flood opens it before.
		int lx = -1, ly = -1;
		while (lx < 0) {
			game = Phone.play("Hard");
			board = Phone.board();
			for (int x = 15; x >= 0; x--)
				for (int y = 0; y < 16; y++) {
					boolean touchesEmpty = false;
					for (int n = 0; n < 9; n++) {
						// n walks the 3x3 block around (x, y): n = 0 gives offset (-1, -1), n = 4
						// the tile itself and n = 8 gives (1, 1).
						int nx = x + n % 3 - 1, ny = y + n / 3 - 1;
						touchesEmpty |= nx >= 0 && ny >= 0 && nx < 16 && ny < 16 && board[nx][ny] == 0;
					}
					if (board[x][y] > 0 && board[x][y] < 9 && !touchesEmpty) {
						lx = x;
						ly = y;
					}
				}
		}
		// Opens every safe tile except the chosen one, so the win can come only from the last
		// reveal.
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 16; x++)
				if (board[x][y] != 9 && Phone.revealed()[x][y] == 0 && (x != lx || y != ly))
					Phone.reveal(x, y);
		assertFalse(game.won);
		Phone.said();
		Phone.reveal(lx, ly);
		assertTrue(game.won);
		assertEquals("You win!", game.popupText);
		assertEquals("Game: You win!", Phone.said());
		int clock = game.counts[2];
		// More than a second passes, enough for the clock to have ticked if it were still running.
		Thread.sleep(1200);
		assertEquals("the clock stops", clock, game.counts[2]);
	}

	@Test
	public void revealingAMineLosesAndShowsEveryMineAndWrongMark() throws Exception {
		GameDisplay game = Phone.play("Easy");
		int[][] board = Phone.board();
		int mx = 0, my = 0, wx = 0, wy = 0;
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 16; x++)
				if (board[x][y] == 9) {
					mx = x;
					my = y;
				} else if (board[x][y] > 0) {
					wx = x;
					wy = y;
				}
		Phone.moveTo(wx, wy);
		Phone.key('*');
		Phone.said();
		Phone.reveal(mx, my);
		assertEquals("You loose!", game.popupText);
		assertEquals("Game: You loose!", Phone.said());
		// After the loss the wrong mark reads 2 and every mine reads 4.
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 16; x++)
				if (x == wx && y == wy)
					assertEquals(2, Phone.revealed()[x][y]);
				else if (board[x][y] == 9)
					assertEquals(4, Phone.revealed()[x][y]);
		assertFalse(game.won);
		Phone.key(-6);
		assertSame(game.pauseMenu, Phone.current());
		assertEquals("Restart", game.pauseMenu.getString(game.pauseMenu.getSelectedIndex()));
	}

	@Test
	public void touchRevealsMarksAndOpensTheMenu() throws Exception {
		GameDisplay game = Phone.play("Easy");
		assertTrue(Phone.midlet.settings.touchEnabled);
		int[][] board = Phone.board();
		int tx = 0, ty = 0, mx = 0, my = 0;
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 16; x++)
				if (board[x][y] > 0 && board[x][y] < 9) {
					mx = tx;
					my = ty;
					tx = x;
					ty = y;
				}
		Phone.access.keyPressed(-5);
		// Taps land mid-tile at 11 * column + 5; holding key -5 during the tap turns the reveal
		// into a mark.
		Phone.tap(mx * 11 + 5, my * 11 + 5);
		assertEquals("tap with select held marks", 3, Phone.revealed()[mx][my]);
		Phone.access.keyReleased(-5);
		Phone.tap(tx * 11 + 5, ty * 11 + 5);
		assertEquals("a tap reveals", 1, Phone.revealed()[tx][ty]);
		assertEquals(tx, game.cursorX);
		assertEquals(ty, game.cursorY);
		Phone.key(-7);
		// Key -7 has scrolled the message area over the board's top corner, so a tap at (5, 5)
		// lands on messages; the second -7 scrolls back.
		Phone.tap(5, 5);
		assertEquals("a tap on the messages uncovers nothing", 0, Phone.revealed()[0][0]);
		Phone.key(-7);
		Phone.tap(game.layout[3] + 2, game.layout[0] + 2);
		assertSame(game.pauseMenu, Phone.current());
	}

	@Test
	public void pauseMenuStopsTheClockAndResumes() throws Exception {
		GameDisplay game = Phone.play("Easy");
		Thread.sleep(1500);
		assertTrue(game.counts[2] >= 1);
		Phone.key(-6);
		assertSame(game.pauseMenu, Phone.current());
		int clock = game.counts[2];
		Thread.sleep(1500);
		// The clock stays frozen while the pause menu shows, and runs again after Continue.
		assertEquals(clock, game.counts[2]);
		Phone.choose("Continue");
		assertSame(game, Phone.current());
		Thread.sleep(1500);
		assertTrue(game.counts[2] > clock);
		Phone.key(-6);
		Phone.press("Back");
		assertSame(game, Phone.current());
		assertTrue(game.active);
		Phone.key(-6);
		Phone.choose("Main Menu");
		assertSame(Phone.midlet.mainMenu, Phone.current());
		// Calling startApp after leaving for the main menu must not restart the clock of the game
		// left behind.
		Phone.midlet.startApp();
		clock = game.counts[2];
		Thread.sleep(1500);
		assertEquals("the stopped game's clock stays", clock, game.counts[2]);
	}

	@Test
	public void phonePauseStopsTheClockAndResumeKeepsTheScreen() throws Exception {
		GameDisplay game = Phone.play("Easy");
		// Pauses through the host's MIDlet access rather than the game's menu; the host's startApp
		// then resumes the clock on the same canvas.
		MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
		int clock = game.counts[2];
		Thread.sleep(1500);
		assertEquals(clock, game.counts[2]);
		MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
		assertSame(game, Phone.current());
		Thread.sleep(1500);
		assertTrue(game.counts[2] > clock);
	}

	private static String ask(String text) throws Exception {
		Phone.key('#');
		((TextBox) Phone.current()).setString(text);
		Phone.press("Select");
		assertSame(Phone.midlet.gameCanvas, Phone.current());
		return Phone.said();
	}

	@Test
	public void chatBoxAnswersInTheMessageArea() throws Exception {
		GameDisplay game = Phone.play("Easy");
		int board = Phone.pixel(1, 1);
		Phone.key(-7);
		assertFalse("messages scrolled into view", board == Phone.pixel(1, 1));
		// A phone that delivers the key on another thread than the one that paints.
		Thread scroll = new Thread() {
			public void run() {
				game.keyPressed(-7);
			}
		};
		scroll.start();
		// Waits at most 5 s; a thread still alive after that means the scroll started from another
		// thread did not finish.
		scroll.join(5000);
		assertFalse("the scroll back ends", scroll.isAlive());
		assertEquals(board, Phone.pixel(1, 1));
		Phone.said();
		assertTrue(ask("/mem").matches("Game: Memory: Total - \\d+ Free - \\d+"));
		assertEquals("Quick help Game: Type something like... Game: /me rocks. "
				+ "Game: ...and your opponent will get a message like... Game: <> rocks.", ask("/me"));
		assertEquals("Game: Your other self hello", ask("/ME hello"));
		assertEquals("Game: Commands: /mem /quit /me /? /help", ask("/?"));
		assertEquals("Game: Commands: /mem /quit /me /? /help", ask("/help"));
		Phone.moveTo(3, 4);
		Phone.key('*');
		// /mask reports the revealed value under the cursor: 3 for the mark just placed at (3, 4).
		assertEquals("Game: Mask of (3, 4) is 3.", ask("/mask"));
		assertTrue(ask("/threads").matches("Game: Threads running: \\d+"));
		assertEquals("Game: Garbage Collector called.", ask("/gc"));
		// An unknown command gets one of several replies, so only the set of possible replies is
		// checked.
		assertTrue(ask("/what").matches("Game: (What\\?|Excuse me\\?|I don't get it\\.|Qu\u00e9\\? No entiendo\\.)"));
		assertEquals("Game: Are you thinking aloud? Game: Or are you trying to tell me something?", ask("hello"));
		Phone.key('#');
		((TextBox) Phone.current()).setString("/quit");
		Phone.press("Select");
		assertFalse(Phone.running());
		// /quit has ended the MIDlet, so it is started again for any test that follows.
		Phone.restart();
	}
}

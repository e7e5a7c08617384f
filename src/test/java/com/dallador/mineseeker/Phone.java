package com.dallador.mineseeker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game the way the phone does: MicroEmulator, headless, creates and starts the MIDlet,
 * and every key, tap and command goes through the host's display.
 */
final class Phone {
	static MineSeeker midlet;
	static DisplayAccess access;

	/** First start of the MIDlet, with nothing stored. */
	static MineSeeker start() {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", MineSeeker.class.getName()});
		return started();
	}

	/** Starts the MIDlet again from the host's launcher, as after an exit. */
	static MineSeeker restart() throws Exception {
		// The phone runs each start in a new VM; here the class stays loaded, so its one-instance
		// lock is released as a new VM would have it.
		Field instance = GameDisplay.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return started();
	}

	/** First start, the language chosen in the list, then the start that follows it. */
	static MineSeeker startIn(String language) throws Exception {
		start();
		choose(language);
		return restart();
	}

	private static MineSeeker started() {
		midlet = (MineSeeker) MIDletBridge.getCurrentMIDlet();
		access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		sync();
		return midlet;
	}

	static boolean running() {
		return MIDletBridge.getCurrentMIDlet() == midlet;
	}

	/** Waits until the host has handled every event queued so far, and what they queued. */
	static void sync() {
		for (int i = 0; i < 2 && running(); i++) {
			final CountDownLatch done = new CountDownLatch(1);
			access.getDisplay().callSerially(new Runnable() {
				public void run() {
					done.countDown();
				}
			});
			try {
				done.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static Displayable current() {
		sync();
		return access.getCurrent();
	}

	/** Polls for a screen that the host shows later, such as the one after an alert. */
	static Displayable waitFor(Displayable screen, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; current() != screen && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		return current();
	}

	static void command(Command c, Displayable screen) {
		access.commandAction(c, screen);
		sync();
	}

	static void select(List list, int row) {
		list.setSelectedIndex(row, true);
		command(midlet.selectCommand, list);
	}

	static void key(int code) {
		access.keyPressed(code);
		access.keyReleased(code);
		sync();
	}

	static void tap(int x, int y) {
		access.pointerPressed(x, y);
		access.pointerReleased(x, y);
		sync();
	}

	/** Presses the soft key that shows this label on the current screen. */
	static void press(String label) throws Exception {
		Displayable screen = current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector) commands.invoke(screen))
			if (((Command) c).getLabel().equals(label)) {
				command((Command) c, screen);
				return;
			}
		throw new AssertionError("No " + label + " on " + screen.getTitle());
	}

	/** Selects the row with this text in the current list. */
	static void choose(String row) {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(row)) {
				select(list, i);
				return;
			}
		throw new AssertionError("No " + row + " in " + list.getTitle());
	}

	/** Starts a game of this level from the main menu or from a running game. */
	static GameDisplay play(String level) throws Exception {
		GameDisplay game = midlet.gameCanvas;
		if (current() == game)
			key(-6);
		if (current() != game.pauseMenu && current() != midlet.mainMenu && current() != midlet.newGameList)
			press("Cancel");
		if (current() != midlet.newGameList)
			choose(current() == game.pauseMenu ? "Restart" : "New Game");
		choose(level);
		return game;
	}

	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static int[][] board() throws Exception {
		return (int[][]) field(midlet.gameCanvas, "board");
	}

	static int[][] revealed() throws Exception {
		return (int[][]) field(midlet.gameCanvas, "revealed");
	}

	/** Moves the cursor there with the arrow keys. */
	static void moveTo(int x, int y) {
		GameDisplay game = midlet.gameCanvas;
		while (game.cursorX != x)
			key(game.cursorX < x ? -4 : -3);
		while (game.cursorY != y)
			key(game.cursorY < y ? -2 : -1);
	}

	static void reveal(int x, int y) {
		moveTo(x, y);
		key('5');
	}

	/** Uncovers every tile that holds no mine. */
	static void win() throws Exception {
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 16; x++)
				if (board()[x][y] != 9 && revealed()[x][y] == 0)
					reveal(x, y);
	}

	/** The screen as the player sees it: the current canvas painted into an image. */
	static int pixel(int x, int y) {
		GameDisplay game = midlet.gameCanvas;
		Image shot = Image.createImage(game.getWidth(), game.getHeight());
		game.paint(shot.getGraphics());
		int[] rgb = new int[1];
		shot.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** The text written into the message area since the last call, its lines joined. */
	static String said() {
		GameDisplay game = midlet.gameCanvas;
		if (!(game.bufferGraphics instanceof Reader))
			game.bufferGraphics = new Reader(game.bufferGraphics);
		Vector lines = ((Reader) game.bufferGraphics).lines;
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.size(); i++)
			text.append(' ').append(lines.elementAt(i));
		lines.removeAllElements();
		return text.toString().replaceAll("\\s+", " ").trim();
	}

	/** Draws on the game's own graphics and keeps each line of text drawn there. */
	static final class Reader extends Graphics {
		final Graphics screen;
		final Vector lines = new Vector();

		Reader(Graphics screen) {
			this.screen = screen;
		}

		public void drawString(String text, int x, int y, int anchor) {
			lines.addElement(text);
			screen.drawString(text, x, y, anchor);
		}

		public void drawImage(Image image, int x, int y, int anchor) {
			screen.drawImage(image, x, y, anchor);
		}

		public void fillRect(int x, int y, int width, int height) {
			screen.fillRect(x, y, width, height);
		}

		public void setColor(int rgb) {
			screen.setColor(rgb);
		}

		public void setColor(int red, int green, int blue) {
			screen.setColor(red, green, blue);
		}

		public int getRedComponent() {
			return screen.getRedComponent();
		}

		public int getGreenComponent() {
			return screen.getGreenComponent();
		}

		public int getBlueComponent() {
			return screen.getBlueComponent();
		}

		public Font getFont() {
			return screen.getFont();
		}
	}
}

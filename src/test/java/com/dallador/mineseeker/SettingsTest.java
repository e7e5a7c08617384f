/*
 * Works through the Settings form reached from the main menu. There item 0 is the language button,
 * item 1 the name field, item 2 the two options and item 3 the delete button. Each test reads back
 * what was stored through a new GameSettings.
 */
package com.dallador.mineseeker;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 10: the settings stored on Back, the high scores deleted after asking, the language list. */
public class SettingsTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.startIn("English [EN]");
	}

	@Test
	public void backStoresWhatChanged() throws Exception {
		Phone.choose("Settings");
		Form settings = (Form) Phone.current();
		TextField name = (TextField) settings.get(1);
		ChoiceGroup options = (ChoiceGroup) settings.get(2);
		assertEquals("Icons visible in game", options.getString(0));
		assertEquals("Touch Screen friendly", options.getString(1));
		name.setString("Bea");
		options.setSelectedIndex(0, false);
		options.setSelectedIndex(1, false);
		Phone.press("Back");
		assertSame(Phone.midlet.mainMenu, Phone.current());
		GameSettings stored = new GameSettings();
		assertEquals("Bea", stored.playerName);
		assertFalse(stored.iconsEnabled);
		assertFalse(stored.touchEnabled);

		Phone.choose("Settings");
		// The name and option references taken earlier still edit the form shown now. An empty
		// name is stored as <> and the field then shows <> too.
		name.setString("");
		options.setSelectedIndex(0, true);
		Phone.press("Back");
		stored = new GameSettings();
		assertEquals("<>", stored.playerName);
		assertEquals("<>", name.getString());
		assertTrue(stored.iconsEnabled);
	}

	@Test
	public void deleteClearsTheHighScoresOnlyWhenConfirmed() throws Exception {
		GameSettings settings = Phone.midlet.settings;
		settings.highScoreNames[1][0] = "Cy";
		settings.highScoreValues[1][0] = 120;
		settings.saveSettings(4);
		Phone.choose("Settings");
		ButtonItem delete = (ButtonItem) ((Form) Phone.current()).get(3);
		delete.pointerPressed(1, 1);
		assertSame(Phone.midlet.questionAlert, Phone.current());
		assertEquals("Are you sure?", Phone.midlet.questionAlert.getString());
		// Back on the question alert leaves the seeded Normal row, 120 by Cy, untouched.
		Phone.press("Back");
		assertEquals(120, new GameSettings().highScoreValues[1][0]);
		delete.pointerPressed(1, 1);
		// Select confirms the delete: the row returns to the default 99999 and <>, and the
		// Settings form shows again.
		Phone.press("Select");
		Form form = (Form) Phone.current();
		assertEquals("Settings", form.getTitle());
		GameSettings stored = new GameSettings();
		assertEquals(99999, stored.highScoreValues[1][0]);
		assertEquals("<>", stored.highScoreNames[1][0]);
		Phone.press("Back");
	}

	@Test
	public void languageSetOpensTheListAndExitKeepsTheLanguage() throws Exception {
		Phone.choose("Settings");
		((ButtonItem) ((Form) Phone.current()).get(0)).pointerPressed(1, 1);
		List languages = (List) Phone.current();
		assertEquals("Espanol [ES]", languages.getString(1));
		// Exit from this list ends the MIDlet without changing the stored language; the restart
		// leaves a running game for the tests that follow.
		Phone.press("Exit");
		assertFalse(Phone.running());
		assertEquals("English [EN]", new GameSettings().language);
		Phone.restart();
	}
}

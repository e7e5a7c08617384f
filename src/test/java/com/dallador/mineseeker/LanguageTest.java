/*
 * Runs the first start against an empty record store and picks Spanish in the language list. It
 * then checks that the choice is written to the language record store, and that the next start
 * shows its menus, prompts, alerts, chat answers and help pages in Spanish. The game exits right
 * after the choice, so Phone.restart is needed to see the translated start.
 */
package com.dallador.mineseeker;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 1 and 12: the first start's language list, and a start in the language chosen there. */
public class LanguageTest {
	private static String stored() throws Exception {
		RecordStore store = RecordStore.openRecordStore("language", false);
		// Record 1 holds the chosen language's name, turned back into a String with the platform's
		// default charset.
		String language = new String(store.getRecord(1));
		store.closeRecordStore();
		return language;
	}

	@Test
	public void chosenLanguageIsStoredAndTranslatesTheNextStart() throws Exception {
		MineSeeker first = Phone.start();
		List languages = (List) Phone.current();
		assertEquals(2, languages.size());
		assertEquals("English [EN]", languages.getString(0));
		assertEquals("Espanol [ES]", languages.getString(1));
		Phone.select(languages, 1);
		assertFalse("the game exits after the choice", Phone.running());
		assertEquals("Espanol [ES]", stored());

		MineSeeker game = Phone.restart();
		assertNotSame(first, game);
		assertSame(game.mainMenu, Phone.current());
		assertEquals("Buscaminas", game.mainMenu.getTitle());
		assertEquals("Nuevo juego", game.mainMenu.getString(0));
		assertEquals("Salir", game.mainMenu.getString(4));

		Phone.choose("Nuevo juego");
		Phone.choose("Personalizado...");
		TextBox mines = (TextBox) Phone.current();
		assertEquals("\u00bfCu\u00e1ntas minas?", mines.getTitle());
		Phone.press("Elegir");
		Alert error = (Alert) Phone.current();
		assertEquals("\u00a1S\u00f3lo de 1 a 255 minas!", error.getString());
		// The error alert goes away by itself; the text box must be back within 3000 ms before its
		// Back command can be pressed.
		Phone.waitFor(mines, 3000);
		Phone.press("Atr\u00e1s");

		Phone.play("F\u00e1cil");
		// Clears the message lines left so far, so the next assertion sees only the restart's
		// message.
		Phone.said();
		Phone.key(-6);
		Phone.choose("Reiniciar");
		Phone.choose("F\u00e1cil");
		assertEquals("Nuevo juego", Phone.said());
		Phone.key('#');
		((TextBox) Phone.current()).setString("/gc");
		Phone.press("Elegir");
		assertEquals("Juego: Recolector de basura llamado.", Phone.said());

		Phone.key(-6);
		Phone.choose("Men\u00fa principal");
		Phone.choose("Ayuda/Acerca de");
		List help = (List) Phone.current();
		assertEquals("Ayuda", help.getTitle());
		assertEquals("El juego", help.getString(0));
		assertEquals("Acerca de este juego", help.getString(help.size() - 2));
		Phone.choose("El juego");
		assertEquals("El juego", ((Form) Phone.current()).getTitle());
	}
}

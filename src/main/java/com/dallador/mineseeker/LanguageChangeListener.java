/*
 * Forwards every command it receives, whatever its source, to the owner's loadLanguageList, which
 * shows the language list.
 */
package com.dallador.mineseeker;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class LanguageChangeListener implements CommandListener {
	private MineSeeker owner;
	LanguageChangeListener(MineSeeker arg){
		this.owner = arg;
	}
    public final void commandAction(Command c, Displayable d) {
    	this.owner.loadLanguageList();
	}
}

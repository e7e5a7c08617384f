/*
 * Any command from any screen makes the game's questionAlert the current display. No scores change
 * here.
 */
package com.dallador.mineseeker;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class DeleteScoresListener implements CommandListener {
    private MineSeeker game;

    DeleteScoresListener(MineSeeker game) {
        this.game = game;
    }
    public final void commandAction(Command command, Displayable screen) {
         game.display.setCurrent(game.questionAlert);
    }



}

/*
 * Inserts the player's score into the current difficulty's high-score table. Lower entries shift
 * down one slot, and the name field's text and the score fill the freed slot. The name is also
 * kept as playerName, and the settings are saved.
 */
package com.dallador.mineseeker;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class SaveScoreListener implements CommandListener {
    private MineSeeker game;
    SaveScoreListener(MineSeeker game) {
        this.game = game;
    }
    public final void commandAction(Command command, Displayable screen) {

        // Update high scores by shifting down lower high score names/score
        // values and insert player's name with new score in new location.
        for (int count = 3;count >= game.place;count--) {
            
            // place becomes the first index whose value is not below score. With values
            // 10,20,30,40,50 and score 25, place is 2, so entries 3 and 2 move to 4 and 3 and the
            // loop stops.
            game.place = 0;
            while (game.score > game.settings.highScoreValues[game.difficulty][game.place])
                game.place++;
            game.settings.highScoreNames[game.difficulty][count+1]
                    = game.settings.highScoreNames[game.difficulty][count];
            game.settings.highScoreValues[game.difficulty][count+1]
                    = game.settings.highScoreValues[game.difficulty][count];
        }

        // The pause menu is shown before the new entry is written.
        game.display.setCurrent(game.gameCanvas.pauseMenu);

        game.settings.highScoreNames[game.difficulty][game.place]
                 = game.newPlayerNameField.getString();
        game.settings.highScoreValues[game.difficulty][game.place] = game.score;
        game.settings.playerName = game.newPlayerNameField.getString();
        game.settings.saveSettings(6);
    }



}

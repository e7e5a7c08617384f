/*
 * While the game is active, each run adds one to the elapsed counter counts[2] and draws its last
 * three digits into the off-screen buffer. It repaints only when the game display is the current
 * screen.
 */
package com.dallador.mineseeker;

import java.util.TimerTask;

final class CounterDisplayTask extends TimerTask {
    private GameDisplay game;

    CounterDisplayTask(GameDisplay game) {
        this.game = game;
    }

    public final void run() {
        if (game.active) {
            game.counts[2]++;

            // draw active elapsed time using digits.
            game.bufferGraphics.drawImage(game.digitImages[2][(game.counts[2] / 100) % 10],
                    game.layout[11], game.layout[1], 0);
            game.bufferGraphics.drawImage(game.digitImages[2][(game.counts[2] / 10) % 10],
                    game.layout[12], game.layout[1], 0);
            game.bufferGraphics.drawImage(game.digitImages[2][game.counts[2] % 10],
                    game.layout[12] + 10, game.layout[1], 0);
            if (game.midlet.display.getCurrent() == GameDisplay.getInstance()) {
                game.repaint();
            }
        }
    }
}

/*
 * Moves the display cursor down one row per run, up to row 15, and repaints only after a move.
 */
package com.dallador.mineseeker;

import java.util.TimerTask;

final class CursorDownTask extends TimerTask {
    private GameDisplay canvas;
    CursorDownTask(GameDisplay canvas) {
        this.canvas = canvas;
    }
    public final void run() {
        if (canvas.cursorY < 15) {
            canvas.cursorY++;
            canvas.repaint();
        }
    }
}

/*
 * Moves the display cursor up one row per run, down to row 0, and repaints only after a move.
 */
package com.dallador.mineseeker;

import java.util.TimerTask;

final class CursorUpTask extends TimerTask {
    private GameDisplay canvas;
    CursorUpTask(GameDisplay canvas) {
        this.canvas = canvas;
    }
    public final void run() {
        if (canvas.cursorY > 0) {
            canvas.cursorY--;
            canvas.repaint();
        }
    }
}

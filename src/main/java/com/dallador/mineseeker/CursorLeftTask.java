/*
 * Moves the display cursor left one column per run, down to column 0, and repaints only after a
 * move.
 */
package com.dallador.mineseeker;

import java.util.TimerTask;

final class CursorLeftTask extends TimerTask {
    private GameDisplay canvas;
    CursorLeftTask(GameDisplay canvas) {
        this.canvas = canvas;
    }
    public final void run() {
        if (canvas.cursorX > 0) {
            canvas.cursorX--;
            canvas.repaint();
        }
    }
}

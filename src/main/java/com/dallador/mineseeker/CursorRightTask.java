/*
 * Moves the display cursor right one column per run, up to column 15, and repaints only after a
 * move.
 */
package com.dallador.mineseeker;

import java.util.TimerTask;

final class CursorRightTask extends TimerTask {
    private GameDisplay canvas;
    CursorRightTask(GameDisplay canvas) {
        this.canvas = canvas;
    }
    public final void run() {
        if (canvas.cursorX < 15) {
            canvas.cursorX++;
            canvas.repaint();
        }
    }
}

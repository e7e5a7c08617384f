/*
 * Removes the display's popup text and repaints, so the message disappears when the timer fires.
 */
package com.dallador.mineseeker;

import java.util.TimerTask;

final class ClearMessageTask extends TimerTask {
    private GameDisplay canvas;
    ClearMessageTask(GameDisplay canvas) {
        this.canvas = canvas;
    }
    public final void run() {
        canvas.popupText = null;
        canvas.repaint();
    }
}

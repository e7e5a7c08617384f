/*
 * Toggles the display's chatEnabled flag on each timer run; on the fifth run it leaves the flag
 * true, repaints and cancels itself.
 */
package com.dallador.mineseeker;

import java.util.TimerTask;

final class BlinkTask extends TimerTask {
    private GameDisplay canvas;
    private int blinkCount;
    BlinkTask(GameDisplay canvas) {
        this.canvas = canvas;
        this.blinkCount = 0;
    }
    public final void run() {
        if (++blinkCount == 5) {
            canvas.chatEnabled = true;
            canvas.repaint();
            this.cancel();
        }
        else
            canvas.chatEnabled = !canvas.chatEnabled;
    }
}

package com.dallador.mineseeker;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Implementation of Canvas that does nothing.
 */
final class BlankCanvas extends Canvas {
    BlankCanvas(GameSettings settings) {
    }
    /**
     * Empty paint: showing this canvas draws nothing of its own.
     */
    protected final void paint(Graphics g) { }
}

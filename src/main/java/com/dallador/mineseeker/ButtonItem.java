/*
 * Draws a grey bevelled button inside a form. A pointer press and the item's own default command
 * are both forwarded to the listener field as commandAction(null, null). Nothing happens while
 * listener is null.
 */
package com.dallador.mineseeker;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 *
 * Custom button to display a styled button within a form.
 *
 */
final class ButtonItem extends CustomItem implements ItemCommandListener {

    /**
     * Selecting the item fires the command created here, and commandAction below receives it.
     */
    public ButtonItem(String title,String text,String commandName) {
        super(title);
        this.text = text;
        command = new Command(commandName,Command.ITEM,1);
        setDefaultCommand(command);
        setItemCommandListener(this);
    }

    protected final int getMinContentHeight() {
        return 16;
    }

    protected final int getMinContentWidth() {
        return 120;
    }

    protected final int getPrefContentHeight(int width) {
        return 20;
    }

    protected final int getPrefContentWidth(int height) {
        return 150;
    }


    protected final void pointerPressed(int x,int y) {
        if (listener != null) {
            listener.commandAction(null,null);
        }
    }

    /**
     * Black lines on the bottom and right edges and white lines on the top and left give the
     * raised look. The text's top sits half a font height above the middle: a 20-pixel item with a
     * 12-pixel font gives 10 - 6 = 4.
     */
    protected final void paint(Graphics g,int width,int height) {
        g.setColor(200,200,200);
        g.fillRect(0,0,width,height);
        g.setColor(0);
        g.drawLine(0,height-1,width,height-1);
        g.drawLine(width-1,0,width-1,height);
        g.setColor(255,255,255);
        g.drawLine(0,0,width,0);
        g.drawLine(0,0,0,height);
        g.setColor(0);
        g.drawString(text,width>>1,(height>>1) - (g.getFont().getHeight()>>1),Graphics.TOP|Graphics.HCENTER);
    }

    /**
     * Only this item's own command is passed on, so other commands and items are ignored.
     */
    public final void commandAction(Command com,Item item) {
        if (com == command && item == this) {
            if (listener != null) {
                listener.commandAction(null,null);
            }
        }
    }




    private String text;
    private Command command;


    CommandListener listener = null;
}

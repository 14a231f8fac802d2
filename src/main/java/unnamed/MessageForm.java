/*
 * Form that shows a title and one block of body text over the game, with a single back command
 * whose label comes from the canvas text table. Pressing back unpauses the canvas, makes it the
 * current display again and clears one of its overlay bits.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import mahjong.MyMIDlet;

public final class MessageForm extends Form
                            implements CommandListener
{
    public MahjongCanvas canvas;
    public MyMIDlet midlet;
    public Command backCommand = null;

    public MessageForm(MahjongCanvas canvas, String title, String bodyText)
    {
        super(title);
        this.canvas = canvas;
        this.midlet = canvas.midlet;
        append(bodyText);

        backCommand = new Command(this.canvas.getText(93), Command.BACK, 2);

        setCommandListener(this);
        addCommand(backCommand);
    }

    // Resume canvas on back command
    public final void commandAction(Command c, Displayable d)
    {
        // Only the back command is handled; any other command leaves the form showing.
        if (c == backCommand)
        {
            canvas.paused = false;
            Display.getDisplay(midlet).setCurrent(canvas);
            canvas.overlayFlags &= ~2;
        }
    }
}

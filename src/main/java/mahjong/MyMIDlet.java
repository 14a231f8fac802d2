/*
 * Entry point owning one game canvas: it shows and starts the canvas on launch and forwards pauses
 * to it.
 */
package mahjong;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MahjongCanvas;

public class MyMIDlet extends MIDlet
{
    public MahjongCanvas game = new MahjongCanvas(this);

  public MyMIDlet()
  {

  }
  public final void destroyApp(boolean unconditional)
  {

  }
  public final void pauseApp()
  {
      game.hideNotify();
  }
  public final void startApp()
  {
     // Skips setup when something is already displayed, so resuming after a pause does not start
     // the canvas again.
     if (Display.getDisplay(this).getCurrent() == null)
     {
        Display.getDisplay(this).setCurrent(game);
        game.start();
     }
  }
}

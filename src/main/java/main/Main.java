/*
 * Builds the main canvas in the constructor and makes it current; the lifecycle callbacks do
 * nothing, and exitApp ends the MIDlet through notifyDestroyed.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public class Main extends MIDlet
{
  private Display display;

  public Main()
  {
    MainCanvas canvas = new MainCanvas(this);
    display = Display.getDisplay(this);
    display.setCurrent(canvas);
  }

  protected void startApp()
  {
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  public final void exitApp()
  {
    notifyDestroyed();
  }
}

/*
 * Full-screen canvas base that records the real screen size in static fields when built.
 * initCommands attaches two soft-key commands, and commandAction turns them into keyPressed calls
 * with the GameScreen soft-key codes, swapped when swapSoftKeys is set. paint hands off to
 * paintContent for subclasses to override, and refresh repaints at once.
 */
package base.ui;

import base.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends Canvas
  implements CommandListener
{
  public static int screenMode = 3;
  /**
   * These defaults are replaced by the canvas size in the constructor.
   */
  public static int screenWidth = 176;
  public static int screenHeight = 208;

  public static boolean swapSoftKeys = false;
  public static Command leftCommand = new Command("",
      Command.OK, 1);
  public static Command rightCommand = new Command("",
      Command.SCREEN, 2);

  public static String pendingMessage = null;


  public GameCanvas()
  {
    setFullScreenMode(true);

    screenWidth = getWidth();
    screenHeight = getHeight();
  }


  public void initCommands()
  {
    addCommand(leftCommand);
    addCommand(rightCommand);

    setCommandListener(this);
  }


  public void commandAction(Command c, Displayable d)
  {
    if (c == leftCommand)
    {
      // When set, the left command sends the right soft-key code, and the right command sends the
      // left one.
      if (swapSoftKeys)
      {
        keyPressed(GameScreen.rightSoftKey1);
      }
      else
      {
        keyPressed(GameScreen.leftSoftKey1);
      }
    }
    else if (c == rightCommand)
    {
      if (swapSoftKeys)
      {
        keyPressed(GameScreen.leftSoftKey1);
      }
      else
      {
        keyPressed(GameScreen.rightSoftKey1);
      }
    }
  }


  public void refresh()
  {
    repaint();
    // serviceRepaints blocks until the pending paint has run, so the frame is on screen when
    // refresh returns.
    serviceRepaints();
  }


  public void paint(Graphics g)
  {
    paintContent(g);
  }


  /**
   * Turning by 90 degrees swaps width and height in the result.
   */
  public static Image rotateImage(Image src)
  {
    return Image.createImage(src, 0, 0, src.getWidth(),
        src.getHeight(),
        Sprite.TRANS_ROT90);
  }


  public void paintContent(Graphics g)
  {
        // base method.
  }
  
  
  static public boolean hasFeature(String name) {
    // Reports every feature as absent.
    return false;
  }

}

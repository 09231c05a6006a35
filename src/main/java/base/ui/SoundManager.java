package base.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Plays the MIDI files named at construction, one at a time, and vibrates the phone. Every media
 * call may fail on a phone without a sound device; such failures leave that sound silent.
 */
public class SoundManager
{
  /** Set once the sound system is set up; nothing plays before. */
  public static boolean ready = false;
  /** Vibration on (settings[1]). */
  public static boolean vibrationOn = false;

  private static MIDlet midlet;
  private String[] files;
  private Player[] players;
  private Player current = null;

  public SoundManager(MIDlet midlet, Canvas canvas, String[] files)
  {
    SoundManager.midlet = midlet;
    this.files = files;
    players = new Player[files.length];
  }

  /** Creates and prefetches a player for each file. The priority key is not used on this phone. */
  public void load(String priorityKey)
  {
    for (int i = 0; i < files.length; ++i)
    {
      try
      {
        players[i] = Manager.createPlayer(getClass().getResourceAsStream(files[i]), "audio/midi");
        players[i].realize();
        players[i].prefetch();
      }
      catch (Exception e)
      {
        players[i] = null;
      }
    }
  }

  /** Stops what plays, then plays file index count times. */
  public void play(int index, int count)
  {
    if (!ready)
      return;

    stop();

    try
    {
      current = players[index];
      current.setLoopCount(count);
      current.start();
    }
    catch (Exception e)
    {
      current = null;
    }
  }

  public void stop()
  {
    try
    {
      if (current != null)
        current.stop();
    }
    catch (Exception e)
    {
    }

    current = null;
  }

  /** Vibrates for the given milliseconds while vibration is on. */
  public static void vibrate(int millis)
  {
    if (vibrationOn && midlet != null)
      Display.getDisplay(midlet).vibrate(millis);
  }
}

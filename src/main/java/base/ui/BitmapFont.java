/*
 * Renders text from strips of glyph images. load reads, for each strip, a PNG and a data file
 * giving the characters, each glyph's width, the spacing, the space width and the baseline, and
 * builds running x offsets into the strip. drawString and getStringWidth look each character up in
 * the loaded character strings and use the first strip that holds it; both advance by glyph width
 * plus spacing, or by the space width for ' '. When useSystemFont is set, all three methods use
 * the device default font instead; otherwise load must run first.
 */
package base.ui;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont
{
  private Image[] fontImages;
  private int[][] charOffsets;
  private byte[][] charWidths;
  public String[] charSets;
  private int charSpacing = 0;
  /**
   * Counts the strips whose data file was read to the end; lookups scan only this many strips.
   */
  private int loadedCount = 0;

  public boolean useSystemFont = false;
  private int spaceWidth = 2;
  public int baseline = 2;
  /**
   * Left edge of the last string drawn, after alignment; it is shared by every instance.
   */
  public static int lastX = 0;
  private boolean vertical = false;

  public BitmapFont()
  {
  }

  public void load(MIDlet midlet, String name, boolean vertical)
  {
    this.vertical = vertical;
    
    if (!useSystemFont)
    {
      loadedCount = 0;

      charSets = new String[1];
      fontImages = new Image[1];
      charOffsets = new int[1][];
      charWidths = new byte[1][];

      for (int i = 0; i < fontImages.length; ++i)
      {
        try
        {
          // Resources are named by prefix, "font_" and index, so prefix "/f/" gives
          // "/f/font_0.png" and "/f/font_0.dat".
          fontImages[i] = Image.createImage(name + "font_" + i + ".png");

          StringBuffer sbuf = new StringBuffer();

          DataInputStream di = new DataInputStream(
              midlet.getClass().getResourceAsStream(name + "font_" + i + ".dat"));

          try
          {
            // Masked so the count reads as unsigned, from 0 to 255.
            int len = di.readByte() & 0xff;
            charSpacing = di.readByte();
            spaceWidth = di.readByte();
            baseline = di.readByte();

            // One extra slot, because offsets[0] stays 0 and offsets[j+1] is the sum of widths up
            // to j; widths 3 and 5 give offsets 0, 3, 8.
            charOffsets[i] = new int[len + 1];
            charWidths[i] = new byte[len + 1];

            for (int j = 0; j < len; ++j)
            {
              sbuf.append(di.readUTF());

              charWidths[i][j] = di.readByte();
              charOffsets[i][j + 1] = charOffsets[i][j] + charWidths[i][j];
            }

            di.close();
            loadedCount++;
          }
          catch (Exception exe)
          {
          }

          // Runs even when reading stopped early, so charSets keeps the characters read so far
          // while loadedCount was not raised.
          charSets[i] = sbuf.toString();
        }
        catch (Exception e)
        {
        }
      }
    }
  }

  public void drawString(Graphics g, String str, int x, int y, int align)
  {
    if (!useSystemFont)
    {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();

      // Centring moves x left by half the width; a width of 41 moves it by 20.
      if ((align & Graphics.HCENTER) == Graphics.HCENTER)
      {
        x -= getStringWidth(str) >> 1;
      }
      if ((align & Graphics.RIGHT) == Graphics.RIGHT)
      {
        x -= getStringWidth(str);
      }
      // With height 10 and baseline 2, y moves up by 8 so the baseline row lands on the given y.
      if ((align & Graphics.BASELINE) == Graphics.BASELINE)
      {
        y -= getHeight() - baseline;
      }
      if ((align & Graphics.BOTTOM) == Graphics.BOTTOM)
      {
        y -= getHeight();
      }
      lastX = x;

      int index = -1;
      int curX = x;

      for (int i = 0; i < str.length(); ++i)
      {
        if (str.charAt(i) != ' ')
        {
          for (int j = 0; j < loadedCount; ++j)
          {
            index = charSets[j].indexOf(str.charAt(i));
            if (index != -1)
            {
              if (!vertical)
              {
                int height = fontImages[j].getHeight();
                int startY;
                
                // The glyph clip starts at the current clip top when the text begins above it.
                if (y < clipY) {
                  startY = clipY;
                } else {
                  startY = y;
                }
              
                // Trims the height so the glyph clip stops at the bottom of the current clip.
                if (y + height > clipY + clipHeight) {
                  height = fontImages[j].getHeight() - 
                  (y + height - (clipY + clipHeight));
                }

                if (height < 0) {
                  height = 0;
                }

                // clipRect intersects with the current clip, so only this glyph's cell of the
                // strip shows.
                g.clipRect(curX, startY,
                    charWidths[j][index], height);

                  // Shifting the whole strip left by the glyph's offset puts that glyph's column
                  // at curX.
                  g.drawImage(fontImages[j],
                      curX - charOffsets[j][index], y,
                      Graphics.TOP | Graphics.LEFT);

              } else
              {
                // In vertical mode the axes swap: y gives the horizontal position and curX runs
                // downward.
                g.clipRect(y, curX,
                    fontImages[j].getHeight(), charWidths[j][index]);
                g.drawImage(fontImages[j], y, curX - charOffsets[j][index],
                    Graphics.TOP | Graphics.LEFT);
              }

              // The full clip must be restored before the next glyph, because clipRect can only
              // narrow it.
              g.setClip(clipX, clipY, clipWidth, clipHeight);

              curX += charWidths[j][index] + charSpacing;
              break;
            }
          }
        }
        else
        {
          // Spaces are never looked up in a strip, so they need no glyph.
          curX += spaceWidth;
        }
      }
    }
    else
    {
      try
      {
        g.drawString(str, x, y, align);
      }
      catch (Exception e)
      {
      }
    }
  }


  public int getHeight()
  {
    if (useSystemFont)
    {
      return Font.getDefaultFont().getHeight();
    }
    else
    {
      // Strip 0 sets the height; in vertical mode the strip is turned, so its width is the line
      // height.
      return (vertical) ? fontImages[0].getWidth() :
        fontImages[0].getHeight();
    }
  }


  /**
   * Uses the same advance rules as drawString, so alignment matches what is drawn; characters
   * found in no strip add nothing, and the spacing after the last glyph is counted.
   */
  public int getStringWidth(String str)
  {
    if (useSystemFont)
    {
      return Font.getDefaultFont().stringWidth(str);
    }
    else
    {
      int width = 0;
      int index = 0;

      for (int i = 0; i < str.length(); ++i)
      {
        if (str.charAt(i) != ' ')
        {
          for (int j = 0; j < loadedCount; ++j)
          {
            index = charSets[j].indexOf(str.charAt(i));
            if (index != -1)
            {
              width += charWidths[j][index] + charSpacing;
              break;
            }
          }
        }
        else
        {
          width += spaceWidth;
        }
      }

      return width;
    }
  }

}

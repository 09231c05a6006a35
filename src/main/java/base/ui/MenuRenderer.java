/*
 * Reads a packed binary resource of image names and offset tables, then draws sprites, sprite
 * groups, animated sprite sets, menus, an on-screen letter keyboard and a bordered, scrollable
 * text panel from it, and moves a scrolling camera. Every read goes through readPos over the
 * static data array. Each drawing method saves readPos, jumps to an entry of the offsets table,
 * reads its records and restores readPos, so draws can nest inside one another. load must run
 * before any draw, setLayout before scroll or paint, and setPanel before setCameraTarget and
 * update.
 */
package base.ui;

import base.GameScreen;
import base.gameMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuRenderer
{
  /**
   * Buffer size for readResource. A longer resource is cut off here. A shorter or missing one
   * makes the read throw, which is swallowed, so the buffer keeps what was read and zeros after
   * it.
   */
  private static final int RESOURCE_SIZE = 8500;
  private static final int LINE_SPACING = 15;
  /**
   * Alignment codes stored in lineFlags[k][0] by wrapLines and tested by paint.
   */
  public static final int ALIGN_LEFT = 0;
  public static final int ALIGN_CENTER = 1;
  public static final int ALIGN_RIGHT = 2;
  private static final int DEFAULT_SPACING = 20;
  /**
   * Static, so load on any instance replaces the bytes every instance reads through its own
   * readPos.
   */
  private static byte[] data;
  private int readPos;
  /**
   * Start positions into data, read by load. Index 0 holds frame records, 1 groups, 2 sprite sets,
   * 4 menus, and 5 the map size in data mode 1.
   */
  public int[][] offsets = new int[7][];
  public Image[] images;
  /**
   * Set to i + 1 before each image attempt, so a failed image still counts.
   */
  public int loadedCount = 0;
  /**
   * Zero turns the limit off. Otherwise drawFrame skips frames starting at or below this y and
   * shortens frames that cross it.
   */
  public static int clipBottom = 0;
  /**
   * Current position in each sprite set slot of the current menu, fed back into drawSpriteRow on
   * every drawMenu call.
   */
  private int[] selections = new int[16];
  /**
   * Starts at -1 so the first drawMenu call counts as a menu change.
   */
  private int currentMenu = -1;
  /**
   * When true, drawMenu reads the menu's ten counter bytes; set again on each menu change.
   */
  private boolean dirty = true;
  /**
   * counters[8] chooses what happens when the countdown in counters[9] runs out; 255 turns the
   * countdown off.
   */
  public int[] counters = new int[10];
  public int scrollX = 0;
  public int scrollY = 0;
  /**
   * Camera point that update moves toward targetX, targetY by scrollSpeed per call.
   */
  private int curX = 0;
  private int curY = 0;
  private int panelWidth = 0;
  private int panelHeight = 0;
  private int scrollSpeed = 0;
  private int alignMode = 0;
  private int targetX = 0;
  private int targetY = 0;
  private int animX = 0;
  /**
   * Horizontal panel offset picked by setCameraTarget; animX follows it by 20 pixels per update.
   */
  private int targetOffset = 0;
  public static int mapWidth;
  public static int mapHeight;
  /**
   * Screen positions of 29 keys, filled once by the first draw of menu 21 and not cleared in this
   * class.
   */
  private int[][] keyPositions = null;
  private boolean keyLayoutMode = false;
  public int cursor = 0;
  /**
   * One row per key, 29 rows. drawKeyboard and pressKey read only column 4, a letter code added to
   * 'A'.
   */
  public final int[][] KEY_TABLE = {{1, -1, -1, 11, 0}, {2, 0, -1, 12, 1}, {3, 1, -1, 13, 2}, {4, 2, -1, 14, 3}, {5, 3, -1, 15, 4},
      {6, 4, -1, 16, 5}, {7, 5, -1, 17, 6}, {8, 6, -1, 18, 7}, {9, 7, -1, 19, 8}, {10, 8, -1, 28, 9}, {-1, 9, -1, 28, 28}, {12, -1, 0, 20, 10},
      {13, 11, 1, 21, 11}, {14, 12, 2, 22, 12}, {15, 13, 3, 23, 13}, {16, 14, 4, 24, 14}, {17, 15, 5, 25, 15}, {18, 16, 6, 26, 16},
      {19, 17, 7, 27, 17}, {28, 18, 8, 27, 18}, {21, -1, 11, -1, 19}, {22, 20, 12, -1, 20}, {23, 21, 13, -1, 21}, {24, 22, 14, -1, 22},
      {25, 23, 15, -1, 23}, {26, 24, 16, -1, 24}, {27, 25, 17, -1, 25}, {28, 26, 18, -1, 26}, {-1, 27, 10, -1, 25}};
  /**
   * Entered letters as offsets from 'A'; only the first letterCount entries are valid, at most
   * six.
   */
  public int[] letterCodes = new int[6];
  public int letterCount = 0;
  public static int frameCounter = 0;
  /**
   * Panel geometry from setLayout: 0 to 3 are x, y, width and height, 4 the border thickness, 5
   * the header height, 12 the line height, 13 the scroll bar width, 14 the body text index, and 15
   * to 17 font indices.
   */
  private int[] layout;
  private static final int BACKGROUND_COLOR = 1405619;
  private static final int BORDER_COLOR = 1478345;
  private static final int LIGHT_COLOR = 15205;
  private static final int SHADOW_COLOR = 12051382;
  private static final int TRACK_COLOR = 5863598;
  private static final int LIGHT_COLOR_ALT = 15205;
  private static final int BAR_COLOR = 2202585;
  /**
   * Wrapped panel lines, at most 200; lineCount says how many are filled.
   */
  private String[] lines = new String[200];
  private int lineCount = 0;
  private int topLine = 0;
  private int visibleLines = 0;
  private int textX = 0;
  private int textY = 0;
  private int textWidth = 0;
  /**
   * Scroll bar track length in pixels, zero when the text needs no bar.
   */
  private int trackLength = 0;
  private int thumbLength = 0;
  private int thumbOffset = 0;
  public static boolean layoutReady = false;
  public boolean scrollable = true;
  /**
   * Per wrapped line: [0] is the alignment code and [1] the font index used by paint.
   */
  private byte[][] lineFlags;

  public MenuRenderer(String resource)
  {
    // Loading at once means constructing an instance replaces the shared data.
    load(resource);
  }

  public void load(String resource)
  {
    // Drops the old images and buffer before the new buffer is allocated.
    releaseData();
    data = readResource(resource);
    readPos = 0;
    // The first byte is the data mode. Mode 0 reads image names but creates no images; mode 1 also
    // reads the map size.
    GameScreen.dataMode = (byte) readByte();
    images = new Image[readByte()];

    for (int i = 0; i < images.length; ++i)
    {
      // A failed image leaves a null entry, which drawFrame skips, and the loop goes on to the
      // next name.
      try
      {
        loadedCount = i + 1;
        // Each name is one byte added to 'a': byte 0 gives /img/a.png and byte 2 gives /img/c.png.
        String path = "/img/" + (char) (readByte() + 'a') + ".png";
        if (GameScreen.dataMode != 0)
          images[i] = Image.createImage(path);
      }
      catch (Exception e)
      {
      }
    }

    // Seven tables follow, each a count byte and then that many big-endian shorts.
    for (int i = 0; i < offsets.length; ++i)
    {
      offsets[i] = new int[readByte()];

      for (int j = 0; j < offsets[i].length; ++j)
        offsets[i][j] = readShort();
    }

    if (GameScreen.dataMode == 1)
    {
      // Jumps to the first table 5 entry for the map size; readPos stays there afterward.
      readPos = offsets[5][0];
      mapWidth = readShort();
      mapHeight = readShort();
    }

    for (int i = 0; i < selections.length; ++i)
      selections[i] = 0;
  }

  /**
   * Clearing the static buffer affects every instance. System.gc is only a request to the VM.
   */
  public void releaseData()
  {
    images = null;
    data = null;
    System.gc();
  }

  public void releaseImages()
  {
    images = null;
    System.gc();
  }

  private byte[] readResource(String name)
  {
    byte[] bytes = new byte[RESOURCE_SIZE];
    DataInputStream stream = null;

    try
    {
      try
      {
        // getResourceAsStream returns null for a missing resource, so readFully then throws and
        // the buffer stays zero.
        stream = new DataInputStream(getClass().getResourceAsStream("/" + name));
        stream.readFully(bytes);
        stream.close();
        // Nulling the stream after closing keeps the finally block from closing it a second time.
        stream = null;
      }
      catch (Exception e)
      {
      }
    }
    finally
    {
      if (stream != null)
        try
        {
          stream.close();
        }
        catch (IOException e)
        {
        }
    }

    return bytes;
  }

  private int readByte()
  {
    // Masking reads each byte unsigned, so the stored byte -1 gives 255.
    return data[readPos++] & 0xFF;
  }

  private int readShort()
  {
    // Big-endian and unsigned: the bytes 0x01 and 0x2C give 300.
    return (readByte() << 8) + readByte();
  }

  /**
   * Reads an eight-byte placement: an index byte, a flag byte, then three shorts. It returns the
   * index, x and y.
   */
  private int[] readPlacement()
  {
    int[] placement = new int[3];
    placement[0] = readByte();
    // With flag 1, y becomes screen height minus the first short minus the stored y; for example,
    // height 320, short 40 and y 10 give 270.
    int flip = readByte();
    int x = readShort();
    placement[1] = readShort();
    placement[2] = readShort();

    // flipped placements are measured from the bottom of the screen
    if (flip == 1)
      placement[2] = GameCanvas.screenHeight - x - placement[2];

    return placement;
  }

  /**
   * Passing -1 for the sizes makes drawFrame use the frame's own width and height.
   */
  public void drawSprite(Graphics g, int index, int frame, int x, int y)
  {
    drawFrame(g, index, frame, x, y, -1, -1);
  }

  public void drawFrame(Graphics g, int index, int frame, int x, int y, int width, int height)
  {
    int savedPos = readPos;
    // Frame records are nine bytes: a skipped byte, then offset x, offset y, width and height as
    // shorts. Frame 2 starts 18 bytes after the sprite's table entry.
    readPos = offsets[0][index] + frame * 9;
    readByte();
    int offX = readShort();
    int offY = readShort();
    int w = readShort();
    int h = readShort();

    if (width >= 0)
      w = width;

    if (height >= 0)
      h = height;

    // readPos is restored before drawing, because drawing reads nothing more from data.
    readPos = savedPos;

    // Frames lying wholly off screen are skipped.
    if (x + w >= 0 && y + h >= 0 && x <= GameCanvas.screenWidth && y <= GameCanvas.screenHeight)
    {
      if (clipBottom != 0)
      {
        // For example, clipBottom 200, y 190 and h 30 cut the frame to 10 pixels high.
        if (y >= clipBottom)
          return;

        if (y + h > clipBottom)
          h = clipBottom - y;
      }

      // The clip window shows only this frame; the image is placed so the frame lands at x, y.
      g.setClip(x, y, w, h);

      // A null image draws nothing, but the clip set above stays on the Graphics.
      if (images[index] != null)
        g.drawImage(images[index], x - offX, y - offY, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      readPos = savedPos;
    }
  }

  /**
   * A group record is a count byte, then for each member a sprite byte, a frame byte, and x and y
   * shorts relative to the group origin.
   */
  public void drawGroup(Graphics g, int index, int x, int y)
  {
    int savedPos = readPos;
    readPos = offsets[1][index];
    int count = readByte();

    // Java evaluates arguments left to right, so the four reads take sprite, frame, x and y in
    // record order.
    for (int k = 0; k < count; ++k)
      drawSprite(g, readByte(), readByte(), readShort() + x, readShort() + y);

    readPos = savedPos;
  }

  /**
   * Draws the scene's first group as its background at x, y, moved down by half of extraHeight,
   * the amount by which the screen is taller than the mode's nominal height.
   */
  public void drawBackground(Graphics g, int x, int y, int extraHeight)
  {
    drawGroup(g, 0, x, y + (extraHeight >> 1));
  }

  public int drawSpriteRow(Graphics g, int index, int pos, int x, int y)
  {
    return drawSpriteSet(g, index, pos, x, y, -1, -1);
  }

  /**
   * A set is a count byte, one byte not read, count pairs of (first record, sprite count), then
   * six-byte sprite records. It draws position pos and returns the next position: with count 3,
   * the return values go 1, 2, 0, 1.
   */
  public int drawSpriteSet(Graphics g, int index, int pos, int x, int y, int width, int height)
  {
    int savedPos = readPos;
    readPos = offsets[2][index];
    int count = readByte();

    // A position past the end starts over at 0.
    if (pos >= count)
      pos = 0;

    // For count 3 and pos 1, the pair sits at offsets + 4 and + 5, and records start at offsets +
    // 8 plus six times the first-record byte.
    int posIdx = readPos + (pos << 1) + 1;
    byte spriteCount = data[posIdx + 1];
    readPos = offsets[2][index] + 2 + (count << 1) + (data[posIdx] & 0xFF) * 6;

    // Recording takes precedence: with recordPositions the positions go to spritePositions, in key
    // layout mode to keyPositions, and nothing is drawn in either case.
    if (GameScreen.recordPositions)
      GameScreen.spritePositions = new int[spriteCount][2];

    for (int k = 0; k < spriteCount; ++k)
    {
      int spriteIndex = readByte();
      int frame = readByte();
      int sx = readShort() + x;
      int sy = readShort() + y;

      if (GameScreen.recordPositions)
      {
        GameScreen.spritePositions[k][0] = sx;
        GameScreen.spritePositions[k][1] = sy;
      }
      else if (keyLayoutMode)
      {
        // In key layout mode, keyPositions must have at least spriteCount rows.
        keyPositions[k][0] = sx;
        keyPositions[k][1] = sy;
      }
      else
      {
        drawFrame(g, spriteIndex, frame, sx, sy, width, height);
      }
    }

    readPos = savedPos;

    if (--count <= pos)
      return 0;

    return ++pos;
  }

  /**
   * Returns the number of lines drawn. For "aa bb", where only "aa" fits, it draws "aa" and then
   * "bb" one line lower, and returns 2.
   */
  public int drawWrappedText(Graphics g, String text, int font, int x, int y, int anchor, int maxWidth, int spacing)
  {
    // Draws in one line if the text fits or has no space. Otherwise the prefix grows word by word
    // and is drawn up to the last space that fit; a first word wider than maxWidth stays whole on
    // its own line. Each line moves down by spacing plus font height and baseline.
    if (GameScreen.fonts[font].getStringWidth(text) < maxWidth || text.indexOf(" ", 0) == -1)
    {
      GameScreen.fonts[font].drawString(g, text, x, y, anchor);
      return 1;
    }

    boolean isLast = false;
    int start = 0;
    int yOffset = 0;
    int lineTotal = 0;

    while (true)
    {
      int lineStart = start;
      int wordEnd = text.indexOf(" ", start);

      if (wordEnd == -1)
      {
        wordEnd = text.length();
        isLast = true;
        ++lineTotal;
      }

      // Each step measures everything from the start of the remaining text up to the current word
      // end.
      String part = text.substring(0, wordEnd);

      if (GameScreen.fonts[font].getStringWidth(part) > maxWidth && lineStart > 0)
      {
        // Draws up to the space before the word that overflowed; the rest becomes the new text and
        // the search starts again from its beginning.
        GameScreen.fonts[font].drawString(g, text.substring(0, lineStart - 1), x, y + yOffset, anchor);
        text = text.substring(lineStart, text.length());
        yOffset += spacing + (GameScreen.fonts[font].getHeight() + GameScreen.fonts[font].baseline);
        ++lineTotal;
        wordEnd = -1;
      }
      else if (isLast)
      {
        GameScreen.fonts[font].drawString(g, text.substring(0, wordEnd), x, y + yOffset, anchor);

        // When the last line is a single word, the count is lowered by one, because both the
        // end-of-text branch and the break branch have counted it.
        if (text.substring(0, wordEnd).indexOf(" ") == -1)
          --lineTotal;

        return lineTotal;
      }

      start = wordEnd + 1;
    }
  }

  public String getLetters()
  {
    // Letter codes count from 'A': codes 7 and 8 give "HI".
    int count = letterCount;
    char[] chars = new char[count];

    for (int k = 0; k < count; ++k)
      chars[k] = (char) (letterCodes[k] + 'A');

    return new String(chars);
  }

  /**
   * Moves entries pos to 8 down one slot, dropping entry 9, then writes the new record at pos. The
   * three arrays need at least ten entries, and pos must be at most 9.
   */
  public void insertRecord(String name, long score, byte stars, int pos)
  {
    for (int k = 8; k >= pos; --k)
    {
      GameScreen.scores[k + 1] = GameScreen.scores[k];
      GameScreen.playerNames[k + 1] = GameScreen.playerNames[k];
      GameScreen.levelStars[k + 1] = GameScreen.levelStars[k];
    }

    GameScreen.scores[pos] = score;
    GameScreen.playerNames[pos] = name;
    GameScreen.levelStars[pos] = stars;
  }

  private void drawTitle(Graphics g, int y)
  {
    // Resets the clip, which earlier frame draws left narrowed.
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    GameScreen.fonts[0].drawString(g, getLetters(), GameScreen.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * A menu record holds group placements, sprite set placements, ten-byte text items, then ten
   * counter bytes. Each part starts with a count byte, except the counters.
   */
  public void drawMenu(Graphics g, int menu)
  {
    int savedPos = readPos;
    readPos = offsets[4][menu];
    int count = readByte();

    for (int k = 0; k < count; ++k)
    {
      int[] placement = readPlacement();

      if (menu == 18 && GameScreen.smallScreen)
        placement[2] = 9;

      // The shift binds after both subtractions: height 320, table values 100 and 40 give y 90.
      if (menu == 23 && k == 0 && (GameScreen.screenMode == 5 || GameScreen.screenMode == 6 || GameScreen.screenMode == 7))
        placement[2] = GameScreen.screenHeight - GameScreen.layoutTable[31][GameScreen.screenMode] - GameScreen.layoutTable[57][GameScreen.screenMode] >> 1;

      drawGroup(g, placement[0], placement[1], placement[2]);
    }

    int selectionCount = readByte();

    // Entering another menu restarts all set positions and makes the counters be read again.
    if (currentMenu != menu)
    {
      for (int k = 0; k < selections.length; ++k)
        selections[k] = 0;

      currentMenu = menu;
      dirty = true;
    }

    for (int k = 0; k < selectionCount; ++k)
    {
      int[] placement = readPlacement();

      // first pass only records the key positions of the on-screen keyboard
      if (menu == 21 && k == 0 && keyPositions == null)
      {
        keyLayoutMode = true;
        keyPositions = new int[29][2];
        drawSpriteRow(g, placement[0], selections[k], placement[1], placement[2]);
        keyLayoutMode = false;
      }

      // Slot 1 of menu 18 is not drawn; its set index is kept as rankIcon.
      if (menu == 18 && k == 1)
      {
        GameScreen.rankIcon = placement[0];
        continue;
      }

      if ((menu == 13 || menu == 14 || menu == 15) && k >= 1 && k <= 2)
      {
        // Inverted settings: setting 0 shows position 1 and setting 1 shows position 0. The result
        // is dropped, so these slots do not animate.
        int pos = 1 - GameScreen.settings[k - 1];
        drawSpriteRow(g, placement[0], pos, placement[1], placement[2]);
        continue;
      }

      // Slots 0 to 2 of menu 21 leave selections unchanged; only slot 0 draws anything, through
      // drawKeyboard.
      if (menu == 21 && k < 3)
      {
        if (k == 0)
          drawKeyboard(g, placement[0], cursor);
        continue;
      }

      boolean draw = true;
      int pos = selections[k];

      if (menu == 24)
      {
        // Forced positions still go through drawSpriteRow, and its returned next step is stored in
        // selections.
        if (k == 0)
          pos = GameScreen.recordCount - 1;
        else if (k == 1)
          pos = GameScreen.selectedLevel;

        if (GameScreen.levelComplete && k == 2)
          draw = false;
      }

      if (menu == 26 && !gameMIDlet.gameLinkEnabled && k == 0)
        draw = false;

      // Storing the returned position moves each set one step per drawMenu call.
      if (draw)
        selections[k] = drawSpriteRow(g, placement[0], pos, placement[1], placement[2]);
    }

    int itemCount = readByte();

    for (int k = 0; k < itemCount; ++k)
    {
      int font = readByte();
      int textIndex = readByte();
      int x = readShort();
      int y = readShort();
      int anchor = readByte();
      int mode = readByte();
      int maxWidth = readByte();
      int spacing = readByte();
      g.setClip(0, 0, 352, 416);

      // Width bytes 241 and 232 are replaced by 1000 and by the screen width; other bytes are used
      // as read.
      if (maxWidth == 241)
        maxWidth = 1000;

      if (maxWidth == 232)
        maxWidth = GameScreen.screenWidth;

      // Modes 3 to 5 measure y from the bottom, 1 and 4 add x to the screen centre, and 2 and 5
      // measure x from the right. On a 240 by 320 screen, mode 4 with x 10 and y 30 gives 130 and
      // 290.
      if (mode >= 3)
        y = GameCanvas.screenHeight - y;

      if (mode == 1 || mode == 4)
        x += GameCanvas.screenWidth >> 1;

      if (mode == 2 || mode == 5)
        x = GameCanvas.screenWidth - x;

      // Font 2 is drawn with font 3.
      if (font == 2)
        font = 3;

      if (k == 0 && menu == 7 && GameScreen.hasMatch)
        textIndex = 41;

      boolean draw = true;

      if (menu == 18 && GameScreen.smallScreen)
        draw = false;

      if (menu == 26 && !gameMIDlet.gameLinkEnabled && k == 0)
        draw = false;

      if (draw)
        drawWrappedText(g, GameScreen.texts[textIndex], font, x, y, anchor, maxWidth, spacing);
    }

    if (menu == 21)
      drawTitle(g, GameScreen.layoutTable[54][GameScreen.screenMode]);

    // The counter bytes come right after the text items, so they can only be read here, once
    // readPos has passed every item.
    if (dirty)
    {
      for (int k = 0; k < 10; ++k)
        counters[k] = readByte();

      dirty = false;
    }

    // counters[9] counts down once per drawMenu call. Starting at 3, it fires on the third call
    // and then on every later call, because it stays at or below zero. Values below 100 set
    // sceneId; other values set exitScene.
    if (counters[8] != 255 && --counters[9] <= 0)
    {
      if (counters[8] < 100)
      {
        if (GameScreen.firstRun)
          GameScreen.sceneId = GameScreen.settings[2];
        else
          GameScreen.sceneId = 7;
      }
      else
      {
        GameScreen.exitScene = counters[8];
      }
    }

    readPos = savedPos;
  }

  /**
   * Moves the camera at once, with no scrolling.
   */
  public void setPosition(int x, int y)
  {
    targetX = x;
    targetY = y;
    curX = x;
    curY = y;
  }

  /**
   * With scrollSpeed 0 the camera jumps; otherwise update moves it. targetOffset is worked out
   * only when the alignment changes, using panelWidth at that moment. On a 240-wide screen with a
   * 100-wide panel, alignment 0 gives 70, 1 gives 125 and 2 gives 15.
   */
  public void setCameraTarget(int x, int y, int alignment)
  {
    if (scrollSpeed == 0)
    {
      targetX = x;
      targetY = y;
      curX = x;
      curY = y;
    }
    else
    {
      targetX = x;
      targetY = y;
    }

    if (alignMode != alignment)
    {
      alignMode = alignment;

      if (alignMode == 0)
        targetOffset = GameScreen.screenWidth - panelWidth >> 1;
      else if (alignMode == 1)
        targetOffset = GameScreen.screenWidth - 15 - panelWidth;
      else if (alignMode == 2)
        targetOffset = 15;
    }
  }

  /**
   * alignMode is stored without working out targetOffset, so a later setCameraTarget with the same
   * alignment leaves the offset unchanged.
   */
  public void setPanel(int width, int height, int speed, int alignment)
  {
    panelWidth = width;
    panelHeight = height;
    scrollSpeed = speed;
    alignMode = alignment;
  }

  /**
   * Moves by at most step toward target: 10 to 50 by 20 gives 30, and 45 to 50 gives 50. A step of
   * 0 never moves.
   */
  private int approach(int current, int target, int step)
  {
    if (target == current)
      return target;
    else if (target > current)
    {
      if (target > current + step)
        return current + step;
      else
        return target;
    }
    else if (target < current)
    {
      if (target < current - step)
        return current - step;
      else
        return target;
    }

    return target;
  }

  /**
   * row is a sprite set index. Keys 0 to 27 use set row + 1, key 28 uses set row + 2, and the
   * selected key is shown at position 1.
   */
  private void drawKeyboard(Graphics g, int row, int selected)
  {
    int gapX = 0;
    int gapY = 0;

    for (int k = 0; k < keyPositions.length; ++k)
    {
      int rowY;

      if (k == 28)
        rowY = row + 2;
      else
        rowY = row + 1;

      int highlight;

      if (k == selected)
        highlight = 1;
      else
        highlight = 0;

      drawSpriteRow(g, rowY, highlight, keyPositions[k][0], keyPositions[k][1]);
    }

    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

    // Only keys 0 to 27 get a letter, moved from the key position by layoutTable rows 55 and 56.
    for (int k = 0; k < 28; ++k)
    {
      char letter = (char) (KEY_TABLE[k][4] + 'A');
      String s = new String(new char[]{letter});
      GameScreen.fonts[3].drawString(g, s, keyPositions[k][0] + GameScreen.layoutTable[55][GameScreen.screenMode], keyPositions[k][1] + GameScreen.layoutTable[56][GameScreen.screenMode], Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  /**
   * Key 28 returns 0 and changes nothing. Key 10 removes the last letter, if any. Any other key
   * adds its letter while fewer than six are entered. All keys but 28 return -1.
   */
  public int pressKey()
  {
    if (cursor == 28)
      return 0;

    if (cursor == 10)
    {
      if (letterCount != 0)
        --letterCount;
    }
    else if (letterCount < 6)
    {
      letterCodes[letterCount++] = KEY_TABLE[cursor][4];
    }

    return -1;
  }

  public void update()
  {
    if (animX != targetOffset)
      animX = approach(animX, targetOffset, 20);

    if (curX != targetX)
      curX = approach(curX, targetX, scrollSpeed);

    // Puts the camera point at the panel's left edge. With screen 240, panel 100, animX 70 and
    // curX 300, scrollX becomes 230.
    scrollX = curX - (GameScreen.screenWidth - panelWidth - animX);

    if (scrollX < 0)
      scrollX = 0;

    if (scrollX > mapWidth - GameScreen.screenWidth)
      scrollX = mapWidth - GameScreen.screenWidth;

    if (curY != targetY)
      curY = approach(curY, targetY, scrollSpeed);

    // Centres the point vertically in the space left by the panel.
    scrollY = curY - (GameScreen.screenHeight - panelHeight >> 1);

    if (scrollY < 0)
      scrollY = 0;

    if (scrollY > mapHeight - GameScreen.screenHeight)
      scrollY = mapHeight - GameScreen.screenHeight;

    // A map narrower than the screen overrides the clamps and is centred with a negative scroll;
    // for example, map 200 on screen 240 gives -20.
    if (mapWidth < GameScreen.screenWidth)
      scrollX = mapWidth - GameScreen.screenWidth >> 1;

    if (mapHeight < GameScreen.screenHeight)
      scrollY = mapHeight - GameScreen.screenHeight >> 1;
  }

  /**
   * Paragraphs end with '%'. Text after the last '%' is never wrapped, so text without '%' gives
   * zero lines.
   */
  public void wrapLines(String text, int font, int maxWidth)
  {
    int pad = 0;
    lineCount = 0;

    while (true)
    {
      int paragraphEnd = text.indexOf("%");

      if (paragraphEnd == -1)
      {
        lineFlags = new byte[lineCount][2];
        int flagAlign = ALIGN_LEFT;
        // Lines with no tag keep the alignment and font set by the last tag; an empty tag "<>"
        // restores left alignment and font layout[15].
        byte flagSize = (byte) layout[15];

        // a leading <...> tag sets alignment (C, R) and font (1, 2) for the following lines
        for (int k = 0; k < lineCount; ++k)
        {
          int open = lines[k].indexOf("<");
          int close = lines[k].indexOf(">");

          if (open != -1 && close != -1)
          {
            // For a tag at the line start, such as "<C>Title", open is 0 and close is 2, so the
            // tag is "C".
            String tag = lines[k].substring(open + 1, close - open);
            lines[k] = lines[k].substring(close + 1, lines[k].length());

            if (tag.length() == 0)
            {
              flagAlign = ALIGN_LEFT;
              flagSize = (byte) layout[15];
            }
            else
            {
              if (tag.indexOf("C") != -1)
                flagAlign = ALIGN_CENTER;

              if (tag.indexOf("R") != -1)
                flagAlign = ALIGN_RIGHT;

              if (tag.indexOf("1") != -1)
                flagSize = (byte) layout[16];

              if (tag.indexOf("2") != -1)
                flagSize = (byte) layout[17];
            }
          }

          lineFlags[k][0] = (byte) flagAlign;
          lineFlags[k][1] = flagSize;
        }

        return;
      }

      // wrapLine leaves its last line at lines[lineCount] without counting it, so the count is
      // raised here.
      wrapLine(text.substring(0, paragraphEnd), font, maxWidth);
      ++lineCount;
      text = text.substring(paragraphEnd + 1, text.length());
    }
  }

  /**
   * Grows the line word by word, as drawWrappedText does, but stores the lines instead of drawing
   * them.
   */
  private void wrapLine(String text, int font, int maxWidth)
  {
    boolean isLast = false;
    int searchFrom = 0;

    while (true)
    {
      int lineStart = searchFrom;
      int wordEnd = text.indexOf(" ", searchFrom);

      if (wordEnd == -1)
      {
        wordEnd = text.length();
        isLast = true;
      }

      String part = text.substring(0, wordEnd);

      if (GameScreen.fonts[font].getStringWidth(part) > maxWidth && lineStart > 0)
      {
        lines[lineCount++] = text.substring(0, lineStart - 1);
        text = text.substring(lineStart, text.length());
        wordEnd = -1;
      }
      else if (isLast)
      {
        lines[lineCount] = text.substring(0, wordEnd);
        return;
      }

      searchFrom = wordEnd + 1;
    }
  }

  public void setLayout(int[] layout)
  {
    this.layout = layout;
    // Text starts inside the border, 2 pixels of margin, the header and the paddings in layout[8]
    // and layout[9].
    textX = layout[0] + layout[4] + 2 + layout[8];
    textY = layout[1] + layout[4] + 2 + layout[5] + layout[9];
    textWidth = layout[2] - (layout[8] + layout[10] + layout[4] * 2 + 2 + layout[13]);
    trackLength = layout[3] - layout[4] * 2 - layout[5] - 6;
    // For example, height 200, border 2, header 20, paddings 4 and 4 and line height 16 give (200
    // - 4 - 20 - 4 - 4 - 4) / 16 = 10 rows.
    visibleLines = (layout[3] - layout[4] * 2 - layout[5] - 4 - layout[9] - layout[11]) / layout[12];
    wrapLines(GameScreen.texts[layout[14]], 0, textWidth);

    // text fits without a scroll bar: rewrap using the bar's width too
    if (visibleLines > lineCount)
    {
      trackLength = 0;
      textWidth = layout[2] - (layout[8] + layout[10] + layout[4] * 2 + 2);
      lineCount = 0;
      wrapLines(GameScreen.texts[layout[14]], 0, textWidth);
      scrollable = false;
    }
    else
    {
      scrollable = true;
    }

    if (scrollable)
      thumbLength = trackLength * visibleLines / lineCount;

    topLine = 0;
    thumbOffset = 0;
    layoutReady = true;
  }

  public void scroll(int direction)
  {
    if (!scrollable)
      return;

    if (direction == 2 && topLine > 0)
      --topLine;

    // topLine stays between 0 and lineCount - visibleLines; direction 2 moves up and 3 moves down.
    if (direction == 3 && topLine < lineCount - visibleLines)
      ++topLine;

    // Track 168, topLine 15 and 25 lines give 100, so a 67-pixel thumb ends near the bottom of the
    // track.
    thumbOffset = trackLength * topLine / lineCount;
  }

  public void paint(Graphics g)
  {
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    g.setColor(BACKGROUND_COLOR);
    g.fillRect(layout[0], layout[1], layout[2], layout[3]);

    // Bevelled frame: BORDER_COLOR on the outer top and left, LIGHT_COLOR on the outer right and
    // bottom, bands of SHADOW_COLOR layout[4] thick, then the inner edge with the colours swapped.
    if (layout[4] != 0)
    {
      g.setColor(BORDER_COLOR);
      g.drawLine(layout[0], layout[1], layout[0], layout[1] + layout[3] - 1);
      g.drawLine(layout[0], layout[1], layout[0] + layout[2] - 1, layout[1]);
      g.setColor(LIGHT_COLOR);
      g.drawLine(layout[0] + layout[2] - 1, layout[1], layout[0] + layout[2] - 1, layout[1] + layout[3] - 1);
      g.drawLine(layout[0], layout[1] + layout[3] - 1, layout[0] + layout[2] - 1, layout[1] + layout[3] - 1);
      g.setColor(SHADOW_COLOR);
      g.fillRect(layout[0] + 1, layout[1] + 1, layout[2] - 2, layout[4]);
      g.fillRect(layout[0] + 1, layout[1] + layout[3] - layout[4] - 1, layout[2] - 2, layout[4]);
      g.fillRect(layout[0] + layout[2] - layout[4] - 1, layout[1] + 1, layout[4], layout[3] - 2);
      g.fillRect(layout[0] + 1, layout[1] + 1, layout[4], layout[3] - 2);
      g.setColor(LIGHT_COLOR);
      g.drawLine(layout[0] + layout[4] + 1, layout[1] + layout[4] + 1, layout[0] + layout[4] + 1, layout[1] + layout[3] - 2 - layout[4]);
      g.drawLine(layout[0] + layout[4] + 1, layout[1] + layout[4] + 1, layout[0] + layout[2] - 2 - layout[4], layout[1] + layout[4] + 1);
      g.setColor(BORDER_COLOR);
      g.drawLine(layout[0] + layout[2] - 2 - layout[4], layout[1] + layout[4] + 1, layout[0] + layout[2] - 2 - layout[4], layout[1] + layout[3] - 2 - layout[4]);
      g.drawLine(layout[0] + layout[4] + 1, layout[1] + layout[3] - layout[4] - 2, layout[0] + layout[2] - 2 - layout[4], layout[1] + layout[3] - layout[4] - 2);
    }

    // Header band layout[5] tall, showing text layout[6] centred at layout[7] below the border.
    if (layout[5] != 0)
    {
      g.setColor(TRACK_COLOR);
      g.fillRect(layout[0] + layout[4] + 2, layout[1] + layout[4] + 2, layout[2] - 4 - layout[4] * 2, layout[5]);
      g.setColor(BORDER_COLOR);
      g.drawLine(layout[0] + layout[4] + 1, layout[1] + layout[4] + 1 + layout[5], layout[0] + layout[2] - 2 - layout[4], layout[1] + layout[4] + 1 + layout[5]);
      drawWrappedText(g, GameScreen.texts[layout[6]], 0, layout[0] + layout[4] + layout[2] / 2, layout[1] + layout[4] + layout[7], Graphics.TOP | Graphics.HCENTER, 1000, 0);
    }

    if (scrollable)
    {
      g.setColor(LIGHT_COLOR);
      // Track and thumb sit inside the right border, layout[13] wide, starting below the header.
      g.fillRect(layout[0] + layout[2] - 3 - layout[4] - layout[13], layout[1] + layout[5] + layout[4] + 3, layout[13], trackLength);
      g.setColor(BAR_COLOR);
      g.fillRect(layout[0] + layout[2] - 3 - layout[4] - layout[13], layout[1] + layout[5] + layout[4] + 3 + thumbOffset, layout[13], thumbLength);
    }

    // Shows at most visibleLines rows, starting at topLine.
    int rows = visibleLines;

    if (rows > lineCount)
      rows = lineCount;

    for (int i = 0; i < rows; ++i)
    {
      byte size = lineFlags[i + topLine][1];

      // Each line uses its own font and alignment; centred lines use the middle of textWidth,
      // right-aligned lines its end.
      if (lineFlags[i + topLine][0] == ALIGN_LEFT)
        drawWrappedText(g, lines[i + topLine], size, textX, textY + i * layout[12], Graphics.TOP | Graphics.LEFT, 1000, 0);
      else if (lineFlags[i + topLine][0] == ALIGN_CENTER)
        drawWrappedText(g, lines[i + topLine], size, textX + (textWidth >> 1), textY + i * layout[12], Graphics.TOP | Graphics.HCENTER, 1000, 0);
      else if (lineFlags[i + topLine][0] == ALIGN_RIGHT)
        drawWrappedText(g, lines[i + topLine], size, textX + textWidth, textY + i * layout[12], Graphics.TOP | Graphics.RIGHT, 1000, 0);
    }
  }
}

package base.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads a class-path resource of KEY=value lines. Blank lines and lines without '=' are skipped;
 * a value runs to the end of its line.
 */
public class ConfigReader
{
  private Hashtable values = new Hashtable();

  public ConfigReader(String name, boolean unicode) throws Exception
  {
    InputStream in = getClass().getResourceAsStream(name);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    int b;

    while ((b = in.read()) != -1)
      bytes.write(b);

    in.close();

    // Texts are UTF-8; the settings file is plain ASCII.
    String text = unicode ? new String(bytes.toByteArray(), "UTF-8") : new String(bytes.toByteArray());
    int start = 0;

    while (start < text.length())
    {
      int end = text.indexOf('\n', start);

      if (end == -1)
        end = text.length();

      String line = text.substring(start, end);

      if (line.endsWith("\r"))
        line = line.substring(0, line.length() - 1);

      int eq = line.indexOf('=');

      if (eq > 0)
        values.put(line.substring(0, eq).trim(), line.substring(eq + 1));

      start = end + 1;
    }
  }

  public int readInt(String key, int defaultValue)
  {
    try
    {
      return Integer.parseInt(((String) values.get(key)).trim());
    }
    catch (Exception e)
    {
      return defaultValue;
    }
  }

  public String readString(String key)
  {
    return (String) values.get(key);
  }
}

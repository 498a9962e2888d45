/*
 * Static helpers that build an Image from a resource path, a byte array or a path string. Each
 * returns null for a null input, and their catch blocks also turn a failed load into null.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageLoader
{
  /**
   * Private constructor, so the class is used only through its static methods.
   */
  private ImageLoader()
  {
  }

  public static Image loadResource(String path)
  {
    Image img = null;

    if(path != null)
    {
      char c0 = path.charAt(0);

      // A leading '#' marks a resource path
      if(c0 == '#')
      {
        // A '#' prefix becomes an absolute path: "#img/a.png" and "#/img/a.png" both become
        // "/img/a.png".
        char c1 = path.charAt(1);

        if(c1 != '/')
        {
          path = '/' + path.substring(1); // Resource is located in root
                                          // of JAR file
        }
        else
        {
          path = path.substring(1);
        }

      }

      // The resource is looked up through the Runtime class's getResourceAsStream; paths without
      // '#' are used unchanged.
      InputStream i = Runtime
          .getRuntime().getClass().getResourceAsStream(path);

      try
      {
        if(i != null)
          img = Image.createImage(i);
      }
      catch(IOException e)
      {
      }
      finally
      {
        // The stream is closed whether or not decoding succeeded.
        if(i != null)
          try
          {
            i.close();
          }
          catch(IOException ex)
          {
          }
        i = null;
      }
    }
    return img;
  }

  public static Image createFromBytes(byte[] bs)
  {
    if(bs == null)
      return null;
    Image img = null;

    try
    {
      img = Image.createImage(bs, 0, bs.length);
    }
    catch(Exception e)
    {
    }
    return img;
  }

  public static Image createFromPath(String path)
  {
    if(path == null)
      return null;
    Image img = null;

    try
    {
      img = Image.createImage(path);
    }
    catch(Exception e)
    {
    }
    return img;
  }
}

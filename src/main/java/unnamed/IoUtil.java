package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import javax.microedition.io.Connection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class IoUtil {
  // Ctor.
  private IoUtil() {
  }

  /**
   * Closes any of the listed stream, store or connection types and ignores close failures. Any
   * other non-null type throws a RuntimeException.
   */
  public static void close(Object stream) {
    if (stream == null) {
      return;
    }

    if (stream instanceof InputStream) {
      final InputStream tmpStream = (InputStream) stream;

      try {
        tmpStream.close();
      } catch (IOException e) {
        // Ignore this problem.
      } finally {
        stream = null;
      }
    } else if (stream instanceof OutputStream) {
      final OutputStream tmpStream = (OutputStream) stream;

      try {
        tmpStream.close();
      } catch (IOException e) {
        // Ignore this problem.
      } finally {
        stream = null;
      }
    } else if (stream instanceof RecordStore) {
      final RecordStore tmpStream = (RecordStore) stream;

      try {
        tmpStream.closeRecordStore();
      } catch (RecordStoreException e) {
        // Ignore.
      } finally {
        stream = null;
      }
    } else if (stream instanceof Reader) {
      final Reader reader = (Reader) stream;

      try {
        reader.close();
      } catch (IOException e) {
        // Ignore.
      } finally {
        stream = null;
      }
    } else if (stream instanceof Writer) {
      final Writer writer = (Writer) stream;

      try {
        writer.close();
      } catch (IOException e) {
        // Ignore.
      } finally {
        stream = null;
      }
    } else if (stream instanceof Connection) {
      final Connection connection = (Connection) stream;

      try {
        connection.close();
      } catch (IOException e) {
        // Ignore.
      } finally {
        stream = null;
      }
    } else {
      throw new RuntimeException("Stream is not support");
    }
  }

  /**
   * Synchronized on the class. A null path throws; a blank path or a missing resource returns null.
   */
  public synchronized static byte[] readResource(String path) {
    byte[] b = null;

    if (path == null) {
      throw new RuntimeException("path must not null");
    }

    path = path.trim();

    if (path.length() <= 0) {
      return b;
    }

    // The leading '/' makes the lookup absolute from the resource root. For example, "img/a.png"
    // becomes "/img/a.png".
    if (path.charAt(0) != '/') {
      path = '/' + path;
    }

    InputStream i = null;
    ByteArrayOutputStream o = null;

    i = Runtime.getRuntime().getClass().getResourceAsStream(path);
    if (i == null) {
      return b;
    }
    o = new ByteArrayOutputStream();

    byte[] buffer = new byte[16];
    int readed = 0;

    try {
      while ((readed = i.read(buffer)) != -1) {
        o.write(buffer, 0, readed);
      }

      // Reached only when the whole resource was read. A read error leaves b null.
      b = o.toByteArray();
    } catch (IOException e) {
      // Return null on read failure.
    } finally {
      close(o);
      o = null;
      close(i);
      i = null;

      buffer = null;
    }

    return b;
  }


  /**
   * Writes a string to a <code>DataOutputStream</code>, that can handle <code>null</code> values. <p/> The
   * <code>null</code> string is valid. <p/> An <code>null</code> string has the following format: A 0x00 byte. A
   * non- <code>null</code> string has the following format: A 0x01 byte, followed by the standard
   * <code>writeUTF</code> string.
   */
  public static void writeNullableString(DataOutputStream out, String s) throws IOException {
    // A null stream writes nothing.
    if (out == null) {
      return;
    }

    if (s != null) {
      // A non-null string.
      out.write(1);

      // The string itself.
      out.writeUTF(s);
    }
    else {
      // A null string.
      out.write(0);
    }
  }


  /**
   * Reads a string from a <code>DataInputStream</code>, that can handle <code>null</code> values. <p/> The
   * <code>null</code> string is valid. <p/> An <code>null</code> string has the following format: A 0x00 byte. A
   * non- <code>null</code> string has the following format: A 0x01 byte, followed by the standard
   * <code>readUTF</code> string.
   */
  public static String readNullableString(DataInputStream in) throws IOException {
    if (in == null) {
      return null;
    }

    String s = null;

    // Any marker other than 1, including end of stream (-1), yields null without reading further.
    if (in.read() == 1) {
      // A non-null string.
      s = in.readUTF();
    }

    return s;
  }

}

/*
 * Holds shared lookup data that the static initializer fills once, when the class is first used:
 * MIME type to file extension, extension back to MIME type for images only, one descriptor MIME
 * type, and four system fonts. The class cannot be instantiated, and every table is public and can
 * be changed by any caller.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class MimeTypes {
   /**
    * Several audio types share ".mp3", so this map cannot simply be inverted into extensionToMime.
    * Keys match case-sensitively, since Hashtable compares them with equals.
    */
   public static Hashtable mimeToExtension = new Hashtable(23);
   /**
    * Covers only the five image extensions, with both ".jpg" and ".jpeg" giving "image/jpeg".
    * Lookups need the leading dot and exact lower case.
    */
   public static Hashtable extensionToMime = new Hashtable(5);
   public static Vector descriptorTypes = new Vector(1);
   public static Font defaultFont;
   public static Font tinyFont;
   public static Font baseFont;
   public static Font largeFont;

   static {
      mimeToExtension.put("image/jpeg", ".jpg");
      mimeToExtension.put("image/bmp", ".bmp");
      mimeToExtension.put("image/gif", ".gif");
      mimeToExtension.put("image/png", ".png");
      mimeToExtension.put("image/x-xbitmap", ".xbm");
      mimeToExtension.put("audio/basic", ".au");
      mimeToExtension.put("audio/x-midi", ".mid");
      mimeToExtension.put("audio/x-mpeg", ".mp3");
      mimeToExtension.put("audio/x-ms-wma", ".wma");
      mimeToExtension.put("application/x-smaf", ".mmf");
      mimeToExtension.put("audio/mcdf", ".dxm");
      mimeToExtension.put("audio/mpeg", ".mp3");
      mimeToExtension.put("audio/mp3", ".mp3");
      mimeToExtension.put("audio/x-wav", ".wav");
      mimeToExtension.put("video/msvideo", ".avi");
      mimeToExtension.put("application/msword", ".doc");
      mimeToExtension.put("text/plain", ".txt");
      mimeToExtension.put("audio/AMR-WB-encrypted", ".3gp");
      mimeToExtension.put("application/zip", ".zip");
      mimeToExtension.put("application/vnd.ms-excel", ".xls");
      mimeToExtension.put("application/java-archive", ".jar");
      mimeToExtension.put("x-epoc/x-sisx-app", ".sisx");
      mimeToExtension.put("application/vnd.symbian.install", ".sis");
      extensionToMime.put(".jpg", "image/jpeg");
      extensionToMime.put(".jpeg", "image/jpeg");
      extensionToMime.put(".bmp", "image/bmp");
      extensionToMime.put(".gif", "image/gif");
      extensionToMime.put(".png", "image/png");
      descriptorTypes.addElement("text/vnd.sun.j2me.app-descriptor");
      defaultFont = Font.getDefaultFont();
      // The three sized fonts all use the system face in plain style and differ only in size.
      tinyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
   }

   private MimeTypes() {
   }
}

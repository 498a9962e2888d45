/*
 * Percent-encodes text for URLs. Each method turns the string into bytes in the given charset,
 * UTF-8 when none is given, keeps a set of ASCII characters and writes every other byte through
 * toPercentHex as % and two upper-case hex digits. encode keeps only letters and digits and falls
 * back to the platform charset. encodeWithSafeChars takes the set of kept characters as a
 * parameter and throws on an unknown charset; encodeQuery and encodeUtf8 build on it.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public class UrlEncoder
{

    private UrlEncoder()
    {
    }

    public static String encode(String text, String encoding)
    {
        String encodedUrl;
        encodedUrl = "";
        // Null text gives an empty string.
        if(text != null && text.length() >= 0)
        {
            String enc = null;
            if(encoding == null || encoding.trim().length() == 0)
                encoding = "UTF-8";
            enc = encoding.toUpperCase();
            byte encbytes[] = null;
            try
            {
                encbytes = text.getBytes(enc);
            }
            catch(UnsupportedEncodingException uee)
            {
                // An unknown charset falls back to the platform default instead of failing.
                encbytes = text.getBytes();
            }
            StringBuffer result = new StringBuffer();
            for(int i = 0; i < encbytes.length; i++)
            {
                byte val = encbytes[i];
                // Only bytes 48 to 57, 97 to 122 and 65 to 90, the ASCII digits and letters, pass
                // through, so "a b" becomes "a%20b".
                if(val >= 48 && val <= 57)
                    result.append((char)val);
                else
                if(val >= 97 && val <= 122)
                    result.append((char)val);
                else
                if(val >= 65 && val <= 90)
                    result.append((char)val);
                else
                    result.append(toPercentHex(val));
            }

            encodedUrl = result.toString();
            result.delete(0, result.length());
            result.setLength(0);
            result = null;
            encbytes = null;
            enc = null;
        }
        return encodedUrl;
    }

    public static String encodeWithSafeChars(String text, String encoding, String safeChars)
        throws UnsupportedEncodingException
    {
        if(text == null || text.length() < 0)
            return "";
        String enc = null;
        if(encoding == null || encoding.trim().length() == 0)
            encoding = "UTF-8";
        enc = encoding.toUpperCase();
        byte b[] = text.getBytes(enc);
        StringBuffer buffer = new StringBuffer();
        int length = b.length;
        // A null set uses the default set, which leaves out '/', ':', '?' and space.
        if(safeChars == null)
            safeChars = "!'()*-.0123456789;=@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
        for(int i = 0; i < length; i++)
        {
            byte aByte = b[i];
            // Bytes of 0x80 and above are negative, so the cast gives a char outside ASCII and
            // they are escaped: "é" in UTF-8 becomes "%C3%A9".
            char ch = (char)aByte;
            if(safeChars.indexOf(ch) != -1)
                buffer.append(ch);
            else
                buffer.append(toPercentHex(aByte));
        }

        String value = buffer.toString();
        buffer.delete(0, buffer.length());
        buffer.setLength(0);
        buffer = null;
        b = null;
        enc = null;
        return value;
    }

    public static String encodeQuery(String text, String encoding)
        throws UnsupportedEncodingException
    {
        // The query set also keeps '/', ':' and '?'. A space becomes %20, '&' becomes %26 and '#'
        // becomes %23.
        String escaped = encodeWithSafeChars(text, encoding, "!'()*-./0123456789:;=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz");
        return escaped;
    }

    public static String encodeUtf8(String text)
    {
        try
        {
            String encodedUrl = encodeQuery(text, "UTF-8");
            return encodedUrl;
        }
        catch(UnsupportedEncodingException e) { }
        // If UTF-8 is not supported, the result is an empty string.
        return "";
    }

    private static String toPercentHex(byte b)
    {
        // Masking with 0xf after the shift drops the sign extension, so byte 0xC3 (-61) gives high
        // 12 and low 3. Digits 0 to 9 map to '0'+n and 10 to 15 map to 'A'+n-10, giving "%C3".
        int rem = b & 0xf;
        int quo = b >> 4 & 0xf;
        if(rem > 9)
            rem = (rem + 65) - 10;
        else
            rem += 48;
        if(quo > 9)
            quo = (quo + 65) - 10;
        else
            quo += 48;
        StringBuffer buffer = new StringBuffer();
        buffer.append('%');
        buffer.append((char)quo);
        buffer.append((char)rem);
        String value = buffer.toString();
        buffer.delete(0, buffer.length());
        buffer.setLength(0);
        buffer = null;
        return value;
    }
}

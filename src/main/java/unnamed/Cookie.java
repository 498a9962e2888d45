/*
 * One stored cookie with a binary record format: writeTo writes a 0 marker, then host, name,
 * value, three optional fields each behind a presence byte, and the secure flag, while a cookie
 * whose name or value is blank writes only -1. readFrom reads the same layout and stops after the
 * marker when it shows an empty record or end of stream. toHeaderValue gives the name=value form.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Cookie
 */
public class Cookie
{
    String value = "";
    String path = "";
    String domain = "";
    /**
     * expiry is not part of the stored record.
     */
    long expiry = 0;
    String name = "";
    boolean secure = false;
    String host = "";
    /**
     * Unlike the other strings it starts null, so writeTo writes its presence byte as 0 until it
     * is set.
     */
    String expires;

    public Cookie()
    {

    }

    public void readFrom(DataInputStream in) throws IOException
    {
        // read returns -1 when the stream has ended.
        int flag = in.read();
        // write(-1) marks an empty record and reads back as 0xFF
        if ((host != null) && (flag != -1) && (flag != 0xFF))
        {

            host = in.readUTF();
            name = in.readUTF();
            value = in.readUTF();

            // Expires, domain and path each follow a presence byte. Only 1 means a UTF string
            // follows, matching writeTo.
            int f = in.read();
            if (f == 1)
            {
                expires = in.readUTF();
            }

            f = in.read();
            if (f == 1)
            {
                domain = in.readUTF();
            }

            f = in.read();
            if (f == 1)
            {
                path = in.readUTF();
            }

            secure = in.readBoolean();

        }

    }

    public void writeTo(DataOutputStream out) throws IOException
    {
        // A name or value of only whitespace counts as empty.
        if ((name != null) && (name.trim().length() != 0) && (value != null)
                && (value.trim().length() != 0))
        {
            out.write(0);

            out.writeUTF(host);
            out.writeUTF(name);
            out.writeUTF(value);

            if (expires != null)
            {
                out.write(1);
                out.writeUTF(expires);
            }
            else
            {
                out.write(0);
            }

            if (domain != null)
            {
                out.write(1);
                out.writeUTF(domain);
            }
            else
            {
                out.write(0);
            }

            if (path != null)
            {
                out.write(1);
                out.writeUTF(path);
            }
            else
            {
                out.write(0);
            }

            out.writeBoolean(secure);

        }
        else
        {
            out.write(-1);
        }

    }

    /**
     * Builds "name=value"; the appended semicolon is removed at once, so name "sid" and value "42"
     * give "sid=42". Path, domain and the other fields are not included.
     */
    public String toHeaderValue()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(name);
        sb.append('=');
        sb.append(value);
        sb.append(';');
        if (sb.charAt(sb.length() - 1) == ';')
        {
            sb.deleteCharAt(sb.length() - 1);
        }

        String result = sb.toString();
        sb.delete(0, result.length());
        sb.setLength(0);
        sb = null;
        return result;
    }
}

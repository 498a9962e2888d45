/*
 * Builds the request URL for a form-like target from a base URL, an optional template with $(name)
 * placeholders, and a table of named parameters whose values can refer to variables of the page
 * given by setContext. For GET, a template wins over the parameters; otherwise the parameters are
 * URL-encoded and appended to the base URL, and other methods get the base URL alone. Encoding
 * uses the first token of the charset, or defaultValue when no charset is set, and buildUrl falls
 * back to UTF-8 when that charset is unsupported. readFrom and writeTo store the label, charset,
 * base URL, method, default value and parameters, but not the template or the context.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

public class UrlBuilder
{
    private String label;
    private WebPage context;
    private String charset;
    private String method;
    private String baseUrl;
    private String defaultValue;
    private String template;
    /**
     * Keys map to raw values; a value starting with '$' is resolved against the page state each
     * time the parameters are encoded.
     */
    private final Hashtable params = new Hashtable();

    public void setLabel(String s)
    {
        label = s;
    }

    public void setTemplate(String s)
    {
        template = s;
    }

    public String getMethod()
    {
        // A null method is replaced by Config.methodGet and kept, so later calls see the stored
        // value.
        if(method == null)
            method = Config.methodGet;
        return method;
    }

    public void setMethod(String s)
    {
        method = s;
    }

    public void setBaseUrl(String s)
    {
        baseUrl = s;
    }

    public void setDefaultValue(String s)
    {
        defaultValue = s;
    }

    public void addParam(String s, String s1)
    {
        if(s == null || s1 == null)
        {
            return;
        } else
        {
            // The first value for a key wins and later adds for it are ignored, whereas readFrom
            // overwrites.
            if(params.containsKey(s))
                return;
            params.put(s, s1);
            return;
        }
    }

    public String getParam(String s)
    {
        if(s == null)
            return s;
        if(!params.containsKey(s))
            return null;
        else
            return (String)params.get(s);
    }

    public void setCharset(String s)
    {
        charset = s;
    }

    public String buildUrl()
    {
        // Empty as well as null methods become Config.methodGet here, and the comparison ignores
        // case, so "GET" and "get" both take the GET path.
        if(method == null || method.length() == 0)
            method = Config.methodGet;
        boolean flag = "get".equals(method.toLowerCase());
        if(flag)
        {
            // Whenever a template is set it decides the result, and the parameter table is not
            // appended on this path.
            if(template != null)
            {
                String s;
                try
                {
                    // An unsupported charset retries with UTF-8, then gives "".
                    s = expandTemplate(charset);
                }
                catch(UnsupportedEncodingException unsupportedencodingexception)
                {
                    try
                    {
                        s = expandTemplate("UTF-8");
                    }
                    catch(UnsupportedEncodingException unsupportedencodingexception1)
                    {
                        s = "";
                    }
                }
                return s;
            }
            // Example: base /s?a=1 with parameter q=x gives /s?a=1&q=x, and base /s gives /s?q=x;
            // if encoding fails in both charsets or yields only blanks, the base URL is returned
            // alone.
            if(baseUrl != null)
            {
                StringBuffer stringbuffer = new StringBuffer();
                stringbuffer.append(baseUrl);
                String s1;
                try
                {
                    s1 = getEncodedParams();
                }
                catch(UnsupportedEncodingException unsupportedencodingexception2)
                {
                    try
                    {
                        s1 = encodeParams("UTF-8");
                    }
                    catch(UnsupportedEncodingException unsupportedencodingexception4)
                    {
                        s1 = null;
                    }
                }
                if(s1 != null && s1.trim().length() > 0) {
                    if(baseUrl.indexOf('?') != -1)
                        stringbuffer.append('&');
                    else
                        stringbuffer.append('?');
                    stringbuffer.append(s1);
                }
                return stringbuffer.toString();
            }
        } else
        if(baseUrl != null)
            return baseUrl;
        // Reached for GET with neither template nor base URL, and for other methods without a base
        // URL.
        return "";
    }

    // Appends the template to the base URL, replacing each $(name) with its resolved, encoded value
    private String expandTemplate(String s)
        throws UnsupportedEncodingException
    {
        StringBuffer stringbuffer = new StringBuffer();
        StringBuffer stringbuffer1 = new StringBuffer();
        String s1;
        // With charset "UTF-8, ISO-8859-1" the encoding is "UTF-8"; with no charset it is
        // defaultValue, which may itself be null.
        if(s != null)
        {
            int i = s.indexOf(',');
            if(i != -1)
                s = s.substring(0, i);
            s1 = s.trim();
        } else
        {
            s1 = defaultValue;
        }
        // Without a base URL the template is ignored and the result is empty.
        if(baseUrl != null)
        {
            stringbuffer.append(baseUrl);
            if(template.length() > 0)
            {
                boolean flag = false;
                for(int j = 0; j < template.length(); j++)
                {
                    char c = template.charAt(j);
                    // A '$' outside a placeholder and not followed by '(' is kept as is; a last
                    // '$' is read as followed by another '$'.
                    if(c == '$')
                    {
                        char c1 = j + 1 < template.length() ? template.charAt(j + 1) : '$';
                        // Seeing "$(" starts collecting a placeholder name and skips the '('.
                        if(c1 == '(')
                        {
                            flag = true;
                            j++;
                        } else
                        if(flag)
                            stringbuffer1.append(c1);
                        else
                            stringbuffer.append('$');
                    } else
                    if(c == ')')
                    {
                        if(flag)
                        {
                            // The name is wrapped again as $(name) before resolving. Example:
                            // template q=$(word) with base /s? and word resolving to "a b" gives
                            // /s?q= followed by "a b" encoded; a blank result drops the
                            // placeholder.
                            stringbuffer1.append(')');
                            stringbuffer1.insert(0, "$(");
                            String s2 = resolveExpression(stringbuffer1.toString());
                            if(s2 != null && s2.trim().length() > 0)
                                if(s1 == null)
                                    stringbuffer.append(UrlEncoder.encodeQuery(s2, defaultValue));
                                else
                                    stringbuffer.append(UrlEncoder.encodeQuery(s2, s1));
                            // The collector is reset so the next placeholder starts empty.
                            stringbuffer1 = new StringBuffer();
                        } else
                        {
                            stringbuffer.append(c);
                        }
                        flag = false;
                    } else
                    if(flag)
                        stringbuffer1.append(c);
                    else
                        stringbuffer.append(c);
                }

                // A placeholder left open at the end is copied as its bare name without the "$("
                // that started it, so template q=$(word gives base plus q=word.
                if(flag && stringbuffer1.length() > 0)
                    stringbuffer.append(stringbuffer1.toString());
            }
            return stringbuffer.toString();
        } else
        {
            return "";
        }
    }

    private String resolveExpression(String s)
    {
        // Without a context or page state the text comes back unchanged, so "$(word)" itself is
        // then encoded into the URL; a null result becomes "".
        WebPage webpage = context;
        if(webpage != null)
        {
            ParameterMap parametermap = webpage.getPageState();
            if(s != null && s.length() > 0 && parametermap != null)
                s = ParameterMap.resolveVariable(s, webpage);
        }
        if(s == null)
            s = "";
        return s;
    }

    public void setContext(WebPage webpage)
    {
        context = webpage;
    }

    /**
     * Uses the same first-token rule as expandTemplate, so charset "UTF-8, ISO-8859-1" gives
     * "UTF-8".
     */
    public String getCharset()
    {
        String s = charset;
        String s1;
        if(s != null)
        {
            int i = s.indexOf(',');
            if(i != -1)
                s = s.substring(0, i);
            s1 = s.trim();
        } else
        {
            s1 = defaultValue;
        }
        return s1;
    }

    public String getEncodedParams()
        throws UnsupportedEncodingException
    {
        return encodeParams(getCharset());
    }

    /**
     * Like getEncodedParams, but it retries in UTF-8 when the charset is unsupported and returns
     * null when that also fails.
     */
    public String getEncodedTarget()
    {
        String s = getCharset();
        String s1;
        try
        {
            s1 = encodeParams(s);
        }
        catch(UnsupportedEncodingException unsupportedencodingexception1)
        {
            try
            {
                s1 = encodeParams("UTF-8");
            }
            catch(UnsupportedEncodingException unsupportedencodingexception2)
            {
                s1 = null;
            }
        }
        return s1;
    }

    public String encodeParams(String s)
        throws UnsupportedEncodingException
    {
        StringBuffer stringbuffer = new StringBuffer();
        ParameterMap parametermap = null;
        if(context != null)
            parametermap = context.getPageState();
        if(params != null)
        {
            for(Enumeration enumeration = params.keys(); enumeration.hasMoreElements();)
            {
                // Hashtable enumeration order is unspecified, so the order of pairs in the result
                // need not match the order of the addParam calls.
                String s1 = (String)enumeration.nextElement();
                String s2 = (String)params.get(s1);
                stringbuffer.append(UrlEncoder.encodeWithSafeChars(s1, s, null));
                stringbuffer.append('=');
                // Only values beginning with '$' are resolved, and only when the context has page
                // state; a null resolution is sent as an empty value.
                if(s2.length() > 0 && s2.charAt(0) == '$' && parametermap != null)
                    s2 = ParameterMap.resolveVariable(s2, context);
                if(s2 == null)
                    s2 = "";
                stringbuffer.append(UrlEncoder.encodeWithSafeChars(s2, s, null));
                stringbuffer.append('&');
            }

        }
        String s3 = stringbuffer.toString();
        // Each pair ends with '&', so the last one is trimmed; with no parameters the result is
        // "".
        if(s3.length() > 0 && s3.charAt(s3.length() - 1) == '&')
            s3 = s3.substring(0, s3.length() - 1);
        return s3;
    }

    public void clearParams()
    {
        if(params != null)
            params.clear();
    }

    public void readFrom(DataInputStream datainputstream)
        throws IOException
    {
        if(datainputstream != null)
        {
            // Fields are trimmed on read, so the " " that writeTo stores for a blank field comes
            // back as "" rather than null.
            label = datainputstream.readUTF().trim();
            charset = datainputstream.readUTF().trim();
            baseUrl = datainputstream.readUTF().trim();
            method = datainputstream.readUTF().trim();
            defaultValue = datainputstream.readUTF().trim();
            // A false flag means no count or pairs follow; the pairs are put directly, replacing
            // any existing value for the same key.
            boolean flag = datainputstream.readBoolean();
            if(flag)
            {
                int i = datainputstream.readInt();
                for(int j = 0; j < i; j++)
                {
                    String s = datainputstream.readUTF();
                    String s1 = datainputstream.readUTF();
                    params.put(s, s1);
                }

            }
        }
    }

    public void writeTo(DataOutputStream dataoutputstream)
        throws IOException
    {
        if(dataoutputstream != null)
        {
            String s = label;
            // Blank or null fields are written as a single space because DataOutputStream.writeUTF
            // throws on null; the field order here must match readFrom.
            if(label == null || label.trim().length() == 0)
                s = " ";
            dataoutputstream.writeUTF(s);
            s = charset;
            if(charset == null || charset.trim().length() == 0)
                s = " ";
            dataoutputstream.writeUTF(s);
            s = baseUrl;
            if(baseUrl == null || baseUrl.trim().length() == 0)
                s = " ";
            dataoutputstream.writeUTF(s);
            s = method;
            if(method == null || method.trim().length() == 0)
                s = " ";
            dataoutputstream.writeUTF(s);
            s = defaultValue;
            if(defaultValue == null || defaultValue.trim().length() == 0)
                s = " ";
            dataoutputstream.writeUTF(s);
            int i = params.size();
            // An empty table writes only false, with no count.
            boolean flag = i > 0;
            dataoutputstream.writeBoolean(flag);
            if(flag)
            {
                dataoutputstream.writeInt(i);
                for(Enumeration enumeration = params.keys(); enumeration.hasMoreElements();)
                {
                    String s1 = (String)enumeration.nextElement();
                    String s2 = (String)params.get(s1);
                    dataoutputstream.writeUTF(s1);
                    dataoutputstream.writeUTF(s2);
                }

            }
        }
    }
}

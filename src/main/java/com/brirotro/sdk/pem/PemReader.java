/*
 * Reads PEM blocks line by line from any Reader. readPemObject skips lines until one starts with
 * the BEGIN marker and takes the type from it. readObjectBody then collects header lines and the
 * base64 body up to the matching END marker and decodes the body. If the stream ends before any
 * BEGIN line, the result is null.
 */
package com.brirotro.sdk.pem;

import com.brirotro.sdk.base64.Base64Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class PemReader
    extends BufferedReader
{
	public static final String BEGIN = "-----BEGIN ";

	public static final String END = "-----END ";
	
    public PemReader(Reader reader)
    {
        super(reader);
    }

    /**
     * Reads header lines and base64 content up to the end marker of the given type.
     */
    public final PemObject readObjectBody(String type) throws IOException
    {
        String endMarker = "-----END " + type;
        String line;
        StringBuffer buf = new StringBuffer();
        List headers = new ArrayList();

        while ((line = readLine()) != null)
        {
            // Any line containing a colon is taken as a header, split at the first colon, with the
            // value trimmed. For example, "Proc-Type: 4,ENCRYPTED" gives name "Proc-Type" and
            // value "4,ENCRYPTED".
            if (line.indexOf(":") >= 0)
            {
                int index = line.indexOf(':');
                String hdr = line.substring(0, index);
                String value = line.substring(index + 1).trim();

                headers.add(new PemHeader(hdr, value));

                continue;
            }

            // The end marker may appear anywhere in the line, and its trailing dashes are not
            // checked.
            if (line.indexOf(endMarker) != -1)
            {
                break;
            }

            // Body lines are trimmed and joined without separators before decoding.
            buf.append(line.trim());
        }
        
        // Running out of input before the end marker raises an error rather than returning a
        // partial object.
        if (line == null)
        {
            throw new IOException(endMarker + " not found");
        }

        return new PemObject(type, headers, Base64Util.decode(buf.toString()));
    }

    public PemObject readPemObject() throws IOException
    {
        String line = readLine();
        
        while (line != null && !line.startsWith(BEGIN))
        {
            line = readLine();
        }
        
        if (line != null)
        {
            String temp = line.substring((BEGIN).length());
            // The type is the text after BEGIN up to the first dash; for example, "-----BEGIN
            // CERTIFICATE-----" gives "CERTIFICATE".
            int i = temp.indexOf('-');

            // An empty type or a line without a following dash yields null, even though a BEGIN
            // line was found.
            if (i > 0)
            {
                String type = temp.substring(0, i);
                return readObjectBody(type);
            }
        }

        return null;
    }

}

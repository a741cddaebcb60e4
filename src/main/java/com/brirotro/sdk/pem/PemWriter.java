/*
 * Writes PemObjects in PEM form: a BEGIN line, optional header lines followed by a blank line, the
 * content base64-encoded in lines of at most 64 characters, and an END line. getOutputSize
 * predicts the character count of that output from the platform line separator's length.
 */
package com.brirotro.sdk.pem;

import com.brirotro.sdk.base64.Base64Util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

public class PemWriter
    extends BufferedWriter
{
    public static final int LINE_LENGTH = 64;
    
    public char[] lineBuffer = new char[LINE_LENGTH];

    /**
     * Used only by getOutputSize; the writing methods emit separators through newLine().
     */
    public final int nlLength;

    public PemWriter(Writer out)
    {
        super(out);
        String nl = System.lineSeparator();
        if (nl != null)
        {
            nlLength = nl.length();
        } else {
            nlLength = 2;
        }
    }

    /**
     * The fixed text of the two boundary lines is 16 and 14 characters, so the boundaries count 2
     * * type length + 30 + 2 separators. For example, "CERTIFICATE" with a 1-character separator
     * gives 22 + 30 + 2 = 54.
     */
    public int getOutputSize(PemObject obj)
    {
        // BEGIN and END boundaries.
        int size = (2 * (obj.getType().length() + 10 + nlLength)) + 6 + 4;
        
        if (!obj.getHeaders().isEmpty())
        {
            for (Iterator it = obj.getHeaders().iterator(); it.hasNext();)
            {
                PemHeader hdr = (PemHeader)it.next();
                
                size += hdr.getName().length() + ": ".length() + hdr.getValue().length() + nlLength;
            }
            
            // One extra separator for the blank line after the headers.
            size += nlLength;
        }
        
        // base64 encoding
        int dataLen = ((obj.getContent().length + 2) / 3) * 4;
        
        // Base64 of n bytes takes 4 * ceil(n / 3) characters, plus one separator per 64-character
        // line. For example, 100 bytes give 136 characters over 3 lines.
        size += dataLen + (((dataLen + LINE_LENGTH - 1) / LINE_LENGTH) * nlLength);
        
        
        return size;
    }

    public final void writeBytes(
        byte[]  data) 
        throws IOException
    {
        byte[]  b64Data = Base64Util.encode(data);
        
        // Copies up to 64 encoded bytes at a time into lineBuffer and ends each chunk with a line
        // separator. If the encoding is empty, no body lines are written.
        for (int i = 0; i < b64Data.length; i += lineBuffer.length)
        {
            int index = 0;
            
            for (int j = 0; j != lineBuffer.length; j++)
            {
                if ((i + j) >= b64Data.length)
                {
                    break;
                }
                // Base64 output is ASCII, so casting each byte to char gives the same character.
                lineBuffer[index++] = (char)b64Data[i + j];
            }
            
            write(lineBuffer, 0, index);
            newLine();
        }
    }

    public void writeObject(PemObjectGenerator obj) throws IOException
    {
        // generate is called once, and all parts are written from the object it returns.
        PemObject     objGen = obj.generate();

        writeHeader(objGen.getType());
        
        if (!objGen.getHeaders().isEmpty())
        {
            for (Iterator it = objGen.getHeaders().iterator(); it.hasNext();)
            {
                PemHeader hdr = (PemHeader)it.next();
                
                write(hdr.getName());
                write(": ");
                write(hdr.getValue());
                newLine();
            }
            
            // Blank line separating the headers from the base64 body, written only when headers
            // exist.
            newLine();
        }
        
        writeBytes(objGen.getContent());
        writeFooter(objGen.getType());
    }

    public final void writeFooter(
        String  type) 
        throws IOException
    {
        write("-----END " + type + "-----");
        newLine();
    }

    public final void writeHeader(
        String  type) 
        throws IOException
    {
        write("-----BEGIN " + type + "-----");
        newLine();
    }
}

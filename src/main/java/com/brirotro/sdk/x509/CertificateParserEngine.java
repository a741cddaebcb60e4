package com.brirotro.sdk.x509;

import com.brirotro.sdk.stream.StreamParsingException;

import java.io.InputStream;
import java.util.Collection;

/**
 * Engine component for CertificateStreamParser class
 */
public abstract class CertificateParserEngine {

    /**
     * feed byte stream to object
     */
    public abstract void setInput(InputStream in);


    /**
     * returns next element of cert
     */
    public abstract Object readNext()
            throws StreamParsingException;


    /**
     * reads all the elements
     */
    public abstract Collection readAll()
            throws StreamParsingException;
}

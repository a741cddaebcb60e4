package com.brirotro.sdk.x509;

import com.brirotro.sdk.stream.StreamParser;
import com.brirotro.sdk.stream.StreamParsingException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.util.Collection;

/**
 * Creates CertificateParser Object from the input as Provider and
 * Engine Component
 */
public class CertificateStreamParser implements StreamParser {


    public CertificateParserEngine engine;
    public Provider provider;

    public CertificateStreamParser(Provider provider, CertificateParserEngine engine) {
        this.provider = provider;
        this.engine = engine;
    }

    public static CertificateStreamParser create(ProviderUtil.Implementation service) {
        // The cast assumes the implementation registered under "X509StreamParser" supplies a
        // CertificateParserEngine. Any other engine type fails here with ClassCastException.
        CertificateParserEngine engine = (CertificateParserEngine) service.getEngine();
        return new CertificateStreamParser(service.getProvider(), engine);
    }

    /**
     * returns the instance from the input
     */
    public static CertificateStreamParser getInstance(String type)
            throws NoSuchParserException {
        try {
            return create(ProviderUtil.getImplementation("X509StreamParser", type));
        } catch (NoSuchAlgorithmException e) {
            // Only the message is carried over to NoSuchParserException. The original exception
            // and its cause are dropped.
            throw new NoSuchParserException(e.getMessage());
        }
    }

    /**
     * returns the instance from the input as type and provider
     */
    public static CertificateStreamParser getInstance(String type, String provider)
            throws NoSuchParserException, NoSuchProviderException {
        // The provider name is resolved first, so an unknown name raises NoSuchProviderException
        // before any parser lookup.
        return getInstance(type, ProviderUtil.getProvider(provider));
    }

    /**
     * returns the instance from the input as type and provider
     */
    public static CertificateStreamParser getInstance(String type, Provider provider)
            throws NoSuchParserException {
        try {
            return create(ProviderUtil.getImplementationFromProvider("X509StreamParser", type, provider));
        } catch (NoSuchAlgorithmException e) {
            throw new NoSuchParserException(e.getMessage());
        }
    }

    /**
     * returns the next element by reading from the engine
     */
    @Override
    public Object read()
            throws StreamParsingException {
        // Parsing state lives entirely in the engine. Input must be set through setInput before
        // reading.
        return this.engine.readNext();
    }


    /**
     * function to read all after reading from engine
     */
    @Override
    public Collection readAll()
            throws StreamParsingException {
        return this.engine.readAll();
    }

    /**
     * returns the provider of parser
     */
    public Provider getProvider() {
        return this.provider;
    }

    /**
     * feeds input stream to engine
     */
    public void setInput(InputStream in) {
        this.engine.setInput(in);
    }

    /**
     * feeds byte stream in array to engine
     */
    public void setInput(byte[] bArray) {
        // The array is wrapped as a stream, and the parser then reads it like any other input.
        this.engine.setInput(new ByteArrayInputStream(bArray));
    }
}

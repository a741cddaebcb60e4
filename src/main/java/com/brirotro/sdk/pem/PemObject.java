/*
 * Holds a PEM block's type label, its header list and its decoded content bytes. It is its own
 * generator, so PemWriter can write it directly.
 */
package com.brirotro.sdk.pem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PemObject
    implements PemObjectGenerator
{
	/**
	 * Shared read-only empty list, used when no headers are given.
	 */
	public static final List EMPTY_HEADERS = Collections.unmodifiableList(new ArrayList());

    public String type;
    public List headers;
    public byte[] content;

    public PemObject(String type, byte[] content)
    {
        this(type, EMPTY_HEADERS, content);
    }

    public PemObject(String type, List headers, byte[] content)
    {
        this.type = type;
        // Wraps the given list in a read-only view. Later changes to the original list still show
        // through the view, and a null list throws NullPointerException.
        this.headers = Collections.unmodifiableList(headers);
        this.content = content;
    }

    public String getType()
    {
        return type;
    }

    public List getHeaders()
    {
        return headers;
    }

    public byte[] getContent()
    {
        return content;
    }

    @Override
    public PemObject generate() throws PemException
    {
        return this;
    }
}

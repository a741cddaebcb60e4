/*
 * A single name/value header of a PEM block, created by PemReader for colon lines and written by
 * PemWriter as "name: value". Equality and hashing handle null fields consistently: a null field
 * equals only null and hashes as 1.
 */
package com.brirotro.sdk.pem;

public class PemHeader
    
{
    public String name;
    public String value;

    public PemHeader(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean equals(
        Object  o)
    {
        if (!(o instanceof PemHeader))
        {
            return false;
        }

        PemHeader    other = (PemHeader)o;

        // Equal when it is the same instance, or when both name and value match.
        return other == this
                || equalStrings(this.name, other.name)
                        && equalStrings(this.value, other.value);
    }

    @Override
    public int hashCode()
    {
        // For example, a header with both fields null hashes to 1 + 1 * 31 = 32.
        return hashString(this.name)
                    + hashString(this.value) * 31;
    }

    public final int hashString(String s)
    {
        if (s == null)
        {
            return 1;
        }

        return s.hashCode();
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public final boolean equalStrings(String a, String b)
    {
    	if (a == b)
    	{
    		return true;
    	}

    	if (a == null || b == null)
    	{
    		return false;
    	}

    	return a.equals(b);
    }
}

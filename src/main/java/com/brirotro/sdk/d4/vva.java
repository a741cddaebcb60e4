/*
 * Reads a value from a bean through the stored accessor and writes it with the stored serializer,
 * but only when the value is a java.util.Map. The two write methods share the same checks and
 * differ only in their vvu path: vva passes a type serializer on to vvd.M, and vvb calls vvd.H
 * without one. The constructor sets vvd when the serializer is a vvu. vvc(provider) can later
 * replace a vvj serializer with the result of provider.K, and it updates vvd when that result is a
 * vvu.
 */
package com.brirotro.sdk.d4;

import com.brirotro.sdk.f4.vvu;
import com.brirotro.sdk.serial.e;

import java.util.Map;

/**
 * Writes the Map returned by an any-getter accessor.
 */
public class vva {
    /**
     * Accessor used to read the any-getter value.
     */
    public final com.brirotro.sdk.w3.vve vvb;

    /**
     * Property handed to provider.K together with the current serializer when vvc(provider)
     * replaces it.
     */
    public final com.brirotro.sdk.o3.vvd vva;

    /**
     * Serializer used for the returned value.
     */
    public com.brirotro.sdk.o3.vvo<Object> vvc;

    /**
     * Set when the serializer is a {@link vvu}, so it can be called directly.
     */
    public vvu vvd;

    public vva(com.brirotro.sdk.o3.vvd property, com.brirotro.sdk.w3.vve accessor,
                           com.brirotro.sdk.o3.vvo<?> serializer)
    {
        vvb = accessor;
        vva = property;

        // Unchecked cast so that vvm can take the value as an Object.
        vvc = (com.brirotro.sdk.o3.vvo<Object>) serializer;
        if (serializer instanceof vvu) {
            vvd = (vvu) serializer;
        }
    }


    public void vva(Object bean, com.brirotro.sdk.f3.vvh gen, e provider, vvn typeSer)
            throws Exception
    {
        // A null from the accessor writes nothing at all.
        Object value = vvb.vvy(bean);
        if (value == null) {
            return;
        }

        // A value that is not a Map fails with the exception built by vvl.vvg, whose message names
        // the accessor and the value's actual class.
        if (!(value instanceof Map<?,?>)) {
            throw com.brirotro.sdk.o3.vvl.vvg(gen, "Value returned by 'any-getter' ("
                    +vvb.getName()+"()) not java.util.Map but "
                    +value.getClass().getName());
        }

        // When the serializer is a vvu, it receives the Map with typeSer and a null last argument.
        // Otherwise vvm is called, and typeSer is not passed on.
        if (vvd != null) {
            vvd.M((Map<?,?>) value, gen, provider, typeSer, null);
            return;
        }
        vvc.vvm(value, gen, provider);
    }

    
    /**
     * Same null and Map checks as vva, but with no type serializer, and the vvu path calls H
     * instead of M.
     */
    public void vvb(Object bean, com.brirotro.sdk.f3.vvh gen, e provider)
            throws Exception
    {
        Object value = vvb.vvy(bean);
        if (value == null) {
            return;
        }
        
        if (!(value instanceof Map<?,?>)) {
            throw com.brirotro.sdk.o3.vvl.vvg(gen, "Value returned by 'any-getter' ("
                    +vvb.getName()+"()) not java.util.Map but "
                    +value.getClass().getName());
        }
        if (vvd != null) {
            vvd.H((Map<?,?>) value, gen, provider);
            return;
        }
        vvc.vvm(value, gen, provider);
    }

    
    public void vvc(e provider) throws com.brirotro.sdk.o3.vvl
    {
    	// Only a vvj serializer is replaced. Any other serializer keeps both vvc and vvd
    	// unchanged.
    	if (vvc instanceof vvj) {
    		com.brirotro.sdk.o3.vvo<?> ser = provider.K(vvc, vva);
    		vvc = (com.brirotro.sdk.o3.vvo<Object>) ser;
            if (vvc instanceof vvu) {
                vvd = (vvu) vvc;
            }
    	}
    }
}

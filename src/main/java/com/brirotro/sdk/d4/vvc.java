/*
 * Deprecated interface with one callback that takes a value, a vvh and a vvd, and two callbacks
 * that take a vvd element with a context; the last callback is also deprecated on its own.
 */
package com.brirotro.sdk.d4;

import com.brirotro.sdk.serial.e;

@Deprecated
public interface vvc
{
    void vvf(Object value, com.brirotro.sdk.f3.vvh jgen, e provider, vvd bean) throws Exception;

    void vvg(vvd elem, com.brirotro.sdk.x3.vvl ctxt, e value) throws com.brirotro.sdk.o3.vvl;

    @Deprecated
    void vve(vvd elem, com.brirotro.sdk.c4.vvt ctxt, e deser) throws com.brirotro.sdk.o3.vvl;
}

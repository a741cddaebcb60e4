/*
 * Maps a single vve property to a value of type T.
 */
package com.brirotro.sdk.introspect;

import com.brirotro.sdk.introspect.vve;

public interface Converter<T> {

    public T convert(vve property);
}

/*
 * A hook that may replace the ValueCreator chosen for a property under a given
 * DeserializationConfig; the nested Identity implementation returns the creator it is given
 * unchanged.
 */
package com.brirotro.sdk.deserialize;

import com.brirotro.sdk.serial.BeanProperty;
import com.brirotro.sdk.serial.DeserializationConfig;

public interface ResultFilter
{
    public ValueCreator filter(DeserializationConfig config, BeanProperty one, ValueCreator value);

    public static class Identity implements ResultFilter
    {
        @Override
        public ValueCreator filter(DeserializationConfig config, BeanProperty one, ValueCreator value) {
            return value;
        }
    }
}

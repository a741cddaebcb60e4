/*
 * Swaps a property's filter value for one configured per type, looking up a class-keyed table that
 * addMapping fills.
 */
package com.brirotro.sdk.serializer;

import com.brirotro.sdk.deserialize.FilterValue;
import com.brirotro.sdk.deserialize.ResultFilter;
import com.brirotro.sdk.type.ClassKey;
import com.brirotro.sdk.serial.BeanProperty;
import com.brirotro.sdk.serial.DeserializationConfig;

import java.io.Serializable;
import java.util.HashMap;

public class SimpleTypeMappings
	extends ResultFilter.Identity
	implements Serializable
{
	public static final long serialVersionUID = -8929386427526115130L;

	public HashMap<ClassKey, FilterValue> mappings = new HashMap();

	@Override
	public FilterValue filter(DeserializationConfig config, BeanProperty prop, FilterValue src) {
		ClassKey key = new ClassKey(prop.getType());
		FilterValue fv = mappings.get(key);
		// With no entry for the property's type, the incoming src value is returned unchanged.
		if (fv == null) {
			return src;
		}
		return fv;
	}

	/**
	 * Mapping the same class again overwrites the earlier value; returning this lets calls chain.
	 */
	public SimpleTypeMappings addMapping(Class<?> cls, FilterValue replaceWith) {
		mappings.put(new ClassKey(cls), replaceWith);
		return this;
	}
}

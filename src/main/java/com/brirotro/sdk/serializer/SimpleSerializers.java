package com.brirotro.sdk.serializer;

import com.brirotro.sdk.d4.SerializerModule;
import com.brirotro.sdk.type.ArrayType;
import com.brirotro.sdk.type.ClassKey;
import com.brirotro.sdk.type.CollectionLikeType;
import com.brirotro.sdk.type.CollectionType;
import com.brirotro.sdk.type.MapLikeType;
import com.brirotro.sdk.type.ReferenceType;
import com.brirotro.sdk.serial.Annotated;
import com.brirotro.sdk.serial.BeanProperty;
import com.brirotro.sdk.serial.JavaType;
import com.brirotro.sdk.serial.JsonSerializer2;
import com.brirotro.sdk.jsontype.TypeSerializer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * Serializer lookup keyed on the raw class of the requested type. Classes and interfaces are kept
 * in separate maps so each lookup only searches the map that can match.
 */
public class SimpleSerializers
	extends SerializerModule.Serializers
	implements Serializable
{
	public static final long serialVersionUID = 8531646511998456779L;

	/**
	 * Mappings from class to serializers, to use for direct (exact class)
	 * lookups.
	 */
	public HashMap<ClassKey, JsonSerializer2<?>> classSerializers = null;

	/**
	 * Mappings from interface to serializers, to use if no direct
	 * class match is found.
	 */
	public HashMap<ClassKey, JsonSerializer2<?>> interfaceSerializers = null;

	/**
	 * Flag set if we may need to resolve serializers for
	 * {@link java.lang.Enum} types.
	 */
	public boolean hasEnumSerializer = false;

	/**
	 * Starts with no maps; both stay null until the first put of that kind.
	 */
	public SimpleSerializers() {
	}

	/**
	 * Every element must report a usable handledType(), or construction fails with
	 * IllegalArgumentException.
	 */
	public SimpleSerializers(List<JsonSerializer2<?>> ser) {
		registerAll(ser);
	}

	@Override
	public JsonSerializer2<?> arraySerializer(Annotated a, ArrayType type, BeanProperty property, TypeSerializer typeSer, JsonSerializer2<Object> objectJsonSerializer) {
		// The array, reference, collection and map variants all ignore their element serializer
		// arguments and resolve by raw class alone.
		return findSerializer(a,type,property);
	}

	@Override
	public JsonSerializer2<?> referenceSerializer(Annotated a,ReferenceType type, BeanProperty property, TypeSerializer typeSer, JsonSerializer2<Object> objectJsonSerializer) {
		return findSerializer(a,type,property);
	}

	@Override
	public JsonSerializer2<?> collectionLikeSerializer(Annotated a,CollectionLikeType type, BeanProperty property, JsonSerializer2<Object> objectJsonSerializer, TypeSerializer typeSer, JsonSerializer2<Object> objectJsonSerializer1) {
		return findSerializer(a,type,property);
	}

	@Override
	public JsonSerializer2<?> collectionSerializer(Annotated a, CollectionType type, BeanProperty property, TypeSerializer typeSer, JsonSerializer2<Object> objectJsonSerializer) {
		return findSerializer(a,type,property);
	}

	/**
	 * Order is exact class, then Enum (only if one was put), then superclasses, then interfaces.
	 * Returns null when nothing matches. An interface type skips the class map entirely.
	 */
	@Override
	public JsonSerializer2<?> findSerializer(Annotated a, JavaType type, BeanProperty property) {
		Class<?> rawType = type.getRawClass();
		// One key per call, re-pointed with reset() at each step instead of allocating a key per
		// lookup.
		ClassKey key = new ClassKey(rawType);
		/* Lookups by interface are done last;
		 * direct class matches are checked first.
		 */
		if (rawType.isInterface()) {
			if (interfaceSerializers != null) {
				JsonSerializer2<?> ser = interfaceSerializers.get(key);
				if (ser != null) {
					return ser;
				}
			}
		} else {
			// First: class itself?
			if (classSerializers != null) {
				JsonSerializer2<?> ser = classSerializers.get(key);
				if (ser != null) {
					return ser;
				}
				// Only set when a serializer was put for exactly Enum.class, so enum types
				// otherwise go straight to the superclass walk.
				if (hasEnumSerializer) {
					// Second: Enum?
					if (type.isEnumType()) {
						key.reset(Enum.class);
						ser = classSerializers.get(key);
						if (ser != null) {
							return ser;
						}
					}
				}
				// Third: class hierarchy superclasses:
				Class<?> curr = rawType;
				// The walk reaches Object, so a serializer put for Object.class matches every
				// class before any interface lookup. For ArrayList this checks AbstractList,
				// AbstractCollection, then Object.
				while ((curr = curr.getSuperclass()) != null) {
					key.reset(curr);
					ser = classSerializers.get(key);
					if (ser != null) {
						return ser;
					}
				}
			}
		}
		// Fourth: interface hierarchy up the class hierarchy
		if (interfaceSerializers != null) {
			JsonSerializer2<?> ser = findInterfaceSerializer(rawType, key);
			if (ser != null) {
				return ser;
			}
			// getInterfaces() only lists interfaces a class declares itself, so each superclass is
			// scanned in turn.
			if (!rawType.isInterface()) {
				while ((rawType = rawType.getSuperclass()) != null) {
					ser = findInterfaceSerializer(rawType, key);
					if (ser != null) {
						return ser;
					}
				}
			}
		}
		return null;
	}

	@Override
	public JsonSerializer2<?> mapLikeSerializer(Annotated a,MapLikeType type, BeanProperty property, JsonSerializer2<Object> objectJsonSerializer, TypeSerializer typeSer, JsonSerializer2<Object> objectJsonSerializer1) {
		return findSerializer(a,type,property);
	}

	/**
	 * Method for adding specified serializer.
	 * Class: type for which to use specified serializer
	 */
	public void putSerializer(Class<?> type, JsonSerializer2<?> ser)
	{
		// A later put for the same class replaces the earlier serializer.
		ClassKey key = new ClassKey(type);
		if (type.isInterface()) {
			if (interfaceSerializers == null) {
				interfaceSerializers = new HashMap();
			}
			interfaceSerializers.put(key, ser);
		} else {
			if (classSerializers == null) {
				classSerializers = new HashMap();
			}
			classSerializers.put(key, ser);
			if (type == Enum.class) {
				hasEnumSerializer = true;
			}
		}
	}

	/**
	 * Convenience method that uses serializer's call-back to figure out
	 * type for which serializer is to be used.
	 */
	public void registerSerializer(JsonSerializer2<?> ser)
	{
		Class<?> cls = ser.handledType();
		// Object is rejected here, but putSerializer still accepts Object.class directly.
		if (cls == null || cls == Object.class) {
			throw new IllegalArgumentException("JsonSerializer of type " + ser.getClass().getName() + " does not define valid handledType() -- must either register with method that takes type argument "
							+" or make serializer extend 'com.fasterxml.jackson.databind.ser.std.StdSerializer'");
		}
		putSerializer(cls, ser);
	}
	/**
	 * Adds the specified serializer, using the given type
	 * to determine the matching class.
	 */
	public <T> void registerTypedSerializer(Class<? extends T> cls, JsonSerializer2<T> ser) {
		putSerializer(cls,ser);
	}
	/**
	 * Method used to register convenience serializers of specified types.
	 */
	public void registerAll(List<JsonSerializer2<?>> sers) {
		for (JsonSerializer2<?> elem : sers) {
			registerSerializer(elem);
		}
	}


	/**
	 * Depth-first over directly declared interfaces. The first declared interface and its own
	 * super-interfaces are tried before the next one. Callers must ensure interfaceSerializers is
	 * non-null.
	 */
	public JsonSerializer2<?> findInterfaceSerializer(Class<?> intCls, ClassKey key)
	{
		// Check the super-interfaces, recursively
		Class<?>[] iface = intCls.getInterfaces();
		int i = 0;
		for (int len = iface.length; i < len; ++i) {
			Class<?> curr = iface[i];
			key.reset(curr);
			JsonSerializer2<?> ser = interfaceSerializers.get(key);
			if (ser != null) {
				return ser;
			}
			ser = findInterfaceSerializer(curr, key);
			if (ser != null) {
				return ser;
			}
		}
		return null;
	}
}

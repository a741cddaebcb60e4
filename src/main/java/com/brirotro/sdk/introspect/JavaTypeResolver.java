package com.brirotro.sdk.introspect;

import com.brirotro.sdk.type.TypeBindings;
import com.brirotro.sdk.type.TypeFactory;
import com.brirotro.sdk.serial.JavaType;

import java.lang.reflect.Type;

/**
 * Interface used by {@link BeanProperty} abstraction, instead of
 * using more implementation-specific {@link TypeFactory} class,
 * when resolving abstract {@link Type}s into {@link JavaType}s.
 */
public interface JavaTypeResolver
{
	JavaType resolveJavaType(Type rawType);

	/**
	 * Default implementation that resolves types through a
	 * {@link TypeFactory} with fixed {@link TypeBindings}.
	 */
	public static class DefaultJavaTypeResolver
			implements JavaTypeResolver
	{
		public final TypeFactory _typeFactory;
		public final TypeBindings _bindings;

		public DefaultJavaTypeResolver(TypeFactory tf, TypeBindings b) {
			_typeFactory = tf;
			_bindings = b;
		}

		@Override
		public JavaType resolveJavaType(Type type) {
			// Every call resolves against the same bindings fixed at construction, so a type
			// variable in the given type resolves the same way whoever asks.
			return _typeFactory.constructType(type, _bindings);
		}
	}
}

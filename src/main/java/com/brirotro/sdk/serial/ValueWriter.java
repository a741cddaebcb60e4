package com.brirotro.sdk.serial;

import com.brirotro.sdk.d4.SerializationProvider;
import com.brirotro.sdk.impl.SerializerCache;
import com.brirotro.sdk.impl.TypedSerializer;
import com.brirotro.sdk.core.JsonGenerator;
import com.brirotro.sdk.core.Version;
import com.brirotro.sdk.core.Versioned;
import com.brirotro.sdk.config2.DatabindVersion;
import com.brirotro.sdk.typing.TypeSerializer;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.util.Collection;

/**
 * Writes a sequence of root values through a {@link JsonGenerator},
 * optionally wrapped in an array. Values that are {@link Closeable}
 * can be closed once they have been written.
 */
public class ValueWriter
    implements Versioned, Closeable, Flushable
{

    /*
    /**********************************************************************
    /* Config settings
    /**********************************************************************
     */

    /**
     * Provider used to serialize the values.
     */
    public final SerializationProvider provider;

    /**
     * Generator the values are written to.
     */
    public final JsonGenerator generator;

    /**
     * Serializer to use; {@code null} if it has to be looked up per value.
     */
    public final JsonSerializer2<Object> rootSerializer;

    /**
     * Type-information serializer to use; {@code null} if none is used.
     */
    public final TypeSerializer typeSerializer;

    /**
     * Configuration taken from the provider.
     */
    public final Annotated config;

    /**
     * Flag used to check if root value writing should trigger a flush.
     */
    public final boolean flushAfterWrite;

    /**
     * Flag that indicates whether {@link Closeable} values are closed after being written.
     */
    public final boolean closeOnWrite;

    /**
     * Flag that indicates whether {@link JsonGenerator} should be closed
     * automatically once {@link #close} is called;
     */
    public final boolean closeTarget;

    /*
    /**********************************************************************
    /* State changed while writing
    /**********************************************************************
     */

    /**
     * Cache for value serializers.
     */
    public SerializerCache serializerCache;

    /**
     * Whether an enclosing array was started and still needs to be ended.
     */
    public boolean arrayOpen;

    /**
     * Whether {@link #close()} has already been called.
     */
    public boolean closed;

    /*
    /**********************************************************************
    /* Construction
    /**********************************************************************
     */

    public ValueWriter(SerializationProvider provider, JsonGenerator g, boolean closeTarget,
            ObjectWriter.Builder b) throws IOException
    {
        // Flush and close flags are read from the config once here; later config changes do not
        // affect this writer.
        this.provider = provider;
        generator = g;
        this.closeTarget = closeTarget;
        rootSerializer = b.getRootSerializer();
        typeSerializer = b.getTypeSerializer();
        config = provider.getConfig();
        flushAfterWrite = config.isEnabled(WriterFeature.FLUSH_AFTER_WRITE_VALUE);
        closeOnWrite = config.isEnabled(WriterFeature.CLOSE_CLOSEABLE);
        serializerCache = SerializerCache.create();
    }

    /*
    /**********************************************************************
    /* Closeable, Flushable implementation
    /**********************************************************************
     */

    @Override
    public void close() throws IOException
    {
        // A second call does nothing. The enclosing array is ended first so its end token is
        // written before the generator is closed.
        if (!closed) {
            closed = true;
            if (arrayOpen) {
                arrayOpen = false;
                generator.writeEndArray();
            }
            // A generator this writer does not own (closeTarget false) is left open for the
            // caller.
            if (closeTarget) {
                generator.close();
            }
        }
    }

    @Override
    public void flush() throws IOException
    {
        // After close() flushing does nothing.
        if (!closed) {
            generator.flush();
        }
    }

    @Override
    public Version version() {
        return DatabindVersion.VERSION;
    }

    /*
    /**********************************************************************
    /* Serializer access
    /**********************************************************************
     */

    public final JsonSerializer2<Object> serializerForType(JavaType t) throws BindingException
    {
        SerializerCache.LookupResult r;
        // With a type serializer configured, the value serializer is wrapped in a TypedSerializer
        // together with the provider's type serializer for this type.
        if (typeSerializer == null) {
            r = serializerCache.getOrCreate(t, provider);
        } else {
            r = serializerCache.getOrCreateTyped(t,
                    new TypedSerializer(typeSerializer, provider.createTypeSerializer(t, null)));
        }
        // The lookup may return a different cache instance; storing it back keeps the new entry
        // for later lookups.
        serializerCache = r.cache;
        return r.serializer;
    }

    public final JsonSerializer2<Object> serializerForClass(Class<?> rawClass) throws BindingException
    {
        SerializerCache.LookupResult r;
        if (typeSerializer == null) {
            r = serializerCache.getOrCreate(rawClass, provider);
        } else {
            r = serializerCache.getOrCreateTyped(rawClass,
                    new TypedSerializer(typeSerializer,
                            provider.createTypeSerializer(rawClass, null)));
        }
        serializerCache = r.cache;
        return r.serializer;
    }

    /*
    /**********************************************************************
    /* Public API, write methods
    /**********************************************************************
     */

    /**
     * Writes the value and then closes it as a {@link Closeable}.
     *
     * @param value Value object of which Serialized representation to write.
     *
     * @return This context for ability to access generator, chain calls etc
     */
    public ValueWriter writeAndClose(Object value)
            throws IOException
    {
        // The value must implement Closeable; otherwise this cast throws ClassCastException before
        // anything is written.
        Closeable toClose = (Closeable) value;
        try {
            // Lookup order: pre-configured root serializer, then the cache by runtime class, then
            // a new lookup added to the cache.
            JsonSerializer2<Object> ser = rootSerializer;
            if (ser == null) { // if not pre-configured, need to look up now:
                Class<?> rawClass = value.getClass();
                ser = serializerCache.get(rawClass);
                if (ser == null) {
                    ser = serializerForClass(rawClass);
                }
            }
            provider.serializeValue(generator, value, null, ser);
            if (flushAfterWrite) {
                generator.flush();
            }
            // cleared first so a failing close() is not retried below
            Closeable tmpToClose = toClose;
            toClose = null;
            tmpToClose.close();
        } finally {
            // toClose is still set only when writing or flushing threw; the value is closed
            // anyway, and a close failure must not replace that exception.
            if (toClose != null) {
                try {
                    toClose.close();
                } catch (IOException e) {
                    // ignored, the original failure propagates
                }
            }
        }
        return this;
    }

    /**
     * Writes the value as the given type and then closes it as a {@link Closeable}.
     *
     * @param value Value object of which Serialized representation to write.
     *
     * @return This context for ability to access generator, chain calls etc
     */
    public ValueWriter writeAndCloseTyped(Object value, JavaType type)
            throws IOException
    {
        Closeable toClose = (Closeable) value;
        try {
            // The cache is consulted by raw class; the root serializer is never used for typed
            // writes.
            JsonSerializer2<Object> ser = serializerCache.get(type.getRawClass());
            if (ser == null) { // not cached yet, need to look up now:
                ser = serializerForType(type);
            }
            provider.serializeValue(generator, value, type, ser);
            if (flushAfterWrite) {
                generator.flush();
            }
            // cleared first so a failing close() is not retried below
            Closeable tmpToClose = toClose;
            toClose = null;
            tmpToClose.close();
        } finally {
            if (toClose != null) {
                try {
                    toClose.close();
                } catch (IOException e) {
                    // ignored, the original failure propagates
                }
            }
        }
        return this;
    }

    /**
     * Opens an enclosing array only when asArray is true; close() writes the matching end.
     */
    public ValueWriter startArray(boolean asArray)
        throws IOException
    {
        if (asArray) {
            generator.writeStartArray();
            arrayOpen = true;
        }
        return this;
    }

    /**
     * Main write method.
     *
     * @param value Value object of which Serialized representation to write.
     *
     * @return This context for ability to access generator, chain calls etc
     */
    public ValueWriter writeValue(Object value)
        throws IOException
    {
        // null skips serializer lookup and closeOnWrite and is written through serializeNull.
        if (value == null) {
            provider.serializeNull(generator, null);
            return this;
        }
        // Closeable values are diverted only when CLOSE_CLOSEABLE was enabled at construction.
        if (closeOnWrite) {
            if (value instanceof Closeable) {
                return writeAndClose(value);
            }
        }
        JsonSerializer2<Object> ser = rootSerializer;
        if (ser == null) { // if not pre-configured, need to look up now:
            Class<?> rawClass = value.getClass();
            ser = serializerCache.get(rawClass);
            if (ser == null) {
                ser = serializerForClass(rawClass);
            }
        }
        provider.serializeValue(generator, value, null, ser);
        // With FLUSH_AFTER_WRITE_VALUE every value is flushed on its own, so three writes give
        // three flushes.
        if (flushAfterWrite) {
            generator.flush();
        }
        return this;
    }

    public ValueWriter writeTypedValue(Object value, JavaType type)
        throws IOException
    {
        // Same null and Closeable handling as writeValue, but serialized as the given type.
        if (value == null) {
            provider.serializeNull(generator, null);
            return this;
        }
        if (closeOnWrite) {
            if (value instanceof Closeable) {
                return writeAndCloseTyped(value, type);
            }
        }
        JsonSerializer2<Object> ser = serializerCache.get(type.getRawClass());
        if (ser == null) { // not cached yet, need to look up now:
            ser = serializerForType(type);
        }
        provider.serializeValue(generator, value, type, ser);
        if (flushAfterWrite) {
            generator.flush();
        }
        return this;
    }

    /**
     * Each element goes through writeValue, so null elements become nulls and Closeable ones may
     * be closed; an empty input writes nothing.
     */
    public ValueWriter writeIterable(Iterable<?> it)
        throws IOException
    {
        for (Object value : it) {
            writeValue(value);
        }
        return this;
    }

    /**
     * Elements are written one by one through writeValue, in iteration order.
     */
    public <C extends Collection<?>> ValueWriter writeCollection(C collection)
        throws IOException
    {
        for (Object value : collection) {
            writeValue(value);
        }
        return this;
    }

    /**
     * Elements are written in index order through writeValue; an empty array writes nothing.
     */
    public ValueWriter writeArray(Object[] array)
        throws IOException
    {
        for (Object value : array) {
            writeValue(value);
        }
        return this;
    }
}

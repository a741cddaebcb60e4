/*
 * Supplies serializers for XML datatypes. findSerializer sends Duration and QName values to
 * StringSerializer and XMLGregorianCalendar values to CalendarSerializer, which converts each
 * value to java.util.Calendar and passes it to a delegate serializer. The delegate starts as
 * NullSerializer.INSTANCE and is replaced through createContextual, which builds a new
 * CalendarSerializer rather than changing the shared INSTANCE.
 */
package com.brirotro.sdk.serialization;

import com.brirotro.sdk.d4.ContextualSerializer;
import com.brirotro.sdk.d4.SerializerModule;
import com.brirotro.sdk.json.JsonGenerator;
import com.brirotro.sdk.stdser.NullSerializer;
import com.brirotro.sdk.stdser.StdSerializerBase;
import com.brirotro.sdk.stdser.StringSerializer;
import com.brirotro.sdk.serial.Annotated;
import com.brirotro.sdk.serial.BeanProperty;
import com.brirotro.sdk.serial.BeanProperty2;
import com.brirotro.sdk.serial.BindingException;
import com.brirotro.sdk.serial.JavaType;
import com.brirotro.sdk.serial.JsonSerializer2;
import com.brirotro.sdk.serial.SchemaContext;
import com.brirotro.sdk.visitors.SerializerProvider;
import com.brirotro.sdk.typing.TypeSerializer;

import java.io.IOException;
import java.util.Calendar;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

public class XmlCalendarSerializers extends SerializerModule.Base {

    @SuppressWarnings("rawtypes")
    @Override
    public JsonSerializer2<?> findSerializer(Annotated annotated, JavaType type, BeanProperty property) {
        Class<?> raw = type.getRawClass();
        // isAssignableFrom also matches subclasses, such as the concrete classes behind the
        // abstract XMLGregorianCalendar; every other type gets null from this module.
        if (Duration.class.isAssignableFrom(raw) || QName.class.isAssignableFrom(raw)) {
            return StringSerializer.INSTANCE;
        }
        if (XMLGregorianCalendar.class.isAssignableFrom(raw)) {
            return CalendarSerializer.INSTANCE;
        }
        return null;
    }

    public static class CalendarSerializer extends StdSerializerBase<XMLGregorianCalendar> implements ContextualSerializer{
        public final JsonSerializer2<Object> delegate;

        public CalendarSerializer() {
            this(NullSerializer.INSTANCE);
        }

        public CalendarSerializer(JsonSerializer2<?> d) {
            super(XMLGregorianCalendar.class);
            // This cast is unchecked: the delegate is later called with Calendar values, so it has
            // to accept them.
            delegate = (JsonSerializer2<Object>) d;
        }

        public static final CalendarSerializer INSTANCE = new CalendarSerializer();

        public Calendar toCalendar(XMLGregorianCalendar gc) {
            // A null calendar passes through as null, so the delegate decides how null is written
            // or counted as empty.
            if (gc == null) {
                return null;
            }
            return gc.toGregorianCalendar();
        }

        @Override
        public boolean isEmpty(SchemaContext prov, XMLGregorianCalendar gc) {
            return delegate.isEmpty(prov, toCalendar(gc));
        }

        @Override
        public void serialize(XMLGregorianCalendar gc, JsonGenerator g, SchemaContext provider) throws IOException {
            delegate.serialize(toCalendar(gc), g, provider);
        }

        @Override
        public void serializeWithType(XMLGregorianCalendar gc, JsonGenerator g, SchemaContext provider, TypeSerializer typeSer) throws IOException {
            delegate.serializeWithType(toCalendar(gc), g, provider, typeSer);
        }

        @Override
        public JsonSerializer2<?> createContextual(SchemaContext provider, BeanProperty2 property) throws BindingException {
            JsonSerializer2<?> ser = provider.findContextualValueSerializer(delegate, property);
            // The delegate field is final, so a different contextual serializer is wrapped in a
            // new instance, while the same one keeps this.
            if (ser != delegate) {
                return new CalendarSerializer(ser);
            }
            return this;
        }

        @Override
        public void serializeNull(SerializerProvider provider, JavaType property) throws BindingException {
            // The given property is not forwarded; the delegate receives null in its place.
            delegate.serializeNull(provider, null);
        }

        @Override
        public JsonSerializer2<?> getDelegatee() {
            return delegate;
        }

    }

}

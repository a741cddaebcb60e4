/*
 * Supplies deserializers for QName, XMLGregorianCalendar and Duration. findDeserializer matches
 * the raw class exactly and returns a DatatypeHandler tagged with one of three kind constants. The
 * handler builds calendars itself from a parsed date, using a DatatypeFactory created once at
 * class load, and otherwise defers to the base class; fromString converts Duration and QName text.
 */
package com.brirotro.sdk.serialization;

import com.brirotro.sdk.deserialize.DeserializerModule;
import com.brirotro.sdk.json.ConfigContext;
import com.brirotro.sdk.json.JsonParseException2;
import com.brirotro.sdk.serial.BeanProperty;
import com.brirotro.sdk.serial.DeserializationConfig;
import com.brirotro.sdk.serial.JavaType;
import com.brirotro.sdk.serial.ObjectReader;
import com.brirotro.sdk.serial.ValueDeserializer;
import com.brirotro.sdk.stddeser.StdDeserializerBase;

import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

public class XmlDatatypeModule extends DeserializerModule.Base {
    public final static int DURATION_KIND = 1;
    public final static int CALENDAR_KIND = 2;
    public final static int QNAME_KIND = 3;

    public final static DatatypeFactory DATATYPE_FACTORY;
    static {
        try {
            // If the factory cannot be created, class initialization fails and the module cannot
            // load at all.
            DATATYPE_FACTORY = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ValueDeserializer<?> findDeserializer(JavaType type, DeserializationConfig config, BeanProperty beanDesc) {
        Class<?> raw = type.getRawClass();
        // The check uses equality, not isAssignableFrom, so a subclass of these types gets no
        // handler here.
        if (raw == QName.class) {
            return new DatatypeHandler(raw, QNAME_KIND);
        }
        if (raw == XMLGregorianCalendar.class) {
            return new DatatypeHandler(raw, CALENDAR_KIND);
        }
        if (raw == Duration.class) {
            return new DatatypeHandler(raw, DURATION_KIND);
        }
        return null;
    }

    public static class DatatypeHandler extends StdDeserializerBase<Object> {
        public static final long serialVersionUID = 1L;

        public final int kind;

        public DatatypeHandler(Class<?> cls, int k) {
            super(cls);
            kind = k;
        }

        @Override
        public Object fromString(String value, ObjectReader reader) throws IllegalArgumentException {
            // Duration text uses the XML Schema lexical form, such as "P1DT2H", and QName.valueOf
            // reads "{namespace}local" or a bare local name. CALENDAR_KIND has no case here and
            // reaches the IllegalStateException.
            switch (kind) {
                case DURATION_KIND:
                    return DATATYPE_FACTORY.newDuration(value);
                case QNAME_KIND:
                    return QName.valueOf(value);
            }
            throw new IllegalStateException(); // should never occur
        }

        @Override
        public Object deserialize(ConfigContext ctxt, ObjectReader reader) throws IOException, JsonParseException2 {
            if (kind == CALENDAR_KIND) {
                Date d = _parseDate(ctxt, reader);
                if (d == null) {
                    return null;
                }
                // The calendar starts in the JVM default time zone and switches to the reader's
                // zone only when one is set; either way it keeps the instant of the parsed Date.
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTime(d);
                TimeZone tz = reader.getTimeZone();
                if (tz != null) {
                    calendar.setTimeZone(tz);
                }
                return DATATYPE_FACTORY.newXMLGregorianCalendar(calendar);
            }
            return super.deserialize(ctxt, reader);
        }
    }
}

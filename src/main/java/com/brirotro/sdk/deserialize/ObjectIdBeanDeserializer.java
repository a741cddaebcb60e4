/*
 * Deserializes values of a declared type that cannot be built directly. Plain deserialize always
 * throws, so values come only through deserializeWithType. It first tries to resolve an Object Id
 * reference, then a natural scalar that fits the declared type, and otherwise hands the parser to
 * the type deserializer. The scalar flags are fixed in the constructors from the property's raw
 * class. Object Id handling is active only when the instance is built from a bean deserializer
 * that supplies an ObjectIdReader.
 */
package com.brirotro.sdk.deserialize;

import com.brirotro.sdk.deser.ObjectIdReader;
import com.brirotro.sdk.deser.ReadableObjectId;
import com.brirotro.sdk.json.ConfigContext;
import com.brirotro.sdk.json.JsonToken;
import com.brirotro.sdk.jsontype.TypeDeserializer;
import com.brirotro.sdk.serial.BeanProperty;
import com.brirotro.sdk.serial.JavaType;
import com.brirotro.sdk.serial.ObjectReader;
import com.brirotro.sdk.serial.ValueDeserializer;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

/**
 * Deserializer for types that cannot be instantiated directly: values are
 * resolved by Object Id, taken as natural scalar values, or handed over to
 * the type deserializer.
 */
public class ObjectIdBeanDeserializer extends ValueDeserializer<Object>
  implements Serializable
{
  public static final long SERIAL_VERSION = 1L;

  public final JavaType valueType;

  /**
   * If non-null, Object Id values are resolved through this reader.
   */
  public final ObjectIdReader objectIdReader;

  /**
   * Lookup table for findProperty. It is null when the instance is built from a property alone,
   * and then every lookup returns null.
   */
  public final Map<String, SettableBeanProperty> properties;
  /**
   * Each flag is true when the raw class is the primitive or boxed type or any supertype of it.
   * For a raw class of Object, all four flags are true, so every natural scalar is accepted.
   */
  public final boolean isStringType;
  public final boolean isBooleanType;

  public final boolean isIntType;
  public final boolean isDoubleType;

  public ObjectIdBeanDeserializer(BeanDeserializerBase src, BeanProperty property, Map<String, SettableBeanProperty> props) {
    super();
    valueType = property.getType();
    objectIdReader = src.getObjectIdReader();
    properties = props;
    Class<?> cls = valueType.getRawClass();
    isStringType = cls.isAssignableFrom(String.class);
    isBooleanType = cls == Boolean.TYPE || cls.isAssignableFrom(Boolean.class);
    isIntType = cls == Integer.TYPE || cls.isAssignableFrom(Integer.class);
    isDoubleType = cls == Double.TYPE || cls.isAssignableFrom(Double.class);
  }
  /**
   * Builds with no ObjectIdReader and no property map, so deserializeWithType skips Object Id
   * handling and goes straight to scalars and the type deserializer.
   */
  public ObjectIdBeanDeserializer(BeanProperty property) {
    super();
    valueType = property.getType();
    objectIdReader = null;
    properties = null;
    Class<?> cls = valueType.getRawClass();
    isStringType = cls.isAssignableFrom(String.class);
    isBooleanType = cls == Boolean.TYPE || cls.isAssignableFrom(Boolean.class);
    isIntType = cls == Integer.TYPE || cls.isAssignableFrom(Integer.class);
    isDoubleType = cls == Double.TYPE || cls.isAssignableFrom(Double.class);
  }

  public static ObjectIdBeanDeserializer construct(BeanProperty property) {
    return new ObjectIdBeanDeserializer(property);
  }

  @Override
  public Class<?> handledType() {
    return valueType.getRawClass();
  }
  @Override
  public boolean isCachable() { return true; }

  @Override
  public ObjectIdReader getObjectIdReader() {
    return objectIdReader;
  }

  @Override
  public Object deserialize(ConfigContext ctxt, ObjectReader r)
    throws IOException
  {
    throw r.instantiationException(valueType.getRawClass(),"abstract types either need to be mapped to concrete types, have custom deserializer, or be instantiated with additional type information");
  }

  @Override
  public Object deserializeWithType(ConfigContext ctxt, ObjectReader r, TypeDeserializer typeDeserializer)
    throws IOException
  {
    if (objectIdReader != null) {
      JsonToken t = ctxt.currentToken();
      if (t != null) {
        // A scalar token in this position is read as the Object Id itself.
        if (t.isScalarValue()) {
          return resolveObjectId(ctxt, r);
        }
        // Stepping past START_OBJECT lets the next check see the first field name. If that field
        // is not the reference property, the parser stays advanced for the later steps.
        if (t == JsonToken.START_OBJECT) {
          t = ctxt.nextToken();
        }
        // The Object Id may also come as the first property of an object
        if ((t == JsonToken.FIELD_NAME) && objectIdReader.maySerializeAsObject()) {
          if (objectIdReader.isValidReferencePropertyName(ctxt.currentName(), ctxt)) {
            return resolveObjectId(ctxt, r);
          }
        }
      }
    }
    // A non-null result ends here. Null means the token did not fit the declared type, so the type
    // deserializer takes over.
    Object o = deserializeScalar(ctxt, r);
    if (o != null) {
      return o;
    }
    return typeDeserializer.deserializeTypedFromObject(ctxt, r);
  }

  @Override
  public SettableBeanProperty findProperty(String s) {
    return this.properties == null ? null : this.properties.get(s);
  }

  public Object resolveObjectId(ConfigContext ctxt, ObjectReader r)
    throws IOException
  {
    // The id is read from the current token and looked up together with the reader's generator and
    // resolver.
    Object id = objectIdReader.readObjectReference(ctxt, r);
    ReadableObjectId roid = r.findObjectId(id, objectIdReader.generator, objectIdReader.resolver);

    // do we have it resolved?
    Object pojo = roid.resolve();
    // A null from resolve means no object with this id has been read yet, such as a reference that
    // appears before its target. It is reported with the current location and the unresolved id.
    if (pojo == null) {
      throw new DetailedException(ctxt,"Could not resolve Object Id ["+id+"] -- unresolved forward-reference?", ctxt.currentLocation(), roid);
    }
    return pojo;
  }


  // Returns natural scalar values (string, int, double, boolean) when the value type accepts them
  public Object deserializeScalar(ConfigContext ctxt, ObjectReader r)
    throws IOException
  {
    // Token ids 6 to 10 match the labels beside them, and each returns only when its flag allows
    // it. For example, an integer token for a String property falls through to null.
    switch (ctxt.currentTokenId()) {
      case 6: // string
        if (isStringType) {
          return ctxt.getText();
        }
        break;
      case 7: // integer number
        if (isIntType) {
          return ctxt.getIntValue();
        }
        break;
      case 8: // floating point number
        if (isDoubleType) {
          return ctxt.getDoubleValue();
        }
        break;
      case 9: // true
        if (isBooleanType) {
          return Boolean.TRUE;
        }
        break;
      case 10: // false
        if (isBooleanType) {
          return Boolean.FALSE;
        }
        break;
      default:
        break;
    }
    return null;
  }
}

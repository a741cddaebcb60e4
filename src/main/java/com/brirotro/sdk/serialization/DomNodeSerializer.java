/*
 * Writes a DOM Node into JSON as one string holding its XML text. It uses a DOM Load and Save
 * implementation that each serializer looks up once through DOMImplementationRegistry, and its
 * schema reports the value as a string.
 */
package com.brirotro.sdk.serialization;

import com.brirotro.sdk.json.JsonGenerationException;
import com.brirotro.sdk.json.JsonGenerator;
import com.brirotro.sdk.stdser.StdSerializerBase;
import com.brirotro.sdk.serial.BindingException;
import com.brirotro.sdk.serial.JavaType;
import com.brirotro.sdk.serial.SchemaContext;
import com.brirotro.sdk.serial.SchemaType;
import com.brirotro.sdk.visitors.SerializerProvider;

import java.io.IOException;
import java.lang.reflect.Type;

import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;

public class DomNodeSerializer extends StdSerializerBase<Node> {
    public final DOMImplementationLS lsImpl;

    public DomNodeSerializer() {
        super(Node.class);
        DOMImplementationRegistry registry;
        try {
            // A failure to create the registry aborts construction; a missing "LS" implementation
            // instead leaves lsImpl null and only fails on the first serialize call.
            registry = DOMImplementationRegistry.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Could not instantiate DOMImplementationRegistry: " + e.getMessage(), e);
        }
        lsImpl = (DOMImplementationLS) registry.getDOMImplementation("LS");
    }

    @Override
    public void serialize(Node value, JsonGenerator gen, SchemaContext provider)
            throws IOException, JsonGenerationException {
        DOMImplementationLS impl = lsImpl;
        if (impl == null) {
            throw new IllegalStateException("Could not find DOM LS");
        }
        String xml = impl.createLSSerializer().writeToString(value);
        // The XML is written as a quoted, escaped JSON string.
        gen.writeString(xml);
    }

    @Override
    public SchemaType getSchema(SchemaContext provider, Type typeHint) {
        return createSchemaNode("string", true);
    }

    @Override
    public void serializeNull(SerializerProvider provider, JavaType property) throws BindingException {
        // With no provider, nothing is written for a null value.
        if (provider != null) {
            provider.defaultSerializeNull(property);
        }
    }
}

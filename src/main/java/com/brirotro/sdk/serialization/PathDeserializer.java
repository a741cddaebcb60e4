/*
 * Turns the current scalar token of a ConfigContext into a java.nio Path, passing Path.class to
 * the base deserializer as its handled type.
 */
package com.brirotro.sdk.serialization;

import com.brirotro.sdk.stream.ConfigContext;
import com.brirotro.sdk.stream.TokenType;
import com.brirotro.sdk.serial.ObjectReader;
import com.brirotro.sdk.deser.BaseDeserializer;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PathDeserializer extends BaseDeserializer<Path> {

    public static final long serialVersionUID = 1L;

    public PathDeserializer() {
        super(Path.class);
    }

    @Override
    public Path deserialize(ConfigContext parser, ObjectReader context) throws IOException {
        TokenType token = parser.currentToken();
        // A missing or non-scalar token is rejected with a mapping exception naming Path.class and
        // the token.
        if (token == null || !token.isScalarValue()) {
            throw context.mappingException(Path.class, token);
        }
        // Paths.get resolves the text on the default file system, so a relative string stays
        // relative.
        return Paths.get(parser.getValueAsString());
    }
}

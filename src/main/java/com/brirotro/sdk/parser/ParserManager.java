package com.brirotro.sdk.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * The field parsers of one frame protocol, by field key. A key without a parser parses to its raw
 * bytes (the protocols that build a field from several raw fields register it so).
 */
public class ParserManager {

    private final Map<String, FieldParser<?>> parsers = new HashMap<>();

    public void register(String key, FieldParser<?> parser) {
        parsers.put(key, parser);
    }

    public void addParser(String key, FieldParser<?> parser) {
        register(key, parser);
    }

    /** The key's value stays raw bytes. */
    public void register(String key) {
        parsers.remove(key);
    }

    public void registerParser(String key) {
        register(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T parse(String key, byte[] data) {
        FieldParser<?> parser = parsers.get(key);
        if (parser == null || data == null) {
            return (T) data;
        }
        return (T) parser.parse(data);
    }
}

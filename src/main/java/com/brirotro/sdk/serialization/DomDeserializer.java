/*
 * Turns strings into DOM trees. A namespace-aware DocumentBuilderFactory is configured once at
 * class load and shared, and parseXml builds a fresh DocumentBuilder on each call. The two nested
 * subclasses return its result typed as Document or as Node.
 */
package com.brirotro.sdk.serialization;

import com.brirotro.sdk.serial.ObjectReader;
import com.brirotro.sdk.stddeser.StdDeserializerBase;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public abstract class DomDeserializer<T> extends StdDeserializerBase<T> {
    public static final long serialVersionUID = 1L;
    /**
     * Static and shared, so every deserializer here parses with the same settings.
     */
    public final static DocumentBuilderFactory FACTORY;

    static {
        FACTORY = DocumentBuilderFactory.newInstance();
        FACTORY.setNamespaceAware(true);
        // parsed text comes from outside, so external entities are not resolved
        FACTORY.setExpandEntityReferences(false);
        // Both features share one try, so if the first is rejected the second is never attempted.
        try {
            FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
            FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // the parser does not support these features
        }
    }

    public DomDeserializer(Class<T> type) {
        super(type);
    }

    @Override
    public abstract T fromString(String value, ObjectReader reader);

    public final Document parseXml(String body) throws IllegalArgumentException {
        try {
            // Any failure, including a null body or malformed XML, is rethrown as
            // IllegalArgumentException with the original exception kept as its cause.
            return FACTORY.newDocumentBuilder().parse(new InputSource(new StringReader(body)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse JSON String as XML: " + e.getMessage(), e);
        }
    }

    /*
    /**********************************************************************
    /* Concrete handlers, per-type contract
    /**********************************************************************
     */

    public static class DocumentDeserializer extends DomDeserializer<Document> {
        public static final long serialVersionUID = 1L;

        public DocumentDeserializer() {
            super(Document.class);
        }

        @Override
        public Document fromString(String value, ObjectReader reader) throws IllegalArgumentException {
            return parseXml(value);
        }
    }

    public static class NodeDeserializer extends DomDeserializer<Node> {
        public static final long serialVersionUID = 1L;

        public NodeDeserializer() {
            super(Node.class);
        }

        @Override
        public Node fromString(String value, ObjectReader reader) throws IllegalArgumentException {
            // Returns the whole parsed Document, which is itself a Node, rather than its root
            // element.
            return parseXml(value);
        }
    }
}

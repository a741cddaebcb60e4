package com.brirotro.sdk.io2;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;

import java.io.IOException;

/**
 * Indenter that writes a line separator followed by the indent string once per level.
 * Uses "  " (2 spaces) for indentation by default.
 * <p>
 * Instances are immutable.
 */
public class DefaultIndenter
        extends DefaultPrettyPrinter.NopIndenter {
    public static final long serialVersionUID = 1L;

    /**
     * Prebuilt indentation covers 16 levels; deeper levels are written in chunks.
     */
    public static final int MAX_INDENT_LEVELS = 16;

    /**
     * System line separator, or a plain line feed if it cannot be read.
     */
    public final static String SYS_LF;

    /**
     * Default instance uses system-specific linefeeds.
     */
    public final static DefaultIndenter SYSTEM_LINEFEED_INSTANCE;

    static {
        String lf;

        try {
            // Falls back to a plain line feed if reading the property throws.
            lf = System.getProperty("line.separator");
        } catch (Throwable t) { // access exception?
            lf = "\n";
        }
        SYS_LF = lf;
        SYSTEM_LINEFEED_INSTANCE = new DefaultIndenter("  ", SYS_LF);
    }

    public final char[] indentSpaceChars;

    public final int indentSpaceLen;

    public final String newLine;

    /*
    /**********************************************************
    /* Construction
    /**********************************************************
     */

    /**
     * Create indenter which uses two spaces per level
     * and system-default linefeeds.
     */
    public DefaultIndenter() {
        this("  ", SYS_LF);
    }

    public DefaultIndenter(String indent, String newLine) {
        int spLen = indent.length();
        indentSpaceLen = spLen;
        // The indent is repeated 16 times; "  " gives 32 chars.
        indentSpaceChars = new char[spLen * MAX_INDENT_LEVELS];
        for (int offset = 0, level = 0;
             level < MAX_INDENT_LEVELS;
             ++level) {
            indent.getChars(0, indent.length(), indentSpaceChars, offset);
            offset += indent.length();
        }

        this.newLine = newLine;
    }

    /*
    /**********************************************************
    /* Indenter impl
    /**********************************************************
     */

    @Override
    public boolean isInline() {
        return false;
    }

    @Override
    public void writeIndentation(JsonGenerator jg, int level)
            throws IOException {
        jg.writeRaw(newLine);

        // A level of zero or below writes only the line separator.
        if (level > 0) { // should we err on negative values (as there's some flaw?)
            // Converts levels to chars. Level 20 with a two-space indent is 40 chars, written as
            // 32 plus 8.
            level *= indentSpaceLen;
            // write in chunks when deeper than the prebuilt buffer
            while (level > indentSpaceChars.length) {
                jg.writeRaw(indentSpaceChars, 0, indentSpaceChars.length);
                level -= indentSpaceChars.length;
            }
            jg.writeRaw(indentSpaceChars, 0, level);
        }
    }

    /*
    /**********************************************************
    /* Accessors
    /**********************************************************
     */

    public String getLineSeparator() {
        return newLine;
    }

    public String getIndentString() {
        // Returns one indent unit, the first indentSpaceLen chars.
        return new String(indentSpaceChars, 0, indentSpaceLen);
    }

    /*
    /**********************************************************
    /* Fluent factory methods
    /**********************************************************
     */

    public DefaultIndenter withIndent(String indent) {
        String currIndent = getIndentString();
        // Instances are immutable, so an unchanged setting returns this instance.
        if (indent.equals(currIndent)) {
            return this;
        }
        return new DefaultIndenter(indent, newLine);
    }

    public DefaultIndenter withLineSeparator(String sep) {
        if (sep.equals(newLine)) {
            return this;
        }
        return new DefaultIndenter(getIndentString(), sep);
    }
}

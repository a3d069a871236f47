/*
 * Formats strings with one Formatter writing into a reused StringBuilder, clearing the buffer
 * before and after each call.
 */
package com.es.utils;

import java.util.Formatter;

/**
 * A java.util.Formatter over its own buffer, reused for each call, so FormatterPool can hand the
 * same wrapper out again.
 */
public class FormatterWrapper {
    private final StringBuilder buffer = new StringBuilder();
    private final Formatter formatter = new Formatter(buffer);

    public String format(String format, Object... args) {
        // Clearing first also drops partial text left behind when an earlier format call threw.
        buffer.setLength(0);
        formatter.format(format, args);
        // The shared buffer means one wrapper must not be used by two threads at once.
        String text = buffer.toString();
        buffer.setLength(0);
        return text;
    }
}

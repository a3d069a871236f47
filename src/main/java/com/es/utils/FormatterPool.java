/*
 * Recycles FormatterWrapper objects: acquire takes the oldest pooled wrapper, or makes a new one
 * when the pool is empty, and release returns one. Every method locks the pool.
 */
package com.es.utils;

import java.util.ArrayList;
import java.util.List;

public class FormatterPool {
    private List<FormatterWrapper> pool = new ArrayList<>();

    public synchronized FormatterWrapper acquire() {
        if (pool.isEmpty()) {
            return new FormatterWrapper();
        }
        else {
            return pool.remove(0);
        }
    }

    public synchronized void release(FormatterWrapper formatterWrapper) {
        // List.contains compares with equals, so an equal wrapper is never stored twice.
        if (!pool.contains(formatterWrapper)) {
            pool.add(formatterWrapper);
        }
    }

    public synchronized void clear() {
        pool.clear();
    }
}

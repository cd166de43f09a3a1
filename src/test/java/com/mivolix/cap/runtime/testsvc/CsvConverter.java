/*
 * Converts text to a list by splitting it on commas, whatever type is asked for, and converts any
 * object back with String.valueOf.
 */
package com.mivolix.cap.runtime.testsvc;

import com.mivolix.cap.runtime.converter.ITypeConverter;

import java.util.Arrays;

public class CsvConverter implements ITypeConverter {
    @SuppressWarnings("unchecked")
    public <T> T cast(Class<T> type, String data) {
        return (T) Arrays.asList(data.split(","));
    }

    public String cast(Object data) {
        return String.valueOf(data);
    }
}

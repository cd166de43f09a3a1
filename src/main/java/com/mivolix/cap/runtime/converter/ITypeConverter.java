/*
 * Two-way contract: parse a string into a requested type, and render any object as a string.
 */
package com.mivolix.cap.runtime.converter;

public interface ITypeConverter {
    <T> T cast (Class<T> type, String data) throws ClassCastException;

    String cast (Object data) throws ClassCastException;
}

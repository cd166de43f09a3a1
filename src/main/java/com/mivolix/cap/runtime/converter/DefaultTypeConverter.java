/*
 * Converts between strings and typed values, trying the library DefaultConverter first and falling
 * back to JSON built by InvokeUtil.getGson when that conversion throws ClassCastException.
 */
package com.mivolix.cap.runtime.converter;

import com.google.gson.Gson;
import com.mivolix.cap.runtime.invoker.InvokeUtil;

import org.dreamwork.util.DefaultConverter;

public class DefaultTypeConverter implements ITypeConverter {
    private DefaultConverter converter;
    private Gson gson;

    public DefaultTypeConverter () {
        converter = new DefaultConverter ();
        gson = InvokeUtil.getGson ();
    }

    @Override
    @SuppressWarnings ("unchecked")
    public <T> T cast (Class<T> type, String data) throws ClassCastException {
        try {
            return (T) converter.cast (type, data);
        } catch (ClassCastException ex) {
            return gson.fromJson (data, type);
        }
    }

    @Override
    public String cast (Object data) throws ClassCastException {
        try {
            return converter.cast (data);
        } catch (ClassCastException ex) {
            return gson.toJson (data);
        }
    }

    /**
     * True only for non-null strings and numbers; Boolean, Character and enums return false, so
     * InvokeUtil.buildQueryString sends those as JSON.
     */
    public static boolean isSimpleType (Object value) {
        if (value == null) {
            return false;
        }

        Class<?> clazz = value.getClass ();

        return clazz.isPrimitive ()
                || CharSequence.class.isAssignableFrom (clazz)
                || Number.class.isAssignableFrom (clazz);
    }
}

// Stand-in for the dreamwork library's DefaultConverter (no registry serves that library): converts
// between text and strings, numbers, booleans and characters; anything else is a ClassCastException.
package org.dreamwork.util;

import java.math.BigDecimal;
import java.math.BigInteger;

public class DefaultConverter {
    public Object cast (Class<?> type, String data) throws ClassCastException {
        if (type == String.class || type == Object.class || type == CharSequence.class) return data;
        if (data == null) return null;
        String s = data.trim ();
        try {
            if (type == int.class || type == Integer.class) return Integer.valueOf (s);
            if (type == long.class || type == Long.class) return Long.valueOf (s);
            if (type == short.class || type == Short.class) return Short.valueOf (s);
            if (type == byte.class || type == Byte.class) return Byte.valueOf (s);
            if (type == double.class || type == Double.class) return Double.valueOf (s);
            if (type == float.class || type == Float.class) return Float.valueOf (s);
            if (type == BigDecimal.class) return new BigDecimal (s);
            if (type == BigInteger.class) return new BigInteger (s);
        } catch (NumberFormatException ex) {
            throw new ClassCastException ("Can't cast [" + data + "] to " + type.getName ());
        }
        if (type == boolean.class || type == Boolean.class) return Boolean.valueOf (s);
        if ((type == char.class || type == Character.class) && data.length () == 1) return data.charAt (0);
        throw new ClassCastException ("Can't cast [" + data + "] to " + type.getName ());
    }

    public String cast (Object data) throws ClassCastException {
        if (data == null || data instanceof CharSequence || data instanceof Number
                || data instanceof Boolean || data instanceof Character) {
            return data == null ? null : data.toString ();
        }
        throw new ClassCastException ("Can't convert " + data.getClass ().getName () + " to text");
    }
}

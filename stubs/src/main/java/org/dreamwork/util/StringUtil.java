// Stand-in for the dreamwork library's StringUtil (no registry serves that library).
package org.dreamwork.util;

public class StringUtil {
    /**
     * Null, empty and blank text are empty.
     */
    public static boolean isEmpty (String text) {
        return text == null || text.trim ().length () == 0;
    }
}

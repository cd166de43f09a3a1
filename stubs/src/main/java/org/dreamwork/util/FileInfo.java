// Stand-in for the dreamwork library's FileInfo (no registry serves that library).
package org.dreamwork.util;

import java.io.File;

public class FileInfo {
    /**
     * A null or empty path does not exist.
     */
    public static boolean exists (String path) {
        return !StringUtil.isEmpty (path) && new File (path).exists ();
    }
}

// Stand-in for the dreamwork library's AlgorithmUtil (no registry serves that library): digests.
package org.dreamwork.misc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AlgorithmUtil {
    public static byte[] md5 (byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance ("MD5").digest (data);
    }
}

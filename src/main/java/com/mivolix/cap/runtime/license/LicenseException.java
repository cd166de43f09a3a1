/*
 * Unchecked exception raised when a license file is missing, unreadable, malformed or fails its
 * digest or decryption.
 */
package com.mivolix.cap.runtime.license;

public class LicenseException extends RuntimeException {

    public LicenseException() {
    }

    public LicenseException(Throwable cause) {
        super(cause);
    }

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message,cause);
    }

}

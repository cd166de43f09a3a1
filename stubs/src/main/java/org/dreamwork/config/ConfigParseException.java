// Stand-in for the dreamwork library's ConfigParseException (no registry serves that library):
// unchecked, since callers catch it where nothing declares it.
package org.dreamwork.config;

public class ConfigParseException extends RuntimeException {
    public ConfigParseException (String message) {
        super (message);
    }

    public ConfigParseException (Throwable cause) {
        super (cause);
    }
}

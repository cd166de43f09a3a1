// Stand-in for the dreamwork library's ConfigEntry (no registry serves that library): the base of a
// parsed configuration element, asked for the value under a key.
package org.dreamwork.config;

public abstract class ConfigEntry {
    /**
     * Gives null here; an entry that holds keyed values overrides it.
     */
    public Object getValue (String key) {
        return null;
    }
}

/*
 * Holds a client's main class name and library URLs as a serializable config entry, the object
 * ClientParser returns for a bootstrap element.
 */
package com.mivolix.cap.runtime.configure.entry;

import java.io.Serializable;
import java.net.URL;

import org.dreamwork.config.ConfigEntry;

public class ClientEntry extends ConfigEntry implements Serializable {
    private String mainClass;
    private URL[]  libs;

    public ClientEntry (String mainClass, URL[] libs) {
        this.mainClass = mainClass;
        this.libs      = libs;
    }

    public String getMainClass () {
        return mainClass;
    }

    public void setMainClass (String mainClass) {
        this.mainClass = mainClass;
    }

    public URL[] getLibs () {
        return libs;
    }

    public void setLibs (URL[] libs) {
        this.libs = libs;
    }

    @Override
    public Object getValue (String key) {
        // Maps the keys class and libs, matched case-insensitively, to the two fields; any other
        // key returns null.
        if (key.equalsIgnoreCase ("class")) {
            return mainClass;
        }

        if (key.equalsIgnoreCase ("libs")) {
            return libs;
        }

        return null;
    }
}

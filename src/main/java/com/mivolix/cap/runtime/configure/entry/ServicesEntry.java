package com.mivolix.cap.runtime.configure.entry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dreamwork.config.ConfigEntry;

/**
 * The entries of the services configuration, one map per element, in document order.
 */
public class ServicesEntry extends ConfigEntry {
    private List<Map<String, Object>> data = new ArrayList<Map<String, Object>> ();

    @SuppressWarnings ("unchecked")
    public void putData (Map<String, ?> map) {
        data.add ((Map<String, Object>) map);
    }

    public List<Map<String, Object>> getData () {
        return data;
    }
}

/*
 * Checks CapConfig against the shipped configuration and against a test resource that has services
 * and client elements. It covers dotted-key lookups, the typed getters, the base directory, the
 * shared instance, the parser entries and the errors raised for missing or non-numeric numbers.
 */
package com.mivolix.cap.runtime.configure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mivolix.cap.runtime.configure.entry.ServicesEntry;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.dreamwork.config.ConfigParseException;
import org.junit.Test;

public class CapConfigTest {
    @Test
    public void readsTheShippedConfiguration () throws Exception {
        CapConfig config = new CapConfig (new File ("conf/cap-runtime.xml"));
        config.parse ();
        // The constructor alone publishes the instance.
        assertSame (config, CapConfig.getInstance ());
        // basedir is the canonical folder of the file, because the File constructor canonicalises
        // the path first.
        assertEquals (new File ("conf").getCanonicalFile (), config.getBasedir ());
        assertEquals ("node1", config.getString ("id"));
        assertEquals ("127.0.0.1", config.getString ("io.local.ip"));
        assertEquals (9300, config.getInt ("io.local.protocol.raw.port"));
        assertEquals (5000L, config.getLong ("io.server.heartbeat.interval"));
        assertTrue (config.hasEntry ("io.local.manage-port"));
        // The shipped file has no usable client entry, whether the element is absent or empty.
        assertFalse (config.hasEntry ("client"));
        // With services null, a node started through Node.start builds no local frame and runs no
        // scan.
        assertNull (config.getValue ("services"));
    }

    @Test
    public void servicesAndClientEntriesAndMissingOrBadNumbers () throws Exception {
        CapConfig config = new CapConfig (getClass ().getResource ("/full-config.xml"));
        config.parse ();

        // ServicesParser produces a ServicesEntry holding one map per services element, in
        // document order.
        List<Map<String, Object>> services = ((ServicesEntry) config.getValue ("services")).getData ();
        assertEquals (2, services.size ());
        assertEquals ("package", services.get (0).get ("node.type"));
        assertEquals ("a.b, c.d", services.get (0).get ("name"));
        assertEquals ("x.Y", services.get (1).get ("name"));
        assertEquals ("JSON", services.get (1).get ("service.type"));

        assertEquals ("x.Main", config.getString ("client.class"));
        // client.libs is resolved through the client entry and comes back as an array of URLs,
        // here the canonical current directory.
        assertArrayEquals (new URL[] {new File (".").getCanonicalFile ().toURI ().toURL ()},
                (URL[]) config.getValue ("client.libs"));

        // io.local.ip is absent from this file, so the result is null rather than an error.
        assertNull (config.getString ("io.local.ip"));
        // A key under the client entry that the entry does not hold also yields null.
        assertNull (config.getString ("client.other"));
        // Each key here is either missing or not a number in this file, and getLong throws
        // ConfigParseException in both cases instead of returning a default.
        for (String key : new String[] {"io.local.manage-port", "io.server.heartbeat.interval"}) {
            try {
                config.getLong (key);
                throw new AssertionError (key);
            } catch (ConfigParseException expected) {
            }
        }
    }
}

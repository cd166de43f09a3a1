/*
 * Runs CapRuntime's entry point in two ways. In this JVM, with the shipped configuration, start
 * must stop at the license check. In a child JVM given an unknown argument, it must print its
 * usage and exit with status 0.
 */
package com.mivolix.cap.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mivolix.cap.runtime.license.LicenseException;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CapRuntimeTest {
    @Test
    public void startWithTheShippedConfigurationStopsAtTheLicenceCheck () throws Exception {
        // The runtime finds its configuration through this system property, and the finally block
        // clears it so later tests in the same JVM do not inherit it.
        System.setProperty ("com.mivolix.cap.client.configure", new File ("conf/cap-runtime.xml").getAbsolutePath ());
        try {
            CapRuntime.main (new String[] {"start"});
            fail ("the node started without a licence");
        } catch (LicenseException ex) {
            assertEquals ("Can't find CAP license file", ex.getMessage ());
        } finally {
            System.clearProperty ("com.mivolix.cap.client.configure");
        }
    }

    @Test
    public void unknownArgumentPrintsUsage () throws Exception {
        // The child reuses this JVM's java executable and class path, so it runs the same compiled
        // classes; merging stderr into stdout captures the usage whichever stream it goes to.
        Process p = new ProcessBuilder (System.getProperty ("java.home") + "/bin/java",
                "-cp", System.getProperty ("java.class.path"), CapRuntime.class.getName (), "restart")
                .redirectErrorStream (true).start ();
        InputStream in = p.getInputStream ();
        // The output is read to its end before waitFor, so a full pipe cannot block the child.
        String out = new String (in.readAllBytes (), StandardCharsets.UTF_8);
        assertEquals (0, p.waitFor ());
        assertTrue (out, out.contains ("java com.mivolix.cap.runtime.CapRuntime [{start|shutdown}]"));
    }
}

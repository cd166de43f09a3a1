/*
 * Starts a node in its own process from the shutdown.xml test resource, then checks that three
 * ports accept loopback connections and that the manage port 29258 refuses every non-loopback IPv4
 * address of this machine. It then runs the client's shutdown command with the same configuration
 * and expects the process to end with status 0 and four ports to refuse connections. The finally
 * block clears the system property and kills the process, so a failed assertion leaves no node
 * running.
 */
package com.mivolix.cap.runtime.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mivolix.cap.runtime.CapRuntime;
import com.mivolix.cap.runtime.Node;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Shutdown reaches a node running in its own process, which then frees its ports and ends. */
public class ShutdownTest {
    @Test
    public void shutdownCommandStopsTheNode () throws Exception {
        // The resource must be a plain file, since File(URI) rejects a URI that points inside a
        // jar.
        String config = new File (getClass ().getResource ("/shutdown.xml").toURI ()).getPath ();
        Process node = Node.spawn (config, null);
        try {
            // There is no retry here, so these two ports must already accept connections when
            // spawn returns, or the IOException fails the test.
            new Socket ("127.0.0.1", 29302).close ();
            new Socket ("127.0.0.1", 29260).close ();
            // a peer that leaves before sending its command does not stop the manage listener
            for (int i = 0; ; i++) {
                try {
                    new Socket ("127.0.0.1", 29258).close ();
                    break;
                } catch (IOException ex) {
                    // The loop makes at most 102 attempts, 50 ms apart, so it waits about 5
                    // seconds before giving up.
                    if (i > 100) throw ex;
                    Thread.sleep (50);
                }
            }
            // and the manage port takes no command from outside this machine
            for (NetworkInterface ni : Collections.list (NetworkInterface.getNetworkInterfaces ())) {
                for (InetAddress address : Collections.list (ni.getInetAddresses ())) {
                    // Only this machine's other IPv4 addresses are probed, so on a host with none
                    // the check passes without testing anything.
                    if (address.isLoopbackAddress () || !(address instanceof Inet4Address)) continue;
                    try {
                        new Socket (address, 29258).close ();
                        fail ("the manage port answers on " + address);
                    } catch (IOException expected) {
                    }
                }
            }

            // The client is given the same file the node was spawned with.
            System.setProperty ("com.mivolix.cap.client.configure", config);
            CapRuntime.main (new String[] {"shutdown"});

            // waitFor returns false on timeout, so a node that ignores the command fails the test
            // instead of hanging it.
            assertTrue ("the node is still running", node.waitFor (30, TimeUnit.SECONDS));
            assertEquals (0, node.exitValue ());
            // Port 29382 is checked only here, after shutdown.
            for (int port : new int[] {29258, 29260, 29302, 29382}) {
                try {
                    new Socket ("127.0.0.1", port).close ();
                    fail ("port " + port + " still open");
                } catch (IOException expected) {
                }
            }
        } finally {
            System.clearProperty ("com.mivolix.cap.client.configure");
            // destroyForcibly has no effect on a process that has already ended.
            node.destroyForcibly ();
        }
    }
}

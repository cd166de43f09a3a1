/*
 * Checks NetworkClassLoader against a live ClassLoaderListener and against a fake server. The
 * first test serves a class and a text resource from the test class folder, then checks that the
 * resource is cached under BASE_DIR, that an edit to the cached copy is kept, and that a newer
 * served file replaces it. The second test feeds a download that stops partway and expects neither
 * a resource nor a cached file. Cached files are deleted up front so each run starts with a
 * download.
 */
package com.mivolix.cap.runtime.classloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.mivolix.cap.runtime.testsvc.Point;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

/** Classes and resources served by ClassLoaderListener and loaded by NetworkClassLoader. */
public class NetworkClassLoaderTest {
    /**
     * Reads the whole resource as UTF-8 text.
     */
    private static String read (URL url) throws Exception {
        return new String (url.openStream ().readAllBytes (), StandardCharsets.UTF_8);
    }

    @Test
    public void loadsClassesAndCachedResourcesOverTheNetwork () throws Exception {
        // The resource is written into the root of the test class folder, which is where the
        // listener finds it; deleting the cached copy forces the first lookup to download it.
        File served = new File (new File (Point.class.getResource ("/").toURI ()), "net-resource.txt");
        Files.write (served.toPath (), "first".getBytes (StandardCharsets.UTF_8));
        File cached = new File (NetworkClassLoader.BASE_DIR, "net-resource.txt");
        cached.delete ();

        ClassLoaderListener listener = new ClassLoaderListener (29560);
        listener.start ();
        try {
            // Polls until the listener accepts a connection, giving up after about a hundred tries
            // 50 ms apart.
            for (int i = 0; ; i++) {
                try {
                    new Socket ("127.0.0.1", 29560).close ();
                    break;
                } catch (java.io.IOException ex) {
                    if (i > 100) throw ex;
                    Thread.sleep (50);
                }
            }
            // The platform class loader cannot see test classes, so Point has to come over the
            // network, and assertSame confirms it.
            NetworkClassLoader loader = new NetworkClassLoader (ClassLoader.getPlatformClassLoader (), "127.0.0.1", 29560);
            Class<?> type = loader.loadClass (Point.class.getName ());
            assertSame (loader, type.getClassLoader ());
            assertEquals ("x", type.getField ("x").getName ());
            try {
                // A class the listener cannot supply surfaces as ClassNotFoundException.
                loader.loadClass ("com.mivolix.cap.runtime.testsvc.Missing");
                fail ();
            } catch (ClassNotFoundException expected) {
            }

            URL url = loader.getResource ("net-resource.txt");
            // getResource answers with the URL of the local cached file, not a network URL.
            assertEquals (cached.toURI ().toURL (), url);
            assertEquals ("first", read (url));

            // While the served file is unchanged, an edit to the cached copy survives the next
            // lookup with no new download.
            Files.write (cached.toPath (), "kept".getBytes (StandardCharsets.UTF_8));
            assertEquals ("kept", read (loader.getResource ("net-resource.txt")));

            Files.write (served.toPath (), "changed".getBytes (StandardCharsets.UTF_8));
            // Setting the served file's modification time a second ahead makes it newer than the
            // cached copy, which forces a fresh download.
            served.setLastModified (System.currentTimeMillis () + 1000);
            assertEquals ("changed", read (loader.getResource ("net-resource.txt")));

            // with a parent, each of its resources is listed once
            NetworkClassLoader child = new NetworkClassLoader (getClass ().getClassLoader (), "127.0.0.1", 29560);
            // The parent here is the test class loader, which finds the same file on the class
            // path itself, so a duplicate would show as a count of two.
            assertEquals (1, Collections.list (child.getResources ("net-resource.txt")).size ());
            // a served directory whose path has a space
            File spaced = new File ("/tmp/a b/c.txt");
            // getPhysicalFile must decode the %20 that toURI puts in place of the space.
            assertEquals (spaced, ClassLoaderListener.getPhysicalFile (spaced.toURI ().toURL ()));
        } finally {
            // Disposing the listener frees its port for later runs.
            listener.dispose ();
        }
    }

    @Test
    public void aDownloadCutShortIsNotKept () throws Exception {
        File cached = new File (NetworkClassLoader.BASE_DIR, "cut-short.txt");
        cached.delete ();
        // Port 0 picks a free port.
        try (ServerSocket server = new ServerSocket (0, 5, InetAddress.getLoopbackAddress ())) {
            // The fake server reads the request as an int, a UTF string and a long, then announces
            // 1000 bytes and sends only the 4 bytes of "part".
            new Thread (() -> {
                try (Socket s = server.accept ()) {
                    DataInputStream in = new DataInputStream (s.getInputStream ());
                    in.readInt ();
                    in.readUTF ();
                    in.readLong ();
                    DataOutputStream out = new DataOutputStream (s.getOutputStream ());
                    out.writeLong (1000L);
                    out.write ("part".getBytes (StandardCharsets.UTF_8));
                    out.flush ();
                    // Waits up to about five seconds for those 4 bytes to land in the cache file,
                    // so the cut happens in the middle of the download.
                    for (int i = 0; i < 100 && cached.length () < 4; i++) Thread.sleep (50);
                    // Linger with a zero timeout makes the close reset the connection instead of
                    // ending it normally.
                    s.setSoLinger (true, 0);
                } catch (IOException | InterruptedException ignored) {
                }
            }).start ();
            NetworkClassLoader loader = new NetworkClassLoader (ClassLoader.getPlatformClassLoader (), "127.0.0.1", server.getLocalPort ());
            // The short download yields no resource, and the partial file is removed.
            assertNull (loader.getResource ("cut-short.txt"));
            assertFalse (cached.exists ());
        }
    }
}

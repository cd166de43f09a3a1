package com.mivolix.cap.runtime.classloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.mivolix.cap.runtime.testsvc.Point;

import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** J12: classes and resources served by ClassLoaderListener and loaded by NetworkClassLoader. */
public class NetworkClassLoaderTest {
    private static String read (URL url) throws Exception {
        return new String (url.openStream ().readAllBytes (), StandardCharsets.UTF_8);
    }

    @Test
    public void loadsClassesAndCachedResourcesOverTheNetwork () throws Exception {
        File served = new File (new File (Point.class.getResource ("/").toURI ()), "net-resource.txt");
        Files.write (served.toPath (), "first".getBytes (StandardCharsets.UTF_8));
        File cached = new File (NetworkClassLoader.BASE_DIR, "net-resource.txt");
        cached.delete ();

        ClassLoaderListener listener = new ClassLoaderListener (29560);
        listener.start ();
        try {
            for (int i = 0; ; i++) {
                try {
                    new Socket ("127.0.0.1", 29560).close ();
                    break;
                } catch (java.io.IOException ex) {
                    if (i > 100) throw ex;
                    Thread.sleep (50);
                }
            }
            NetworkClassLoader loader = new NetworkClassLoader (ClassLoader.getPlatformClassLoader (), "127.0.0.1", 29560);
            Class<?> type = loader.loadClass (Point.class.getName ());
            assertSame (loader, type.getClassLoader ());
            assertEquals ("x", type.getField ("x").getName ());
            try {
                loader.loadClass ("com.mivolix.cap.runtime.testsvc.Missing");
                fail ();
            } catch (ClassNotFoundException expected) {
            }

            URL url = loader.getResource ("net-resource.txt");
            assertEquals (cached.toURI ().toURL (), url);
            assertEquals ("first", read (url));

            Files.write (cached.toPath (), "kept".getBytes (StandardCharsets.UTF_8));
            assertEquals ("kept", read (loader.getResource ("net-resource.txt")));

            Files.write (served.toPath (), "changed".getBytes (StandardCharsets.UTF_8));
            served.setLastModified (System.currentTimeMillis () + 60000);
            assertEquals ("changed", read (loader.getResource ("net-resource.txt")));
        } finally {
            listener.dispose ();
        }
    }
}

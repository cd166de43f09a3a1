/*
 * Covers three ways the runtime is embedded: a client node that boots a main class, a Spring
 * context wired through CapRuntimeFactoryProcessor or CapEntranceService, and a Jetty web
 * application using CapRuntimeContextListener. The first test builds its classes, jars and config
 * in a temporary folder and reads back through a system property what the main saw. No license
 * file is available to the other two tests, so they pass only when startup fails with the expected
 * license error somewhere in the cause chain.
 */
package com.mivolix.cap.runtime.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mivolix.cap.runtime.CapRuntime;
import com.mivolix.cap.runtime.Node;
import com.mivolix.cap.runtime.license.LicenseException;
import com.mivolix.cap.runtime.spring.CapEntranceService;
import com.mivolix.cap.runtime.spring.CapRuntimeFactoryProcessor;
import com.mivolix.cap.runtime.web.CapRuntimeContextListener;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/** Client bootstrap, Spring embedding and web embedding. */
public class EmbeddingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder ();

    /**
     * Writes a jar whose single entry holds its own name as content; only whether the entry is
     * present matters to the loader checks.
     */
    private static void jar (File file, String entry) throws Exception {
        try (JarOutputStream out = new JarOutputStream (new FileOutputStream (file))) {
            out.putNextEntry (new ZipEntry (entry));
            out.write (entry.getBytes (StandardCharsets.UTF_8));
        }
    }

    @Test
    public void clientMainRunsOnItsOwnThreadThroughTheRuntimeLoader () throws Exception {
        File dir = folder.newFolder ("classes");
        File source = new File (folder.newFolder ("src"), "Main.java");
        // The generated main records three things in boot.ran, joined with '|': its thread name,
        // and whether its class loader sees each of three marker resources. The main returns
        // nothing the test can read, so this property carries the result back.
        Files.write (source.toPath (), ("package boot; public class Main { public static void main (String[] args) {"
                + " ClassLoader l = Main.class.getClassLoader ();"
                + " System.setProperty (\"boot.ran\", Thread.currentThread ().getName () + '|' + (l.getResource (\"boot/in.txt\") != null)"
                + " + '|' + (l.getResource (\"boot/out.txt\") != null) + '|' + (l.getResource (\"boot/other.txt\") != null)); } }")
                .getBytes (StandardCharsets.UTF_8));
        assertEquals (0, ToolProvider.getSystemJavaCompiler ().run (null, null, null, "-d", dir.getPath (), source.getPath ()));
        File libs = folder.newFolder ("libs");
        // Only app-1.jar matches include app-* without also matching exclude *-test.jar.
        // app-test.jar matches both patterns and other.zip matches neither, so only boot/in.txt
        // should be visible.
        jar (new File (libs, "app-1.jar"), "boot/in.txt");
        jar (new File (libs, "app-test.jar"), "boot/out.txt");
        jar (new File (libs, "other.zip"), "boot/other.txt");
        File config = folder.newFile ("client.xml");
        // Bootstrap names boot.Main, the filtered archive folder libs, and a directory lib called
        // classes, the same name as the folder the main was compiled into.
        Files.write (config.toPath (), ("<cap><id>client</id><io><server><ip>127.0.0.1</ip><heartbeat><port>29540</port>"
                + "<interval>200</interval></heartbeat></server></io><client><bootstrap><main-class>boot.Main</main-class><libs>"
                + "<lib type=\"archive\" path=\"" + libs + "\" include=\"app-*\" exclude=\"*-test.jar\"/>"
                + "<lib type=\"directory\" path=\"classes\"/></libs></bootstrap></client></cap>").getBytes (StandardCharsets.UTF_8));

        CapRuntime runtime = Node.start (config, null);
        try {
            // Polls every 50 ms for up to ten seconds, because the main runs after Node.start has
            // returned.
            for (long end = System.currentTimeMillis () + 10000; System.getProperty ("boot.ran") == null; Thread.sleep (50)) {
                if (System.currentTimeMillis () > end) fail ("the client main did not run");
            }
            String[] ran = System.getProperty ("boot.ran").split ("\\|");
            // A different thread name shows that main was not called on the test thread.
            assertNotEquals (Thread.currentThread ().getName (), ran[0]);
            assertEquals ("true", ran[1]);
            assertEquals ("false", ran[2]);
            assertEquals ("false", ran[3]);
            // boot.Main must be defined by the runtime's own loader itself, not only reachable
            // through it.
            assertEquals (runtime.getClassLoader (), runtime.getClassLoader ().loadClass ("boot.Main").getClassLoader ());
        } finally {
            runtime.shutdown ();
            // Clearing the property keeps a later run in the same JVM from seeing a stale value
            // and passing without waiting.
            System.clearProperty ("boot.ran");
        }
    }

    /**
     * Walks the cause chain because the container or context wraps the startup failure. It returns
     * at the first LicenseException with the expected message and fails if there is none.
     */
    private static void assertLicenceRefusal (Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause ()) {
            if (t instanceof LicenseException) {
                assertEquals ("Can't find CAP license file", t.getMessage ());
                return;
            }
        }
        throw new AssertionError ("not refused at the licence check", error);
    }

    @Test
    public void springEmbeddingReachesTheLicenceCheck () {
        GenericApplicationContext context = new GenericApplicationContext ();
        GenericBeanDefinition processor = new GenericBeanDefinition ();
        processor.setBeanClass (CapRuntimeFactoryProcessor.class);
        // The processor is registered as a bean definition, so refresh instantiates it and starts
        // the runtime with embedded.xml.
        processor.getPropertyValues ().addPropertyValue ("configFile", "/embedded.xml");
        context.registerBeanDefinition ("cap", processor);
        try {
            context.refresh ();
            fail ("the context started without a licence");
        } catch (RuntimeException ex) {
            assertLicenceRefusal (ex);
        }

        // CapEntranceService is pointed at conf/cap-runtime.xml through this property; the finally
        // block clears it so it does not carry over into other tests.
        System.setProperty ("com.mivolix.cap.client.configure", new File ("conf/cap-runtime.xml").getAbsolutePath ());
        try {
            new AnnotationConfigApplicationContext (CapEntranceService.class).close ();
            fail ("cap_entrance started without a licence");
        } catch (RuntimeException ex) {
            assertLicenceRefusal (ex);
        } finally {
            System.clearProperty ("com.mivolix.cap.client.configure");
        }
    }

    @Test
    public void webApplicationFailsToStartAtTheLicenceCheck () throws Exception {
        // Port 0 lets Jetty pick any free port, since no request is ever sent.
        Server server = new Server (0);
        WebAppContext web = new WebAppContext ();
        web.setContextPath ("/");
        web.setResourceBase (folder.getRoot ().getPath ());
        web.setInitParameter ("cap-runtime-config", new File ("conf/cap-runtime.xml").getAbsolutePath ());
        web.addEventListener (new CapRuntimeContextListener ());
        server.setHandler (web);
        try {
            server.start ();
            // server.start returns normally here; the listener's failure shows up as an
            // unavailable context that keeps the exception.
            assertFalse (web.isAvailable ());
            assertTrue (web.getUnavailableException () != null);
            assertLicenceRefusal (web.getUnavailableException ());
        } finally {
            server.stop ();
        }
    }
}

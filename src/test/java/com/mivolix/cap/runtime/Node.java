/*
 * Starts a CapRuntime without its license check by replaying the later startup steps through
 * reflection on its private methods and fields, and can do so in a separate JVM. start parses the
 * configuration, builds the environment and, when services are configured, the local frame. It
 * then starts the optional class-loader listener, the command connector, the client application
 * and the optional raw and HTTP servers, adding each started server to the runtime's
 * disposableServers set. The manage port is opened last. spawn launches main in a child process
 * and blocks until the child prints "started".
 */
package com.mivolix.cap.runtime;

import com.mivolix.cap.runtime.classloader.ClassLoaderListener;
import com.mivolix.cap.runtime.configure.CapConfig;
import com.mivolix.cap.runtime.io.CommandConnector;
import com.mivolix.cap.runtime.io.http.adapter.JettyAdapter;
import com.mivolix.cap.runtime.io.mina.JsonMinaServer;
import com.mivolix.cap.runtime.util.IDisposable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * Builds a node behind the licence check: the steps of CapRuntime.buildRuntime that follow
 * checkLicense, in its order, through the runtime's own methods.
 */
public class Node {
    public static CapRuntime start (File config, ConfigurableListableBeanFactory root) throws Exception {
        CapRuntime runtime = new CapRuntime ();
        if (root != null) runtime.setRootFactory (root);
        runtime.setConfigFile (config);
        call (runtime, "initLog4j");
        // getConfigure is private; its result is parsed here and then stored in the configure
        // field before anything reads it.
        CapConfig configure = (CapConfig) call (runtime, "getConfigure");
        configure.parse ();
        set (runtime, "configure", configure);
        // The session id is the text of the top-level id element, or null when that element is
        // absent.
        runtime.setSessionId (configure.getString ("id"));

        // The boolean result decides whether executeClientApplication runs further down, which
        // happens only after the command connector has started.
        boolean hasClient = (Boolean) call (runtime, "buildRuntimeEnv");
        call (runtime, "determineLocalAddress");
        // getValue returns the parsed services entry when a services element is present, so the
        // local frame and the scan happen only then.
        if (configure.getValue ("services") != null) {
            set (runtime, "local", call (runtime, "buildLocalFrame"));
            call (runtime, "scan");
        }
        @SuppressWarnings ("unchecked")
        Set<IDisposable> servers = (Set<IDisposable>) get (runtime, "disposableServers");
        // hasEntry skips an empty element, so <class-loader-port/> starts no listener, while text
        // that is not a number makes getInt throw.
        if (configure.hasEntry ("io.local.class-loader-port")) {
            int port = configure.getInt ("io.local.class-loader-port");
            ClassLoaderListener listener = new ClassLoaderListener (port);
            listener.start ();
            set (runtime, "classLoaderPort", port);
            servers.add (listener);
        }
        CommandConnector connector = new CommandConnector ();
        connector.start ();
        servers.add (connector);
        if (hasClient) call (runtime, "executeClientApplication");
        if (configure.hasEntry ("io.local.protocol.raw.port")) {
            JsonMinaServer server = new JsonMinaServer (configure.getInt ("io.local.protocol.raw.port"));
            server.start ();
            servers.add (server);
        }
        // The embedded HTTP server starts only when the runtime has no servlet context, and its
        // work folder is .cap-runtime under the working directory.
        if (runtime.getServletContext () == null && configure.hasEntry ("io.local.protocol.http.port")) {
            JettyAdapter server = new JettyAdapter (runtime.getClassLoader (), "CAP-Http-SERVICE",
                    configure.getInt ("io.local.protocol.http.port"), System.getProperty ("user.dir") + "/.cap-runtime",
                    CapRuntime.class.getResource ("/com/mivolix/cap/runtime/io/http/web.xml"));
            server.start ();
            servers.add (server);
        }
        // The manage port opens after every other server has started.
        call (runtime, "listenManagePort");
        return runtime;
    }

    /** Starts a node in its own process: the configuration file is the argument. */
    public static void main (String[] args) throws Exception {
        start (new File (args[0]), null);
        // This exact line is the readiness signal that spawn waits for.
        System.out.println ("started");
    }

    /** Runs main in its own process with dir as working directory; returns once it has started, then drains its output. */
    public static Process spawn (String config, File dir) throws Exception {
        // --add-opens lets reflective access into java.lang work in the child on module-aware
        // JVMs. dir becomes the child's working directory, and therefore its user.dir.
        Process node = new ProcessBuilder (System.getProperty ("java.home") + "/bin/java",
                "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-cp", System.getProperty ("java.class.path"), Node.class.getName (), config)
                .directory (dir).redirectErrorStream (true).start ();
        BufferedReader out = new BufferedReader (new InputStreamReader (node.getInputStream ()));
        // Output lines before "started" are discarded, and a null means the child closed its
        // output without ever signalling.
        for (String line; !"started".equals (line = out.readLine ()); ) {
            if (line == null) throw new IllegalStateException ("the node did not start");
        }
        // The child's output is drained on another thread so the child never blocks on a full
        // pipe; the loop ends when the stream closes.
        new Thread (() -> { try { while (out.readLine () != null) ; } catch (IOException ignored) { } }).start ();
        return node;
    }

    /**
     * Finds only no-argument methods declared on CapRuntime itself; an exception thrown inside
     * arrives wrapped in InvocationTargetException.
     */
    private static Object call (Object target, String name) throws Exception {
        Method m = CapRuntime.class.getDeclaredMethod (name);
        m.setAccessible (true);
        return m.invoke (target);
    }

    /**
     * Only fields declared on CapRuntime are found, not inherited ones.
     */
    private static Field field (String name) throws Exception {
        Field f = CapRuntime.class.getDeclaredField (name);
        f.setAccessible (true);
        return f;
    }

    private static void set (Object target, String name, Object value) throws Exception {
        field (name).set (target, value);
    }

    private static Object get (Object target, String name) throws Exception {
        return field (name).get (target);
    }
}

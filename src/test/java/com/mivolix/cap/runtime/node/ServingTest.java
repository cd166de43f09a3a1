/*
 * Starts one node from node.xml, with a root bean factory holding a calc bean, and checks each way
 * its services are reached. These are lookup through CapServices, the route frame the node
 * publishes, direct RMI, the raw line port, the HTTP port, and the JSON proxy in sync, async and
 * lower-level forms. It also checks registration errors and package scanning from a path that
 * contains a space. All tests share the node from startNode, and the proxy test adds a portless
 * frame to the global repository.
 */
package com.mivolix.cap.runtime.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.reflect.TypeToken;
import com.mivolix.cap.runtime.CapRuntime;
import com.mivolix.cap.runtime.CapServices;
import com.mivolix.cap.runtime.Node;
import com.mivolix.cap.runtime.annotation.ICapRemoteService;
import com.mivolix.cap.runtime.configure.entry.FetchType;
import com.mivolix.cap.runtime.configure.entry.ServiceProtocol;
import com.mivolix.cap.runtime.configure.entry.ServiceType;
import com.mivolix.cap.runtime.invoker.InvokeException;
import com.mivolix.cap.runtime.invoker.InvokeUtil;
import com.mivolix.cap.runtime.io.mina.JsonMinaServer;
import com.mivolix.cap.runtime.io.warp.IRawNetworkResponse;
import com.mivolix.cap.runtime.spring.ServiceRegister;
import com.mivolix.cap.runtime.srf.ServiceRouteFrame;
import com.mivolix.cap.runtime.srf.ServiceRouteItem;
import com.mivolix.cap.runtime.srf.ServiceRouterFrameRepository;
import com.mivolix.cap.runtime.stub.CapProxyFactory;
import com.mivolix.cap.runtime.stub.ICapProxy;
import com.mivolix.cap.runtime.stub.IProxyCallback;
import com.mivolix.cap.runtime.testsvc.ICalc;
import com.mivolix.cap.runtime.testsvc.IEcho;
import com.mivolix.cap.runtime.testsvc.IGreeter;
import com.mivolix.cap.runtime.testsvc.IMade;
import com.mivolix.cap.runtime.testsvc.Point;
import com.mivolix.cap.runtime.testsvc.plain.Plain;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.remoting.rmi.RmiProxyFactoryBean;

/** Service registration, RMI, raw JSON, HTTP JSON and the proxy API on one node built as buildRuntime builds it, with the services of testsvc. */
public class ServingTest {
    /**
     * Started once before all tests and shut down after them; every test uses this same node.
     */
    private static CapRuntime runtime;

    @BeforeClass
    public static void startNode () throws Exception {
        DefaultListableBeanFactory root = new DefaultListableBeanFactory ();
        // The bean adds, so calc/add answers 3 + 4 = 7 through the proxy, and the RMI client gets
        // 4 + 5 = 9.
        root.registerSingleton ("calcBean", (ICalc) (a, b) -> a + b);
        runtime = Node.start (new File (ServingTest.class.getResource ("/node.xml").toURI ()), root);
    }

    @AfterClass
    public static void stopNode () throws Exception {
        runtime.shutdown ();
    }

    @Test
    public void registersEveryKindOfServiceIntoContextAndFrame () {
        // echo appends its number plus one ("hi" and 2 give "hi:3"), and greet returns a point
        // whose x is the name's length, 3 for "abc". A null namespace reaches the same services as
        // "local".
        assertEquals ("hi:3", ((IEcho) CapServices.lookupService ("local", "echo")).say ("hi", 2));
        assertEquals (new Point (3, 7).x, ((IGreeter) CapServices.lookupService (null, "greeter")).greet ("abc").x);
        assertEquals (5, ((ICalc) CapServices.lookupService ("local", "calc")).add (2, 3));
        assertEquals ("UP", ((IMade) CapServices.lookupService ("local", "made")).upper ("up"));
        assertEquals (8L, ((Plain) CapServices.lookupService ("local", "plain")).twice (4));

        ServiceRouteFrame local = ServiceRouterFrameRepository.INSTANCE.getRouteFrame ("local");
        // Each url carries the route's protocol, host, port and path: raw JSON on 29301, HTTP JSON
        // on 29381, and RMI by registry port and service name.
        assertEquals ("RAW://127.0.0.1:29301/json/echo/say", local.getItems ().get ("echo/say").getUrl ());
        assertEquals ("Http://127.0.0.1:29381/json/greeter/greet", local.getItems ().get ("greeter/greet").getUrl ());
        assertEquals ("rmi://127.0.0.1:29399/calc", local.getItems ().get ("calc").getUrl ());
        assertTrue (local.getItems ().containsKey ("made/upper"));
        assertTrue (local.getItems ().containsKey ("plain/twice"));
    }

    /**
     * Each fixture is invalid in one way: a blank name, java.lang.String given as the factory, and
     * a class that implements no interface.
     */
    @ICapRemoteService (name = " ")
    public static class Unnamed {
    }

    @ICapRemoteService (name = "wrongFactory", fetchType = FetchType.Factory, factory = "java.lang.String")
    public interface WrongFactory {
    }

    @ICapRemoteService (name = "noInterface")
    public static class NoInterface {
    }

    @Test
    public void registrationErrors () throws Exception {
        ServiceRegister register = new ServiceRegister (new DefaultListableBeanFactory ());
        register.setFrame (new ServiceRouteFrame ());
        // Each type must be rejected with one of the two exceptions; the test fails if
        // registration returns.
        for (Class<?> type : new Class<?>[] {Unnamed.class, WrongFactory.class, NoInterface.class}) {
            try {
                register.registerService (type);
                fail (type.getSimpleName () + " registered");
            } catch (IllegalArgumentException | RemoteException expected) {
            }
        }
    }

    @Test
    public void registersFromAClassDirectoryWithASpaceAndInAServletContainerWithoutAppPath () throws Exception {
        File dir = new File ("target/with space/com/mivolix/cap/runtime/testsvc/plain");
        dir.mkdirs ();
        Files.copy (new File (Plain.class.getResource ("Plain.class").toURI ()).toPath (), new File (dir, "Plain.class").toPath (),
                StandardCopyOption.REPLACE_EXISTING);
        // Swaps the private loader for a URLClassLoader over target/with space, whose file URL has
        // an encoded space, with the old loader as parent. The finally block restores the old
        // loader.
        Field loader = CapRuntime.class.getDeclaredField ("loader");
        loader.setAccessible (true);
        ClassLoader kept = runtime.getClassLoader ();
        loader.set (runtime, new URLClassLoader (new URL[] {new File ("target/with space").toURI ().toURL ()}, kept));
        // A servlet context from a bare ContextHandler supplies the container case that has no
        // application path.
        runtime.setServletContext (new ContextHandler ().getServletContext ());
        try {
            ServiceRegister register = new ServiceRegister (new DefaultListableBeanFactory ());
            ServiceRouteFrame frame = new ServiceRouteFrame ();
            register.setFrame (frame);
            register.setClassLoader (kept);
            // processPackage is private, so it is called by reflection with the register and
            // Plain's package name.
            Method scan = CapRuntime.class.getDeclaredMethod ("processPackage", ServiceRegister.class, String.class);
            scan.setAccessible (true);
            scan.invoke (runtime, register, Plain.class.getPackageName ());
            assertTrue (frame.getItems ().containsKey ("plain/twice"));
            register.registerService (IGreeter.class);
            assertEquals ("Http://127.0.0.1:29381/json/greeter/greet", frame.getItems ().get ("greeter/greet").getUrl ());
        } finally {
            loader.set (runtime, kept);
            runtime.setServletContext (null);
        }
    }

    @Test
    public void rmiClientCallsTheExportedService () {
        RmiProxyFactoryBean client = new RmiProxyFactoryBean ();
        client.setServiceUrl ("rmi://127.0.0.1:29399/calc");
        client.setServiceInterface (ICalc.class);
        client.afterPropertiesSet ();
        assertEquals (9, ((ICalc) client.getObject ()).add (4, 5));
    }

    private static String raw (String line) throws Exception {
        return raw (29301, line);
    }

    /** Sends one line to a node's raw port and returns the whole answer. */
    static String raw (int port, String line) throws Exception {
        // The ten-second read timeout bounds a stalled answer. println ends the request line and
        // autoflush sends it, and reading stops when the server closes the connection.
        try (Socket s = new Socket ("127.0.0.1", port)) {
            s.setSoTimeout (10000);
            new PrintWriter (s.getOutputStream (), true).println (line);
            BufferedReader in = new BufferedReader (new InputStreamReader (s.getInputStream (), StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder ();
            for (String l; (l = in.readLine ()) != null; ) b.append (l).append ('\n');
            return b.toString ();
        }
    }

    @Test
    public void rawEndpointAnswersHeadersAndJson () throws Exception {
        // The body, hi:3 in quotes, is six bytes as Content-Length says; a blank line separates
        // the headers from the body.
        String ok = "Response-Code: 200\nContent-Type: text/plain;charset=UTF-8\nContent-Length: 6\n\n\"hi:3\"\n";
        assertEquals (ok, raw ("echo/say?a=hi&b=2"));
        // A leading json/ segment is optional on the raw port.
        assertEquals (ok, raw ("json/echo/say?a=hi&b=2"));
        assertTrue (raw ("echo/count?words=a,b,c").endsWith ("\n\n3\n"));
        // An unknown method gives a bare 404; echo/fail and echo/bare?x=1 both give a bare 500.
        assertEquals ("Response-Code: 404\n\n", raw ("echo/nothing"));
        assertEquals ("Response-Code: 500\n\n", raw ("echo/fail"));
        assertEquals ("Response-Code: 500\n\n", raw ("echo/bare?x=1"));
        // a long answer arrives whole before the session closes
        // a raw server binds its port again at once after one that answered on it stopped
        for (int i = 0; i < 2; i++) {
            // Port 29304 is bound and released twice in a row, so the second start must succeed
            // right after the first shutdown.
            JsonMinaServer server = new JsonMinaServer (29304);
            server.start ();
            try {
                assertEquals (ok, raw (29304, "echo/say?a=hi&b=2"));
            } finally {
                server.shutdown ();
            }
        }
        // n = 8000000 padding characters plus the two JSON quotes make Content-Length 8000002, and
        // the whole body must arrive.
        assertTrue (raw ("echo/pad?n=8000000").endsWith ("Content-Length: 8000002\n\n\"" + "x".repeat (8000000) + "\"\n"));
    }

    /**
     * Appends the body only on 200, so the collected text holds successful answers only.
     */
    private static int http (String path, StringBuilder body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL ("http://127.0.0.1:29381" + path).openConnection ();
        int code = c.getResponseCode ();
        if (code == 200) body.append (new String (c.getInputStream ().readAllBytes (), StandardCharsets.UTF_8));
        return code;
    }

    @Test
    public void httpEndpointAnswersJson () throws Exception {
        StringBuilder body = new StringBuilder ();
        assertEquals (200, http ("/json/greeter/greet?name=abc", body));
        assertEquals (200, http ("/json/local/greeter/greet?name=abcd", body));
        // greet("abc") gives x 3 and greet("abcd") gives x 4, both with y 7, concatenated in call
        // order.
        assertEquals ("{\"x\":3,\"y\":7}{\"x\":4,\"y\":7}", body.toString ());
        assertEquals (404, http ("/json/elsewhere/greeter/greet?name=a", body));
        assertEquals (404, http ("/json/greeter/nothing", body));
    }

    private static Map<String, Object> params (Object... pairs) {
        Map<String, Object> map = new HashMap<String, Object> ();
        // Arguments alternate key and value, so params("a", 3, "b", 4) maps a to 3 and b to 4.
        for (int i = 0; i < pairs.length; i += 2) map.put ((String) pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void proxyCallsOverRawHttpRmiAndLocally () throws Exception {
        ICapProxy proxy = CapProxyFactory.newProxy (ServiceType.JSON);
        assertEquals ("hi:3", proxy.execute (String.class, "local", "echo/say", params ("a", "hi", "b", 2)));
        // A null namespace resolves as local does, and the result type can be given as a Class or
        // as a TypeToken.
        assertEquals (4, proxy.execute (Point.class, null, "greeter/greet", params ("name", "abcd")).x);
        assertEquals (5, proxy.execute (new TypeToken<Point> () {}, "local", "greeter/greet", params ("name", "abcde")).x);
        assertEquals (Integer.valueOf (7), proxy.execute (Integer.class, "local", "calc/add", params ("a", 3, "b", 4)));
        assertEquals ("UP", proxy.execute (String.class, "local", "made/upper", params ("s", "up")));
        // a refused raw call closes its connection
        int open = new File ("/proc/self/fd").list ().length;
        for (int i = 0; i < 20; i++) {
            try {
                proxy.execute (String.class, "local", "echo/fail", params ());
                fail ();
            } catch (InvokeException expected) {
                assertEquals (500, expected.getErrorCode ());
            }
        }
        assertTrue (new File ("/proc/self/fd").list ().length < open + 10);
        // a raw route whose url names no port takes the item's port
        ServiceRouteFrame portless = new ServiceRouteFrame ();
        portless.setNamespace ("portless");
        ServiceRouteItem item = new ServiceRouteItem ();
        item.setServiceName ("echo/say");
        item.setProtocol (ServiceProtocol.RAW);
        item.setType (ServiceType.JSON);
        item.setPort (29301);
        item.setUrl ("RAW://127.0.0.1/json/echo/say");
        portless.addItem (item);
        ServiceRouterFrameRepository.INSTANCE.register (portless);
        assertEquals ("hi:3", proxy.execute (String.class, "portless", "echo/say", params ("a", "hi", "b", 2)));

        // Holds one result or exception per async call; each poll waits up to ten seconds.
        BlockingQueue<Object> results = new ArrayBlockingQueue<Object> (2);
        IProxyCallback<Long> callback = new IProxyCallback<Long> () {
            public void callback (Long message) {
                results.add (message);
            }

            public void handleException (Exception e) {
                results.add (e);
            }
        };
        // plain/twice doubles 21 to 42 through callback; the unknown namespace nowhere reaches
        // handleException as an InvokeException.
        proxy.asyncExecute (Long.class, "local", "plain/twice", params ("n", 21), callback);
        assertEquals (42L, results.poll (10, TimeUnit.SECONDS));
        proxy.asyncExecute (new TypeToken<Long> () {}, "nowhere", "plain/twice", params (), callback);
        assertTrue (results.poll (10, TimeUnit.SECONDS) instanceof InvokeException);
        // Http answers that are not read, or are refused, go back to the pool, which lends two a host
        for (int i = 0; i < 2; i++) assertNull (proxy.execute (Void.class, "local", "greeter/greet", params ("name", "a")));
        for (int i = 0; i < 3; i++) {
            proxy.asyncExecute (Long.class, "local", "greeter/greet", params (), callback);
            assertTrue (results.poll (10, TimeUnit.SECONDS) instanceof InvokeException);
        }

        // InvokeUtil.invoke returns the raw response unparsed; b = 0 gives "x:1". The finally
        // block disposes the response whether or not reading succeeds.
        IRawNetworkResponse response = (IRawNetworkResponse) InvokeUtil.invoke ("local", "echo", "say", params ("a", "x", "b", 0));
        try {
            assertEquals ("\"x:1\"", new BufferedReader (new InputStreamReader (response.getContent (), response.getCharset ())).readLine ());
        } finally {
            response.dispose ();
        }
    }
}

/*
 * Drives the node side of the router protocol by writing its commands by hand over sockets. The
 * first test runs a real Router and publishes a second node's frame through it. It then checks
 * that the local node can call those services by RMI, raw JSON and the proxy, that a second
 * registration under the same name is refused, and that closing the link removes the frame and its
 * RMI binding. The second test acts as the router itself on a ServerSocket, answers a
 * CommandConnector's heartbeats with recovery commands, and checks how the frame repository
 * changes. It then refuses a registration and waits for the connector to dial again.
 */
package com.mivolix.cap.runtime.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.GsonBuilder;
import com.mivolix.cap.router.Router;
import com.mivolix.cap.runtime.CapRuntime;
import com.mivolix.cap.runtime.CapServices;
import com.mivolix.cap.runtime.Node;
import com.mivolix.cap.runtime.configure.CapConfig;
import com.mivolix.cap.runtime.configure.entry.ServiceProtocol;
import com.mivolix.cap.runtime.configure.entry.ServiceType;
import com.mivolix.cap.runtime.io.CommandConnector;
import com.mivolix.cap.runtime.io.HeartbeatCommand;
import com.mivolix.cap.runtime.srf.ServiceRouteFrame;
import com.mivolix.cap.runtime.srf.ServiceRouteItem;
import com.mivolix.cap.runtime.srf.ServiceRouterFrameRepository;
import com.mivolix.cap.runtime.stub.CapProxyFactory;
import com.mivolix.cap.runtime.testsvc.ICalc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.remoting.rmi.RmiServiceExporter;

/** A node's link to the stand-in router, and the recovery branches of CommandConnector. */
public class RouterLinkTest {
    /**
     * Both tests observe the node's view of other nodes only through this singleton.
     */
    private static final ServiceRouterFrameRepository repository = ServiceRouterFrameRepository.INSTANCE;

    /**
     * Polls every 50 ms and fails with the given message after fifteen seconds, because frames
     * arrive asynchronously.
     */
    private static void await (String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis () + 15000; !condition.getAsBoolean (); Thread.sleep (50)) {
            if (System.currentTimeMillis () > end) throw new AssertionError (what);
        }
    }

    /**
     * Every item names ICalc as its interface; RMI items pass a null url.
     */
    private static ServiceRouteItem item (String name, ServiceProtocol protocol, ServiceType type, int port, String url) {
        ServiceRouteItem item = new ServiceRouteItem ();
        item.setServiceName (name);
        item.setInterfaceName (ICalc.class.getName ());
        item.setProtocol (protocol);
        item.setType (type);
        item.setPort (port);
        item.setUrl (url);
        return item;
    }

    private static String frameJson (ServiceRouteItem... items) {
        ServiceRouteFrame frame = new ServiceRouteFrame ();
        for (ServiceRouteItem i : items) frame.addItem (i);
        // Only fields marked @Expose go into the JSON text.
        return new GsonBuilder ().excludeFieldsWithoutExposeAnnotation ().create ().toJson (frame);
    }

    /**
     * Writes a text as a two-byte length of its UTF-8 bytes followed by those bytes; recovery
     * namespaces use the same layout.
     */
    private static void writeText (DataOutputStream out, String text) throws Exception {
        byte[] b = text.getBytes (StandardCharsets.UTF_8);
        out.writeShort (b.length);
        out.write (b);
    }

    /**
     * A registration is the command code, the namespace text and a trailing int 0. It is flushed
     * so the router sees it at once, and the single int read back is the status code.
     */
    private static int register (DataInputStream in, DataOutputStream out, String id) throws Exception {
        out.writeInt (HeartbeatCommand.CMD_REGISTER);
        writeText (out, id);
        out.writeInt (0);
        out.flush ();
        return in.readInt ();
    }

    @Test
    public void nodeReceivesOtherNodesThroughTheRouterAndDropsThemWhenTheirLinkIsLost () throws Exception {
        // The test connects to 29510 as node-b does, and later reads the registry on 29598 to see
        // which services the router has bound.
        Router router = new Router (29510, 29598);
        router.start ();
        RmiServiceExporter nodeB = new RmiServiceExporter ();
        nodeB.setServiceName ("calcB");
        nodeB.setRegistryPort (29397);
        nodeB.setServiceInterface (ICalc.class);
        // Node B's calc multiplies while the local bean adds, so 42 from 6 and 7 proves that the
        // call reached node B.
        nodeB.setService ((ICalc) (a, b) -> a * b);
        nodeB.afterPropertiesSet ();
        DefaultListableBeanFactory root = new DefaultListableBeanFactory ();
        root.registerSingleton ("calcBean", (ICalc) (a, b) -> a + b);
        CapRuntime node = Node.start (new File (getClass ().getResource ("/router-node.xml").toURI ()), root);
        try (Socket b = new Socket ("127.0.0.1", 29510)) {
            DataInputStream in = new DataInputStream (b.getInputStream ());
            DataOutputStream out = new DataOutputStream (b.getOutputStream ());
            assertEquals (HeartbeatCommand.SC_OK, register (in, out, "node-b"));
            // A publish is the command, the add operation, the namespace, a byte of 1, then the
            // frame JSON prefixed by its length.
            out.writeInt (HeartbeatCommand.CMD_PUBLISH);
            out.writeInt (HeartbeatCommand.OP_ADD);
            writeText (out, "node-b");
            out.writeByte (1);
            byte[] frame = frameJson (item ("calcB", ServiceProtocol.RMI, ServiceType.RMI, 29397, null),
                    item ("echo/say", ServiceProtocol.RAW, ServiceType.JSON, 29311, "RAW://127.0.0.1:29311/json/echo/say"))
                    .getBytes (StandardCharsets.UTF_8);
            out.writeInt (frame.length);
            out.write (frame);
            out.flush ();
            assertEquals (HeartbeatCommand.SC_OK, in.readInt ());

            // Waits until both node-b's frame and the frame under cap are in the repository.
            await ("frames node-b and cap", () -> repository.containsFrame ("node-b") && repository.containsFrame ("cap"));
            assertEquals (42, ((ICalc) CapServices.lookupService ("node-b", "calcB")).add (6, 7));
            // With a = "a" and b = 1 the echo answers "a:2", the text followed by the number plus
            // one.
            assertEquals ("a:2", CapProxyFactory.newProxy (ServiceType.JSON).execute (String.class, "node-b", "echo/say",
                    new HashMap<String, Object> (Map.of ("a", "a", "b", 1))));
            // The JSON entry point returns the JSON text itself, so the string keeps its quotes:
            // "x" and 2 give "x:3" in quotes.
            assertEquals ("\"x:3\"", CapServices.invokeJsonService ("node-b", "echo", "say", "{\"a\":\"x\",\"b\":2}"));
            // The local node's calc is bound under node-r/calc, so publication also went from this
            // node to the router.
            assertTrue (Arrays.asList (LocateRegistry.getRegistry (29598).list ()).contains ("node-r/calc"));

            // A second registration under node-b while the first socket is still open must be
            // refused with SC_NS_DUPLICATED.
            try (Socket again = new Socket ("127.0.0.1", 29510)) {
                assertEquals (HeartbeatCommand.SC_NS_DUPLICATED, register (new DataInputStream (again.getInputStream ()),
                        new DataOutputStream (again.getOutputStream ()), "node-b"));
            }
        }
        // Leaving the try-with-resources closed node-b's socket; the node should then lose
        // node-b's frame, and the registry should lose node-b/calcB.
        try {
            await ("node-b dropped", () -> !repository.containsFrame ("node-b"));
            assertFalse (Arrays.asList (LocateRegistry.getRegistry (29598).list ()).contains ("node-b/calcB"));
        } finally {
            node.shutdown ();
            nodeB.destroy ();
            router.stop ();
        }
    }

    /**
     * Waits for a heartbeat and answers it with a one-entry recovery: the namespace, an operation
     * byte, and for an add the frame JSON prefixed by its length. A null json sends a delete
     * instead, and the connector must reply SC_OK either way.
     */
    private static void recover (DataInputStream in, DataOutputStream out, String ns, String json) throws Exception {
        assertEquals (HeartbeatCommand.CMD_HEARTBEAT, in.readInt ());
        out.writeInt (HeartbeatCommand.CMD_RECOVERY);
        out.writeInt (1);
        writeText (out, ns);
        out.writeByte (json == null ? HeartbeatCommand.OP_DELETE : HeartbeatCommand.OP_ADD);
        if (json != null) {
            byte[] b = json.getBytes (StandardCharsets.UTF_8);
            out.writeInt (b.length);
            out.write (b);
        }
        out.flush ();
        assertEquals (HeartbeatCommand.SC_OK, in.readInt ());
    }

    @Test
    public void recoveryAddsReplacesSkipsAndDeletesAndARefusedRegistrationReconnects () throws Exception {
        // Parsing the config and constructing CapRuntime set up the state the connector reads; the
        // connector is then expected to dial this test's socket on 29520.
        new CapConfig (new File (getClass ().getResource ("/scripted-router.xml").toURI ())).parse ();
        new CapRuntime ();
        String raw = frameJson (item ("s/m", ServiceProtocol.RAW, ServiceType.JSON, 1, "RAW://127.0.0.1:1/json/s/m"));
        try (ServerSocket server = new ServerSocket (29520, 5, InetAddress.getLoopbackAddress ())) {
            CommandConnector connector = new CommandConnector ();
            connector.start ();
            try {
                try (Socket s = server.accept ()) {
                    DataInputStream in = new DataInputStream (s.getInputStream ());
                    DataOutputStream out = new DataOutputStream (s.getOutputStream ());
                    assertEquals (HeartbeatCommand.CMD_REGISTER, in.readInt ());
                    // Skips the namespace text and the trailing int, laid out as register writes
                    // them above.
                    in.readFully (new byte[in.readShort () + 4]);
                    out.writeInt (HeartbeatCommand.SC_OK);

                    recover (in, out, "x", raw);
                    ServiceRouteFrame first = repository.getRouteFrame ("x");
                    assertEquals ("x", first.getNamespace ());
                    // A blank namespace is ignored, and malformed JSON is skipped without breaking
                    // the link, since each later recovery still gets SC_OK.
                    recover (in, out, " ", raw);
                    assertFalse (repository.containsFrame (" "));
                    recover (in, out, "y", "{not json");
                    assertFalse (repository.containsFrame ("y"));
                    // Re-adding x replaces the stored frame object instead of updating the first
                    // one.
                    recover (in, out, "x", raw);
                    assertNotSame (first, repository.getRouteFrame ("x"));
                    recover (in, out, "x", null);
                    assertFalse (repository.containsFrame ("x"));
                }
                try (Socket s = server.accept ()) {
                    DataInputStream in = new DataInputStream (s.getInputStream ());
                    assertEquals (HeartbeatCommand.CMD_REGISTER, in.readInt ());
                    in.readFully (new byte[in.readShort () + 4]);
                    // After a duplicate refusal the connector must close its socket, which the
                    // read sees as end of stream (-1); the final accept then waits for it to
                    // connect again.
                    new DataOutputStream (s.getOutputStream ()).writeInt (HeartbeatCommand.SC_NS_DUPLICATED);
                    assertEquals (-1, in.read ());
                }
                server.accept ().close ();
            } finally {
                connector.dispose ();
            }
        }
    }
}

/*
 * Exercises the deprecated link classes against peers written in the test that speak their wire
 * formats. The tests cover the heartbeat that leads to route-frame recovery, the port tester that
 * hands its connection to the publisher, the receiver of RemoteBeanInfo records, the Container of
 * route tables, and the text dump of Spring bean definitions. Before each test a fresh CapConfig
 * parsed from older-links.xml becomes the shared instance.
 */
package com.mivolix.cap.runtime.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.GsonBuilder;
import com.mivolix.cap.runtime.configure.CapConfig;
import com.mivolix.cap.runtime.configure.entry.ServiceProtocol;
import com.mivolix.cap.runtime.spring.SpringMonitor;
import com.mivolix.cap.runtime.srf.RouteTable;
import com.mivolix.cap.runtime.srf.ServiceRouteFrame;
import com.mivolix.cap.runtime.srf.ServiceRouteItem;
import com.mivolix.cap.runtime.srf.ServiceRouterFrameRepository;
import com.mivolix.cap.runtime.structure.Container;
import com.mivolix.cap.runtime.structure.RemoteBeanInfo;
import com.mivolix.cap.runtime.structure.RouteInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;

/** The deprecated links against peers that speak their formats. */
@SuppressWarnings ("deprecation")
public class OlderLinksTest {
    // One shared repository, so a frame that one test registers stays visible to later tests.
    private static final ServiceRouterFrameRepository repository = ServiceRouterFrameRepository.INSTANCE;

    @Before
    public void configure () throws Exception {
        // Constructing the config replaces CapConfig.getInstance, and parse fills it.
        new CapConfig (new File (getClass ().getResource ("/older-links.xml").toURI ())).parse ();
    }

    private static ServerSocket listen (int port) throws Exception {
        // Listens on loopback only, with a backlog of 5; port 0 picks a free port.
        ServerSocket server = new ServerSocket (port, 5, InetAddress.getLoopbackAddress ());
        // accept gives up after 15 seconds with SocketTimeoutException, so a peer that never
        // connects fails the test instead of hanging it.
        server.setSoTimeout (15000);
        return server;
    }

    // Builds the smallest frame, one RAW item named "s/m", and writes only its exposed fields.
    private static String frameJson () {
        ServiceRouteItem item = new ServiceRouteItem ();
        item.setServiceName ("s/m");
        item.setProtocol (ServiceProtocol.RAW);
        ServiceRouteFrame frame = new ServiceRouteFrame ();
        frame.addItem (item);
        return new GsonBuilder ().excludeFieldsWithoutExposeAnnotation ().create ().toJson (frame);
    }

    /** One recovery batch for ns: a null entry removes it, any other builds it from that frame. */
    private static void recovery (ServerSocket server, String ns, String... batch) throws Exception {
        // Batch format: an int count, then for each entry the namespace as a short length plus
        // UTF-8 bytes, a flag byte (0 removes, 1 means a frame follows) and the frame as an int
        // length plus bytes. For the batch {null} on "old-ns" that is int 1, short 6, the six
        // bytes and byte 0.
        try (Socket s = server.accept ()) {
            s.setSoTimeout (15000);
            DataOutputStream out = new DataOutputStream (s.getOutputStream ());
            out.writeInt (batch.length);
            byte[] name = ns.getBytes (StandardCharsets.UTF_8);
            for (String json : batch) {
                out.writeShort (name.length);
                out.write (name);
                out.writeByte (json == null ? 0 : 1);
                if (json != null) {
                    byte[] b = json.getBytes (StandardCharsets.UTF_8);
                    out.writeInt (b.length);
                    out.write (b);
                }
            }
            out.flush ();
            // The node answers with one int, expected to be 200.
            assertEquals (200, new DataInputStream (s.getInputStream ()).readInt ());
        }
    }

    @Test
    public void heartbeatStartsRecoveryThatCreatesAndRemovesFrames () throws Exception {
        try (ServerSocket beats = listen (29570); ServerSocket recoveries = listen (29571)) {
            Heartbeat heartbeat = new Heartbeat ("127.0.0.1", 29570);
            heartbeat.start ();
            try (Socket s = beats.accept ()) {
                DataInputStream in = new DataInputStream (s.getInputStream ());
                DataOutputStream out = new DataOutputStream (s.getOutputStream ());
                // The heartbeat connection opens with the node id, sent as a short length followed
                // by UTF-8 bytes.
                byte[] id = new byte[in.readShort ()];
                in.readFully (id);
                assertEquals ("old-node", new String (id, StandardCharsets.UTF_8));
                // each batch is applied in its order before the answer: a removal and a rebuild
                // in one batch leave the namespace built, and a frame that is not JSON is skipped
                for (String[] batch : new String[][] {{frameJson ()}, {null, "{not json", frameJson ()}, {null}}) {
                    // Each heartbeat is a zero byte; answering it with 1 is followed by a recovery
                    // connection, which recovery accepts.
                    assertEquals (0, in.readByte ());
                    out.writeByte (1);
                    out.flush ();
                    recovery (recoveries, "old-ns", batch);
                    // After each batch the namespace exists exactly when the batch's last entry
                    // was a frame: built, built, then removed.
                    assertEquals (batch[batch.length - 1] != null, repository.containsFrame ("old-ns"));
                }
            } finally {
                // Shutdown happens before try-with-resources closes both server sockets.
                heartbeat.shutdown ();
            }
        }
    }

    @Test
    public void portTesterHandsItsConnectionToThePublisher () throws Exception {
        // A frame registered under "local" gives the publisher something to send, though the
        // namespace seen on the wire is "old-node".
        ServiceRouteFrame local = new ServiceRouteFrame ();
        local.setNamespace ("local");
        ServiceRouteItem item = new ServiceRouteItem ();
        item.setServiceName ("plain/twice");
        local.addItem (item);
        repository.register (local);
        StringWriter log = new StringWriter ();
        // The publisher's log is captured so its reaction to the peer's answer can be checked.
        Logger.getLogger (RemoteServicePublisher.class).addAppender (new WriterAppender (new SimpleLayout (), log));
        try (ServerSocket server = listen (29572)) {
            RemotePortTester tester = new RemotePortTester ("127.0.0.1", 29572);
            // Once connected, the tester hands its socket to this publisher task.
            tester.setTask (new RemoteServicePublisher ());
            tester.start ();
            try (Socket s = server.accept ()) {
                DataInputStream in = new DataInputStream (s.getInputStream ());
                // The publisher uses the same layout as a recovery batch: a count, the namespace,
                // flag byte 1 and the frame JSON with an int length.
                assertEquals (1, in.readInt ());
                byte[] ns = new byte[in.readShort ()];
                in.readFully (ns);
                assertEquals ("old-node", new String (ns, StandardCharsets.UTF_8));
                assertEquals (1, in.readByte ());
                byte[] json = new byte[in.readInt ()];
                in.readFully (json);
                // A plain Gson, not one limited to exposed fields, reads the frame; its items are
                // keyed by service name.
                ServiceRouteFrame frame = new GsonBuilder ().create ().fromJson (new String (json, StandardCharsets.UTF_8), ServiceRouteFrame.class);
                assertTrue (frame.getItems ().containsKey ("plain/twice"));
                // Answering 405 makes the publisher log that the namespace already exists; the
                // loop polls the captured log for about five seconds.
                new DataOutputStream (s.getOutputStream ()).writeInt (405);
                for (int i = 0; i < 100 && !log.toString ().contains ("[old-node]"); i++) Thread.sleep (50);
                assertTrue (log.toString (), log.toString ().contains ("ERROR - The namespace [old-node] already exists"));
            } finally {
                tester.shutdown ();
            }
        }
    }

    @Test
    public void receiverReadsBeanInfosUntilTheFinishMark () throws Exception {
        // Both ends of one loopback connection: client goes to the receiver, and peer is where the
        // test writes.
        try (ServerSocket server = listen (0); Socket client = new Socket ("127.0.0.1", server.getLocalPort ());
             Socket peer = server.accept ()) {
            // Synchronized because the listener adds items on the receiver's thread while the test
            // reads the list.
            List<RemoteBeanInfo> received = Collections.synchronizedList (new ArrayList<RemoteBeanInfo> ());
            RemoteServiceReceiver receiver = new RemoteServiceReceiver ();
            receiver.addListener (received::add);
            receiver.setSocket (client);
            // The receiver runs as a Runnable; a bounded join followed by isAlive proves that the
            // finish mark ends its loop.
            Thread thread = new Thread (receiver);
            thread.start ();
            RemoteBeanInfo info = new RemoteBeanInfo ();
            info.setPort (1099);
            info.setName ("calc");
            info.setProxyInterface ("x.ICalc");
            info.setTimestamp (7L);
            RemoteBeanInfoSerializer.write (info, peer.getOutputStream ());
            RemoteBeanInfoSerializer.finish (peer.getOutputStream ());
            thread.join (10000);
            assertFalse (thread.isAlive ());
            assertEquals (1, received.size ());
            // Compared by toString, which covers all four fields, because RemoteBeanInfo defines
            // no equals.
            assertEquals (info.toString (), received.get (0).toString ());
        }
    }

    @Test
    public void containerKeepsRouteTablesByNamespaceAndAlias () {
        GenericApplicationContext context = new GenericApplicationContext ();
        // The context is refreshed so that clear can be seen to close it.
        context.refresh ();
        RouteTable table = new RouteTable (context, "127.0.0.1");
        table.addRouteInfo ("r", new RouteInfo ());
        Container.addRouteTable ("ns", table);
        // The alias is a second name for the table stored under "ns".
        Container.setAlia ("ns", "alias");
        assertSame (table, Container.getRouteTableByAlias ("alias"));
        assertEquals (1, Container.getRouteTable ("ns").count ());
        // Removing by alias returns the table and drops the alias.
        assertSame (table, Container.removeRouteTableByAlias ("alias"));
        assertNull (Container.getRouteTableByAlias ("alias"));
        Container.addRouteTable ("ns", table);
        // clear empties the container and, as the inactive context shows, closes the contexts of
        // the tables it held.
        Container.clear ();
        assertEquals (0, Container.count ());
        assertFalse (context.isActive ());
    }

    @Test
    public void springMonitorListsDefinitionsWithInnerBeans () {
        // Definitions are built in code: an ArrayList bean "out" with a plain property and a
        // nested StringBuilder definition named "in".
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory ();
        GenericBeanDefinition inner = new GenericBeanDefinition ();
        inner.setBeanClass (StringBuilder.class);
        GenericBeanDefinition outer = new GenericBeanDefinition ();
        outer.setBeanClass (ArrayList.class);
        outer.getPropertyValues ().addPropertyValue ("size", "3");
        outer.getPropertyValues ().addPropertyValue ("inner", new BeanDefinitionHolder (inner, "in"));
        factory.registerBeanDefinition ("out", outer);
        StringWriter text = new StringWriter ();
        new SpringMonitor (factory).show (new PrintWriter (text, true));
        // Each bean prints as a brace block with Type, Name and then one line per property, and an
        // inner definition nests as its own block one tab deeper; %n keeps the platform's line
        // separator.
        assertEquals (String.format ("Bean - {%n\tType - java.util.ArrayList%n\tName - out%n\tsize - 3%n\tinner - {%n"
                + "\t\tType - java.lang.StringBuilder%n\t\tName - in%n\t}%n}%n"), text.toString ());
    }
}

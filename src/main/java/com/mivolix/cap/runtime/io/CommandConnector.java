/*
 * Keeps this node connected to the heartbeat server on its own thread and keeps the route frames
 * in step with it. run connects, and register sends the node id. Each pass then publishes the
 * local frame until the server accepts it, sends a heartbeat and reads one int reply. A recovery
 * reply is followed by a batch of namespaces: recovery reads it into removeSet and createSet, and
 * processData applies it to ServiceRouterFrameRepository. When the connection fails, every
 * non-local frame is dropped in the background and the sequence restarts after the interval. The
 * static connected flag is shared by all instances and guarded by locker.
 */
package com.mivolix.cap.runtime.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mivolix.cap.runtime.CapRuntime;
import com.mivolix.cap.runtime.configure.CapConfig;
import com.mivolix.cap.runtime.configure.entry.ServiceProtocol;
import com.mivolix.cap.runtime.srf.FrameState;
import com.mivolix.cap.runtime.srf.ServiceRouteFrame;
import com.mivolix.cap.runtime.srf.ServiceRouteItem;
import com.mivolix.cap.runtime.srf.ServiceRouterFrameRepository;
import com.mivolix.cap.runtime.util.IDisposable;
import com.mivolix.cap.runtime.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.util.StringUtils;

public class CommandConnector extends Thread implements IDisposable {
    private static final Object locker = new Object ();
    private static boolean connected;
    /**
     * Volatile because shutdown is called from other threads.
     */
    private volatile boolean running = true;
    /**
     * Set only by publish, either on an OK reply or when nothing is configured; cleared at each
     * new connection, so every connection publishes again.
     */
    private boolean published = false;
    private CapConfig configure;
    private String sessionId;
    /**
     * Batch buffers filled by recovery and emptied by processData in its finally block; both run
     * only on the connector thread.
     */
    private Set <String> removeSet = new HashSet<String> ();
    private Set <ServiceRouteFrame> createSet = new HashSet<ServiceRouteFrame> ();
    private DataInputStream din;
    private DataOutputStream dos;

    private static final Logger logger = Logger.getLogger (CommandConnector.class);
    /**
     * Only fields carrying Gson's Expose annotation are written by publish or read back by
     * recovery.
     */
    private static final Gson gson = new GsonBuilder ().excludeFieldsWithoutExposeAnnotation ().create ();

    public CommandConnector () {
        configure = CapConfig.getInstance ();
    }

    @Override
    public void run () {
        String ip   = configure.getString ("io.server.ip");
        int port = configure.getInt      ("io.server.heartbeat.port");
        InetSocketAddress server = new InetSocketAddress (ip, port);

        // Thirty seconds unless io.server.heartbeat.interval can be read. The same value is both
        // the pause between heartbeats and the wait before reconnecting.
        long interval = 30 * 1000L;
        try {
            interval = configure.getLong ("io.server.heartbeat.interval");
        } catch (Exception ex) {
            logger.warn (ex.getMessage (), ex);
        }
        while (true) {
            Socket socket = null;
            // Reset before every attempt so isConnected reports false until the new socket
            // connects, and the new connection publishes again.
            synchronized (locker) {
                connected = false;
                published = false;
            }
            try {
                synchronized (this) {
                    if (!running) break;
                }
                try {
                    socket = new Socket ();
                    socket.setReuseAddress (true);
                    socket.connect (server, 30 * 1000);

                    logger.debug ("Connect to " + socket.getInetAddress () + " successfully!");

                    synchronized (locker) {
                        connected = true;
                    }

                    dos = new DataOutputStream (socket.getOutputStream ());
                    din = new DataInputStream  (socket.getInputStream  ());

                    // first, registers self to server
                    register ();

                    // Order matters here. The int read below answers the heartbeat just written,
                    // so publish must finish its own request and status exchange first.
                    while (running) {
                        if (!published) {
                            // register services if not.
                            publish ();
                        }
                        // send heartbeat packet
                        heartbeat ();
                        // check if heartbeat server needs recovery
                        if (din.readInt () == HeartbeatCommand.CMD_RECOVERY) {
                            // recovery heartbeat.
                            recovery ();
                        }
                        sleep (interval);
                    }
                } catch (IOException ex) {
                    // Any socket failure lands here, including a failed connect after thirty
                    // seconds and a reply read on a dead connection. Frames other than the local
                    // one are discarded, and the loop waits one interval before reconnecting.
                    if (logger != null) {
                        if (logger.isDebugEnabled ()) {
                            logger.debug (ex.getMessage (), ex);
                        }
                        logger.warn ("Can't connect to " + server + ", try again " + (interval / 1000) + " seconds later...");
                    }

                    clearSRF ();
                    sleep (interval);
                } finally {
                    if (socket != null && !socket.isClosed ())
                        try {
                            socket.close ();
                        } catch (IOException ex) {
                            logger.warn (ex.getMessage (), ex);
                        }
                }
            } catch (InterruptedException ex) {
                // An interrupted sleep is only logged. The loop goes on and exits only once
                // running is false.
                logger.warn (ex.getMessage (), ex);
            }
        }

        System.out.println ("Heartbeat service shutting down...");
    }

    /**
     * Closes nothing and interrupts nothing. run ends only when its current read or sleep returns
     * and the loop sees running false.
     */
    public void shutdown () {
        running = false;
        synchronized (locker) {
            connected = false;
        }
    }

    public static boolean isConnected () {
        synchronized (locker) {
            return connected;
        }
    }

    /**
     * Handshake: writes CMD_REGISTER, a short byte count with the UTF-8 id, then the class loader
     * port, and expects SC_OK back. A connection limit, a duplicate namespace or any other status
     * raises IOException, which makes run drop the connection and retry later.
     */
    private void register () throws IOException {
        CapRuntime runtime = CapRuntime.getInstance ();
        sessionId = configure.getString ("id");
        dos.writeInt (HeartbeatCommand.CMD_REGISTER);
        byte [] buff = sessionId.getBytes ("UTF-8");
        dos.writeShort (buff.length);
        dos.write (buff);
        dos.writeInt (runtime.getClassLoaderPort ());
        dos.flush ();

        int result = din.readInt ();
        if (result == HeartbeatCommand.SC_CONNECT_LIMIT) {
            String s = String.format ("the number of Router's connections has exceeds.");
            logger.error (s);
            throw new IOException (s);
        } else if (result == HeartbeatCommand.SC_NS_DUPLICATED) {
            String s = String.format ("Namespace [%s] has exists in SRF.", sessionId);
            logger.error (s);
            throw new IOException (s);
        } else if (result != HeartbeatCommand.SC_OK) {
            throw new IOException ("register fail");
        }
        logger.debug ("register namespace [" + sessionId + "]");
    }

    /**
     * Sends the local route frame as JSON. The layout is int CMD_PUBLISH, int OP_ADD, the
     * short-prefixed id bytes, byte OP_ADD, then an int byte count and the JSON. Only SC_OK marks
     * the frame published; an error or unknown status leaves published false, so the next pass of
     * run sends it again.
     */
    private void publish () throws IOException {
        // With no services configured nothing is sent, yet published is set so run stops calling
        // this method.
        if (configure.getValue ("services") == null) {
            logger.debug ("There's no service to publish, forgive it!");
            published = true;
            return;
        }

        ServiceRouteFrame frame = ServiceRouterFrameRepository.INSTANCE.getRouteFrame ("local");
        logger.debug ("Starting service publisher");
        dos.writeInt (HeartbeatCommand.CMD_PUBLISH);
        frame.setTimestamp (System.currentTimeMillis ());
        String text = gson.toJson (frame);
        byte [] buff = sessionId.getBytes ("UTF-8");
        dos.writeInt (HeartbeatCommand.OP_ADD);
        dos.writeShort (buff.length);
        dos.write (buff);
        dos.writeByte (HeartbeatCommand.OP_ADD);
        buff = text.getBytes ("UTF-8");
        dos.writeInt (buff.length);
        dos.write (buff);
        dos.flush ();

        int status = din.readInt ();
        if (status == HeartbeatCommand.SC_INTERNAL_ERROR) {
            // An error status is followed by a short length and the message text; a negative
            // length makes readText throw.
            int length = din.readShort ();
            String message = readText (din, length);
            logger.warn (message);
        } else if (status == HeartbeatCommand.SC_OK) {
            published = true;
            logger.info ("Service(s) publish successfully!");
        } else
            logger.debug (String.format ("result = %d", status));
    }

    private void heartbeat () throws IOException {
        dos.writeInt (HeartbeatCommand.CMD_HEARTBEAT);
        dos.flush ();
    }

    /**
     * Reads a batch: an int count, then for each entry an unsigned-short length with the namespace
     * and a flag byte. Unless the flag is OP_DELETE, an int length and the frame JSON follow.
     * After processData applies the batch, SC_OK is written back. An IOException while reading or
     * replying sends SC_INTERNAL_ERROR instead and is not passed on to run.
     */
    private void recovery () {
        logger.debug ("Trying to recovery namespaces... ");
        try {
            int size = din.readInt ();
            if (size > 0) {
                logger.debug ("There's " + size + " namespace(s) to recovery");
                for (int i = 0; i < size; i++) {
                    int len = din.readUnsignedShort ();
                    String namespace = Utilities.readUTF (din, len);
                    byte flag = din.readByte ();
                    // Any flag other than OP_DELETE is read as an add, so this byte decides how
                    // many more bytes belong to the entry.
                    if (flag == HeartbeatCommand.OP_DELETE) {
                        removeSet.add (namespace);
                        logger.debug ("receive namespace [" + namespace + "] to remove... ");
                    } else {
                        int dataLen = din.readInt ();
                        String text = readText (din, dataLen);
                        ServiceRouteFrame frame;
                        try {
                            frame = gson.fromJson (text, ServiceRouteFrame.class);
                        } catch (JsonParseException ex) {
                            frame = null;
                        }
                        if (frame != null && StringUtils.hasText (namespace)) {
                            frame.setNamespace (namespace);
                            createSet.add (frame);
                            logger.debug ("receive namespace [" + namespace + "] to create... ");
                            logger.debug ("SRF = " + text);
                        }
                    }
                }

                logger.info ("Receives " + size + " namespaces!");
            }

            // Also runs when the count is zero; the sets are then empty, but SC_OK is still sent.
            processData ();

            dos.writeInt (HeartbeatCommand.SC_OK);
            dos.flush ();
        } catch (IOException ex) {
            try {
                dos.writeInt (HeartbeatCommand.SC_INTERNAL_ERROR);
                dos.flush ();
            } catch (IOException ex1) {}
            // what was read of the broken batch is not kept for a later recovery
            removeSet.clear ();
            createSet.clear ();
            logger.warn (ex.getMessage (), ex);
        }
    }

    /**
     * Reads exactly length bytes in chunks of at most 8192 and decodes them as UTF-8. The buffer's
     * starting size is capped, so a large claimed length does not allocate memory up front. For
     * 20000 bytes it reads 8192, 8192 and 3616 when each read returns in full. A stream that ends
     * early gives EOFException; a length of zero gives an empty string.
     */
    private static String readText (DataInputStream in, int length) throws IOException {
        if (length < 0)
            throw new IOException ("invalid length: " + length);
        ByteArrayOutputStream out = new ByteArrayOutputStream (Math.min (length, 8192));
        byte [] chunk = new byte [8192];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read (chunk, 0, Math.min (remaining, chunk.length));
            if (n < 0)
                throw new EOFException ();
            out.write (chunk, 0, n);
            remaining -= n;
        }
        return out.toString ("UTF-8");
    }

    /**
     * Applies the buffered batch. Removals come first, then creations, so a namespace found in
     * both sets ends up created. A creation replaces any frame of the same name by disposing and
     * removing it, links each item to the new frame, and defines RMI proxies. It then refreshes
     * the context if there is one, registers the frame and marks it FLUSHED.
     */
    private void processData () {
        try {
            ServiceRouterFrameRepository repository = ServiceRouterFrameRepository.INSTANCE;
            // clean up locally.
            for (String namespace : removeSet) {
                if (repository.containsFrame (namespace)) {
                    ServiceRouteFrame frame = repository.getRouteFrame (namespace);
                    frame.dispose ();
                    repository.removeFrame (namespace);
                    logger.debug ("Namespace [" + namespace + "] disposed.");
                }
            }

            // create new items or update exists items;
            for (ServiceRouteFrame frame : createSet) {
                String namespace = frame.getNamespace ();
                if (repository.containsFrame (namespace)) {
                    logger.debug ("The namespace [" + namespace + "] exist, remove it first");
                    ServiceRouteFrame exists = repository.getRouteFrame (namespace);
                    exists.dispose ();

                    repository.removeFrame (namespace);
                    logger.debug ("The namespace [" + namespace + "] removed!");
                }

                logger.debug ("Parsing namespace [" + namespace + "]... ");
                Collection <ServiceRouteItem> items = frame.getItems ().values ();
                for (ServiceRouteItem item : items) {
                    logger.debug ("Process SRI: " + item);
                    // registerRMIService reaches the frame and its context through this link, so
                    // the link must be set before that call.
                    item.setFrame (frame);
                    ServiceProtocol protocol = item.getProtocol ();
                    switch (protocol) {
                        case RMI:
                            registerRMIService (item);
                            break;
                        default:
                            break;
                    }
                }

                // Refreshed only after every item's bean definition is registered, so the context
                // starts with all of them.
                if (frame.getContext () != null) {
                    frame.getContext ().refresh ();
                }

                repository.register (frame);
                frame.setState (FrameState.FLUSHED);
                logger.info ("Namespace [" + frame.getNamespace () + "] received!");
            }
        } finally {
            // Clearing in finally means a batch that fails halfway is not applied again by the
            // next recovery.
            logger.debug ("Cleaning local cache...");
            removeSet.clear ();
            createSet.clear ();
        }
    }

    private void registerRMIService (ServiceRouteItem item) {
        ServiceRouteFrame frame = item.getFrame ();
        if (frame.getContext () == null) {
            logger.warn ("There's no application context associate to namespace [" + frame.getNamespace () + "], create new one.");
            GenericApplicationContext ctx = new GenericApplicationContext ();
            ctx.setClassLoader (CapRuntime.getInstance ().getClassLoader ());
            frame.setContext (ctx);
        }

        DefaultListableBeanFactory factory = item.getFrame ().getContext ().getDefaultListableBeanFactory ();
        String ip = configure.getString ("io.server.ip");
        int port  = configure.getInt    ("io.server.protocol.rmi.port");
        String ns = item.getFrame ().getNamespace ();
        StringBuilder buf = new StringBuilder ();
        buf.append ("rmi://").append (ip).append (':').append (port).append ('/').append (ns).append ('/').append (item.getServiceName ());
        String rmiUrl = buf.toString ();

        GenericBeanDefinition def = new GenericBeanDefinition ();
        def.setBeanClassName ("org.springframework.remoting.rmi.RmiProxyFactoryBean");
        MutablePropertyValues values = def.getPropertyValues ();
        values.addPropertyValue ("serviceUrl", rmiUrl);
        values.addPropertyValue ("serviceInterface", item.getInterfaceName ());

        factory.registerBeanDefinition (item.getServiceName (), def);
    }

    /**
     * Runs on its own thread so the reconnect loop is not held up. The frames are copied into a
     * new set first, so removing them from the repository does not disturb the iteration. The
     * frame named local, in any letter case, is kept.
     */
    private void clearSRF () {
        new Thread () {
            @Override
            public void run () {
                ServiceRouterFrameRepository repository = ServiceRouterFrameRepository.INSTANCE;
                Collection <ServiceRouteFrame> frames = new HashSet <ServiceRouteFrame> ();
                frames.addAll (repository.getContext ().values ());

                for (ServiceRouteFrame frame : frames) {
                    if ("local".equalsIgnoreCase (frame.getNamespace ()))
                        continue;
                    frame.dispose ();
                    repository.removeFrame (frame.getNamespace ());
                }
            }
        }.start ();
    }

    @Override
    public void dispose () {
        shutdown ();
    }
}

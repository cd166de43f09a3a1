// Plain stand-in of the CAP router, the server that the nodes' heartbeat links talk to (no such
// server can be had here). It speaks the protocol of CommandConnector and HeartbeatCommand on
// loopback: it registers node ids, keeps each node's published frame, pushes the frames of the
// other nodes (and its own namespace "cap") on a heartbeat, re-binds the nodes' RMI services into
// its own registry as <id>/<service>, and serves "cap"/"json" (IJSONInvoker) over RMI.
// Start: java -cp "classes:lib/*" com.mivolix.cap.router.Router HEARTBEAT_PORT RMI_PORT
package com.mivolix.cap.router;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mivolix.cap.runtime.configure.entry.ServiceProtocol;
import com.mivolix.cap.runtime.configure.entry.ServiceType;
import com.mivolix.cap.runtime.invoker.IJSONInvoker;
import com.mivolix.cap.runtime.invoker.InvokeException;
import com.mivolix.cap.runtime.invoker.InvokeUtil;
import com.mivolix.cap.runtime.io.HeartbeatCommand;
import com.mivolix.cap.runtime.io.warp.IRawNetworkResponse;
import com.mivolix.cap.runtime.srf.ServiceRouteFrame;
import com.mivolix.cap.runtime.srf.ServiceRouteItem;
import com.mivolix.cap.runtime.util.Utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.springframework.remoting.rmi.RmiServiceExporter;

public class Router implements IJSONInvoker {
    public static final String NAMESPACE = "cap";

    private static final Gson gson = new GsonBuilder ().excludeFieldsWithoutExposeAnnotation ().create ();

    private final int heartbeatPort;
    private final int rmiPort;
    private final Map<String, Socket> links = new ConcurrentHashMap<String, Socket> ();
    private final Map<String, ServiceRouteFrame> frames = new ConcurrentHashMap<String, ServiceRouteFrame> ();
    private ServerSocket server;
    private Registry registry;
    private RmiServiceExporter exporter;

    public Router (int heartbeatPort, int rmiPort) {
        this.heartbeatPort = heartbeatPort;
        this.rmiPort = rmiPort;
    }

    public static void main (String[] args) throws Exception {
        new Router (Integer.parseInt (args[0]), Integer.parseInt (args[1])).start ();
    }

    public void start () throws Exception {
        Loopback loopback = new Loopback ();
        registry = LocateRegistry.createRegistry (rmiPort, loopback, loopback);
        exporter = new RmiServiceExporter ();
        exporter.setRegistry (registry);
        exporter.setServiceName (NAMESPACE + "/json");
        exporter.setServiceInterface (IJSONInvoker.class);
        exporter.setService (this);
        exporter.setClientSocketFactory (loopback);
        exporter.setServerSocketFactory (loopback);
        exporter.afterPropertiesSet ();

        ServiceRouteItem json = new ServiceRouteItem ();
        json.setServiceName ("json");
        json.setInterfaceName (IJSONInvoker.class.getName ());
        json.setProtocol (ServiceProtocol.RMI);
        json.setType (ServiceType.RMI);
        json.setPort (rmiPort);
        json.setUrl ("rmi://localhost:" + rmiPort + "/" + NAMESPACE + "/json");
        ServiceRouteFrame cap = new ServiceRouteFrame ();
        cap.setNamespace (NAMESPACE);
        cap.setHost (InetAddress.getLoopbackAddress ().getHostAddress ());
        cap.addItem (json);
        frames.put (NAMESPACE, cap);

        server = new ServerSocket (heartbeatPort, 50, InetAddress.getLoopbackAddress ());
        Thread acceptor = new Thread ("router-" + heartbeatPort) {
            @Override
            public void run () {
                try {
                    while (true) {
                        final Socket socket = server.accept ();
                        new Thread (() -> serve (socket)).start ();
                    }
                } catch (IOException ex) {
                    // closed by stop
                }
            }
        };
        acceptor.start ();
    }

    public void stop () throws Exception {
        server.close ();
        for (Socket socket : links.values ()) socket.close ();
        exporter.destroy ();
        UnicastRemoteObject.unexportObject (registry, true);
    }

    /**
     * One node's link: register, publish and heartbeats until the link is lost.
     */
    private void serve (Socket socket) {
        String id = null;
        Map<String, String> sent = new HashMap<String, String> ();
        try {
            DataInputStream in = new DataInputStream (socket.getInputStream ());
            DataOutputStream out = new DataOutputStream (socket.getOutputStream ());
            while (true) {
                int command = in.readInt ();
                if (command == HeartbeatCommand.CMD_REGISTER) {
                    String name = Utilities.readUTF (in, in.readUnsignedShort ());
                    in.readInt (); // the node's class loader port
                    if (links.putIfAbsent (name, socket) != null) {
                        out.writeInt (HeartbeatCommand.SC_NS_DUPLICATED);
                    } else {
                        id = name;
                        out.writeInt (HeartbeatCommand.SC_OK);
                    }
                } else if (command == HeartbeatCommand.CMD_PUBLISH) {
                    in.readInt (); // OP_ADD
                    Utilities.readUTF (in, in.readUnsignedShort ());
                    in.readByte ();
                    String json = Utilities.readUTF (in, in.readInt ());
                    out.writeInt (id == null ? HeartbeatCommand.SC_NOT_FOUND : publish (id, socket, json));
                } else if (command == HeartbeatCommand.CMD_HEARTBEAT) {
                    heartbeat (id, sent, in, out);
                } else {
                    out.writeInt (HeartbeatCommand.SC_NOT_FOUND);
                }
                out.flush ();
            }
        } catch (IOException ex) {
            // the link is lost
        } finally {
            if (id != null && links.remove (id, socket)) {
                forget (id);
            }
            try {
                socket.close ();
            } catch (IOException ignored) {
            }
        }
    }

    private int publish (String id, Socket socket, String json) {
        ServiceRouteFrame frame = gson.fromJson (json, ServiceRouteFrame.class);
        String host = socket.getInetAddress ().getHostAddress ();
        frame.setNamespace (id);
        frame.setHost (host);
        try {
            for (ServiceRouteItem item : frame.getItems ().values ()) {
                if (item.getProtocol () == ServiceProtocol.RMI) {
                    Registry node = LocateRegistry.getRegistry (host, item.getPort ());
                    registry.rebind (id + '/' + item.getServiceName (), node.lookup (item.getServiceName ()));
                }
            }
        } catch (Exception ex) {
            return HeartbeatCommand.SC_INTERNAL_ERROR;
        }
        frames.put (id, frame);
        return HeartbeatCommand.SC_OK;
    }

    private void forget (String id) {
        ServiceRouteFrame frame = frames.remove (id);
        if (frame == null) return;
        for (ServiceRouteItem item : frame.getItems ().values ()) {
            if (item.getProtocol () == ServiceProtocol.RMI) {
                try {
                    registry.unbind (id + '/' + item.getServiceName ());
                } catch (Exception ignored) {
                    // not bound
                }
            }
        }
    }

    /**
     * Sends the frames this link has not seen as they are now, and deletions for those gone.
     */
    private void heartbeat (String id, Map<String, String> sent, DataInputStream in, DataOutputStream out) throws IOException {
        Map<String, String> now = new HashMap<String, String> ();
        for (ServiceRouteFrame frame : frames.values ()) {
            if (!frame.getNamespace ().equals (id)) now.put (frame.getNamespace (), gson.toJson (frame));
        }
        Map<String, String> changes = new HashMap<String, String> ();
        for (Map.Entry<String, String> e : now.entrySet ()) {
            if (!e.getValue ().equals (sent.get (e.getKey ()))) changes.put (e.getKey (), e.getValue ());
        }
        for (String ns : sent.keySet ()) {
            if (!now.containsKey (ns)) changes.put (ns, null);
        }
        if (changes.isEmpty ()) {
            out.writeInt (HeartbeatCommand.SC_OK);
            return;
        }
        out.writeInt (HeartbeatCommand.CMD_RECOVERY);
        out.writeInt (changes.size ());
        for (Map.Entry<String, String> e : changes.entrySet ()) {
            byte[] name = e.getKey ().getBytes (StandardCharsets.UTF_8);
            out.writeShort (name.length);
            out.write (name);
            if (e.getValue () == null) {
                out.writeByte (HeartbeatCommand.OP_DELETE);
            } else {
                byte[] json = e.getValue ().getBytes (StandardCharsets.UTF_8);
                out.writeByte (HeartbeatCommand.OP_ADD);
                out.writeInt (json.length);
                out.write (json);
            }
        }
        out.flush ();
        if (in.readInt () == HeartbeatCommand.SC_OK) {
            sent.clear ();
            sent.putAll (now);
        }
    }

    /**
     * Calls service/method of the namespace's frame with the members of the JSON object as
     * parameters, and returns the reply's body.
     */
    @Override
    public String invoke (String namespace, String serviceName, String methodName, String data) throws Exception {
        ServiceRouteFrame frame = frames.get (namespace);
        ServiceRouteItem item = frame == null ? null : frame.getItems ().get (serviceName + '/' + methodName);
        if (item == null) {
            throw new InvokeException (String.format ("Service [%s:%s/%s] not found", namespace, serviceName, methodName), 404);
        }
        Map<String, Object> params = new HashMap<String, Object> ();
        if (data != null && data.trim ().length () > 0) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString (data).getAsJsonObject ().entrySet ()) {
                JsonElement value = e.getValue ();
                params.put (e.getKey (), value.isJsonPrimitive () ? value.getAsString () : value.toString ());
            }
        }
        String query = item.getType ().toString ().toLowerCase () + '/' + serviceName + '/' + methodName;
        if (item.getProtocol () == ServiceProtocol.Http) {
            HttpResponse response = InvokeUtil.invokeHttp (frame.getHost (), item.getPort (), query, params);
            return EntityUtils.toString (response.getEntity (), StandardCharsets.UTF_8);
        }
        IRawNetworkResponse response = InvokeUtil.invokeNetwork (frame.getHost (), item.getPort (), query, params);
        try {
            InputStream content = response.getContent ();
            return new String (content.readAllBytes (), response.getCharset ()).trim ();
        } finally {
            response.dispose ();
        }
    }

    /** Sockets of the registry and the exported invoker, on loopback. */
    private static class Loopback implements RMIServerSocketFactory, RMIClientSocketFactory, Serializable {
        @Override
        public ServerSocket createServerSocket (int port) throws IOException {
            return new ServerSocket (port, 50, InetAddress.getLoopbackAddress ());
        }

        @Override
        public Socket createSocket (String host, int port) throws IOException {
            return new Socket (host, port);
        }

        @Override
        public boolean equals (Object o) {
            return o instanceof Loopback;
        }

        @Override
        public int hashCode () {
            return Loopback.class.hashCode ();
        }
    }
}

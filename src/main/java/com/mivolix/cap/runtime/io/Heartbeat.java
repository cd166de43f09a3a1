/*
 * Deprecated heartbeat client that keeps reconnecting to a given host and port. After each connect
 * it calls onConnect on a snapshot of the listeners and sends the node id. Then, every five
 * seconds, it writes a one-byte heartbeat and reads one byte back. A recovery reply starts a
 * RemoteServiceRecovery on a separate socket when a recovery port is configured. On an
 * IOException, listeners from that snapshot get onDisconnect, and the next attempt waits the
 * configured interval.
 */
package com.mivolix.cap.runtime.io;

import com.mivolix.cap.runtime.configure.CapConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dreamwork.util.StringUtil;

@Deprecated
public class Heartbeat extends Thread {
    private String ip;
    private int port;
    private static final Object locker = new Object ();
    private static boolean connected;
    private volatile boolean running = true;
    private CapConfig configure;

    /**
     * Guarded by locker. run copies it into tempList, so callbacks run without the lock, and a
     * listener added mid-connection is first called on the next connect.
     */
    private List <ISocketListener> listeners = new ArrayList<ISocketListener> ();

    private static final Logger logger = Logger.getLogger (Heartbeat.class);

    public Heartbeat (String ip, int port) {
        this.ip   = ip;
        this.port = port;
        configure = CapConfig.getInstance ();
    }

    public void addSocketListener (ISocketListener listener) {
        synchronized (locker) {
            this.listeners.add (listener);
        }
    }

    @Override
    public void run () {
        InetSocketAddress server = new InetSocketAddress (ip, port);

        // Cleared before each connect attempt, so after a failed connect it is empty and
        // onDisconnect reaches only listeners that got onConnect.
        List <ISocketListener> tempList = new ArrayList<ISocketListener> ();

        long interval = 30 * 1000L;
        try {
            interval = configure.getLong ("io.server.heartbeat.interval");
        } catch (Exception ex) {
            logger.warn (ex.getMessage (), ex);
        }
        String serverIp     = configure.getString ("io.server.ip");
        String recoveryPort = configure.getString ("io.server.recovery.port");
        // A blank io.server.recovery.port turns recovery off. A non-numeric value throws
        // NumberFormatException from run before the loop starts, ending the thread.
        boolean hasRecovery = !StringUtil.isEmpty (recoveryPort);
        int recoveryPortNumber = 0;
        if (hasRecovery) {
            recoveryPortNumber = Integer.parseInt (recoveryPort.trim ());
        }
        while (true) {
            Socket socket;
            synchronized (locker) {
                connected = false;
                socket = null;
            }
            try {
                synchronized (this) {
                    if (!running) break;
                }
                try {
                    socket = new Socket ();
                    // With a 300 ms read timeout, a silent server makes the reply read throw
                    // SocketTimeoutException, an IOException, which is handled like a lost
                    // connection.
                    socket.setSoTimeout (300);
                    socket.setReuseAddress (true);
                    tempList.clear ();
                    socket.connect (server, 30 * 1000);

                    logger.debug ("Connect to " + socket.getInetAddress () + " successfully!");

                    synchronized (locker) {
                        connected = true;
                        tempList.addAll (listeners);
                    }

                    String id = configure.getString ("id");

                    for (ISocketListener listener : tempList) {
                        if (connected) {
                            listener.onConnect (socket);
                        }
                    }

                    DataOutputStream dos = new DataOutputStream (socket.getOutputStream ());
                    DataInputStream  din = new DataInputStream (socket.getInputStream  ());
                    // The id is sent once, as a short byte count followed by its UTF-8 bytes;
                    // nothing is read back for it.
                    byte [] buff = id.getBytes ("UTF-8");
                    dos.writeShort (buff.length);
                    dos.write (buff);
                    dos.flush ();

                    while (running) {
                        // send heartbeat packet
                        dos.writeByte (HeartbeatCommand.CMD_HEARTBEAT);
                        dos.flush ();

                        // check if heartbeat server needs recovery
                        if (din.read () == HeartbeatCommand.CMD_RECOVERY && hasRecovery) {
                            RemoteServiceRecovery task = new RemoteServiceRecovery ();
                            task.setSocket (new Socket (serverIp, recoveryPortNumber));
                            new Thread (task).start ();
                        }
                        // Fixed five-second pace; the configured interval only delays
                        // reconnecting.
                        sleep (5000);
                    }

                    logger.debug ("loop again...");
                } catch (IOException ex) {
                    logger.debug (ex.getMessage (), ex);
                    logger.warn ("Can't connect to " + server + ", try again " + (interval / 1000) + " seconds later...");

                    if (tempList != null && tempList.size () > 0) {
                        for (ISocketListener listener : tempList) {
                            listener.onDisconnect ();
                        }
                    }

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
                logger.warn (ex.getMessage (), ex);
            }
        }

        logger.info ("Heartbeat service shutting down...");
    }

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
}

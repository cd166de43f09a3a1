/*
 * Deprecated loop that keeps reconnecting to one host and port. On each success it hands the
 * socket to the task, runs the task on a new thread and waits for it to finish. The socket is
 * closed in finally once the task returns, so the task must be done with it by then, and the next
 * attempt starts at once. A failed connect waits three seconds first.
 */
package com.mivolix.cap.runtime.io;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

@Deprecated
public class RemotePortTester extends Thread {
    private String ip;
    private int port;
    private boolean running = true;
    private Connector task;

    private static final Logger logger = Logger.getLogger (RemotePortTester.class);

    public RemotePortTester (String ip, int port) {
        this.ip   = ip;
        this.port = port;
    }

    public void setTask (Connector task) {
        this.task = task;
    }

    @Override
    public void run () {
        InetSocketAddress server = new InetSocketAddress (ip, port);
        while (true) {
            try {
                // running is read here and written by shutdown under this object's lock.
                synchronized (this) {
                    if (!running) break;
                }
                Socket socket = null;
                try {
                    socket = new Socket ();
                    socket.setSoTimeout (300);
                    socket.setReuseAddress (true);
                    socket.connect (server, 30 * 1000);

                    logger.info ("Connect to " + socket.getInetAddress () + " successfully!");

                    // With no task set, each successful connection is closed straight away and the
                    // loop reconnects without pausing.
                    if (task != null) {
                        task.setSocket (socket);
                        Thread thread = new Thread (task);
                        thread.start ();
                        thread.join ();
                    }
                    logger.debug ("loop again...");
                } catch (IOException ex) {
                    logger.warn ("Can't connect to " + server + ", try again 30 seconds later...");
                    sleep (3000);
                } finally {
                    if (socket != null && !socket.isClosed ())
                        try {
                            socket.close ();
                        } catch (IOException ex) {
                            logger.warn (ex.getMessage (), ex);
                        }
                }
            } catch (InterruptedException ex) {
                // An interrupt during join or sleep is only logged; the loop continues until
                // shutdown.
                logger.warn (ex.getMessage (), ex);
            }
        }

        logger.info ("RemotePortTester service shutting down...");
    }

    public synchronized void shutdown () {
        running = false;
    }
}

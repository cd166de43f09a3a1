/*
 * Holds a connected socket and its two streams for subclasses that read and write on them, and
 * closes the socket on dispose. setSocket must be called before a subclass uses in or out.
 */
package com.mivolix.cap.runtime.io;

import com.mivolix.cap.runtime.util.IDisposable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Base of the connector tasks: keeps the connected socket and its streams.
 */
public abstract class Connector implements IConnectorTask, IDisposable {
    private static final Logger logger = Logger.getLogger (Connector.class);

    protected Socket socket;
    protected InputStream in;
    protected OutputStream out;

    @Override
    public void setSocket (Socket socket) {
        this.socket = socket;
        try {
            in  = socket.getInputStream ();
            out = socket.getOutputStream ();
        } catch (IOException ex) {
            throw new IllegalStateException (ex);
        }
    }

    @Override
    public void dispose () {
        // Disposing twice, or before any socket was set, does nothing; closing a socket also
        // closes its streams.
        if (socket != null && !socket.isClosed ()) {
            try {
                socket.close ();
            } catch (IOException ex) {
                // A close that fails is only logged.
                logger.warn (ex.getMessage (), ex);
            }
        }
    }
}

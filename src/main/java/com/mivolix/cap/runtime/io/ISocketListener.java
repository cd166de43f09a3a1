/*
 * Callbacks that Heartbeat makes when its connection opens and when it fails.
 */
package com.mivolix.cap.runtime.io;

import java.io.IOException;
import java.net.Socket;

public interface ISocketListener {
    void onConnect (Socket socket) throws IOException;
    void onDisconnect ();
}

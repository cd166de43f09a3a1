/*
 * Runnable task that is handed its socket before it runs.
 */
package com.mivolix.cap.runtime.io;

import java.net.Socket;

public interface IConnectorTask extends Runnable {
    void setSocket (Socket socket);
}

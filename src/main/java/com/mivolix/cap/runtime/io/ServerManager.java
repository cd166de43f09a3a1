/*
 * Listens on a loopback-only port on its own thread. When a connection sends the int CMD_SHUTDOWN,
 * it disposes the supplied IDisposable and stops listening. Any other command, or a peer that
 * disconnects before sending one, is ignored, and the next connection is accepted. dispose stops
 * it from another thread by clearing the flag and closing the server socket, which makes a blocked
 * accept throw and ends run through the outer catch.
 */
package com.mivolix.cap.runtime.io;

import com.mivolix.cap.runtime.util.IDisposable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * 供客户端发送关闭指令时响应的类
 */
public class ServerManager extends Thread implements IDisposable {
    private static final Logger logger = Logger.getLogger(ServerManager.class);
    /**
     * The synchronized accessors make a change made by dispose visible to the accept loop.
     */
    private boolean running = true;
    private int port;
    private IDisposable disposable;
    /**
     * Volatile so that dispose, running on another thread, sees the socket created in run.
     */
    private volatile ServerSocket serverSocket;

    public ServerManager(int port, IDisposable disposable) {
        this.port = port;
        this.disposable = disposable;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void run() {
        try {
            try {
                // Only this machine may send the shutdown command: CapRuntime shutdown connects to localhost.
                serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
                logger.debug("server manager listen on port "+port);
                while (isRunning()) {
                    Socket socket = serverSocket.accept();
                    InputStream inputStream = socket.getInputStream();
                    DataInputStream dataInputStream = new DataInputStream(inputStream);
                    try {
                        // Exactly one 4-byte command is read per connection; any other value just
                        // closes that connection.
                        int command = dataInputStream.readInt();
                        if (command == HeartbeatCommand.CMD_SHUTDOWN) {
                            // After the target is disposed, break ends the loop without the flag
                            // being cleared, and the outer finally closes the listener.
                            disposable.dispose();
                            break;
                        }
                    } catch (IOException e) {
                        // a peer that leaves before its command is skipped; the listener goes on
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        socket.close();
                    }
                }
            } finally {
                if (serverSocket != null) {
                    // Runs on every exit path, including the shutdown command and a failed accept,
                    // so the port is released.
                    serverSocket.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dispose() {
        setRunning(false);
        try {
            // If dispose runs before run has bound the socket, the cleared flag makes run close
            // the new socket without accepting anything.
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Server side of a network class-loading scheme: a thread binds a ServerSocket to the given port
 * and hands each accepted connection to its own NetworkClassLoaderWorker until stopped. shutdown,
 * also reached through dispose, clears the running flag and closes the socket, which makes the
 * blocked accept throw and ends the loop. The static getPhysicalFile maps a resource URL to the
 * file on disk that holds it, which workers use to compare modification times.
 */
package com.mivolix.cap.runtime.classloader;

import com.mivolix.cap.runtime.util.IDisposable;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.log4j.Logger;

public class ClassLoaderListener extends Thread implements IDisposable {
    public static final int TYPE_CLASS = 0;
    public static final int TYPE_RESOURCE = 1;
    public static final int TYPE_RESOURCE_ENUMERATION = 2;
    private int port;
    private boolean running = true;
    /**
     * Volatile because run assigns it on the listener thread while shutdown reads and closes it
     * from another thread.
     */
    private volatile ServerSocket serverSocket;
    private static final Logger logger = Logger.getLogger(ClassLoaderListener.class);

    public ClassLoaderListener(int port) {
        this.port = port;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void setRunning(boolean running) {
        this.running = running;
    }

    public void shutdown() {
        setRunning(false);
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket(port);
            logger.info("Network class loader listen on port "+port);
            // The flag is checked only between connections; a blocked accept ends only when the
            // socket is closed.
            while (isRunning()) {
                new NetworkClassLoaderWorker(serverSocket.accept()).start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            setRunning(false);
            if(serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取URL映射的实际文件
     */
    public static File getPhysicalFile(URL url) throws IOException, URISyntaxException {
        if(url == null)
            return null;

        // For a jar URL such as jar:file:/a/b.jar!/c.txt the path is file:/a/b.jar!/c.txt;
        // stripping file: and cutting four characters past the index of .jar! gives /a/b.jar, the
        // jar holding the entry.
        String path = url.getPath();

        if(path.startsWith("file:")) {
            path = path.substring("file:".length());
        }

        int jarFlag = path.indexOf(".jar!");

        if(jarFlag > 0) {
            //jar 文件
            String jarFileName = URLDecoder.decode(path.substring(0, jarFlag + 4), System.getProperty("file.encoding", "utf-8"));
            File file = new File(jarFileName);
            return file.exists() ? file : null;
        } else {
            // Other URLs, such as file:/a/b.txt, have their path parsed as a URI, so escapes like
            // %20 are decoded.
            return new File(new URI(path).getPath());
        }

    }

    @Override
    public void dispose() {
        shutdown();
    }
}

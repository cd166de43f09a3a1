/*
 * Handles one connection accepted by ClassLoaderListener on its own thread: it reads a request
 * type and name, answers from the worker's own class loader, and closes the socket when done.
 * Class requests get the raw class bytes or nothing. Resource requests compare the client's
 * timestamp with the modification time of the backing file and send either 0 or the newer time
 * followed by the content. List requests read the client's known URLs with timestamps and send
 * back those whose files changed.
 */
package com.mivolix.cap.runtime.classloader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

class NetworkClassLoaderWorker extends Thread {
    private final static Logger logger = Logger.getLogger(NetworkClassLoaderWorker.class);

    /**
     * Owned by this worker and closed in run whatever process does.
     */
    Socket socket;
    NetworkClassLoaderWorker(Socket socket) {
        this.socket = socket;
    }

    /**
     * Exceptions from process are printed and not rethrown, so the thread ends without affecting
     * the listener.
     */
    @Override
    public void run() {
        try {
            process();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void process() throws IOException, URISyntaxException {
        OutputStream output = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int type = in.readInt();
        String resourceName = in.readUTF();
        // A blank name ends the exchange with nothing written, which the client reads as an empty
        // reply.
        if (resourceName.trim().length() == 0) {
            return;
        }
        // An unknown type also writes nothing; only resource requests carry a timestamp after the
        // name.
        switch (type) {
            case NetworkClassLoader.TYPE_CLASS:
                processClass(resourceName, output);
                break;
            case NetworkClassLoader.TYPE_RESOURCE:
                long timestamp = in.readLong();
                processResource(resourceName, timestamp, output);
                break;
            case NetworkClassLoader.TYPE_RESOURCE_ENUMERATION:
                processResources(resourceName, in, output);
                break;
        }
    }

    private void processClass(String className, OutputStream output) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("trying to transmit class: " + className);
        }
        InputStream input = null;
        try {
            String resource = className.replace('.', '/') + ".class";
            // Classes are looked up as resources, so com.a.B becomes com/a/B.class on the worker's
            // own class loader.
            input = this.getClass().getClassLoader().getResourceAsStream(resource);
            if (input != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("class [%s] found!", resource));
                }
                byte[] buffer = new byte[1024];
                int len;
                while ((len = input.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                    output.flush();
                }
            }
        } finally {
            if (input != null) {
                input.close();
            }
        }
    }


    private void processResource(String resourceName, long timestamp, OutputStream output) throws IOException, URISyntaxException {
        InputStream input = null;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("trying to transmit resource: " + resourceName);
            }
            ClassLoader cl = this.getClass().getClassLoader();
            DataOutputStream out = new DataOutputStream(output);
            URL url = cl.getResource(resourceName);
            if (url != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("resource [%s] found as %s", resourceName, url));
                }

                File file = ClassLoaderListener.getPhysicalFile(url);
                if (logger.isDebugEnabled()) {
                    if(file != null) {
                        logger.debug("The physical file of resource is " + file.getCanonicalPath());
                    } else {
                        logger.debug("There's no physical file mapping to the resource");
                    }
                }
                //检查是否有更新资源
                if(file == null || timestamp >= file.lastModified()) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("no physical file found or resource is still valid!");
                    }

                    //仍然使用本地缓存(没有新的资源可供更新)
                    out.writeLong(0);
                    out.flush();

                    return;
                } else {
                    //先写入时间戳, 保证写入时间戳先于资源内容
                    out.writeLong(file.lastModified());
                    out.flush();
                }

                // Content goes out raw with no length prefix, so the client reads until the socket
                // closes.
                input = url.openStream();

                byte[] buffer = new byte[1024];
                int len;
                while ((len = input.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                    output.flush();
                }
            } else {
                // A missing resource also answers 0, which the client cannot tell apart from an
                // unchanged one.
                out.writeLong(0);
                out.flush();
            }
        } finally {
            if (input != null) {
                input.close();
            }
        }
    }

    private void processResources(String resourceName, DataInputStream in, OutputStream output) throws IOException, URISyntaxException {
        ClassLoader cl = this.getClass().getClassLoader();

        Map<String, URL> results = Enumeration2Map(cl.getResources(resourceName));

        byte[] buffer = new byte[1024];

        // The client sends a count and then that many timestamp and name pairs, where each name
        // must match a URL string from getResources here; unknown names are skipped.
        int count = in.readInt();
        Set<String> nameToTransfer = new HashSet<String>();
        for(int i = 0; i < count; i++) {
            long timestamp = in.readLong();
            String rname = in.readUTF();
            URL url = results.get(rname);
            if(url != null) {
                File file = ClassLoaderListener.getPhysicalFile(url);
                //registered resource has changed
                if(file != null && file.lastModified() > timestamp) {
                    nameToTransfer.add(rname);
                }
            }
        }

        DataOutputStream out = new DataOutputStream(output);
        // The reply is the number of changed entries, then for each its name followed directly by
        // its content bytes.
        out.writeInt(nameToTransfer.size());
        out.flush();
        if(nameToTransfer.size() > 0) {
            for(String rname : nameToTransfer) {
                URL url = results.get(rname);
                out.writeUTF(rname);

                InputStream input = url.openStream();
                try {
                    int len;
                    while ((len = input.read(buffer)) != -1) {
                        output.write(buffer, 0, len);
                        output.flush();
                    }
                } finally {
                    if (input != null) {
                        input.close();
                    }
                }
            }
        }
    }

    /**
     * Keys are URL strings, so repeated URLs collapse into one entry, and a null enumeration gives
     * an empty map.
     */
    private Map<String, URL> Enumeration2Map(Enumeration<URL> enume) {
        Map<String, URL> result = new HashMap<String, URL>();
        if (enume != null) {
            while (enume.hasMoreElements()) {
                URL url = enume.nextElement();
                result.put(url.toString(), url);
            }
        }

        return result;
    }
}

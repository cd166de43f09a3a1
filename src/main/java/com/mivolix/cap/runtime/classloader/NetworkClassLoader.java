/*
 * Client side of the network loading scheme: a class loader that fetches class bytes and resources
 * over a new socket per request to a host and port served by ClassLoaderListener. Downloaded
 * resources are written under a .classloader folder in the working directory and recorded in a
 * static cache keyed by resource name with the server timestamp. On construction the folder is
 * created if needed and scanned, so files from earlier runs are cached again. A resource request
 * sends the cached timestamp, and the server answers with 0 to keep the cached copy or with a
 * newer timestamp followed by the content.
 */
package com.mivolix.cap.runtime.classloader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class NetworkClassLoader extends ClassLoader {

    public static final int TYPE_CLASS = 0;
    public static final int TYPE_RESOURCE = 1;
    public static final int TYPE_RESOURCE_ENUMERATION = 2;

    public static final File BASE_DIR = new File(System.getProperty("user.dir"), ".classloader");

    /**
     * Static, so every instance and every host share one cache; a name cached from one server is
     * offered with its timestamp to any other.
     */
    private static final Map<String, Entry> RESOURCE_CACHE = new ConcurrentHashMap<String, Entry>();

    private static final Logger logger = Logger.getLogger(NetworkClassLoader.class);

    private String host;
    private int port;

    public NetworkClassLoader(ClassLoader parent, String host, int port) {
        super(parent);

        // init runs before host and port are set; an IOException there is only logged, but a
        // RuntimeException from a failed mkdirs escapes the constructor.
        try {
            init();
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
        }
        this.port = port;
        this.host = host;
    }

    /**
     * Without a parent argument the superclass constructor makes the system class loader the
     * parent.
     */
    public NetworkClassLoader(String host, int port) {
        try {
            init();
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
        }
        this.port = port;
        this.host = host;
    }

    private void init() throws IOException {
        if (!BASE_DIR.exists()) {
            if (!BASE_DIR.mkdirs()) {
                throw new RuntimeException("Can't create dir: "
                        + BASE_DIR.getCanonicalPath());
            }
        }
        restoreResources(BASE_DIR);
    }


    private void restoreResources(File baseDir) throws IOException {
        File[] files = baseDir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                restoreResources(file);
            } else {
                //restore
                String resourceName = file.getCanonicalPath();
                resourceName = resourceName.substring(BASE_DIR
                        .getCanonicalPath().length());
                resourceName = resourceName.replace('\\', '/');
                if (resourceName.charAt(0) == '/') {
                    resourceName = resourceName.substring(1);
                }
                // The file's modification time serves as the timestamp because findResource sets
                // it to the server's value after each download.
                Entry entry = new Entry(file.toURI().toURL(), file.lastModified());
                RESOURCE_CACHE.put(resourceName, entry);
            }
        }
    }

    @Override
    protected URL findResource(String resourceName) {
        Socket socket = null;
        try {
            OutputStream fos = null;
            try {
                socket = new Socket(host, port);
                OutputStream outputStream = socket.getOutputStream();
                DataOutputStream out = new DataOutputStream(outputStream);
                out.writeInt(TYPE_RESOURCE);
                out.writeUTF(resourceName);
                long timestamp = 0;
                // Sending 0 tells the server there is no cached copy, so any file it has counts as
                // newer.
                if (RESOURCE_CACHE.containsKey(resourceName)) {
                    timestamp = RESOURCE_CACHE.get(resourceName).timestamp;
                }
                out.writeLong(timestamp);
                out.flush();
                outputStream.flush();

                DataInputStream in = new DataInputStream(socket.getInputStream());
                timestamp = in.readLong();
                // 0 means either no newer version or no resource at all, so the cached URL, if
                // any, is returned unchanged.
                if (timestamp == 0) {
                    return RESOURCE_CACHE.containsKey(resourceName) ?
                            RESOURCE_CACHE.get(resourceName).url
                            : null;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("finding resource: " + resourceName);
                }

                File resourceFile = new File(BASE_DIR, resourceName);
                // Rejects names like ../x that resolve outside the cache folder before anything is
                // written.
                if (!isInsideBaseDir(resourceFile)) {
                    logger.error("Resource path is outside of " + BASE_DIR.getCanonicalPath() + ": " + resourceName);
                    return null;
                }

                File parentFile = resourceFile.getParentFile();
                if (!parentFile.exists()) {
                    if (!parentFile.mkdirs()) {
                        logger.error("Can't create dir: " + parentFile.getCanonicalPath());
                        return null;
                    }
                }
                // Everything after the timestamp up to the end of the stream is the resource
                // content, since the server sends no length.
                fos = new FileOutputStream(resourceFile);
                byte[] buffer = new byte[1024];
                int len;
                try {
                    while ((len = in.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        fos.flush();
                    }
                } catch (IOException e) {
                    // a download cut short is not kept for a later start
                    fos.close();
                    resourceFile.delete();
                    throw e;
                }
                // the server's time of the resource, which it compares on the next request
                resourceFile.setLastModified(timestamp);

                Entry entry = new Entry(resourceFile.toURI().toURL(), timestamp);
                RESOURCE_CACHE.put(resourceName, entry);

                return entry.url;
            } finally {
                if (socket != null) {
                    socket.close();
                }
                if (fos != null) {
                    fos.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static boolean isInsideBaseDir(File file) throws IOException {
        String base = BASE_DIR.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The trailing separator keeps a sibling like /w/.classloaderX from passing as inside
        // /w/.classloader.
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    @Override
    protected Enumeration<URL> findResources(String resourceName) throws IOException {
        ClassLoader parent = this.getParent();
        if(parent == null) {
            parent = Thread.currentThread().getContextClassLoader();
        }
        // getResources has asked the parent already, unless there is none
        Enumeration<URL> resources = getParent() == null ? parent.getResources(resourceName) : null;

        // When a parent exists, the superclass lookup is used, which in ClassLoader returns no
        // URLs, so the server is not asked for resource lists.
        if(resources != null) {
            return resources;
        } else {
            return super.findResources(resourceName);
        }
    }

    @Override
    protected Class<?> findClass(String className) throws ClassNotFoundException {
        if (logger.isDebugEnabled()) {
            logger.debug("finding class: " + className);
        }
        Socket socket = null;
        try {
            socket = new Socket(host, port);

            OutputStream outputStream = socket.getOutputStream();
            DataOutputStream out = new DataOutputStream(outputStream);
            // A class request carries only the type and name; the reply is the raw class file,
            // read until the server closes the connection.
            out.writeInt(TYPE_CLASS);
            out.writeUTF(className);
            out.flush();
            outputStream.flush();

            InputStream input = socket.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = input.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            byte[] bytecodes = baos.toByteArray();
            // The server writes nothing for an unknown class, so an empty reply means not found.
            if (bytecodes.length == 0) {
                throw new ClassNotFoundException(className);
            }
            return defineClass(className, bytecodes, 0,
                    bytecodes.length);
        } catch (IOException e) {
            e.printStackTrace();

            // Network failures are also reported as ClassNotFoundException so the normal loading
            // chain handles them.
            throw new ClassNotFoundException(e.getMessage(), e);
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

    /**
     * Cache record pairing the local file URL of a resource with the server timestamp it was
     * downloaded at.
     */
    private static class Entry {
        URL url;
        long timestamp;

        private Entry(URL url, long timestamp) {
            this.url = url;
            this.timestamp = timestamp;
        }
    }
}

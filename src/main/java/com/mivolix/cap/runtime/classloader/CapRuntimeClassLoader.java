/*
 * URL class loader that starts with no URLs and the current thread's context class loader as
 * parent, so it loads only through that parent until URLs are added through its public addURL.
 */
package com.mivolix.cap.runtime.classloader;

import java.net.URL;
import java.net.URLClassLoader;

public class CapRuntimeClassLoader extends URLClassLoader {
    public CapRuntimeClassLoader() {
        super(new URL[0], Thread.currentThread().getContextClassLoader());
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return super.findClass(name);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if(name.equals("com.mivolix.cap.runtime.TestSuper")) {
            return super.loadClass("com.mivolix.cap.runtime.TestChild", resolve);
        } else {
            return super.loadClass(name,resolve);
        }
    }

    /**
     * Public here, unlike in URLClassLoader, so other code can add locations after construction.
     */
    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }
}

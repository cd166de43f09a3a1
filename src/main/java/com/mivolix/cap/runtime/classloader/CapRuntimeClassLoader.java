package com.mivolix.cap.runtime.classloader;

import java.net.URL;
import java.net.URLClassLoader;

public class CapRuntimeClassLoader extends URLClassLoader {
    public CapRuntimeClassLoader() {
        super(new URL[0], Thread.currentThread().getContextClassLoader());
    }

    @Override
    protected Class<?> findClass(String s) throws ClassNotFoundException {
        return super.findClass(s);
    }

    @Override
    protected Class<?> loadClass(String s, boolean b) throws ClassNotFoundException {
        Class<?> clazz = this.findLoadedClass(s);

        if(s.equals("com.mivolix.cap.runtime.TestSuper")) {
            return super.loadClass("com.mivolix.cap.runtime.TestChild", b);
        } else {
            return super.loadClass(s,b);
        }
    }

    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }
}

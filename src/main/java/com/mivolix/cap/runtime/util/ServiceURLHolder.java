/*
 * Holds a service URL split into namespace, service name and method name, with the whole URL kept
 * alongside. It only stores what callers set and does no parsing or checking of its own, so
 * keeping the parts consistent with url is up to whoever fills it.
 */
package com.mivolix.cap.runtime.util;

/**
 * The parts of a service URL: [namespace/]service/method.
 */
public class ServiceURLHolder {
    private String namespace;
    private String serviceName;
    private String methodName;
    private String url;

    public String getNamespace () {
        return namespace;
    }

    public void setNamespace (String namespace) {
        this.namespace = namespace;
    }

    public String getServiceName () {
        return serviceName;
    }

    public void setServiceName (String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName () {
        return methodName;
    }

    public void setMethodName (String methodName) {
        this.methodName = methodName;
    }

    public String getUrl () {
        return url;
    }

    public void setUrl (String url) {
        this.url = url;
    }
}

/*
 * Describes one service route by its name, interface, URL, protocol, type, port, metric and local
 * bean name, and also links back to the frame that holds it. Fields marked @Expose reach JSON when
 * Gson is built with excludeFieldsWithoutExposeAnnotation, as OlderLinksTest does for a whole
 * frame. The frame link is transient, so Java serialization skips it as well.
 */
package com.mivolix.cap.runtime.srf;

import com.google.gson.annotations.Expose;
import com.mivolix.cap.runtime.configure.entry.ServiceProtocol;
import com.mivolix.cap.runtime.configure.entry.ServiceType;

import java.io.Serializable;

/**
 * One route of a frame. The exposed fields travel with the frame as JSON; the back-reference to
 * the frame does not.
 */
public class ServiceRouteItem implements Serializable
{
    @Expose
    private String serviceName;                 //service name, or service/method

    @Expose
    private String interfaceName;               //interface or class of the service

    @Expose
    private String url;

    @Expose
    private ServiceProtocol protocol;

    @Expose
    private ServiceType type;

    @Expose
    private int port;

    @Expose
    private int metric;

    @Expose
    private String localReferenceName;          //bean name of the service in its frame

    /**
     * Gson also skips transient fields by default, so a deserialized item has a null frame until
     * setFrame is called.
     */
    private transient ServiceRouteFrame frame;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ServiceProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(ServiceProtocol protocol) {
        this.protocol = protocol;
    }

    public ServiceType getType() {
        return type;
    }

    public void setType(ServiceType type) {
        this.type = type;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setMetric(int metric) {
        this.metric = metric;
    }

    public String getLocalReferenceName() {
        return localReferenceName;
    }

    public void setLocalReferenceName(String localReferenceName) {
        this.localReferenceName = localReferenceName;
    }

    public ServiceRouteFrame getFrame() {
        return frame;
    }

    /**
     * Only stores the link; it does not register the item in the frame, so the caller keeps both
     * sides in step.
     */
    public void setFrame(ServiceRouteFrame frame) {
        this.frame = frame;
    }

    /**
     * Leaves out metric, localReferenceName and frame, so two items that differ only in those
     * print the same.
     */
    @Override
    public String toString() {
        return "ServiceRouteItem{" +
            "serviceName='" + serviceName + '\'' +
            ", interfaceName='" + interfaceName + '\'' +
            ", url='" + url + '\'' +
            ", protocol=" + protocol +
            ", type=" + type +
            ", port=" + port +
            '}';
    }
}

/*
 * Holds the routes of one namespace, keyed by service name, along with the host and timestamp;
 * these fields and the item map carry Gson's Expose mark. The Spring context, state, class loader
 * and source list are transient, so Java serialization drops them and they must be set again.
 * addItem links each route back to its frame. getService resolves a bean from the context, and
 * dispose destroys that context.
 */
package com.mivolix.cap.runtime.srf;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.support.GenericApplicationContext;

/**
 * This class detail all routes for a namespace.
 * Namespace usually indicates a project.
 * each namespace has a dedicated spring container which store all references for the route items.
 */
public class ServiceRouteFrame implements Serializable, Cloneable
{
    @Expose
    private String namespace;                   //Namespace

    @Expose
    private String host;                        //Host for namespace which provides this frame.

    @Expose
    private long timestamp;             //Time stamp for creation of class.

    //Service items contained in this table
    @Expose
    private Map<String, ServiceRouteItem> items = new HashMap<String, ServiceRouteItem>();

    //Spring container holding the services of this frame
    private transient GenericApplicationContext context;

    private transient FrameState state;

    private transient ClassLoader loader;

    private transient List<String> source;

    public static final String LOCAL_NAMESPACE = "local";

    /*------[ Properties ]------------------------------------------------------------------------------------------------*/

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Map<String, ServiceRouteItem> getItems() {
        return items;
    }

    public void addItem(ServiceRouteItem route) {
        // A route with an existing service name replaces the earlier one, and the route is pointed
        // back at this frame.
        items.put(route.getServiceName(), route);
        route.setFrame(this);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public GenericApplicationContext getContext() {
        return context;
    }

    public void setContext(GenericApplicationContext context) {
        this.context = context;
    }

    public List<String> getSource() {
        return source;
    }

    /**
     * Appends to the source list rather than replacing it; a null or empty call only makes sure
     * the list exists.
     */
    public void setSource(String... src) {
        if (source == null) {
            source = new ArrayList<String>();
        }
        if (src != null && src.length > 0) {
            source.addAll(Arrays.asList(src));
        }
    }

    public ClassLoader getLoader() {
        return loader;
    }

    public void setLoader(ClassLoader loader) {
        this.loader = loader;
    }

    public Object getService(String serviceName) {
        // Returns null when no context is set; with a context, an unknown name raises Spring's
        // bean lookup exception.
        return (context != null) ? context.getBean(serviceName) : null;
    }

    /**
     * State access is synchronized, so a change made on one thread is seen by others.
     */
    public synchronized FrameState getState() {
        return state;
    }

    public synchronized void setState(FrameState state) {
        this.state = state;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields only, so the clone shares this frame's item map and context.
        return super.clone();
    }

    /*------[ Methods ]---------------------------------------------------------------------------------------------------*/

    @Override
    public String toString() {
        return "ServiceRouteFrame{" +
            "namespace='" + namespace + '\'' +
            ", host='" + host + '\'' +
            ", timestamp=" + timestamp +
            ", items=" + items +
            '}';
    }

    /**
     * Only the Spring context is destroyed; the item map is left as it is.
     */
    public void dispose() {
        if (context != null) {
            context.destroy();
        }
    }
}

package com.mivolix.cap.runtime.srf;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Service route frame context.
 */
public class ServiceRouterFrameRepository implements Serializable
{
    //container for Service Route Frame
    private final Map<String, ServiceRouteFrame> context = new HashMap<String, ServiceRouteFrame>();

    /*------[ Singleton ]------------------------------------------------------------------------------------------------*/

    private ServiceRouterFrameRepository() {
    }

    /**
     * The singleton is created eagerly when the class loads.
     */
    public static final ServiceRouterFrameRepository INSTANCE = new ServiceRouterFrameRepository();


    /*------[ Frame Map Properties ]--------------------------------------------------------------------------------------*/

    public synchronized void register(ServiceRouteFrame frame) {
        // Frames are keyed by namespace, so registering the same namespace again replaces the
        // earlier frame without disposing it.
        this.context.put(frame.getNamespace(), frame);
    }

    /**
     * Local routing frame for short cut
     *
     * @param namespace
     * @return the frame of the namespace, or null
     */
    public synchronized ServiceRouteFrame getRouteFrame(String namespace) {
        return context.get(namespace);
    }

    /**
     * determine whether the cap repository contains a frame for specified namespace.
     *
     * @param namespace
     * @return true if a frame is registered for the namespace
     */
    public synchronized boolean containsFrame(String namespace) {
        return context.containsKey(namespace);
    }

    /**
     * remove specified frame from frame hosted.
     *
     * @param namespace
     */
    public synchronized void removeFrame(String namespace) {
        // Removal does not dispose the frame's Spring context.
        context.remove(namespace);
    }

    public Map<String, ServiceRouteFrame> getContext() {
        // The map is copied under the lock, so callers can iterate without holding it. The frames
        // themselves are shared, not copied.
        Map<String, ServiceRouteFrame> frames = new HashMap<String, ServiceRouteFrame>();
        synchronized (this) {
            frames.putAll(context);
        }
        return frames;
    }


    /**
     * Same lookup as getRouteFrame.
     */
    public synchronized ServiceRouteFrame getServiceRouteFrame(String ns) {
        return context.get(ns);
    }
}

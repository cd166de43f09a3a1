/*
 * Looks services up by namespace through the shared ServiceRouterFrameRepository, treating a null
 * namespace as "local". invokeJsonService fetches the invoker registered as "json" in the "cap"
 * namespace and hands the call to it.
 */
package com.mivolix.cap.runtime;

import com.mivolix.cap.runtime.invoker.IJSONInvoker;
import com.mivolix.cap.runtime.srf.ServiceRouteFrame;
import com.mivolix.cap.runtime.srf.ServiceRouterFrameRepository;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class CapServices {
    private static final Logger logger = Logger.getLogger (CapServices.class);

    public static Object lookupService (String namespace, String serviceName) {
        // Null means the "local" frame built by CapRuntime; an unknown namespace returns null
        // rather than throwing.
        String ns = namespace == null ? "local" : namespace;
        if (logger.isDebugEnabled ()) {
            logger.debug (String.format ("looking for service with %s:%s", ns, serviceName));
        }
        ServiceRouteFrame routeFrame =
                ServiceRouterFrameRepository.INSTANCE.getRouteFrame (ns);
        if (routeFrame == null) {
            if (logger.isDebugEnabled ()) {
                logger.debug (String.format ("Can't find service [%s:%s]", ns, serviceName));
            }
            return null;
        } else {
            if (logger.isDebugEnabled ()) {
                logger.debug ("service found!");
            }
            return routeFrame.getService (serviceName);
        }
    }

    public static Object invokeJsonService (String namespace, String serviceName, String method, String jsonParams) throws Exception {
        // If no "cap" frame exists the lookup returns null and the call below throws
        // NullPointerException; a service of another type fails the cast.
        IJSONInvoker invoker = (IJSONInvoker) CapServices.lookupService ("cap", "json");
        return invoker.invoke (namespace, serviceName, method, jsonParams);
    }

    public static Object invokeHessianService (String namespace, String serviceName, String method, Serializable param) {
        return null;
    }
}

/*
 * Runs one service call described by a QueryString. It checks the local route frame for an entry
 * keyed service/method, looks up the service, loads the entry's interface through the runtime
 * class loader and invokes the method with that name, passing the query's parameter map. Failures
 * surface as InvokeException: 404 when no route or method matches, 500 for anything else.
 */
package com.mivolix.cap.runtime.invoker;

import com.mivolix.cap.runtime.CapRuntime;
import com.mivolix.cap.runtime.CapServices;
import com.mivolix.cap.runtime.srf.ServiceRouteItem;
import com.mivolix.cap.runtime.srf.ServiceRouterFrameRepository;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class RawNetworkJsonInvoker {
    private static final Logger logger = Logger.getLogger (RawNetworkJsonInvoker.class);

    public static Object execute (QueryString query) throws Exception {
        String serviceName = query.getServiceName ();
        String methodName  = query.getMethodName ();
        ServiceRouterFrameRepository srf = ServiceRouterFrameRepository.INSTANCE;
        // For service user and method find the key is user/find; a missing entry gives 404 before
        // any lookup or class loading.
        ServiceRouteItem item = srf.getRouteFrame ("local").getItems ().get (serviceName + '/' + methodName);
        if (item == null)
            throw new InvokeException (404);

        try {
            Object service = CapServices.lookupService (null, serviceName);

            String interfaceName = item.getInterfaceName ();
            Class<?> type = Class.forName (interfaceName, true, CapRuntime.getInstance ().getClassLoader ());
            if (logger.isDebugEnabled ()) {
                logger.debug (String.format ("Loading class: %s", interfaceName));
            }
            Method [] methods = type.getDeclaredMethods ();
            for (Method method : methods) {
                // Matches on name only, so among overloads the first one returned by
                // getDeclaredMethods is used, and that order is not specified.
                if (method.getName ().equals (methodName)) {
                    return InvokeUtil.invoke (service, method, query.getParameterMap ());
                }
            }

            throw new InvokeException (404);
        } catch (InvokeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new InvokeException (ex, 500);
        }
    }
}

/*
 * Contract: call a service method by namespace, service and method names, passing and returning
 * strings.
 */
package com.mivolix.cap.runtime.invoker;

public interface IJSONInvoker {
    String invoke (String namespace,
                   String serviceName,
                   String methodName,
                   String data) throws Exception;
}

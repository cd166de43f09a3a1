/*
 * Contract: call a service method by namespace, service and method names, passing and returning
 * bytes.
 */
package com.mivolix.cap.runtime.invoker;

public interface IHessianInvoker {
    byte[] invoke (String namespace,
                   String serviceName,
                   String methodName,
                   byte[] data) throws Exception;
}

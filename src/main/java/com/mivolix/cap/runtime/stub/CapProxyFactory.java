/*
 * Maps a ServiceType to a proxy: JSON gets a new JsonProxy, Hessian and WebService give null, and
 * any other type throws InvokeException with code 500.
 */
package com.mivolix.cap.runtime.stub;

import com.mivolix.cap.runtime.configure.entry.ServiceType;
import com.mivolix.cap.runtime.invoker.InvokeException;

public class CapProxyFactory {

	public static ICapProxy newProxy(ServiceType type){
		switch (type) {
			case JSON: return new JsonProxy();
			case Hessian: return null;
			case WebService: return null;
			default:
				throw new InvokeException(String.format("Cap proxy does not support %s type services", type), 500);
		}
	}
}

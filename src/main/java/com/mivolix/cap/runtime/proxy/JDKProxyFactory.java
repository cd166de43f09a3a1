/*
 * Wraps an object in a JDK dynamic proxy for the given interfaces, using the object's class
 * loader; a null object yields null.
 */
package com.mivolix.cap.runtime.proxy;

import java.lang.reflect.Proxy;

public class JDKProxyFactory {

	public static Object createProxy(Object object , Class<?>... inters) {
		if (object == null) {
			return null;
		}

		JDKProxyHandler jdkProxy = new JDKProxyHandler(object);

		return Proxy.newProxyInstance(object.getClass().getClassLoader(), inters, jdkProxy);
	}
	
}

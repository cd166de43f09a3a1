/*
 * CGLIB interceptor that forwards every intercepted call to the superclass implementation with the
 * same arguments, adding no behavior.
 */
package com.mivolix.cap.runtime.proxy;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class DynamicProxyCallback implements MethodInterceptor {

	@Override
	public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {

		return proxy.invokeSuper(obj, args);
	}

}

package com.mivolix.cap.runtime.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls the target's public method with the same name and parameter types as the interface method.
 */
public class JDKProxyHandler implements InvocationHandler {
	private final Object target;

	public JDKProxyHandler(Object target) {
		this.target = target;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Method m = target.getClass().getMethod(method.getName(), method.getParameterTypes());
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException ex) {
			throw ex.getTargetException();
		}
	}
}

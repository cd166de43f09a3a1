/*
 * CGLIB callback filter that maps every method to callback index 0.
 */
package com.mivolix.cap.runtime.proxy;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.CallbackFilter;

public class DynamicProxyFilter implements CallbackFilter{

	@Override
	public int accept(Method method) {
		return 0;
	}

}

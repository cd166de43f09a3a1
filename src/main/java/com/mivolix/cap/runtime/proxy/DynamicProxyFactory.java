/*
 * Builds CGLIB subclass proxies of a class that also implement the given interfaces, routing all
 * calls through one shared pass-through callback.
 */
package com.mivolix.cap.runtime.proxy;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.Enhancer;

public class DynamicProxyFactory {
	
	/**
	 * One stateless callback instance serves every proxy this factory creates.
	 */
	private static Callback callback = new DynamicProxyCallback();
	
	public static Object getProxy ( Class<?> superClass , Class<?>... inters ){
		Enhancer enhancer = new Enhancer();  
        enhancer.setSuperclass(superClass);  
        enhancer.setInterfaces(inters);  
        enhancer.setCallback(callback); 
        
        return enhancer.create();
	}
}

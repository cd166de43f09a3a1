package com.mivolix.cap.runtime.proxy;

/**
 * Contract for executing a bean named by a string with variable arguments.
 */
public interface ICapBridgeService {

	public Object execute ( String beanName , Object... args );
}

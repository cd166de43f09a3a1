package com.mivolix.cap.runtime.proxy;

/**
 * Implements ICapBridgeService with an execute that ignores its arguments and returns null.
 */
public class CapBridgeServiceImpl implements ICapBridgeService{

	@Override
	public Object execute(String beanName, Object... args) {
		return null;
	}
}

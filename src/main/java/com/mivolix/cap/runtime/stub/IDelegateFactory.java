package com.mivolix.cap.runtime.stub;

/**
 * 代理对象的创建工厂
 */
public interface IDelegateFactory {

	/**
	 * 创建代理对象<br/>
	 * 实现者需要自行制定一定的规则来支持代理对象的创建
	 */
	public Object create();
}

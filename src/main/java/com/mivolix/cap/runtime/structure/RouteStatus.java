package com.mivolix.cap.runtime.structure;

/**
 * 服务的注册状态
 */

@Deprecated
public enum RouteStatus {
	/**路由表激活*/
	Up,
	/**路由表未激活*/
	Down
}

package com.mivolix.cap.runtime.io.http.adapter;

import com.mivolix.cap.runtime.util.IDisposable;

/**
 * HttpServlet容器接口，此接口的实现类可以实现为任何的Servlet容器。
 */
public interface IHttpServletContainer extends IDisposable {
	
	/**
	 * 启动容器
	 * @throws Exception
	 */
	public void start() throws Exception;
	
	/**
	 * 关闭容器
	 * @throws Exception
	 */
	public void shutdown() throws Exception;
}

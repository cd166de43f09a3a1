package com.mivolix.cap.runtime.structure;

/**
 * 远程发布的服务, 支持的服务类型
 */
@Deprecated
public class RemoteServiceType {
	/**未定*/
	public static final int JAVA = 0;
	
	/**JSON类型的远程服务 */
	public static final int JSON = 1;
	
	/**Hessian协议暴露的远程服务*/
	public static final int HESSIAN = 2;
	
	/**基于SOAP的Webservice*/
	public static final int WS = 3;
}

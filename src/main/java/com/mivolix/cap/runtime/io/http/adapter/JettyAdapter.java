/*
 * Runs a Jetty server that listens on one port through a non-blocking connector and serves a
 * single web application at the root context path. The constructor does all the wiring, with the
 * given class loader and descriptor, before start is ever called. It first prepares the resource
 * directory on disk so that WEB-INF/web.xml exists. start and shutdown only start and stop the
 * server and log it, and dispose calls shutdown but prints a failure instead of throwing it.
 */
package com.mivolix.cap.runtime.io.http.adapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Jetty服务器启动适配器。
 */
public class JettyAdapter implements IHttpServletContainer {
	private Server server = new Server();
	
	private int port;
	
	private static final Logger logger = Logger.getLogger(JettyAdapter.class);
	
	public JettyAdapter(ClassLoader classLoader,String descriptor, int port, String resourceBaseDir, URL webxml) throws IOException {
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setPort(port);
		this.server.addConnector(connector);

		WebAppContext context = new WebAppContext();
		context.setContextPath("/");
		context.setDescriptor(descriptor);
		context.setClassLoader(classLoader);
		// Directory creation and the template copy run here, so a failure there makes the
		// constructor throw IOException.
		context.setResourceBase(makeResourceBase(resourceBaseDir,webxml));
		this.port = port;
		this.server.setHandler(context);
	}

	public void start() throws Exception {
		server.start();
		logger.info("CAP-Http listen on " + port);
	}

	public void shutdown() throws Exception {
		server.stop();
		logger.info("CAP-Http shutdown.");
	}
	
	/**
	 * 创建 Jetty 的WEB运行目录并复制web.xml模板文件
	 * @param resourceDir Jetty的资源文件路径
	 * @param webxml 模板文件路径
	 * @return 资源目录的规范路径
	 * @throws IOException
	 */
	private String makeResourceBase(String resourceDir, URL webxml) throws IOException {
		File resourceBase = new File(resourceDir);
		if(!resourceBase.exists() && !resourceBase.mkdirs()){
			throw new IOException("Can't create folder: " + resourceBase.getCanonicalPath());
		}
		File WEB_INF = new File(resourceBase, "WEB-INF");
		if(!WEB_INF.exists() && !WEB_INF.mkdirs()){
			throw new IOException("Can't create folder: " + WEB_INF.getCanonicalPath());
		}
		File web_xml = new File(WEB_INF, "web.xml");
		// An existing web.xml is left untouched, so a changed template does not reach a directory
		// that was prepared earlier.
		if(!web_xml.exists()){
			FileOutputStream out = new FileOutputStream(web_xml);
			InputStream in = webxml.openStream();
			try{
				byte[] temp = new byte[512];
				int len = 0;
				while((len = in.read(temp)) != -1){
					out.write(temp, 0, len);
					out.flush();
				}
			}finally {
				if(in != null){
					in.close();
				}
				out.flush();
				out.close();
			}
		}
		// The canonical path is returned, so a relative resourceDir is resolved against the
		// process working directory.
		return resourceBase.getCanonicalPath();
	}


	public void dispose() {
		try {
			shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

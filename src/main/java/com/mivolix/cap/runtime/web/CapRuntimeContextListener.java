/*
 * Creates a CapRuntime when the web app starts, points it at a configuration named by the
 * "cap-runtime-config" init parameter, builds it, and shuts it down when the app stops.
 */
package com.mivolix.cap.runtime.web;

import com.mivolix.cap.runtime.CapRuntime;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.util.StringUtils;

public class CapRuntimeContextListener implements ServletContextListener {

	private CapRuntime runtime;
	
	public void contextInitialized(ServletContextEvent sce) {
		runtime = new CapRuntime();
		ServletContext sc = sce.getServletContext();
		String initParam = sc.getInitParameter("cap-runtime-config");

		runtime.setServletContext(sc);
		setConfig(runtime, sc, initParam);
		try {
			// contextInitialized cannot declare IOException, so it is rethrown unchecked.
			runtime.buildRuntime();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Looks up the config as a plain path, then under ../conf/, then as a
	 * webapp real path, and finally as a servlet context resource.
	 */
	private void setConfig(CapRuntime runtime, ServletContext sc, String initParam) {
		File capConfig = new File(initParam);
		if (capConfig.exists()) {
			runtime.setConfigFile(capConfig);
			return;
		}
		// Relative paths resolve against the process working directory.
		capConfig = new File("../conf/" + initParam);
		if (capConfig.exists()) {
			runtime.setConfigFile(capConfig);
			return;
		}
		// getRealPath can return null, for example when the webapp is not expanded on disk, so
		// hasText guards it.
		String realPath = sc.getRealPath(initParam);
		if (StringUtils.hasText(realPath)) {
			capConfig = new File(realPath);
			if (capConfig.exists()) {
				runtime.setConfigFile(capConfig);
				return;
			}
		}
    	// If this lookup also fails or throws, no config is set.
    	try {
    		URL config = sc.getResource(initParam);
    		if (config != null) {
    			runtime.setConfigURL(config);
    			return;
    		}
    	} catch (Exception e) {}
	}
	
	public void contextDestroyed(ServletContextEvent sce) {
		// Shutdown errors are only printed, so teardown continues.
		if (runtime != null) {
			try {
				runtime.shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}

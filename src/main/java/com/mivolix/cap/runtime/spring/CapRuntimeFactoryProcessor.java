/*
 * Spring bean-factory post-processor that creates and builds the CapRuntime during container
 * startup and shuts it down when the container is destroyed. postProcessBeanFactory stores the
 * factory and attaches the servlet context when one is registered. It then resolves the configured
 * file through setConfig before calling buildRuntime. The factory, config name and runtime are
 * static, so every instance shares them, and getBean works only after post-processing. Any startup
 * failure is rethrown as a BeansException.
 */
package com.mivolix.cap.runtime.spring;

import com.mivolix.cap.runtime.CapRuntime;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.util.StringUtils;

public class CapRuntimeFactoryProcessor implements BeanFactoryPostProcessor, DisposableBean {
	private static ConfigurableListableBeanFactory factory;
	private static String configFile;
	private static CapRuntime runtime;

	public void postProcessBeanFactory(ConfigurableListableBeanFactory factory) throws BeansException {

		CapRuntimeFactoryProcessor.factory = factory;
		try {
			runtime = new CapRuntime();
			runtime.setRootFactory(factory);

			if (factory.containsBean("servletContext")) {
		        ServletContext context=(ServletContext)factory.getBean("servletContext");
		        runtime.setServletContext(context);
		        System.out.println(context.getServerInfo());
			}
			
			// set config
			this.setConfig(runtime);
			// invoke run build method
			runtime.buildRuntime();
		}
		catch(Exception e) {
			// BeansException is abstract, so an anonymous subclass is used to wrap the cause.
			throw new BeansException(e.getMessage(),e){};
		}
	}

	public String getConfigFile() {
		return configFile;
	}

	public void setConfigFile(String configFile) {
		// Spring sets bean properties before calling postProcessBeanFactory, so the name is in
		// place when setConfig reads it.
		CapRuntimeFactoryProcessor.configFile = configFile;
	}

	public Object getBean(String beanID) {
		return factory.getBean(beanID);
	}

    /**
     * Tries locations in order and stops at the first hit: the name as a file path, then under
     * ../conf/, then the servlet context's real path, then the classpath, then META-INF on the
     * classpath, and finally the servlet context resource, whose URL is passed on even if null.
     */
    private void setConfig(CapRuntime runtime) throws MalformedURLException {
    	
        if ( !StringUtils.hasText(configFile))
            return;

        configFile = configFile.trim();
        // go from file
        if ( new File(configFile).exists() ) {
            runtime.setConfigFile(new File(configFile));
            return;
        }
        
        File f = new File("../conf/" + configFile);
        if ( f.exists() ) {
            runtime.setConfigFile(f);
            return;
        }
        
        // go from servlet context
		if (factory.containsBean("servletContext")) {
			ServletContext context = (ServletContext) factory.getBean("servletContext");

			String path = context.getRealPath(configFile);

			if (StringUtils.hasText(path)) {
				f = new File(path.trim());
				if (f.exists()) {
					runtime.setConfigFile(f);
					return;
				}
			}
		}

        // go from class path
        String _configFile = configFile;
        // hasText guaranteed a non-whitespace character, so the trimmed name is non-empty and
        // charAt(0) is safe; '/cap.xml' becomes 'cap.xml' for the classpath lookups.
        if ( _configFile.charAt(0) == '/') {
        	_configFile = _configFile.substring(1);
        }
        
        URL url = findURL(_configFile);
        if (url != null) {
        	runtime.setConfigURL(url);
            return;
        }
        // fall back to META-INF
        url = findURL("META-INF/" + _configFile);
        if (url != null) {
        	runtime.setConfigURL(url);
            return;
        }
        
		if (factory.containsBean("servletContext")) {
			ServletContext context = (ServletContext) factory.getBean("servletContext");
			url = context.getResource(configFile);
			runtime.setConfigURL(url);
		}
    }

    /**
     * Asks the bean class loader for the name as given, then with a leading slash added, returning
     * null if neither resolves.
     */
    private URL findURL(String _configFile) {
    	
        ClassLoader cl = factory.getBeanClassLoader();
        URL url = cl.getResource(_configFile);
        if ( url != null )
            return url;
        
        return cl.getResource("/" + _configFile);
    }

	@Override
	public void destroy() throws Exception {
		// The runtime is null if post-processing never ran, in which case there is nothing to shut
		// down.
		if(runtime != null) {
			runtime.shutdown();
		}
	}

}

/*
 * Spring component named cap_entrance. When Spring hands it the bean factory, it keeps the factory
 * in a static field, builds a CapRuntime over it, and turns an IOException into a
 * FatalBeanException so context startup fails. The static getBean depends on that callback having
 * run first.
 */
package com.mivolix.cap.runtime.spring;

import com.mivolix.cap.runtime.CapRuntime;

import java.io.IOException;

import org.springframework.beans.BeansException;
import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.stereotype.Component;

@Component("cap_entrance")
public class CapEntranceService implements BeanFactoryAware {

	private CapRuntime runtime;
	private static BeanFactory factory;

	@Override
	public void setBeanFactory(BeanFactory factory) throws BeansException {
		CapEntranceService.factory = factory;
		// The cast requires the container's factory to be a DefaultListableBeanFactory; any other
		// type raises ClassCastException.
		DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) factory;
		runtime = new CapRuntime(beanFactory);
		try {
			runtime.buildRuntime();
		} catch (IOException e) {
			throw new FatalBeanException(e.getMessage(), e);
		}
	}

	/**
	 * The factory is null until setBeanFactory has run, so calling this earlier throws
	 * NullPointerException.
	 */
	public static Object getBean(String beanID) {
		return factory.getBean(beanID);
	}

}

/*
 * Stand-in for the platform framework's container lookup, which cannot be had. It answers beans of the
 * running Spring context; it is registered as a bean factory post-processor, so it answers while the
 * context is still being built. Where there is no such bean it answers null.
 */
package com.garvalio.framework.container;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.stereotype.Component;

@Component
public class AppContainer implements BeanFactoryPostProcessor {

	private static ConfigurableListableBeanFactory beanFactory;

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory factory) {
		beanFactory = factory;
	}

	public static <T> T getBean(Class<T> type) {
		if (beanFactory == null || beanFactory.getBeanNamesForType(type).length == 0) {
			return null;
		}
		return beanFactory.getBean(type);
	}

	public static Object getBean(String name) {
		if (beanFactory == null || !beanFactory.containsBean(name)) {
			return null;
		}
		return beanFactory.getBean(name);
	}
}

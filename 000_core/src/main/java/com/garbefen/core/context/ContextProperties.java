/*
 * Spring's placeholder configurer that, after resolving placeholders into bean definitions, also
 * keeps the loaded properties in a static field so getPropertyContext can give them to code
 * outside the container.
 */
package com.garbefen.core.context;

import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * Placeholder configurer that keeps the properties it loaded for code that reads them directly.
 */
@SuppressWarnings("deprecation")
public class ContextProperties extends PropertyPlaceholderConfigurer {

	/**
	 * Empty until Spring runs processProperties; being static, it holds the set from the last
	 * configurer processed.
	 */
	private static Properties propContext = new Properties();

	protected void processProperties(ConfigurableListableBeanFactory beanFactory, Properties props) throws BeansException {
		super.processProperties(beanFactory, props);
		propContext = props;
	}

	public static Properties getPropertyContext() {
		return propContext;
	}
}

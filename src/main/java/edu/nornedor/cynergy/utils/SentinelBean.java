package edu.nornedor.cynergy.utils;

import java.util.logging.Logger;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;

/**
 * this bean is just for logging when the contexts that the plugin is loaded in are finalized.
 */
public class SentinelBean implements BeanNameAware, BeanClassLoaderAware, BeanFactoryAware, InitializingBean {
    // scrub these on the way in iot/ persist as little junk as possible
    private transient String name;
    private transient BeanFactory factory;
    private transient ClassLoader classLoader;

    @Override
    public void setBeanName(final String name) {
        this.name = name;
    }

    @Override
    public void setBeanFactory(final BeanFactory factory) throws BeansException {
        this.factory = factory;
    }

    @Override
    public void setBeanClassLoader(final ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Without a bean name, the class name is used as the logger name.
        String logName = name;
        if (logName == null) {
            logName = SentinelBean.class.getName();
        }
        // This is java.util.logging, not log4j, so it follows JUL configuration.
        Logger.getLogger(logName).info(
                "loaded in factory:\n" +
                factory + "\n" +
                "classloader:\n" +
                classLoader);
        // Fields are cleared after the single log line so the bean keeps no reference to its
        // factory or class loader.
        name = null;
        factory = null;
        classLoader = null;
    }

}

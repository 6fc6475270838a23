package com.elverel.core.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Gives code that is not a bean access to the beans of the running context.
 */
@Component
public class ApplicationContextHolder implements ApplicationContextAware {

    private static ApplicationContext s_context;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        s_context = context;
    }

    public static <T> T getBean(Class<T> type) {
        return s_context.getBean(type);
    }
}

// Stand-in for the framework's bean registry (com.adventnet.mfw.bean.BeanUtil): hands out the beans named
// in conf/beans.conf (name = class), one instance each, from the class's getInstance() or its constructor.
package com.adventnet.mfw.bean;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class BeanUtil {
    private static final Map<String, Object> BEANS = new ConcurrentHashMap<>();
    private static Properties names;

    public static Object lookup(String beanName) throws Exception {
        Object bean = BEANS.get(beanName);
        if (bean != null) {
            return bean;
        }
        String className = getNames().getProperty(beanName);
        if (className == null) {
            throw new IllegalArgumentException("No bean named " + beanName + " in conf/beans.conf");
        }
        Class<?> type = Class.forName(className.trim());
        try {
            Method getInstance = type.getMethod("getInstance");
            bean = getInstance.invoke(null);
        } catch (NoSuchMethodException e) {
            bean = type.getDeclaredConstructor().newInstance();
        }
        Object earlier = BEANS.putIfAbsent(beanName, bean);
        return earlier != null ? earlier : bean;
    }

    private static synchronized Properties getNames() throws Exception {
        if (names == null) {
            Properties props = new Properties();
            File home = new File(System.getProperty("server.home", "."));
            try (InputStream in = new FileInputStream(new File(home, "conf" + File.separator + "beans.conf"))) {
                props.load(in);
            }
            names = props;
        }
        return names;
    }
}

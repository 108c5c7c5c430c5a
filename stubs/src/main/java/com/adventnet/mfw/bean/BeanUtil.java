// Stand-in for the host framework's bean registry (see the README): the class that a module's settings
// register as bean.<name>, one instance per name.
package com.adventnet.mfw.bean;

import com.adventnet.persistence.PersistenceInitializer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeanUtil {
    private static final Map<String, Object> BEANS = new ConcurrentHashMap<>();

    public static synchronized Object lookup(String name) throws Exception {
        Object bean = BEANS.get(name);
        if (bean == null) {
            String className = PersistenceInitializer.getConfigurationValue("bean." + name);
            if (className == null) {
                throw new IllegalArgumentException("No bean registered as " + name);
            }
            bean = Class.forName(className).getDeclaredConstructor().newInstance();
            BEANS.put(name, bean);
        }
        return bean;
    }
}

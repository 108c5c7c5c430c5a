// Stand-in for the host framework's settings (see the README): a system property first, then the
// files conf/configuration.properties that the modules ship on the class path.
package com.adventnet.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Collections;
import java.util.Properties;

public class PersistenceInitializer {
    private static Properties settings;

    public static String getConfigurationValue(String key) {
        String value = System.getProperty(key);
        return value != null ? value : settings().getProperty(key);
    }

    private static synchronized Properties settings() {
        if (settings == null) {
            Properties loaded = new Properties();
            try {
                for (URL file : Collections.list(PersistenceInitializer.class.getClassLoader().getResources("conf/configuration.properties"))) {
                    try (InputStream in = file.openStream()) {
                        loaded.load(in);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            settings = loaded;
        }
        return settings;
    }
}

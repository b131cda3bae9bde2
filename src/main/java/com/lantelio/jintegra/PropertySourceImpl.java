/*
 * Looks up runtime settings in the JVM system properties. An empty key returns null without a
 * lookup, and a null key throws on length().
 */
package com.lantelio.jintegra;

import com.lantelio.spi.PropertySource;

/**
 * The default {@link PropertySource}: the runtime's settings are system
 * properties. A blank key names no setting.
 */
public class PropertySourceImpl implements PropertySource {

    public String getStringProperty(String key) {
        return key.length() == 0 ? null : System.getProperty(key);
    }
}

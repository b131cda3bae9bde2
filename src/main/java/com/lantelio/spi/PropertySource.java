/*
 * Declares the one lookup through which runtime settings are read by key.
 */
package com.lantelio.spi;

/** Supplies the runtime's settings; null for a setting that is not set. */
public interface PropertySource {

    String getStringProperty(String key);
}

/*
 * Declares one lookup that turns a message key and a default text into display text.
 */
package com.lantelio.spi;

/** Supplies translated message texts. */
public interface Translate {

    String textOf(String key, String defaultText);
}

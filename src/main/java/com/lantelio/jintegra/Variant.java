package com.lantelio.jintegra;

/**
 * A COM VARIANT: a value with its variant type.
 */
public class Variant {
}

package com.lantelio.jintegra;

/**
 * The context of an object that another JVM exported through this one:
 * such objects are not kept alive by pings.
 */
final class Jvm {
}

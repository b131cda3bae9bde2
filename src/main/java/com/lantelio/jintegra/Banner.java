package com.lantelio.jintegra;

/**
 * Prints the product banner that the licence check shows.
 */
public final class Banner {

    private Banner() {
    }

    public static void printBanner() {
        System.err.println(BuildInfo.versionText);
    }
}

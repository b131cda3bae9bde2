package com.lantelio.jintegra;

/** The version of this build. */
final class BuildInfo {

    private BuildInfo() {
    }

    static final String version = ErrorMessages.CONFIG_VERSION;

    static final String versionText = ErrorMessages.INTERNAL_VERSION + version;
}

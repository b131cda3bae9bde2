package com.dorrotor.license;

/**
 * The lines of one product's section in a licence file.
 */
class ProdSnippetInfo {

    String title;
    String version;
    String date;
    String owner;
    String end;
    boolean written;

    ProdSnippetInfo(LicenseHandler handler) {
    }
}

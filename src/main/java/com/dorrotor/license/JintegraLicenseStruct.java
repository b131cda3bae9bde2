package com.dorrotor.license;

/**
 * The terms of one product licence.
 */
class JintegraLicenseStruct {

    protected String licenseType = "";
    protected String date = "";
    protected String version = "";
    protected int limit = 0;
}

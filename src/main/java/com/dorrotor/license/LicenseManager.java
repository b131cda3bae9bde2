package com.dorrotor.license;

/**
 * Loads a product's licence and creates the licence object that checks it.
 */
interface LicenseManager {

    void loadLicense();

    ReflectiveLicense createLicense();
}

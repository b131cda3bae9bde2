package com.dorrotor.license;

/**
 * One entry of the licence: the class that provides the check, the entry's
 * name, and its value, the name of the provider's check method.
 */
class LicenseEntry {

    String provider;
    String name;
    String value;
}

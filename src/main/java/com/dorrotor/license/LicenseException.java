package com.dorrotor.license;

/**
 * Thrown when a licence is missing, invalid or expired.
 */
public class LicenseException extends RuntimeException {

    // Control-flow switches of the licence code; they always read false.
    public static final boolean flowFlag = false;
    public static final boolean controlFlag = false;

    public LicenseException() {
        super();
    }

    public LicenseException(String message) {
        super(message);
    }
}

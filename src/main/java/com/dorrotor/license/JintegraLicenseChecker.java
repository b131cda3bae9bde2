/*
 * Reads the product licenses stored in a shared container, picks one license to honour, checks it,
 * and prints a license banner to standard error. doCheck drives the checks: it appends every
 * license's text to customData, then prefers a license found by owner, checks its version and, for
 * one license type, which runtime classes are loadable, and falls back to findValidLicense, which
 * matches by owner and licensee. Depending on the license type, it checks expiry, prints a banner
 * with a day count, records the use, and may start a daemon thread that ends the process after two
 * hours. The static bannerShown flag is shared by both banner methods, and
 * LicenseException.controlFlag switches every loop and branch onto other paths.
 */
package com.dorrotor.license;

import com.lantelio.jintegra.Banner;
import com.lantelio.jintegra.Version;

import java.io.Serializable;

/**
 * Checks the installed J-Integra product licenses and prints the license banners.
 */
class JintegraLicenseChecker
        extends LicenseChecker
        implements LicenseHandler, Serializable, Runnable {
    /**
     * Starts true and is cleared by whichever banner method prints first, so after that neither
     * showBanner nor showBannerWithCount prints again while the class stays loaded.
     */
    private static boolean bannerShown = true;

    protected JintegraLicenseChecker() {
        super();
    }

    public boolean doCheck(StringBuffer licensee,
                           StringBuffer customData) {
        // Read once, so the same path is taken all through this call; the finder methods read the
        // flag again for themselves.
        boolean altFlow = LicenseException.controlFlag;
        try {
            new JintegraLicenseManager();
            SecureVector productLicenses = (SecureVector) Container.getValue(JintegraLicenseChecker.decryptString(""));
            int i = 0;
            // alternates between checking the bound and appending the next license
            boolean checkBound = !altFlow;
            // With altFlow false and two licenses, the steps run: check 0 < 2, append 0, check 1 <
            // 2, append 1, check 2 >= 2, stop. With altFlow true, element 0 is appended before any
            // bound check.
            while (true) {
                if (checkBound) {
                    if (i >= productLicenses.size(this)) {
                        break;
                    }
                    checkBound = false;
                } else {
                    customData.append(((JintegraProductSpecificLicenseImpl)
                            productLicenses.elementAt(this, i)).toString());
                    i++;
                    checkBound = true;
                }
            }
        } catch (Exception e) {
            System.err.println(JintegraLicenseChecker.decryptString(""));
            System.err.println(JintegraLicenseChecker.decryptString(""));
            System.err.println(JintegraLicenseChecker.decryptString(""));
            System.exit(0);
        }
        JintegraProductSpecificLicenseImpl primaryLicense = findPrimaryLicense();
        JintegraProductSpecificLicenseImpl candidate = primaryLicense;
        if (!altFlow) {
            if (candidate != null) {
                checkVersion(primaryLicense);
                checkRestrictedRuntime(primaryLicense);
                // The result of this type match picks the branch: only the matching type goes
                // through the expiry check and the counted banner.
                boolean matches = primaryLicense.licenseData.licenseType.equals(JintegraLicenseChecker.decryptString(""));
                typeCheck:
                {
                    if (!altFlow) {
                        if (matches) {
                            boolean expired = isExpired(primaryLicense.licenseData.date,
                                    primaryLicense.copies);
                            if (altFlow) {
                                return expired;
                            }
                            // A license that has not expired prints the counted banner, records
                            // its use, and starts the two-hour exit timer, and doCheck returns
                            // true.
                            if (!expired) {
                                showBannerWithCount(primaryLicense);
                                recordLicenseUse();
                                startExpiryTimer();
                                expired = true;
                                return expired;
                            }
                            // An expired primary license does not fail at once; a license found by
                            // owner and licensee may stand in, but a null result or a disallowed
                            // owner throws.
                            JintegraProductSpecificLicenseImpl backup = findValidLicense();
                            if (null == backup) {
                                throw new LicenseException(JintegraLicenseChecker.decryptString(""));
                            }
                            matches = backup.owner.equals(JintegraLicenseChecker.decryptString(""));
                            if (!altFlow) {
                                if (matches) {
                                    throw new LicenseException(JintegraLicenseChecker.decryptString(""));
                                }
                                matches = backup.licenseData.licenseType.equals(JintegraLicenseChecker.decryptString(""));
                            }
                            if (altFlow) {
                                break typeCheck;
                            }
                            if (matches) {
                                boolean backupExpired = isExpired(backup.licenseData.date, backup.copies);
                                if (!altFlow) {
                                    if (backupExpired) {
                                        throw new LicenseException(JintegraLicenseChecker.decryptString(""));
                                    }
                                    showBannerWithCount(backup);
                                    startExpiryTimer();
                                    backupExpired = true;
                                }
                                return backupExpired;
                            }
                        }
                        matches = primaryLicense.licenseData.licenseType.equals(JintegraLicenseChecker.decryptString(""));
                        if (altFlow) {
                            return matches;
                        }
                    }
                }
                if (matches) {
                    showBanner(primaryLicense);
                }
                recordLicenseUse();
                matches = true;
                return matches;
            }
            // Reached only when no license has the primary owner; unlike the primary path,
            // checkRestrictedRuntime is not run on the license found here.
            candidate = findValidLicense();
        }
        JintegraProductSpecificLicenseImpl validLicense = candidate;
        if (!altFlow) {
            if (null == validLicense) {
                throw new LicenseException(JintegraLicenseChecker.decryptString(""));
            }
            checkVersion(validLicense);
        }
        boolean matches = validLicense.owner.equals(JintegraLicenseChecker.decryptString(""));
        if (!altFlow) {
            if (matches) {
                throw new LicenseException(JintegraLicenseChecker.decryptString(""));
            }
            matches = validLicense.licenseData.licenseType.equals(JintegraLicenseChecker.decryptString(""));
        }
        if (!altFlow) {
            if (matches) {
                JintegraLicenseChecker checker = this;
                JintegraProductSpecificLicenseImpl target = validLicense;
                if (!altFlow) {
                    // Expiry uses the license date and its copies; an expired license throws
                    // instead of printing the banner.
                    if (checker.isExpired(target.licenseData.date, validLicense.copies)) {
                        throw new LicenseException(JintegraLicenseChecker.decryptString(""));
                    }
                    checker = this;
                    target = validLicense;
                }
                checker.showBannerWithCount(target);
            }
            // Every path that reaches here records the use and returns true; only the primary path
            // with an unexpired license starts the exit timer.
            recordLicenseUse();
            matches = true;
        }
        return matches;
    }

    /**
     * Returns the first license whose owner matches, or null when none does. With altFlow set, it
     * returns element 0 without a bound or owner check.
     */
    private JintegraProductSpecificLicenseImpl findPrimaryLicense() {
        boolean altFlow = LicenseException.controlFlag;
        SecureVector productLicenses = (SecureVector) Container.getValue(JintegraLicenseChecker.decryptString(""));
        int i = 0;
        boolean checkBound = !altFlow;
        while (true) {
            if (checkBound) {
                if (i >= productLicenses.size(this)) {
                    return null;
                }
                checkBound = false;
                continue;
            }
            JintegraProductSpecificLicenseImpl license =
                    (JintegraProductSpecificLicenseImpl) productLicenses.elementAt(this, i);
            if (altFlow) {
                return license;
            }
            if (license.owner.equals(JintegraLicenseChecker.decryptString(""))) {
                return license;
            }
            i++;
            checkBound = true;
        }
    }

    /**
     * Throws when the license's daysRemaining field is below the number parsed from the running
     * library version; the message names both the license version and the running version.
     */
    private void checkVersion(JintegraProductSpecificLicenseImpl validLicense) {
        int licVNO = JintegraHelpers.parseVersionNumber(Version.getVersion());
        if (validLicense.daysRemaining < licVNO) {
            String msg = new StringBuffer().append(JintegraLicenseChecker.decryptString("")).
                    append(validLicense.licenseData.version).
                    append(JintegraLicenseChecker.decryptString("")).
                    append(Version.getVersion()).
                    append(JintegraLicenseChecker.decryptString("")).
                    append(JintegraLicenseChecker.decryptString("")).toString();
            throw new LicenseException(msg);
        }
    }

    /**
     * Applies only to one license type, matched without regard to case; the first of the three
     * classes found to be loadable decides which message is thrown.
     */
    private void checkRestrictedRuntime(JintegraProductSpecificLicenseImpl validLicense) {
        if (validLicense.licenseData.licenseType.equalsIgnoreCase(JintegraLicenseChecker.decryptString(""))) {
            if (hasRestrictedClassOne()) {
                throw new LicenseException(JintegraLicenseChecker.decryptString(""));
            }
            if (hasRestrictedClassTwo()) {
                throw new LicenseException(JintegraLicenseChecker.decryptString(""));
            }
            if (hasRestrictedClassThree()) {
                throw new LicenseException(JintegraLicenseChecker.decryptString(""));
            }
        }
    }

    /**
     * Class.forName also initializes the class it finds. Only ClassNotFoundException is caught, so
     * linkage or initializer errors reach the caller.
     */
    private boolean hasRestrictedClassOne() {
        try {
            Class.forName(JintegraLicenseChecker.decryptString(""));
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    private boolean hasRestrictedClassTwo() {
        try {
            Class.forName(JintegraLicenseChecker.decryptString(""));
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    private boolean hasRestrictedClassThree() {
        try {
            Class.forName(JintegraLicenseChecker.decryptString(""));
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    /**
     * Returns the first license whose type matches, or null once the index passes size; with
     * altFlow set, it returns element 0 at once.
     */
    private JintegraProductSpecificLicenseImpl findLicenseOfType() {
        boolean altFlow = LicenseException.controlFlag;
        SecureVector productLicenses = (SecureVector) Container.getValue(JintegraLicenseChecker.decryptString(""));
        int i = 0;
        boolean checkBound = !altFlow;
        while (true) {
            if (checkBound) {
                if (i >= productLicenses.size(this)) {
                    return null;
                }
                checkBound = false;
                continue;
            }
            JintegraProductSpecificLicenseImpl license =
                    (JintegraProductSpecificLicenseImpl) productLicenses.elementAt(this, i);
            if (altFlow) {
                return license;
            }
            if (license.licenseData.licenseType.equals(JintegraLicenseChecker.decryptString(""))) {
                return license;
            }
            i++;
            checkBound = true;
        }
    }

    /**
     * Walks the licenses in order and returns the first one whose chosen string is accepted by
     * containsLine, or null when none is.
     */
    private JintegraProductSpecificLicenseImpl findValidLicense() {
        boolean altFlow = LicenseException.controlFlag;
        captureStackTrace();
        SecureVector productLicenses = (SecureVector) Container.getValue(JintegraLicenseChecker.decryptString(""));
        int i = 0;
        boolean checkBound = !altFlow;
        while (true) {
            if (checkBound) {
                if (i >= productLicenses.size(this)) {
                    return null;
                }
                checkBound = false;
                continue;
            }
            JintegraProductSpecificLicenseImpl license =
                    (JintegraProductSpecificLicenseImpl) productLicenses.elementAt(this, i);
            String str = license.owner;
            // For either of two owner values, the licensee string is tested; any other owner skips
            // the license. With altFlow set, the owner itself is tested.
            ownerCheck:
            {
                if (!altFlow) {
                    if (!str.equals(JintegraLicenseChecker.decryptString(""))) {
                        str = license.owner;
                        if (!altFlow) {
                            if (!str.equals(JintegraLicenseChecker.decryptString(""))) {
                                break ownerCheck;
                            }
                            str = license.licensee;
                        }
                    } else {
                        str = license.licensee;
                    }
                }
                if (containsLine(str)) {
                    return license;
                }
            }
            i++;
            checkBound = true;
        }
    }

    private void showBanner(JintegraProductSpecificLicenseImpl validLicense) {
        if (bannerShown) {
            System.err.println("\n");
            Banner.printBanner();
            System.err.println(JintegraLicenseChecker.decryptString(""));
            System.err.println(JintegraLicenseChecker.decryptString(""));
            System.err.println(JintegraLicenseChecker.decryptString(""));
            System.err.println(JintegraLicenseChecker.decryptString(""));
            System.err.println(JintegraLicenseChecker.decryptString(""));
            bannerShown = false;
        }
    }

    /**
     * Like showBanner, but adds a line holding the count from daysSince on the license date,
     * placed between two decrypted strings.
     */
    private void showBannerWithCount(JintegraProductSpecificLicenseImpl validLicense) {
        if (bannerShown) {
            int remaining = daysSince(validLicense.licenseData.date);
            System.err.println("\n");
            Banner.printBanner();
            System.err.println(JintegraLicenseChecker.decryptString(""));
            System.err.println(JintegraLicenseChecker.decryptString(""));
            System.err.println(new StringBuffer().append(JintegraLicenseChecker.decryptString("")).append(remaining).append(JintegraLicenseChecker.decryptString("")).toString());
            System.err.println(JintegraLicenseChecker.decryptString(""));
            System.err.println(JintegraLicenseChecker.decryptString(""));
            System.err.println(JintegraLicenseChecker.decryptString(""));
            bannerShown = false;
        }
    }

    // runs run() on a daemon thread
    private void startExpiryTimer() {
        // The daemon flag lets the JVM exit while the timer still sleeps; any Throwable from
        // starting the thread is swallowed, and then no timer runs.
        try {
            Thread licenseThread = new Thread(this);
            licenseThread.setDaemon(true);
            licenseThread.start();
        } catch (Throwable ignored) {
        }
    }

    private void recordLicenseUse() {
        new LicenseVerifier().verify(this);
    }

    // waits two hours, then prints a notice and exits the process
    public void run() {
        // 7200000 ms is 2 hours. An interrupt during the sleep lands in the catch, so the thread
        // ends without printing and without exiting.
        int delay = 7200000;
        try {
            Thread.sleep(delay);
            System.err.println(JintegraLicenseChecker.decryptString(""));
            System.err.println(JintegraLicenseChecker.decryptString(""));
            System.err.println(JintegraLicenseChecker.decryptString(""));
            System.err.println(JintegraLicenseChecker.decryptString(""));
            System.exit(0);
        } catch (Exception ignored) {
        }
    }

    /**
     * XORs each character with a five-entry key used in a cycle, so index 6 uses entry 1. XOR
     * undoes itself, so running the output through again gives back the input; an empty input
     * returns an empty string.
     */
    private static String decryptString(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= new int[]
                    {
                            94, 112, 116, 118, 23
                    }[(i % 5)];
        }
        return new String(chars);
    }

}

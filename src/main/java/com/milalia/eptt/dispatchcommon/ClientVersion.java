/*
 * Holds the client's version numbers in static fields that callers set at start-up, and formats
 * them with platform, Java runtime and network interface details for display or reporting. The
 * setter chosen decides the format: setServiceVersion switches every later version string to four
 * parts, while setVersion keeps three.
 */
package com.milalia.eptt.dispatchcommon;

import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;

public final class ClientVersion {

    private static String versionMajor = "1";
    private static String versionMinor = "0";
    private static String versionUpdate = "0";
    private static String buildNumber = "1";

    private static final String copyright = "2010 - 2022";

    private static boolean isService = false;

    /**
     * Leaves versionUpdate and the service flag as they were, so after an earlier
     * setServiceVersion the update number still appears.
     */
    public static final void setVersion(String maj, String min, String rev) {
        versionMajor = maj;
        versionMinor = min;
        buildNumber = rev;
    }

    public static final void setServiceVersion(String maj, String min, String update, String rev) {
        isService = true;
        versionMajor = maj;
        versionMinor = min;
        versionUpdate = update;
        buildNumber = rev;
    }

    public static final String getVersionString() {
        if (isService) {
            return versionMajor + "." + versionMinor + "." + versionUpdate + "." + buildNumber;
        }
        return versionMajor + "." + versionMinor + "." + buildNumber;
    }

    /**
     * Uses the same fields with the build number in brackets: 2.5.1 (300) for a service, 1.0 (1)
     * with the defaults.
     */
    public static final String getVersionStringHuman() {
        if (isService) {
            return versionMajor + "." + versionMinor + "." + versionUpdate + " " + "(" + buildNumber + ")";
        }
        return versionMajor + "." + versionMinor + " " + "(" + buildNumber + ")";
    }

    public static final String getBuildNumber() {
        return buildNumber;
    }

    public static final String getCopyright() {
        return copyright;
    }

    public static final String getPlatformString() {
        return RealUtil.OS
            + " " + System.getProperty("os.version")
            + " " + System.getProperty("os.arch")
            + " " + Locale.getDefault();
    }

    public static final String getJavaFXVersion() {
        // UNKNOWN survives only if reading the property throws; an unset property returns null.
        String version = "UNKNOWN";
        try {
            version = System.getProperty("javafx.runtime.version");
        }
        catch (Exception ex) {
            // ignore
        }
        return version;
    }

    /**
     * Parses the java.version property and also prints it to standard output. Old-style versions
     * take the second part: 1.8.0_292 gives 8, while 17.0.2 gives 17. If neither the first nor the
     * second part parses as a number, the result falls back to 8.
     */
    public static int getJavaVersion() {

        System.out.println("Java Version: " + System.getProperty("java.version"));

        final String[] parts = System.getProperty("java.version").split("\\.");
        int version = 8;
        if (parts != null && parts.length > 0) {
            int part0 = 1;
            try {
                part0 = Integer.parseInt(parts[0]);
            }
            catch (Exception ex) {}

            if (part0 > 1) {
                version = part0;
            }
            else {
                if (parts.length > 1) {
                    try {
                        version = Integer.parseInt(parts[1]);
                    }
                    catch (Exception ex) {}
                }
            }
        }
        return version;
    }

    /**
     * Builds a comma-separated list of name=hex address for each interface that is up, not
     * loopback and not virtual, in enumeration order; a missing name or address prints as (NULL).
     * Any exception stops the scan and returns what was built so far, which may be an empty
     * string.
     */
    public static String getHardwareId() {
        String res = "";
        try {
            boolean first = true;
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface ni = e.nextElement();
                if (ni.isUp() && !ni.isLoopback() && !ni.isVirtual()) {
                    if (first) {
                        first = false;
                    }
                    else {
                        res += ",";
                    }
                    byte[] b = ni.getHardwareAddress();
                    String name = ni.getName();
                    res += (name != null ? name : "(NULL)") + "=" + (b != null ? StringHelpers.getHexString(b) : "(NULL)");
                }
            }
        }
        catch (Exception ex) {
            // ignore
        }
        return res;
    }

}

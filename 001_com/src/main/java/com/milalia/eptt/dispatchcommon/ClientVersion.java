/*
 * Keeps the program's version in static fields that setVersion or setServiceVersion overwrite, and
 * formats them as dotted or human-readable strings. The isService flag selects a four-part layout
 * that includes versionUpdate. setServiceVersion sets that flag and nothing here clears it, so a
 * later setVersion still yields four parts. Other static helpers report the OS and locale, the
 * running Java major version and a hardware identifier built from active network interfaces.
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
    
    /**
     * Set only by setServiceVersion; switches both version getters to the layout that includes
     * versionUpdate.
     */
    private static boolean isService = false;
    
    private static final String COPYRIGHT = "2010 - 2025";

    /**
     * Leaves versionUpdate and isService untouched, so after a service call the update part stays
     * in the output.
     */
    public static final void setVersion(String _versionMajor, String _versionMinor, String _buildNumber) {
        versionMajor = _versionMajor;
        versionMinor = _versionMinor;
        buildNumber = _buildNumber;
    }
    
    public static final void setServiceVersion(String _versionMajor, String _versionMinor, String _versionUpdate, String _buildNumber) {
        isService = true;
        versionMajor = _versionMajor;
        versionMinor = _versionMinor;
        versionUpdate = _versionUpdate;
        buildNumber = _buildNumber;
    }
    
    public static final String getVersionString() {
        if (isService == true) {
            return ClientVersion.versionMajor + "." + ClientVersion.versionMinor + "." + ClientVersion.versionUpdate + "." + ClientVersion.buildNumber;
        }
        
        return ClientVersion.versionMajor + "." + ClientVersion.versionMinor + "." + ClientVersion.buildNumber;
    }

    /**
     * Uses the same fields with the build number in parentheses, e.g. "1.0 (1)", or "1.0.0 (1)"
     * for a service.
     */
    public static final String getVersionStringHuman() {
        if (isService == true) {
            return ClientVersion.versionMajor + "." + ClientVersion.versionMinor + "." + ClientVersion.versionUpdate + " (" + ClientVersion.buildNumber + ")";
        }
        
        return ClientVersion.versionMajor + "." + ClientVersion.versionMinor + " (" + ClientVersion.buildNumber + ")";
    }

    public static final String getBuildNumber() {
        return ClientVersion.buildNumber;
    }

    public static final String getCopyright() {
        return ClientVersion.COPYRIGHT;
    }

    public static final String getPlatformString() {
        return RealUtil.OS + 
            " " + System.getProperty("os.version") + 
            " " + System.getProperty("os.arch") +   
            " " + Locale.getDefault();
    }    

    /**
     * Also echoes the raw property to System.err on every call.
     */
    public static int getJavaVersion() {
        System.err.println("Java Version: " + System.getProperty("java.version"));
    	//Java specs version style is either: 8, 1.8, 11
    	int version = 8; 
    	String[] javaVers = System.getProperty("java.version").split("\\.");
    	if (javaVers != null && javaVers.length > 0) {
    		// Stays 1 when the first element isn't an integer, which sends control to the second
    		// element, as with the old "1.x" style.
    		int firstEle = 1;
    		try {
    			firstEle = Integer.parseInt(javaVers[0]);
    		} catch (Exception e) {
    			
    		}
    		// "11.0.2" gives 11 here; "1.8.0_292" has first element 1, so the second element
    		// yields 8.
    		if (firstEle > 1) {
    			version = firstEle;
    		} else if (javaVers.length > 1) {
    			try {
        			version = Integer.parseInt(javaVers[1]);
        		} catch (Exception e) {
        			
        		}
    		}
    	}
    	return version;
    }
    
    /**
     * Returns comma-separated name=hex entries, in enumeration order, for interfaces that are up,
     * not loopback and not virtual. A missing name or address prints as "(NULL)". The result is
     * empty when no interface qualifies.
     */
    public static String getHardwareId() {
        String hardwareId = "";
        boolean first = true;
        // Any exception ends the scan and returns the entries collected so far.
        try {
            Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) networkInterfaces.nextElement();
                if ((ni.isUp() == true)                                                     && 
                    (ni.isLoopback() != true)                                               && 
                    (ni.isVirtual() != true)
                    ) {
                    if (first == true) {
                        first = false;
                    } else {
                        hardwareId += ",";
                    }
                    
                    byte[] hardwareAddress = ni.getHardwareAddress();
                    String name = ni.getName();
                    
                    hardwareId += ("" + ((name != null) ? name : "(NULL)") + 
                                   "=" + ((hardwareAddress != null) ? StringHelpers.getHexString(hardwareAddress) : "(NULL)"));
                }
            }
        } catch (Exception e) {
        }
        return hardwareId;
    }
    
}

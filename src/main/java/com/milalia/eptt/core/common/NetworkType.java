/*
 * Integer codes for access network technologies, from wired broadband and Wi-Fi through cellular
 * standards to satellite, with a lookup that turns a code into a printable name. The codes run
 * from 0 to 20.
 */
package com.milalia.eptt.core.common;

public class NetworkType {
	public static final int UNKNOWN     = 0;

	public static final int WIFI        = 1;

	public static final int LTE         = 2;        // LTE
	public static final int EVDO_B      = 3;        // EV-DO rev. B
	public static final int HSPAP       = 4;        // HSPA+
	public static final int HSDPA       = 5;        // HSDPA
	public static final int HSPA        = 6;        // HSPA
	public static final int HSUPA       = 7;        // HSUPA

	public static final int EVDO_0      = 8;        // EV-DO rev. 0
	public static final int EVDO_A      = 9;        // EV-DO rev. A

	public static final int UMTS        = 10;       // WCDMA
	public static final int EHRPD       = 11;       // eHRPD
	public static final int ONE_X_RTT   = 12;       // 1xRTT
	public static final int EDGE        = 13;       // EDGE
	public static final int CDMA        = 14;       // CDMA

	//2.5G Speeds
	public static final int GPRS        = 15;       // GPRS

	public static final int IDEN        = 16;

	public static final int WIMAX       = 17;

	public static final int BROADBAND   = 18;       // conventional wired broadband, not utilizing the access of wireless service.

	public static final int LTE_CA      = 19;       // LTE carrier aggregation
	public static final int SATELLITE   = 20;

	/**
	 * UNKNOWN (0) has no case of its own and is reached through default, as is any value outside
	 * 0–20, so both yield "UNKNOWN". ONE_X_RTT is the one constant whose returned name differs
	 * from its identifier, giving "1xRTT".
	 */
	public static String getName(int network) {
		return switch (network) {
            case WIFI -> "WIFI";
            case LTE -> "LTE";
            case EVDO_B -> "EVDO_B";
            case HSPAP -> "HSPAP";
            case HSDPA -> "HSDPA";
            case HSPA -> "HSPA";
            case HSUPA -> "HSUPA";
            case EVDO_0 -> "EVDO_0";
            case EVDO_A -> "EVDO_A";
            case UMTS -> "UMTS";
            case EHRPD -> "EHRPD";
            case ONE_X_RTT -> "1xRTT";
            case EDGE -> "EDGE";
            case CDMA -> "CDMA";
            case GPRS -> "GPRS";
            case IDEN -> "IDEN";
            case WIMAX -> "WIMAX";
            case BROADBAND -> "BROADBAND";
            case LTE_CA -> "LTE_CA";
            case SATELLITE -> "SATELLITE";
            default -> "UNKNOWN";
        };
	}
}

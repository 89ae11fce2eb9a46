/*
 * Plain data holder for one SQM report; numeric fields start at zero and location at null.
 */
package com.milalia.eptt.core.epttprotocol;

import com.milalia.eptt.core.common.LocationInfo;

/**
 * The SQM report.
 *
 */
public class SqmReportIE {

	public int timestamp = 0;
	public int networkType = 0;
	public int signalStrength = 0;
	public LocationInfo location = null;

}

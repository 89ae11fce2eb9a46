/*
 * Pairs a Participant and a caller-supplied duplicate flag with a copy of another location's
 * values, matching the contact-entry variant field for field.
 */
package com.milalia.eptt.jcommon.lists;

import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;

public class ParticipantLocationInfo extends LocationInfo {
	public Participant entry;
	public boolean isDuplicate;

	public ParticipantLocationInfo(Participant entry, LocationInfo loc, boolean dup) {
		this.entry = entry;
		this.isDuplicate = dup;
		
		// A null loc is accepted: entry and flag are still stored, and the location fields keep
		// LocationInfo's initial values.
		if (loc != null) {
			this.valid = loc.valid;
			this.latitude = loc.latitude;
			this.longitude = loc.longitude;
			this.altitude = loc.altitude;
			this.heading = loc.heading;
			this.speed = loc.speed;
			this.accuracy = loc.accuracy;
			this.timestamp = loc.timestamp;
		}
	}
}

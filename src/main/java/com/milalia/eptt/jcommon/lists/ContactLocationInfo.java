/*
 * Pairs a contact list entry and a caller-supplied duplicate flag with a field-by-field copy of
 * another location's values.
 */
package com.milalia.eptt.jcommon.lists;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.LocationInfo;

public class ContactLocationInfo extends LocationInfo {
	public ContactList.Entry entry;
	public boolean isDuplicate;

	public ContactLocationInfo(ContactList.Entry entry, LocationInfo loc, boolean dup) {
		this.entry = entry;
		this.isDuplicate = dup;
		
		// A null loc is accepted: entry and flag are still set, and the location fields keep
		// LocationInfo's own initial values.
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

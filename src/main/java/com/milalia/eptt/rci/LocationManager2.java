/*
 * Contract for setting a location and requesting location information by user ids, by group ids or
 * by one group id.
 */
package com.milalia.eptt.rci;

import com.milalia.eptt.core.common.LocationInfo;

public interface LocationManager2 {

	public void setLocation(LocationInfo location);

	public void getLocationInformationByUserId(int [] arr);

	public void getLocationInformationByGroupId(int [] arr);
	public void getLocationInformationByGroupId(int gid);
}

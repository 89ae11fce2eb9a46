/*
 * Sends many location records in one request under a single fixed name.
 */
package com.milalia.eptt.core.webservice;

import com.milalia.eptt.core.common.LocationInfo;

public record BulkUploadRequest(String request, LocationInfo[] locations) implements WebserviceRequest.Request {
	public static final String REQUEST = "bulkLocationUpload";
}

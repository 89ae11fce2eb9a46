/*
 * Declares conversions between JSON text and the core's configuration, OAuth token, list,
 * webservice request and manager-response types; parse methods take a JSON string, pack methods
 * return one.
 */
package com.milalia.eptt.core.platform;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.LocationManagerResponse;
import com.milalia.eptt.core.common.MessageManagerResponse;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;

public interface JsonParser {
    /**
     * Fills the caller's Configuration in place rather than returning a new one, and reports the
     * outcome as a failure value.
     */
    WebserviceFailureResponse.Failure parseConfigurationFile(Configuration configuration, String jsonString);

    OauthAccessToken parseAccessTokenResponse(String jsonString);

    List parseListResponse(String jsonString, int headers);

    List parseListFile(String jsonString, int groupsCount);

    String packListFile(List list);

    String packWebserviceRequest(WebserviceRequest webserviceRequest);

    /**
     * Takes no arguments, so any failure it returns must be kept by the implementation from an
     * earlier call.
     */
    WebserviceFailureResponse.Failure getLastError();

    ListManagementResponse parseListManagerResponse(String jsonString);

    LocationManagerResponse parseLocationManagerResponse(String jsonString);

    MessageManagerResponse parseMessageManagerResponse(String jsonString);
}

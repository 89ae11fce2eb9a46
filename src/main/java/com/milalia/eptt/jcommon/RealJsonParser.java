/*
 * Implements JsonParser as a facade that forwards most parse and pack calls to one of four helper
 * parsers. OAuth token parsing is the exception and is done directly with Gson. The constructor
 * builds every helper around one shared ErrorListener. getLastError returns whatever Failure was
 * last stored on that listener through setFailure.
 */
package com.milalia.eptt.jcommon;

import com.google.gson.Gson;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.LocationManagerResponse;
import com.milalia.eptt.core.common.MessageManagerResponse;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse.Failure;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.lists.ListParser;

public class RealJsonParser implements JsonParser {

    /**
     * Starts with a default Failure, so getLastError returns an object even before anything has
     * been set.
     */
    public static class ErrorListener {
        private Failure lastFailure = new Failure();

        public void setFailure (Failure failure) {
            lastFailure = failure;
        }
    }

    /**
     * The only instance, given to every helper parser, so failures from all of them land in one
     * place.
     */
    private final ErrorListener errorListener = new ErrorListener();
    private final RealConfigurationParser configParser;
    private final ListParser listParser;
    private final ListManagerParser lmParser;
    private final LocationManagerParser locmParser;
    private final MessageManagerParser mmParser;

    public RealJsonParser() {
        configParser = new RealConfigurationParser(errorListener);
        listParser = new ListParser(errorListener);
        lmParser = new ListManagerParser(errorListener);
        locmParser = new LocationManagerParser(errorListener);
        mmParser = new MessageManagerParser(errorListener);
    }

    @Override
    public Failure parseConfigurationFile(final Configuration configuration, final String jsonText) {
        return configParser.parseConfigurationFile(configuration, jsonText);
    }

    @Override
    public OauthAccessToken parseAccessTokenResponse(String jsonText) {
        OauthAccessToken accessToken = null;
        // Returns null for null input or when Gson throws, and the shared error listener is left
        // unchanged in both cases.
        if (jsonText != null) {
            try {
                Gson gson = new Gson();
                // Gson fills OauthAccessToken fields by matching JSON member names reflectively.
                accessToken = gson.fromJson(jsonText, OauthAccessToken.class);
            } catch (Exception ex) {
                Debug.exception(ex);
            }
        }
        return accessToken;
    }


    @Override
    public List parseListResponse(String jsonText, int id) {
        return listParser.parseListResponse(jsonText,id);
    }

    @Override
    public List parseListFile(final String jsonText, int id) {
        return listParser.parseListFile(jsonText, id);
    }

    @Override
    public String packListFile(List list) {
        return listParser.packListFile(list);
    }

    @Override
    public String packWebserviceRequest(WebserviceRequest webserviceRequest) {
        return listParser.packWebserviceRequest(webserviceRequest);
    }

    @Override
    public Failure getLastError() {
        return errorListener.lastFailure;
    }

    @Override
    public ListManagementResponse parseListManagerResponse(String jsonBuf) {
        return lmParser.parseListManagerResponse(jsonBuf);
    }

    @Override
    public LocationManagerResponse parseLocationManagerResponse(String jsonBuf) {
        return locmParser.parseLocationManagerResponse(jsonBuf);
    }

    @Override
    public MessageManagerResponse parseMessageManagerResponse(String jsonBuf) {
        return mmParser.parseMessageManagerResponse(jsonBuf);
    }

    /**
     * Exposes the configuration parser directly for callers that need more than
     * parseConfigurationFile.
     */
    public RealConfigurationParser getConfigurationParser() {
        return configParser;
    }
}

package com.milalia.eptt.core.common;

/**
 * The OAuth token response, filled from its JSON body; the field name is the JSON key.
 */
public final class OauthAccessToken {
    public String access_token = null;
}

/*
 * Has no request name component; the caller supplies type, id and version.
 */
package com.milalia.eptt.core.webservice;

public record ListRequest(String type, int id, int version) implements WebserviceRequest.Request {}

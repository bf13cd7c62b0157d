/*
 * Keeps a process-wide map from endpoint names to base URLs and joins those bases with API paths.
 * onSaveInstanceState stores the map in a Bundle under "domain", and onCreate merges it back, so
 * endpoints survive an activity being recreated. Every method synchronizes on the class, but
 * msEndpoint is public and can also be reached directly.
 */
package org.elmetra.net;

import android.os.Bundle;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Domain {
    public static final String ENDPOINT_API = "hzgamesapi";
    public static final String ENDPOINT_VERSION = "version";
    public static final String API_REGIST_ACCOUNT = "/account/regist";
    public static final String API_LOGIN_ACCOUNT = "/account/login";
    public static final String API_BINDING_ACCOUNT = "/account/binding";
    public static final String API_INQUIRE_ACCOUNT = "/account/inquire";
    public static final String API_PASSWORD_ACCOUNT = "/account/password";
    public static final String API_CREATE_ACCOUNT = "/account/create";
    private static final Logger msLogger = LoggerFactory.getLogger(Domain.class);
    public static HashMap<String, String> msEndpoint = new HashMap<>();

    public static synchronized void setEndpoint(String typename, String endpoint) {
        msLogger.debug(Domain.class.getName() + "#setEndpoint(" + typename + ", " + endpoint + ")");
        msEndpoint.put(typename, endpoint);
    }

    public static synchronized String getEndpoint(String endpoint) {
        // An unknown name yields an empty string rather than null.
        return msEndpoint.containsKey(endpoint) ? msEndpoint.get(endpoint) : "";
    }

    public static synchronized String getEndpoint(String endpoint, String action) {
        // With "hzgamesapi" mapped to base B, API_LOGIN_ACCOUNT gives B + "/account/login". An
        // unset name returns the bare path.
        return msEndpoint.containsKey(endpoint) ? msEndpoint.get(endpoint) + action : action;
    }

    public static synchronized void onCreate(Bundle savedInstanceState) {
        HashMap<String, String> endpoints;
        // A null bundle, a missing "domain" key or an empty saved map leaves the current map
        // untouched. Otherwise saved entries overwrite same-named ones and keep all others.
        if (!(savedInstanceState == null || (endpoints = (HashMap) savedInstanceState.getSerializable("domain")) == null || endpoints.isEmpty())) {
            msEndpoint.putAll(endpoints);
        }
    }

    public static synchronized void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("domain", msEndpoint);
    }
}

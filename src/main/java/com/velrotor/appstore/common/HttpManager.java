/*
 * Sends URL-encoded form posts and returns the reply body as text, through a lazily created
 * singleton. Each executePost call builds its own client with 10-second connect and read timeouts,
 * and shuts its connection manager down afterwards. No connection or state is kept between calls,
 * so concurrent callers share nothing but the logger.
 */
package com.velrotor.appstore.common;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts forms to the store's server. One instance is shared by every ContextService.
 */
public class HttpManager {

    private static final int MAX_CONNECTION_TIMEOUT = 10000;
    private static final int MAX_SOCKET_TIMEOUT = 10000;
    private static final Logger msLogger = LoggerFactory.getLogger(HttpManager.class);
    private static HttpManager msInstance = null;

    private HttpManager() {
    }

    /**
     * Synchronized so that two threads racing on the first call still get one instance.
     */
    public static synchronized HttpManager getInstance() {
        if (msInstance == null) {
            msInstance = new HttpManager();
        }
        return msInstance;
    }

    /**
     * Posts the pairs form-encoded in UTF-8 (no body when params is null) and returns the reply's
     * body, or null when the request fails or the reply isn't 200.
     */
    public String executePost(String url, List<NameValuePair> params) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), MAX_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), MAX_SOCKET_TIMEOUT);
        try {
            HttpPost httpPost = new HttpPost(url);
            if (params != null) {
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            }
            HttpResponse httpResponse = httpClient.execute(httpPost);
            // The body is read before the status check so that a failed reply's text can go into
            // the log line.
            String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                msLogger.error(HttpManager.class.getName() + "#executePost(" + url + ") status "
                        + httpResponse.getStatusLine().getStatusCode() + ": " + result);
                return null;
            }
            return result;
        } catch (Exception e) {
            msLogger.error(HttpManager.class.getName() + "#executePost(" + url + ") error occurred!!!", e);
            return null;
        } finally {
            // Runs on every path, including both null returns, and releases whatever connections
            // this call's client opened.
            httpClient.getConnectionManager().shutdown();
        }
    }
}

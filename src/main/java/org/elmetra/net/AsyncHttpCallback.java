/*
 * Receives one AsyncHttp request's outcome: status and body, or exception.
 */
package org.elmetra.net;

public interface AsyncHttpCallback {
    void onComplete(int statusCode, byte[] content);

    void onException(Throwable throwable);
}

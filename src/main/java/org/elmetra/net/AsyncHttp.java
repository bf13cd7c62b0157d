/*
 * Runs HTTP GET and POST requests on a fixed pool of five worker threads and reports each result
 * through an AsyncHttpCallback, called on the worker thread. doGet and doPost both pass to
 * doRequest. doRequest submits a task that builds the request, reads the whole response body into
 * memory, and calls onComplete with the status code and bytes, or onException on failure. Each
 * Future is filed under the caller's tag object, so cancelRequest can cancel every request made
 * under that tag. One shared instance comes from getInstance.
 */
package org.elmetra.net;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import android.net.Uri;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AsyncHttp {
    private static final int MAX_CONNECTIONS = 5;
    private static final int MAX_CONNECTION_TIMEOUT = 10000;
    private static final int MAX_BUFFER_LENGTH = 4096;
    private static final int MAX_SOCKET_TIMEOUT = 10000;
    private static final Logger msLogger = LoggerFactory.getLogger(AsyncHttp.class);
    private static AsyncHttp msInstance = null;
    /**
     * Five threads, so a sixth concurrent request waits in the executor's queue until a worker is
     * free.
     */
    private final ExecutorService mThreadPool = Executors.newFixedThreadPool(MAX_CONNECTIONS);
    /**
     * Tags are held weakly, so a tag's entry can vanish once the caller drops the tag. Futures are
     * also weak references, so a listed Future may read back as null.
     */
    private final Map<Object, List<WeakReference<Future<?>>>> mRequestMap = new WeakHashMap<>();

    private AsyncHttp() {
    }

    /**
     * Synchronized lazy creation, so concurrent first callers all receive the same instance.
     */
    public static synchronized AsyncHttp getInstance() {
        if (msInstance == null) {
            msInstance = new AsyncHttp();
        }
        return msInstance;
    }

    /**
     * A task that has not started yet never runs after cancel. A running task is only interrupted
     * when mayInterruptIfRunning is true. The tag's list is then removed, so later requests under
     * the same tag start a new list.
     */
    public void cancelRequest(Object tObject, boolean mayInterruptIfRunning) {
        List<WeakReference<Future<?>>> requestList = this.mRequestMap.get(tObject);
        if (requestList != null) {
            for (WeakReference<Future<?>> request : requestList) {
                Future<?> reqFuture = request.get();
                if (reqFuture != null) {
                    reqFuture.cancel(mayInterruptIfRunning);
                }
            }
        }
        this.mRequestMap.remove(tObject);
    }

    public void doGet(Object tObject, final String requestUrl, final Map<String, String> requestArgs, final AsyncHttpCallback callback) {
        doRequest(tObject, requestUrl, requestArgs, false, callback);
    }

    /**
     * As doGet, but sends the arguments as a form body, so that passwords stay out of the URL.
     */
    public void doPost(Object tObject, final String requestUrl, final Map<String, String> requestArgs, final AsyncHttpCallback callback) {
        doRequest(tObject, requestUrl, requestArgs, true, callback);
    }

    /**
     * The post flag chooses between a POST with a UTF-8 form body and a GET whose arguments are
     * appended to the URL by formatGet.
     */
    private void doRequest(Object tObject, final String requestUrl, final Map<String, String> requestArgs, final boolean post, final AsyncHttpCallback callback) {
        Future<?> reqFuture = this.mThreadPool.submit(new Runnable() {
            public void run() {
                // 4096 is only the initial buffer capacity when the body length is unknown; the
                // buffer grows as data is appended.
                int totalBytes = MAX_BUFFER_LENGTH;
                String remoteUrl = post ? requestUrl : formatGet(requestUrl, requestArgs);
                HttpClient httpClient = new DefaultHttpClient();
                InputStream readStream = null;
                // Each request gets 10 seconds to connect and 10 seconds between received packets
                // before it fails into onException.
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), MAX_CONNECTION_TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpClient.getParams(), MAX_SOCKET_TIMEOUT);
                try {
                    // A GET is built first and replaced by an HttpPost when post is true.
                    HttpRequestBase httpRequest = new HttpGet(remoteUrl);
                    if (post) {
                        List<NameValuePair> formArgs = new ArrayList<>();
                        if (requestArgs != null) {
                            for (Map.Entry<String, String> entry : requestArgs.entrySet()) {
                                formArgs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                            }
                        }
                        httpRequest = new HttpPost(remoteUrl);
                        ((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(formArgs, "UTF-8"));
                    }
                    HttpResponse httpResponse = httpClient.execute(httpRequest);
                    HttpEntity httpEntity = httpResponse.getEntity();
                    // A reply without a body (204, 304) has no entity: it completes with null content.
                    readStream = httpEntity == null ? null : httpEntity.getContent();
                    if (readStream != null) {
                        // getContentLength is negative when the length is unknown, for example
                        // with chunked replies, and then 4096 is kept. A Content-Length of 10000
                        // gives a 10000-byte initial buffer.
                        if (httpEntity.getContentLength() >= 0) {
                            totalBytes = (int) httpEntity.getContentLength();
                        }
                        ByteArrayBuffer rspContent = new ByteArrayBuffer(totalBytes);
                        byte[] tempBuffer = new byte[MAX_BUFFER_LENGTH];
                        while (true) {
                            // Reads up to 4096 bytes at a time until read returns -1 at end of
                            // stream.
                            int readCount = readStream.read(tempBuffer);
                            if (readCount == -1) {
                                break;
                            }
                            rspContent.append(tempBuffer, 0, readCount);
                        }
                        // Any status code ends here, so a 404 or 500 still arrives through
                        // onComplete with its body. Only thrown exceptions go to onException.
                        callback.onComplete(httpResponse.getStatusLine().getStatusCode(), rspContent.toByteArray());
                    } else {
                        callback.onComplete(httpResponse.getStatusLine().getStatusCode(), null);
                    }
                } catch (Exception e) {
                    msLogger.error(AsyncHttp.class.getName() + "#doGet(" + requestUrl + ") error occurred!!!", e);
                    callback.onException(e);
                } finally {
                    if (readStream != null) {
                        try {
                            readStream.close();
                        } catch (Exception e) {
                            msLogger.debug(AsyncHttp.class.getName() + "#doGet(" + requestUrl + ") close stream error occurred!!!", e);
                        }
                    }
                    // Each task creates its own DefaultHttpClient, so its connection manager is
                    // shut down here whether the request succeeded or failed.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        });
        // With a null tag the request still runs, but cancelRequest cannot reach it.
        if (tObject != null) {
            List<WeakReference<Future<?>>> requestList = this.mRequestMap.get(tObject);
            if (requestList == null) {
                requestList = new LinkedList<>();
                this.mRequestMap.put(tObject, requestList);
            }
            requestList.add(new WeakReference<>(reqFuture));
        }
    }

    /**
     * Encodes each key and value with Uri.encode, joins them as key=value pairs separated by &,
     * and appends the result after a ?. For example, URL U with {u="a b"} gives U?u=a%20b. A null
     * or empty map returns the URL unchanged. Pair order follows the map's iteration order.
     */
    public static String formatGet(String requestUrl, Map<String, String> requestArgs) {
        String remoteUrl = "";
        if (requestArgs != null && requestArgs.size() > 0) {
            for (Map.Entry<String, String> entry : requestArgs.entrySet()) {
                remoteUrl = remoteUrl + Uri.encode(entry.getKey()) + "=" + Uri.encode(entry.getValue()) + "&";
            }
            // Drops the trailing & left by the loop.
            remoteUrl = remoteUrl.substring(0, remoteUrl.length() - 1);
        }
        if (!remoteUrl.equals("")) {
            return requestUrl + "?" + remoteUrl;
        }
        return requestUrl;
    }
}

/*
 * Sends HTTP requests through one lazily created OkHttp client that every call shares, either
 * blocking with execute or queued with executeAsync and a Callback the caller supplies. Both paths
 * build a request that accepts JSON, attach a UTF-8 JSON body for POST and switch to DELETE for
 * DELETE; any other method leaves the builder at its default GET. execute folds the outcome into a
 * ConnectionResult whose responseCode is either the HTTP status or an ERROR_CODE value above
 * 10000.
 */
package de.dordatia.homecharger.network;

import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class NetworkConnection {

    private static final String TAG = NetworkConnection.class.getSimpleName();

    /**
     * Codes above 10000 lie outside the three-digit HTTP status range, so a responseCode tells
     * transport failures apart from server replies.
     */
    public static final int ERROR_CODE_POST_PUT_IOEXCEPTION = 10001;
    public static final int ERROR_CODE_IOEXCEPTION = 10002;
    public static final int ERROR_CODE_SOCKET_TIMEOUT_EXCEPTION = 10003;

    public static final int RESPONSE_CODE_BAD_REQUEST = 400;
    public static final int RESPONSE_CODE_FORBIDDEN = 403;
    public static final int RESPONSE_CODE_NOT_FOUND = 404;
    public static final int RESPONSE_CODE_INTERNAL_SERVER_ERROR = 500;
    public static final int RESPONSE_CODE_SERVICE_UNAVAILABLE = 503;
    public static final int RESPONSE_CODE_INSUFFICIENT_STORAGE = 507;

    /**
     * Used both for connecting and for reading, so a wallbox that does not answer makes a call
     * fail after about four seconds in either phase.
     */
    private static final int CONNECT_TIMEOUT = 4000; // milli sec.
    private static final int READ_TIMEOUT = 4000; // milli sec.

    /**
     * Outcome of execute; headerMap is always null there, and body is null only when an
     * IOException occurred.
     */
    public static final class ConnectionResult {
        final public Map<String, List<String>> headerMap;
        public String body;

        final public int responseCode;
        final public Method method;

        public ConnectionResult(
                final Map<String, List<String>> headerMap,
                final String body,
                final int responseCode,
                final Method method) {
            this.headerMap = headerMap;
            this.body = body;
            this.responseCode = responseCode;
            this.method = method;
        }

    }

    public enum Method {
        GET,
        POST,
        PUT,
        DELETE
    }

    private static OkHttpClient okHttpClient;

    private NetworkConnection() {
    }

    /**
     * Synchronized so that concurrent first calls create only one client; the timeouts are set
     * before the client is first returned.
     */
    private static synchronized OkHttpClient getClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
            okHttpClient.setConnectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
            okHttpClient.setReadTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);
        }
        return okHttpClient;
    }

    /**
     * Blocks the calling thread until the reply has been read completely or a timeout hits, so it
     * must not run on Android's main thread.
     */
    public static ConnectionResult execute(final String url,
                                           final Method method,
                                           HashMap<String, String> header,
                                           final String json) {


        final Request.Builder builder = new Request.Builder();

        builder.addHeader("Accept", "application/json");
        builder.url(url);

        // POST sends json as a UTF-8 JSON body. DELETE sends no body and sets Content-Length to 0
        // explicitly.
        switch (method) {
            case POST:
                builder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        json));
                break;
            case DELETE:
                builder.delete();
                builder.addHeader("Content-Length", "0");
                break;
            default:
                break;
        }
        // Reading the body is inside the try, so a failure while streaming it is reported like a
        // connection failure: ERROR_CODE_IOEXCEPTION and a null body.
        try {
            final Response response = getClient().newCall(builder.build()).execute();

            return new ConnectionResult(
                    null,
                    response.body().string(),
                    response.code(),
                    method);
        } catch (IOException e) {
            return new ConnectionResult(
                    null,
                    null,
                    ERROR_CODE_IOEXCEPTION,
                    method);
        }
    }

    /**
     * Returns at once, and OkHttp later invokes callback on one of its own worker threads. The tag
     * is attached only to POST requests, and unlike execute, DELETE gets no Content-Length header.
     */
    public static void executeAsync(final String url,
                                    final Method method,
                                    final String json,
                                    final Object tag,
                                    final Callback callback) {

        final Request.Builder builder = new Request.Builder();

        builder.addHeader("Accept", "application/json");
        builder.url(url);

        switch (method) {
            case POST:
                final RequestBody body = RequestBody
                        .create(MediaType.parse("application/json; charset=utf-8"), json);
                builder.tag(tag);
                builder.post(body);
                break;
            case DELETE:
                builder.delete();
                break;
            default:
                break;
        }
        getClient().newCall(builder.build()).enqueue(callback);
    }


    /**
     * Builds a new map on each call, so one caller's changes never reach another caller.
     */
    public static HashMap<String, String> getJsonHeaders() {
        Log.d(TAG, "getJsonHeaders(): entered...");
        HashMap<String, String> header = new HashMap<>();

        header.put("Accept", "application/json");
        header.put("Accept-Language", "de-de");
        header.put("Accept-Encoding", "gzip, deflate");

        return header;
    }
}

/* EOF */

/*
 * Carries a Volley request through OkHttp and rebuilds the result as an Apache HttpResponse, which
 * is what Volley's network layer reads. performRequest copies the URL and both header maps, lets
 * setMethodAndBody choose the verb and body, and runs the call synchronously. It then copies the
 * status line, body stream and headers back. One client is shared, and only per-call copies of it
 * get the request's timeout.
 */
package com.dalroto;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley HttpStack that performs requests with OkHttp (which, unlike HttpURLConnection, sends
 * PATCH).
 */
public class OkHttpStack implements HttpStack {

    /**
     * Copies made with newBuilder share this client's connection pool and dispatcher, so each
     * request can set its own timeouts without opening a new pool.
     */
    private final OkHttpClient client = new OkHttpClient();

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        int timeoutMs = request.getTimeoutMs();
        // The one Volley timeout bounds connect, read and write each on its own, not the call as a
        // whole.
        OkHttpClient callClient = client.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        // Extra headers come after the request's own; addHeader appends rather than replaces, so a
        // name in both maps is sent twice.
        for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        setMethodAndBody(builder, request);

        Response response = callClient.newCall(builder.build()).execute();

        BasicHttpResponse httpResponse = new BasicHttpResponse(
                new BasicStatusLine(protocolVersion(response), response.code(), response.message()));

        ResponseBody body = response.body();
        BasicHttpEntity entity = new BasicHttpEntity();
        // The body is passed on as its open stream, not read here; contentLength is -1 when the
        // response gives no length.
        entity.setContent(body.byteStream());
        entity.setContentLength(body.contentLength());
        entity.setContentEncoding(response.header("Content-Encoding"));
        if (body.contentType() != null) {
            entity.setContentType(body.contentType().toString());
        }
        httpResponse.setEntity(entity);

        Headers headers = response.headers();
        for (int i = 0; i < headers.size(); i++) {
            httpResponse.addHeader(headers.name(i), headers.value(i));
        }
        return httpResponse;
    }

    private static void setMethodAndBody(okhttp3.Request.Builder builder, Request<?> request) throws AuthFailureError {
        switch (request.getMethod()) {
            // The legacy method posts only when getPostBody returns bytes, otherwise it sends a
            // plain GET.
            case Request.Method.DEPRECATED_GET_OR_POST:
                byte[] postBody = request.getPostBody();
                if (postBody != null) {
                    builder.post(RequestBody.create(MediaType.parse(request.getPostBodyContentType()), postBody));
                } else {
                    builder.get();
                }
                break;
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.DELETE:
                builder.delete();
                break;
            case Request.Method.POST:
                builder.post(body(request));
                break;
            case Request.Method.PUT:
                builder.put(body(request));
                break;
            case Request.Method.PATCH:
                builder.patch(body(request));
                break;
            // Any other Volley method code, such as HEAD, is rejected here.
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    /**
     * A request without parameters is sent with an empty body.
     */
    private static RequestBody body(Request<?> request) throws AuthFailureError {
        byte[] body = request.getBody();
        if (body == null) {
            // OkHttp demands a body for POST, PUT and PATCH, so a missing one becomes zero bytes
            // instead of null.
            body = new byte[0];
        }
        return RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
    }

    private static ProtocolVersion protocolVersion(Response response) {
        // Maps OkHttp's protocol onto the Apache status-line version; any other protocol, HTTP/1.1
        // included, is reported as 1.1.
        switch (response.protocol()) {
            case HTTP_1_0:
                return new ProtocolVersion("HTTP", 1, 0);
            case HTTP_2:
                return new ProtocolVersion("HTTP", 2, 0);
            default:
                return new ProtocolVersion("HTTP", 1, 1);
        }
    }
}

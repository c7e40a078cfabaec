/*
 * Sends one authenticated HTTP request to a fixed endpoint and returns the reply body as text. It
 * builds the URL from endpoint plus path, adds each var as a query parameter and signs the request
 * with HTTP Basic auth from the SID and token. The call goes through one OkHttpClient shared by
 * every instance.
 */
package com.mytwilio;

import java.io.IOException;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A minimal Twilio REST client: one authenticated request at a time.
 */
public class TwilioClient {

    private final String accountSid;
    private final String authToken;
    private final String endpoint;

    // One client for all lookups, so connections and threads are shared
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public TwilioClient(String accountSid, String authToken, String endpoint) {
        this.accountSid = accountSid;
        this.authToken = authToken;
        this.endpoint = endpoint;
    }

    /**
     * Sends vars as query parameters to endpoint + path with HTTP Basic auth. Returns the body of a
     * 2xx reply and null for any other status; an I/O failure throws.
     */
    public String request(String path, String method, Map<String, String> vars) throws IOException {
        // The URL is plain concatenation, so the endpoint must not end in a slash when the path
        // starts with one. HttpUrl.get throws IllegalArgumentException when the result is not a
        // valid http or https URL.
        HttpUrl.Builder url = HttpUrl.get(endpoint + path).newBuilder();
        for (Map.Entry<String, String> var : vars.entrySet()) {
            url.addQueryParameter(var.getKey(), var.getValue());
        }

        Request request = new Request.Builder()
                .url(url.build())
                .method(method, null)
                .header("Authorization", Credentials.basic(accountSid, authToken))
                .build();
        // Try-with-resources closes the response on every path, including the early null return.
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            return response.body().string();
        }
    }
}

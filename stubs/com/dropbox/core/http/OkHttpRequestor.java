// Stand-in for the Dropbox Core SDK's com.dropbox.core.http.OkHttpRequestor (OkHttp 2). The stand-in
// client keeps files in a local folder and sends nothing, so this only holds the OkHttp client.
package com.dropbox.core.http;

import com.squareup.okhttp.OkHttpClient;

public class OkHttpRequestor {

    private final OkHttpClient client;

    public OkHttpRequestor(OkHttpClient client) {
        this.client = client;
    }

    public static OkHttpClient defaultOkHttpClient() {
        // OkHttp's defaults here; the SDK's client sets its own timeouts and pinned certificates.
        return new OkHttpClient();
    }
}

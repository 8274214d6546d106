/*
 * Holds one process-wide Dropbox client. initClient must run before getClient, which otherwise
 * throws IllegalStateException. Once a client exists, later initClient calls, even with another
 * token, change nothing.
 */
package com.telmetra.hrv4training.utilities.dropbox;

import com.dropbox.core.DbxRequestConfig;

public class DropboxClientHolder {

    private static com.dropbox.core.v2.DbxClientV2 client;

    public static com.dropbox.core.v2.DbxClientV2 getClient() {
        if (client != null) {
            return client;
        }
        throw new IllegalStateException("Client not initialized.");
    }

    public static void initClient(String accessToken) {
        if (client == null) {
            // Requests go through OkHttp using the library's default OkHttp client.
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("examples-v2-demo").withHttpRequestor(new com.dropbox.core.http.OkHttpRequestor(com.dropbox.core.http.OkHttpRequestor.defaultOkHttpClient())).build();
            client = new com.dropbox.core.v2.DbxClientV2(requestConfig, accessToken);
        }
    }

}

package com.telmetra.hrv4training.utilities.dropbox;

import com.dropbox.core.i;

public class DropboxClientHolder {

    private static com.dropbox.core.e.a_2 client;

    /**
     * initClient must run before this, or an IllegalStateException is thrown.
     */
    public static com.dropbox.core.e.a_2 getClient() {
        if (client != null) {
            return client;
        }
        throw new IllegalStateException("Client not initialized.");
    }

    /**
     * Only the first call builds the client; later tokens are ignored while a client exists.
     */
    public static void initClient(String accessToken) {
        if (client == null) {
            i requestConfig = i.a("examples-v2-demo").a(new com.dropbox.core.a.b_2(com.dropbox.core.a.b_2.a())).a();
            client = new com.dropbox.core.e.a_2(requestConfig, accessToken);
        }
    }

}

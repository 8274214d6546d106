// Stand-in for the Dropbox Core SDK's com.dropbox.core.DbxRequestConfig: the client identifier and
// the HTTP requestor a client is built with (see README, "Stand-ins").
package com.dropbox.core;

import com.dropbox.core.http.OkHttpRequestor;

public class DbxRequestConfig {

    private final String clientIdentifier;
    private final OkHttpRequestor httpRequestor;

    private DbxRequestConfig(String clientIdentifier, OkHttpRequestor httpRequestor) {
        this.clientIdentifier = clientIdentifier;
        this.httpRequestor = httpRequestor;
    }

    public static Builder newBuilder(String clientIdentifier) {
        if (clientIdentifier == null) {
            throw new IllegalArgumentException("'clientIdentifier' should not be null");
        }
        return new Builder(clientIdentifier);
    }

    public static final class Builder {
        private final String clientIdentifier;
        /**
         * Null unless set; the SDK's builder defaults to its StandardHttpRequestor.
         */
        private OkHttpRequestor httpRequestor;

        private Builder(String clientIdentifier) {
            this.clientIdentifier = clientIdentifier;
        }

        /**
         * Accepts only an OkHttpRequestor, where the SDK's builder takes any HttpRequestor.
         */
        public Builder withHttpRequestor(OkHttpRequestor httpRequestor) {
            this.httpRequestor = httpRequestor;
            return this;
        }

        public DbxRequestConfig build() {
            return new DbxRequestConfig(clientIdentifier, httpRequestor);
        }
    }
}

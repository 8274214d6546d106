// Stand-in for the Dropbox Core SDK's com.dropbox.core.DbxDownloader: a download's result and its body.
package com.dropbox.core;

import java.io.InputStream;

public class DbxDownloader<R> {

    private final R result;
    private final InputStream body;

    public DbxDownloader(R result, InputStream body) {
        this.result = result;
        this.body = body;
    }

    public InputStream getInputStream() {
        return body;
    }
}

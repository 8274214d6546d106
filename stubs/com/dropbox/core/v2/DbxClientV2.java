// Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.DbxClientV2. The served SDK pins Dropbox's own
// certificates, so no local server can answer it: this client keeps the account's files in a local
// folder, the system property "dropbox.standin.dir" or else <java.io.tmpdir>/dropbox-standin, where a
// Dropbox path "/a/b.csv" is the file a/b.csv (see README, "Stand-ins").
package com.dropbox.core.v2;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.files.DbxUserFilesRequests;

import java.io.File;

public class DbxClientV2 {

    private final DbxUserFilesRequests files;

    public DbxClientV2(DbxRequestConfig requestConfig, String accessToken) {
        if (accessToken == null) {
            throw new IllegalArgumentException("'accessToken' should not be null");
        }
        File root = new File(System.getProperty("dropbox.standin.dir",
                new File(System.getProperty("java.io.tmpdir"), "dropbox-standin").getPath()));
        this.files = new DbxUserFilesRequests(root, accessToken);
    }

    public DbxUserFilesRequests files() {
        return files;
    }
}

// Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.DbxUserFilesRequests: the file routes,
// on the stand-in account's local folder (see DbxClientV2).
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

import java.io.File;

public class DbxUserFilesRequests {

    private final File root;
    private final String accessToken;

    public DbxUserFilesRequests(File root, String accessToken) {
        this.root = root;
        this.accessToken = accessToken;
    }

    public UploadBuilder uploadBuilder(String path) {
        return new UploadBuilder(this, checkPath(path));
    }

    public GetThumbnailBuilder getThumbnailBuilder(String path) {
        return new GetThumbnailBuilder(this, checkPath(path));
    }

    /** The local file that holds a Dropbox path; fails as the service does for an empty token. */
    File file(String path) throws DbxException {
        // Any non-empty token passes here; the service rejects tokens it did not issue.
        if (accessToken.isEmpty()) {
            throw new DbxException("invalid_access_token");
        }
        return new File(root, path.substring(1));
    }

    private static String checkPath(String path) {
        if (path == null || !path.startsWith("/")) {
            throw new IllegalArgumentException("String 'path' does not match pattern");
        }
        return path;
    }
}

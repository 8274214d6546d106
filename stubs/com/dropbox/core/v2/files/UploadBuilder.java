// Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.UploadBuilder: writes the upload into the
// stand-in account's local folder (see DbxClientV2).
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UploadBuilder {

    private final DbxUserFilesRequests files;
    private final String path;
    private WriteMode mode = WriteMode.ADD;

    UploadBuilder(DbxUserFilesRequests files, String path) {
        this.files = files;
        this.path = path;
    }

    public UploadBuilder withMode(WriteMode mode) {
        this.mode = mode;
        return this;
    }

    public FileMetadata uploadAndFinish(InputStream in) throws DbxException, IOException {
        File file = files.file(path);
        if (mode == WriteMode.ADD && file.exists()) {
            // Without autorename, adding over an existing file is a conflict.
            throw new DbxException("path/conflict/file/");
        }
        // Unlike the SDK, which throws UploadErrorException on a conflict, this stub throws a
        // plain DbxException.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
        return new FileMetadata(path, file.length());
    }
}

// Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.FileMetadata: the path and size of a
// file in the stand-in account.
package com.dropbox.core.v2.files;

public class FileMetadata {

    private final String pathDisplay;
    private final long size;

    public FileMetadata(String pathDisplay, long size) {
        this.pathDisplay = pathDisplay;
        this.size = size;
    }

    public String getPathDisplay() {
        return pathDisplay;
    }

    public long getSize() {
        return size;
    }
}

// Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.ThumbnailSize (the box a thumbnail fits in).
package com.dropbox.core.v2.files;

public enum ThumbnailSize {
    W1024H768(1024, 768);

    final int width;
    final int height;

    ThumbnailSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

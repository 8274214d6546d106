// Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.ThumbnailFormat.
package com.dropbox.core.v2.files;

public enum ThumbnailFormat {
    JPEG
}

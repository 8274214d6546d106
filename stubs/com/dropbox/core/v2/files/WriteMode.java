// Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.WriteMode (what an upload does to an
// existing file).
package com.dropbox.core.v2.files;

public final class WriteMode {

    public static final WriteMode ADD = new WriteMode();
    public static final WriteMode OVERWRITE = new WriteMode();

    private WriteMode() {
    }
}

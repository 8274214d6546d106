// Stand-in for the Dropbox Core SDK's com.dropbox.core.DbxException (the SDK's base failure).
package com.dropbox.core;

public class DbxException extends Exception {

    public DbxException(String message) {
        super(message);
    }
}

// Stand-in for the Backendless SDK's com.backendless.exceptions.BackendlessException (see Backendless.java):
// what the blocking calls throw where the asynchronous ones hand a BackendlessFault to the callback.
package com.backendless.exceptions;

public class BackendlessException extends RuntimeException {
    private final BackendlessFault fault;

    public BackendlessException(String code, String message) {
        super(message);
        this.fault = new BackendlessFault(code, message);
    }

    public BackendlessFault getFault() {
        return fault;
    }

    public String getCode() {
        return fault.getCode();
    }
}

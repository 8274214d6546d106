// Stand-in for the Backendless SDK's com.backendless.exceptions.BackendlessFault (see Backendless.java).
package com.backendless.exceptions;

public class BackendlessFault {
    private final String code;
    private final String message;
    private final String detail;

    public BackendlessFault(String code, String message) {
        this(code, message, null);
    }

    public BackendlessFault(String code, String message, String detail) {
        this.code = code;
        this.message = message;
        this.detail = detail;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }

    @Override
    public String toString() {
        return "BackendlessFault{ code: '" + code + "', message: '" + message + "' }";
    }
}

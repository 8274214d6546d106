// Stand-in for the Backendless SDK's com.backendless.async.callback.AsyncCallback (see Backendless.java).
package com.backendless.async.callback;

import com.backendless.exceptions.BackendlessFault;

public interface AsyncCallback<T> {
    void handleResponse(T response);

    void handleFault(BackendlessFault fault);
}

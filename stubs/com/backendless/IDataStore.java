// Stand-in for the Backendless SDK's IDataStore (see Backendless.java).
package com.backendless;

import com.backendless.async.callback.AsyncCallback;
import com.backendless.persistence.BackendlessDataQuery;

public interface IDataStore<E> {
    void save(E entity, AsyncCallback<E> callback);

    E findById(String objectId);

    void find(BackendlessDataQuery query, AsyncCallback<BackendlessCollection<E>> callback);
}

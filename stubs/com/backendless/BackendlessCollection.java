// Stand-in for the Backendless SDK's BackendlessCollection (see Backendless.java): one page of a
// query's rows, the count of all rows that match, and the way to ask for another page of the same query.
package com.backendless;

import com.backendless.async.callback.AsyncCallback;

import java.util.List;

public class BackendlessCollection<E> {
    private final DataStore<E> store;
    private final String whereClause;
    private final List<E> currentPage;
    private final int totalObjects;

    BackendlessCollection(DataStore<E> store, String whereClause, List<E> currentPage, int totalObjects) {
        this.store = store;
        this.whereClause = whereClause;
        this.currentPage = currentPage;
        this.totalObjects = totalObjects;
    }

    public List<E> getCurrentPage() {
        return currentPage;
    }

    public int getTotalObjects() {
        return totalObjects;
    }

    public void getPage(final int pageSize, final int offset, AsyncCallback<BackendlessCollection<E>> callback) {
        Tables.respond(callback, () -> store.page(whereClause, pageSize, offset));
    }
}

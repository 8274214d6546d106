// Stand-in for the Backendless SDK's com.backendless.persistence.QueryOptions (see Backendless.java).
package com.backendless.persistence;

public class QueryOptions {
    // The service's defaults: pages of 10 rows from the first one.
    private int pageSize = 10;
    private int offset = 0;

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getOffset() {
        return offset;
    }
}

// Stand-in for the Backendless SDK's com.backendless.persistence.BackendlessDataQuery (see Backendless.java).
package com.backendless.persistence;

public class BackendlessDataQuery {
    private String whereClause;
    private QueryOptions queryOptions = new QueryOptions();

    public String getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    public QueryOptions getQueryOptions() {
        return queryOptions;
    }

    public void setQueryOptions(QueryOptions queryOptions) {
        this.queryOptions = queryOptions;
    }
}

// Stand-in for the Backendless SDK (com.backendless.*), whose served jar talks a binary protocol to a
// cloud service that can't be reached here. This in-process replacement keeps the data tables and the
// users in memory for the life of the process (Tables), answers the where-clauses the app builds
// (WhereClause), pages results, upserts rows by objectId, and delivers asynchronous results to the
// callbacks on the main looper, as the SDK does on Android. Only the members the app calls are here.
package com.backendless;

public final class Backendless {
    public static final PersistenceService Data = new PersistenceService();
    public static final PersistenceService Persistence = Data;
    public static final UserService UserService = new UserService();

    private Backendless() {
    }
}

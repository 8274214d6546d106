// Stand-in for the Backendless SDK's PersistenceService (see Backendless.java): a table by name gives
// its rows as maps; the users' table is reached through BackendlessUser.class.
package com.backendless;

import java.util.Map;

public class PersistenceService {
    PersistenceService() {
    }

    public IDataStore<Map> of(String tableName) {
        return new DataStore<Map>(tableName, null);
    }

    public <E> IDataStore<E> of(Class<E> entityClass) {
        // Unlike the SDK, other classes throw.
        if (entityClass != BackendlessUser.class) {
            throw new UnsupportedOperationException("The Backendless stand-in keeps maps and users only: " + entityClass.getName());
        }
        return new DataStore<E>(UserService.USERS_TABLE, entityClass);
    }
}

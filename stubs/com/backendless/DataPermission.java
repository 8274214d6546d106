// Stand-in for the Backendless SDK's DataPermission (see Backendless.java): a grant names a stored row
// (a map as found, with its "___class" and objectId) and a registered user; both must exist.
package com.backendless;

import com.backendless.exceptions.BackendlessException;
import com.backendless.async.callback.AsyncCallback;

import java.util.Map;

public enum DataPermission {
    FIND;

    public <T> void grantForUser(final String userId, final T dataObject, AsyncCallback<T> callback) {
        Tables.respond(callback, () -> {
            Map<?, ?> row = dataObject instanceof Map ? (Map<?, ?>) dataObject : null;
            Object table = row == null ? null : row.get("___class");
            Object objectId = row == null ? null : row.get("objectId");
            if (table == null || objectId == null || Tables.findById(table.toString(), objectId.toString()) == null) {
                throw new BackendlessException("1000", "Permission needs a stored object");
            }
            if (userId == null || Tables.findById(UserService.USERS_TABLE, userId) == null) {
                throw new BackendlessException("3020", "Unable to find user with id " + userId);
            }
            return dataObject;
        });
    }
}

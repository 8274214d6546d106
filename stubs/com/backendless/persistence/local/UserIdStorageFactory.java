// Stand-in for the Backendless SDK's com.backendless.persistence.local.UserIdStorageFactory (see
// Backendless.java): its storage gives the objectId of the user logged in through Backendless.UserService.
package com.backendless.persistence.local;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;

public class UserIdStorageFactory {
    private static final UserIdStorageFactory INSTANCE = new UserIdStorageFactory();

    private final IStorage<String> storage = new IStorage<String>() {
        @Override
        public String get() {
            // Lost with the process, unlike the SDK's, which is saved with stayLoggedIn.
            BackendlessUser user = Backendless.UserService.CurrentUser();
            return user == null ? null : user.getObjectId();
        }
    };

    public static UserIdStorageFactory instance() {
        return INSTANCE;
    }

    public IStorage<String> getStorage() {
        return storage;
    }
}

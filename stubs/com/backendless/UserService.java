// Stand-in for the Backendless SDK's UserService (see Backendless.java): users are rows of the "Users"
// table of the in-memory store (their passwords are kept apart and never given back); one user at a
// time is logged in, and UserIdStorageFactory gives that user's objectId.
package com.backendless;

import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserService {
    static final String USERS_TABLE = "Users";

    private final Map<String, String> passwords = new HashMap<String, String>();
    private volatile BackendlessUser currentUser;

    UserService() {
    }

    public synchronized BackendlessUser register(BackendlessUser user) {
        String email = user.getEmail();
        String password = user.getPassword();
        if (email == null || email.trim().isEmpty()) {
            throw new BackendlessException("3013", "Identity property 'email' is missing or empty");
        }
        if (password == null || password.isEmpty()) {
            throw new BackendlessException("3011", "Property 'password' is required");
        }
        if (findByEmail(email) != null) {
            throw new BackendlessException("3033", "User already exists.");
        }
        Map<String, Object> properties = user.getProperties();
        properties.remove("password");
        properties.remove("objectId");
        Map<String, Object> row = Tables.save(USERS_TABLE, properties);
        passwords.put((String) row.get("objectId"), password);
        return new BackendlessUser(row);
    }

    public void register(final BackendlessUser user, AsyncCallback<BackendlessUser> callback) {
        // The blocking register runs at once on the caller's thread, where the SDK makes its
        // request off the main thread; only the callback goes through the main looper.
        Tables.respond(callback, () -> register(user));
    }

    public synchronized BackendlessUser login(String login, String password) {
        Map<String, Object> row = login == null ? null : findByEmail(login);
        if (row == null || password == null || !password.equals(passwords.get(row.get("objectId")))) {
            throw new BackendlessException("3003", "Invalid login or password.");
        }
        currentUser = new BackendlessUser(row);
        return currentUser;
    }

    public void login(String login, String password, AsyncCallback<BackendlessUser> callback) {
        login(login, password, callback, false);
    }

    // The user stays logged in for the life of the process either way.
    public void login(final String login, final String password, AsyncCallback<BackendlessUser> callback, boolean stayLoggedIn) {
        // Nothing is written to device storage, so unlike the SDK with stayLoggedIn true, the
        // login is lost when the process ends.
        Tables.respond(callback, () -> login(login, password));
    }

    public synchronized void logout() {
        currentUser = null;
    }

    public void logout(AsyncCallback<Void> callback) {
        Tables.respond(callback, () -> {
            logout();
            return null;
        });
    }

    public BackendlessUser CurrentUser() {
        return currentUser;
    }

    public BackendlessUser findById(String objectId) {
        Map<String, Object> row = Tables.findById(USERS_TABLE, objectId);
        if (row == null) {
            throw new BackendlessException("3020", "Unable to find user with id " + objectId);
        }
        return new BackendlessUser(row);
    }

    public synchronized BackendlessUser update(BackendlessUser user) {
        String objectId = user.getObjectId();
        if (objectId == null || Tables.findById(USERS_TABLE, objectId) == null) {
            throw new BackendlessException("3018", "Unable to update user: unknown user " + objectId);
        }
        Map<String, Object> properties = user.getProperties();
        if (properties.containsKey("email")) {
            String email = user.getEmail();
            Map<String, Object> other = email == null ? null : findByEmail(email);
            if (email == null || email.trim().isEmpty()) {
                throw new BackendlessException("3013", "Identity property 'email' is missing or empty");
            }
            if (other != null && !objectId.equals(other.get("objectId"))) {
                throw new BackendlessException("3033", "User already exists.");
            }
        }
        Object password = properties.remove("password");
        if (password != null) {
            passwords.put(objectId, password.toString());
        }
        BackendlessUser updated = new BackendlessUser(Tables.save(USERS_TABLE, properties));
        if (currentUser != null && objectId.equals(currentUser.getObjectId())) {
            currentUser = updated;
        }
        return updated;
    }

    public void update(final BackendlessUser user, AsyncCallback<BackendlessUser> callback) {
        Tables.respond(callback, () -> update(user));
    }

    private Map<String, Object> findByEmail(String email) {
        List<Map<String, Object>> found = Tables.find(USERS_TABLE, row -> email.equalsIgnoreCase(String.valueOf(row.get("email"))));
        return found.isEmpty() ? null : found.get(0);
    }
}

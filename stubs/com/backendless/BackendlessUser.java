// Stand-in for the Backendless SDK's BackendlessUser (see Backendless.java): a user's properties
// (email, password, objectId and the app's own ones) by name.
package com.backendless;

import java.util.HashMap;
import java.util.Map;

public class BackendlessUser {
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public BackendlessUser() {
    }

    BackendlessUser(Map<String, Object> row) {
        properties.putAll(row);
    }

    public String getObjectId() {
        return (String) properties.get("objectId");
    }

    public String getEmail() {
        return (String) properties.get("email");
    }

    public void setEmail(String email) {
        properties.put("email", email);
    }

    public String getPassword() {
        return (String) properties.get("password");
    }

    public void setPassword(String password) {
        properties.put("password", password);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Map<String, Object> getProperties() {
        return new HashMap<String, Object>(properties);
    }

    @Override
    public String toString() {
        return "BackendlessUser" + properties;
    }
}

// Part of the Backendless stand-in (see Backendless.java): the rows of every table, kept in process
// memory, and the delivery of asynchronous results to the callbacks on the main looper.
package com.backendless;

import android.os.Handler;
import android.os.Looper;

import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessException;
import com.backendless.exceptions.BackendlessFault;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

final class Tables {
    // Columns the service fills in itself; a saved map cannot overwrite them.
    private static final List<String> SYSTEM_COLUMNS = Arrays.asList("objectId", "created", "updated", "ownerId", "___class");

    private static final Map<String, List<Map<String, Object>>> TABLES = new HashMap<String, List<Map<String, Object>>>();

    private Tables() {
    }

    /** Inserts a row, or updates the row with the map's objectId; gives back a copy of the stored row. */
    static synchronized Map<String, Object> save(String table, Map<?, ?> values) {
        List<Map<String, Object>> rows = rows(table);
        Object objectId = values.get("objectId");
        Map<String, Object> row = objectId == null ? null : row(rows, objectId.toString());
        Date now = new Date();
        if (row == null) {
            row = new HashMap<String, Object>();
            row.put("objectId", objectId != null ? objectId.toString() : UUID.randomUUID().toString().toUpperCase());
            row.put("created", now);
            BackendlessUser owner = Backendless.UserService.CurrentUser();
            if (owner != null) {
                row.put("ownerId", owner.getObjectId());
            }
            rows.add(row);
        } else {
            row.put("updated", now);
        }
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String column = String.valueOf(entry.getKey());
            if (!SYSTEM_COLUMNS.contains(column)) {
                row.put(column, copyValue(entry.getValue()));
            }
        }
        return copy(table, row);
    }

    static synchronized Map<String, Object> findById(String table, String objectId) {
        Map<String, Object> row = objectId == null ? null : row(rows(table), objectId);
        return row == null ? null : copy(table, row);
    }

    /** Copies of the rows that meet the condition, in the order they were created. */
    static synchronized List<Map<String, Object>> find(String table, Predicate<Map<String, Object>> condition) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : rows(table)) {
            if (condition.test(row)) {
                found.add(copy(table, row));
            }
        }
        return found;
    }

    /** Runs the call now and hands its result, or its fault, to the callback on the main looper. */
    static <T> void respond(final AsyncCallback<T> callback, Supplier<T> call) {
        T result = null;
        BackendlessFault fault = null;
        try {
            // Runs on the caller's thread, unlike the SDK, which makes the call on a background
            // thread; only the callback is posted.
            result = call.get();
        } catch (BackendlessException e) {
            fault = e.getFault();
        }
        if (callback == null) {
            return;
        }
        final T response = result;
        final BackendlessFault error = fault;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.handleResponse(response);
                } else {
                    callback.handleFault(error);
                }
            }
        });
    }

    private static List<Map<String, Object>> rows(String table) {
        List<Map<String, Object>> rows = TABLES.get(table);
        if (rows == null) {
            rows = new ArrayList<Map<String, Object>>();
            TABLES.put(table, rows);
        }
        return rows;
    }

    private static Map<String, Object> row(List<Map<String, Object>> rows, String objectId) {
        for (Map<String, Object> row : rows) {
            if (objectId.equals(row.get("objectId"))) {
                return row;
            }
        }
        return null;
    }

    // Callers change the maps they get back (and the Dates in them) before saving: give them copies.
    private static HashMap<String, Object> copy(String table, Map<String, Object> row) {
        HashMap<String, Object> copy = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            copy.put(entry.getKey(), copyValue(entry.getValue()));
        }
        copy.put("___class", table);
        return copy;
    }

    private static Object copyValue(Object value) {
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }
}

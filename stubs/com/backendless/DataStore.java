// Part of the Backendless stand-in (see Backendless.java): one table of the in-memory store, giving its
// rows as maps, or as BackendlessUser objects for the users' table.
package com.backendless;

import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessException;
import com.backendless.persistence.BackendlessDataQuery;
import com.backendless.persistence.QueryOptions;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

class DataStore<E> implements IDataStore<E> {
    // The service answers at most 100 rows a page.
    private static final int MAX_PAGE_SIZE = 100;

    private final String table;
    private final Class<E> entityClass;

    DataStore(String table, Class<E> entityClass) {
        this.table = table;
        this.entityClass = entityClass;
    }

    @Override
    public void save(final E entity, AsyncCallback<E> callback) {
        Tables.respond(callback, () -> toEntity(Tables.save(table, toRow(entity))));
    }

    @Override
    public E findById(String objectId) {
        Map<String, Object> row = Tables.findById(table, objectId);
        if (row == null) {
            throw new BackendlessException("1000", "Entity with ID " + objectId + " not found");
        }
        return toEntity(row);
    }

    @Override
    public void find(BackendlessDataQuery query, AsyncCallback<BackendlessCollection<E>> callback) {
        final String where = query.getWhereClause();
        // Only page size and offset are read here; the SDK's QueryOptions also carries a sort
        // order, which this stub lacks, so pages follow the order in which rows were created.
        final QueryOptions options = query.getQueryOptions() != null ? query.getQueryOptions() : new QueryOptions();
        Tables.respond(callback, () -> page(where, options.getPageSize(), options.getOffset()));
    }

    BackendlessCollection<E> page(String where, int pageSize, int offset) {
        if (pageSize < 1 || offset < 0) {
            throw new BackendlessException("1004", "Page size must be positive and offset not negative");
        }
        Predicate<Map<String, Object>> condition = WhereClause.parse(where);
        List<Map<String, Object>> found = Tables.find(table, condition);
        int from = Math.min(offset, found.size());
        int to = Math.min(from + Math.min(pageSize, MAX_PAGE_SIZE), found.size());
        java.util.ArrayList<E> page = new java.util.ArrayList<E>();
        for (Map<String, Object> row : found.subList(from, to)) {
            page.add(toEntity(row));
        }
        return new BackendlessCollection<E>(this, where, page, found.size());
    }

    @SuppressWarnings("unchecked")
    private E toEntity(Map<String, Object> row) {
        if (entityClass == BackendlessUser.class) {
            return (E) new BackendlessUser(row);
        }
        return (E) row;
    }

    @SuppressWarnings("unchecked")
    private Map<?, ?> toRow(E entity) {
        if (entity instanceof BackendlessUser) {
            return ((BackendlessUser) entity).getProperties();
        }
        return (Map<?, ?>) entity;
    }
}

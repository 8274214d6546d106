// Stand-in for the Backendless SDK's com.backendless.persistence.local.IStorage (see Backendless.java).
package com.backendless.persistence.local;

public interface IStorage<T> {
    T get();
}

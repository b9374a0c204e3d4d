/*
 * Keys are strings and values any object; storage and lifetime are up to the implementation.
 */
package com.tortemex.selfdriving.model;

/**
 * A store of request replies by key.
 */
public interface Cache {

    Object get(String key);

    void put(String key, Object value);

    void remove(String key);
}

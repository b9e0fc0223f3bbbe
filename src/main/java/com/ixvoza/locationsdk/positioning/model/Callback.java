/*
 * One-method receiver for asynchronous results.
 */
package com.ixvoza.locationsdk.positioning.model;

public interface Callback<T> {
    public void callback(T result);
}

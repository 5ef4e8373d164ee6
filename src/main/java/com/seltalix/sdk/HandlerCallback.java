/*
 * Single-method callback receiving one result, e.g. post's JSON answer or null.
 */
package com.seltalix.sdk;

public interface HandlerCallback<T> {
    void run(T t);
}

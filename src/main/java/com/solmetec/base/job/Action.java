/*
 * Single-method callback that receives one value and returns nothing.
 */
package com.solmetec.base.job;

public interface Action<T> {
    void call(T t);
}

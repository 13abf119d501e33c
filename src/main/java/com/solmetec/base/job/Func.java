/*
 * Single-method function from a T to an R, used for retry and fallback logic.
 */
package com.solmetec.base.job;

public interface Func<T, R> {
    R call(T t);
}

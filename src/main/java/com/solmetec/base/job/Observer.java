/*
 * Receiver of a job's result values or of its error.
 */
package com.solmetec.base.job;

public interface Observer<T> {

    void onError(Throwable e);

    void onNext(T value);
}

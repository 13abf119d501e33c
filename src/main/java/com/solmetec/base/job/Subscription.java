/*
 * Handle for checking and requesting cancellation of a job's deliveries.
 */
package com.solmetec.base.job;

public interface Subscription {
    boolean isUnSubscribed();

    void unsubscribe();
}

/*
 * Observer that is also its own Subscription, tracking cancellation in a flag that unsubscribe
 * sets and nothing clears.
 */
package com.solmetec.base.job;

public abstract class Subscriber<T> implements Observer<T>, Subscription {

    private boolean unSubscribed = false;


    @Override
    public boolean isUnSubscribed() {
        return unSubscribed;
    }

    @Override
    public void unsubscribe() {
        unSubscribed = true;
    }
}

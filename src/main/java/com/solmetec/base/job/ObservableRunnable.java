/*
 * Abstract Runnable base that keeps an Observer passed to its constructor.
 */
package com.solmetec.base.job;

public abstract class ObservableRunnable<T> implements Runnable {
    private Observer<T> observer;

    public ObservableRunnable(Observer<T> observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
    }
}

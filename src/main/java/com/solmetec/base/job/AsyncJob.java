/*
 * Runs a job body on one chosen thread and delivers its results and errors to callbacks on
 * another. Callers chain the configuring methods, then call subscribe, which schedules onSubscribe
 * with the stored delay on the subscribe thread and hands it the single inner subscriber. That
 * subscriber's onNext and onError either post the delivery to the main looper or run it on the
 * calling thread, checking the unsubscribed flag before and after posting. Errors may be retried
 * through retryWhen or turned into a value through onErrorReturn.
 */
package com.solmetec.base.job;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AsyncJob<T> {

    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One pool of 15 threads shared by every job, used for all work not bound to the main thread.
     */
    private static ScheduledExecutorService executorService = Executors.newScheduledThreadPool(15);

    private long delay;

    Action<Throwable> errorAction;
    Func<Throwable, T> errorReturn;
    Observer<T> observer;
    Action<T> resultAction;
    Func<Throwable, Boolean> retryWhen;
    private OnSubscribe<T> onSubscribe;

    /**
     * Both threads default to io, so without observeOn or defaultSchedules the callbacks run on
     * the worker thread that reported the result.
     */
    private JobSchedules subscribeThread = JobSchedules.io();
    JobSchedules observeThread = JobSchedules.io();

    Subscriber<T> subscriber = new Subscriber<T>() {
        @Override
        public void onError(Throwable e) {

            // A retry re-runs onSubscribe after a fixed 300 ms with the same subscriber, ignoring
            // the delay set by delay().
            if (retryWhen != null && retryWhen.call(e)) {
                Log.d("AsyncJob", "retry when " + e.getMessage());

                subscribe(300);
                return;
            }

            Runnable runnable = () -> {
                try {
                    // Checked again inside the runnable because unsubscribe may happen while the
                    // delivery waits in the main queue.
                    if (isUnSubscribed())
                        return;

                    if (observer != null)
                        observer.onError(e);
                    if (errorAction != null)
                        errorAction.call(e);
                    if (errorReturn != null) {
                        // The fallback value goes through onNext after observer.onError and
                        // errorAction have run, so an observer receives both calls.
                        subscriber.onNext(errorReturn.call(e));
                    }

                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            };

            if (isUnSubscribed())
                return;

            // A non-main observe thread runs the callbacks inline on whichever thread called
            // onError, without switching to the pool.
            if (observeThread.getThread() == JobSchedules.THREAD_MAIN)
                mainHandler.post(runnable);
            else
                runnable.run();
        }

        @Override
        public void onNext(T value) {
            Runnable runnable = () -> {
                if (isUnSubscribed())
                    return;

                if (observer != null)
                    observer.onNext(value);
                if (resultAction != null)
                    resultAction.call(value);
            };

            if (isUnSubscribed())
                return;

            if (observeThread.getThread() == JobSchedules.THREAD_MAIN)
                mainHandler.post(runnable);
            else
                runnable.run();
        }
    };

    protected AsyncJob(OnSubscribe<T> onSubscribe) {
        this.onSubscribe = onSubscribe;
    }

    public static <T> AsyncJob<T> create(OnSubscribe<T> onSubscribe) {
        return new AsyncJob<>(onSubscribe);
    }

    private void executeRunnable(Runnable runnable, long delay, JobSchedules schedules) {

        if (schedules.getThread() == JobSchedules.THREAD_MAIN) {
            if (delay > 0)
                mainHandler.postDelayed(runnable, delay);
            else
                mainHandler.post(runnable);
        } else {
            // Delays are in milliseconds, since delay() converts its argument with toMillis.
            if (delay > 0)
                executorService.schedule(runnable, delay, TimeUnit.MILLISECONDS);
            else
                executorService.execute(runnable);
        }

    }

    private void subscribe(long delay) {
        executeRunnable(() -> {
            try {
                // Exceptions thrown by onSubscribe go to onError, like a reported error.
                onSubscribe.call(subscriber);
            } catch (Exception e) {
                e.printStackTrace();
                // Routing through onError means a thrown exception can also trigger retryWhen or
                // onErrorReturn.
                subscriber.onError(e);
            }

        }, delay, subscribeThread);
    }

    public AsyncJob<T> defaultSchedules() {
        this.subscribeThread = JobSchedules.io();
        this.observeThread = JobSchedules.mainThread();
        return this;
    }

    public AsyncJob<T> delay(int time, TimeUnit unit) {
        // Only the first run uses this delay; retries use their own fixed wait.
        this.delay = unit.toMillis(time);
        return this;
    }

    public AsyncJob<T> doOnError(Action<Throwable> action) {
        this.errorAction = action;
        return this;
    }

    public AsyncJob<T> doOnNext(Action<T> action) {
        this.resultAction = action;
        return this;
    }

    public AsyncJob<T> observeOn(JobSchedules jobSchedules) {
        observeThread = jobSchedules;
        return this;
    }

    public AsyncJob<T> onErrorReturn(Func<Throwable, T> func) {
        this.errorReturn = func;
        return this;
    }

    public AsyncJob<T> retryWhen(Func<Throwable, Boolean> retryWhen) {
        this.retryWhen = retryWhen;
        return this;
    }

    public Subscription subscribe() {
        if (onSubscribe == null)
            throw new NullPointerException("cant start a null job.");

        subscribe(delay);
        // The returned Subscription is the shared subscriber; unsubscribe only sets its flag, so
        // the running body goes on but later deliveries are skipped.
        return subscriber;
    }

    public Subscription subscribe(Observer<T> observer) {
        this.observer = observer;
        return subscribe();
    }

    public AsyncJob<T> subscribeOn(JobSchedules jobSchedules) {
        subscribeThread = jobSchedules;
        return this;
    }

    /**
     * The job body, which reports through the subscriber's onNext and onError.
     */
    public interface OnSubscribe<T> extends Action<Subscriber<? super T>> {
    }
}

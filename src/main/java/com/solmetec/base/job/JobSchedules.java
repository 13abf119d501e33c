/*
 * Names which thread AsyncJob uses, the main looper or the background pool, as an int code.
 */
package com.solmetec.base.job;

public class JobSchedules {

    public static int THREAD_IO = 1;
    public static int THREAD_MAIN = 0;

    private int thread;

    private JobSchedules(int thread) {
        this.thread = thread;
    }

    /**
     * Each call makes a new instance, so compare getThread values, not references.
     */
    public static JobSchedules io() {
        return new JobSchedules(THREAD_IO);
    }

    public static JobSchedules mainThread() {
        return new JobSchedules(THREAD_MAIN);
    }

    public int getThread() {
        return thread;
    }

    @Override
    public String toString() {
        return "JobSchedules in " + (thread == THREAD_IO ? "io" : "main");
    }
}

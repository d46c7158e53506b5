package com.briretix.mobile.tasks;

/**
 * Interface to access background task data
 */
public interface AsyncTaskResponse<T> {

    /**
     * Hands a finished task's result back to the code that started it.
     */
    void processFinish(T result);
}

package com.branerex.student.util;

/**
 * Logs an uncaught exception, then hands it to the handler that was the default before this one
 * was made, so the app still stops.
 */
public class AppUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * The earlier handler is captured at construction, so this object must be made before it is
     * installed as the default.
     */
    private final Thread.UncaughtExceptionHandler moPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread aoThread, Throwable aoThrowable) {
        Log.logException("UncaughtException", aoThrowable);
        // With no earlier handler, the exception is only logged.
        if (moPreviousHandler != null) {
            moPreviousHandler.uncaughtException(aoThread, aoThrowable);
        }
    }
}

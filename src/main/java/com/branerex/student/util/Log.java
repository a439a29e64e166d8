package com.branerex.student.util;

/**
 * The app's logger, on top of android.util.Log.
 */
public class Log {

    public static void i(String asTag, String asMessage) {
        android.util.Log.i(asTag, asMessage);
    }

    public static void logException(String asTag, Throwable aoThrowable) {
        // The message is the throwable's toString(), or "null" for a null throwable.
        android.util.Log.e(asTag, String.valueOf(aoThrowable), aoThrowable);
    }
}

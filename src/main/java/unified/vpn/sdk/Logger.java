/*
 * Wraps android.util.Log with a tag fixed when the logger is created; verbose maps to Log.v and
 * both error methods to Log.e with the stack trace.
 */
package unified.vpn.sdk;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Writes the SDK's messages to the Android log under one tag.
 */
public class Logger {

    @NonNull
    private final String tag;

    private Logger(@NonNull String tag) {
        this.tag = tag;
    }

    @NonNull
    public static Logger create(@NonNull String tag) {
        return new Logger(tag);
    }

    public void verbose(@NonNull String message) {
        Log.v(tag, message);
    }

    /**
     * The throwable's own message serves as the log text.
     */
    public void error(@NonNull Throwable e) {
        Log.e(tag, e.getMessage(), e);
    }

    public void error(@NonNull Throwable e, @NonNull String message) {
        Log.e(tag, message, e);
    }
}

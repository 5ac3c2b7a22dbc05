package puzzles.engine.utils;

import android.util.Log;

/**
 * Logs an error under the given tag.
 */
public class ExceptionHandler {
    public ExceptionHandler(Throwable e, String tag) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}

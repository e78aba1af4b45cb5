/*
 * Thin wrappers over android.util.Log that tag each line with the source class's simple name.
 */
package ir.obvilin.tapesh;

import android.util.Log;

public class Logger {

    public static void d(String message, Class<?> source) {
        Log.d(source.getSimpleName(), message);
    }

    public static void e(String message, Class<?> source) {
        Log.e(source.getSimpleName(), message);
    }
}

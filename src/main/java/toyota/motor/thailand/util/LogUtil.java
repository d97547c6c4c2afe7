package toyota.motor.thailand.util;

import android.util.Log;

import toyota.motor.thailand.BuildConfig;

public class LogUtil {
    /**
     * Every app log line uses this one tag, so filtering on it shows all of them.
     */
    private final static String TAG = "toyota.motor.thailand";

    /** Debug log, written only in debug builds. */
    public static void ld(String message) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, message);
        }
    }
}

/*
 * Gates all SDK logging behind one switch. The singleton is created when the class loads and drops
 * every message until setEnabled(true) is called; after that, each method passes the message to
 * android.util.Log at its level.
 */
package app.core.log;

import android.util.Log;

/**
 * 日志打印
 */

public class SdkLogger {


    private static SdkLogger INSTANCE = new SdkLogger();

    /**
     * Starts false and changes only through setEnabled, so nothing reaches Logcat until a caller
     * turns it on.
     */
    private boolean enabled = false;

    private SdkLogger() {
    }

    public static SdkLogger getInstance() {
        return INSTANCE;
    }

    public void logInfo(String tag, String content) {
        if (!isEnabled()) return;
        Log.i(tag, content);
    }


    public void logError(String tag, String content) {
        if (!isEnabled()) return;
        Log.e(tag, content);
    }

    public void logVerbose(String tag, String content){
        if (!isEnabled()) return;
        Log.v(tag, content);
    }

    public void logDebug(String tag, String content) {
        if (!isEnabled()) return;
        Log.d(tag, content);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void logDebug(String tag, String message, Throwable t) {
        if (!isEnabled()) return;
        Log.d(tag, message, t);
    }

    public void setEnabled(boolean enable){
        this.enabled=enable;
    }
}

package app.core.log;

import android.util.Log;

/**
 * 日志打印
 */

public class Logger2 {


    /**
     * Eagerly created, so getInstance never returns null and needs no locking.
     */
    private static Logger2 INSTANCE = new Logger2();

    /**
     * Off by default, so every log call below is a no-op until setEnabled(true) is called.
     */
    private boolean enabled = false;

    private Logger2() {
    }

    public static Logger2 getInstance() {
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

/*
 * Keeps one Handler bound to the main Looper, created when the class loads, so any thread can post
 * work to the UI thread.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

/**
 * 管理MainThread相关的
 */
public class MainThread {


    private static final Handler mainHandler=new Handler(Looper.getMainLooper());

    /**
     * 获取主线程的Handler
     * @return Handler
     */
    public static Handler getMainHandler() {
        return mainHandler;
    }
}

package cn.net.solvono.sharetracesdk.bridge;

import app.core.log.SdkLogger;

/**
 * Hands each callback to the game engine through the receiver that the engine sets at start;
 * without one a callback is dropped.
 */
public class SDKCallbackManager {
    private static final String TAG = "ShareTraceCallback";
    private static final SDKCallbackManager INSTANCE = new SDKCallbackManager();

    /**
     * The game engine's side of the bridge.
     */
    public interface GameReceiver {
        void onCallback(String method, String param);
    }

    /**
     * Volatile, so a receiver set on one thread is seen by callbacks raised on others.
     */
    private volatile GameReceiver receiver;

    private SDKCallbackManager() {
    }

    public static SDKCallbackManager getInstance() {
        return INSTANCE;
    }

    public void setReceiver(GameReceiver receiver) {
        this.receiver = receiver;
    }

    public void callbackToGame(String method, String param) {
        // Logged even when there is no receiver, so dropped callbacks still show when the logger
        // is enabled.
        SdkLogger.getInstance().logDebug(TAG, method + "::" + param);
        // Read once, so a concurrent setReceiver(null) can't clear it between the null check and
        // the call.
        GameReceiver current = receiver;
        if (current != null) {
            current.onCallback(method, param);
        }
    }
}

/*
 * Schedules a relogin on the main looper 3 seconds after a disconnect, and cancels it on connect.
 * Every disconnect restarts the wait instead of stacking a second relogin, because the same
 * Runnable is removed before it is posted again.
 */
package core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import login.LoginSessionManager;

/**
 * Logs in again a short while after the link to the IM server dropped, until it is back.
 */
public class ConnectionMonitor {
    public static final long RELOGIN_DELAY_MS = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so removeCallbacks can find the pending post.
     */
    private final Runnable relogin = () -> LoginSessionManager.getInstance().reconnect();

    public void onConnected(Context context) {
        handler.removeCallbacks(relogin);
    }

    public void onDisconnected() {
        handler.removeCallbacks(relogin);
        handler.postDelayed(relogin, RELOGIN_DELAY_MS);
    }
}

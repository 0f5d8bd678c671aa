/*
 * Compares uid with the session's current chatting uid, which ChattingActivity sets in onResume
 * and clears in onPause. A null uid always alerts.
 */
package chatutil;

import android.content.Context;

import com.selsatec.chat.MyApplication;

/**
 * Whether a message from uid should alert the user.
 */
public class ChatVisibilityChecker {
    /** False while the chat with uid is on screen. */
    public static boolean shouldAlert(Context context, String uid) {
        return uid == null || !uid.equals(MyApplication.getInstance(context).getSessionManager().getCurrentChattingUid());
    }
}

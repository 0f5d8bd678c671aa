/*
 * Builds an explicit Intent for ChattingActivity with the uid under EXTRA_UID, which that activity
 * reads in onCreate to choose the chat.
 */
package chatutil;

import android.content.Context;
import android.content.Intent;

import com.selsatec.chat.logic.chat_friend.ChattingActivity;

/**
 * Intents that open the chat screen.
 */
public class ChatIntentFactory {
    public static Intent createChatIntent(Context context, String uid, boolean fromUser, long time) {
        return new Intent(context, ChattingActivity.class).putExtra(ChattingActivity.EXTRA_UID, uid);
    }
}

/*
 * Stores a Message in the group message store when chatType is 2, and in the friend/guest store
 * otherwise. It returns the same instance it was given.
 */
package app.chat.send;

import android.content.Context;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;

public abstract class MessageRouter {

    public static Message saveMessage(Context context, int chatType, String chatTargetUid, Message message) {
        if (chatType == 2) {// 群组的IM聊天消息
            // Group messages get their own protocol fingerprint copied into the parent fingerprint
            // before storing.
            message.setFingerPrintOfParent(message.getFingerPrintOfProtocal());
            MyApplication.getInstance().getSessionManager().getGroupMessagesProvider().putMessage(context, chatTargetUid, message);
        } else {// 好友或临时聊天消息
            MyApplication.getInstance().getSessionManager().getMessagesProvider().putMessage(context, chatTargetUid, message);
        }
        return message;
    }
}

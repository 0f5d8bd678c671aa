/*
 * Stores and announces one received chat message, or applies a revoke when its type is 91. A
 * normal message is turned into a Message, stored under the sender's uid, and reflected in the
 * chat alarm list. Vibration and a system notification happen only when the flags and
 * ChatVisibilityChecker allow them. handleSystemMessage wraps a system text into a friend body and
 * feeds its type and content through the same path.
 */
package app.chat.send;

import android.content.Context;
import android.util.Log;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.evaserver.chat.im.dto.MsgBody4Friend;
import com.evaserver.chat.im.dto.MsgBodyRoot;
import com.evaserver.chat.im.dto.QuoteMeta;

import login.LoginSessionManager;

import core.ChatSessionManager;

import revoke.MessageRevokeHandler;

import chatutil.NotificationPoster;
import chatutil.VibrationNotifier;
import chatutil.ChatVisibilityChecker;

/**
 * Handles both incoming chat messages and friend system messages.
 * Persists messages to the local database, updates the chat alarm list,
 * triggers vibration and posts a notification when the chat with the
 * sender is not the current one.
 */
public abstract class IncomingMessageHandler extends MessageRouter {

    private final static String TAG = "IncomingMessageHandler";

    public static void handleIncomingMessage(Context context, int chatTarget, String fingerPrint, String from_uid, String showName, int msgType, String txt_msg, long land_time, boolean vibrate, boolean notifyUser, QuoteMeta quoteMeta) {

        Message chatMessage = null;
        String preview = null;

        ChatSessionManager manager = MyApplication.getInstance().getSessionManager();
        // The alarm type is 8 for chat target 1 and 4 otherwise, the same pairing
        // ChatMessageSender writes for guest and friend outgoing messages.
        int alarmType = chatTarget == 1 ? 8 : 4;

        // For a revoke, txt_msg is handed to MessageRevokeHandler along with the fingerprint, and
        // no Message is stored.
        if (msgType == 91) {
            Log.i(TAG, "【这是消息撤回指令，马上处理撤回逻辑】 ==> msgType=" + msgType + "，fingerPrint = " + fingerPrint + "，messageContent=" + txt_msg);

            // 撤回对方用户已经发出去的单聊消息
            MessageRevokeHandler.handleRevoke(chatTarget, fingerPrint, from_uid, txt_msg);

            // 生成消息预览
            preview = MessageExt.parseMessageContentPreview(context, txt_msg, msgType);

            // 更新最外层消息提示（不含未读数量统计）
            manager.getAlarmsProvider().addChatAlarm(context, from_uid, showName, preview, land_time, 0, alarmType);
        } else {
            chatMessage = MessageExt.prepareChatMessageData_incoming(
                    from_uid, showName, txt_msg, context, land_time, msgType);
            // The fingerprint and quote are set before putMessage so the stored record includes
            // them. handleSystemMessage passes null for both.
            chatMessage.setFingerPrintOfProtocal(fingerPrint);
            chatMessage.setQuoteMeta(quoteMeta);
            manager.getMessagesProvider().putMessage(context, from_uid, chatMessage);

            // 消息收到后的震动及响铃
            if (vibrate && ChatVisibilityChecker.shouldAlert(context, from_uid)) {
                VibrationNotifier.vibrate(context);
            }

            // 生成消息预览或摘要（以便在消息列表中显示）
            preview = MessageExt.parseMessageContentPreview(context, txt_msg, msgType);

            // 正与发送人聊天时不计未读，否则视情况发出系统通知
            int unreadCount = 0;

            // For example, with chat "A" open, a message from "A" gives unread 0 and no
            // notification. A message from "B" gives unread 1, plus a notification if notifyUser
            // and shouldAlert both hold. A null current chat counts as not chatting with anyone.
            if (manager.getCurrentChattingUid() == null || !manager.getCurrentChattingUid().equals(from_uid)) {
                if (notifyUser && ChatVisibilityChecker.shouldAlert(context, from_uid)) {
                    NotificationPoster.post(context, from_uid, showName, preview);
                }
                unreadCount = 1;
            }

            // 更新最外层消息提示
            manager.getAlarmsProvider().addChatAlarm(context, from_uid, showName, preview, land_time, unreadCount, alarmType);
        }
    }

    public static void handleSystemMessage(Context context, int chatTarget, String from_uid, String showName, String message, long land_time, boolean vibrate, boolean notifyUser) {
        // The body is built with the logged-in user id as receiver only to obtain its type and
        // content. chatTarget, the flags and land_time pass through unchanged.
        MsgBodyRoot messageBodyRoot = MsgBody4Friend.constructFriendSystemMsgBody(from_uid, LoginSessionManager.getInstance().getLoginInfo().getLoginUserId(), message);
        handleIncomingMessage(context, chatTarget, null, from_uid, showName, messageBodyRoot.getTy(), messageBodyRoot.getM(), land_time, vibrate, notifyUser, null);
    }
}

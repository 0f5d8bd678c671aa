/*
 * Turns incoming IM packets into app effects, with one static method for each typeu. Friend, guest
 * and group chat bodies are parsed from JSON with Gson. Friend and guest messages go to
 * IncomingMessageHandler together with a display name. Group messages become a Message that is
 * stored under the group id and, except for the world chat, given a chat list entry. Call and
 * channel packets go unparsed to an Observer, and notice packets are posted as system
 * notifications with the raw payload as text. No state is kept between calls, and each method
 * reads the session manager again.
 */
package chat.connect;

import android.content.Context;

import com.evaserver.chat.http.logic.dto.GroupEntity;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.chat.im.dto.MsgBody4Friend;
import com.evaserver.chat.im.dto.MsgBody4Group;
import com.evaserver.chat.im.dto.MsgBody4Guest;
import com.google.gson.Gson;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.cache.ChatCacheWriter;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;

import java.util.Observer;

import app.chat.send.IncomingMessageHandler;
import chatutil.NotificationPoster;
import core.ChatSessionManager;

/**
 * Handles the packets that ImChannelListener routes by typeu.
 */
public class ReceivedDataHandler {

    /** A friend's chat message. */
    public static void handleTypeu3(Context context, String fromUid, String fingerPrint, String dataContent, Observer realTimeVoiceOfferObserver, Observer avChannelObserver) {
        // dataContent must be a JSON object with the MsgBody4Friend fields, because the calls
        // below read them through body.
        MsgBody4Friend body = new Gson().fromJson(dataContent, MsgBody4Friend.class);
        // This is null when fromUid is not in the friend list, and then the uid itself is shown as
        // the name.
        UserEntity friend = MyApplication.getInstance(context).getSessionManager().getFriendsProvider().getFriendInfo(fromUid);
        // The time stamped is when this device handled the packet, not when it was sent. Friend
        // messages pass 0 here, while guest messages pass 1.
        IncomingMessageHandler.handleIncomingMessage(context, 0, fingerPrint, fromUid, friend != null ? friend.getNickNameWithRemark() : fromUid,
                body.getTy(), body.getM(), System.currentTimeMillis(), true, true, body.getQuoteMeta());
    }

    /** A guest's (temporary chat) message. */
    public static void handleTypeu43(Context context, String fingerPrint, String dataContent) {
        MsgBody4Guest body = new Gson().fromJson(dataContent, MsgBody4Guest.class);
        // Sender uid and name come from the body itself, because a guest is not looked up in the
        // friend list.
        IncomingMessageHandler.handleIncomingMessage(context, 1, fingerPrint, body.getF(), body.getNickName(),
                body.getTy(), body.getM(), System.currentTimeMillis(), true, true, body.getQuoteMeta());
    }

    /** A group message: stored under the group, with the group's chat list entry. */
    public static void handleTypeu45(Context context, String fingerPrint, String dataContent) {
        // Group bodies are not passed to IncomingMessageHandler. The message is built and stored
        // here.
        MsgBody4Group body = new Gson().fromJson(dataContent, MsgBody4Group.class);
        ChatSessionManager manager = MyApplication.getInstance(context).getSessionManager();
        // The same time is used for both the stored message and its chat list entry, so the two
        // agree.
        long time = System.currentTimeMillis();
        Message message = MessageExt.prepareChatMessageData_incoming(body.getF(), body.getNickName(), body.getM(), context, time, body.getTy());
        // The fingerprint and quote are set after construction, because
        // prepareChatMessageData_incoming does not take them as arguments.
        message.setFingerPrintOfProtocal(fingerPrint);
        message.setQuoteMeta(body.getQuoteMeta());
        // The message is keyed by body.getT(), the group id, not by the sender uid in body.getF().
        manager.getGroupMessagesProvider().putMessage(context, body.getT(), message);
        // Like sent ones, world chat messages get no chat list entry.
        if (!GroupEntity.isWorldChat(body.getT())) {
            // This is null for a group that is not cached, and then the gid is used as the entry's
            // title.
            GroupEntity group = manager.getGroupsProvider().getGroupInfo(body.getT());
            // This passes 1 where ChatCacheWriter passes 0 for messages the user sent.
            manager.getAlarmsProvider().addChatAlarm(context, body.getT(), group != null ? group.getG_name() : body.getT(),
                    MessageExt.parseMessageContentPreview(context, body.getM(), body.getTy()), time, 1, ChatCacheWriter.ALARM_TYPE_GROUP);
        }
    }

    /**
     * The payload is handed on raw. Nothing happens if no observer is set.
     */
    public static void handleTypeu17(Context context, String dataContent, Observer observer) {
        notify(observer, dataContent);
    }

    /** A voice call request; the payload is the caller's uid. */
    public static void handleTypeu18(Context context, String dataContent, Observer observer) {
        notify(observer, dataContent);
    }

    public static void handleTypeu20(Context context, String dataContent, Observer observer) {
        notify(observer, dataContent);
    }

    /**
     * Both observers get the same payload, the group chat observer first. Either one may be null
     * independently.
     */
    public static void handleTypeu31(Context context, String dataContent, Observer groupChatObserver, Observer videoChatObserver) {
        notify(groupChatObserver, dataContent);
        notify(videoChatObserver, dataContent);
    }

    public static void handleTypeu32(Context context, String dataContent, Observer observer) {
        notify(observer, dataContent);
    }

    public static void handleTypeu34(Context context, String dataContent, Observer observer) {
        notify(observer, dataContent);
    }

    /**
     * A null observer drops the packet silently. The Observable argument is always null, so
     * observers must read only the data argument.
     */
    private static void notify(Observer observer, String dataContent) {
        if (observer != null)
            observer.update(null, dataContent);
    }

    // The typeus below carry notices that the app shows as they are, the way typeu 6 is shown.

    public static void handleTypeu1(Context context, String dataContent) {
        // The notification id is the text's hash, so a repeated notice replaces the earlier one
        // instead of stacking.
        NotificationPoster.post(context, dataContent);
    }

    /**
     * With no Context parameter, this uses the static application instance, which is null until
     * MyApplication.onCreate has run.
     */
    public static void handleTypeu2(String dataContent) {
        NotificationPoster.post(MyApplication.getInstance(), dataContent);
    }

    public static void handleTypeu7(Context context, String dataContent) {
        NotificationPoster.post(context, dataContent);
    }

    public static void handleTypeu10(Context context, String dataContent) {
        NotificationPoster.post(context, dataContent);
    }

    public static void handleTypeu12(Context context, String dataContent) {
        NotificationPoster.post(context, dataContent);
    }

    public static void handleTypeu14(Context context, String dataContent) {
        NotificationPoster.post(context, dataContent);
    }

    public static void handleTypeu15(Context context, String dataContent) {
        NotificationPoster.post(context, dataContent);
    }

    public static void handleTypeu16(Context context, String dataContent) {
        NotificationPoster.post(context, dataContent);
    }

    public static void handleTypeu35(Context context, String dataContent) {
        NotificationPoster.post(context, dataContent);
    }

    public static void handleTypeu46(Context context, String dataContent) {
        NotificationPoster.post(context, dataContent);
    }

    /**
     * Only the payload is shown. The sender uid does not affect the notice.
     */
    public static void handleTypeu47(Context context, String fromUid, String dataContent) {
        NotificationPoster.post(context, dataContent);
    }

    public static void handleTypeu48(Context context, String fromUid, String dataContent) {
        NotificationPoster.post(context, dataContent);
    }

    public static void handleTypeu49(Context context, String fromUid, String dataContent) {
        NotificationPoster.post(context, dataContent);
    }

    public static void handleTypeu50(Context context, String fromUid, String dataContent) {
        NotificationPoster.post(context, dataContent);
    }

    public static void handleTypeu51(Context context, String dataContent) {
        NotificationPoster.post(context, dataContent);
    }
}

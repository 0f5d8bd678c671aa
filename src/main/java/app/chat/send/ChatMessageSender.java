/*
 * Sends outgoing chat messages to a friend, a temporary guest chat or a group. Each public sendXxx
 * method turns its payload into a content string, wraps the caller's Observer in a lambda, and
 * hands both to sendChatMessageAsync. That method checks the target on the calling thread, sends
 * in the background, and runs the lambda on the main thread only when the send code is 0. The
 * lambdas for text, contact, location, gift and VoIP record messages build a local Message with
 * the same fingerprint, store it through MessageRouter and pass it on. The other lambdas notify
 * with null.
 */
package app.chat.send;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.cache.ChatCacheWriter;
import com.selsatec.chat.cache.GroupMemberCache;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.evaserver.chat.http.logic.dto.GroupEntity;
import com.evaserver.chat.http.logic.dto.UserEntity;
import com.evaserver.chat.im.dto.MsgBody4Friend;
import com.evaserver.chat.im.dto.MsgBody4Group;
import com.evaserver.chat.im.dto.MsgBody4Guest;
import com.evaserver.chat.im.dto.MsgBodyRoot;
import com.evaserver.chat.im.dto.QuoteMeta;
import com.evaserver.chat.im.dto.RevokedMeta;
import com.google.gson.Gson;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import chat.connect.SocketMessageSender;

/**
 * Sends different types of chat messages over the MobileIM SDK.
 * Each sendXxx method builds the message body, sends it asynchronously,
 * and notifies the provided Observer once sending succeeded.
 * Supports text, image, voice, short video, file, contact, location, gift, revoke and voip record messages.
 */
public abstract class ChatMessageSender {

    /**
     * Log tag for the send failures reported in handleResult.
     */
    private final static String TAG = "ChatMessageSender";

    // ─── Public Send Methods ─────────────────────────────────────────────────

    public static void sendContact(final Activity context, final int chatType, String toId, String toName, ContactMeta contactMeta, final Observer sendMessageObserver) {
        // The fingerprint is generated here so that the socket send and the Message built in
        // buildContactCallback carry the same value.
        final String fingerPrint = Protocal.genFingerPrint();
        // The lambda ignores the observable and data it receives, because handleResult always
        // calls it with (null, null). Everything it needs is captured from this method's
        // arguments.
        Observer sendObserver = (observable, data) -> buildContactCallback(context, chatType, toId, contactMeta, fingerPrint, sendMessageObserver, observable, data);
        // The content is the Gson JSON of contactMeta with msgType 7. MessageForwarder routes the
        // same value back to sendContact.
        sendChatMessageAsync(context, chatType, 7, toId, toName, new Gson().toJson(contactMeta), fingerPrint, null, null, sendObserver);
    }

    /**
     * Unlike sendContact, the fingerprint comes from the caller, and nothing is stored locally on
     * success. The caller's observer only learns that the send succeeded, with null data.
     */
    public static void sendFile(final Activity context, final int chatType, String toId, String toName, FileMeta fm, String fingerPrint, final Observer sendMessageObserver) {
        Observer sendObserver = (observable, data) -> notifyFileSent(sendMessageObserver, observable, data);
        String json = new Gson().toJson(fm);
        sendChatMessageAsync(context, chatType, 5, toId, toName, json, fingerPrint, null, null, sendObserver);
    }

    /**
     * The gift text is sent unchanged with msgType 4. On success, the entity from
     * createChatMsgEntity_OUTGO_GIFT$FOR$GET is stored and passed to the caller's observer.
     */
    public static void sendGiftGet(Activity context, final int chatType, String toId, String toName, String giftText, final Observer sendMessageObserver) {
        final String fingerPrint = Protocal.genFingerPrint();
        Observer sendObserver = (observable, data) -> buildGiftGetCallback(context, chatType, toId, giftText, fingerPrint, sendMessageObserver, observable, data);
        sendChatMessageAsync(context, chatType, 4, toId, toName, giftText, fingerPrint, null, null, sendObserver);
    }

    /**
     * Same shape as sendGiftGet, but with msgType 3 and the SEND variant of the entity.
     * MessageForwarder maps type 3 back to this method.
     */
    public static void sendGiftSend(final Activity context, final int chatType, String toId, String toName, String giftText, final Observer sendMessageObserver) {
        final String fingerPrint = Protocal.genFingerPrint();
        Observer sendObserver = (observable, data) -> buildGiftSendCallback(context, chatType, toId, giftText, fingerPrint, sendMessageObserver, observable, data);
        sendChatMessageAsync(context, chatType, 3, toId, toName, giftText, fingerPrint, null, null, sendObserver);
    }

    /**
     * For images, the content is just fileName with msgType 1, and the caller supplies the
     * fingerprint. notifyImageSent stores nothing here.
     */
    public static void sendImage(final Activity context, final int chatType, String toId, String toName, String fileName, String fingerPrint, final Observer sendMessageObserver) {
        Observer sendObserver = (observable, data) -> notifyImageSent(sendMessageObserver, observable, data);
        sendChatMessageAsync(context, chatType, 1, toId, toName, fileName, fingerPrint, null, null, sendObserver);
    }

    /**
     * The location is sent as Gson JSON with msgType 8. On success, the original LocationMeta
     * object, not the JSON, is used to build the stored entity.
     */
    public static void sendLocation(final Activity context, final int chatType, String toId, String toName, LocationMeta locationMeta, final Observer sendMessageObserver) {
        final String fingerPrint = Protocal.genFingerPrint();
        Observer sendObserver = (observable, data) -> buildLocationCallback(context, chatType, toId, locationMeta, fingerPrint, sendMessageObserver, observable, data);
        String json = new Gson().toJson(locationMeta);
        sendChatMessageAsync(context, chatType, 8, toId, toName, json, fingerPrint, null, null, sendObserver);
    }

    // ─── Internal Async Send Dispatcher ─────────────────────────────────────

    // chatType: 0 = friend, 1 = guest (temporary chat), 2 = group
    private static void sendChatMessageAsync(
            final Context context, final int chatType, final int msgType,
            final String toId, final String toName, final String content,
            final String fingerPrint, final QuoteMeta quoteMeta,
            final List atUids, final Observer callback
    ) {
        // Null or empty content returns silently: no toast, no send, and the observer is never
        // called. The caller therefore gets no signal at all.
        if (content == null || content.length() <= 0)
            return;

        // The display name is resolved here on the calling thread. It then travels to the task as
        // params[1] and becomes the nickname written to the chat cache.
        String displayName = null;

        // A friend chat requires toId to be in the friends list; otherwise a warning toast is
        // shown and nothing is sent.
        if (chatType == 0) {
            UserEntity user = MyApplication.getInstance().getSessionManager().getFriendsProvider().getFriendInfo(toId);
            if (user == null) {
                WidgetUtils.showToastLong(context, "ID:" + toId + " is not your lover, please check it!", WidgetUtils.ToastType.WARN);
                return;
            }
            displayName = user.getNickNameWithRemark();
        } else if (chatType == 1) {
            // A guest chat is refused once toId is already a friend. When it is allowed, the name
            // is taken from the caller's toName.
            if (MyApplication.getInstance().getSessionManager().getFriendsProvider().isFriend(toId)) {
                WidgetUtils.showToastLong(context, context.getString(R.string.temp_chat_has_already_be_friend), WidgetUtils.ToastType.WARN);
                return;
            }
            displayName = toName;
        } else if (chatType == 2) {
            // The world chat id skips the membership check: it sends even when getGroupInfo
            // returns null, and its title comes from a string resource. Any other group needs a
            // non-null group record; otherwise a toast says the user is no longer in the group.
            GroupEntity group = MyApplication.getInstance().getSessionManager().getGroupsProvider().getGroupInfo(toId);
            if (GroupEntity.isWorldChat(toId)) {
                displayName = context.getString(R.string.bbs_chatting_list_view_title);
            } else {
                if (group == null) {
                    WidgetUtils.showToastLong(context,
                            "您已不在该群组中，无法发送消息哦！", WidgetUtils.ToastType.WARN);
                    return;
                }
                displayName = group.getG_name();
            }
        } else {
            // Any chatType other than 0, 1 or 2 shows an alert naming the bad value and stops
            // before any background work.
            WidgetUtils.showAlert(context, "出错了", "sendMessageAsync时无效的chatType=" + chatType);
            return;
        }

        // This is a raw AsyncTask. doInBackground returns the Integer send code, and
        // onPostExecute, running on the main thread, casts it back for handleResult.
        new AsyncTask() {
            private Observer callback = null;
            private String nickName = null;

            @Override
            protected Integer doInBackground(Object... params) {
                // The observer and display name arrive through execute(callback, displayName), in
                // that order. They are copied into fields so that handleResult can read them after
                // the background step.
                if (params != null) {
                    callback = (Observer) params[0];
                    nickName = (String) params[1];
                }

                MsgBodyRoot messageBodyRoot = null;

                // Friend bodies carry no fingerprint of their own, while group bodies get it
                // inside the body. Every chat type also passes it to the socket send below.
                if (chatType == 0) {
                    messageBodyRoot = MsgBody4Friend.constructFriendChatMsgBody(
                            MyApplication.getInstance().getSessionManager().getLocalUser().getUser_uid(), toId, content, msgType);
                } else if (chatType == 2) {
                    messageBodyRoot = createGroupMsgBody(context, fingerPrint, msgType, toId, content, atUids);
                } else if (chatType == 1) {
                    messageBodyRoot = createGuestMsgBody(context, msgType, toId, content);
                }

                // Every send method except sendText passes null here, so only text bodies can
                // carry a quote.
                messageBodyRoot.setQuoteMeta(quoteMeta);

                int code;
                // Friend messages are addressed to toId directly. Guest and group messages go to
                // "0", with the real target held only inside the body. The last argument differs
                // per chat type (3, 42, 44).
                if (chatType == 0) {
                    code = SocketMessageSender.send(toId, new Gson().toJson(messageBodyRoot),
                            true, fingerPrint, 3);
                } else if (chatType == 1) {
                    code = SocketMessageSender.send("0", new Gson().toJson(messageBodyRoot),
                            true, fingerPrint, 42);
                } else if (chatType == 2) {
                    code = SocketMessageSender.send("0", new Gson().toJson(messageBodyRoot),
                            true, fingerPrint, 44);
                } else {
                    code = -1;
                }

                return code;
            }

            protected void handleResult(Integer errorCode) {
                // Only code 0 counts as success. The caller's lambda runs first, so entity-saving
                // callbacks store their Message before the chat cache entry is written. On failure
                // the code only logs and toasts, and the observer is never notified.
                if (errorCode == 0) {
                    if (callback != null) {
                        callback.update(null, null);
                    }

                    // The last argument, 4 for friend and 8 for guest, matches the alarm type
                    // IncomingMessageHandler uses for the same chat targets.
                    if (chatType == 0) {
                        ChatCacheWriter.saveOutgoingMessage(context, msgType, toId, nickName,
                                content, 4);
                    } else if (chatType == 1) {
                        ChatCacheWriter.saveOutgoingMessage(context, msgType, toId, nickName,
                                content, 8);
                    } else if (chatType == 2) {
                        // World chat messages are never written to the group cache, even though
                        // they are sent.
                        if (!GroupEntity.isWorldChat(toId)) {
                            ChatCacheWriter.saveOutgoingGroupMessage(context, msgType, toId, nickName, content);
                        }
                    }
                } else {
                    Log.e(TAG, "网络发送数据失败，错误码：code=" + errorCode);
                    WidgetUtils.showToast(context, context.getString(R.string.chat_message_send_error),
                            WidgetUtils.ToastType.ERROR);
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((Integer) result);
            }
        }.execute(callback, displayName);
    }

    /**
     * Text uses msgType 0. quoteMeta goes into both the sent body and the stored entity, while
     * atUids reaches the body only for group chats.
     */
    public static void sendText(final Activity context, final int chatType, String toId, String toName, final String str, final QuoteMeta quoteMeta, final List atUids, final Observer sendMessageObserver) {
        final String fingerPrint = Protocal.genFingerPrint();
        Observer sendObserver = (observable, data) -> notifyTextSent(str, fingerPrint, quoteMeta, context, chatType, toId, sendMessageObserver, observable, data);
        sendChatMessageAsync(context, chatType, 0, toId, toName, str, fingerPrint, quoteMeta, atUids, sendObserver);
    }

    /**
     * A revoke sends the RevokedMeta JSON with msgType 91 under the caller's fingerprint.
     * IncomingMessageHandler treats that same value as a revoke instead of a normal message.
     */
    public static void sendRevoke(final Activity context, final int chatType, String fingerPrint, String toId, String toName, RevokedMeta revokedMeta, final Observer sendMessageObserver) {
        Observer sendObserver = (observable, data) -> notifyRevokeSent(sendMessageObserver, observable, data);
        sendChatMessageAsync(context, chatType, 91, toId, toName, new Gson().toJson(revokedMeta), fingerPrint, null, null, sendObserver);
    }

    /**
     * Short video works like sendFile: the FileMeta is sent as JSON, here with msgType 6, and
     * success notifies with null.
     */
    public static void sendVideo(final Activity context, final int chatType, String toId, String toName, FileMeta fm, String fingerPrint, final Observer sendMessageObserver) {
        Observer sendObserver = (observable, data) -> notifyVideoSent(sendMessageObserver, observable, data);
        String json = new Gson().toJson(fm);
        sendChatMessageAsync(context, chatType, 6, toId, toName, json, fingerPrint, null, null, sendObserver);
    }

    /**
     * Voice works like sendImage: the file name is the content, with msgType 2 and the caller's
     * fingerprint.
     */
    public static void sendVoice(final Activity context, final int chatType, String toId, String toName, String fileName, String fingerPrint, final Observer sendMessageObserver) {
        Observer sendObserver = (observable, data) -> notifyVoiceSent(sendMessageObserver, observable, data);
        sendChatMessageAsync(context, chatType, 2, toId, toName, fileName, fingerPrint, null, null, sendObserver);
    }

    /**
     * Unlike the other senders, this one takes a plain Context rather than an Activity. The VoIP
     * record is sent as JSON with msgType 9 and stored on success by buildVoipRecordCallback.
     */
    public static void sendVoipRecord(final Context context, final int chatType, String toId, String toName, VoipRecordMeta voipRecordMeta, final Observer sendMessageObserver) {
        final String fingerPrint = Protocal.genFingerPrint();
        Observer sendObserver = (observable, data) -> buildVoipRecordCallback(context, chatType, toId, voipRecordMeta, fingerPrint, sendMessageObserver, observable, data);
        String json = new Gson().toJson(voipRecordMeta);
        sendChatMessageAsync(context, chatType, 9, toId, toName, json, fingerPrint, null, null, sendObserver);
    }

    // ─── Entity Factory Helpers ──────────────────────────────────────────────

    private static MsgBody4Group createGroupMsgBody(
            Context context, String fingerPrint, int msgType,
            String groupId, String content, List atUids
    ) {
        // Group bodies add the sender's nickname within this group, taken from GroupMemberCache,
        // plus the fingerprint. A two-element atUids list such as ["12","34"] becomes a String
        // array of the same two ids; a null list stays null.
        return MsgBody4Group.constructGroupChatMsgBody(
                msgType,
                MyApplication.getInstance().getSessionManager().getLocalUser().getUser_uid(),
                GroupMemberCache.getNickNameInGroup(context, groupId),
                groupId, content, fingerPrint,
                atUids != null ? (String[]) atUids.toArray(new String[0]) : null
        );
    }

    /**
     * Guest bodies carry the local user's uid and global nickname rather than a per-group name.
     */
    private static MsgBody4Guest createGuestMsgBody(Context context, int msgType, String targetUid, String content) {
        return MsgBody4Guest.constructGuestChatMsgBody(
                msgType,
                MyApplication.getInstance().getSessionManager().getLocalUser().getUser_uid(),
                MyApplication.getInstance().getSessionManager().getLocalUser().getNickname(),
                targetUid,
                content
        );
    }

    // ─── Private Observer Callbacks ──────────────────────────────────────────

    private static void buildContactCallback(Activity context, int chatType, final String chatTargetId, final ContactMeta contactMeta, final String fingerPrint, final Observer existingObserver, Observable o, Object arg) {
        // The contact, gift, location, text and VoIP record callbacks all follow this pattern.
        // Each builds the outgoing entity with the send fingerprint, saves it for the chat type,
        // then hands the saved entity to the caller's observer, which may be null.
        Message entity = MessageExt.createChatMsgEntity_OUTGO_CONTACT(contactMeta, fingerPrint);
        MessageRouter.saveMessage(context, chatType, chatTargetId, entity);

        if (existingObserver != null)
            existingObserver.update(null, entity);
    }

    /**
     * The file, image, revoke, video and voice callbacks only forward success with null data; they
     * create and store nothing.
     */
    private static void notifyFileSent(Observer existingObserver, Observable o, Object arg) {
        if (existingObserver != null) {
            existingObserver.update(null, null);
        }
    }

    private static void buildGiftGetCallback(Activity context, int chatType, final String chatTargetId, final String giftText, final String fingerPrint, final Observer existingObserver, Observable o, Object arg) {
        Message entity = MessageExt.createChatMsgEntity_OUTGO_GIFT$FOR$GET(giftText, fingerPrint);
        MessageRouter.saveMessage(context, chatType, chatTargetId, entity);

        if (existingObserver != null)
            existingObserver.update(null, entity);
    }

    private static void buildGiftSendCallback(Activity context, int chatType, final String chatTargetId, final String giftText, final String fingerPrint, final Observer existingObserver, Observable o, Object arg) {
        Message entity = MessageExt.createChatMsgEntity_OUTGO_GIFT$FOR$SEND(giftText, fingerPrint);
        MessageRouter.saveMessage(context, chatType, chatTargetId, entity);

        if (existingObserver != null)
            existingObserver.update(null, entity);
    }

    private static void notifyImageSent(Observer existingObserver, Observable o, Object arg) {
        if (existingObserver != null) {
            existingObserver.update(null, null);
        }
    }

    private static void buildLocationCallback(Activity context, int chatType, final String chatTargetId, final LocationMeta locationMeta, final String fingerPrint, final Observer existingObserver, Observable o, Object arg) {
        Message entity = MessageExt.createChatMsgEntity_OUTGO_LOCATION(locationMeta, fingerPrint);
        MessageRouter.saveMessage(context, chatType, chatTargetId, entity);

        if (existingObserver != null)
            existingObserver.update(null, entity);
    }

    private static void notifyTextSent(String str, final String fingerPrint, final QuoteMeta quoteMeta, Activity context, int chatType, final String chatTargetId, final Observer existingObserver, Observable o, Object arg) {
        Message entity = MessageExt.createChatMsgEntity_OUTGO_TEXT(str, fingerPrint);
        // The quote is set before saving, so the stored copy carries the same quote as the body
        // that was sent.
        entity.setQuoteMeta(quoteMeta);
        MessageRouter.saveMessage(context, chatType, chatTargetId, entity);

        if (existingObserver != null)
            existingObserver.update(null, entity);
    }

    private static void notifyRevokeSent(Observer existingObserver, Observable o, Object arg) {
        if (existingObserver != null) {
            existingObserver.update(null, null);
        }
    }

    private static void notifyVideoSent(Observer existingObserver, Observable o, Object arg) {
        if (existingObserver != null) {
            existingObserver.update(null, null);
        }
    }

    private static void notifyVoiceSent(Observer existingObserver, Observable o, Object arg) {
        if (existingObserver != null) {
            existingObserver.update(null, null);
        }
    }

    /**
     * whoUid is the chat target. For chat type 2, MessageRouter also copies the fingerprint into
     * the parent fingerprint before storing.
     */
    private static void buildVoipRecordCallback(Context context, int chatType, final String whoUid, final VoipRecordMeta voipRecordMeta, final String fingerPrint, final Observer existingObserver, Observable o, Object arg) {
        Message entity = MessageExt.createChatMsgEntity_OUTGO_VOIPRECORD(voipRecordMeta, fingerPrint);
        MessageRouter.saveMessage(context, chatType, whoUid, entity);

        if (existingObserver != null)
            existingObserver.update(null, entity);
    }
}

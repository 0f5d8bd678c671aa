/*
 * Checks how the app handles what arrives over IM: friend, group and guest texts stored with chat
 * list entries and notifications, revokes, bare typeu notices, dispatch of each typeu to the
 * ImChannelListener observers, VoIP engine events, and system messages injected locally. B is a
 * second real client whose sends reach the app logged in as A; some tests call the listener,
 * engine or handler directly and need no connection. Results are read from the session manager's
 * providers and the shadow NotificationManager.
 */
package com.selsatec.chat;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.evaserver.chat.im.dto.MsgBody4Friend;
import com.evaserver.chat.im.dto.MsgBody4Group;
import com.evaserver.chat.im.dto.MsgBody4Guest;
import com.evaserver.chat.im.dto.RevokedMeta;
import com.google.gson.Gson;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.vc.sdk.VoipEngine;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.chat.send.IncomingMessageHandler;
import chat.connect.ImChannelListener;
import net.x52im.mobileimsdk.android.ImClient;
import net.x52im.mobileimsdk.server.protocal.Protocal;

public class ReceiveTest extends ChatTestBase {
    /**
     * Set by connectBThenA; only tests that call it may use it.
     */
    private ImClient b;

    private List<Notification> notifications() {
        // Every notification posted so far in this test, in posting order.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private void connectBThenA() {
        // B connects first so that A's friend list sees it; what B receives is not checked.
        b = peerClient(B, new ArrayList<>());
        login(A);
        waitFor(() -> sm().getFriendsProvider().isFriend(B));
    }

    /** B sends a friend message to A as ChatMessageSender does. */
    private String sendFromB(String content, int msgType, String fingerPrint) {
        // Sent with typeu 3; the fingerprint is returned so callers can match the stored message
        // and later revoke it.
        b.send(A, new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(B, A, content, msgType)), true, fingerPrint, 3);
        return fingerPrint;
    }

    @Test
    public void friendTextLandsWithUnreadEntryAndNotification() {
        connectBThenA();
        String fp = sendFromB("晚上好", 0, Protocal.genFingerPrint());
        waitFor(() -> alarm(B) != null);
        Message m = sm().getMessagesProvider().getMessages(B).get(0);
        assertFalse(m.isOutgoing());
        assertEquals("晚上好", m.getText());
        assertEquals(fp, m.getFingerPrintOfProtocal());
        assertEquals(1, alarm(B).unread);
        // A friend chat entry is expected with type 4, and a guest chat entry further down with
        // type 8.
        assertEquals(4, alarm(B).type);
        assertEquals("小红", alarm(B).name);
        Notification n = notifications().get(0);
        assertEquals("小红", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("晚上好", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void textToTheChatOnScreenHasNoUnreadAndNoNotification() {
        connectBThenA();
        // With B's chat on screen the message is counted as read at once, so unread stays 0 and no
        // notification is posted.
        openChat(B);
        sendFromB("晚上好", 0, Protocal.genFingerPrint());
        waitFor(() -> alarm(B) != null);
        assertEquals(0, alarm(B).unread);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void revokeTurnsTheStoredCopyIntoARevokedNotice() {
        connectBThenA();
        String fp = sendFromB("说错了", 0, Protocal.genFingerPrint());
        waitFor(() -> alarm(B) != null);
        // The revoke reuses the fingerprint, msgType 91 and a RevokedMeta body; it must replace
        // the stored copy in place, leaving one message, unchanged unread and no second
        // notification.
        sendFromB(new Gson().toJson(new RevokedMeta(fp)), 91, fp);
        waitFor(() -> sm().getMessagesProvider().getMessages(B).get(0).getMsgType() == 91);
        assertEquals(1, sm().getMessagesProvider().getMessages(B).size());
        assertEquals("[消息已撤回]", alarm(B).preview);
        assertEquals(1, alarm(B).unread);
        assertEquals(1, notifications().size());
    }

    @Test
    public void groupAndGuestTextsLandInTheirChats() {
        connectBThenA();
        String fp = Protocal.genFingerPrint();
        // Group and guest messages go to "0" with typeu 44 and 42; the app files them under GROUP
        // and under C respectively.
        b.send("0", new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(0, B, "小红", GROUP, "开会了", fp, null)), true, fp, 44);
        waitFor(() -> alarm(GROUP) != null);
        Message m = sm().getGroupMessagesProvider().getMessages(GROUP).get(0);
        assertEquals("开会了", m.getText());
        assertEquals("开发组", alarm(GROUP).name);
        assertEquals(1, alarm(GROUP).unread);

        ImClient c = peerClient(C, new ArrayList<>());
        c.send("0", new Gson().toJson(MsgBody4Guest.constructGuestChatMsgBody(0, C, "小刚", A, "你好")), true, null, 42);
        waitFor(() -> alarm(C) != null);
        assertEquals(8, alarm(C).type);
        assertEquals("小刚", alarm(C).name);
        assertEquals("你好", sm().getMessagesProvider().getMessages(C).get(0).getText());
    }

    @Test
    public void typeu6BecomesANotificationAndAnUnknownTypeuChangesNothing() {
        connectBThenA();
        // typeu 6 takes raw text as the notification body; the typeu 99 sent next must add neither
        // a notification nor a chat entry.
        b.send(A, "服务器将于今晚维护", true, null, 6);
        waitFor(() -> !notifications().isEmpty());
        assertEquals("服务器将于今晚维护", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        b.send(A, "??", true, null, 99);
        settle();
        assertEquals(1, notifications().size());
        assertTrue(sm().getAlarmsProvider().getAlarms().isEmpty());
    }

    @Test
    public void eachTypeuReachesItsObserverOrBecomesANotice() {
        ImChannelListener listener = app.getImChannelListener();
        List<String> got = new ArrayList<>();
        listener.setFileObserver((o, d) -> got.add("file:" + d));
        listener.setVoiceCallInObserver((o, d) -> got.add("voiceIn:" + d));
        listener.setVideoCallOutObserver((o, d) -> got.add("videoOut:" + d));
        listener.setGroupChatObserver((o, d) -> got.add("group:" + d));
        listener.setVideoChatObserver((o, d) -> got.add("video:" + d));
        listener.setFriendListObserver((o, d) -> got.add("friends:" + d));
        listener.setRealTimeVoiceCallOutObserver((o, d) -> got.add("voiceOut:" + d));
        // Called synchronously; 31 must reach both the group and the video observers, in that
        // order, which is why d31 appears twice in the expected list.
        for (int typeu : new int[]{17, 18, 20, 31, 32, 34})
            listener.onReceiveMessage("fp", B, "d" + typeu, typeu);
        assertEquals(List.of("file:d17", "voiceIn:d18", "videoOut:d20", "group:d31", "video:d31", "friends:d32", "voiceOut:d34"), got);

        // Each of these typeu values must post exactly one notification.
        int[] notices = {1, 2, 7, 10, 12, 14, 15, 16, 35, 46, 47, 48, 49, 50, 51};
        for (int typeu : notices)
            listener.onReceiveMessage("fp", B, "notice " + typeu, typeu);
        assertEquals(notices.length, notifications().size());
    }

    @Test
    public void voipAgreeEventsReachTheCallOutObservers() {
        ImChannelListener listener = app.getImChannelListener();
        List<String> got = new ArrayList<>();
        listener.setVideoCallOutObserver((o, d) -> got.add("video:" + d));
        listener.setRealTimeVoiceCallOutObserver((o, d) -> got.add("voice:" + d));
        // Event 1 must reach the video call-out observer and event 2 the voice one, while a zero
        // uid must be ignored; idle() runs the delivery, which is posted to the main looper.
        VoipEngine.deliverEvent(1, 400070L, null);
        VoipEngine.deliverEvent(2, 400070L, null);
        VoipEngine.deliverEvent(2, 0L, null);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("video:1", "voice:1"), got);
    }

    @Test
    public void systemMessageIsStoredAndListedLikeAChat() {
        login(A);
        // Injected directly, with no network; the message must be stored with TYPE_SYSTEM and its
        // text must become the chat entry's preview.
        IncomingMessageHandler.handleSystemMessage(app, 0, B, "小红", "你们已经是好友了", System.currentTimeMillis(), false, true);
        Message m = sm().getMessagesProvider().getMessages(B).get(0);
        assertEquals(MsgBody4Friend.TYPE_SYSTEM, m.getMsgType());
        assertEquals("你们已经是好友了", alarm(B).preview);
    }
}

/*
 * Checks ChatMessageSender and FriendRequestSender end to end. Each send goes from the logged-in
 * user A through the stub ImClient and the backend replacement to peer clients, and the test reads
 * the packets those peers receive. On the app side it checks the stored history, the chat list
 * entries (alarm) and the observer callback. sendText takes a chat kind that picks the wire typeu
 * and the refusal rules; here 0 is a friend, 1 a guest and 2 a group. Packets arrive on other
 * threads, so tests wait for the expected counts and settle wherever they must prove that
 * something did not happen.
 */
package com.selsatec.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evaserver.chat.http.logic.dto.GroupEntity;
import com.evaserver.chat.im.dto.CMDBody4ProcessFriendRequest;
import com.evaserver.chat.im.dto.MsgBody4Friend;
import com.evaserver.chat.im.dto.MsgBody4Group;
import com.evaserver.chat.im.dto.MsgBody4Guest;
import com.evaserver.chat.im.dto.QuoteMeta;
import com.evaserver.chat.im.dto.RevokedMeta;
import com.google.gson.Gson;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.chat.send.ChatMessageSender;
import app.chat.send.FriendRequestSender;
import net.x52im.mobileimsdk.android.ImClient;

public class SendTest extends ChatTestBase {

    @Test
    public void textToFriendReachesHimAndIsStoredWithItsChatListEntry() {
        // The observer records the built Message, or a string instead if B's chat list entry
        // already exists when it runs. The cast near the end therefore fails unless the observer
        // runs before the entry is made.
        List<Packet> atB = chatWithB();
        List<Object> observed = new ArrayList<>();
        ChatMessageSender.sendText(chat, 0, B, null, "你好", new QuoteMeta("fp0", B, "早"), null,
                (o, entity) -> observed.add(alarm(B) == null ? entity : "list entry came first"));
        // The packet at B and the observer call come by different paths, so both are awaited.
        waitFor(() -> !atB.isEmpty() && !observed.isEmpty());

        Packet p = atB.get(0);
        // 3 is the typeu of a friend message. The backend relays it as sent, because the target is
        // B and not "0", and it stamps the sender's uid as from.
        assertEquals(3, p.typeu());
        assertEquals(A, p.fromUid());
        MsgBody4Friend body = new Gson().fromJson(p.data(), MsgBody4Friend.class);
        assertEquals("你好", body.getM());
        assertEquals("早", body.getQuoteMeta().getContent());
        Message stored = sm().getMessagesProvider().getMessages(B).get(0);
        assertTrue(stored.isOutgoing());
        assertEquals("你好", stored.getText());
        // The fingerprint travels in the packet's fp field, so the stored outgoing message, the
        // relayed packet and the observer's entity all carry the same one.
        assertEquals(p.fingerPrint(), stored.getFingerPrintOfProtocal());
        assertEquals(p.fingerPrint(), ((Message) observed.get(0)).getFingerPrintOfProtocal());
        // A friend's chat list entry has type 4 and shows the text and B's nickname.
        assertEquals(4, alarm(B).type);
        assertEquals("你好", alarm(B).preview);
        assertEquals("小红", alarm(B).name);
    }

    @Test
    public void guestTextGoesThroughTheServerAsTypeu43() {
        List<Packet> atC = peer(C);
        login(A);
        // Chat kind 1 sends to C as a guest under the nickname given for C. The body that arrives
        // is a MsgBody4Guest carrying the sender's own nickname 小明, not the given 小刚.
        ChatMessageSender.sendText(openChat(C), 1, C, "小刚", "在吗", null, null, null);
        waitFor(() -> !atC.isEmpty() && alarm(C) != null);
        assertEquals(43, atC.get(0).typeu());
        MsgBody4Guest body = new Gson().fromJson(atC.get(0).data(), MsgBody4Guest.class);
        assertEquals("小明", body.getNickName());
        assertEquals("在吗", body.getM());
        // A guest chat gets a list entry of type 8, unlike the 4 of a friend.
        assertEquals(8, alarm(C).type);
    }

    @Test
    public void groupTextReachesEachOtherMemberAsTypeu45_worldChatGetsNoListEntry() {
        List<Packet> atB = peer(B), atC = peer(C);
        login(A);
        Activity chat = openChat(B);
        // Chat kind 2 to GROUP. The backend fans a group message out as typeu 45 to every member
        // except the sender, so B and C each hold one packet.
        ChatMessageSender.sendText(chat, 2, GROUP, null, "大家好", null, List.of(B), null);
        waitFor(() -> atB.size() == 1 && atC.size() == 1 && alarm(GROUP) != null);
        MsgBody4Group body = new Gson().fromJson(atC.get(0).data(), MsgBody4Group.class);
        assertEquals(45, atC.get(0).typeu());
        assertEquals(GROUP, body.getT());
        assertEquals("小明", body.getNickName());
        assertEquals("开发组", alarm(GROUP).name);
        // The sent group message is stored once in the group history, not once per member.
        assertEquals(1, sm().getGroupMessagesProvider().getMessages(GROUP).size());

        // The world chat is handled as a group too: B gets a second packet and the message is
        // stored, but there must be no chat list entry.
        ChatMessageSender.sendText(chat, 2, GroupEntity.WORLD_CHAT_GID, null, "世界好", null, null, null);
        waitFor(() -> atB.size() == 2 && sm().getGroupMessagesProvider().getMessages(GroupEntity.WORLD_CHAT_GID).size() == 1);
        // settle lets pending work run, so the missing entry is shown to be absent and not just
        // late.
        settle();
        assertNull(alarm(GroupEntity.WORLD_CHAT_GID));
    }

    @Test
    public void refusedTargetsShowTheirWarningAndSendNothing() {
        List<Packet> atC = peer(C), atB = chatWithB();
        List<Object> observed = new ArrayList<>();

        // Each refusal is checked right after the call returns, because its toast or dialog comes
        // synchronously. An empty text is dropped silently, without a toast.
        ChatMessageSender.sendText(chat, 0, B, null, "", null, null, (o, e) -> observed.add(e));
        assertNull(ShadowToast.getTextOfLatestToast());
        // Kind 0 to C, who is not a friend, shows the English warning.
        ChatMessageSender.sendText(chat, 0, C, null, "hi", null, null, (o, e) -> observed.add(e));
        assertEquals("ID:" + C + " is not your lover, please check it!", ShadowToast.getTextOfLatestToast());
        // Kind 1 (guest) to B, who is already a friend, is refused too.
        ChatMessageSender.sendText(chat, 1, B, "小红", "hi", null, null, (o, e) -> observed.add(e));
        assertEquals(app.getString(R.string.temp_chat_has_already_be_friend), ShadowToast.getTextOfLatestToast());
        // A group that A does not belong to is refused.
        ChatMessageSender.sendText(chat, 2, "2002", null, "hi", null, null, (o, e) -> observed.add(e));
        assertEquals("您已不在该群组中，无法发送消息哦！", ShadowToast.getTextOfLatestToast());
        // Chat kind 5 is refused with an AlertDialog instead of a toast.
        ChatMessageSender.sendText(chat, 5, B, null, "hi", null, null, (o, e) -> observed.add(e));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        // After settling, no packet may have reached either peer, the observer must never have
        // run, and B's history must be empty.
        settle();
        assertTrue(atB.isEmpty() && atC.isEmpty() && observed.isEmpty());
        assertTrue(sm().getMessagesProvider().getMessages(B).isEmpty());
    }

    @Test
    public void failedSendShowsTheErrorToastAndSkipsTheObserver() throws Exception {
        login(A);
        waitFor(() -> sm().getFriendsProvider().isFriend(B));
        Activity chat = openChat(B);
        // Stopping the backend closes A's socket and the stub client logs out. Waiting for that
        // lets the client's thread see the close, so send answers CODE_NOT_CONNECTED and the app
        // takes its failure path.
        server.stop();
        waitFor(() -> !ImClient.getInstance().isLoggedIn());
        List<Object> observed = new ArrayList<>();
        ChatMessageSender.sendText(chat, 0, B, null, "hi", null, null, (o, e) -> observed.add(e));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.chat_message_send_error), ShadowToast.getTextOfLatestToast());
        // On failure, the observer does not run and no chat list entry is made.
        assertTrue(observed.isEmpty() && sm().getAlarmsProvider().getAlarms().isEmpty());
    }

    @Test
    public void everyTypeIsSentWithItsTypeAndTheBuiltEntitiesAreStored() {
        List<Packet> atB = chatWithB();
        List<Object> observed = new ArrayList<>();
        // One FileMeta serves both the file send and the video send.
        FileMeta fm = new FileMeta("a.txt", "md5", 3, null);
        ChatMessageSender.sendContact(chat, 0, B, null, new ContactMeta(C, "小刚"), (o, e) -> observed.add(e));
        ChatMessageSender.sendLocation(chat, 0, B, null, new LocationMeta(31.2, 121.5, "上海"), (o, e) -> observed.add(e));
        ChatMessageSender.sendGiftSend(chat, 0, B, null, "花", (o, e) -> observed.add(e));
        ChatMessageSender.sendGiftGet(chat, 0, B, null, "糖", (o, e) -> observed.add(e));
        ChatMessageSender.sendVoipRecord(chat, 0, B, null, new VoipRecordMeta(1, 5000), (o, e) -> observed.add(e));
        ChatMessageSender.sendImage(chat, 0, B, null, "p.jpg", "fp1", (o, e) -> observed.add(e));
        ChatMessageSender.sendVoice(chat, 0, B, null, "v.amr", "fp2", (o, e) -> observed.add(e));
        ChatMessageSender.sendFile(chat, 0, B, null, fm, "fp3", (o, e) -> observed.add(e));
        ChatMessageSender.sendVideo(chat, 0, B, null, fm, "fp4", (o, e) -> observed.add(e));
        ChatMessageSender.sendRevoke(chat, 0, "fp1", B, null, new RevokedMeta("fp1"), (o, e) -> observed.add(e));
        // Ten sends, each giving one packet at B and one observer call; both counts are awaited
        // because they arrive on other threads.
        waitFor(() -> atB.size() == 10 && observed.size() == 10);

        List<Integer> types = new ArrayList<>();
        for (Packet p : atB)
            types.add(new Gson().fromJson(p.data(), MsgBody4Friend.class).getTy());
        // The types are sorted so the check does not depend on arrival order: the ten sends carry
        // body ty 1 to 9 and 91, one each.
        types.sort(null);
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 91), types);
        List<Integer> storedTypes = new ArrayList<>();
        for (Message m : sm().getMessagesProvider().getMessages(B))
            storedTypes.add(m.getMsgType());
        storedTypes.sort(null);
        // Only five of the ten kinds are kept in B's history, with msgType 3, 4, 7, 8 and 9.
        // Exactly five observer calls get a Message; the other five get some other value.
        assertEquals(List.of(3, 4, 7, 8, 9), storedTypes);
        assertEquals(5, observed.stream().filter(e -> e instanceof Message).count());
    }

    @Test
    public void friendCommandsGoToServerOrPeerWithTheirTypeu() {
        List<Packet> atB = peer(B);
        login(A);
        CMDBody4ProcessFriendRequest request = new CMDBody4ProcessFriendRequest(A, C);
        // Add, accept and reject return the send's code, where 0 means the packet went out. None
        // of the three arrive at B.
        assertEquals(0, FriendRequestSender.sendAddFriendRequest(app, C, "加个好友"));
        assertEquals(0, FriendRequestSender.acceptFriendRequest(app, request));
        assertEquals(0, FriendRequestSender.rejectFriendRequest(app, request));
        // The six numbered commands go straight to B, each under the typeu in its name. 15 and 16
        // take no payload and carry A's uid as data.
        FriendRequestSender.sendFriendCommand14(app, B, "x14");
        FriendRequestSender.sendFriendCommand15(app, B);
        FriendRequestSender.sendFriendCommand16(app, B);
        FriendRequestSender.sendFriendCommand17(app, B, "x17");
        FriendRequestSender.sendFriendCommand18(app, B, "x18");
        FriendRequestSender.sendFriendCommand20(app, B, "x20");
        waitFor(() -> atB.size() == 6);
        List<String> got = new ArrayList<>();
        for (Packet p : atB)
            got.add(p.typeu() + ":" + p.data());
        // The order is asserted as sent, since all six pass over A's one connection and B's one
        // connection.
        assertEquals(List.of("14:x14", "15:" + A, "16:" + A, "17:x17", "18:x18", "20:x20"), got);
    }
}

/*
 * Drives the app's chat-opening and incoming-call paths under Robolectric, against the backend
 * replacement and peer IM clients. It covers opening a chat from ChatActivityObserver, showing or
 * refusing the incoming-call dialog, the busy, accept and reject branches of
 * VoiceCallRequestObserver, StringArrayObserver's dispatch of an answer, and IoUtils.closeFinally.
 * Tests log in or build their chat through ChatTestBase helpers. They then wait on a condition
 * with waitFor, because IM packets are read on a client thread and handed to the main looper.
 * Dialog buttons are pressed through click, which always targets the newest AlertDialog that
 * Robolectric recorded, whichever screen opened it.
 */
package com.selsatec.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsatec.chat.logic.chat_friend.ChattingActivity;
import com.selsatec.chat.logic.chat_friend.vv.VoiceCallComeDialog;
import com.selsatec.chat.logic.chat_root.model.MessageExt;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.chat.send.ChatActivityObserver;
import app.chat.send.StringArrayObserver;
import app.chat.send.VoiceCallRequestObserver;
import net.x52im.mobileimsdk.android.ImClient;
import util.IoUtils;
import voip.VoiceCallState;

public class ScreenCallTest extends ChatTestBase {

    /**
     * Presses DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE on the newest AlertDialog, then
     * settles so the asserts after it see what the click did. If no dialog was ever shown,
     * getLatestAlertDialog gives null and this throws.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    @Test
    public void chatActivityObserverOpensTheChatWithNameAndMessages() {
        login(A);
        waitFor(() -> sm().getFriendsProvider().isFriend(B));
        // One incoming text from B and one outgoing image go into B's history, so the chat text
        // shows both directions: the incoming line under B's nickname, and the image as its
        // placeholder under the own label.
        sm().getMessagesProvider().putMessage(app, B, MessageExt.prepareChatMessageData_incoming(B, "小红", "在吗", app, 0, 0));
        sm().getMessagesProvider().putMessage(app, B, MessageExt.createChatMsgEntity_OUTGO_IMAGE("p.jpg", "f1"));
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The observer gets B's uid and must start ChattingActivity from the given activity, so
        // the test reads the started Intent instead of looking for a shown screen.
        new ChatActivityObserver(from).update(null, B);
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(ChattingActivity.class.getName(), started.getComponent().getClassName());
        // Building from that Intent is what carries B's uid in; the title, the message text and
        // the current chatting uid all come from it.
        ChattingActivity chat = Robolectric.buildActivity(ChattingActivity.class, started).setup().get();
        assertEquals("小红", chat.getTitle());
        assertEquals("小红: 在吗\n我: [图片]\n", ((TextView) chat.findViewById(R.id.chat_messages)).getText().toString());
        assertEquals(B, sm().getCurrentChattingUid());
    }

    @Test
    public void friendsCallRequestOpensTheCallDialogOverTheChat() {
        // Each peer logs in with its own client. Each send(A, X, true, null, 18) below goes to A
        // with typeu 18 and the sender's uid as data, and the backend relays it unchanged because
        // the target is not "0".
        ImClient b = peerClient(B, new ArrayList<>());
        ImClient c = peerClient(C, new ArrayList<>());
        login(A);
        waitFor(() -> sm().getFriendsProvider().isFriend(B));
        ChattingActivity chat = openChat(B);
        View chatView = chat.findViewById(R.id.chat_view);

        // C's request also reaches A, but only B was awaited as a friend, and for C the dialog
        // must stay closed.
        c.send(A, C, true, null, 18);
        // settle rather than waitFor: there is no change to wait for, so the assert proves that
        // nothing happened once the packet was handled.
        settle();
        assertFalse(VoiceCallComeDialog.isDialogShowing());

        b.send(A, B, true, null, 18);
        waitFor(VoiceCallComeDialog::isDialogShowing);
        // While the call dialog is up, the chat view is hidden; closing the dialog must bring it
        // back.
        assertEquals(View.GONE, chatView.getVisibility());
        // A second request from B while its dialog is still showing must not open another dialog;
        // it only shows the duplicate-call toast.
        b.send(A, B, true, null, 18);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.real_time_chat_be_request_from_notification_duplicate_be_calling), ShadowToast.getTextOfLatestToast());

        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(VoiceCallComeDialog.isDialogShowing());
        assertEquals(View.VISIBLE, chatView.getVisibility());
    }

    @Test
    public void callRequestBranches() {
        chatWithB();
        ViewGroup chatView = chat.findViewById(R.id.chat_view);
        // A fresh VoiceCallState lets the test set the busy flag directly. The observer reads that
        // flag, and on accept writes the caller's uid into the state.
        VoiceCallState state = new VoiceCallState();
        VoiceCallRequestObserver observer = new VoiceCallRequestObserver(chat, chatView, state);

        // With a call already active, the observer answers with a plain busy AlertDialog naming
        // the caller and does not open the call dialog. The resource's {0} is filled with the
        // nickname plus a trailing space, as "小红 " shows.
        state.setCallActive(true);
        observer.update(null, B);
        AlertDialog busy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.real_time_chat_request_at_real_time_voice_chating).replace("{0}", "小红 "),
                shadowOf(busy).getMessage().toString());
        assertFalse(VoiceCallComeDialog.isDialogShowing());

        // When idle, the call dialog opens, and accepting it stores B as the uid of the call.
        state.setCallActive(false);
        observer.update(null, B);
        assertTrue(VoiceCallComeDialog.isDialogShowing());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(B, state.getUid());

        // A second request, rejected this time, must close the dialog and give back the chat view
        // it hid.
        observer.update(null, B);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(VoiceCallComeDialog.isDialogShowing());
        assertEquals(View.VISIBLE, chatView.getVisibility());
    }

    @Test
    public void stringArrayObserverCallsTheHookOfItsAnswer() {
        // Each array is [uid, answer, nickname]. "1" calls onRequestAccepted and "0" calls
        // onRequestRejected. Any other answer such as "2", or a null array, calls neither hook and
        // throws nothing, so exactly two calls are recorded, in order.
        List<String> calls = new ArrayList<>();
        StringArrayObserver observer = new StringArrayObserver() {
            protected void onRequestAccepted(String uid, String nick) {
                calls.add("accepted " + uid + " " + nick);
            }

            protected void onRequestRejected(String uid, String nick) {
                calls.add("rejected " + uid + " " + nick);
            }
        };
        observer.update(null, new String[]{B, "1", "小红"});
        observer.update(null, new String[]{C, "0", "小刚"});
        observer.update(null, new String[]{C, "2", "小刚"});
        observer.update(null, null);
        assertEquals(List.of("accepted " + B + " 小红", "rejected " + C + " 小刚"), calls);
    }

    @Test
    public void closeFailureIsThrownOrAddedToTheCause() {
        IOException closeError = new IOException("close");
        Closeable failing = () -> {
            throw closeError;
        };
        // With no cause, closeFinally throws the close failure itself, and the very same instance
        // reaches the catch.
        try {
            IoUtils.closeFinally(failing, null);
            throw new AssertionError("not thrown");
        } catch (Exception e) {
            assertSame(closeError, e);
        }
        // With a cause given, the close failure is attached to it as suppressed and not thrown, so
        // this call returns normally.
        Exception cause = new Exception("cause");
        IoUtils.closeFinally(failing, cause);
        assertSame(closeError, cause.getSuppressed()[0]);
        // A null closeable with a null cause must do nothing and throw nothing.
        IoUtils.closeFinally(null, null);
    }
}

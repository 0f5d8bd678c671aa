/*
 * Shows one friend's chat. onCreate takes the uid from the Intent and sets the title. Each
 * onResume marks the chat as current, installs a voice call observer and rebuilds the message text
 * from the store. onPause undoes the first two, so the current uid and the call observer belong
 * only to the activity in front.
 */
package com.selsatec.chat.logic.chat_friend;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.evaserver.chat.http.logic.dto.UserEntity;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;

import app.chat.send.VoiceCallRequestObserver;
import core.ChatSessionManager;
import voip.VoiceCallState;

/**
 * The chat with a friend: the friend's name as title and the chat's stored messages. While it
 * shows, it is the current chat and takes the friend's voice call requests.
 */
public class ChattingActivity extends Activity {
    public static final String EXTRA_UID = "uid";

    /**
     * There is one state object per activity, shared by every observer it installs across resumes.
     */
    private final VoiceCallState voiceCallState = new VoiceCallState();
    private String uid;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chatting);
        uid = getIntent().getStringExtra(EXTRA_UID);
        UserEntity friend = MyApplication.getInstance(this).getSessionManager().getFriendsProvider().getFriendInfo(uid);
        // Falls back to the uid when this uid is not in the friend list.
        name = friend != null ? friend.getNickNameWithRemark() : uid;
        setTitle(name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ChatSessionManager manager = MyApplication.getInstance(this).getSessionManager();
        // ChatVisibilityChecker compares against this value to skip alerts for the chat on screen.
        manager.setCurrentChattingUid(uid);
        // A fresh observer replaces any earlier one each time the activity comes to the front.
        MyApplication.getInstance(this).getImChannelListener().setVoiceCallInObserver(
                new VoiceCallRequestObserver(this, findViewById(R.id.chat_view), voiceCallState));
        // The text is rebuilt on every resume, so messages stored while paused appear. Each line
        // starts with "我" for the user's own messages or with the friend's name, followed by a
        // preview.
        StringBuilder lines = new StringBuilder();
        for (Message m : manager.getMessagesProvider().getMessages(uid))
            lines.append(m.isOutgoing() ? "我" : name).append(": ")
                    .append(MessageExt.parseMessageContentPreview(this, m.getText(), m.getMsgType())).append('\n');
        ((TextView) findViewById(R.id.chat_messages)).setText(lines);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so that alerts for this uid resume and incoming calls no longer reach this
        // activity.
        MyApplication.getInstance(this).getSessionManager().setCurrentChattingUid(null);
        MyApplication.getInstance(this).getImChannelListener().setVoiceCallInObserver(null);
    }
}

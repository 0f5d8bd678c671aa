/*
 * Adds chat list entries for messages the user sent, with a content preview stamped at the current
 * time.
 */
package com.selsatec.chat.cache;

import android.content.Context;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.MessageExt;

/**
 * Writes the chat list entry of a sent message.
 */
public class ChatCacheWriter {
    /** Chat list type of a group chat; a friend chat is 4 and a guest chat 8. */
    public static final int ALARM_TYPE_GROUP = 2;

    public static void saveOutgoingMessage(Context context, int msgType, String uid, String name, String content, int alarmType) {
        // The session is reached through the static getInstance, not the passed context. The 0
        // here stands where received group messages pass 1.
        MyApplication.getInstance().getSessionManager().getAlarmsProvider().addChatAlarm(context, uid, name,
                MessageExt.parseMessageContentPreview(context, content, msgType), System.currentTimeMillis(), 0, alarmType);
    }

    public static void saveOutgoingGroupMessage(Context context, int msgType, String gid, String name, String content) {
        // A group entry is a normal sent entry with alarmType fixed to ALARM_TYPE_GROUP.
        saveOutgoingMessage(context, msgType, gid, name, content, ALARM_TYPE_GROUP);
    }
}

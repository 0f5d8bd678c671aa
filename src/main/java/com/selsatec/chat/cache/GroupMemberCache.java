/*
 * Reads the local user's nickname from the session through the static application instance, which
 * must already be created.
 */
package com.selsatec.chat.cache;

import android.content.Context;

import com.selsatec.chat.MyApplication;

/**
 * Nicknames in groups.
 */
public class GroupMemberCache {
    /** The local user's nickname in the group. */
    public static String getNickNameInGroup(Context context, String gid) {
        return MyApplication.getInstance().getSessionManager().getLocalUser().getNickname();
    }
}

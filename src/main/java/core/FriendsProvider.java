/*
 * Caches the friend list by uid in a concurrent map. refresh fills it from the backend's /friends
 * answer, and lookups then answer from memory.
 */
package core;

import android.content.Context;

import com.evaserver.chat.http.logic.dto.UserEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import login.LoginSessionManager;

/**
 * The logged-in user's friends (contacts), with their online flags.
 */
public class FriendsProvider {
    private final Map<String, UserEntity> friends = new ConcurrentHashMap<>();

    public UserEntity getFriendInfo(String uid) {
        // A null uid gives null, since ConcurrentHashMap.get throws on a null key.
        return uid == null ? null : friends.get(uid);
    }

    public boolean isFriend(String uid) {
        return getFriendInfo(uid) != null;
    }

    /** Loads the friend list from the backend. */
    public void refresh(Context context) {
        // Needs a login: getLoginInfo returns null while nobody is logged in.
        String uid = LoginSessionManager.getInstance().getLoginInfo().getLoginUserId();
        new HttpTask<>("/friends?uid=" + uid, UserEntity[].class, list -> {
            // Runs on the UI thread, and only after a list was parsed, so a failed request keeps
            // the previous friends.
            friends.clear();
            for (UserEntity u : list)
                friends.put(u.getUser_uid(), u);
        }).execute();
    }
}

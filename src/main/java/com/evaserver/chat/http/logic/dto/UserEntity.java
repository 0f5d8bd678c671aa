/*
 * Holds one user's uid, nickname, remark and online flag. The constructor sets only the uid and
 * nickname, and the others keep their defaults.
 */
package com.evaserver.chat.http.logic.dto;

/**
 * A user as the backend describes one: uid, nickname, the friend's remark and online flag.
 */
public class UserEntity {
    private String user_uid;
    private String nickname;
    private String remark;
    private boolean online;

    public UserEntity(String user_uid, String nickname) {
        this.user_uid = user_uid;
        this.nickname = nickname;
    }

    public String getUser_uid() {
        return user_uid;
    }

    public String getNickname() {
        return nickname;
    }

    /** The remark when one is set, else the nickname. */
    public String getNickNameWithRemark() {
        // An empty remark counts as none. Remark "" with nickname "nick" gives "nick", and a null
        // nickname with no remark gives null.
        return remark != null && !remark.isEmpty() ? remark : nickname;
    }

    public boolean isOnline() {
        return online;
    }
}

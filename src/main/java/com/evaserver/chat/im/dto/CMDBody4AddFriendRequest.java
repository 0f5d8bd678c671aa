/*
 * Plain holder for the three fields of a friend request, filled by setters. This class has no
 * getters.
 */
package com.evaserver.chat.im.dto;

/**
 * Command body of a friend request (typeu 5 to "0").
 */
public class CMDBody4AddFriendRequest {
    private String localUserUid;
    private String friendUserUid;
    private String desc;

    public void setLocalUserUid(String localUserUid) {
        this.localUserUid = localUserUid;
    }

    public void setFriendUserUid(String friendUserUid) {
        this.friendUserUid = friendUserUid;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}

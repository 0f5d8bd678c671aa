/*
 * Holds the two uids of a reply to a friend request, fixed at construction. The typeu it is sent
 * with decides the outcome.
 */
package com.evaserver.chat.im.dto;

/**
 * Command body that accepts (typeu 8) or rejects (typeu 9) a friend request.
 */
public class CMDBody4ProcessFriendRequest {
    private String localUserUid;
    private String requestUserUid;

    public CMDBody4ProcessFriendRequest(String localUserUid, String requestUserUid) {
        this.localUserUid = localUserUid;
        this.requestUserUid = requestUserUid;
    }
}

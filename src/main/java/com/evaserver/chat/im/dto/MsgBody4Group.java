/*
 * Extends the common body with the sender's group nickname, a fingerprint and a list of
 * at-mentioned uids.
 */
package com.evaserver.chat.im.dto;

/**
 * Body of a group message: sent as typeu 44 to "0", received by each other member as typeu 45.
 */
public class MsgBody4Group extends MsgBodyRoot {
    /** The sender's nickname in the group. */
    private String nickName;
    private String fp;
    /**
     * The array is stored as passed, not copied, and may be null.
     */
    private String[] atUids;

    public String getNickName() {
        return nickName;
    }

    /** The group id. */
    public String getT() {
        return t;
    }

    public static MsgBody4Group constructGroupChatMsgBody(int msgType, String fromUid, String nickName, String groupId, String content, String fingerPrint, String[] atUids) {
        // The group id goes into the target slot t. That is why getT returns the group id and
        // handleTypeu45 stores messages by it.
        MsgBody4Group body = fill(new MsgBody4Group(), msgType, fromUid, groupId, content);
        body.nickName = nickName;
        body.fp = fingerPrint;
        body.atUids = atUids;
        return body;
    }
}

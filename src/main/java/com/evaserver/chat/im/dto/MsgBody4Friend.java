/*
 * Builds friend message bodies through MsgBodyRoot.fill. The system variant differs only in fixing
 * the type to TYPE_SYSTEM.
 */
package com.evaserver.chat.im.dto;

/**
 * Body of a friend chat message (typeu 3), or of a friend system message.
 */
public class MsgBody4Friend extends MsgBodyRoot {
    /** Message type of a system message. */
    public static final int TYPE_SYSTEM = 90;

    /**
     * fill takes the type first, then sender, target and content, so the arguments are reordered
     * here.
     */
    public static MsgBody4Friend constructFriendChatMsgBody(String fromUid, String toUid, String content, int msgType) {
        return fill(new MsgBody4Friend(), msgType, fromUid, toUid, content);
    }

    public static MsgBody4Friend constructFriendSystemMsgBody(String fromUid, String toUid, String content) {
        return fill(new MsgBody4Friend(), TYPE_SYSTEM, fromUid, toUid, content);
    }
}

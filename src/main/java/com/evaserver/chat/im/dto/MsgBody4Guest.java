/*
 * Adds the sender's nickname to the common body. The receiving side shows that name as it is.
 */
package com.evaserver.chat.im.dto;

/**
 * Body of a guest (temporary chat) message: sent as typeu 42 to "0", received as typeu 43.
 */
public class MsgBody4Guest extends MsgBodyRoot {
    private String nickName;

    public String getNickName() {
        return nickName;
    }

    public static MsgBody4Guest constructGuestChatMsgBody(int msgType, String fromUid, String nickName, String toUid, String content) {
        // toUid fills t, the target, and the nickname is set after fill because fill knows only
        // the common fields.
        MsgBody4Guest body = fill(new MsgBody4Guest(), msgType, fromUid, toUid, content);
        body.nickName = nickName;
        return body;
    }
}

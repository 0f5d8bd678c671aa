/*
 * Turns content into Message entities and gives each content type its one-line chat-list preview.
 * Every outgoing factory goes through outgoing, which sets the type number, marks the message
 * outgoing, stamps the current time and attaches the protocol fingerprint. Structured contents
 * (files, short videos, contacts, locations, call records) are stored as their Gson JSON in the
 * text field. The type numbers used here (0 to 9, and 91 for a revoked message) are the ones
 * parseMessageContentPreview switches on, so a new type needs both a factory and a preview case.
 */
package com.selsatec.chat.logic.chat_root.model;

import android.content.Context;

import com.google.gson.Gson;

/**
 * Builds Message entities and the one-line previews of message contents.
 */
public class MessageExt {

    /**
     * The fingerprint is what MessagesProvider.updateMessage and the revoke handling match on to
     * find this message again, so it must be set before the message is stored.
     */
    private static Message outgoing(int msgType, String text, String fingerPrint) {
        Message m = new Message(msgType, text, true, System.currentTimeMillis(), null);
        m.setFingerPrintOfProtocal(fingerPrint);
        return m;
    }

    public static Message createChatMsgEntity_OUTGO_TEXT(String text, String fingerPrint) {
        return outgoing(0, text, fingerPrint);
    }

    public static Message createChatMsgEntity_OUTGO_IMAGE(String fileName, String fingerPrint) {
        return outgoing(1, fileName, fingerPrint);
    }

    public static Message createChatMsgEntity_OUTGO_VOICE(String fileName, String fingerPrint) {
        return outgoing(2, fileName, fingerPrint);
    }

    public static Message createChatMsgEntity_OUTGO_GIFT$FOR$SEND(String giftText, String fingerPrint) {
        return outgoing(3, giftText, fingerPrint);
    }

    public static Message createChatMsgEntity_OUTGO_GIFT$FOR$GET(String giftText, String fingerPrint) {
        return outgoing(4, giftText, fingerPrint);
    }

    public static Message createChatMsgEntity_OUTGO_FILE(FileMeta fileMeta, String fingerPrint) {
        return outgoing(5, new Gson().toJson(fileMeta), fingerPrint);
    }

    public static Message createChatMsgEntity_OUTGO_SHORTVIDEO(FileMeta fileMeta, String fingerPrint) {
        return outgoing(6, new Gson().toJson(fileMeta), fingerPrint);
    }

    public static Message createChatMsgEntity_OUTGO_CONTACT(ContactMeta contactMeta, String fingerPrint) {
        return outgoing(7, new Gson().toJson(contactMeta), fingerPrint);
    }

    public static Message createChatMsgEntity_OUTGO_LOCATION(LocationMeta locationMeta, String fingerPrint) {
        return outgoing(8, new Gson().toJson(locationMeta), fingerPrint);
    }

    public static Message createChatMsgEntity_OUTGO_VOIPRECORD(VoipRecordMeta voipRecordMeta, String fingerPrint) {
        return outgoing(9, new Gson().toJson(voipRecordMeta), fingerPrint);
    }

    /**
     * Keeps the caller's time rather than the current one, keeps the sender's show name, and marks
     * the message incoming.
     */
    public static Message prepareChatMessageData_incoming(String fromUid, String showName, String text, Context context, long time, int msgType) {
        return new Message(msgType, text, false, time, showName);
    }

    /** The preview of a content in the chat list: the text itself for texts and system messages. */
    public static String parseMessageContentPreview(Context context, String text, int msgType) {
        // Each non-text type maps to a fixed bracketed label, so the JSON bodies of types 5 to 9
        // never reach the chat list. Type 0 and any unlisted type fall to default and preview as
        // the content itself.
        switch (msgType) {
            case 1: return "[图片]";
            case 2: return "[语音]";
            case 3: return "[礼物]";
            case 4: return "[索要礼物]";
            case 5: return "[文件]";
            case 6: return "[短视频]";
            case 7: return "[名片]";
            case 8: return "[位置]";
            case 9: return "[通话记录]";
            case 91: return "[消息已撤回]";
            default: return text;
        }
    }
}

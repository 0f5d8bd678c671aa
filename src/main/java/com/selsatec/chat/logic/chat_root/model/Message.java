/*
 * Holds one stored chat message: its type, text, direction, time and display name, plus a protocol
 * fingerprint, a quote and send flags that are set after construction. For structured types the
 * text is JSON, and getTextObject turns it back into the matching meta class.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.evaserver.chat.im.dto.QuoteMeta;
import com.google.gson.Gson;

/**
 * One chat message as the app keeps it.
 */
public class Message {
    private int msgType;
    private String text;
    private boolean outgoing;
    private long date;
    private String senderDisplayName;
    /**
     * Not set by the constructor. handleTypeu45, for example, fills it from the packet's
     * fingerprint right after building the message.
     */
    private String fingerPrintOfProtocal;
    private String fingerPrintOfParent;
    private QuoteMeta quoteMeta;
    private int sendStatusSecondary;
    private boolean forwardOutgoing;

    /**
     * Only the five core fields are set here. Fingerprints and the quote stay null,
     * sendStatusSecondary stays 0 and forwardOutgoing stays false until their setters are called.
     */
    public Message(int msgType, String text, boolean outgoing, long date, String senderDisplayName) {
        this.msgType = msgType;
        this.text = text;
        this.outgoing = outgoing;
        this.date = date;
        this.senderDisplayName = senderDisplayName;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    /** The text parsed as the meta of its type: a FileMeta for 5 and 6, a ContactMeta for 7, a LocationMeta for 8; else null. */
    public Object getTextObject() {
        // Types 5 and 6 share FileMeta. Any other type, such as 0 for text, leaves the class null
        // and skips parsing.
        Class<?> type = msgType == 5 || msgType == 6 ? FileMeta.class
                : msgType == 7 ? ContactMeta.class : msgType == 8 ? LocationMeta.class : null;
        // A new Gson is created on each call. Text that is not valid JSON makes fromJson throw,
        // while a null text gives null.
        return type == null ? null : new Gson().fromJson(text, type);
    }

    public String getFingerPrintOfProtocal() {
        return fingerPrintOfProtocal;
    }

    public void setFingerPrintOfProtocal(String fingerPrintOfProtocal) {
        this.fingerPrintOfProtocal = fingerPrintOfProtocal;
    }

    public void setFingerPrintOfParent(String fingerPrintOfParent) {
        this.fingerPrintOfParent = fingerPrintOfParent;
    }

    public QuoteMeta getQuoteMeta() {
        return quoteMeta;
    }

    public void setQuoteMeta(QuoteMeta quoteMeta) {
        this.quoteMeta = quoteMeta;
    }

    public void setSendStatusSecondary(int sendStatusSecondary) {
        this.sendStatusSecondary = sendStatusSecondary;
    }

    public void setForwardOutgoing(boolean forwardOutgoing) {
        this.forwardOutgoing = forwardOutgoing;
    }
}

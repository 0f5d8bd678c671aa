/*
 * Shared fields of every chat body. Their short names are the JSON keys, since Gson maps fields by
 * name when parsing received packets.
 */
package com.evaserver.chat.im.dto;

/**
 * Common part of a chat message body on the wire: message type, content, sender, target and quote.
 */
public class MsgBodyRoot {
    /** Message type (0 text, 1 image, ... 91 revoke). */
    protected int ty;
    /** Content. */
    protected String m;
    /** Sender uid. */
    protected String f;
    /** Target: a uid, or the group id of a group message. */
    protected String t;
    /**
     * Stays null unless setQuoteMeta is called or the parsed JSON contains it.
     */
    protected QuoteMeta quoteMeta;

    public int getTy() {
        return ty;
    }

    public String getM() {
        return m;
    }

    public String getF() {
        return f;
    }

    public QuoteMeta getQuoteMeta() {
        return quoteMeta;
    }

    public void setQuoteMeta(QuoteMeta quoteMeta) {
        this.quoteMeta = quoteMeta;
    }

    /**
     * The method is generic so that each subclass gets its own type back without a cast. It
     * overwrites the four fields and leaves quoteMeta unchanged.
     */
    protected static <T extends MsgBodyRoot> T fill(T body, int ty, String f, String t, String m) {
        body.ty = ty;
        body.f = f;
        body.t = t;
        body.m = m;
        return body;
    }
}

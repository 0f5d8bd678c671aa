/*
 * Holds the quoted message's fingerprint, sender uid and content, all fixed at construction. Only
 * the content has a getter.
 */
package com.evaserver.chat.im.dto;

/**
 * The message that a message quotes.
 */
public class QuoteMeta {
    private String fingerPrint;
    private String senderUid;
    private String content;

    public QuoteMeta(String fingerPrint, String senderUid, String content) {
        this.fingerPrint = fingerPrint;
        this.senderUid = senderUid;
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}

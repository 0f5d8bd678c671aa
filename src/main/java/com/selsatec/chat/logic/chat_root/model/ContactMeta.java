/*
 * Holds the shared contact's uid and nickname, which Message.getTextObject parses from type 7
 * text.
 */
package com.selsatec.chat.logic.chat_root.model;

/**
 * Content of a contact card message (type 7).
 */
public class ContactMeta {
    private String uid;
    private String nickName;

    public ContactMeta(String uid, String nickName) {
        this.uid = uid;
        this.nickName = nickName;
    }
}

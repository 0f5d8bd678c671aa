/*
 * Holds a call record's type and duration. MessageExt serializes it with Gson into the text of a
 * type 9 message, so these field names become the JSON keys.
 */
package com.selsatec.chat.logic.chat_root.model;

/**
 * Content of a call record message (type 9): the kind of call and how long it lasted.
 */
public class VoipRecordMeta {
    private int voipType;
    private long durationMs;

    public VoipRecordMeta(int voipType, long durationMs) {
        this.voipType = voipType;
        this.durationMs = durationMs;
    }
}

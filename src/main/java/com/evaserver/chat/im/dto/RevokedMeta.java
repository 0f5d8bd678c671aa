/*
 * Holds only the revoked message's fingerprint, set once by the constructor.
 */
package com.evaserver.chat.im.dto;

/**
 * Content of a revoke (type 91): the fingerprint of the message taken back.
 */
public class RevokedMeta {
    private String fingerPrint;

    public RevokedMeta(String fingerPrint) {
        this.fingerPrint = fingerPrint;
    }
}

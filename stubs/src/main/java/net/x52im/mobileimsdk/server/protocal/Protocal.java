/*
 * Stand-in for the IM SDK's protocol class (stubs/): only what the app calls, written from its callers.
 */
package net.x52im.mobileimsdk.server.protocal;

import java.util.UUID;

public class Protocal {
    /** A new fingerprint that names one message on the wire. */
    public static String genFingerPrint() {
        return UUID.randomUUID().toString();
    }
}

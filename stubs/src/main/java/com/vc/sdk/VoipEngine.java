/*
 * Stand-in for the VoIP SDK's engine (stubs/): no calls are placed; it only keeps the app's event
 * listener and hands it the events that the engine delivers.
 */
package com.vc.sdk;

import com.vc.sdk.iface.IReceiveEventListener;

public class VoipEngine {
    private static IReceiveEventListener listener;

    public static void setReceiveEventListener(IReceiveEventListener l) {
        listener = l;
    }

    /** An event from the call engine, such as the peer's agreement (types 1 and 2). */
    public static void deliverEvent(int eventType, long fromAccount, byte[] extens) {
        if (listener != null)
            listener.onReceiveEvent(eventType, fromAccount, extens);
    }
}

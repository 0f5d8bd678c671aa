/*
 * Stand-in for the VoIP SDK's event listener interface (stubs/).
 */
package com.vc.sdk.iface;

public interface IReceiveEventListener {
    void onReceiveEvent(int eventType, long fromAccount, byte[] extens);
}

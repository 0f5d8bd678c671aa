/*
 * Stand-in for the IM SDK's data event interface (stubs/).
 */
package net.x52im.mobileimsdk.android.event;

public interface ChatMessageEvent {
    /** A packet arrived from fromUid. */
    void onReceiveMessage(String fingerPrint, String fromUid, String dataContent, int typeu);

    /** The server reported an error. */
    void onErrorResponse(int errorCode, String errorMsg);
}

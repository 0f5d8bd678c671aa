/*
 * Stand-in for the IM SDK's connection event interface (stubs/).
 */
package net.x52im.mobileimsdk.android.event;

import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

public interface ChatBaseEvent {
    /** The link to the server closed. */
    void onLinkClose(int errorCode);

    /** The server kicked this login out. */
    void onKickout(PKickoutInfo kickoutInfo);

    /** The server answered the login; 0 is success. */
    void onLoginResponse(int code);
}

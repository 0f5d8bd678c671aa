/*
 * Stand-in for the IM SDK's connection event interface (stubs/).
 */
package f3;

import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

public interface a_2 {
    /** The link to the server closed. */
    void a(int errorCode);

    /** The server kicked this login out. */
    void b(PKickoutInfo kickoutInfo);

    /** The server answered the login; 0 is success. */
    void c(int code);
}

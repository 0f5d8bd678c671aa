/*
 * Stand-in for the IM SDK's kick-out notice (stubs/): the server's code and reason.
 */
package net.x52im.mobileimsdk.server.protocal.s;

public class PKickoutInfo {
    private final int code;
    private final String reason;

    public PKickoutInfo(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}

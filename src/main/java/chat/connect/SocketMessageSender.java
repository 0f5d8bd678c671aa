/*
 * Forwards a packet unchanged to the ImClient singleton and returns its result code, with no
 * checks or retries added.
 */
package chat.connect;

import net.x52im.mobileimsdk.android.ImClient;

/**
 * Sends a packet through the IM client.
 */
public class SocketMessageSender {
    /** @return 0 when it was sent, else the client's error code */
    public static int send(String toId, String data, boolean qos, String fingerPrint, int typeu) {
        return ImClient.getInstance().send(toId, data, qos, fingerPrint, typeu);
    }
}

/*
 * Applies a peer's revoke by rewriting the stored message in place. It loads the chat with
 * fromUid, changes each message with the matching fingerprint to type 91 with the revoke content,
 * and writes it back through updateMessage.
 */
package revoke;

import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;

import core.MessagesProvider;

/**
 * Takes back a message that the peer revoked.
 */
public class MessageRevokeHandler {
    /**
     * The stored message with this fingerprint in the chat with fromUid becomes a revoked notice
     * (type 91, the revoke's content).
     */
    public static void handleRevoke(int chatTarget, String fingerPrint, String fromUid, String content) {
        MessagesProvider provider = MyApplication.getInstance().getSessionManager().getMessagesProvider();
        // A null fingerprint matches nothing, and an unknown one leaves the chat unchanged. Every
        // match is written back.
        for (Message m : provider.getMessages(fromUid)) {
            if (fingerPrint != null && fingerPrint.equals(m.getFingerPrintOfProtocal())) {
                m.setMsgType(91);
                m.setText(content);
                provider.updateMessage(fromUid, m);
            }
        }
    }
}

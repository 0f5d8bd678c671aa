/*
 * Builds an outgoing voice message with a fresh protocol fingerprint, stores it through
 * MessageRouter and, when asked, sends it through ChatMessageSender. The send uses the same
 * fingerprint, which ties the sent message to its stored copy.
 */
package voice;

import android.app.Activity;
import android.content.Context;

import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;

import java.util.Observer;

import app.chat.send.ChatMessageSender;
import app.chat.send.MessageRouter;

import net.x52im.mobileimsdk.server.protocal.Protocal;

/**
 * Sends voice messages.
 */
public class AudioMessageSender {
    /**
     * Stores the outgoing voice message in the chat; with send true it also sends it (type 2).
     * The observer, when given, gets the built message.
     */
    public static void sendVoiceMessage(Context ctx, boolean send, String toUid, String toName, int chatType, String fileName, Observer observer) {
        String fingerPrint = Protocal.genFingerPrint();
        Message msg = MessageExt.createChatMsgEntity_OUTGO_VOICE(fileName, fingerPrint);
        // The secondary send status is set only on a message that will be sent; a message that is
        // only stored keeps its default.
        if (send)
            msg.setSendStatusSecondary(0);
        // Only chat types 0, 1 and 2 are stored and sent. For any other type the message is still
        // built and the observer is still notified.
        if (chatType == 0 || chatType == 1 || chatType == 2) {
            MessageRouter.saveMessage(ctx, chatType, toUid, msg);
            // Only chat type 1 passes toName to the sender. The Activity cast needs ctx to be an
            // Activity whenever send is true.
            if (send)
                ChatMessageSender.sendVoice((Activity) ctx, chatType, toUid, chatType == 1 ? toName : null, fileName, fingerPrint, null);
        }
        // The observer is called directly, with a null Observable, on the calling thread.
        if (observer != null)
            observer.update(null, msg);
    }
}

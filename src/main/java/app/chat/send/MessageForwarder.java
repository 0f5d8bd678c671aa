/*
 * Re-sends or forwards an existing Message to a chat by calling the sender for its message type
 * with the stored text or metadata. forward refuses a null message, and when isForward is false it
 * also refuses incoming ones; both cases end in a "data incomplete" alert. Types without a case
 * get an "unsupported" alert naming the type and whether it was a resend or a forward.
 */
package app.chat.send;

import android.app.Activity;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;

import java.util.Observer;

import chat.file.FileSender;

import chat.shortvideo.ShortVideoSender;

import voice.AudioMessageSender;

/**
 * Dispatches message forwarding and resending based on the original message type.
 * Routes each type to the sender responsible for it.
 */
public abstract class MessageForwarder {

    /**
     * isForward is always false here, so this is a resend: only outgoing messages pass, text keeps
     * its quote, and no observer is notified.
     */
    public static void forwardMessage(Activity context, int chatType, Message msg, String chatUid, String chatName) {
        forward(context, false, chatType, msg, chatUid, chatName, null);
    }

    public static void forward(
            Activity context, boolean isForward, int chatType, Message msg,
            String chatUid, String chatName, Observer msgSendObserver
    ) {
        if (msg != null && (isForward || msg.isOutgoing())) {
            switch (msg.getMsgType()) {
                case 0: // 文本
                    // A forward drops the original quote while a resend keeps it. No @-mentions
                    // are passed in either case.
                    ChatMessageSender.sendText(context, chatType, chatUid, chatName, msg.getText(), (isForward ? null : msg.getQuoteMeta()), null, msgSendObserver);
                    return;
                case 1: // 图片
                    PreviewAndSendActivity.sendImageMessage(context, isForward, chatUid, chatName, chatType, msg.getText(), msgSendObserver);
                    return;
                case 2: // 语音
                    AudioMessageSender.sendVoiceMessage(context, isForward, chatUid, chatName, chatType, msg.getText(), msgSendObserver);
                    return;
                case 3:
                    ChatMessageSender.sendGiftSend(context, chatType, chatUid, chatName, msg.getText(), msgSendObserver);
                    return;
                case 4:
                    ChatMessageSender.sendGiftGet(context, chatType, chatUid, chatName, msg.getText(), msgSendObserver);
                    return;
                case 5: { // 文件
                    // The file and video cases unpack FileMeta from getTextObject and re-send by
                    // path and MD5; files also pass the length. These senders receive isForward
                    // themselves.
                    FileMeta fm = (FileMeta) msg.getTextObject();
                    FileSender.sendFileWithObserver(context, isForward, chatUid, chatName, chatType, fm.getFilePath(), fm.getFileMd5(), fm.getFileLength(), msgSendObserver);
                }
                return;
                case 8: // 位置
                    // Location and contact reuse the stored meta object directly.
                    // ChatMessageSender re-serializes it and generates a new fingerprint.
                    ChatMessageSender.sendLocation(context, chatType, chatUid, chatName, (LocationMeta) msg.getTextObject(), msgSendObserver);
                    return;
                case 7: // 名片
                    ChatMessageSender.sendContact(context, chatType, chatUid, chatName, (ContactMeta) msg.getTextObject(), msgSendObserver);
                    return;
                case 6: { // 短视频
                    FileMeta fm = (FileMeta) msg.getTextObject();
                    ShortVideoSender.sendFileMessage(context, isForward, chatUid, chatName, chatType, fm.getFilePath(), fm.getFileMd5(), msgSendObserver);
                }
                return;
                default:
                    WidgetUtils.showAlert(context, context.getResources().getString(R.string.general_prompt), "暂时不支持" + (!isForward ? "重发" : "转发") + "类型为" + msg.getMsgType() + "的消息！");
                    return;
            }
        }
        // This line is reached only when the guard above fails, because every switch case returns.
        WidgetUtils.showAlert(context, context.getResources().getString(R.string.general_prompt), "数据不完整，无法进行消息" + (!isForward ? "重发" : "转发") + "！");
    }
}

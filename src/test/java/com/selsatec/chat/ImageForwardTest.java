/*
 * Covers the image preview-and-send screen and the forwarding and resending of messages. preview()
 * opens PreviewAndSendActivity with data type, path, target uid and chat type extras; pressing
 * send must store the image under an MD5-based name, record an outgoing type-1 message and deliver
 * it to B. The forwarding tests push one message of each kind through MessageForwarder and compare
 * the ty each arrives with, and they check the alerts for an unsupported type and for incomplete
 * data.
 */
package com.selsatec.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.evaserver.chat.im.dto.MsgBody4Friend;
import com.evaserver.chat.im.dto.QuoteMeta;
import com.google.gson.Gson;
import com.selsatec.android.widget.ImageViewActivity;
import com.selsatec.chat.logic.chat_root.model.ContactMeta;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;
import com.selsatec.chat.logic.chat_root.model.VoipRecordMeta;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import app.chat.send.MessageForwarder;
import files.FileCleaner;

public class ImageForwardTest extends ChatTestBase {

    private PreviewAndSendActivity preview(int dataType, String path) {
        // The tests use data type 0 with a file path and 1 with a content URI; the chat type is
        // passed as the string "0".
        Intent intent = new Intent(app, PreviewAndSendActivity.class)
                .putExtra(ImageViewActivity.EXTRA_IMAGE_DATA_TYPE, dataType)
                .putExtra(ImageViewActivity.EXTRA_IMAGE_PATH, path)
                .putExtra(ImageViewActivity.EXTRA_TO_UID, B)
                .putExtra(ImageViewActivity.EXTRA_CHAT_TYPE, "0");
        return Robolectric.buildActivity(PreviewAndSendActivity.class, intent).setup().get();
    }

    /**
     * Assumes a dialog has been shown; it fails with an exception when there is none.
     */
    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void previewShowsTheImageAndSendStoresAndSendsItUnderItsMd5Name() throws Exception {
        List<Packet> atB = chatWithB();
        File jpeg = new File(app.getFilesDir(), "camera.jpg");
        // Writes a real 64x48 JPEG with the JVM's ImageIO so the activity has a decodable file.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        PreviewAndSendActivity screen = preview(0, jpeg.getPath());
        assertEquals(app.getString(R.string.chat_sendpic_preview_and_send_title), screen.getTitle());
        Button send = screen.findViewById(R.id.action_button);
        assertEquals(View.VISIBLE, send.getVisibility());
        assertEquals(app.getString(R.string.chat_sendpic_image_view_sendpic), send.getText().toString());
        // In send mode the screen must hide the save view and show only the send button.
        assertEquals(View.GONE, screen.findViewById(R.id.save_view).getVisibility());

        send.performClick();
        assertTrue(screen.isFinishing());
        // Read right after the click with no waitFor, so the message has to be stored before
        // performClick returns.
        Message m = sm().getMessagesProvider().getMessages(B).get(0);
        assertEquals(1, m.getMsgType());
        assertTrue(m.isOutgoing());
        File saved = new File(app.getFilesDir(), m.getText());
        // The MD5 is computed over the saved file's own bytes, and the saved name must equal that
        // hex digest plus .jpg.
        assertEquals(FileCleaner.md5Hex(FileCleaner.readBytes(saved)) + ".jpg", saved.getName());
        // The camera file must be removed once it has been stored under the new name.
        assertFalse(jpeg.exists());
        waitFor(() -> !atB.isEmpty());
        MsgBody4Friend body = new Gson().fromJson(atB.get(0).data(), MsgBody4Friend.class);
        assertEquals(1, body.getTy());
        // The wire body's m must be the same stored file name that the local message keeps in its
        // text.
        assertEquals(m.getText(), body.getM());
    }

    @Test
    public void failedCompressionShowsItsToastAndCloses() {
        login(A);
        // This URI resolves to nothing, so compression fails.
        PreviewAndSendActivity screen = preview(1, "content://nothing/1");
        screen.findViewById(R.id.action_button).performClick();
        assertEquals(app.getString(R.string.chat_sendpic_preview_and_send_compressfailed), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // Nothing must be stored when compression fails.
        assertTrue(sm().getMessagesProvider().getMessages(B).isEmpty());
    }

    @Test
    public void eachForwardedTypeReachesTheFriendWithItsType() {
        List<Packet> atB = chatWithB();
        String path = new File(app.getFilesDir(), "x.bin").getPath();
        // The FileMeta has a placeholder MD5 and length, and no file exists at the path; the test
        // expects the forward to reach B anyway.
        FileMeta fm = new FileMeta("x.bin", "0123", 5, path);
        Message[] messages = {
                MessageExt.createChatMsgEntity_OUTGO_TEXT("转发的话", "f0"),
                MessageExt.createChatMsgEntity_OUTGO_IMAGE("p.jpg", "f1"),
                MessageExt.createChatMsgEntity_OUTGO_VOICE("v.amr", "f2"),
                MessageExt.createChatMsgEntity_OUTGO_GIFT$FOR$SEND("花", "f3"),
                MessageExt.createChatMsgEntity_OUTGO_GIFT$FOR$GET("糖", "f4"),
                MessageExt.createChatMsgEntity_OUTGO_FILE(fm, "f5"),
                MessageExt.createChatMsgEntity_OUTGO_SHORTVIDEO(fm, "f6"),
                MessageExt.createChatMsgEntity_OUTGO_CONTACT(new ContactMeta(C, "小刚"), "f7"),
                MessageExt.prepareChatMessageData_incoming(C, "小刚", new Gson().toJson(new LocationMeta(1, 2, "家")), app, 0, 8)};
        for (Message m : messages)
            MessageForwarder.forward(chat, true, 0, m, B, "小红", null);
        waitFor(() -> atB.size() == messages.length);
        List<Integer> types = new ArrayList<>();
        for (Packet p : atB)
            types.add(new Gson().fromJson(p.data(), MsgBody4Friend.class).getTy());
        // Sorted before comparing because the nine sends may arrive at B in any order.
        types.sort(null);
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8), types);
    }

    @Test
    public void resentTextKeepsItsOwnQuote() {
        List<Packet> atB = chatWithB();
        Message mine = MessageExt.createChatMsgEntity_OUTGO_TEXT("回复", "f0");
        // The quote is attached before resending; the body B receives must still carry its
        // content.
        mine.setQuoteMeta(new QuoteMeta("q", B, "原话"));
        MessageForwarder.forwardMessage(chat, 0, mine, B, "小红");
        waitFor(() -> !atB.isEmpty());
        assertEquals("原话", new Gson().fromJson(atB.get(0).data(), MsgBody4Friend.class).getQuoteMeta().getContent());
    }

    @Test
    public void unsupportedTypeAndIncompleteDataShowTheirAlerts() {
        login(A);
        Activity chat = openChat(B);
        // A voip record, type 9, is refused, and the type number appears in the alert text.
        MessageForwarder.forward(chat, true, 0, MessageExt.createChatMsgEntity_OUTGO_VOIPRECORD(new VoipRecordMeta(1, 2), "f9"), B, "小红", null);
        assertEquals("暂时不支持转发类型为9的消息！", alertMessage());
        MessageForwarder.forward(chat, true, 0, null, B, "小红", null);
        assertEquals("数据不完整，无法进行消息转发！", alertMessage());
        // A resend of an incoming message is expected to fail with the incomplete-data alert for
        // resending.
        MessageForwarder.forwardMessage(chat, 0, MessageExt.prepareChatMessageData_incoming(B, "小红", "hi", app, 0, 0), B, "小红");
        assertEquals("数据不完整，无法进行消息重发！", alertMessage());
    }
}

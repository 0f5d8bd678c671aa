/*
 * Checks file and short video sending from the chat with B: the sender uploads over HTTP, then
 * sends an IM message whose body wraps a FileMeta as JSON, and the test fetches the bytes back
 * from the download URL. It also covers the refusals before sending (missing path, directory,
 * empty or oversized file), duplicate suppression through the upload task manager keyed by MD5, a
 * failed upload, and the confirm, rename and first-frame steps for recordings. Test files are
 * written in the app's files dir with a fixed byte pattern so contents can be compared byte for
 * byte.
 */
package com.selsatec.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import com.evaserver.chat.im.dto.MsgBody4Friend;
import com.google.gson.Gson;
import com.selsatec.chat.logic.chat_root.model.FileMeta;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import chat.file.FileDownloadPaths;
import chat.file.FileSender;
import chat.shortvideo.ShortVideoFiles;
import chat.shortvideo.ShortVideoSender;
import core.ShortVideoConfig;
import files.FileUtils;

public class FileTest extends ChatTestBase {

    private File file(String name, int size) throws Exception {
        File f = new File(app.getFilesDir(), name);
        byte[] bytes = new byte[size];
        // Byte i is i*7 truncated to a byte; for example i=40 gives 280, stored as 24. The content
        // is not uniform, so a download that starts at the wrong offset fails the comparison.
        for (int i = 0; i < size; i++)
            bytes[i] = (byte) (i * 7);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /**
     * Reads the whole response; the forward test relies on a missing file raising
     * FileNotFoundException from openStream.
     */
    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static FileMeta sentMeta(Packet p) {
        // Two decodes: the packet data is MsgBody4Friend JSON, and its m field is itself the JSON
        // of a FileMeta.
        return new Gson().fromJson(new Gson().fromJson(p.data(), MsgBody4Friend.class).getM(), FileMeta.class);
    }

    @Test
    public void fileIsUploadedSentAndDownloadableFromAnOffset() throws Exception {
        List<Packet> atB = chatWithB();
        File f = file("report.pdf", 3000);
        new FileSender(chat, 0, B, "小红", f.getPath()).sendFileAsync();
        waitFor(() -> !atB.isEmpty());

        // A file message is expected to travel with ty 5, and the local copy is stored with the
        // same message type.
        assertEquals(5, new Gson().fromJson(atB.get(0).data(), MsgBody4Friend.class).getTy());
        FileMeta meta = sentMeta(atB.get(0));
        assertEquals("report.pdf", meta.getFileName());
        assertEquals(3000, meta.getFileLength());
        assertEquals(FileUtils.md5(f.getPath()), meta.getFileMd5());
        assertEquals(5, sm().getMessagesProvider().getMessages(B).get(0).getMsgType());
        // The task keyed by the MD5 must be gone once sending finishes, or a later send of the
        // same file would be refused as a duplicate.
        assertFalse(sm().getUploadTaskManager().containsTask(meta.getFileMd5()));

        byte[] bytes = Files.readAllBytes(f.toPath());
        assertArrayEquals(bytes, download(FileDownloadPaths.buildDownloadUrl(app, meta.getFileMd5(), 0)));
        // Offset 1000 of a 3000-byte file must return exactly bytes 1000 to 2999, the last 2000
        // bytes.
        byte[] tail = download(FileDownloadPaths.buildDownloadUrl(app, meta.getFileMd5(), 1000));
        assertArrayEquals(java.util.Arrays.copyOfRange(bytes, 1000, 3000), tail);
        // The storage path is the files dir plus FILE_DIR_SUFFIX with a trailing slash added.
        assertEquals(app.getFilesDir().getAbsolutePath() + ShortVideoConfig.FILE_DIR_SUFFIX + "/", FileDownloadPaths.getStoragePathWithSlash());
    }

    @Test
    public void missingFolderEmptyAndOversizedFilesAreRefused() throws Exception {
        login(A);
        Activity chat = openChat(B);
        // Each failed check returns false; a missing path and a directory get toasts, while empty
        // and oversized files get the size alert.
        assertFalse(new FileSender(chat, 0, B, null, "/no/such/file").checkFileBeforeSend());
        assertEquals("文件不存在，发送已被取消！", ShadowToast.getTextOfLatestToast());
        assertFalse(new FileSender(chat, 0, B, null, app.getFilesDir().getPath()).checkFileBeforeSend());
        assertEquals("不是文件，发送已被取消！", ShadowToast.getTextOfLatestToast());
        assertFalse(new FileSender(chat, 0, B, null, file("empty.txt", 0).getPath()).checkFileBeforeSend());
        assertEquals("文件超限提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        File big = new File(app.getFilesDir(), "big.bin");
        try (RandomAccessFile r = new RandomAccessFile(big, "rw")) {
            // One byte over MAX_FILE_SIZE, the smallest size that must be refused, made by setting
            // the length rather than writing the bytes.
            r.setLength(ShortVideoConfig.MAX_FILE_SIZE + 1);
        }
        assertFalse(new FileSender(chat, 0, B, null, big.getPath()).checkFileBeforeSend());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("20MB"));
    }

    @Test
    public void sameMd5WhileItsUploadRunsIsRefused_aForwardIsNotUploaded() throws Exception {
        List<Packet> atB = chatWithB();
        File f = file("a.txt", 10);
        String md5 = FileUtils.md5(f.getPath());
        // Registering the MD5 first makes the sender see an upload of this file already running.
        sm().getUploadTaskManager().addTask(md5);
        FileSender.sendFile(chat, false, B, null, 0, f.getPath(), md5);
        assertEquals("文件a.txt已经在发送中，无需重复发送！", ShadowToast.getTextOfLatestToast());
        settle();
        assertTrue(atB.isEmpty());

        // With the flag set to true the message is sent without an upload, so the download below
        // must fail with not found.
        FileSender.sendFile(chat, true, B, null, 0, f.getPath(), md5);
        waitFor(() -> !atB.isEmpty());
        assertEquals(md5, sentMeta(atB.get(0)).getFileMd5());
        try {
            download(FileDownloadPaths.buildDownloadUrl(app, md5, 0));
            throw new AssertionError("a forward uploaded the file");
        } catch (java.io.FileNotFoundException expected) {
        }
    }

    @Test
    public void failedUploadTellsTheUserAndSendsNothing() throws Exception {
        List<Packet> atB = chatWithB();
        File f = file("a.txt", 10);
        String md5 = FileUtils.md5(f.getPath());
        // Nothing listens on port 1, so the upload fails; the next startBackend restores HTTP_URL.
        ShortVideoConfig.HTTP_URL = "http://localhost:1";
        FileSender.sendFile(chat, false, B, null, 0, f.getPath(), md5);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("文件a.txt上传失败，发送已被取消！", ShadowToast.getTextOfLatestToast());
        // The task is cleared on failure as well, so the user can retry the same file.
        assertFalse(sm().getUploadTaskManager().containsTask(md5));
        settle();
        assertTrue(atB.isEmpty());
    }

    @Test
    public void confirmedRecordingIsRenamedUploadedAndSentAsShortVideo() throws Exception {
        List<Packet> atB = chatWithB();
        File rec = file("rec.mp4", 4000);
        String md5 = FileUtils.md5(rec.getPath());
        // The expected new name is the MD5 of the recording, an underscore, the duration and .mp4;
        // with 2000 that is the MD5 followed by _2000.mp4.
        File renamed = new File(app.getFilesDir(), md5 + "_2000.mp4");
        // The frame is registered under the renamed path because the test expects the first frame
        // to be read from the file after it is renamed.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(renamed.getPath()), 0,
                Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        new ShortVideoSender(chat, 0, B, null, rec.getPath(), 2000, false).send();
        // send() only shows the confirm dialog; the positive button starts the rename, upload and
        // send.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !atB.isEmpty());

        assertEquals(6, new Gson().fromJson(atB.get(0).data(), MsgBody4Friend.class).getTy());
        assertEquals(renamed.getName(), sentMeta(atB.get(0)).getFileName());
        assertTrue(renamed.exists() && !rec.exists());
        assertTrue(new File(ShortVideoFiles.getFirstFrameDir() + ShortVideoFiles.getFirstFrameFileName(renamed.getName())).exists());
        // Renaming keeps the bytes, so the MD5 of the original recording addresses the uploaded
        // renamed file.
        assertArrayEquals(Files.readAllBytes(renamed.toPath()), download(FileDownloadPaths.buildDownloadUrl(app, md5, 0)));
    }

    @Test
    public void tooShortRecordingIsRefused_cancelDeletesTheRecording() throws Exception {
        login(A);
        Activity chat = openChat(B);
        File shortRec = file("short.mp4", 100);
        // A 500 ms recording must be refused with a toast before any dialog, and the file must
        // stay on disk.
        new ShortVideoSender(chat, 0, B, null, shortRec.getPath(), 500, false, false).send();
        assertEquals("视频时间太短，发送已被取消！", ShadowToast.getTextOfLatestToast());
        assertTrue(shortRec.exists());

        File rec = file("rec.mp4", 100);
        new ShortVideoSender(chat, 0, B, null, rec.getPath(), 2000, true).send();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("15秒"));
        // Cancelling the confirm dialog must delete the recording, which settle gives time to
        // happen.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(rec.exists());
    }
}

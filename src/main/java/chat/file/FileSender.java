/*
 * Sends a local file as a chat message in two phases. First a local step checks the file, computes
 * its MD5 in a background task and may store an outgoing message. Then a send step runs as an
 * Observer callback. For a new file the callback goes to FileUploader and runs after the upload; a
 * forwarded file skips the upload and the callback runs at once. Instance use is
 * checkFileBeforeSend and then sendFileAsync; the static methods can be called directly when the
 * MD5 is known.
 */
package chat.file;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import files.FileUtils;

import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.FileMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.model.MessageExt;

import core.ShortVideoConfig;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import app.chat.send.ChatMessageSender;
import app.chat.send.MessageRouter;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import upload.UploadTaskManager;

import text.StringUtils;

/**
 * 文件发送上层工具类.
 *
 */
public class FileSender {
    private final static String TAG = "FileSender";

    private Context context = null;
    /**
     * Only 0, 1 and 2 produce a stored local message and a sent chat message; other values do
     * neither.
     */
    protected int chatType = 0;
    protected String toUid;
    protected String toName;
    private String filePath;

    public FileSender(Context context, int chatType,
                      String toUid, String toName, String filePath) {
        this.context = context;
        this.chatType = chatType;
        this.toUid = toUid;
        this.toName = toName;
        this.filePath = filePath;
    }

    /**
     * 完整的发送文件方法.
     *
     * @param context
     * @param isForward    是否消息转发状态
     * @param toUid        好友或群聊uid
     * @param toName       好友或群聊昵称
     * @param chatType     聊天消息类型
     * @param filePath     文件的地址
     * @param fileMD5      文件MD5
     */
    public static void sendFile(Context context, boolean isForward, String toUid, String toName, int chatType, String filePath, String fileMD5) {
        //调用发送文件方法
        sendFileWithObserver(context, isForward, toUid, toName, chatType, filePath, fileMD5, 0L, null);
    }

    /**
     * fileLength is used as the size only when File.length() reports 0, which it also does for a
     * missing file. observer is handed on to ChatMessageSender once the upload or forward
     * step finishes.
     */
    public static void sendFileWithObserver(Context context, boolean isForward, final String toUid, final String toName, final int chatType, final String filePath, final String fileMD5, long fileLength, final Observer observer) {
        //实例化或得到一个文件
        File file = new File(filePath);
        //文件名称
        final String fileName = file.getName();
        //文件大小，文件长度为0时使用传入的大小
        final long fileSize = file.length() == 0L ? fileLength : file.length();
        //上传逻辑判断，判断是否存在相同上传任务
        if (!isForward) {
            // The duplicate check runs only for new uploads and keys on the MD5, so the same
            // content under another path is also refused. A null task manager skips the check.
            UploadTaskManager ts = MyApplication.getInstance(context).getSessionManager().getUploadTaskManager();
            if (ts != null
                    && ts.containsTask(fileMD5)) {
                Log.d(TAG, "【大文件上传】要上传的大文件：" + filePath + "， 已存在相同的上传任务，本次任务没有继续！");
                WidgetUtils.showToast(context, "文件" + fileName + "已经在发送中，无需重复发送！", WidgetUtils.ToastType.INFO);
                return;
            }
        }
        //消息指纹
        final String fingerPrint = Protocal.genFingerPrint();
        //本地消息体对象
        FileMeta fm = new FileMeta(fileName, fileMD5, fileSize, filePath);
        //chatType为0、1、2时生成本地消息
        final Message myLastMessage = (chatType == 0 || 1 == chatType || 2 == chatType)
                ? MessageRouter.saveMessage(context, chatType, toUid, MessageExt.createChatMsgEntity_OUTGO_FILE(fm, fingerPrint)) : null;

        //发送文件消息的回调
        Observer taskObserver = (observable, data) -> {
            // The lambda captures the arguments, so the stored message and the message sent later
            // carry the same fingerprint.
            sendMessageAfterUpload(fileName, fileMD5, fileSize, chatType, context, toUid, fingerPrint, observer, toName, observable, data);
        };
        //如果不是消息转发状态，则走正常的上传流程
        if (!isForward) {
            // The upload gets taskObserver, and the chat message is sent only through that
            // callback.
            FileUploader.upload(context, fileName, filePath, fileMD5, myLastMessage, taskObserver);
        }
        //否则消息转发
        else {
            // A forwarded file is not uploaded. The message, when there is one, is marked with
            // secondary status 3 and as forwarded, then the send callback is invoked directly on
            // this thread.
            if (myLastMessage != null) {
                myLastMessage.setSendStatusSecondary(3);
                myLastMessage.setForwardOutgoing(true);
            }
            // This call is synchronous, so for a forward the chat message is sent before
            // sendFileWithObserver returns.
            taskObserver.update(null, null);
        }

    }

    private static void sendMessageAfterUpload(String fileName, String fileMD5, long fileSize,
                                               int chatType, Context context, String toUid, String fingerPrint, Observer observer,
                                               String toName, Observable observable, Object arg) {
        // The local path is left null here, unlike the FileMeta stored in the local message, so
        // only name, MD5 and size are sent.
        FileMeta fm = new FileMeta(fileName, fileMD5, fileSize, null);
        // Only type 1 passes toName on. Types other than 0, 1 and 2 send nothing. context
        // must be an Activity for the cast.
        switch (chatType) {
            case 1:
                ChatMessageSender.sendFile((Activity) context, chatType, toUid, toName, fm, fingerPrint, observer);
                return;
            case 2:
                ChatMessageSender.sendFile((Activity) context, chatType, toUid, null, fm, fingerPrint, observer);
                return;
            case 0:
                ChatMessageSender.sendFile((Activity) context, chatType, toUid, null, fm, fingerPrint, observer);
                return;
        }
    }

    /**
     * Returns true only for an existing regular file whose length is above 0 and at most
     * MAX_FILE_SIZE, and each rejection shows its own toast or alert. A null filePath makes new
     * File throw NullPointerException, which the catch turns into a retry toast and a false
     * result.
     */
    public boolean checkFileBeforeSend() {
        boolean ret = false;
        try {
            File fe = new File(filePath);
            if (filePath == null || !fe.exists()) {
                Log.w(TAG, "【SendFile】要发送的文件" + filePath + "不存在，本地发送没有继续！");
                WidgetUtils.showToast(context, "文件不存在，发送已被取消！", WidgetUtils.ToastType.WARN);
                return false;
            } else {
                if (fe.isDirectory()) {
                    Log.w(TAG, "【SendFile】要发送的" + filePath + "不是文件，本地发送没有继续！");
                    WidgetUtils.showToast(context, "不是文件，发送已被取消！", WidgetUtils.ToastType.WARN);
                    return false;
                } else {
                    // Empty files fail this test too and get the same over-limit alert. E.g. if
                    // MAX_FILE_SIZE were 10 MB, both a 12 MB file and a 0-byte file would be
                    // refused here.
                    if (fe.length() > ShortVideoConfig.MAX_FILE_SIZE || fe.length() <= 0L) {
                        Log.w(TAG, "【SendFile】要发送的文件" + filePath + "大小非法，(MAX="
                                + ShortVideoConfig.MAX_FILE_SIZE + "字节)，本地发送没有继续！");
                        WidgetUtils.showAlert(context, "文件超限提示", "文件过大，当前允许最大发送"
                                + StringUtils.formatSize(ShortVideoConfig.MAX_FILE_SIZE, 0) + "的文件，本次发送已取消！");
                        return false;
                    } else {
                        ret = true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "【SendFile】文件发送前的检查过程中出错了！", e);
            WidgetUtils.showToast(context, "文件发送失败，请重试！", WidgetUtils.ToastType.INFO);
        }
        return ret;
    }


    /**
     * Does nothing unless checkFileBeforeSend passes. The MD5 is computed in doInBackground and
     * the send starts from onPostExecuteImpl with isForward false, so the upload path and its
     * duplicate-task check are always taken.
     */
    public void sendFileAsync() {
        if (checkFileBeforeSend()) {
            File fe = new File(filePath);
            new DataLoadingAsyncTask(context, "文件准备中，请稍候..") {
                @Override
                protected Object doInBackground(Object[] params) {
                    return computeMd5((String[]) params);
                }

                @Override
                protected void onPostExecuteImpl(Object result) {
                    // A failed hash gives null, which lands in the else branch and cancels the
                    // send with a toast.
                    if ((result != null) && (result instanceof String)) {
                        String fileMD5 = (String) result;
                        FileSender.sendFile(context, false, toUid, toName, chatType, filePath, fileMD5);
                    } else {
                        WidgetUtils.showToast(context, "文件的MD5码计算失败，发送已被取消！", WidgetUtils.ToastType.WARN);
                    }
                }

                // Hashes the filePath field and takes no input from params. Hashing exceptions are
                // logged and become null.
                protected String computeMd5(String... params) {
                    try {
                        return FileUtils.md5(filePath);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    return null;
                }
            }.execute(new String[0]);
        }
    }
}

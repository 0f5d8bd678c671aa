/*
 * Uploads a local file to the backend's /file/upload endpoint on a background thread and then lets
 * the caller's observer send the chat message. The md5 is registered with the session's
 * UploadTaskManager before the task starts and removed in onPostExecute whatever the outcome, so
 * every addTask is paired with a removeTask.
 */
package chat.file;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.Message;

import java.io.File;
import java.util.Observer;

import core.HttpTask;
import files.FileCleaner;
import upload.UploadTaskManager;

/**
 * Uploads a file to the backend, then hands over to the observer, which sends the chat message.
 */
public class FileUploader {
    private static final String TAG = "FileUploader";

    /**
     * The md5 counts as an upload under way until the upload ends. On success the observer is
     * called on the UI thread; on failure the user is told and the observer is not called.
     */
    public static void upload(Context context, String fileName, String filePath, String fileMd5, Message message, Observer observer) {
        UploadTaskManager tasks = MyApplication.getInstance(context).getSessionManager().getUploadTaskManager();
        // The task is registered before execute() so that it is marked from the moment this method
        // returns, even before the thread starts.
        tasks.addTask(fileMd5);
        new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    // The whole file is read into memory. The md5 and name are URL-encoded so that
                    // spaces or & in a file name cannot break the query.
                    HttpTask.request("/file/upload?file_md5=" + Uri.encode(fileMd5) + "&file_name=" + Uri.encode(fileName),
                            FileCleaner.readBytes(new File(filePath)));
                    return true;
                } catch (Exception e) {
                    Log.w(TAG, "upload of " + filePath + " failed", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                // The task is removed before branching, so a failed upload also releases the md5.
                tasks.removeTask(fileMd5);
                if (ok)
                    observer.update(null, null);
                else
                    WidgetUtils.showToast(context, "文件" + fileName + "上传失败，发送已被取消！", WidgetUtils.ToastType.ERROR);
            }
        }.execute();
    }
}

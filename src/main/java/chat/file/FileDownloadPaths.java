/*
 * Builds the download URL and the local storage directory for chat file transfers from
 * ShortVideoConfig constants, the logged-in user and the storage root.
 */
package chat.file;

import android.content.Context;

import com.selsatec.chat.MyApplication;
import com.evaserver.chat.http.logic.dto.UserEntity;

import core.ShortVideoConfig;

import java.io.File;

import util.StorageDirs;

public abstract class FileDownloadPaths {
    /**
     * 文件下载URL.
     *
     * @param fileMD5 文件MD5
     * @param skipLen 断点续传的长度
     * @return 无本地用户信息时返回null
     */
    public static String buildDownloadUrl(Context context, String fileMD5, long skipLen) {
        UserEntity u = MyApplication.getInstance(context).getSessionManager().getLocalUser();
        if (u != null) {
            // Parameters are joined in a fixed order, e.g. uid 123, MD5 ab12 and skip 1024 give
            // FILE_DOWNLOAD_URL?user_uid=123&file_md5=ab12&skip_length=1024.
            return ShortVideoConfig.FILE_DOWNLOAD_URL + "?user_uid=" + u.getUser_uid() + "&file_md5=" + fileMD5 + "&skip_length=" + skipLen;
        } else
            return null;
    }

    /**
     * 获取一个用于存放文件的路径（本地磁盘路径）
     *
     * @return 根目录不存在时返回null
     */
    public static String getStoragePath() {
        File baseFile = StorageDirs.getRootDirectory();
        if (baseFile != null && baseFile.exists()) {
            return baseFile.getAbsolutePath() + ShortVideoConfig.FILE_DIR_SUFFIX;
        } else {
            return null;
        }
    }

    /**
     * 获取一个用于存放文件的路径（本地磁盘路径），以"/"结尾
     *
     * @return 根目录不存在时返回null
     */
    public static String getStoragePathWithSlash() {
        String storage = getStoragePath();
        // Null passes through, so callers must check before appending a file name.
        return storage == null ? null : storage + "/";
    }
}

/*
 * Gives a file's MD5 and a video's first frame. The MD5 reads the whole file into memory, so a
 * large file costs its full size in heap.
 */
package files;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;

/**
 * File md5s and video frames.
 */
public class FileUtils {
    public static String md5(String path) throws Exception {
        return FileCleaner.md5Hex(FileCleaner.readBytes(new File(path)));
    }

    /** The video's first frame, or null when none can be had. */
    public static Bitmap getVideoFirstFrame(String path) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // Asks for the frame at time 0. release runs in finally and frees the retriever even
            // when setDataSource throws.
            return retriever.getFrameAtTime(0);
        } finally {
            retriever.release();
        }
    }
}

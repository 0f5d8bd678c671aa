/*
 * Builds short-video file names and the preview folder path by plain string joins, with no checks.
 * For example, md5 "abc" and 1500 ms give abc_1500.mp4, and its first frame is abc_1500.mp4.jpg.
 */
package chat.shortvideo;

import util.StorageDirs;

/**
 * Names and folders of short video files.
 */
public class ShortVideoFiles {
    /** The name of a recording: its md5 and duration in milliseconds. */
    public static String buildFileName(long duration, String md5) {
        return md5 + "_" + duration + ".mp4";
    }

    public static String getFirstFrameFileName(String videoFileName) {
        return videoFileName + ".jpg";
    }

    /** The folder of first-frame previews, ending in "/". */
    public static String getFirstFrameDir() {
        return StorageDirs.getRootDirectory().getAbsolutePath() + "/shortvideo/";
    }
}

/*
 * Holds the server endpoints and media limits. MAX_FILE_SIZE is 20 * 1024 * 1024 = 20,971,520
 * bytes, which StringUtils.formatSize with 0 decimals shows as 20MB.
 */
package core;

/**
 * File and short video limits, and the server addresses. The addresses are settings: the system
 * properties chat.server.host, chat.im.port and chat.http.port, by default this machine.
 */
public class ShortVideoConfig {
    /**
     * Read once when the class loads, so the system properties must be set before the first use of
     * this class.
     */
    public static String IM_HOST = System.getProperty("chat.server.host", "localhost");
    public static int IM_PORT = Integer.getInteger("chat.im.port", 7901);
    /**
     * Built from IM_HOST's value at class load, so a later change to IM_HOST reaches neither this
     * nor FILE_DOWNLOAD_URL.
     */
    public static String HTTP_URL = "http://" + IM_HOST + ":" + Integer.getInteger("chat.http.port", 7902);
    public static String FILE_DOWNLOAD_URL = HTTP_URL + "/file/download";

    /** Folder of received and sent files under the storage root. */
    public static final String FILE_DIR_SUFFIX = "/file";
    /** Largest file or short video that may be sent, in bytes. */
    public static final long MAX_FILE_SIZE = 20 * 1024 * 1024;
    /** Longest short video recording, in milliseconds. */
    public static final long MAX_DURATION_MS = 15 * 1000;
}

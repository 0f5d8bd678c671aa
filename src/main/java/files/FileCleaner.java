/*
 * Small file helpers: delete by path, read a whole file into memory, and hex-encode an MD5 digest.
 * FileUtils.md5 chains the last two.
 */
package files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import util.IoUtils;

/**
 * Reads, hashes and deletes files.
 */
public class FileCleaner {
    public static boolean delete(String path) {
        // A null path gives false rather than throwing. A missing file, or one that cannot be
        // deleted, also gives false.
        return path != null && new File(path).delete();
    }

    /** The md5 of the bytes as 32 lower-case hex digits. */
    public static String md5Hex(byte[] bytes) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    public static byte[] readBytes(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        // The read failure is recorded so that a failure while closing cannot hide it; IoUtils
        // attaches the close failure to it as suppressed.
        Throwable cause = null;
        try {
            return in.readAllBytes();
        } catch (Throwable e) {
            cause = e;
            throw e;
        } finally {
            IoUtils.closeFinally(in, cause);
        }
    }
}

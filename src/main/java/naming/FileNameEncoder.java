/*
 * Names an image file after the md5 of its content, so the same image always gets the same name.
 */
package naming;

/**
 * Names of sent image files.
 */
public class FileNameEncoder {
    /** The file name of an image with this md5. */
    public static String encode(String md5) {
        return md5 + ".jpg";
    }
}

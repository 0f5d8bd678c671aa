/*
 * Gives the app's private internal files directory, the root under which folders such as
 * FILE_DIR_SUFFIX sit.
 */
package util;

import com.selsatec.chat.MyApplication;

import java.io.File;

/**
 * Where the app keeps its files.
 */
public class StorageDirs {
    public static File getRootDirectory() {
        return MyApplication.getInstance().getFilesDir();
    }
}

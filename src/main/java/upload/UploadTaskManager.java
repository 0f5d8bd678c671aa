/*
 * Tracks uploads in progress as a concurrent set of file md5s. A caller checks containsTask before
 * starting an upload, to avoid a duplicate, and calls removeTask when the upload ends.
 */
package upload;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The uploads under way, by file md5.
 */
public class UploadTaskManager {
    private final Set<String> tasks = ConcurrentHashMap.newKeySet();

    public boolean containsTask(String md5) {
        return tasks.contains(md5);
    }

    public void addTask(String md5) {
        tasks.add(md5);
    }

    public void removeTask(String md5) {
        tasks.remove(md5);
    }
}

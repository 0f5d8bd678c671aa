/*
 * Caches groups by id. setGroups, fed by PostConnectSyncTask, replaces the whole set.
 */
package core;

import com.evaserver.chat.http.logic.dto.GroupEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The groups that the logged-in user is in.
 */
public class GroupsProvider {
    private final Map<String, GroupEntity> groups = new ConcurrentHashMap<>();

    public GroupEntity getGroupInfo(String gid) {
        // A null gid gives null, because ConcurrentHashMap rejects null keys.
        return gid == null ? null : groups.get(gid);
    }

    public void setGroups(GroupEntity[] list) {
        groups.clear();
        for (GroupEntity g : list)
            groups.put(g.getG_id(), g);
    }
}

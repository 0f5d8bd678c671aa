/*
 * Fetches /groups for the logged-in uid and replaces the whole groups cache with the answer; a
 * failed request leaves the old groups in place. It can be built only while logged in, since the
 * constructor reads the login uid.
 */
package task;

import android.content.Context;

import com.evaserver.chat.http.logic.dto.GroupEntity;
import com.selsatec.chat.MyApplication;

import core.HttpTask;
import login.LoginSessionManager;

/**
 * Runs after every connect: loads the user's group list from the backend into the groups provider.
 */
public class PostConnectSyncTask extends HttpTask<GroupEntity[]> {
    public PostConnectSyncTask(Context context) {
        super("/groups?uid=" + LoginSessionManager.getInstance().getLoginInfo().getLoginUserId(), GroupEntity[].class,
                groups -> MyApplication.getInstance(context).getSessionManager().getGroupsProvider().setGroups(groups));
    }
}

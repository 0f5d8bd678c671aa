/*
 * Fetches /user for the logged-in uid and, on success, replaces the session's local user with the
 * answer; if the request fails, the previous local user stays. The uid is read when the task is
 * built, so a login must exist by then.
 */
package task;

import android.content.Context;

import com.evaserver.chat.http.logic.dto.UserEntity;
import com.selsatec.chat.MyApplication;

import core.HttpTask;
import login.LoginSessionManager;

/**
 * Runs after every connect: reloads the local user's profile from the backend.
 */
public class PostConnectRefreshTask extends HttpTask<UserEntity> {
    public PostConnectRefreshTask(Context context) {
        super("/user?uid=" + LoginSessionManager.getInstance().getLoginInfo().getLoginUserId(), UserEntity.class,
                user -> MyApplication.getInstance(context).getSessionManager().setLocalUser(user));
    }
}

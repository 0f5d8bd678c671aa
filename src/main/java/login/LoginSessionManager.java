/*
 * A process-wide singleton holding the current user id and token. login stores them, publishes a
 * local user that has only the uid, and starts the IM login. reconnect repeats the IM login from
 * the stored values and is what ConnectionMonitor runs after a drop. logout clears the values, so
 * a pending reconnect then does nothing.
 */
package login;

import com.evaserver.chat.http.logic.dto.UserEntity;
import com.selsatec.chat.MyApplication;

import core.ShortVideoConfig;

import net.x52im.mobileimsdk.android.ImClient;

/**
 * The login: who is logged in, with which token, and the IM login itself.
 */
public class LoginSessionManager {
    public static class LoginInfo {
        private final String loginUserId;
        private final String token;

        LoginInfo(String loginUserId, String token) {
            this.loginUserId = loginUserId;
            this.token = token;
        }

        public String getLoginUserId() {
            return loginUserId;
        }
    }

    private static final LoginSessionManager INSTANCE = new LoginSessionManager();

    /**
     * Volatile because reconnect can run from a Handler post while login or logout run elsewhere.
     * reconnect copies it to a local, so its null check and its use see the same value.
     */
    private volatile LoginInfo loginInfo;

    public static LoginSessionManager getInstance() {
        return INSTANCE;
    }

    /** @return null while nobody is logged in */
    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    /** Keeps the login and logs in to the IM server; the answer comes to ConnectionStatusListener. */
    public void login(String uid, String token) {
        loginInfo = new LoginInfo(uid, token);
        // The local user starts with only the uid; PostConnectRefreshTask replaces it with the
        // profile from the backend.
        MyApplication.getInstance().getSessionManager().setLocalUser(new UserEntity(uid, null));
        reconnect();
    }

    /** Logs in to the IM server again with the kept login, if there is one. */
    public void reconnect() {
        LoginInfo info = loginInfo;
        if (info != null)
            ImClient.getInstance().login(ShortVideoConfig.IM_HOST, ShortVideoConfig.IM_PORT, info.loginUserId, info.token);
    }

    /** Forgets the login and disconnects. */
    public void logout() {
        // Cleared before the IM logout, so a relogin already posted by ConnectionMonitor finds no
        // login and does nothing.
        loginInfo = null;
        ImClient.getInstance().logout();
    }
}

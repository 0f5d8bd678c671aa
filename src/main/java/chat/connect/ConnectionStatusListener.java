/*
 * Reacts to IM connection events. A successful login response fires the connect observer once and
 * starts post-connect work: the session manager's providers and monitor, then two background
 * tasks. A failed login shows an error toast, and code 1025 also logs the user out and shows a
 * token alert. A link close notifies the connection monitor, and a kickout shows an alert. The
 * disconnect observer is notified on every link close and after every login response, success or
 * failure.
 */
package chat.connect;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;

import core.ChatSessionManager;

import login.LoginSessionManager;

import java.text.MessageFormat;
import java.util.Observer;

import net.x52im.mobileimsdk.android.event.ChatBaseEvent;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

/**
 * 服务器连接状态监听器.
 *
 */
public class ConnectionStatusListener implements ChatBaseEvent {
    private final static String TAG = "ConnectionStatusListener";

    private Context context = null;
    /**
     * Cleared after its first notification on a successful login, so a caller must set it again
     * for each connect attempt it wants to hear about.
     */
    private Observer connectObserver = null;
    /**
     * Never cleared here, so once set it hears every later close and login response.
     */
    private Observer disconnectObserver = null;

    public ConnectionStatusListener(Context context) {
        this.context = context;
    }

    /**
     * Runs only after login code 0. Alarms are reloaded and the connection monitor is told it is
     * connected before the friends refresh and the two tasks start, and each task runs with an
     * empty argument array.
     */
    private void initAfterConnect() {
        ChatSessionManager cs = MyApplication.getInstance().getSessionManager();
        cs.getAlarmsProvider().reload();
        cs.getConnectionMonitor().onConnected(context);
        cs.getFriendsProvider().refresh(context);
        new task.PostConnectSyncTask(context).execute(new String[0]);
        new task.PostConnectRefreshTask(context).execute(new String[0]);
    }

    @Override
    public void onLinkClose(int errorCode) {
        Log.e(TAG, "服务器连接已断开，error：" + errorCode);

        if (this.disconnectObserver != null) {
            this.disconnectObserver.update(null, null);
        }
        MyApplication.getInstance().getSessionManager().getConnectionMonitor().onDisconnected();
    }

    @Override
    public void onKickout(PKickoutInfo kickoutInfo) {
        Log.e(TAG, "【DEBUG_UI】已收到服务端的\"被踢\"指令，kickoutInfo.code：" + kickoutInfo.getCode());
        String content = null;
        // Codes 1 and 2 pick fixed prompt texts. Any other code puts the server's reason into the
        // generic template as format argument 0.
        if (kickoutInfo.getCode() == 1) {
            content = this.context.getString(R.string.kickout_prompt_comtent_duplicate_login);
        } else if (kickoutInfo.getCode() == 2) {
            content = this.context.getString(R.string.kickout_prompt_comtent_for_admin);
        } else {
            content = MessageFormat.format(this.context.getString(R.string.kickout_prompt_comtent_others), new Object[]{kickoutInfo.getReason()});
        }

        WidgetUtils.showAlert(this.context, this.context.getString(R.string.kickout_prompt_title), content);
    }

    @Override
    public void onLoginResponse(int code) {
        if (code == 0) {
            Log.i(TAG, "连接IM服务器成功！服务端响应码=" + code);
            if (this.connectObserver != null) {
                // The update argument is the response code, which is always 0 on this branch.
                this.connectObserver.update(null, code);
                this.connectObserver = null;
            }
            initAfterConnect();
        } else {
            WidgetUtils.showToast(context, MessageFormat.format(context.getResources().getString(R.string.login_failure_by_code), code),
                    WidgetUtils.ToastType.ERROR);
            Log.e(TAG, "与IM服务器连接失败，错误代码：" + code);
            //token校验失败时提示用户重新登录
            if(code == 1025) {
                Log.e(TAG, "与IM服务器连接失败，原因是token校验失败，马上提示用户并告之重新登录！");
                //注销本地登陆信息
                LoginSessionManager.getInstance().logout();
                WidgetUtils.showAlert(context, context.getString(R.string.token_invalid_title)
                        , context.getString(R.string.token_invalid_content_for_socket));
            }
        }
        // Reached for both success and failure, so this observer runs even right after a
        // successful login.
        if (this.disconnectObserver != null) {
            this.disconnectObserver.update(null, null);
        }
    }

    public void setConnectObserver(Observer paramObserver) {
        this.connectObserver = paramObserver;
    }

    public void setDisconnectObserver(Observer paramObserver) {
        this.disconnectObserver = paramObserver;
    }
}

/*
 * Reacts to an incoming voice-call request whose data is the caller's uid. It ignores the request
 * when no activity is set and warns with a toast when an incoming-call dialog is already showing.
 * It shows an alert naming the caller when callStateHolder reports an active call. Otherwise it
 * opens VoiceCallComeDialog only for a friend who is online, hiding chatView while the dialog is
 * open and showing it again on close.
 */
package app.chat.send;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import observer.ObserverBase;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_friend.vv.VoiceCallComeDialog;
import com.evaserver.chat.http.logic.dto.UserEntity;

import java.text.MessageFormat;
import java.util.Observable;

import voip.VoiceCallState;

/**
 * ObserverBase implementation that handles incoming real-time voice call requests.
 * Warns if an incoming-call dialog is already showing, tells the user when a call
 * is already active, logs requests from callers who are not online, and otherwise
 * shows VoiceCallComeDialog for the caller.
 */
public class VoiceCallRequestObserver extends ObserverBase {
    private static final String TAG = "VoiceCallRequestObserver";

    private Activity activity;

    private ViewGroup chatView;

    /**
     * Call state shared with the caller. It is read before a dialog is shown, and updated when the
     * dialog opens and when the call is accepted.
     */
    private VoiceCallState callStateHolder;

    public VoiceCallRequestObserver(Activity activity, ViewGroup chatView, VoiceCallState callStateHolder) {
        super();
        this.activity = activity;
        this.chatView = chatView;
        this.callStateHolder = callStateHolder;
    }

    @Override
    public void handleUpdate(Observable observable, Object object) {
        if (activity == null)
            return;

        // 来电弹窗已在显示时，不再处理新的请求
        if (VoiceCallComeDialog.isDialogShowing()) {
            WidgetUtils.showToast(activity, activity.getString(R.string.real_time_chat_be_request_from_notification_duplicate_be_calling), WidgetUtils.ToastType.WARN);
            return;
        }

        final String uid = (String) object;
        // The friend record is looked up once. It is used both for the busy alert, which leaves
        // the name out when the record is null, and for the online check.
        UserEntity user = MyApplication.getInstance(activity).getSessionManager().getFriendsProvider().getFriendInfo(uid);

        // 当前已在通话中，则本次请求被忽略
        if (callStateHolder != null && callStateHolder.isCallActive()) {
            new com.selsatec.android.widget.alert.AlertDialog.Builder(activity).setTitle(activity.getString(R.string.general_prompt))
                    .setMessage(MessageFormat.format(activity.getString(R.string.real_time_chat_request_at_real_time_voice_chating)
                            , (user != null ? user.getNickNameWithRemark() + " " : "")))
                    .setPositiveButton(activity.getString(R.string.general_got_it), null).show();
            return;
        }


        // 此行可跟踪被请求的用户是否是正确的
        System.out.println(">>>>Integer.parseInt(A_UID)=" + Integer.parseInt(uid));

        // Only a known friend who is online gets the dialog. A non-friend or an offline friend is
        // logged and dropped without telling the user.
        if (user != null && user.isOnline()) {
            Log.i(TAG, "！接收到的视频请求用户的UID是：" + uid + ",user_id=" + user.getUser_uid());

            new VoiceCallComeDialog(activity, uid) {
                @Override
                protected void onOpened() {
                    super.onOpened();

                    // Opening the dialog clears the active flag on the same holder checked above.
                    // Accepting later sets its call state with the caller's uid.
                    callStateHolder.setCallActive(false);

                    // 隐藏之前的聊天界面
                    chatView.setVisibility(View.GONE);
                }

                @Override
                protected void onClosed() {
                    super.onClosed();

                    // 之前的聊天界面重新可见
                    chatView.setVisibility(View.VISIBLE);
                }

                @Override
                protected void onAccepted() {
                    super.onAccepted();

                    callStateHolder.setCallState(false, uid, -1);
                }

                @Override
                protected void onCanceled() {
                    super.onCanceled();
                }
            }.show();
        } else {
            Log.w(TAG, "！接收到的实时语音聊天请求用户的UID是：" + uid + "，但他现在不在线，实时语音聊天取消！");
        }

    }
}

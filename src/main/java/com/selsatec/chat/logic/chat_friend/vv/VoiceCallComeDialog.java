/*
 * Wraps a non-cancelable platform dialog whose buttons call overridable hooks. A static flag
 * records whether such a dialog is open.
 */
package com.selsatec.chat.logic.chat_friend.vv;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The incoming voice call dialog, with accept and reject buttons. Subclasses hook its opening,
 * closing, accepting and rejecting.
 */
public class VoiceCallComeDialog {
    /**
     * The flag is static, so it spans all instances: one open dialog makes isDialogShowing true
     * everywhere.
     */
    private static boolean showing = false;

    private final AlertDialog dialog;

    public VoiceCallComeDialog(Activity activity, String uid) {
        dialog = new AlertDialog.Builder(activity)
                .setTitle("语音来电")
                .setMessage("用户" + uid + "请求与您语音通话")
                .setCancelable(false)
                .setPositiveButton("接听", (d, which) -> onAccepted())
                .setNegativeButton("拒绝", (d, which) -> onCanceled())
                .create();
        // Dismissal also follows either button, so onClosed runs after onAccepted or onCanceled
        // and the flag is cleared in every case.
        dialog.setOnDismissListener(d -> {
            showing = false;
            onClosed();
        });
    }

    public static boolean isDialogShowing() {
        return showing;
    }

    public void show() {
        // Set before show, so the flag is already true when onOpened runs.
        showing = true;
        dialog.show();
        onOpened();
    }

    protected void onOpened() {
    }

    protected void onClosed() {
    }

    protected void onAccepted() {
    }

    protected void onCanceled() {
    }
}

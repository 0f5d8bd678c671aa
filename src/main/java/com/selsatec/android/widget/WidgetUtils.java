/*
 * Small static helpers over Toast, the app's AlertDialog.Builder and the display density.
 */
package com.selsatec.android.widget;

import android.content.Context;
import android.widget.Toast;

import com.selsatec.android.widget.alert.AlertDialog;
import com.selsatec.chat.R;

/**
 * Toasts, alerts and sizes.
 */
public class WidgetUtils {
    /** The kind of a toast. */
    public enum ToastType {
        WARN, ERROR, INFO
    }

    public static void showToast(Context context, String text, ToastType type) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToastLong(Context context, String text, ToastType type) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /** An alert with one OK button. */
    public static void showAlert(Context context, String title, String message) {
        // The null listener on OK means the button only closes the dialog.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(context.getString(R.string.general_ok), null).show();
    }

    public static int dip2px(Context context, float dip) {
        // Rounds to the nearest pixel for positive values. For example, 10 dip at density 2.625
        // gives 26.25 + 0.5 = 26.75, which the cast cuts to 26.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}

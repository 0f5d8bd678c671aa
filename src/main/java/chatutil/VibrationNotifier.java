/*
 * Vibrates for 200 ms when the device provides a vibrator service, and does nothing otherwise.
 */
package chatutil;

import android.content.Context;
import android.os.Vibrator;

/**
 * A short vibration for a new message.
 */
public class VibrationNotifier {
    public static void vibrate(Context context) {
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        if (vibrator != null)
            vibrator.vibrate(200);
    }
}

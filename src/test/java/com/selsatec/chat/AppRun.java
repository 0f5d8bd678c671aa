/*
 * Drives the app end to end under Robolectric. It logs in with the given uid and token, then pumps
 * the main looper until the friend list contains the chosen friend or 3 seconds pass. It opens the
 * chat screen for that friend, optionally sends an image through the preview screen, and keeps
 * pumping until the run time ends, printing each new toast and each new stored message. Everything
 * runs on the test thread, so work posted to the main looper runs only inside step.
 */
package com.selsatec.chat;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selsatec.android.widget.ImageViewActivity;
import com.selsatec.chat.logic.chat_friend.ChattingActivity;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

import chatutil.ChatIntentFactory;
import login.LoginSessionManager;

/**
 * Starts the app under Robolectric against the backend (README, command 3); not one of the tests.
 * -Dchat.uid, -Dchat.token, -Dchat.friend, -Dchat.seconds, and -Dchat.image for a JPEG to send.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    /**
     * The last toast printed, so that each toast is reported once.
     */
    private String lastToast;
    /**
     * How many of the chat's messages have been printed; step prints only those past this index.
     */
    private int printed;

    @Test
    public void run() {
        String friend = System.getProperty("chat.friend"), image = System.getProperty("chat.image");
        // chat.seconds defaults to 10, so by default the run ends 10,000 ms after this line.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("chat.seconds", 10);
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Prints the IM login result code when it arrives.
        app.getConnectionStatusListener().setConnectObserver((o, code) -> System.out.println("login answer: " + code));
        LoginSessionManager.getInstance().login(System.getProperty("chat.uid"), System.getProperty("chat.token"));
        long connectEnd = System.currentTimeMillis() + 3000;
        // The chat screen is opened even when the friend has not appeared within the 3 seconds.
        while (!app.getSessionManager().getFriendsProvider().isFriend(friend) && System.currentTimeMillis() < connectEnd)
            step(app, friend);
        // setup takes the activity through create, start and resume.
        ChattingActivity chat = Robolectric.buildActivity(ChattingActivity.class,
                ChatIntentFactory.createChatIntent(app, friend, true, System.currentTimeMillis())).setup().get();
        System.out.println("chat screen: " + chat.getTitle());
        if (image != null) {
            // The chat type extra is passed as the string "0", not as an int.
            Intent intent = new Intent(app, PreviewAndSendActivity.class)
                    .putExtra(ImageViewActivity.EXTRA_IMAGE_PATH, image)
                    .putExtra(ImageViewActivity.EXTRA_TO_UID, friend)
                    .putExtra(ImageViewActivity.EXTRA_CHAT_TYPE, "0");
            PreviewAndSendActivity preview = Robolectric.buildActivity(PreviewAndSendActivity.class, intent).setup().get();
            System.out.println("preview screen: " + preview.getTitle());
            // Clicking the action button starts the send; its outcome shows up later in step, as
            // toasts and stored messages.
            preview.findViewById(R.id.action_button).performClick();
        }
        while (System.currentTimeMillis() < end)
            step(app, friend);
        // Logging out clears the stored login, so no relogin follows the disconnect.
        LoginSessionManager.getInstance().logout();
    }

    private void step(MyApplication app, String friend) {
        // Advances the main looper's clock by 100 ms, running the work posted to it, such as
        // HttpTask results and ConnectionMonitor's delayed relogin.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !Objects.equals(toast, lastToast))
            System.out.println("toast: " + (lastToast = toast));
        List<Message> messages = app.getSessionManager().getMessagesProvider().getMessages(friend);
        // The messages are reread from the database on every step and printed only grows, so each
        // message is printed once, as long as rows are only appended.
        for (; printed < messages.size(); printed++) {
            Message m = messages.get(printed);
            System.out.println("message " + (m.isOutgoing() ? "out" : "in") + " type=" + m.getMsgType() + ": " + m.getText());
        }
        try {
            // The short sleep lets background work such as network reads go on between looper
            // steps.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interruption fails the run.
            throw new AssertionError(e);
        }
    }
}

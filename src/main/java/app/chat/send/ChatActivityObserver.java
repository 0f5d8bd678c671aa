/*
 * Opens the private chat screen when notified with a user id, using the activity given at
 * construction and the current time as the intent's timestamp. A null activity makes every update
 * do nothing.
 */
package app.chat.send;

import android.app.Activity;

import observer.ObserverBase;

import java.util.Observable;

import chatutil.ChatIntentFactory;

/**
 * ObserverBase implementation that opens the private chat screen for the received UID.
 */
public class ChatActivityObserver extends ObserverBase {

    private Activity pContext = null;

    public ChatActivityObserver(Activity pContext) {
        super();
        this.pContext = pContext;
    }

    @Override
    public void handleUpdate(Observable observable, Object object) {
        // The update data must be a String uid, or the cast fails.
        String uid = (String) object;
        if (pContext != null) {
            pContext.startActivity(ChatIntentFactory.createChatIntent(pContext, uid, true, System.currentTimeMillis()));
        }
    }
}

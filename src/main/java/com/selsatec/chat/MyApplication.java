/*
 * Creates the process-wide ChatSessionManager and the two IM listeners once, in onCreate. It
 * registers them with ImClient, and the data listener also with VoipEngine. Other code reaches
 * them through the two getInstance methods.
 */
package com.selsatec.chat;

import android.app.Application;
import android.content.Context;

import com.vc.sdk.VoipEngine;

import chat.connect.ConnectionStatusListener;
import chat.connect.ImChannelListener;
import core.ChatSessionManager;

import net.x52im.mobileimsdk.android.ImClient;

/**
 * The app's start: creates the session and hands the connection and data listeners to the IM
 * client, and the data listener to the VoIP engine.
 */
public class MyApplication extends Application {
    /**
     * Set in onCreate. getInstance() returns null before then.
     */
    private static MyApplication instance;

    private ChatSessionManager sessionManager;
    private ConnectionStatusListener connectionStatusListener;
    private ImChannelListener imChannelListener;

    public static MyApplication getInstance() {
        return instance;
    }

    public static MyApplication getInstance(Context context) {
        // Casts the application context, so it works from any Context in this process without
        // relying on the static field.
        return (MyApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the session and listeners are built, so anything they trigger can
        // already use getInstance().
        instance = this;
        sessionManager = new ChatSessionManager(this);
        connectionStatusListener = new ConnectionStatusListener(this);
        imChannelListener = new ImChannelListener(this);
        // Both listeners are created before init, so the client is never given a null listener.
        ImClient.getInstance().init(connectionStatusListener, imChannelListener);
        VoipEngine.setReceiveEventListener(imChannelListener);
    }

    public ChatSessionManager getSessionManager() {
        return sessionManager;
    }

    public ConnectionStatusListener getConnectionStatusListener() {
        return connectionStatusListener;
    }

    public ImChannelListener getImChannelListener() {
        return imChannelListener;
    }
}

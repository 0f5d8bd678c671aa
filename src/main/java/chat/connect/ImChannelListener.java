/*
 * Receives inbound IM data and call-control events and routes them to handlers and registered
 * observers. onReceiveMessage dispatches on typeu. Most types go to a static ReceivedDataHandler
 * method, some with one or two stored observers. Type 6 is passed to NotificationPoster, type 19
 * is handled here as a video-call agreement, and unknown types are only logged. onReceiveEvent
 * repackages SDK events as Android Messages, so the agree callbacks run on the Handler's looper,
 * where events 1 and 2 give the video or voice call-out observer the value 1.
 */
package chat.connect;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.vc.sdk.iface.IReceiveEventListener;

import net.x52im.mobileimsdk.android.event.ChatMessageEvent;

import chatutil.NotificationPoster;

import java.util.Observer;

/**
 * IM连接状态监听器.
 *
 */
public class ImChannelListener implements ChatMessageEvent, IReceiveEventListener {
    private final static String TAG = "ImChannelListener";

    private Context context = null;
    /**
     * Each observer stays null until its setter is called. Dispatch reads the current field when a
     * message arrives, so setting or replacing one takes effect on the next message, and a null
     * one is passed to handlers as is.
     */
    private Observer fileObserver = null;
    private Observer groupChatObserver = null;
    private Observer videoChatObserver = null;
    private Observer videoCallOutObserver = null;
    private Observer voiceCallInObserver = null;
    private Observer realTimeVoiceCallOutObserver = null;
    private Observer friendListObserver = null;
    private Observer realTimeVoiceOfferObserver = null;
    private Observer avChannelObserver = null;

    public ImChannelListener(Context context) {
        this.context = context;
    }

    /**
     * Bound to the looper of the thread that constructs this listener, so construction must happen
     * on a thread that has a Looper. Events queued by onReceiveEvent are handled there one at a
     * time, in the order they were sent.
     */
    private Handler messageHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A missing fromAccount reads as 0, which both cases treat as invalid and only log.
            long fromAccount = msg.getData().getLong("fromAccount", 0L);
            // Only what values 1 (video agree) and 2 (voice agree) are acted on; any other value
            // matches no case and does nothing.
            switch (msg.what) {
                //同意视频聊天
                case 1:
                    System.out.println("NTMD:2\u540c\u610f\u4e86\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
                    Log.d(TAG, "《VV》《VEDEO》" + "收到来自" + fromAccount + "的实时视频聊天\"同意\"指令。。。");
                    if (fromAccount != 0L) {
                        // The long account is passed as its decimal string, e.g. 10001 becomes
                        // "10001".
                        onVideoCallAgree(String.valueOf(fromAccount));
                    } else {
                        Log.e(TAG, "《VV》《VEDEO》" + "收到来自" + fromAccount + "的实时视频聊天\"同意\"指令，可是fromAccount=0！");
                    }
                    break;
                //同意实时语音聊天
                case 2:
                    Log.d(TAG, "《VV》《VOICE》" + "收到来自" + fromAccount + "的实时语音聊天\"同意\"指令。。。");
                    if (fromAccount != 0L) {
                        onRealTimeVoiceAgree(String.valueOf(fromAccount));
                    } else {
                        Log.e(TAG, "《VV》《VOICE》" + "收到来自" + fromAccount + "的实时语音聊天\"同意\"指令，可是fromAccount=0！");
                    }
                    return;
            }
        }
    };

    /**
     * Gives the voice call-out observer the value 1 when one is registered. A null uid returns at
     * once, and with no observer the agreement is only logged.
     */
    private void onRealTimeVoiceAgree(String uid) {
        if (uid == null) {
            return;
        }
        if (this.realTimeVoiceCallOutObserver != null) {
            this.realTimeVoiceCallOutObserver.update(null, Integer.valueOf(1));
        } else {
            Log.d(TAG, "收到了来自" + uid + "的同意实时语音聊天请求，但realTimeVoiceCallOutObserver==null，无法进入实时语音聊天!");
        }
    }

    /**
     * Same pattern for video: the observer gets Integer 1. It is reached from handler event 1 and
     * directly from typeu 19, where dataContent is passed as the uid.
     */
    private void onVideoCallAgree(String uid) {
        if (uid == null) {
            return;
        }
        if (this.videoCallOutObserver != null) {
            this.videoCallOutObserver.update(null, Integer.valueOf(1));
        } else {
            Log.d(TAG, "收到了来自" + uid + "的同意视频聊天请求，但videoCallOutObserver==null，无法进入视频聊天!");
        }
    }

    @Override
    public void onReceiveMessage(String fingerPrintOfProtocal, String fromUid, String dataContent, int typeu) {
        // Any exception from a handler is caught and logged as a warning, so one bad packet does
        // not propagate back to the caller of this callback.
        try {
            Log.d(TAG, "[typeu=" + typeu + "] IM通道收到来自对象" + fromUid + "的数据dataContent=" + dataContent + "，fingerPrintOfProtocal=" + fingerPrintOfProtocal);

            // Each typeu value appears once, so branch order does not change which handler runs.
            // Handlers take different inputs: some also need fromUid or the protocol fingerprint,
            // some an observer.
            if (typeu == 1) {//type=1
                ReceivedDataHandler.handleTypeu1(this.context, dataContent);
            } else if (typeu == 2) {//type=2
                ReceivedDataHandler.handleTypeu2(dataContent);
            } else if (typeu == 43) {//typeu=43
                ReceivedDataHandler.handleTypeu43(this.context, fingerPrintOfProtocal, dataContent);
            } else if (typeu == 45) {//typeu=45
                ReceivedDataHandler.handleTypeu45(this.context, fingerPrintOfProtocal, dataContent);
            } else if (typeu == 46) {//typeu=46
                ReceivedDataHandler.handleTypeu46(this.context, dataContent);
            } else if (typeu == 47) {//typeu=47
                ReceivedDataHandler.handleTypeu47(this.context, fromUid, dataContent);
            } else if (typeu == 48) {//typeu=48
                ReceivedDataHandler.handleTypeu48(this.context, fromUid, dataContent);
            } else if (typeu == 49) {//typeu=49
                ReceivedDataHandler.handleTypeu49(this.context, fromUid, dataContent);
            } else if (typeu == 50) {//typeu=50
                ReceivedDataHandler.handleTypeu50(this.context, fromUid, dataContent);
            } else if (typeu == 51) {//typeu=51
                ReceivedDataHandler.handleTypeu51(this.context, dataContent);
            } else if (typeu == 6) {//type=6
                // Type 6 bypasses ReceivedDataHandler: the raw content is logged at error level
                // and handed to NotificationPoster.
                Log.e(TAG, dataContent);
                NotificationPoster.post(this.context, dataContent);
            } else if (typeu == 7) {//type=7
                ReceivedDataHandler.handleTypeu7(this.context, dataContent);
            } else if (typeu == 10) {//type=10
                ReceivedDataHandler.handleTypeu10(this.context, dataContent);
            } else if (typeu == 12) {//type=12
                ReceivedDataHandler.handleTypeu12(this.context, dataContent);
            } else if (typeu == 14) {//type=14
                ReceivedDataHandler.handleTypeu14(this.context, dataContent);
            } else if (typeu == 15) {//type=15
                ReceivedDataHandler.handleTypeu15(this.context, dataContent);
            } else if (typeu == 16) {//type=16
                ReceivedDataHandler.handleTypeu16(this.context, dataContent);
            } else if (typeu == 19) {//type=19，同意视频聊天请求
                // The payload is passed as the uid, so a null payload makes onVideoCallAgree
                // return without notifying.
                onVideoCallAgree(dataContent);
            } else if (typeu == 20) {//type=20
                ReceivedDataHandler.handleTypeu20(this.context, dataContent, this.videoCallOutObserver);
            } else if (typeu == 17) {//type=17
                ReceivedDataHandler.handleTypeu17(this.context, dataContent, this.fileObserver);
            } else if (typeu == 18) {//type=18
                ReceivedDataHandler.handleTypeu18(this.context, dataContent, this.voiceCallInObserver);
            } else if (typeu == 35) {//type=35
                ReceivedDataHandler.handleTypeu35(this.context, dataContent);
            } else if (typeu == 34) {//type=34
                ReceivedDataHandler.handleTypeu34(this.context, dataContent, this.realTimeVoiceCallOutObserver);
            } else if (typeu == 31) {//type=31
                // Types 31 and 3 each receive two observers; type 3 also gets fromUid and the
                // fingerprint.
                ReceivedDataHandler.handleTypeu31(this.context, dataContent, this.groupChatObserver, this.videoChatObserver);
            } else if (typeu == 32) {//type=32
                ReceivedDataHandler.handleTypeu32(this.context, dataContent, this.friendListObserver);
            } else if (typeu == 3) {//type=3
                ReceivedDataHandler.handleTypeu3(this.context, fromUid, fingerPrintOfProtocal, dataContent, this.realTimeVoiceOfferObserver, this.avChannelObserver);
            } else {
                // Unknown types are logged and otherwise ignored.
                Log.e(TAG, "【非法】来自" + fromUid + "的未定义typeu=" + typeu + "数据包，无法继续处理，请核实协议定义！！！");
            }

        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void onErrorResponse(int errorCode, String errorMsg) {
        // Server errors are only logged; no observer is told.
        Log.e(TAG, "收到了服务端返回的错误信息：errorCode=" + errorCode
                + ", errorMsg=" + errorMsg);
    }

    public void setFileObserver(Observer fileObserver) {
        this.fileObserver = fileObserver;
    }

    public void setGroupChatObserver(Observer groupChatObserver) {
        this.groupChatObserver = groupChatObserver;
    }

    public void setVideoChatObserver(Observer videoChatObserver) {
        this.videoChatObserver = videoChatObserver;
    }

    public void setVideoCallOutObserver(Observer videoCallOutObserver) {
        this.videoCallOutObserver = videoCallOutObserver;
    }

    public void setVoiceCallInObserver(Observer voiceCallInObserver) {
        this.voiceCallInObserver = voiceCallInObserver;
    }

    public void setRealTimeVoiceCallOutObserver(Observer realTimeVoiceCallOutObserver) {
        this.realTimeVoiceCallOutObserver = realTimeVoiceCallOutObserver;
    }

    public void setRealTimeVoiceOfferObserver(Observer realTimeVoiceOfferObserver) {
        this.realTimeVoiceOfferObserver = realTimeVoiceOfferObserver;
    }

    public void setFriendListObserver(Observer friendListObserver) {
        this.friendListObserver = friendListObserver;
    }

    public void setAvChannelObserver(Observer avChannelObserver) {
        this.avChannelObserver = avChannelObserver;
    }

    @Override
    public void onReceiveEvent(int eventType, long fromAccount, byte[] extens) {
        // Runs on whatever thread calls it. The event is copied into a Bundle (fromAccount as a
        // long, extens under "detail") and queued on messageHandler, so handling happens later on
        // the handler's looper. E.g. eventType 2 from account 10001 becomes what=2 and later calls
        // onRealTimeVoiceAgree("10001").
        Message message = new Message();
        message.what = eventType;
        Bundle bundle = new Bundle();
        bundle.putLong("fromAccount", fromAccount);
        bundle.putByteArray("detail", extens);
        message.setData(bundle);
        this.messageHandler.sendMessage(message);
    }
}

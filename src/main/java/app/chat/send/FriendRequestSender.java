/*
 * Sends friend-related commands directly through SocketMessageSender on the calling thread and
 * returns its result code, with no observer and no local storage. Add, accept and reject send Gson
 * JSON to receiver "0". The numbered commands send a plain string straight to toUid. Each method
 * uses its own value as the last argument to SocketMessageSender.send.
 */
package app.chat.send;

import android.content.Context;

import com.selsatec.chat.MyApplication;
import com.evaserver.chat.im.dto.CMDBody4AddFriendRequest;
import com.evaserver.chat.im.dto.CMDBody4ProcessFriendRequest;
import com.google.gson.Gson;

import chat.connect.SocketMessageSender;

/**
 * Sends friend-request and relationship-management commands over the wire.
 * Each method dispatches its payload via SocketMessageSender and returns
 * the send result code.
 */
public abstract class FriendRequestSender extends ChatMessageSender {

    public static int sendAddFriendRequest(Context context, String whoUid, String desc) {
        CMDBody4AddFriendRequest addFriendRequestCMD = new CMDBody4AddFriendRequest();
        // The local user's uid is filled in here, so the caller only supplies the target and the
        // description.
        addFriendRequestCMD.setLocalUserUid(MyApplication.getInstance(context).getSessionManager().getLocalUser().getUser_uid());
        addFriendRequestCMD.setFriendUserUid(whoUid);
        addFriendRequestCMD.setDesc(desc);
        return SocketMessageSender.send("0", new Gson().toJson(addFriendRequestCMD), true, null, 5);
    }

    /**
     * Accept and reject send the caller's cmdBody unchanged and differ only in the last argument,
     * 8 versus 9.
     */
    public static int acceptFriendRequest(Context context, CMDBody4ProcessFriendRequest cmdBody) {
        return SocketMessageSender.send("0", new Gson().toJson(cmdBody), true, null, 8);
    }

    public static int rejectFriendRequest(Context context, CMDBody4ProcessFriendRequest cmdBody) {
        return SocketMessageSender.send("0", new Gson().toJson(cmdBody), true, null, 9);
    }

    public static int sendFriendCommand14(Context context, String toUid, String pmain) {
        return SocketMessageSender.send(toUid, pmain, true, null, 14);
    }

    /**
     * Commands 16 and 15 send the local user's uid as the payload. Commands 14, 17, 18 and 20 send
     * the caller's pmain string unchanged.
     */
    public static int sendFriendCommand16(Context context, String toUid) {
        String selfUid = MyApplication.getInstance(context).getSessionManager().getLocalUser().getUser_uid();
        return SocketMessageSender.send(toUid, selfUid, true, null, 16);
    }

    public static int sendFriendCommand15(Context context, String toUid) {
        String selfUid = MyApplication.getInstance(context).getSessionManager().getLocalUser().getUser_uid();
        return SocketMessageSender.send(toUid, selfUid, true, null, 15);
    }

    public static int sendFriendCommand18(Context context, String toUid, String pmain) {
        return SocketMessageSender.send(toUid, pmain, true, null, 18);
    }

    public static int sendFriendCommand20(Context context, String toUid, String pmain) {
        return SocketMessageSender.send(toUid, pmain, true, null, 20);
    }

    public static int sendFriendCommand17(Context context, String toUid, String pmain) {
        return SocketMessageSender.send(toUid, pmain, true, null, 17);
    }
}

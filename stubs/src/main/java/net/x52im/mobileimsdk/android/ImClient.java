/*
 * Stand-in for the IM SDK's client (stubs/), written from the app's callers: it logs in with a
 * uid and token over TCP, sends packets, and calls the app's ChatBaseEvent and ChatMessageEvent listeners on the UI
 * thread. The wire is one JSON object a line, as the backend replacement (stubs/) speaks it.
 */
package net.x52im.mobileimsdk.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.x52im.mobileimsdk.android.event.ChatBaseEvent;
import net.x52im.mobileimsdk.android.event.ChatMessageEvent;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

public class ImClient {
    /** send() answer while no login is up. */
    public static final int CODE_NOT_CONNECTED = -1;

    private static final ImClient INSTANCE = new ImClient();

    private ChatBaseEvent connectionListener;
    private ChatMessageEvent dataListener;
    private Socket socket;
    private PrintWriter out;
    private volatile boolean loggedIn;

    public static ImClient getInstance() {
        return INSTANCE;
    }

    public void init(ChatBaseEvent connectionListener, ChatMessageEvent dataListener) {
        this.connectionListener = connectionListener;
        this.dataListener = dataListener;
    }

    /** Connects and logs in off the UI thread; the answer comes to onLoginResponse, a failed connect to onLinkClose. */
    public synchronized void login(String host, int port, String uid, String token) {
        logout();
        Socket s = socket = new Socket();
        Thread t = new Thread(() -> run(s, host, port, uid, token), "im-client-" + uid);
        t.setDaemon(true);
        t.start();
    }

    public synchronized void logout() {
        loggedIn = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        out = null;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /** @return 0 when the packet went out, else an error code */
    public synchronized int send(String toId, String data, boolean qos, String fingerPrint, int typeu) {
        if (!loggedIn || out == null)
            return CODE_NOT_CONNECTED;
        JsonObject p = new JsonObject();
        p.addProperty("type", "data");
        p.addProperty("to", toId);
        if (fingerPrint != null)
            p.addProperty("fp", fingerPrint);
        p.addProperty("typeu", typeu);
        p.addProperty("data", data);
        out.println(p);
        return out.checkError() ? CODE_NOT_CONNECTED : 0;
    }

    private void run(Socket s, String host, int port, String uid, String token) {
        boolean kicked = false;
        try {
            s.connect(new InetSocketAddress(host, port), 5000);
            synchronized (this) {
                if (socket != s)
                    return;
                out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
                JsonObject login = new JsonObject();
                login.addProperty("type", "login");
                login.addProperty("uid", uid);
                login.addProperty("token", token);
                out.println(login);
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                JsonObject p = JsonParser.parseString(line).getAsJsonObject();
                String type = p.get("type").getAsString();
                if ("login".equals(type)) {
                    int code = p.get("code").getAsInt();
                    loggedIn = code == 0;
                    onUi(() -> connectionListener.onLoginResponse(code));
                } else if ("data".equals(type)) {
                    String fp = p.has("fp") ? p.get("fp").getAsString() : null;
                    String from = p.get("from").getAsString(), data = p.get("data").getAsString();
                    int typeu = p.get("typeu").getAsInt();
                    onUi(() -> dataListener.onReceiveMessage(fp, from, data, typeu));
                } else if ("error".equals(type)) {
                    int code = p.get("code").getAsInt();
                    String msg = p.get("msg").getAsString();
                    onUi(() -> dataListener.onErrorResponse(code, msg));
                } else if ("kickout".equals(type)) {
                    kicked = true;
                    PKickoutInfo info = new PKickoutInfo(p.get("code").getAsInt(), p.get("reason").getAsString());
                    onUi(() -> connectionListener.onKickout(info));
                }
            }
        } catch (IOException e) {
            Log.w("ImClient", "link to " + host + ":" + port + " ended: " + e);
        }
        boolean report;
        synchronized (this) {
            // A link that this side closed or replaced is not reported, nor a refused login.
            report = socket == s && (loggedIn || !s.isConnected()) && !kicked;
            if (socket == s)
                logout();
        }
        if (report)
            onUi(() -> connectionListener.onLinkClose(-1));
    }

    private void onUi(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}

/*
 * Gives every Robolectric test a fresh backend built from a JSON stub, rewrites the app's static
 * endpoint settings to reach it, and shuts sessions and the server down afterwards. The real ports
 * are read back through getImPort and getHttpPort after start. The helpers build on each other:
 * login drives the app's own login and polls until connect-time data has arrived, peer and
 * peerClient add independent IM clients that collect incoming packets in a list, and chatWithB
 * combines both to leave a chat screen open. Nearly all work is asynchronous, so waitFor
 * alternates main-looper idling with real sleeps until a condition holds or ten seconds pass.
 */
package com.selsatec.chat;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.evaserver.chat.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import chatutil.ChatIntentFactory;
import com.selsatec.chat.logic.chat_friend.ChattingActivity;
import core.AlarmsProvider.ChatAlarm;
import core.ChatSessionManager;
import core.ShortVideoConfig;
import login.LoginSessionManager;
import net.x52im.mobileimsdk.android.ImClient;
import net.x52im.mobileimsdk.android.event.ChatBaseEvent;
import net.x52im.mobileimsdk.android.event.ChatMessageEvent;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

/**
 * Starts the backend replacement on free loopback ports for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestBase {
    /**
     * The tests expect these uids and the group id to match the stub data: A and B are friends, C
     * is not A's friend, and GROUP is a group that A's login loads.
     */
    protected static final String A = "400069", B = "400070", C = "400071", GROUP = "1001";

    /**
     * Not final, because a test may replace it with a restarted server; stopAll stops whichever
     * instance the field holds at the end.
     */
    protected BackendServer server;
    protected MyApplication app;
    /**
     * Set only by chatWithB; it stays null in tests that open their own chat screen.
     */
    protected ChattingActivity chat;
    /**
     * Every client made by peerClient is recorded here so that stopAll can log it out.
     */
    private final List<ImClient> peers = new ArrayList<>();

    /** A packet that a peer received. */
    protected record Packet(String fingerPrint, String fromUid, String data, int typeu) {
    }

    @Before
    public void startBackend() throws Exception {
        // A new server per test, so no messages, uploads or sessions carry over from one test to
        // the next.
        server = new BackendServer("stubs/backend-data.json");
        server.start(0, 0);
        // Must run before any login, because the app reads the endpoint from ShortVideoConfig when
        // it connects.
        pointAt(server);
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopAll() throws Exception {
        // The clients log out before the server stops, so they leave while it can still answer.
        LoginSessionManager.getInstance().logout();
        for (ImClient peer : peers)
            peer.logout();
        server.stop();
    }

    /**
     * These are static fields shared by the whole app; a test that overwrites one, such as
     * HTTP_URL, is reset by the next startBackend.
     */
    protected static void pointAt(BackendServer s) {
        ShortVideoConfig.IM_PORT = s.getImPort();
        ShortVideoConfig.HTTP_URL = "http://localhost:" + s.getHttpPort();
        ShortVideoConfig.FILE_DOWNLOAD_URL = ShortVideoConfig.HTTP_URL + "/file/download";
    }

    protected ChatSessionManager sm() {
        return app.getSessionManager();
    }

    /** The chat list entry of uid. */
    protected ChatAlarm alarm(String uid) {
        for (ChatAlarm a : sm().getAlarmsProvider().getAlarms())
            if (a.uid.equals(uid))
                return a;
        return null;
    }

    /** Runs the UI thread, and lets time pass, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time because network threads run in real time, outside
        // Robolectric's scheduler.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Each round moves the main looper forward 100 ms, so delayed posts run, and the sleep
            // then gives background socket threads real time to progress.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the UI thread run for a while, for the checks that nothing happened. */
    protected static void settle() {
        // Checks that something did not happen: about 300 ms of wall time, each poll round still
        // idling the looper, so late callbacks get their chance to run first.
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Logs in through the app and waits for the friend and group lists of the connect. */
    protected void login(String uid) {
        // The token follows the same "token-" + uid pattern that peerClient uses; ConnectionTest
        // passes a different token to get a refusal.
        LoginSessionManager.getInstance().login(uid, "token-" + uid);
        // Group info and the local nickname are awaited, but the friend list is not; callers that
        // need B as a friend wait for isFriend themselves.
        waitFor(() -> sm().getGroupsProvider().getGroupInfo(GROUP) != null && sm().getLocalUser().getNickname() != null);
    }

    /** A second client of the backend, logged in as uid; what it receives lands in the list. */
    protected List<Packet> peer(String uid) {
        List<Packet> received = new ArrayList<>();
        peerClient(uid, received);
        return received;
    }

    protected ImClient peerClient(String uid, List<Packet> received) {
        ImClient peer = new ImClient();
        peer.init(new ChatBaseEvent() {
            public void onLinkClose(int errorCode) {
            }

            public void onKickout(PKickoutInfo info) {
            }

            public void onLoginResponse(int code) {
            }
        }, new ChatMessageEvent() {
            // Appends packets in arrival order; the tests read the list only through waitFor polls
            // and after them.
            public void onReceiveMessage(String fingerPrint, String fromUid, String data, int typeu) {
                received.add(new Packet(fingerPrint, fromUid, data, typeu));
            }

            public void onErrorResponse(int errorCode, String errorMsg) {
            }
        });
        // Connects straight to the server's IM port, not through ShortVideoConfig, so peers work
        // the same whether or not pointAt has run.
        peer.login("localhost", server.getImPort(), uid, "token-" + uid);
        peers.add(peer);
        // Returns only once logged in, so messages the app sends afterwards find this uid online.
        waitFor(peer::isLoggedIn);
        return peer;
    }

    /** B online, then A logged in through the app with the chat with B on screen; what B receives. */
    protected List<Packet> chatWithB() {
        // B connects before A so that A's friend list is loaded with B already online.
        List<Packet> atB = peer(B);
        login(A);
        waitFor(() -> sm().getFriendsProvider().isFriend(B));
        chat = openChat(B);
        return atB;
    }

    /** The chat screen with uid, opened as ChatActivityObserver opens it. */
    protected ChattingActivity openChat(String uid) {
        // setup() drives the activity through create, start and resume, so the screen counts as
        // the visible chat when the method returns.
        return Robolectric.buildActivity(ChattingActivity.class,
                ChatIntentFactory.createChatIntent(app, uid, true, System.currentTimeMillis())).setup().get();
    }
}

/*
 * Tests the app's connection lifecycle against the backend: a successful login with its data
 * loading, a refused token, the kickout kinds, and a new login after the server restarts. Outcomes
 * are read from the connection status listener's observers, Robolectric's latest toast and latest
 * alert dialog, and ImClient.getInstance().isLoggedIn().
 */
package com.selsatec.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.evaserver.chat.server.BackendServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import login.LoginSessionManager;
import net.x52im.mobileimsdk.android.ImClient;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

public class ConnectionTest extends ChatTestBase {

    /**
     * Returns null while no dialog has been shown, so waitFor can poll on it.
     */
    private static String latestAlertMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    @Test
    public void rightTokenConnectsAndLoadsFriendsGroupsAndProfile() {
        peer(B);
        List<Object> answers = new ArrayList<>();
        // Records each connect result code; the assertion below expects exactly one, and it must
        // be 0.
        app.getConnectionStatusListener().setConnectObserver((o, code) -> answers.add(code));
        login(A);
        waitFor(() -> sm().getFriendsProvider().isFriend(B));
        assertEquals(List.of(0), answers);
        assertTrue(sm().getFriendsProvider().getFriendInfo(B).isOnline());
        assertEquals("小红", sm().getFriendsProvider().getFriendInfo(B).getNickNameWithRemark());
        assertFalse(sm().getFriendsProvider().isFriend(C));
        assertEquals("开发组", sm().getGroupsProvider().getGroupInfo(GROUP).getG_name());
        assertEquals("小明", sm().getLocalUser().getNickname());
    }

    @Test
    public void wrongTokenShowsCodeLogsOutAndAsksToLogInAgain() {
        // Skips the login helper, which would wait ten seconds for group and profile data that a
        // refused login never loads.
        LoginSessionManager.getInstance().login(A, "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The expected toast fills the {0} placeholder with the refusal code in grouped form, so
        // the code reaches the text through number formatting.
        assertEquals(app.getString(R.string.login_failure_by_code).replace("{0}", "1,025"), ShadowToast.getTextOfLatestToast());
        assertNull(LoginSessionManager.getInstance().getLoginInfo());
        assertEquals(app.getString(R.string.token_invalid_content_for_socket), latestAlertMessage());
        // Lets the logout that follows the refusal finish before the client state is checked.
        settle();
        assertFalse(ImClient.getInstance().isLoggedIn());
    }

    @Test
    public void secondLoginOfTheUidKicksTheAppOut() {
        login(A);
        // A second client logging in with A's uid should make the server kick the app's session
        // and show the duplicate-login alert.
        peer(A);
        waitFor(() -> latestAlertMessage() != null);
        assertEquals(app.getString(R.string.kickout_prompt_comtent_duplicate_login), latestAlertMessage());
        settle();
        assertFalse(ImClient.getInstance().isLoggedIn());
    }

    @Test
    public void kickoutByAdminOrOtherReasonHasItsOwnText() {
        // Calls the listener directly, with no server involved; code 2 must select the admin text,
        // and another code, here 7, must put its reason into the {0} slot of the generic text.
        app.getConnectionStatusListener().onKickout(new PKickoutInfo(2, null));
        assertEquals(app.getString(R.string.kickout_prompt_comtent_for_admin), latestAlertMessage());
        app.getConnectionStatusListener().onKickout(new PKickoutInfo(7, "维护中"));
        assertEquals(app.getString(R.string.kickout_prompt_comtent_others).replace("{0}", "维护中"), latestAlertMessage());
    }

    @Test
    public void droppedLinkIsReportedAndLoggedInAgainWhenTheServerIsBack() throws Exception {
        login(A);
        List<Object> drops = new ArrayList<>();
        app.getConnectionStatusListener().setDisconnectObserver((o, arg) -> drops.add("drop"));
        // The ports are kept so the replacement server listens where the client will try to
        // reconnect.
        int imPort = server.getImPort(), httpPort = server.getHttpPort();
        server.stop();
        waitFor(() -> !drops.isEmpty());
        assertFalse(ImClient.getInstance().isLoggedIn());
        // Assigned back to the field so that stopAll stops the new instance.
        server = new BackendServer("stubs/backend-data.json");
        server.start(imPort, httpPort);
        waitFor(() -> ImClient.getInstance().isLoggedIn());
    }
}

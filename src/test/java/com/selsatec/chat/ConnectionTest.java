package com.selsatec.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import login.LoginSessionManager;

public class ConnectionTest extends ChatTestBase {

    @Test
    public void rightTokenConnectsAndLoadsFriendsGroupsAndProfile() {
        peer(B);
        List<Object> answers = new ArrayList<>();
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
}

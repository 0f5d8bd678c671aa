/*
 * Holds a group's id and name from the backend.
 */
package com.evaserver.chat.http.logic.dto;

/**
 * A group as the backend describes one.
 */
public class GroupEntity {
    /** Group id of the world chat, which every user is in. */
    public static final String WORLD_CHAT_GID = "-1";

    private String g_id;
    private String g_name;

    public String getG_id() {
        return g_id;
    }

    public String getG_name() {
        return g_name;
    }

    /**
     * equals is called on the constant, so a null gid gives false instead of throwing.
     */
    public static boolean isWorldChat(String gid) {
        return WORLD_CHAT_GID.equals(gid);
    }
}

/*
 * Creates and owns the session-wide providers, all sharing one SQLite helper on chat.db. The
 * message table holds both friend and group messages, told apart by the kind column that each
 * MessagesProvider is built with (0 or 2). The alarm table backs the chat list. The local user and
 * the uid of the chat on screen are plain mutable fields that other code sets and reads.
 */
package core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evaserver.chat.http.logic.dto.UserEntity;

import upload.UploadTaskManager;

/**
 * The state of the logged-in session: friends, groups, stored messages, the chat list, the local
 * user and the chat on screen.
 */
public class ChatSessionManager {
    private final FriendsProvider friendsProvider = new FriendsProvider();
    private final GroupsProvider groupsProvider = new GroupsProvider();
    private final MessagesProvider messagesProvider;
    private final MessagesProvider groupMessagesProvider;
    private final AlarmsProvider alarmsProvider;
    private final ConnectionMonitor connectionMonitor = new ConnectionMonitor();
    private final UploadTaskManager uploadTaskManager = new UploadTaskManager();
    private UserEntity localUser;
    private String currentChattingUid;

    public ChatSessionManager(Context context) {
        // With version 1 and an empty onUpgrade, the tables are created only on a fresh database.
        // Changing a table here needs a version bump and upgrade code, or existing databases keep
        // the old schema.
        SQLiteOpenHelper db = new SQLiteOpenHelper(context, "chat.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                // message has no key, so storing the same message twice gives two rows, and a
                // fingerprint lookup then matches both.
                d.execSQL("CREATE TABLE message (kind INTEGER, chat_uid TEXT, fp TEXT, json TEXT)");
                d.execSQL("CREATE TABLE alarm (uid TEXT, type INTEGER, name TEXT, preview TEXT,"
                        + " time INTEGER, unread INTEGER, PRIMARY KEY (uid, type))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        };
        // The kind numbers 0 and 2 must stay distinct, or the two providers would read each
        // other's rows.
        messagesProvider = new MessagesProvider(db, 0);
        groupMessagesProvider = new MessagesProvider(db, 2);
        alarmsProvider = new AlarmsProvider(db);
    }

    public FriendsProvider getFriendsProvider() {
        return friendsProvider;
    }

    public GroupsProvider getGroupsProvider() {
        return groupsProvider;
    }

    public MessagesProvider getMessagesProvider() {
        return messagesProvider;
    }

    public MessagesProvider getGroupMessagesProvider() {
        return groupMessagesProvider;
    }

    public AlarmsProvider getAlarmsProvider() {
        return alarmsProvider;
    }

    public ConnectionMonitor getConnectionMonitor() {
        return connectionMonitor;
    }

    public UploadTaskManager getUploadTaskManager() {
        return uploadTaskManager;
    }

    public UserEntity getLocalUser() {
        return localUser;
    }

    public void setLocalUser(UserEntity localUser) {
        this.localUser = localUser;
    }

    public String getCurrentChattingUid() {
        return currentChattingUid;
    }

    public void setCurrentChattingUid(String currentChattingUid) {
        this.currentChattingUid = currentChattingUid;
    }
}

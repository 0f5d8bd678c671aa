/*
 * Stores each chat's messages as Gson JSON rows in the shared message table, tagged with this
 * provider's kind, the chat uid and the message fingerprint. getMessages rebuilds Message objects
 * from the JSON in insertion order. updateMessage rewrites the JSON of the rows matched by
 * fingerprint, so a read, change and write-back such as a revoke is kept. Every query filters by
 * kind, so the friend and group providers over the same table never see each other's rows.
 */
package core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.selsatec.chat.logic.chat_root.model.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored messages of each chat, in the local SQLite database: one provider for friend and
 * guest chats (kind 0), one for group chats (kind 2).
 */
public class MessagesProvider {
    private final SQLiteOpenHelper db;
    private final String kind;
    private final Gson gson = new Gson();

    public MessagesProvider(SQLiteOpenHelper db, int kind) {
        this.db = db;
        // Kept as a string because it is passed as a selection argument.
        this.kind = String.valueOf(kind);
    }

    public void putMessage(Context context, String chatUid, Message message) {
        ContentValues v = new ContentValues();
        v.put("kind", kind);
        v.put("chat_uid", chatUid);
        v.put("fp", message.getFingerPrintOfProtocal());
        v.put("json", gson.toJson(message));
        // Rows are only appended; storing a message again adds a second row.
        db.getWritableDatabase().insert("message", null, v);
    }

    /** The messages of one chat, oldest first. */
    public List<Message> getMessages(String chatUid) {
        List<Message> list = new ArrayList<>();
        try (Cursor c = db.getReadableDatabase().query("message", new String[]{"json"},
                "kind=? AND chat_uid=?", new String[]{kind, chatUid}, null, null, "rowid")) {
            while (c.moveToNext())
                list.add(gson.fromJson(c.getString(0), Message.class));
        }
        return list;
    }

    /** Writes back a stored message of a chat, found by its fingerprint. */
    public void updateMessage(String chatUid, Message message) {
        ContentValues v = new ContentValues();
        v.put("json", gson.toJson(message));
        // Rewrites every row of this kind and chat that carries the fingerprint, duplicates
        // included. When nothing matches, nothing changes.
        db.getWritableDatabase().update("message", v, "kind=? AND chat_uid=? AND fp=?",
                new String[]{kind, chatUid, message.getFingerPrintOfProtocal()});
    }
}

/*
 * Keeps the chat list in the alarm table, plus an in-memory snapshot of it. addChatAlarm upserts
 * one row per (uid, type) pair and then reloads, so after each add made through this object,
 * getAlarms reflects that write.
 */
package core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat list: one entry (an alarm) a chat, with its last preview and unread count, kept in the
 * local SQLite database.
 */
public class AlarmsProvider {
    public static class ChatAlarm {
        public final String uid, name, preview;
        public final int type, unread;
        public final long time;

        /**
         * Reads columns by position, so it depends on the column order of the SELECT in reload.
         */
        ChatAlarm(Cursor c) {
            uid = c.getString(0);
            type = c.getInt(1);
            name = c.getString(2);
            preview = c.getString(3);
            time = c.getLong(4);
            unread = c.getInt(5);
        }
    }

    private final SQLiteOpenHelper db;
    private List<ChatAlarm> alarms = new ArrayList<>();

    public AlarmsProvider(SQLiteOpenHelper db) {
        this.db = db;
    }

    /** Sets the chat's entry to this preview and time, and adds unread to its unread count. */
    public void addChatAlarm(Context context, String uid, String name, String preview, long time, int unread, int type) {
        // The (uid, type) primary key makes this an upsert. A repeat alarm for the same chat
        // replaces name, preview and time but adds the unread counts: 2 then 3 gives 5. Passing
        // unread 0 updates the preview and leaves the count as it was.
        db.getWritableDatabase().execSQL("INSERT INTO alarm (uid, type, name, preview, time, unread) VALUES (?, ?, ?, ?, ?, ?)"
                        + " ON CONFLICT (uid, type) DO UPDATE SET name = excluded.name, preview = excluded.preview,"
                        + " time = excluded.time, unread = unread + excluded.unread",
                new Object[]{uid, type, name, preview, time, unread});
        reload();
    }

    /** Reads the chat list again from the database, newest first. */
    public void reload() {
        List<ChatAlarm> list = new ArrayList<>();
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT uid, type, name, preview, time, unread FROM alarm ORDER BY time DESC", null)) {
            while (c.moveToNext())
                list.add(new ChatAlarm(c));
        }
        // The list is swapped in whole once it is filled, so getAlarms never hands out a
        // half-built list.
        alarms = list;
    }

    public List<ChatAlarm> getAlarms() {
        return alarms;
    }
}

/*
 * Stores broadcast messages in the broadcast_message table and splits them into unread and read by
 * the viewed column. insert writes each message with viewed set to 0, and getNewMessage returns
 * the rows still at 0. updateViewed overwrites viewed with a formatted timestamp for a broadcast
 * id, and getOldMessage then returns those rows instead. Both reads return rows newest first by
 * the received column.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.rest.models.MessageBroadcastEntity;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Tabela mensagem baseada no broadcast.
 */
public class TMMessageBroadcast {

    public static void insert(Context c, String received, String msg, String user, int id, String enviada) {
        SQLiteDatabase db = DBHelper.getInstance(c)
                .getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("message", msg);
        values.put("received", received);
        // Zero marks the message as unread; updateViewed later replaces it with the time it was
        // seen, which moves the row from getNewMessage to getOldMessage.
        values.put("viewed", 0);
        values.put("user", user);
        values.put("broadcast_id", id);
        values.put("send", enviada);

        db.insert("broadcast_message", null, values);
    }

    public static List<MessageBroadcastEntity> getNewMessage (Context c) {
        SQLiteDatabase db = DBHelper.getInstance(c).getReadableDatabase();

        List<MessageBroadcastEntity> listaMessage = new ArrayList<>();

        Cursor cursor = db.query("broadcast_message",
                new String[]{"received", "message", "user", "broadcast_id", "viewed", "send"},
                "viewed=? ",
                new String[]{Integer.toString(0)},
                null, null, "received DESC");

        while (cursor.moveToNext()) {
            // Positions follow the column array: 0 received, 1 message, 2 user, 3 broadcast_id and
            // 5 send go to the constructor, while 4 (viewed) goes separately to setViewedDate, so
            // reordering the array breaks this mapping.
            MessageBroadcastEntity messageBroadcastEntity = new MessageBroadcastEntity(cursor.getString(0),
                    cursor.getString(1), cursor.getString(2), cursor.getInt(3),  cursor.getString(5));
            messageBroadcastEntity.setViewedDate(cursor.getString(4));
            listaMessage.add(messageBroadcastEntity);
        }
        cursor.close();

        return listaMessage;
    }

    public static List<MessageBroadcastEntity> getOldMessage (Context c) {
        SQLiteDatabase db = DBHelper.getInstance(c).getReadableDatabase();

        List<MessageBroadcastEntity> listaMessage = new ArrayList<>();

        Cursor cursor = db.query("broadcast_message",
                new String[]{"received", "message", "user", "broadcast_id", "viewed", "send"},
                "viewed!=? ",
                new String[]{Integer.toString(0)},
                null, null, "received DESC");

        while (cursor.moveToNext()) {
            // Same column mapping as getNewMessage; here viewed holds the timestamp written by
            // updateViewed rather than 0.
            MessageBroadcastEntity messageBroadcastEntity = new MessageBroadcastEntity(cursor.getString(0),
                    cursor.getString(1), cursor.getString(2), cursor.getInt(3),  cursor.getString(5));
            messageBroadcastEntity.setViewedDate(cursor.getString(4));
            listaMessage.add(messageBroadcastEntity);
        }
        cursor.close();

        return listaMessage;
    }

    public static void updateViewed(Context c, int id) {
        SQLiteDatabase db = DBHelper.getInstance(c).getWritableDatabase();

        // The time comes from DateTimeUtils.now and is formatted as yyyy-MM-dd HH:mm:ss in the
        // default locale and time zone.
        java.util.Date date = new Date(DateTimeUtils.now(c));
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        ContentValues values = new ContentValues();
        values.put("viewed", formatter.format(date));

        // Every row that shares this broadcast_id is marked, not just one.
        db.update("broadcast_message", values, "broadcast_id=?", new String[]{Integer.toString(id)});
    }
}

/*
 * Persists outgoing requests in the message_queue table as JSON plus the concrete class name, and
 * rebuilds them as RequestManager.TaskInfo entries for sending. insert serialises a NormalRequest.
 * get deserialises every row using its stored class and attaches the row id and the parsed
 * date_time. delete removes a row by id once it has been handled. updateClass and getMap work on
 * the raw stored values, so the class name of queued rows can be inspected and rewritten.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.gson.GsonUtils;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.NormalRequest;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tabela com a fila de mensagens para enviar ao servidor.
 */

public class TMMessageQueue {

    public static long insert(Context context, NormalRequest request) {
        return insert(DBHelper.getInstance(context).getWritableDatabase(), request);
    }

    public static long insert(SQLiteDatabase db, NormalRequest request) {
        ContentValues values = new ContentValues();
        values.put("object", GsonUtils.object2json(request));
        // The concrete class name is stored because get needs it to deserialise the JSON back into
        // the right NormalRequest subclass.
        values.put("class", request.getClass().getName());
        return db.insert("message_queue", null, values);
    }

    public static List<RequestManager.TaskInfo> get(SQLiteDatabase db) {
        List<RequestManager.TaskInfo> messages = new ArrayList<>();
        Cursor c = db.query("message_queue", null, null, null, null, null, null);
        int id, columnPosition;
        long time;
        NormalRequest normalRequest;
        String objectJson, className;
        try {
        while (c.moveToNext()) {
            columnPosition = c.getColumnIndexOrThrow("id");
            id = c.getInt(columnPosition);
            columnPosition = c.getColumnIndexOrThrow("date_time");
            String value = c.getString(columnPosition);
            // Reset for each row; if date_time cannot be parsed, the ParseException is swallowed
            // and the task keeps time 0.
            time = 0;
            try {
                time = DateTimeUtils.convertToUTCTime(value);
            } catch (ParseException e) {

            }
            columnPosition = c.getColumnIndexOrThrow("object");
            objectJson = c.getString(columnPosition);
            columnPosition = c.getColumnIndexOrThrow("class");
            className = c.getString(columnPosition);
            // Rows whose JSON and class do not yield a NormalRequest are skipped here but remain
            // in the table.
            normalRequest = (NormalRequest)GsonUtils.json2Object(objectJson, className);
            if (normalRequest != null) {
                RequestManager.TaskInfo taskInfo = new RequestManager.TaskInfo();
                taskInfo.id = id;
                taskInfo.request = normalRequest;
                taskInfo.time = time;
                messages.add(taskInfo);
            }
        }
        } finally {
            // The finally block closes the cursor even if a column lookup or the cast throws.
            c.close();
        }

        return messages;
    }

    public static void delete(Context context, int id) {
        delete(DBHelper.getInstance(context).getReadableDatabase(), id);
    }

    public static void delete(SQLiteDatabase db, int id) {
        db.delete("message_queue", "id=" + id, null);
    }

    /**
     * Only the class column changes and the stored JSON is kept, so the next get deserialises the
     * same JSON into className.
     */
    public static void updateClass(SQLiteDatabase db, String id, String className) {
        ContentValues values = new ContentValues();
        values.put("class", className);
        db.update("message_queue", values, "id=?", new String[]{id});
    }

    public static List<Map<String, String>> getMap(SQLiteDatabase db) {
        String[] columns = new String[]{"id", "date_time", "object", "class"};
        return getColumns(db, columns);
    }

    private static List<Map<String, String>> getColumns(SQLiteDatabase db, String[] columns) {
        List<Map<String, String>> result = new ArrayList<>();
        Cursor c = db.query("message_queue", columns, null, null, null, null, null);

        // Each row becomes a map from column name to its value read as a string, covering the four
        // columns requested by getMap.
        while (c.moveToNext()) {
            Map<String, String> values = new HashMap<>();
            for (String column : columns) {
                values.put(column, c.getString(c.getColumnIndexOrThrow(column)));
            }
            result.add(values);
        }
        c.close();

        return result;
    }
}

/*
 * Stores per-profile restriction flags in custom_restrictions, where profile_id 0 holds global
 * entries that apply to every profile. Inserts use replace-on-conflict, and deletes target a
 * single profile and restriction pair. hasRestriction answers for one restriction by looking at
 * the profile row and the global row together. The list readers take their rows from one raw query
 * that merges a profile's enabled restrictions with the enabled global ones. They return either
 * CustomRestrictionInfo objects or a JSON array for the active profile.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.manager.ManagerUtils;
import br.com.lordetia.esmeralda.rest.models.CustomRestrictionInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TMCustomRestrictionList {
    private static final String TAG = "br.com.lordetia.esmeralda.data.TMCustomRestrictionList";

    /**
     * Writes each restriction in the list with the four-argument insert, one statement per item,
     * in list order.
     */
    public static void insert(SQLiteDatabase database, int profileId, List<CustomRestrictionInfo> restrictions) {
        for (CustomRestrictionInfo customRestrictionInfo : restrictions) {
            insert(database, profileId, customRestrictionInfo.getRestriction(), customRestrictionInfo.isRestricted());
        }
    }

    public static void insert(Context context, int profileId, int restriction, boolean restricted) {
        SQLiteDatabase database = DBHelper.getInstance(context).getWritableDatabase();
        insert(database, profileId, restriction, restricted);
    }

    public static void insert(SQLiteDatabase database, int profileId, int restriction, boolean restricted) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("profile_id", profileId);
        contentValues.put("restriction", restriction);
        // SQLite stores a boolean from ContentValues as 1 or 0, which hasRestriction and the list
        // query test with = 1.
        contentValues.put("restricted", restricted);

        database.insertWithOnConflict("custom_restrictions", null, contentValues,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void delete(Context context, int profileId, int restriction) {
        SQLiteDatabase database = DBHelper.getInstance(context).getWritableDatabase();
        delete(database, profileId, restriction);
    }

    public static void delete(SQLiteDatabase database, int profileId, int restriction) {
        database.delete("custom_restrictions", "profile_id = ? AND restriction = ?",
                new String[] { Integer.toString(profileId), Integer.toString(restriction) });
    }

    public static boolean hasRestriction(Context context, int profileId, int restriction) {
        SQLiteDatabase database = DBHelper.getInstance(context).getReadableDatabase();
        // Sorts the profile row and the global row by profile_id ascending and keeps one. For a
        // positive profile id, the global row therefore wins when both exist. Example: global says
        // 0 and profile 5 says 1, so profile 5 gets false.
        Cursor cursor = database.query("custom_restrictions", new String[] { "restricted" },
                "profile_id IN(?, 0) AND restriction = ?",
                new String[] { Integer.toString(profileId), Integer.toString(restriction) },
                null, null, "profile_id ASC", "1");

        // No matching row at all counts as not restricted.
        boolean restricted = cursor.moveToNext() && cursor.getInt(0) == 1;
        cursor.close();

        return restricted;
    }

    /**
     * Uses the active profile from ManagerUtils and hands the merged restriction cursor to
     * DBHelper.cursorToJSON.
     */
    public static JSONArray getCustomRestrictionsJSON(Context context) throws JSONException {
        SQLiteDatabase database = DBHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = getCustomRestrictionsCursor(database, ManagerUtils.getActiveProfile(context));
        return DBHelper.cursorToJSON(cursor);
    }

    public static List<CustomRestrictionInfo> getCustomRestrictions(Context context) {
        SQLiteDatabase database = DBHelper.getInstance(context).getReadableDatabase();
        return getCustomRestrictions(database, ManagerUtils.getActiveProfile(context));
    }

    public static List<CustomRestrictionInfo> getCustomRestrictions(SQLiteDatabase database, int profileId) {
        Cursor cursor = getCustomRestrictionsCursor(database, profileId);
        List<CustomRestrictionInfo> customRestrictions = new ArrayList<>();
        while(cursor.moveToNext()) {
            // The query returns only enabled restrictions, so each item is built with restricted
            // set to true.
            customRestrictions.add(new CustomRestrictionInfo(cursor.getInt(0), true));
        }
        cursor.close();
        return customRestrictions;
    }

    // Profile restrictions without a global entry, plus the global restrictions that are enabled
    private static Cursor getCustomRestrictionsCursor(SQLiteDatabase database, int profileId) {
        // Example: global rows {3:1, 4:0} and profile 5 rows {4:1, 6:1} yield 3 and 6. Restriction
        // 4 is dropped because a global entry exists, even though that entry is disabled. UNION
        // also removes duplicate restriction numbers. profileId is an int joined into the text.
        return database.rawQuery("SELECT restriction " +
                "FROM custom_restrictions " +
                "WHERE profile_id = " + profileId + " " +
                "AND restricted = 1 " +
                "AND restriction NOT IN (SELECT restriction FROM custom_restrictions WHERE profile_id = 0) " +
                "UNION " +
                "SELECT restriction " +
                "FROM custom_restrictions " +
                "WHERE restricted = 1 AND profile_id = 0", null);
    }
}

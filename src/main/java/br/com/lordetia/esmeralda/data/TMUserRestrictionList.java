package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.rest.models.UserRestrictionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Android user restrictions (UserManager.DISALLOW_* names) per profile; profile_id 0 holds the
 * global entries. The twin of TMCustomRestrictionList.
 */
public class TMUserRestrictionList {
    private static final String TAG = TMUserRestrictionList.class.getSimpleName();

    public static void insert(SQLiteDatabase database, int profileId, List<UserRestrictionInfo> restrictions) {
        if (restrictions == null) {
            return;
        }

        for (UserRestrictionInfo userRestrictionInfo : restrictions) {
            insert(database, profileId, userRestrictionInfo.getRestriction(), userRestrictionInfo.isRestricted());
        }
    }

    public static void insert(SQLiteDatabase database, int profileId, String restriction, boolean restricted) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("profile_id", profileId);
        contentValues.put("restriction", restriction);
        contentValues.put("restricted", restricted);

        // Re-inserting a profile and restriction pair replaces the row instead of failing.
        database.insertWithOnConflict("user_restrictions", null, contentValues,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void delete(SQLiteDatabase database, int profileId, String restriction) {
        database.delete("user_restrictions", "profile_id = ? AND restriction = ?",
                new String[]{Integer.toString(profileId), restriction});
    }

    /**
     * Matches the profile's row or the global one; the global row (profile 0) wins. No row means
     * not restricted.
     */
    public static boolean hasRestriction(Context context, int profileId, String restriction) {
        SQLiteDatabase database = DBHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = database.query("user_restrictions", new String[]{"restricted"},
                "profile_id IN(?, 0) AND restriction = ?",
                new String[]{Integer.toString(profileId), restriction},
                null, null, "profile_id ASC", "1");

        boolean restricted = cursor.moveToNext() && cursor.getInt(0) == 1;
        cursor.close();

        return restricted;
    }

    public static List<UserRestrictionInfo> getUserRestrictions(Context context, int profileId) {
        SQLiteDatabase database = DBHelper.getInstance(context).getReadableDatabase();
        return getUserRestrictions(database, profileId);
    }

    /**
     * The profile's restrictions that have no global entry, plus the global restrictions that
     * are on. Each restriction appears once.
     */
    public static List<UserRestrictionInfo> getUserRestrictions(SQLiteDatabase database, int profileId) {
        Cursor cursor = database.rawQuery("SELECT restriction "
                        + "FROM user_restrictions "
                        + "WHERE restricted = 1 AND profile_id = ? "
                        + "AND restriction NOT IN (SELECT restriction FROM user_restrictions WHERE profile_id = 0) "
                        + "UNION "
                        + "SELECT restriction "
                        + "FROM user_restrictions "
                        + "WHERE restricted = 1 AND profile_id = 0",
                new String[]{Integer.toString(profileId)});

        List<UserRestrictionInfo> userRestrictions = new ArrayList<>();
        while (cursor.moveToNext()) {
            userRestrictions.add(new UserRestrictionInfo(cursor.getString(0)));
        }
        cursor.close();

        return userRestrictions;
    }
}

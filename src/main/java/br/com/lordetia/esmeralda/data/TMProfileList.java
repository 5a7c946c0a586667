/*
 * Stores device-manager profiles in the "profile_list" table and links each one to its
 * blocked-package, user-restriction and custom-restriction lists by profile id. Inserts write the
 * profile row first and then each child list. Reads build a DeviceManagerInfo from the row and
 * then fill in the child lists. Listing and bulk deletion skip the row whose id is 0.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.manager.ManagerUtils;
import br.com.lordetia.esmeralda.rest.models.DeviceManagerInfo;

import java.util.ArrayList;
import java.util.List;

public class TMProfileList {
    private static final String TAG = TMProfileList.class.getCanonicalName();

    /**
     * Gets the writable database from the DBHelper singleton and passes it to the database
     * overload.
     */
    public static void insert(Context context, int id, int days, int start_time, int end_time) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        insert(db, id, days, start_time, end_time);
    }

    public static void insert(SQLiteDatabase db, int id, int days, int start_time, int end_time) throws SQLException {

        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("days", days);
        values.put("start_time", start_time);
        values.put("end_time", end_time);

        // insertOrThrow raises SQLException when the row cannot be inserted, instead of returning
        // -1.
        db.insertOrThrow("profile_list", null, values);
    }

    /**
     * Any SQLException ends the sequence without being reported. Rows written before it stay, and
     * the later child lists are not inserted.
     */
    public static void insertProfile(Context c, SQLiteDatabase db, DeviceManagerInfo info) {
        try {
            insert(db, info.getId(), info.getDays(), info.getStartTime(), info.getEndTime());
            TMBlockedPackageList.insert(c, db, info.getId(), info.getBlockedPackageList());
            TMUserRestrictionList.insert(db, info.getId(), info.getUserRestrictionsList());
            TMCustomRestrictionList.insert(db, info.getId(), info.getCustomRestrictionsList());
        } catch (SQLException e) {
        }
    }

    public static void deleteProfiles(SQLiteDatabase db) {
        // Removes every profile except id 0, using the same filter as getProfileList.
        db.delete("profile_list", "id != 0", null);
    }


    /**
     * Loads all non-zero profiles without their child lists and lets ManagerUtils.getActiveProfile
     * choose one. Only the chosen profile gets its child lists filled. Returns null when nothing
     * is chosen.
     */
    public static DeviceManagerInfo getActiveProfileInfo(Context c, SQLiteDatabase db) {
        List<DeviceManagerInfo> profileInfos = getProfileList(db);

        DeviceManagerInfo info = ManagerUtils.getActiveProfile(c, profileInfos);

        if (info != null) {
            info.setBlockedPackagesList(TMBlockedPackageList.getBlockedPackages(db, info.getId()));
            info.setUserRestrictionsList(TMUserRestrictionList.getUserRestrictions(db, info.getId()));
            info.setCustomRestrictionsList(TMCustomRestrictionList.getCustomRestrictions(db, info.getId()));
            return info;
        }
        return null;
    }

    /**
     * Fills the three child lists of the given info in place, keyed by info.getId(). The profile
     * row itself is not re-read.
     */
    public static void getProfileInfo(SQLiteDatabase db, DeviceManagerInfo info) {
        info.setBlockedPackagesList(TMBlockedPackageList.getBlockedPackages(db, info.getId()));
        info.setUserRestrictionsList(TMUserRestrictionList.getUserRestrictions(db, info.getId()));
        info.setCustomRestrictionsList(TMCustomRestrictionList.getCustomRestrictions(db, info.getId()));
    }

    public static List<DeviceManagerInfo> getProfileList(SQLiteDatabase db) {
        Cursor c = db.query("profile_list", null, "id != 0", null, null, null, null);
        List<DeviceManagerInfo> profileInfos = new ArrayList<DeviceManagerInfo>();
        while (c.moveToNext()) {
            DeviceManagerInfo info = convertCursor(c);
            profileInfos.add(info);
        }
        c.close();
        return profileInfos;
    }

    public static DeviceManagerInfo getProfileInfo(SQLiteDatabase db, int id) {

        Cursor c = db.query("profile_list", null, "id = ?",
                new String[]{Integer.toString(id)}, null, null, null
        );
        DeviceManagerInfo info = null;
        // Only the first matching row is used. With no match the result is null.
        if (c.moveToNext()) {
            info = convertCursor(c);
            getProfileInfo(db, info);
        }
        c.close();

        return info;
    }

    private static DeviceManagerInfo convertCursor(Cursor c) {

        // Reads columns by position from a null projection, so the table's column order must be
        // id, days, start_time, end_time. days is narrowed to a byte, so a stored 200 becomes -56.
        return new DeviceManagerInfo(c.getInt(0), (byte) c.getInt(1), c.getInt(2), c.getInt(3));
    }
}

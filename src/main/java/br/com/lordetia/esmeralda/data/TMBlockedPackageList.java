/*
 * Keeps per-profile package entries (profile_id, package, blocked) in the "blocked_packages"
 * table. The list insert skips the launcher and this app and removes them from the caller's list;
 * single inserts replace conflicting rows. getBlockedPackages merges a profile's own packages with
 * the blocked packages of profile 0. Profile 0's entries win when both name the same package.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.rest.models.LockInfo;

import java.util.ArrayList;
import java.util.List;

public class TMBlockedPackageList {
    public static void insert(Context context, SQLiteDatabase db, int profileId,
                              List<LockInfo> packageNames) {
        // The launcher package is resolved once, before the loop.
        String launcher = Device.getLauncher(context).activityInfo.packageName;

        for (int i = 0; i < packageNames.size(); i++) {
            LockInfo lockInfo = packageNames.get(i);

            if (lockInfo.getPackage().equals(launcher) ||
                    lockInfo.getPackage().equals(context.getPackageName())) {
                // the launcher and this app are never blocked.
                packageNames.remove(i--);

                // remove shifts later items left, so i-- together with the loop's i++ rechecks the
                // same index. Example: removing index 2 leaves i at 2 for the item that was at
                // index 3.
                continue;
            }

            insert(db, profileId, lockInfo.getPackage(), lockInfo.isBlocked());
        }
    }

    public static void insert(Context context, int profileId, String packageName, boolean blocked) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        insert(db, profileId, packageName, blocked);
    }

    public static void insert(SQLiteDatabase db, int profileId, String packageName,
                              boolean blocked) {
        ContentValues values = new ContentValues();

        values.put("profile_id", profileId);
        values.put("package", packageName);
        values.put("blocked", blocked);

        // When the row hits a uniqueness constraint, the existing row is replaced instead of the
        // insert failing.
        db.insertWithOnConflict("blocked_packages", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void delete(Context context, int profileId, String packageName) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        delete(db, profileId, packageName);
    }

    public static void delete(SQLiteDatabase db, int profileId, String packageName) {
        db.delete("blocked_packages", "profile_id = ? AND package = ?",
                new String[]{
                        Integer.toString(profileId),
                        packageName
                });
    }

    public static boolean hasPackage(Context context, int profileId, String packageName) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        Cursor cursor = db.query("blocked_packages", null, "profile_id = ? AND package = ?",
                new String[]{Integer.toString(profileId), packageName}, null,
                null, null);

        int count = cursor.getCount();

        cursor.close();

        return count > 0;
    }

    public static List<LockInfo> getBlockedPackages(SQLiteDatabase db, int profileId) {
        // Returns packages of this profile that profile 0 does not list at all, plus profile 0's
        // packages with blocked = 1. Example: profile 3 with {a, b} and profile 0 with b unblocked
        // and c blocked gives {a, c}. The profile's own blocked flag is not checked, and UNION
        // drops duplicates. profileId is an int, so only digits are concatenated.
        Cursor c = db.rawQuery("SELECT package FROM blocked_packages" +
                        " WHERE profile_id = " + profileId +
                        " AND package NOT IN (SELECT package" +
                        " FROM blocked_packages WHERE profile_id" +
                        " = 0) UNION SELECT package FROM " +
                        "blocked_packages WHERE blocked = 1 AND " +
                        "profile_id = 0",
                null);

        List<LockInfo> list = new ArrayList<>();

        while (c.moveToNext()) {
            list.add(new LockInfo(c.getString(0)));
        }

        c.close();

        return list;
    }
}

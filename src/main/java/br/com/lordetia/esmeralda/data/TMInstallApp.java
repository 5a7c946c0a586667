/*
 * Tracks apps queued for installation in install_list; each row holds a package name, a version, a
 * download id and a system flag. insert adds rows; they can be checked and removed by package
 * name, and read back as InstallAppInfo by download id, by package name or as the first row. The
 * Context overloads take the database from DBHelper and pass it to the SQLiteDatabase ones.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.lordetia.esmeralda.rest.models.InstallAppInfo;

public class TMInstallApp {
    private static final String TAG = "TMInstallApp";

    public static void insert(Context context, boolean system, String packageName, String version, long idDownload){
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        insert(db, system, packageName, version, idDownload);
    }
    public static void insert(SQLiteDatabase db, boolean system, String packageName, String version, long idDownload){
        ContentValues values = new ContentValues();
        // The boolean is put into ContentValues as is, and SQLite stores it as the integer 1 or 0.
        values.put("system", system);
        values.put("package_name", packageName);
        values.put("id_download", idDownload);
        values.put("version", version);
        // No hasPackage check is made first, so the same package can be inserted more than once.
        db.insert("install_list", null, values);
    }

    public static boolean hasPackage(Context context, String packageName){
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        // Only the row count is used, so one or more matching rows, duplicates included, give
        // true.
        Cursor cursor = db.query("install_list", null, "package_name = ?", new String[]{packageName}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    public static void deleteByPackageName(Context context, final String packageName){
        deleteByPackageName(DBHelper.getInstance(context).getReadableDatabase(), packageName);
    }

    public static void deleteByPackageName(SQLiteDatabase db, final String packageName){
        db.delete("install_list", "package_name = ?", new String[]{ packageName });
        Log.i(TAG, "[Delete] " + packageName);
    }

    public static InstallAppInfo getAppInfoByDownloadId(Context context, long idDownload){
        return getAppInfo(context, "id_download = ?", new String[] { Long.toString(idDownload) });
    }

    public static InstallAppInfo getAppInfoByPackageName(Context context, String packageName){
        return getAppInfo(context, "package_name = ?", new String[] { packageName });
    }

    public  static InstallAppInfo getFirstAppInfo(Context context){
        // With no filter and no ordering, the result is whichever row the query returns first, or
        // null when the table is empty.
        return getAppInfo(context, null, null);
    }

    private  static InstallAppInfo getAppInfo(Context context, String where, String[] whereArgs){
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        // A null projection returns every column in the table's declared order, so indexes 0 to 3
        // depend on that order. Index 1, read as an int above zero, becomes the boolean argument.
        // Only the first matching row is used, and null means none matched.
        Cursor cursor = db.query("install_list", null, where, whereArgs, null, null, null);
        InstallAppInfo info = null;
        if (cursor.moveToNext()) {
            info = new InstallAppInfo(cursor.getLong(0), cursor.getString(2), cursor.getString(3),
                    cursor.getInt(1) > 0);
        }
        cursor.close();
        return info;
    }
}

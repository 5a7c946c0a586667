/*
 * Persists the custom fields of an OS record, identified by os_internal_id, in the custom_fields
 * table and keeps the photo and event side tables in step. Single fields go through
 * DatabaseUtils.save. Whole lists go through DatabaseUtils.sync, which receives os_internal_id and
 * name as its key columns and a ChangeCallback that decides on updates and deletes and reacts to
 * created or updated items. The creation hook downloads the field's file and rewrites its photo
 * and event info from the lists passed to saveFields. Reads filter on os_internal_id and rebuild
 * objects through DatabaseUtils.getObjects.
 */
package br.com.lordetia.esmeralda.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.temp_rory.os.Constants;
import br.com.lordetia.esmeralda.temp_rory.os.info.CustomEventFieldInfoData;
import br.com.lordetia.esmeralda.temp_rory.os.info.CustomFieldData;
import br.com.lordetia.esmeralda.temp_rory.os.info.CustomPhotoFieldInfoData;
import br.com.lordetia.esmeralda.utils.DatabaseUtils;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class TMCustomFields {

    public static void saveField(SQLiteDatabase db, CustomFieldData field) {
        DatabaseUtils.save(db, "custom_fields", field, fieldColumnMap(true));
    }

    public static void saveField(Context context, CustomFieldData field) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        saveField(db, field);
    }

    /**
     * Saves the field row first, then its photo location through TMCustomFieldPhotoInfos. Each
     * step fetches the writable database from the DBHelper singleton.
     */
    public static void saveImageField(Context context, CustomFieldData customField,
                                      double local_lat, double local_lng) {
        saveField(context, customField);
        TMCustomFieldPhotoInfos.insert(context, customField, local_lat, local_lng);
    }

    public static void saveFields(Context c, SQLiteDatabase db, int osInternalId,
                                  List<CustomFieldData> values,
                                  List<CustomPhotoFieldInfoData> customPhotoFieldInfo,
                                  List<CustomEventFieldInfoData> customEventFieldInfo,
                                  boolean updateEverything) {
        // Null value and default value become empty strings before syncing. This keeps later
        // comparisons, such as the equals call in onItemUpdated, away from null values.
        for(CustomFieldData v : values) {
            if (v.getValue() == null)
                v.setValue("");

            if(v.getDefaultValue() == null)
                v.setDefaultValue("");
        }

        // updateEverything controls how much of a stored field the incoming data may overwrite and
        // whether stored fields may be removed.
        DatabaseUtils.ChangeCallback<CustomFieldData> callback = new DatabaseUtils.ChangeCallback<CustomFieldData>() {
            @Override
            public boolean canUpdate(CustomFieldData oldValue, CustomFieldData newValue) {
                // A full update, or a change of field type, lets sync take the new object as is.
                // Otherwise only the value is copied onto the stored object, which keeps its other
                // attributes. Both branches return true, so an update always goes ahead; only what
                // it writes differs.
                if (updateEverything || (oldValue.getType() != newValue.getType()))
                    return true;

                oldValue.setValue(newValue.getValue());
                return true;
            }

            @Override
            public boolean canDelete(CustomFieldData value) {
                // Every stored field may be deleted in a full update; otherwise only fields whose
                // isEmpty is true.
                return updateEverything || value.isEmpty();
            }

            @Override
            public void onItemCreated(CustomFieldData value) {
                // Each new field downloads its file, then has its photo and event rows rebuilt
                // from the supplied lists, all on the same database handle.
                value.downloadFile(c);
                saveCustomPhotoInfo(db, value, customPhotoFieldInfo);
                saveCustomEventInfo(db, value, customEventFieldInfo);
            }

            @Override
            public void onItemUpdated(CustomFieldData value, CustomFieldData oldValue) {
                // The creation work reruns only when the value text changed, so an update with the
                // same value skips the download and the side-table rewrite.
                if(!value.getValue().equals(oldValue.getValue()))
                    onItemCreated(value);
            }
        };

        DatabaseUtils.sync(db, "custom_fields",
                osInternalId, "os_internal_id", "name", values, CustomFieldData.class,
                callback, fieldColumnMap(true));
    }

    /**
     * Maps CustomFieldData to columns, leaving out downloadProgress and visible. Every call in
     * this class passes true for includeAll.
     */
    private static HashMap<String,String> fieldColumnMap(boolean includeAll) {
        return DatabaseUtils.generateFieldColumnMap(CustomFieldData.class, includeAll,
                new String[] {"downloadProgress", "visible"});
    }

    private static void saveCustomPhotoInfo(SQLiteDatabase db, CustomFieldData customFieldData,
                                            List<CustomPhotoFieldInfoData> customFieldPhotoInfos) {
        // Handles only PHOTO and SIGNATURE fields. The old row is deleted first, so the field ends
        // up with the external list's location, or with none when the list has no entry for it.
        if(ArrayUtils.contains(new int[] { Constants.PHOTO, Constants.SIGNATURE }, customFieldData.getType())) {
            TMCustomFieldPhotoInfos.delete(db, customFieldData);
            CustomPhotoFieldInfoData customPhotoFieldInfo = TMCustomFieldPhotoInfos
                    .getPhotoInfoFromExternalList(customFieldPhotoInfos, customFieldData);
            if (customPhotoFieldInfo != null) {
                TMCustomFieldPhotoInfos.insert(db, customFieldData,
                        customPhotoFieldInfo.getLatitude(),
                        customPhotoFieldInfo.getLongitude());
            }
        }
    }

    private static void saveCustomEventInfo(SQLiteDatabase db, CustomFieldData customFieldData,
                                            List<CustomEventFieldInfoData> customEventFieldInfoList) {
        // Same delete-then-insert pattern for EVENT fields. The matching entry is found by
        // CustomEventFieldInfoData.getEventInfoFromExternalList.
        if(customFieldData.getType() == Constants.EVENT) {
            TMCustomEventFieldInfo.delete(db, customFieldData);
            CustomEventFieldInfoData customEventFieldInfo = CustomEventFieldInfoData
                    .getEventInfoFromExternalList(customEventFieldInfoList,customFieldData);
            if (customEventFieldInfo != null) {
                TMCustomEventFieldInfo.insert(db, customEventFieldInfo);
            }
        }
    }

    public static List<CustomFieldData> getFields(Context context,
                                                  int osInternalId) {
        SQLiteDatabase database = DBHelper.getInstance(context).getWritableDatabase();
        return getFields(database, osInternalId);
    }

    public static List<CustomFieldData> getFields(SQLiteDatabase database,
                                                  int osInternalId) {
        return getFields(database, osInternalId, null, null);
    }

    public static CustomFieldData getFieldByName(Context context,
                                                  int osInternalId, String fieldName) {
        SQLiteDatabase database = DBHelper.getInstance(context).getReadableDatabase();
        List<CustomFieldData> list =
                getFields(database, osInternalId, "name = ?", new String[] {fieldName});
        // Returns the first matching row, or null for an empty result. The query sets no ordering.
        if (list.size() > 0)
            return list.get(0);

        return null;
    }

    /**
     * Prefixes the os_internal_id condition to any extra where clause and puts the id first in the
     * arguments. For example, where "name = ?" with args {"Total"} and id 12 becomes
     * "os_internal_id=? AND name = ?" with {"12", "Total"}. A null where also replaces where_args
     * with an empty array, leaving only the id.
     */
    private static List<CustomFieldData> getFields(SQLiteDatabase database, int osInternalId,
                                                  String where, String[] where_args) {
        if (where != null) {
            where = "os_internal_id=? AND " + where;
        } else {
            where_args = new String[0];
            where = "os_internal_id=?";
        }

        String[] _where_args = new String[where_args.length + 1];

        _where_args[0] = Integer.toString(osInternalId);
        int i = 1;
        for(String s : where_args) {
            _where_args[i++] = s;
        }

        // A null column list selects every column, which getObjects maps back onto
        // CustomFieldData.
        Cursor cursor = database.query("custom_fields",
                null, where, _where_args, null, null, null);

        return DatabaseUtils.getObjects(cursor, CustomFieldData.class);
    }

    public static void delete(Context context, int osInternalId) {
        SQLiteDatabase database = DBHelper.getInstance(context).getWritableDatabase();
        delete(database, osInternalId);
    }

    /**
     * Removes every custom field of the OS record. The photo and event side tables are not touched
     * here.
     */
    public static void delete(SQLiteDatabase database, int osInternalId) {
        database.delete("custom_fields", "os_internal_id=?",
                new String[]{Integer.toString(osInternalId)});
    }
}

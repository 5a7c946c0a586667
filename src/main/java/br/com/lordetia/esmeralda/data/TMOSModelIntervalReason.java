/*
 * Syncs and reads the interval reasons of an OS model in os_interval_reasons, where rows are keyed
 * by model_id and reason_id.
 */
package br.com.lordetia.esmeralda.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.temp_rory.os.info.IntervalReasonData;
import br.com.lordetia.esmeralda.utils.DatabaseUtils;

import java.util.List;

public class TMOSModelIntervalReason {

    public static void insert(SQLiteDatabase db, int modelId, final List<IntervalReasonData> intervalReasons) {
        // The callback overrides nothing, so sync runs with ChangeCallback's default decisions.
        DatabaseUtils.sync(db, "os_interval_reasons", modelId, "model_id", "reason_id",
                intervalReasons, IntervalReasonData.class,
                new DatabaseUtils.ChangeCallback<IntervalReasonData>() {

                }, null);
    }

    public static List<IntervalReasonData> getIntervalReasons(SQLiteDatabase db, int modelId) {
        // Reads only reason_id and description for the model, and getObjects maps these columns
        // onto IntervalReasonData.
        Cursor cursor = db.query("os_interval_reasons", new String[] { "reason_id", "description" },
                "model_id=?", new String[] { Integer.toString(modelId) }, null, null, null);
        return DatabaseUtils.getObjects(cursor, IntervalReasonData.class);
    }
}

/*
 * Keeps a local copy of the project list for manual direct OS in direct_manual_os_projects. update
 * replaces the whole table with the given list, and getList reads it back sorted by project name.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.rest.models.OSManualDirectDetailsEntity;

import java.util.ArrayList;
import java.util.List;

public class TMOSManualDirectProjects {

    public static void update(Context context, List<OSManualDirectDetailsEntity.Project> list) {
        DBHelper helper = DBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Clearing first means projects missing from the new list are dropped; an empty list
        // leaves the table empty.
        db.delete("direct_manual_os_projects", null, null);

        for (OSManualDirectDetailsEntity.Project project : list) {
            ContentValues values = new ContentValues();
            values.put("project_id", project.getId());
            values.put("project_name", project.getName());
            values.put("os_type", project.getType());
            db.insert("direct_manual_os_projects", null, values);
        }
    }

    public static List<OSManualDirectDetailsEntity.Project> getList(Context context) {
        DBHelper helper = DBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        List<OSManualDirectDetailsEntity.Project> projectList = new ArrayList<>();

        Cursor cursor = db.query("direct_manual_os_projects",
                new String[] { "project_id", "project_name", "os_type" }, null, null,
                null, null, "project_name ASC");

        // Indexes 0 to 2 follow the column array order: project_id, project_name, os_type.
        while (cursor.moveToNext()) {
            OSManualDirectDetailsEntity.Project project = new OSManualDirectDetailsEntity.Project();
            project.setId(cursor.getInt(0));
            project.setName(cursor.getString(1));
            project.setType(cursor.getString(2));
            projectList.add(project);
        }
        cursor.close();

        return projectList;
    }
}

/*
 * Keeps the local "team" table of employees and maps its rows to TeamMembersEntity.
 * getFullMemberList and getMember also bring in the current user's entity from TMCredentials. Each
 * method gets its database from the DBHelper singleton.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;

import java.util.ArrayList;
import java.util.List;

public class TMTeam {
    
    /**
     * Returns the new row id, or -1 on failure, as SQLiteDatabase.insert does. official is written
     * explicitly as 1 or 0. The two Boolean flags are bound by ContentValues as 1 or 0.
     */
    public static long insert(Context context, int employeeId, String login, boolean official, boolean intermittent, boolean canProvision, int monthlyStandbyLimit) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        //Store the contentValues in the database
        ContentValues values = new ContentValues();
        values.put("id", employeeId);
        values.put("name", login);
        values.put("official", official ? 1 : 0);
        values.put("intermittent", intermittent);
        values.put("can_provision", canProvision);
        values.put("monthly_standby_limit", monthlyStandbyLimit);

        return db.insert("team", null, values);
    }
    
    /**
     * Writes only id, name, official and intermittent, so can_provision and monthly_standby_limit
     * keep their stored values. Always returns true, whether or not any row matched.
     */
    public static boolean update(Context context, TeamMembersEntity member) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        //Prepare database
        String table = "team";
        String where = "id = ?";
        String[] whereArgs = {String.valueOf(member.getId())};

        //Set contentValues with new elements
        ContentValues values = new ContentValues();
        values.put("id", member.getId());
        values.put("name", member.getName());
        values.put("official", member.isOfficialMember());
        values.put("intermittent", member.isIntermittent());

        //Update table
        db.update(table, values, where, whereArgs);
        return true;
    }

    /**
     * Rows come back sorted by name, and each column is looked up by name through getColumnIndex.
     */
    public static List<TeamMembersEntity> getMemberList(Context context) {
        List<TeamMembersEntity> memberList = new ArrayList<>();

        String[] projection = {"id",
                "name",
                "official",
                "intermittent",
                "can_provision",
                "monthly_standby_limit"};
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        Cursor c = db.query("team", projection,
                null,
                null,
                null,
                null,
                "name ASC");
        while (c.moveToNext()) {
            TeamMembersEntity member = new TeamMembersEntity();
            member.setId(c.getInt(c.getColumnIndex("id")));
            member.setName(c.getString(c.getColumnIndex("name")));
            // official counts as true only when the stored value is exactly 1, while intermittent
            // and can_provision accept any non-zero value.
            member.setOfficialMember(c.getInt(c.getColumnIndex("official")) == 1);
            member.setIntermittent(c.getInt(c.getColumnIndex("intermittent")) != 0);
            member.setCanProvision(c.getInt(c.getColumnIndex("can_provision")) != 0);
            member.setMonthlyStandbyLimit(c.getInt(c.getColumnIndex("monthly_standby_limit")));
            memberList.add(member);
        }
        c.close();
        return memberList;
    }

    /**
     * The current user is appended after the name-sorted rows without checking for duplicates. If
     * the user's id is also in the team table, that user appears twice.
     */
    public static List<TeamMembersEntity> getFullMemberList(Context context) {
        List<TeamMembersEntity> fullMemberList = getMemberList(context);
        TeamMembersEntity user = TMCredentials.getAsMember(context);
        fullMemberList.add(user);
        return fullMemberList;
    }

    /**
     * Returns the current user's entity when the id matches. Otherwise a new entity is built from
     * the matching team row. With no matching row, null is returned.
     */
    public static TeamMembersEntity getMember(Context context, int memberId) {
        // When the id matches the current user, the credentials entity is returned and the team
        // table is not queried.
        TeamMembersEntity member = TMCredentials.getAsMember(context);
        if (member.getId() == memberId) {
            return member;
        }

        String[] projection = {
                "id",
                "name",
                "official",
                "intermittent",
                "can_provision",
                "monthly_standby_limit"};

        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        // memberId is an int joined straight into the selection. The last argument, "1", is the
        // LIMIT, so at most one row is read.
        Cursor c = db.query(
                "team",
                projection,
                "id=" + memberId,
                null,
                null,
                null,
                null,
                "1"); //LIMIT 1
        // Reset to null so that a missing row yields null instead of the credentials entity.
        member = null;
        if (c.moveToNext()) {
            member = new TeamMembersEntity();
            member.setId(c.getInt(c.getColumnIndex("id")));
            member.setName(c.getString(c.getColumnIndex("name")));
            member.setOfficialMember(c.getInt(c.getColumnIndex("official")) == 1);
            member.setIntermittent(c.getInt(c.getColumnIndex("intermittent")) != 0);
            member.setCanProvision(c.getInt(c.getColumnIndex("can_provision")) != 0);
            member.setMonthlyStandbyLimit(c.getInt(c.getColumnIndex("monthly_standby_limit")));
        }
        c.close();
        return member;
    }

    public static void delete(Context context, int employeeId) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        db.delete("team",
                "id=" + employeeId,
                null);
    }

    public static void delete(Context context, boolean officialMember)
    {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        // Deletes either all official rows or all non-official rows, matching the 1 or 0 written
        // by insert.
        db.delete("team",
                "official=" + (officialMember ? "1" : "0"),
                null);
    }

    /**
     * A null where clause deletes every row in the table.
     */
    public static void delete(Context context) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
        db.delete("team",
                null,
                null);
    }


}

package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.rest.models.JourneyProfileInfo;
import br.com.lordetia.esmeralda.rest.models.JourneyProfileMember;
import br.com.lordetia.esmeralda.utils.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Journey profiles (journey_profile) and the members each one applies to
 * (journey_profile_members). days is a bit set of weekdays: Sunday is 1, Monday 2, ... Saturday
 * 64.
 */
public class TMJourneyProfile {
    private static final String TAG = TMJourneyProfile.class.getSimpleName();

    /**
     * Replaces the stored profiles and their members with the given list. Returns true when the
     * stored data changed; when it is already the same, nothing is written and false is
     * returned.
     */
    public static boolean save(Context context, List<JourneyProfileInfo> list) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        TreeMap<Integer, String> newProfiles = new TreeMap<>();
        TreeSet<String> newMembers = new TreeSet<>();
        List<JourneyProfileMember> members = new ArrayList<>();
        if (list == null) {
            list = new ArrayList<>();
        }
        for (JourneyProfileInfo info : list) {
            newProfiles.put(info.getId(), profileKey(info.getDays(), info.getJsonOptions()));

            if (info.getMemberList() == null) {
                continue;
            }
            for (Integer memberId : info.getMemberList()) {
                // A member listed twice under the same profile is stored once.
                if (memberId != null && newMembers.add(memberKey(info.getId(), memberId))) {
                    JourneyProfileMember member = new JourneyProfileMember();
                    member.journeyProfileId = info.getId();
                    member.memberId = memberId;
                    members.add(member);
                }
            }
        }

        db.beginTransaction();
        try {
            TreeMap<Integer, String> oldProfiles = new TreeMap<>();
            for (JourneyProfileInfo info : DatabaseUtils.getObjects(
                    db.query("journey_profile", null, null, null, null, null, null),
                    JourneyProfileInfo.class)) {
                oldProfiles.put(info.getId(), profileKey(info.getDays(), info.getJsonOptions()));
            }

            TreeSet<String> oldMembers = new TreeSet<>();
            for (JourneyProfileMember member : DatabaseUtils.getObjects(
                    db.query("journey_profile_members", null, null, null, null, null, null),
                    JourneyProfileMember.class)) {
                oldMembers.add(memberKey(member.journeyProfileId, member.memberId));
            }

            if (oldProfiles.equals(newProfiles) && oldMembers.equals(newMembers)) {
                db.setTransactionSuccessful();
                return false;
            }

            db.delete("journey_profile", null, null);
            db.delete("journey_profile_members", null, null);

            for (JourneyProfileInfo info : list) {
                ContentValues values = new ContentValues();
                values.put("id", info.getId());
                values.put("days", info.getDays());
                values.put("json_options", info.getJsonOptions());
                db.insertWithOnConflict("journey_profile", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }

            for (JourneyProfileMember member : members) {
                ContentValues values = new ContentValues();
                values.put("journey_profile_id", member.journeyProfileId);
                values.put("member_id", member.memberId);
                db.insert("journey_profile_members", null, values);
            }

            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * json_options of the profile that applies to the member on the day given by dayBit (1 for
     * Sunday ... 64 for Saturday), or null when none does. With several matches, the lowest
     * profile id wins.
     */
    public static String getProfileOptions(Context context, int memberId, int dayBit) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT p.json_options FROM journey_profile p"
                        + " INNER JOIN journey_profile_members m ON m.journey_profile_id = p.id"
                        + " WHERE m.member_id = ? AND (p.days & ?) != 0"
                        + " ORDER BY p.id ASC LIMIT 1",
                new String[]{Integer.toString(memberId), Integer.toString(dayBit)});

        String options = null;
        if (cursor.moveToNext()) {
            options = cursor.getString(0);
        }
        cursor.close();

        return options;
    }

    private static String profileKey(byte days, String jsonOptions) {
        return days + ":" + jsonOptions;
    }

    private static String memberKey(int journeyProfileId, int memberId) {
        return journeyProfileId + ":" + memberId;
    }
}

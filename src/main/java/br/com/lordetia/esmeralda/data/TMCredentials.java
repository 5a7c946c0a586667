/*
 * Persists the signed-in AuthEntity in the "credentials" table through DatabaseUtils. save and get
 * use the same field-column map, so a saved entity is read back with the same columns. get returns
 * the first row or null, and getFirstName, getAsMember, getId and isSet are all derived from it.
 */
package br.com.lordetia.esmeralda.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.rest.models.AuthEntity;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;
import br.com.lordetia.esmeralda.utils.DatabaseUtils;

import java.util.HashMap;
import java.util.List;

public class TMCredentials {

    public static final String TAG = "TMCredentials";

    /**
     * With replaceAll, every stored row is deleted first and the flag is passed on to
     * DatabaseUtils.save along with the key column "id".
     */
    public static void save(Context context, AuthEntity authEntity, boolean replaceAll) {
        if (replaceAll) {
            delete(context);
        }

        DatabaseUtils.save(context, "credentials", authEntity, fieldColumnMap(true),
                new String[]{"id"}, replaceAll);
    }

    public static AuthEntity get(Context context) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        Cursor cursor = db.query("credentials", null, null, null, null, null, null);

        List<AuthEntity> credentialsList = DatabaseUtils.getObjects(cursor, AuthEntity.class,
                fieldColumnMap(true));

        // Only the first row is returned when several are stored; an empty table gives null.
        if (credentialsList.isEmpty()) return null;

        return credentialsList.get(0);
    }

    /**
     * Expects credentials to be stored. It returns the text before the first space, e.g. "first
     * last" gives "first"; a name without spaces is returned whole.
     */
    public static String getFirstName(Context context) {
        return get(context).getName().split(" ")[0];
    }

    /**
     * Copies id, name, intermittent, canProvision and monthly standby limit into a new
     * TeamMembersEntity; it is null when nothing is stored.
     */
    public static TeamMembersEntity getAsMember(Context context) {
        AuthEntity authEntity = get(context);

        if (authEntity != null) {
            TeamMembersEntity member = new TeamMembersEntity();

            member.setId(authEntity.getId());
            member.setName(authEntity.getName());
            member.setIntermittent(authEntity.isIntermittent());
            member.setCanProvision(authEntity.canProvision());
            member.setMonthlyStandbyLimit(authEntity.getMonthlyStandbyLimit());

            return member;
        }

        return null;
    }

    /**
     * Returns the whole member from getAsMember, not just an id.
     */
    public static TeamMembersEntity getId(Context context) {
        return getAsMember(context);
    }

    public static void delete(Context context) {
        SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();

        db.delete("credentials", null, null);
    }

    public static boolean isSet(Context context) {
        return get(context) != null;
    }

    /**
     * The map is built by DatabaseUtils from AuthEntity, the four listed field names and the given
     * flag.
     */
    private static HashMap<String, String> fieldColumnMap(boolean not) {
        String[] fields = new String[]{
                "leasingId",
                "type",
                "pictureURL",
                "error"
        };

        return DatabaseUtils.generateFieldColumnMap(AuthEntity.class, not, fields);
    }
}

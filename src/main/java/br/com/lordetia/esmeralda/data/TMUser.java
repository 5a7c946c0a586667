/*
 * Keeps per-user rows in the "users" table: team and permission flags from UserEntity, plus a
 * token with its login and expiry time. insertOrUpdate creates or refreshes a row. updateToken
 * only updates a row that already exists, so insertOrUpdate must run first for a token to be
 * saved. delete prunes every row whose id is not in the given list.
 */
package br.com.lordetia.esmeralda.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.rest.models.UserEntity;
import br.com.lordetia.esmeralda.rest.models.UserTokenEntity;
import br.com.lordetia.esmeralda.utils.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

public class TMUser {
    public static void insertOrUpdate(Context c, UserEntity user) {
        SQLiteDatabase db = DBHelper.getInstance(c).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", user.getId());
        values.put("team_id", user.getTeamId());
        values.put("can_review_service_order", user.canReviewServiceOrder());
        values.put("can_wait_for_client", user.canWaitForClient());

        // Tries an update first and records how many rows matched.
        int rowsChanged = db.update("users",
                values,
                "id = ?",
                new String[]{Integer.toString(user.getId())});

        if (rowsChanged == 0) {
            // Inserts only when no row was updated. CONFLICT_IGNORE makes a conflicting insert
            // return -1 instead of throwing. The token columns are never written here, so an
            // existing token survives.
            db.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    public static List<UserEntity> get(Context c) {
        SQLiteDatabase db = DBHelper.getInstance(c).getReadableDatabase();

        // Selects only id and the two permission columns, so team_id and the token fields stay
        // unloaded.
        return DatabaseUtils.getObjects(
                db.query(
                        "users",
                        new String[]{
                                "id",
                                "can_wait_for_client",
                                "can_review_service_order"
                        },
                        null, null, null, null, null
                ),
                UserEntity.class
        );
    }

    public static Integer getReviewer(Context c) {
        SQLiteDatabase db = DBHelper.getInstance(c).getReadableDatabase();

        Integer reviewerId = null;

        // Any row flagged with 1 qualifies. With several reviewers there is no ORDER BY, so which
        // id is returned is not fixed. The result is null when no user is flagged.
        Cursor cursor = db.query(
                "users",
                new String[]{ "id" },
                "can_review_service_order = ?",
                new String[]{ "1" },
                null, null, null
        );
        if (cursor.moveToNext()) {
            reviewerId = cursor.getInt(0);
        }
        cursor.close();

        return reviewerId;
    }

    public static UserTokenEntity getToken(Context c, int userId) {
        SQLiteDatabase db = DBHelper.getInstance(c).getReadableDatabase();
        // Rows with a null token are excluded, so a null result covers both an unknown user and a
        // user without a token.
        Cursor cursor = db.query(
                "users",
                new String[]{
                        "token",
                        "login",
                        "token_expiration_time"
                },
                "id = ? AND token IS NOT NULL",
                new String[]{Integer.toString(userId)},
                null, null, null
        );
        UserTokenEntity userToken = null;

        if (cursor.moveToNext()) {
            // Column positions follow the projection: 0 is token, 1 is login, 2 is
            // token_expiration_time.
            userToken = new UserTokenEntity(
                    userId,
                    cursor.getString(0), cursor.getString(1), cursor.getLong(2)
            );
        }

        cursor.close();
        return userToken;
    }

    public static void updateToken(Context c, UserTokenEntity userToken) {
        SQLiteDatabase db = DBHelper.getInstance(c).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("token", userToken.getToken());
        values.put("login", userToken.getLogin());
        values.put("token_expiration_time", userToken.getExpirationTime());
        // Writes nothing when no row has this user id.
        db.update(
                "users",
                values,
                "id = ?",
                new String[]{ Integer.toString(userToken.getUserId()) }
        );
    }

    /**
     * Delete users that are not in the list of current users that are in team.
     * If the list is empty, all users are deleted.
     * @param c context
     * @param usersInTeam list of user ids that are in team
     */
    public static void delete(Context c, List<Integer> usersInTeam) {
        SQLiteDatabase db = DBHelper.getInstance(c).getWritableDatabase();

        String where = null;
        String[] userIds = null;
        // Builds one placeholder per id. For example, [3, 7] gives "id NOT IN (?,?)" with args
        // {"3","7"}. An empty list leaves both null, so every row is deleted.
        if (usersInTeam.size() > 0) {
            List<String> questionmarks = new ArrayList<>();
            userIds = new String[usersInTeam.size()];
            for (int i = 0; i < usersInTeam.size(); i++) {
                questionmarks.add("?"); // Create the question marks for the where clause
                userIds[i] = Integer.toString(usersInTeam.get(i)); // Create the list of string user ids
            }
            where = "id NOT IN (" + String.join(",", questionmarks) + ")";
        }

        db.delete("users", where, userIds);
    }
}

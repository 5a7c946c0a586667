/*
 * Shared flow for restrictions keyed by T: subclasses store rows per profile and apply a
 * restriction to the device. This base combines those into socket-driven changes, plain apply
 * calls and a diff between two restriction lists.
 */
package br.com.lordetia.esmeralda.manager.restrictions;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.data.DBHelper;
import br.com.lordetia.esmeralda.manager.ManagerUtils;
import br.com.lordetia.esmeralda.rest.models.RestrictionInfo;

import java.util.List;

abstract class Restrictions<T> {

    protected Context mContext;

    protected Restrictions(Context context) {
        mContext = context;
    }

    abstract List<? extends RestrictionInfo> getRestrictions(int profile, SQLiteDatabase db);
    abstract void setRestrictionEnabled(T restriction, boolean value);
    abstract void deleteRestriction(int profile, T restriction, SQLiteDatabase db);
    abstract void insertRestriction(int profile, T restriction, boolean value, SQLiteDatabase db);
    abstract boolean hasRestriction(T restriction, int profile);

    /**
     * Socket changes live under profile 0; after that row is deleted the restriction stays on only
     * if the active profile still has it.
     */
    public void deleteSocketRestriction(T restriction) {
        deleteRestriction(0, restriction, DBHelper.getInstance(mContext).getWritableDatabase());
        setRestrictionEnabled(restriction, hasRestriction(restriction, ManagerUtils.getActiveProfile(mContext)));
    }

    public void changeSocketRestriction(T restriction, boolean value) {
        insertRestriction(0, restriction, value, DBHelper.getInstance(mContext).getWritableDatabase());
        setRestrictionEnabled(restriction, value);
    }

    /**
     * Applies the change without writing anything to the database.
     */
    public void changeRestriction(T restriction, boolean value) {
        setRestrictionEnabled(restriction, value);
    }

    /**
     * Example: current [A, B] and next [B, C] give B removed from current and C enabled, then A
     * disabled; current is modified in place, so it must be a mutable list.
     */
    public void updateRestrictions(List<? extends RestrictionInfo> current, List<? extends RestrictionInfo> next) {
        for (RestrictionInfo restrictionInfo : next) {
            int index = ManagerUtils.indexOf(current, restrictionInfo.getRestriction());

            if (index != -1)
                current.remove(index);
            else
                changeRestriction((T) restrictionInfo.getRestriction(), true);
        }

        for (RestrictionInfo restrictionInfo : current) {
            changeRestriction((T) restrictionInfo.getRestriction(), false);
        }
    }

    public boolean hasRestriction(T restriction) {
        return hasRestriction(restriction, ManagerUtils.getActiveProfile(mContext));
    }

}

/*
 * Applies string-named restrictions per profile: rows in TMUserRestrictionList say which are on,
 * and setRestrictionEnabled turns them into DevicePolicyManager user restrictions for this app's
 * DeviceAdmin component. Nothing is applied unless the app is device owner. The no_root
 * restriction is handled apart by renaming the root command file between "su" and ROOT_CMD, and
 * getRootCmd reports which name is currently expected.
 */
package br.com.lordetia.esmeralda.manager.restrictions;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.data.TMUserRestrictionList;
import br.com.lordetia.esmeralda.manager.DeviceAdmin;
import br.com.lordetia.esmeralda.manager.ManagerUtils;
import br.com.lordetia.esmeralda.rest.models.RestrictionInfo;
import br.com.lordetia.esmeralda.rest.models.UserRestrictionInfo;
import br.com.lordetia.esmeralda.runtime.SyncRuntime;

import java.io.IOException;
import java.util.List;

public class UserRestrictions extends Restrictions<String> {

    /**
     * Name the root command file carries while no_root is on.
     */
    public static final String ROOT_CMD = "esmeralda";
    public static final String NO_ROOT_RESTRICTION = "no_root";

    private static UserRestrictions mInstance;
    private DevicePolicyManager mDPM;
    private ComponentName mDeviceAdmin;

    public static synchronized UserRestrictions getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UserRestrictions(context);
        }

        return mInstance;
    }

    private UserRestrictions(Context context) {
        super(context);
        mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdmin = new ComponentName(context, DeviceAdmin.class);
    }

    @Override
    public List<? extends RestrictionInfo> getRestrictions(int profile, SQLiteDatabase db) {
        return TMUserRestrictionList.getUserRestrictions(db, profile);
    }

    @Override
    public void setRestrictionEnabled(String restriction, boolean value) {
        if (isDeviceOwnerSet()) {
            if (restriction.equals(NO_ROOT_RESTRICTION)) {
                // Enabling renames "su" to ROOT_CMD; disabling renames it back.
                renameRoot(value ? ROOT_CMD : "su");
            } else if (value) {
                mDPM.addUserRestriction(mDeviceAdmin, restriction);
            } else {
                mDPM.clearUserRestriction(mDeviceAdmin, restriction);
            }
        }
    }

    @Override
    void deleteRestriction(int profile, String restriction, SQLiteDatabase db) {
        TMUserRestrictionList.delete(db, profile, restriction);
    }

    @Override
    void insertRestriction(int profile, String restriction, boolean value, SQLiteDatabase db) {
        TMUserRestrictionList.insert(db, profile, restriction, value);
    }

    @Override
    public boolean hasRestriction(String restriction, int profile) {
        return TMUserRestrictionList.hasRestriction(mContext, profile, restriction);
    }

    /**
     * Enables every restriction listed for the active profile; unlike the custom list, entries are
     * not filtered by a restricted flag, and nothing is disabled here.
     */
    public void setUserRestrictions() {
        List<UserRestrictionInfo> list = TMUserRestrictionList.getUserRestrictions(mContext, ManagerUtils.getActiveProfile(mContext));

        for (UserRestrictionInfo restrictionInfo : list) {
            changeRestriction(restrictionInfo.getRestriction(), true);
        }
    }

    public DevicePolicyManager getDPM() {
        return mDPM;
    }

    public ComponentName getmDeviceAdmin() {
        return mDeviceAdmin;
    }

    public boolean isDeviceOwnerSet() {
        if (mDPM.isDeviceOwnerApp(mContext.getPackageName()))
            return true;

        return false;
    }

    /**
     * value is the target name and the other of the two names is the file looked up; a failed
     * lookup or move is printed and otherwise ignored.
     */
    private void renameRoot(String value) {
        String oldFile = ROOT_CMD;

        if (value.equals(ROOT_CMD))
            oldFile = "su";

        String filePathDir = null;
        try {
            filePathDir = SyncRuntime.getFilePath(mContext, oldFile);
            // Only the last occurrence of the old name in the path, the file name, is changed.
            int nameIndex = filePathDir.lastIndexOf(oldFile);
            // Example: with oldFile "su" and path "/bin/su", the target is "/bin/esmeralda"; if
            // the name is absent from the path, the same path is passed as target.
            SyncRuntime.mvFile(oldFile, filePathDir, nameIndex < 0 ? filePathDir
                    : filePathDir.substring(0, nameIndex) + value + filePathDir.substring(nameIndex + oldFile.length()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns ROOT_CMD only when the app is device owner and the active profile has no_root,
     * otherwise "su".
     */
    public String getRootCmd() {
        if (isDeviceOwnerSet()) {
            if (hasRestriction(NO_ROOT_RESTRICTION))
                return ROOT_CMD;
        }

        return "su";
    }
}

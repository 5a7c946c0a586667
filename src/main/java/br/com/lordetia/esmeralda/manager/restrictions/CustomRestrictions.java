/*
 * Enforces numbered device-setting restrictions by keeping one watcher per setting and acting on
 * what those watchers report. Enabling a restriction registers its watcher with this singleton as
 * listener, and each report arrives in onSettingChanged. A setting that is not as required joins a
 * pending queue whose head alone is asked to change its setting; when the head reports success or
 * its restriction is disabled, it is stopped and dropped and the next entry is asked. Which
 * restrictions are on is stored in TMCustomRestrictionList through the Restrictions base.
 */
package br.com.lordetia.esmeralda.manager.restrictions;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import br.com.lordetia.esmeralda.data.TMCustomRestrictionList;
import br.com.lordetia.esmeralda.manager.interfaces.SettingInterface;
import br.com.lordetia.esmeralda.manager.listeners.SettingChangeListener;
import br.com.lordetia.esmeralda.manager.observers.AutoTimeObserver;
import br.com.lordetia.esmeralda.manager.observers.MobileDataObserver;
import br.com.lordetia.esmeralda.manager.observers.PackageVerifierObserver;
import br.com.lordetia.esmeralda.manager.observers.UnknownSourcesObserver;
import br.com.lordetia.esmeralda.manager.receivers.AccessibilityServiceReceiver;
import br.com.lordetia.esmeralda.manager.receivers.AirplaneModeReceiver;
import br.com.lordetia.esmeralda.manager.receivers.LocationProviderReceiver;
import br.com.lordetia.esmeralda.manager.receivers.MobileDataReceiver;
import br.com.lordetia.esmeralda.rest.models.CustomRestrictionInfo;
import br.com.lordetia.esmeralda.rest.models.RestrictionInfo;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

/**
 * Custom Restrictions
 * 100 Mobile Data
 * 101 Localização
 * 102 Modo Aviao
 * 103 Fontes desconhecidas
 * 104 Auto Time
 * */

public final class CustomRestrictions extends Restrictions<Integer> implements SettingInterface.OnSettingChangedListener {

    private static final String TAG = CustomRestrictions.class.getCanonicalName();
    public static final int MOBILE_DATA_RESTRICTION = 100;
    public static final int LOCAL_RESTRICTION = 101;
    public static final int AIRPLANE_MODE_RESTRICTION = 102;
    public static final int UNKNOWN_SOURCES_RESTRICTION = 103;
    public static final int AUTO_TIME_RESTRICTION = 104;
    public static final int DEVICE_ADMIN_RESTRICTION = 105;
    public static final int PACKAGE_VERIFIER_RESTRICTION = 106;
    public static final int ALLOW_OLD_LOCATION = 107;
    public static final int FORCE_ACCESSIBILITY_SERVICE = 108;
    /**
     * Single shared instance, so every caller sees the same watchers and the same pending queue.
     */
    private static CustomRestrictions mInstance;
    private SettingInterface mMobileDataSetting;
    private LocationProviderReceiver mLocationProviderReceiver;
    private UnknownSourcesObserver mUnknownSourcesObserver;
    private AirplaneModeReceiver mAirplaneModeReceiver;
    private AutoTimeObserver mAutoTimeObserver;
    private PackageVerifierObserver mPackageVerifierObserver;
    private AccessibilityServiceReceiver mAccessibilityReceiver;

    /**
     * Settings currently out of place, in the order they were first reported; only index 0 is ever
     * asked to changeSetting.
     */
    private List<SettingChangeListener> mPendingSettings = new ArrayList<>();

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized CustomRestrictions getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CustomRestrictions(context);
        }

        return mInstance;
    }

    private CustomRestrictions(Context context) {
        super(context);
        initializeVariables();
    }

    private void initializeVariables() {
        mUnknownSourcesObserver = new UnknownSourcesObserver(mContext);
        // From Android O the broadcast-based MobileDataReceiver is used; earlier versions use
        // MobileDataObserver, both behind SettingInterface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mMobileDataSetting = new MobileDataReceiver(mContext);
        } else {
            mMobileDataSetting = new MobileDataObserver(mContext);
        }
        mAutoTimeObserver = new AutoTimeObserver(mContext);
        mAirplaneModeReceiver = new AirplaneModeReceiver(mContext);
        mLocationProviderReceiver = new LocationProviderReceiver(mContext);
        mPackageVerifierObserver = new PackageVerifierObserver(mContext);
        mAccessibilityReceiver = new AccessibilityServiceReceiver(mContext);
    }

    /**
     * Enables each stored restriction whose entry is marked restricted, then enables the
     * package-verifier restriction whatever is stored, so its watcher is registered after every
     * call.
     */
    public void initializeCustomRestrictions() {
        List<CustomRestrictionInfo> list = TMCustomRestrictionList.getCustomRestrictions(mContext);

        for (CustomRestrictionInfo restrictionInfo : list) {
            if (restrictionInfo.isRestricted())
                changeRestriction(restrictionInfo.getRestriction(), true);
        }

        changeRestriction(PACKAGE_VERIFIER_RESTRICTION, true);
    }

    /**
     * Maps a restriction id to its watcher; ids without a case, including ALLOW_OLD_LOCATION
     * (107), yield null.
     */
    private SettingInterface getRegistration(int restriction) {
        switch (restriction) {
            case MOBILE_DATA_RESTRICTION:
                return mMobileDataSetting;
            case LOCAL_RESTRICTION:
                return mLocationProviderReceiver;
            case UNKNOWN_SOURCES_RESTRICTION:
                return mUnknownSourcesObserver;
            case AIRPLANE_MODE_RESTRICTION:
                return mAirplaneModeReceiver;
            case AUTO_TIME_RESTRICTION:
                return mAutoTimeObserver;
            case PACKAGE_VERIFIER_RESTRICTION:
                return mPackageVerifierObserver;
            case FORCE_ACCESSIBILITY_SERVICE:
                return mAccessibilityReceiver;
            default:
                return null;
        }
    }

    @Override
    public List<? extends RestrictionInfo> getRestrictions(int profile, SQLiteDatabase db) {
        return TMCustomRestrictionList.getCustomRestrictions(db, profile);
    }

    @Override
    public void setRestrictionEnabled(Integer restriction, boolean value) {
        // DEVICE_ADMIN_RESTRICTION has no watcher and is ignored here rather than reported as
        // unknown.
        if (restriction == DEVICE_ADMIN_RESTRICTION)
            return;

        SettingInterface registration = getRegistration(restriction);

        if (registration == null) {
            // An unknown id is reported through ACRA as an exception and otherwise ignored.
            ACRA.getErrorReporter().handleException(new Settings.SettingNotFoundException("Custom restriction "+restriction+" not found!"));
            return;
        }

        if (value) {
            // For the SettingReceiver watchers, registering checks at once, so onSettingChanged
            // runs before this call returns.
            registration.register(this);
        } else {
            registration.unregister();
            // A pending entry for a disabled restriction is told onSuccess and then stopped and
            // removed, which also moves the queue on to its next entry.
            int index = findInList(restriction);
            if (index != -1) {
                mPendingSettings.get(index).onSuccess();
                removePendingSetting(index);
            }
        }
    }

    @Override
    void deleteRestriction(int profile, Integer restriction, SQLiteDatabase db) {
        TMCustomRestrictionList.delete(db, profile, restriction);
    }

    @Override
    void insertRestriction(int profile, Integer restriction, boolean value, SQLiteDatabase db) {
        TMCustomRestrictionList.insert(db, profile, restriction, value);
    }

    @Override
    public boolean hasRestriction(Integer restriction, int profile) {
        return TMCustomRestrictionList.hasRestriction(mContext, profile, restriction);
    }

    @Override
    public synchronized void onSettingChanged(SettingChangeListener sc) {
        // Entries are matched by restriction id, not by object; the queued object stays even when
        // a newer one for the same id arrives.
        int index = findInList(sc.getRestrictionId());

        if (sc.isSettingOk()) {
            // If the setting was not queued, index is -1 and removePendingSetting only asks the
            // current head again, if there is one.
            removePendingSetting(index);
        } else {
            if (index == -1)
                mPendingSettings.add(sc);

            // The head is asked, not necessarily sc: with pending [101, 102] and a bad report for
            // 102, 101 is asked again and 102 keeps waiting.
            mPendingSettings.get(0).changeSetting();
        }
    }

    /**
     * Example: pending [101, 102] and 101 reports ok, so index 0 is stopped and removed, leaving
     * [102], and 102 is asked to changeSetting.
     */
    private void removePendingSetting(int index) {
        if (index != -1) {
            Log.d(TAG, "removing");
            mPendingSettings.get(index).stop();
            mPendingSettings.remove(index);
        }

        if (mPendingSettings.size() > 0) {
            Log.d(TAG, "changing");
            mPendingSettings.get(0).changeSetting();
        }
    }

    /**
     * Returns the position of the first entry with this restriction id, or -1 if none is queued.
     */
    private int findInList(int id) {
        int index = -1;

        for (int i = 0; i < mPendingSettings.size(); i++) {
            if (mPendingSettings.get(i).getRestrictionId() == id) {
                index = i;
                break;
            }
        }

        return index;
    }

}

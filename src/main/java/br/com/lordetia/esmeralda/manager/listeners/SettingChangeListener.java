package br.com.lordetia.esmeralda.manager.listeners;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import br.com.lordetia.esmeralda.manager.Constants;
import br.com.lordetia.esmeralda.manager.DeviceAdmin;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;

/**
 * One check of a setting that a custom restriction keeps in place. When the setting is out of
 * place, changeSetting first tries to put it back itself (device owner or system permissions);
 * otherwise it opens the setting's screen and repeats a spoken instruction every
 * Constants.SETTING_SPEECH_DELAY ms until stop is called.
 */
public abstract class SettingChangeListener {

    private static final String TAG = SettingChangeListener.class.getSimpleName();

    protected final Context mContext;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mReminder;

    public SettingChangeListener(Context context) {
        mContext = context;
    }

    /**
     * Id of the custom restriction this setting belongs to (see CustomRestrictions).
     */
    public abstract int getRestrictionId();

    /**
     * True when the setting is where the restriction wants it.
     */
    public abstract boolean isSettingOk();

    /**
     * Tries to put the setting back without the user. Returns true when the change was made.
     */
    protected abstract boolean fixSetting();

    /**
     * The settings screen where the user can change the setting.
     */
    protected abstract Intent getSettingsIntent();

    /**
     * What the user is told to do, on screen and spoken.
     */
    protected abstract String getInstruction();

    public void changeSetting() {
        // A setting may be reported from a worker thread (a profile applied while signing in);
        // prompting is UI work, so it runs on the main thread, in the order it was asked for.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(this::changeSetting);
            return;
        }

        try {
            if (fixSetting()) {
                Log.i(TAG, "[changeSetting] " + getRestrictionId() + " changed by the app");
                return;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "[changeSetting] " + getRestrictionId() + " could not be changed: " + e);
        }

        // Already prompting: repeated reports do not reopen the screen or stack reminders.
        if (mReminder != null)
            return;

        Toast.makeText(mContext, getInstruction(), Toast.LENGTH_LONG).show();

        Intent intent = getSettingsIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "[changeSetting] no screen for " + intent.getAction());
        }

        mReminder = new Runnable() {
            @Override
            public void run() {
                NavigationService.speak(mContext, getInstruction());
                mHandler.postDelayed(this, Constants.SETTING_SPEECH_DELAY);
            }
        };
        mHandler.post(mReminder);
    }

    /**
     * Stops prompting the user.
     */
    public void stop() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(this::stop);
            return;
        }

        if (mReminder != null) {
            mHandler.removeCallbacks(mReminder);
            mReminder = null;
        }
    }

    /**
     * Called when the restriction was lifted while this setting was still pending: the user no
     * longer has to change it.
     */
    public void onSuccess() {
        Log.i(TAG, "[onSuccess] restriction " + getRestrictionId() + " lifted");
        stop();
    }

    //**********************************************************************************************
    //*     HELPERS FOR SUBCLASSES
    //**********************************************************************************************
    protected DevicePolicyManager getDevicePolicyManager() {
        return (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    protected ComponentName getDeviceAdmin() {
        return new ComponentName(mContext, DeviceAdmin.class);
    }

    protected boolean isDeviceOwner() {
        DevicePolicyManager dpm = getDevicePolicyManager();
        return dpm != null && dpm.isDeviceOwnerApp(mContext.getPackageName());
    }

    protected boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
    }
}

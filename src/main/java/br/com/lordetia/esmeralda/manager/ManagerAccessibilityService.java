package br.com.lordetia.esmeralda.manager;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import br.com.lordetia.esmeralda.data.TMBlockedAppList;

/**
 * Locks the blocked packages that can't be hidden (ManagerUtils.getAppLockOnlyPackages): when one
 * of them comes to the foreground while blocking is on, the user is sent back home. A package set
 * with setUnblockedPackage (the installer during an installation) is let through.
 * Starting and stopping are announced with ACTION_ACCESSIBILITY_CHANGED, so that the restriction
 * that keeps this service on can check again.
 */
public class ManagerAccessibilityService extends AccessibilityService {

    private static final String TAG = ManagerAccessibilityService.class.getSimpleName();

    public static final String ACTION_ACCESSIBILITY_CHANGED = "br.com.lordetia.esmeralda.manager.ACCESSIBILITY_CHANGED";

    private static ManagerAccessibilityService mInstance;

    private volatile String mUnblockedPackage;

    /**
     * The running service, or null while it is off.
     */
    public static ManagerAccessibilityService getInstance() {
        return mInstance;
    }

    /**
     * Lets packageName through the lock until it is set again; null locks everything again.
     */
    public void setUnblockedPackage(String packageName) {
        Log.i(TAG, "[setUnblockedPackage] " + packageName);
        mUnblockedPackage = packageName;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        mInstance = this;
        notifyChanged();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mInstance = null;
        notifyChanged();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (mInstance == this) {
            mInstance = null;
            notifyChanged();
        }
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.getPackageName() == null)
            return;

        String packageName = event.getPackageName().toString();

        if (packageName.equals(getPackageName()) || packageName.equals(mUnblockedPackage))
            return;

        if (ManagerUtils.isBlockDisabled(this))
            return;

        if (ManagerUtils.getAppLockOnlyPackages(this).contains(packageName)
                && TMBlockedAppList.hasPackage(this, packageName)) {
            Log.i(TAG, "[onAccessibilityEvent] blocked " + packageName);
            performGlobalAction(GLOBAL_ACTION_HOME);
            Toast.makeText(this, "Aplicativo bloqueado!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onInterrupt() {
    }

    private void notifyChanged() {
        Intent intent = new Intent(ACTION_ACCESSIBILITY_CHANGED);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}

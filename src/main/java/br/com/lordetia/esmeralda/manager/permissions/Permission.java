package br.com.lordetia.esmeralda.manager.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * An Android permission the app asks for, with the label shown to the user. A mandatory permission
 * keeps AskForPermissions open until it is granted.
 */
public class Permission {

    private final String name;
    private final String label;
    private final boolean mandatory;

    public Permission(String name, String label) {
        this(name, label, true);
    }

    public Permission(String name, String label, boolean mandatory) {
        this.name = name;
        this.label = label;
        this.mandatory = mandatory;
    }

    public String getName() {
        return name;
    }

    /**
     * The label given at construction; without one, the system's label for the permission.
     */
    public String getLabel(Context context) {
        if (label != null)
            return label;

        PackageManager pm = context.getPackageManager();
        try {
            return pm.getPermissionInfo(name, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return name;
        }
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * False after a denial with "don't ask again", when the system shows no more prompts.
     */
    public boolean shouldShowPermissionRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, name);
    }
}

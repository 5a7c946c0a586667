package br.com.lordetia.esmeralda.events;

/**
 * Asks the app to drop the user's data (logout). appUninstallAllowed also removes the device
 * admin, so that the app can be uninstalled.
 */
public class ClearAppData {
    private final boolean appUninstallAllowed;

    public ClearAppData(boolean appUninstallAllowed) {
        this.appUninstallAllowed = appUninstallAllowed;
    }

    public boolean isAppUninstallAllowed() {
        return appUninstallAllowed;
    }
}

package br.com.lordetia.esmeralda.manager;

import br.com.lordetia.esmeralda.MainActivity;

@SuppressWarnings("WeakerAccess")
public class Constants {

    /**********************************************************************************************
     *    CONSTANTES
     *********************************************************************************************/
    public static final int ACTIVATION_REQUEST = 47; // identifica a solicitação
    /**
     * The request code is matched against the result, so it must differ from other request codes
     * used by the same activity.
     */
    public static final int SETTING_SPEECH_DELAY = 6000;

    /** Nome do shared preference do app */
    public static final String SHARED_PREFERENCE_NAME = "ManagerAccessibilityService";
    /**
     * Platform class names kept as plain strings must match exactly, since the compiler cannot
     * check them.
     */
    public static final String DEVICE_ADMIN_ADD = "com.android.settings.DeviceAdminAdd";
    public static final String EXPLANATION = "A ativação do modo administrador deve ser feita para o aplicativo ser utilizado.";
    public static final String ERROR_TITLE = "Erro de Administração";
    public static final String ERROR_MESSAGE = "Não é possível inicializar o aplicativo sem ativação do administrador do aparelho.";
    public static final String ALERTDIALOG = "android.app.AlertDialog";
    public static final String DEVICE_ACTIVE_PROFILE = "active_profile";
    public static final Class MAIN_CLASS = MainActivity.class;

    public static final String DEVICE_LOG_CATEGORY = "device";

    //*********************************************************************************************
    //*     SHARED PREFERENCES CONSTANTS
    //*********************************************************************************************
    public static final String USER_REBOOT_OR_SHUTDOWN = "UserRebootOrShutdown";
    /**
     * Keys for values already stored in shared preferences; renaming one loses what was saved
     * under the old key.
     */
    public static final String BATTERY_HEALTH = "BatteryHealth";
    public static final String ACTIVITY_INTENT = "activity_intent";
    public static final String SIM_CARD_SERIAL_NUMBER = "SimCardSerialNumber";
    public static final String SIM_CARD_ID = "SimCardId";

    //********************************************************************************************
    //*     BLOCK ENABLED/DISABLED MESSAGES
    //********************************************************************************************
    protected static final String BLOCK_DISABLED = "BlockDisabled";
    /**
     * Protected, so these are visible only within this package and subclasses.
     */
    protected static final String APP_LOCK_PACKAGE_NAME_EXTRA = "AppLockTaskPackageName";

    protected static final String DEVICE_OWNER_MESSAGE = "Modo dono do dispositivo ativado com sucesso!";
    protected static final String ON_ENABLED_MESSAGE = "Modo administrador ativado com sucesso!";
    protected static final String ON_DISABLE_MESSAGE = "Sua ação foi registrada.";
    protected static final String ON_DISABLE_REQUESTED_MESSAGE = "Ao desativar essa opção, sua ação será informada à diretoria. Deseja continuar?";

    //**********************************************************************************************
    //*     PUBLIC CLASSES
    //**********************************************************************************************
    public static class Methods {
        /**
         * A method name held as a string, so renaming the target method is not caught at compile
         * time.
         */
        public static final String SET_AIRPLANE_MODE = "setAirplaneMode";
    }

    //**********************************************************************************************
    //*     SETTINGS
    //**********************************************************************************************
    public static class Settings {

        // Global Settings - Database Android
        public static final String MOBILE_DATA = "mobile_data";
        /**
         * Keys of Android's settings database; they must match the platform keys exactly.
         */
        public static final String PACKAGE_VERIFIER_ENABLE = "package_verifier_enable";
        public static final String USER_SETUP_COMPLETE = "user_setup_complete";
    }

    public static class Permissions {
        public static final String CONNECTIVITY_INTERNAL = "android.permission.CONNECTIVITY_INTERNAL";
    }
}

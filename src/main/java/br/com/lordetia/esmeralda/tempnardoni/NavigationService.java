/*
 * Runs as a long-lived foreground service that keeps location tracking alive, speaks text aloud
 * and reacts to events posted on the application's Otto bus. onCreate registers on the bus, starts
 * the text-to-speech engine and prepares the notification builder. onStartCommand then resolves
 * the launcher activity, builds the notification's back stack and promotes the service to the
 * foreground. Static fields such as isRunning, isInitialized and textToSpeechEngine are shared
 * with callers, so the static helpers work only while a service instance has set them up.
 * onDestroy undoes the registrations and resets those flags.
 */
package br.com.lordetia.esmeralda.tempnardoni;

import android.Manifest;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.DBHelper;
import br.com.lordetia.esmeralda.data.TMEarlyJourney;
import br.com.lordetia.esmeralda.data.TMExtraJourney;
import br.com.lordetia.esmeralda.events.ClearAppData;
import br.com.lordetia.esmeralda.events.CreateSocket;
import br.com.lordetia.esmeralda.events.EarlyJourneyReceived;
import br.com.lordetia.esmeralda.events.ExtraJourneyReceived;
import br.com.lordetia.esmeralda.events.FinishNavigationService;
import br.com.lordetia.esmeralda.gcm.models.ExtraJourney;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.DataUsageManager;
import br.com.lordetia.esmeralda.manager.LocationManager;
import br.com.lordetia.esmeralda.manager.ManagerUtils;
import br.com.lordetia.esmeralda.manager.MobileNetworkManager;
import br.com.lordetia.esmeralda.manager.NotificationChannelManager;
import br.com.lordetia.esmeralda.manager.ServiceOrderManager;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.socket.SocketClient;
import br.com.lordetia.esmeralda.temp_rory.os.info.OSData;
import br.com.lordetia.esmeralda.temp_rory.os.info.PhotoLogoData;
import br.com.lordetia.esmeralda.utils.FileUtils;

import com.squareup.otto.Subscribe;

import org.json.JSONException;

public class NavigationService extends Service {

    private static final String TAG = NavigationService.class.getSimpleName();
    /**
     * Set only by the text-to-speech init callback and cleared in onDestroy; speak does nothing
     * while this is false.
     */
    private static boolean isInitialized = false;
    /**
     * Set in onStartCommand rather than onCreate, so it stays false until the system actually
     * delivers the start request.
     */
    public static boolean isRunning = false;
    /**
     * Fraction of the media stream's maximum volume that speak raises the volume to before
     * talking.
     */
    private static final double SPEAK_VOLUME_FACTOR = 0.8;
    /**
     * Static so the static speak methods can use it; it is replaced on each onCreate and shut down
     * in onDestroy.
     */
    public static TextToSpeech textToSpeechEngine;

    public static long syncTime;
    public static long syncElapsed;

    // Used to build the notification
    private Class<?> mainActivityClass;
    private TaskStackBuilder stackBuilder;
    private NotificationChannelManager.NotificationBuilder mBuilder;

    private ConnectivityManager.NetworkCallback networkCallback;
    private ConnectivityManager connectivityManager;

    /**
     * Inicia o serviço de navegação, caso não esteja iniciado
     *
     * @param context Context
     */
    public static void startServiceIfNotRunning(Context context) {
        // On API 26 and above, the service is not started at all when API 33+ has no location
        // permission, or when battery optimization is on and the app is not in the foreground. For
        // example, on API 34 with only fine location granted and optimization enabled, a
        // background process importance makes the method return without starting anything.
        if (!isRunning) {
            Intent navigationIntent = new Intent(context.getApplicationContext(), NavigationService.class);
            if (android.os.Build.VERSION.SDK_INT < 26) { // Apenas para manter compatibilidade com API 25
                context.startService(navigationIntent);
            } else {
                if (Build.VERSION.SDK_INT < 33
                        || Device.isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        || Device.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Com a otimização de bateria ativa, só inicia o serviço se o app estiver em primeiro plano
                    if (Device.isBatteryOptimizationSettingEnabled(context)) {
                        ActivityManager.RunningAppProcessInfo systemInfo = Device.getRunningAppProcessInfo(context);
                        if (systemInfo == null || systemInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            return;
                        }
                    }
                    // A service started this way must reach startForeground, which happens through
                    // changeNotificationIntent in onStartCommand.
                    context.startForegroundService(navigationIntent);
                }
            }
        }
    }

    public static void startAndRequestLocation(Context context) {
        startServiceIfNotRunning(context);
        // Location updates are requested even when the service was not started by the call above.
        requestLocationUpdates(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Network callback and bus registrations are released before the flags are reset.
        // isInitialized goes false before shutdown, so a later speak call skips the engine instead
        // of using a closed one.
        DataUsageManager.getInstance(this).stop();
        if (connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        isRunning = false;
        MyApplication.bus.unregister(this);
        isInitialized = false;
        textToSpeechEngine.shutdown();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "Inicializando as variaveis");
        ManagerUtils.initializeManager(this);
        MobileNetworkManager.getInstance(this).listen();

        try {
            // Registering twice can throw IllegalArgumentException, so on that error the instance
            // is unregistered and registered again, leaving a single registration.
            MyApplication.bus.register(this);
        } catch (IllegalArgumentException e) {
            MyApplication.bus.unregister(this);
            MyApplication.bus.register(this);
        }

        // Initialization is asynchronous; until the callback reports SUCCESS, speak requests are
        // dropped rather than queued.
        textToSpeechEngine = new TextToSpeech(NavigationService.this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                isInitialized = true;
            }
        });

        mBuilder = new NotificationChannelManager.NotificationBuilder(this, NotificationChannelManager.NavigationServiceChannel.class);
        mBuilder
                .setLargeIcon(null)
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.icone_lordetia_notification)
                .setColor(getResources().getColor(R.color.green_background))
                .setContentTitle(getResources().getString(R.string.navigation_service_notification_title))
                .setContentText(getResources().getString(R.string.navigation_service_notification_text))
                .setTicker(getResources().getString(R.string.navigation_service_notification_ticker));

        ServiceOrderManager.initialize(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY below asks the system to recreate the service after it is killed, which
        // runs this method again.
        isRunning = true;

        LocationManager.getInstance(this).scheduleKeepAlive(this);

        try {
            // Resolves the class of the package's launch activity so the notification can reopen
            // it together with its parent stack.
            mainActivityClass = Class.forName(
                    getPackageManager().getLaunchIntentForPackage(
                            getPackageName()).getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        requestLocationUpdates(this);

        // A new TaskStackBuilder on each start means intents added by earlier starts do not build
        // up.
        stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(mainActivityClass);

        changeNotificationIntent(new Intent(this, mainActivityClass));

        // Called on every start; it removes any earlier registration of the same callback before
        // registering again.
        listenForConnectivityChanges();

        return START_STICKY;
    }

    /**
     * Solicita a atualização da localização ao LocationManager
     *
     * @param context Context
     */
    public static void requestLocationUpdates(Context context) {
        LocationManager.getInstance(context).requestLocationUpdates(context);
    }

    public static void speak(Context context, String text) {
        // -1: não interrompe uma fala em andamento
        speak(context, text, -1);
    }

    public static void speak(Context context, String text, int queueMode) {
        // replaceAll is case-sensitive and matches inside longer words too, so every uppercase
        // "OS" or "SLA" is rewritten into a spelled-out pronunciation.
        text = text.replaceAll("OS", "ó ésse");
        text = text.replaceAll("SLA", "ésse éle a");
        if (isInitialized) {
            // With queueMode -1, the text is skipped while something is already being spoken; any
            // other mode speaks regardless.
            if (queueMode != -1 || !textToSpeechEngine.isSpeaking()) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Truncated to an int: with a maximum of 15, the limit is 15 × 0.8 = 12, so a
                // current volume of 5 is raised to 12 and a volume of 14 is left unchanged.
                int maxVolume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * SPEAK_VOLUME_FACTOR);
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                // Verifica se o volume atual do media não ultrapassa o de limite para falar
                if (currentVolume < maxVolume) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
                }

                textToSpeechEngine.speak(text, queueMode, null);
            }
        }
    }

    /**
     * Troca a notification Intent
     *
     * @param intent Nova Intent da notificação
     */
    private void changeNotificationIntent(Intent intent) {
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent slot and replaces
        // its extras. FLAG_IMMUTABLE keeps the intent from being altered by whoever fires it.
        PendingIntent pi = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        mBuilder.setContentIntent(pi);

        // Notificação de foreground do propósito do serviço de navegação
        if (Build.VERSION.SDK_INT < 33) {
            // Same notification id 100 each time, so repeated starts update one notification. On
            // API 33+ the location service type is declared explicitly.
            startForeground(100, mBuilder.build());
        } else {
            startForeground(100, mBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        }
    }

    @Subscribe
    public void onExtraJourneyReceived(ExtraJourneyReceived event) {
        ExtraJourney model = event.getExtraJourney();
        // Both dates are converted once and shared by every member's row.
        String startDate = DBHelper.epochToSqlFormat(model.getStartDate());
        String endDate = DBHelper.epochToSqlFormat(model.getEndDate());
        for (String e : model.getMembers()) {
            // A member id that is not numeric throws NumberFormatException here and stops the
            // loop; rows already inserted for earlier members stay.
            int memberID = Integer.parseInt(e);
            TMExtraJourney.insert(this, memberID, startDate, endDate);
            Log.i(TAG, "[extra journey] row inserted for member " + memberID + ", startDate=" + startDate + ", endDate=" + endDate);
        }
    }

    @Subscribe
    public void finishNavigationService(FinishNavigationService event) {
        // Stopping triggers onDestroy, which undoes what onCreate and onStartCommand set up.
        stopSelf();
    }

    @Subscribe
    public void onEarlyJourneyReceived(EarlyJourneyReceived event) {
        for (String e : event.getEarlyJourney().getMembers()) {
            int memberID = Integer.parseInt(e);
            TMEarlyJourney.insert(this, memberID);
            Log.i(TAG, "[early journey] row inserted for member " + memberID);
        }
    }

    @Subscribe
    public void onCreateSocket(CreateSocket event) {
        Log.i(TAG, "[onCreateSocket]");
        try {
            // A new SocketClient is built for every CreateSocket event; a JSONException is only
            // logged, and no socket is opened for that event.
            SocketClient socket = new SocketClient(event.getUserId());
            socket.openSocket(this, event.getRoomId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onClearAppDataEvent(ClearAppData appData) {
        Log.i(TAG, "Clearing App Data!");

        // Limpa os dados do usuario
        Device.setLeasingId(this, -1);
        ManagerUtils.clearAllNotifications(this);

        DBHelper dbHelper = DBHelper.getInstance(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        FileUtils.emptyDir(OSData.getDir(this));
        FileUtils.emptyDir(PhotoLogoData.getDir(this));

        // Default settings are written before the non-management tables are dropped, using the
        // same writable database handle.
        ManagerUtils.setDefaultSettings(this, db);
        dbHelper.dropAllNonManagementTables(db);

        // Device admin is removed only when the event allows uninstalling the app.
        if (appData.isAppUninstallAllowed()) {
            Device.removeAdmin(this);
        }
    }

    private void listenForConnectivityChanges() {
        // NetworkCallback-based monitoring is skipped entirely below API 23.
        if (Build.VERSION.SDK_INT < 23) return;

        // Matches networks with internet capability that use either Wi-Fi or cellular transport.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();

        if (networkCallback == null) {
            // Created once and reused, so the unregister call below can find an earlier
            // registration of the same object.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // Envia a fila de requisições pendentes na thread principal
                    new Handler(Looper.getMainLooper())
                            .post(() -> RequestManager.getInstance(getApplicationContext()).executeQueue());
                }
            };
        }

        if (connectivityManager == null) {
            connectivityManager = getSystemService(ConnectivityManager.class);
        }

        try {
            // Drops a registration left by an earlier start.
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (IllegalArgumentException e) {
            // Not registered yet.
        }

        // After this sequence, only the registerNetworkCallback registration on the last line
        // remains active, and onDestroy unregisters it.
        connectivityManager.requestNetwork(request, networkCallback);

        connectivityManager.unregisterNetworkCallback(networkCallback);

        connectivityManager.registerNetworkCallback(request, networkCallback);
    }
}

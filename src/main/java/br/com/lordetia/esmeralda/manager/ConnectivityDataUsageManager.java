package br.com.lordetia.esmeralda.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

import androidx.activity.ComponentActivity;

import br.com.lordetia.esmeralda.PIConstants;
import br.com.lordetia.esmeralda.data.TMData;
import br.com.lordetia.esmeralda.throwable.ErrorException;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Measures per-app mobile traffic. TrafficStats counters are cumulative since boot, so a per-uid
 * baseline is taken when mobile comes up, and each insert stores the difference from it.
 */
public class ConnectivityDataUsageManager extends DataUsageManager {

    private static String TAG = ConnectivityDataUsageManager.class.getName();

    //*********************************************************************************************
    //*    INSTANCE VARIABLES
    //*********************************************************************************************
    private SparseArray<Long> dataMap = new SparseArray<>();     //Key = Uid, Value = Data usage
    /**
     * True while a mobile session is open and dataMap holds its baseline. It stops repeated
     * connectivity broadcasts from re-snapshotting.
     */
    private boolean isUpdated = false;
    private boolean isConnectedToMobile;
    private ConnectivityChangeReceiver receiver = new ConnectivityChangeReceiver();

    //*********************************************************************************************
    //*    CONSTRUCTOR AND PUBLIC METHODS
    //*********************************************************************************************
    protected ConnectivityDataUsageManager(Context context) {
        super(context);
    }

    @Override
    public void monitor() {
        //Verifica inicialmente o estado da conexão
        refreshWifiState();

        AlarmManager alarmMgr = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mContext, UpdateDataUsage.class);
        // stop() builds the same intent with request code 3, so cancel() matches this
        // PendingIntent.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(mContext, PIConstants.UPDATE_DATA_ALARM_ID, intent, PendingIntent.FLAG_IMMUTABLE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateTimeUtils.now(mContext));
        // The first trigger is the next local midnight from DateTimeUtils.now: at 15:20 on day N
        // it is 00:00 on day N+1.
        calendar.set(Calendar.HOUR_OF_DAY, 0);       //set the alarm time
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        //Espera o próximo dia para disparar o inexactRepeating.
        calendar.add(Calendar.DATE, 1);
        long triggerTime = calendar.getTimeInMillis();
        Log.i(TAG, "triggerTime = " + new Date(triggerTime));
        alarmMgr.setInexactRepeating( AlarmManager.RTC_WAKEUP, triggerTime, AlarmManager.INTERVAL_DAY, alarmIntent);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in stop(); unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        mContext.registerReceiver(receiver, filter);
    }

    @Override
    public void stop() {
        Intent intent = new Intent(mContext, UpdateDataUsage.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, PIConstants.UPDATE_DATA_ALARM_ID, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        mContext.unregisterReceiver( receiver );
    }

    @Override
    public void update( long miliseconds ) {
        // Off mobile nothing is recorded; wifi traffic is excluded because the switch away from
        // mobile already flushed the counts.
        if (!isConnectedToMobile)
            return;

        insertData( miliseconds );
    }

    @Override
    public JSONArray getDataUsage( long fromDate, long toDate ) throws ErrorException, JSONException {

        Cursor c = TMData.getDataUsage( mContext, fromDate, toDate );
        JSONArray array = new JSONArray();

        //Obtem uma lista de aplicativos instalados
        List<ApplicationInfo> installedApps = getInstalledDataApps( );

        // Column 0 is the uid and column 1 the usage; the usage key is taken from the column name.
        // Each matched app is removed from installedApps, so an unknown uid, or a uid already
        // matched, gets an empty name.
        while( c.moveToNext() ) {
            int index = indexOf( installedApps, c.getInt(0) );
            String checkName = "";
            if ( index != -1 ) {
                checkName += installedApps.get( index ).name;
                installedApps.remove( index );
            }

            JSONObject jo = new JSONObject();
            jo.put( "name", checkName );
            jo.put( c.getColumnName(1), c.getLong(1) );
            array.put( jo );
        }

        c.close();
        return array;
    }

    //*********************************************************************************************
    //*     MAIN CODE
    //*********************************************************************************************
    private void refreshWifiState() {

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        //Obtem o atual estado da conexão ativa
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no connected active network, both flags keep their previous values.
        if ( networkInfo == null || !networkInfo.isConnected() )
            return;

        isConnectedToMobile = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;

        //Atualiza o map se estiver conectado à rede móvel
        if ( isConnectedToMobile ) {
            if ( !isUpdated ) {
                isUpdated = true;
                updateMap();
            }
        }
        //Caso contrário atualize as últimas informações
        else if ( isUpdated ) {
            // Leaving mobile closes the session by storing traffic since the baseline, stamped
            // with the current time.
            isUpdated = false;
            insertData( 0 );
        }
    }

    private void updateMap() {
        //Alimente o mapa com o valor atual de dados enviados e recebidos de cada aplicativo do dispositivo
        for ( ApplicationInfo app: getInstalledDataApps() ) {
            //Obtem o total de dados enviados e recebidos desde a ultima restauração do dispositivo
            long data = TrafficStats.getUidRxBytes( app.uid ) + TrafficStats.getUidTxBytes( app.uid );
            // Baseline per uid, replaced if the uid is already present.
            dataMap.put( app.uid, data );
        }
    }

    private void insertData( long miliseconds ) {

        for ( ApplicationInfo app: getInstalledDataApps() ) {
            //Pega o total de dados recebidos e enviados pelo aplicativo
            long data = TrafficStats.getUidRxBytes(app.uid) + TrafficStats.getUidTxBytes(app.uid);
            //Retira o valor anterior armazenado, obtendo o novo quantitativo de dados trafegados.
            long traffic =  data - dataMap.get( app.uid, 0L );
            // A uid without a baseline counts from 0, so its whole since-boot total is recorded.
            // Rows are stamped miliseconds before now: the daily alarm passes 86400000 ms, so
            // totals are dated one day back.
            long now = DateTimeUtils.now( mContext ) - miliseconds;
            //Insere a nova linha na base de dados local.
            TMData.insert(mContext, now, app.uid, traffic );
            //Salva a nova quantidade no array.
            dataMap.put( app.uid, data);
        }
    }

    @Override
    public boolean requestPermissions(ComponentActivity activity) {
        // No runtime permission is needed, so this always reports success.
        return true;
    }

    //*********************************************************************************************
    //*    INNER CLASSS
    //*********************************************************************************************
    private class ConnectivityChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = "Connectivity Action!";
            Log.i( "Broadcast Receiver", message );
            refreshWifiState();
        }
    }

    public static class UpdateDataUsage extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {

            final PowerManager pm = (PowerManager) context.getSystemService( Context.POWER_SERVICE );
            // A partial wake lock keeps the CPU running during the update; it is released
            // afterwards.
            final PowerManager.WakeLock wl = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "" );
            wl.acquire();
            Log.i( TAG, "Executing alarm manager routine..." );
            DataUsageManager.getInstance( context ).update(86400000L);
            wl.release();
        }
    }
}

/*
 * Shows the current network's state as a text label and an icon: no connection, loading, or the
 * signal in dBm with a bar icon. Nothing is shown until bindToLifecycle is called. On each resume
 * it registers a connectivity broadcast receiver and checks the state at once; on pause it removes
 * that receiver and the active listener. updateConnectivity picks the mobile or Wi-Fi
 * NetworkListener for the active network and moves the registration when the type changes. That
 * listener's readings go through setSignalStrength into lastSignalStrength, and updateStatus
 * redraws from it, isConnected and the chosen listener.
 */
package br.com.lordetia.esmeralda.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.manager.MobileNetworkManager;

public class ConnectivityIndicator extends RelativeLayout {

    private ImageView connectivityIcon;
    private TextView connectivityText;
    private ConnectivityChangeReceiver connectivityChangeReceiver;

    /**
     * Listener for the active network type: one of the two instances below. It is null before the
     * first connectivity check and again after each pause.
     */
    private NetworkListener networkListener;
    private MobileNetworkListener mobileNetworkListener;
    private WifiListener wifiListener;

    /**
     * Latest reading from the active listener; while it is null and the network is connected, the
     * loading text is shown.
     */
    private MobileNetworkManager.NetworkSignalStrength lastSignalStrength;
    /**
     * Written only by updateConnectivity, from the active network's isConnectedOrConnecting.
     */
    private boolean isConnected;

    public ConnectivityIndicator(Context context) {
        super(context);
        setupConnectivityUpdates();
    }

    public ConnectivityIndicator(Context context, AttributeSet attrs){
        super(context, attrs);
        setupConnectivityUpdates();
    }

    public ConnectivityIndicator(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        setupConnectivityUpdates();
    }

    /**
     * Inflating with this as the root attaches the layout's views inside this view, so the
     * findViewById calls can find them. Both listeners are created once and reused; a network
     * switch only moves their registrations.
     */
    private void setupConnectivityUpdates() {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(R.layout.connectivity_indicator, this);

        connectivityIcon = findViewById(R.id.connectivity_icon);
        connectivityText = findViewById(R.id.connectivity_text);

        mobileNetworkListener = new MobileNetworkListener();
        wifiListener = new WifiListener();
    }

    /**
     * The receiver is only active between resume and pause of the given lifecycle, so broadcasts
     * stop reaching this view while it is paused.
     */
    public void bindToLifecycle(Lifecycle lifecycle){
        lifecycle.addObserver(new DefaultLifecycleObserver(){

            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                // A new receiver is made on every resume, matching the one unregistered on the
                // previous pause.
                connectivityChangeReceiver = new ConnectivityChangeReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                getContext().registerReceiver(connectivityChangeReceiver, intentFilter);
                // Checks the state now instead of waiting for the next broadcast, so the view is
                // correct as soon as it resumes.
                connectivityChangeReceiver.updateConnectivity();
            }

            @Override
            public void onPause(@NonNull LifecycleOwner owner) {
                getContext().unregisterReceiver(connectivityChangeReceiver);
                // Clearing the field makes the next updateConnectivity treat the listener as
                // changed, so it registers again and takes a fresh reading on resume.
                if(networkListener != null){
                    networkListener.unregister();
                    networkListener = null;
                }
            }

        });
    }

    private void setConnectivityText(String text, @DrawableRes int iconResId) {
        connectivityText.setText(text);
        connectivityIcon.setImageResource(iconResId);
    }

    private void setSignalStrength(MobileNetworkManager.NetworkSignalStrength signalStrength){
        lastSignalStrength = signalStrength;
        updateStatus();
    }

    /**
     * Disconnected wins over everything, then a missing reading, then the strength. For example, a
     * level 3 reading at -67 dBm shows "Potência: -67dBm" with the active type's three-bar icon.
     */
    private void updateStatus() {
        if(!isConnected){
            setConnectivityText("Sem conexão", networkListener.notConnectedIcon());
        }else if(lastSignalStrength == null){
            setConnectivityText("Carregando...", android.R.drawable.ic_menu_search);
        }else{
            @DrawableRes int networkStrengthResId = networkListener.fourBarIcon();
            // Levels 0 to 3 pick their own icon. Any other level keeps this four-bar default,
            // including level 4 from the five-level Wi-Fi scale.
            if(lastSignalStrength.level == 0)
                networkStrengthResId = networkListener.zeroBarIcon();
            else if(lastSignalStrength.level == 1)
                networkStrengthResId = networkListener.oneBarIcon();
            else if(lastSignalStrength.level == 2)
                networkStrengthResId = networkListener.twoBarIcon();
            else if(lastSignalStrength.level == 3)
                networkStrengthResId = networkListener.threeBarIcon();

            setConnectivityText("Potência: " + lastSignalStrength.dBm + "dBm", networkStrengthResId);
        }
    }

    /**
     * One network type: how to subscribe to its strength changes, how to read the current strength
     * on demand, and which drawable to show for each state.
     */
    private interface NetworkListener {
        void register();
        void unregister();
        MobileNetworkManager.NetworkSignalStrength currentStrength();
        @DrawableRes int notConnectedIcon();
        @DrawableRes int zeroBarIcon();
        @DrawableRes int oneBarIcon();
        @DrawableRes int twoBarIcon();
        @DrawableRes int threeBarIcon();
        @DrawableRes int fourBarIcon();
    }

    private class MobileNetworkListener implements NetworkListener {

        /**
         * The same lambda instance is passed to both addListener and removeListener, so removal
         * matches the earlier registration.
         */
        private MobileNetworkManager.Listener listener = signalStrength -> {
            ConnectivityIndicator.this.setSignalStrength(signalStrength);
        };

        public MobileNetworkListener(){}

        @Override
        public void register() {
            MobileNetworkManager.getInstance(getContext())
                    .addListener(listener);
        }

        @Override
        public void unregister() {
            MobileNetworkManager
                    .getInstance(getContext())
                    .removeListener(listener);
        }

        @Override
        public MobileNetworkManager.NetworkSignalStrength currentStrength() {
            return MobileNetworkManager.getInstance(getContext())
                    .getSignalStrength(getContext());
        }

        @Override
        public @DrawableRes int notConnectedIcon() {
            return R.drawable.baseline_signal_cellular_nodata_24;
        }

        @Override
        public @DrawableRes int zeroBarIcon() {
            return R.drawable.outline_signal_cellular_0_bar_24;
        }

        @Override
        public @DrawableRes int oneBarIcon() {
            return R.drawable.outline_signal_cellular_1_bar_24;
        }

        @Override
        public @DrawableRes int twoBarIcon() {
            return R.drawable.outline_signal_cellular_2_bar_24;
        }

        @Override
        public @DrawableRes int threeBarIcon() {
            return R.drawable.outline_signal_cellular_3_bar_24;
        }

        @Override
        public @DrawableRes int fourBarIcon() {
            return R.drawable.outline_signal_cellular_4_bar_24;
        }
    }

    /**
     * Wi-Fi strength changes arrive as RSSI_CHANGED broadcasts, and each one triggers a new
     * reading from WifiManager.
     */
    private class WifiListener implements NetworkListener {

        private WifiReceiver receiver;

        @Override
        public void register() {
            // A new receiver is made on each register; unregister removes the most recent one.
            receiver = new WifiReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            getContext().registerReceiver(receiver, intentFilter);
        }

        @Override
        public void unregister() {
            getContext().unregisterReceiver(receiver);
        }

        @Override
        public MobileNetworkManager.NetworkSignalStrength currentStrength() {
            // WIFI_SERVICE is taken from the application context, not from the view's context.
            WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            MobileNetworkManager.NetworkSignalStrength signalStrength = new MobileNetworkManager.NetworkSignalStrength();
            signalStrength.dBm = wifiInfo.getRssi();
            // With 5 levels the result is 0 to 4. The top level has no case of its own in
            // updateStatus and shows the four-bar icon through its default.
            signalStrength.level = WifiManager.calculateSignalLevel(signalStrength.dBm, 5);
            return signalStrength;
        }

        @Override
        public @DrawableRes int notConnectedIcon() {
            return R.drawable.baseline_signal_wifi_bad_24;
        }

        @Override
        public @DrawableRes int zeroBarIcon() {
            return R.drawable.baseline_signal_wifi_0_bar_24;
        }

        @Override
        public @DrawableRes int oneBarIcon() {
            return R.drawable.baseline_network_wifi_1_bar_24;
        }

        @Override
        public @DrawableRes int twoBarIcon() {
            return R.drawable.baseline_network_wifi_2_bar_24;
        }

        @Override
        public @DrawableRes int threeBarIcon() {
            return R.drawable.baseline_network_wifi_3_bar_24;
        }

        @Override
        public @DrawableRes int fourBarIcon() {
            return R.drawable.baseline_signal_wifi_4_bar_24;
        }

        private class WifiReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent's extras are not read; the strength is re-read from the current
                // connection info.
                ConnectivityIndicator.this.setSignalStrength(currentStrength());
            }

        }
    }

    /**
     * Re-runs the connectivity check for every CONNECTIVITY_ACTION broadcast, and is also called
     * directly on resume.
     */
    private class ConnectivityChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnectivity();
        }

        public void updateConnectivity(){
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            // The old listener is kept so a type change can be detected. Mobile is the default, so
            // with no active network the mobile listener is chosen and the state is disconnected.
            NetworkListener oldNetworkListener = networkListener;
            networkListener = mobileNetworkListener;
            isConnected = false;
            if(activeNetwork != null){
                if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    networkListener = wifiListener;
                isConnected = activeNetwork.isConnectedOrConnecting();
            }

            // Registrations move only when the type changes. For example, mobile to Wi-Fi removes
            // the mobile listener, registers the Wi-Fi receiver and seeds the reading from the
            // current connection info. A repeat of the same type keeps the last reading and only
            // redraws.
            if(oldNetworkListener != networkListener){
                if(oldNetworkListener != null)
                    oldNetworkListener.unregister();
                networkListener.register();
                lastSignalStrength = networkListener.currentStrength();
            }

            updateStatus();
        }

    }
}

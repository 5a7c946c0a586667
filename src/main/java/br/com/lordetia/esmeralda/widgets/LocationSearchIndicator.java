/*
 * Shows the device's location status as a tinted icon and a message, driven by callbacks from the
 * app's LocationManager singleton. The constructors inflate the layout and build one listener;
 * bindToLifecycle must be called to register it on resume and unregister it on pause, or no
 * updates arrive. Every text change goes through the three-argument setLocationText, which also
 * starts or stops a one-second loop that blinks the icon between the main color and white while a
 * search is shown.
 */
package br.com.lordetia.esmeralda.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import br.com.lordetia.esmeralda.manager.LocationManager;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import com.melnykov.fab.R;

public class LocationSearchIndicator extends RelativeLayout {
    /**
     * A color resource id, not a color value; colors here travel as ids and are resolved with
     * ContextCompat.
     */
    private static final int MAIN_LOCATION_COLOR = R.color.material_blue_500;

    private ImageView locationSearchIcon;
    private TextView locationSearchText;

    private LocationManager.AppLocationListener locationListener;

    private Handler locationIconHandler;
    /**
     * Non-null exactly while the blink loop runs, and setLocationText uses it as the running flag.
     */
    private Runnable locationIconRunnable;

    /**
     * Resource id of the icon's current tint, read by the blink loop to alternate colors and by
     * switchLocationText to keep the current blink phase.
     */
    private int currentLocationColor;

    public LocationSearchIndicator(Context context) {
        super(context);
        this.setupLocationUpdates();
    }

    public LocationSearchIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setupLocationUpdates();
    }

    public LocationSearchIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setupLocationUpdates();
    }

    private void setupLocationUpdates() {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(br.com.lordetia.esmeralda.R.layout.location_search_indicator, this);

        locationSearchIcon = findViewById(br.com.lordetia.esmeralda.R.id.location_search_icon);
        locationSearchText = findViewById(br.com.lordetia.esmeralda.R.id.location_search_text);

        // A one-element array, so the anonymous listener can change the saved text although
        // captured locals must be effectively final.
        final String[] textBefore = {null};

        // Bound to the constructing thread's looper, so the blink loop runs on that thread.
        locationIconHandler = new Handler();

        final LocationManager locationManager
                = LocationManager.getInstance(getContext());

        this.setLocationText("Sem localização disponível.");

        locationListener = new LocationManager.AppLocationListener() {
            @Override
            public void onLocationRefused(Location location, String message) {
                // The refusal message is followed by a blinking search notice.
                switchLocationText(message + " Buscando nova localização...");
            }

            @Override
            public void onLocationChanged(Location location) {
                // Updates are ignored while the manager reports that location cannot be requested,
                // which keeps any error text on screen.
                if (!locationManager.isAbleToRequestLocation(getContext()))
                    return;

                setLocationText("Última localização em: " + DateTimeUtils.formatTime(location.getTime()));
            }

            @Override
            public void onProviderEnabled(String provider) {
                // Restores the message saved when the provider was disabled; the saved value is
                // never cleared, so each later enable shows it again.
                if (textBefore[0] != null)
                    setLocationText(textBefore[0]);
            }

            @Override
            public void onProviderDisabled(String provider) {
                // Saves the current message and shows the error only when the manager reports that
                // location cannot be requested.
                if (locationManager.isAbleToRequestLocation(getContext()))
                    return;

                textBefore[0] = (String) locationSearchText.getText();
                setLocationErrorText("GPS desativado!");
            }

            @Override
            public void onLocationUpdatesRequested() {
                switchLocationText("Buscando localização...");
            }

            @Override
            public void onLocationDisabled() {
                setLocationErrorText("Acesso do aplicativo à localização desabilitado!");
            }
        };
    }

    public void bindToLifecycle(Lifecycle lifecycle) {
        final LocationManager locationManager = LocationManager.getInstance(getContext());
        lifecycle.addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onResume(LifecycleOwner owner) {
                // Registration is paired with the lifecycle: added on each resume, removed on each
                // pause.
                locationManager.addLocationListener(locationListener, getContext());
            }

            @Override
            public void onPause(LifecycleOwner owner) {
                locationManager.removeLocationListener(locationListener);
                // Stops the blink so no posts run while paused.
                if (locationIconRunnable != null)
                    removeAnimation();
            }
        });
    }

    private void setLocationErrorText(String text) {
        setLocationText(text, br.com.lordetia.esmeralda.R.color.red_refused, false);
    }

    private void switchLocationText(String text) {
        setLocationText(text, currentLocationColor, true);
    }

    private void setLocationText(String text) {
        setLocationText(text, MAIN_LOCATION_COLOR, false);
    }

    private void setLocationText(String text, int color, boolean animate) {
        locationSearchText.setText(text);
        locationSearchIcon.setColorFilter(ContextCompat.getColor(getContext(), color), PorterDuff.Mode.MULTIPLY);

        this.currentLocationColor = color;

        // Returns when the requested state matches the loop's state: repeated animated calls,
        // including the loop's own, only update text and tint, and a non-animated call with no
        // loop running ends here.
        if (animate == (locationIconRunnable != null)) return;

        if (!animate) {
            // A non-animated call while blinking stops the loop and leaves the icon in the color
            // just set.
            removeAnimation();
            return;
        }

        // Blinks the icon between the main color and white every second
        locationIconRunnable = () -> {
            // Re-enters setLocationText with animate true, which returns at the state check
            // because the loop is already running, then reschedules itself after 1000 ms.
            String currText = (String) locationSearchText.getText();
            int newColor = currentLocationColor == MAIN_LOCATION_COLOR ? br.com.lordetia.esmeralda.R.color.white : MAIN_LOCATION_COLOR;
            setLocationText(currText, newColor, true);
            locationIconHandler.postDelayed(locationIconRunnable, 1000);
        };

        // The first blink runs on the next turn of the handler, not right away.
        locationIconHandler.post(locationIconRunnable);
    }

    private void removeAnimation() {
        // Removes pending posts before clearing the field, so the next animated call starts a
        // fresh loop.
        locationIconHandler.removeCallbacks(locationIconRunnable);
        locationIconRunnable = null;
    }
}

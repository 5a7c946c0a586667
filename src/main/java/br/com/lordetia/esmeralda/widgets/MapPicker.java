/*
 * Lets the user pick a location by panning an osmdroid map, and returns the map centre plus a
 * reverse-geocoded address to the caller as an activity result. The caller may pass a starting
 * point through the INITIAL_* extras. Without them, the map centres on the device position from
 * NavigationUtils.getCoordinates. Pressing select blocks touch and shows the loading view while
 * reverse geocoding runs. Success sets RESULT_OK with the RETURNED_* extras and finishes; failure
 * shows a toast and restores touch.
 */
package br.com.lordetia.esmeralda.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.temp_rory.BaseActivity;
import br.com.lordetia.esmeralda.tempnardoni.NavigationUtils;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;

public class MapPicker extends BaseActivity {
    /**
     * INITIAL_* keys are read from the launching intent and RETURNED_* keys are written to the
     * result intent: latitude and longitude as doubles, the address as a String.
     */
    public static final String INITIAL_LATITUDE = "INITIAL_LATITUDE";
    public static final String INITIAL_LONGITUDE = "INITIAL_LONGITUDE";
    public static final String RETURNED_LATITUDE = "RETURNED_LATITUDE";
    public static final String RETURNED_LONGITUDE = "RETURNED_LONGITUDE";
    public static final String RETURNED_ADDRESS = "RETURNED_ADDRESS";
    private static final String TAG = MapPicker.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent parameters = getIntent();

        setContentView(R.layout.activity_map_picker);

        MapView mMapView = findViewById(R.id.map);
        Button mButtonSelect = findViewById(R.id.select_location);
        Button mButtonBack = findViewById(R.id.go_back);
        LinearLayout loading = findViewById(R.id.loading);

        Context ctx = MapPicker.this;
        // osmdroid settings are loaded from the default shared preferences, and the user agent is
        // set before the map fetches any tiles, so tile requests carry this value.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
        Configuration.getInstance().setUserAgentValue("br.com.lordetia.esmeralda");

        mMapView.setMultiTouchControls(true);
        // Zooming is by pinch only, because the on-screen zoom buttons are hidden.
        mMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);


        // Tiles come from the three OpenStreetMap tile hosts, covering zoom levels 0 to 19, as
        // 256-pixel PNG images.
        ITileSource tileSource = new XYTileSource(
                "HttpMapnik",
                0, 19, 256, ".png",
                new String[]{
                        "http://a.tile.openstreetmap.org/",
                        "http://b.tile.openstreetmap.org/",
                        "http://c.tile.openstreetmap.org/"
                },
                "© OpenStreetMap contributors"
        );
        mMapView.setTileSource(tileSource);
        // Lets the map zoom one level past the tile source's maximum of 19.
        mMapView.setMaxZoomLevel(20d);

        // 999.0 is the default when an extra is absent; no real latitude or longitude reaches it,
        // so it marks "no initial point".
        double latitude = parameters.getDoubleExtra(INITIAL_LATITUDE, 999.0);
        double longitude = parameters.getDoubleExtra(INITIAL_LONGITUDE, 999.0);

        IMapController mapController = mMapView.getController();
        mapController.setZoom(17);

        // Both coordinates must be present; if only one was passed, the map falls back to the
        // device location.
        if (latitude != 999.0 && longitude != 999.0) {
            mapController.setCenter(new GeoPoint(latitude, longitude));
        } else {
            // Centres asynchronously once a location arrives; until then the map keeps its default
            // centre at zoom 17.
            NavigationUtils.getCoordinates(this, (location, error) -> {
                mapController.setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
            });
        }

        mButtonBack.setOnClickListener(v -> finish());

        mButtonSelect.setOnClickListener(v -> {
            // Blocking touch stops panning and repeated select presses while the lookup is in
            // flight.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            loading.setVisibility(View.VISIBLE);

            // The chosen point is the map centre at the moment of the press, and that same
            // geoPoint is what the result returns.
            IGeoPoint geoPoint = mMapView.getMapCenter();
            NavigationUtils.reverseGeocode(MapPicker.this, geoPoint.getLatitude(), geoPoint.getLongitude(), new NavigationUtils.ReverseGeocodeCallback() {
                @Override
                public void onSuccess(String address) {
                    Intent intent = new Intent();
                    intent.putExtra(RETURNED_LATITUDE, geoPoint.getLatitude());
                    intent.putExtra(RETURNED_LONGITUDE, geoPoint.getLongitude());
                    intent.putExtra(RETURNED_ADDRESS, address);
                    setResult(RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onError() {
                    // Touch and the loading view are restored so the user can move the map and try
                    // again.
                    Toast.makeText(getBaseContext(), "Erro ao selecionar local. Verifique se você possui conexão com a Internet.", Toast.LENGTH_LONG).show();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    loading.setVisibility(View.INVISIBLE);
                }
            });
        });
    }
}

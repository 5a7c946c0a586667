package br.com.lordetia.esmeralda.temp_rory;

import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import br.com.lordetia.esmeralda.manager.LocationManager;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;

/**
 * Base for screens that need a confirmed location. They close right away when there is none.
 */
public abstract class GPSActivity extends BaseActivity {

  private final static String BUNDLE_LAST_LOCATION = "BUNDLE_LAST_LOCATION";

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    LocationManager tempManager = LocationManager.getInstance(this);

    // A location saved before the activity was recreated is restored before the null check, so the
    // screen is not closed.
    if (savedInstanceState != null)
      tempManager.setLastConfirmedLocation((Location) savedInstanceState.getParcelable(BUNDLE_LAST_LOCATION));

    // However, just in case the Last Confirmed Location is null, we KILL the Activity.
    // - The user will be told that a GPS signal is not enabled yet or was lost
    // and that he should try again in a few minutes.
    if (tempManager.getLastConfirmedLocation() == null) {

      Toast.makeText(this, "Inicializando GPS. Tente novamente em alguns minutos...", Toast.LENGTH_LONG).show();
        // Finishing the activity does not force the GPS to find a signal.
        finish();

    }

  }

  @Override
  protected void onStart() {

    super.onStart();

    // Location is requested on every start. An activity finished in onCreate never reaches
    // onStart.
    NavigationService.startAndRequestLocation(this);

  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {

    super.onSaveInstanceState(outState);

    // Saved so that onCreate can restore it after the activity is recreated.
    outState.putParcelable(BUNDLE_LAST_LOCATION,
      LocationManager.getLastConfirmedLocation(this)
    );

  }

}

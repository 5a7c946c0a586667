package br.com.lordetia.esmeralda;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.UserManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.lordetia.esmeralda.data.TMBlockedAppList;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.manager.restrictions.UserRestrictions;
import br.com.lordetia.esmeralda.temp_rory.BaseActivity;
import br.com.lordetia.esmeralda.temp_rory.HomeActivity;
import br.com.lordetia.esmeralda.utils.IntentUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class MainActivity extends BaseActivity {
    public final static String PROPERTY_APP_VERSION = "appVersion";
    public final static String PROPERTY_MIN_APP_VERSION = "minAppVersion";
    public final static String PROPERTY_SYNC_REMOTE_MILLIS = "syncRemoteMillis";
    public final static String PROPERTY_SYNC_LOCAL_MILLIS = "syncLocalMillis";
    public final static String PROPERTY_APP_VERSION_EXPIRATION_MILLIS = "appVersionExpirationMilis";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = MainActivity.class.getSimpleName();

    private boolean mHasAnimated = false;
	Context context;

	private static final String PROPERTY_PLAY_SERVICES_UPDATING = "playServicesUpdating";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
		context = getApplicationContext(); 

		Window window = this.getWindow();
		// draw the system bar backgrounds and clear FLAG_TRANSLUCENT_STATUS flag:
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// finally change the color
		window.setStatusBarColor(getResources().getColor(R.color.dark_green));

        if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new MainFragment()).commit();
		}

		// Check device for Play Services APK. Install it, if not installed.
		if (checkPlayServices()) {
			if (getUpdatePreferences(this).getBoolean(PROPERTY_PLAY_SERVICES_UPDATING, false)) {
				// Bloqueia novamente os apps liberados durante a atualização.
				TMBlockedAppList.insert(this, "com.google.android.gms");
				TMBlockedAppList.insert(this, "com.android.vending");
				getUpdatePreferences(this).edit().putBoolean(PROPERTY_PLAY_SERVICES_UPDATING, false).apply();
			}
		} else {
			// Libera a instalação de apps para que o Google Play Services possa ser instalado.
            UserRestrictions.getInstance(this).changeRestriction(UserManager.DISALLOW_INSTALL_APPS, false);
            UserRestrictions.getInstance(this).changeRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS, false);

			IntentUtils.openPlayStore(this, "com.google.android.gms");

			Log.e(TAG, "No valid Google Play Services APK found.");
			Toast.makeText(context, "É necessário instalar a última versão do Google Play Services.",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Auto login.
		if (TMCredentials.isSet(context)) {
			startActivity(new Intent(context, HomeActivity.class));
			finish();
		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);

		if (hasFocus)
	    	// Esta funcao eh chamada toda vez que a MainActivity recebe foco, alem da 
			// primeira vez, tambem quando abre e fecha o layout de configuracao.
	    	// Portanto eh adicionado um flag (mHasAnimated) para fazer a animacao da logo 
			// apenas na primeira vez que entra na MainActivity.
	    	if(!mHasAnimated){
		    	ImageView imageView = (ImageView) findViewById(R.id.logoMain);

				Animation anim = AnimationUtils.loadAnimation( this, R.anim.fadein );

		    	imageView.startAnimation(anim);
				imageView.setVisibility(View.VISIBLE);
		        
				anim.setAnimationListener(new Animation.AnimationListener() {
				    @Override
				    public void onAnimationStart(Animation animation) {

				    }

				    @Override
				    public void onAnimationEnd(Animation animation) {
						Button b = (Button)findViewById(R.id.button_entrar);
						Animation animFade = AnimationUtils.loadAnimation( getApplicationContext(), R.anim.fadein );
						b.startAnimation(animFade);
						b.setVisibility(View.VISIBLE);

				    }
				    @Override
				    public void onAnimationRepeat(Animation animation) {

				    }
				});
				mHasAnimated = true;
	    	}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 *
	 * @return boolean Whether GMS is supported
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			Log.i(TAG, "[GooglePlayServicesFailed] " + resultCode);
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				getUpdatePreferences(this).edit().putBoolean(PROPERTY_PLAY_SERVICES_UPDATING, true).apply();

				TMBlockedAppList.delete(this, "com.google.android.gms");
				TMBlockedAppList.delete(this, "com.android.vending");
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	public static SharedPreferences getUpdatePreferences(Context context) {
		return context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

}

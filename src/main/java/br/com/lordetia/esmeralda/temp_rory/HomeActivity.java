/*
 * Hosts the main navigation screen: a side drawer list whose positions pick which fragment fills
 * the content frame, with a toolbar title that follows the checked item. onCreate builds the
 * drawer from resource arrays and shows a round, bordered profile picture read from internal
 * storage. It then shows any error passed in the launching intent and either opens the fragment
 * named by the intent or restores the checked item. onNewIntent replaces the intent so later reads
 * see the new extras. Each resume enqueues a release check and offers any downloaded APK, and the
 * bus subscription lasts from onCreate to onDestroy.
 */
package br.com.lordetia.esmeralda.temp_rory;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.data.TMFuel;
import br.com.lordetia.esmeralda.data.TMInstallApp;
import br.com.lordetia.esmeralda.events.ClearAppData;
import br.com.lordetia.esmeralda.events.FirstPositionAcquired;
import br.com.lordetia.esmeralda.events.SyncTeamMembersEvent;
import br.com.lordetia.esmeralda.manager.LocationManager;
import br.com.lordetia.esmeralda.manager.ManagerUtils;
import br.com.lordetia.esmeralda.manager.VersionExpired;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.FuelEntity;
import br.com.lordetia.esmeralda.rest.models.InstallAppInfo;
import br.com.lordetia.esmeralda.rest.requests.MobileProductionRelease;
import br.com.lordetia.esmeralda.rest.requests.UpdateTeamMembers;
import br.com.lordetia.esmeralda.slidingmenu.NavDrawerItem;
import br.com.lordetia.esmeralda.slidingmenu.NavDrawerListAdapter;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;

public class HomeActivity extends BaseActivity {

    private static final String TAG = "HomeActivity";

    private static final String BUNDLE_CHECKED_POSITION = "BUNDLE_CHECKED_POSITION";

    /**
     * Day/month then 24-hour time, so a timestamp renders like 05/03 14:30 in the fuel status
     * dialog.
     */
    private final static String TIME_FORMAT = "dd/MM HH:mm";

    // drawer id's
    public static final int JOURNEY_FRAGMENT_ID = 0;
    /**
     * Drawer positions are used directly as these ids, so their order must match the entries of
     * the nav_drawer_items and nav_drawer_icons arrays.
     */
    public static final int OS_FRAGMENT_ID = 1;
    public static final int MESSAGE_BROADCAST_FRAGMENT_ID = 2;
    public static final int FUEL_FRAGMENT_ID = 3;
    public static final int MATERIAL_TRANSFER_FRAGMENT_ID = 4;
    public static final int REQUEST_FRAGMENT_ID = 5;
    public static final int EMPLOYEE_PORTAL_ID = 6;
    public static final int SCORE_FRAGMENT_ID = 7;

    /**
     * Int extra naming the drawer position to open; read by checkDisplayView, which falls back to
     * the journey screen when it is absent.
     */
    public static final String FRAGMENT_ID_EXTRA = TAG + "_FRAGMENT_ID_EXTRA";

    // intent extras
    public static final String ERROR_MESSAGE_EXTRA = TAG + "_ERROR_MESSAGE_EXTRA";
    public static final String MEMBER_NAME_EXTRA = TAG + "_MEMBER_NAME_EXTRA";

    private Context context;

    // nav drawer title
    private CharSequence mDrawerTitle;

    // used to store app title
    private CharSequence mTitle;

    // slide menu items
    private String[] navMenuTitles;
    private TypedArray navMenuIcons;

    private DrawerLayout mDrawerLayout;
    private RelativeLayout mDrawerRelativeLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private ActionBar mToolbar;

    private ArrayList<NavDrawerItem> navDrawerItems;
    private NavDrawerListAdapter adapter;

    private final int UPDATE_REQUEST_CODE = 100;
    private final int UNKNOWN_SOURCES_REQUEST = 101;

    /**
     * Set once the install dialog is on screen and cleared by either of its buttons, so repeated
     * onResume calls don't stack a second dialog on top of the first.
     */
    private boolean isApkDialogShown = false;

    /**
     * Position to re-check after the portal entry is tapped; starts at the journey position and is
     * updated only by drawer clicks that open a fragment.
     */
    private int lastSelectedMenuItemPosition = 0;

    @Override
    protected void onStart(){
        super.onStart();
        // context is assigned in onCreate, which always runs before onStart, so it is set here.
        NavigationService.startAndRequestLocation(context);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Pairs with the register call in onCreate, so bus events stop reaching this activity once
        // it is destroyed.
        MyApplication.bus.unregister(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // register this object in bus
        MyApplication.bus.register(this);

        // define context
        context = this;

        mTitle = mDrawerTitle = getTitle();

        // load slide menu items
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

        // nav drawer icons from resources
        navMenuIcons = getResources()
                .obtainTypedArray(R.array.nav_drawer_icons);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_2);
        mDrawerRelativeLayout = (RelativeLayout) findViewById(R.id.drawer_relative_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer_list_view);

        navDrawerItems = new ArrayList<>();

        // adding nav drawer items to array
        for (int i = 0; i < navMenuTitles.length; i++) {
            // getResourceId returns -1 when the icons array has fewer entries than the titles
            // array, so each title still gets an item.
            navDrawerItems.add(new NavDrawerItem(navMenuTitles[i], navMenuIcons.getResourceId(i, -1)));
        }

        // Recycle the typed array
        navMenuIcons.recycle();

        adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);

        // setting the nav drawer list adapter
        mDrawerList.setAdapter(adapter);

        // creating ToolBar with custom layout
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mToolbar = getSupportActionBar();
        // mToolbar must be set before any checkItem call below, because checkItem writes the title
        // through it.
        mToolbar.setDisplayHomeAsUpEnabled(true);

        // show logo with transparency if GPS coordinates are unavailable
        if (LocationManager.getLastConfirmedLocation(HomeActivity.this) == null) {
            ((ImageView) findViewById(R.id.toolbar_icon)).setBackgroundResource(R.drawable.toolbar_icon_white);
        }

        // enabling action bar app icon and behaving it as toggle button
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, null, R.string.drawer_open,
                R.string.drawer_closed) {

            @Override
            public void onDrawerClosed(View view) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }
        };

        // The toggle's open and close callbacks are left empty; it is registered so the home
        // button and syncState in onPostCreate can drive the drawer.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // slide menu item click listener
        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());


        // A null result (no saved picture) is replaced inside getRoundedBitmap by the bundled
        // default, so the border step always receives a bitmap.
        Bitmap bmp = loadProfilePicFromInternalStorage();
        bmp = getRoundedBitmap(bmp);
        bmp = addBordersToBitmap(bmp);

        ((ImageView) findViewById(R.id.profile_pic)).setImageBitmap(bmp);
        ((TextView) findViewById(R.id.profile_name)).setText(TMCredentials.getFirstName(this));

        // verify if there is Extras in this Intent that requires a feedback to the user
        checkJourneyError();

        // on first time display view for first nav item
        if (savedInstanceState == null) {
            // Fresh start: open the fragment named by the intent. On recreation the fragment
            // manager restores the fragment, so only the checked row and title are reapplied.
            checkDisplayView();
        }else{
            checkItem(savedInstanceState.getInt(BUNDLE_CHECKED_POSITION));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Saved so the else branch of onCreate can re-check the same row and restore the toolbar
        // title after recreation.
        savedInstanceState.putInt(BUNDLE_CHECKED_POSITION, mDrawerList.getCheckedItemPosition());
    }

    /**
     * Runs on the first location fix and replaces the semi-transparent icon that onCreate sets
     * when no confirmed location exists.
     */
    @Subscribe
    public void onFirstPositionAcquired(FirstPositionAcquired event) {
        ((ImageView) findViewById(R.id.toolbar_icon)).setBackgroundResource(R.mipmap.ic_launcher);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, not just the first, so the release check repeats each time the
        // screen returns to the foreground.
        MobileProductionRelease request = new MobileProductionRelease(HomeActivity.this);
        RequestManager.getInstance(HomeActivity.this).enqueue(request);

        // Only the first stored install record is offered per resume; showApkAvailableDialog
        // decides whether it is still valid.
        InstallAppInfo info = TMInstallApp.getFirstAppInfo(this);
        if (info != null) {
            showApkAvailableDialog(info);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        int id = item.getItemId();

        // noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        // Menu ids other than the drawer toggle and settings fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isMenuDrawerOpen = mDrawerLayout.isDrawerOpen(mDrawerRelativeLayout);
        // hide settings item
        menu.findItem(R.id.action_settings).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    /**
     * Slide menu item click listener
     */
    private class SlideMenuClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position,
                                long id) {
            // The portal entry opens an external browser after confirmation instead of a fragment,
            // so the drawer's highlight and title must be put back on the last real screen.
            if(position == EMPLOYEE_PORTAL_ID) {
                var builder = new CustomDialogBuilder(HomeActivity.this)
                        .setMessage("O Portal do Colaborador será aberto no navegador. Deseja continuar?")
                        .setTitle("Acessar Portal do Colaborador")
                        .setCancelable(true)
                        .setPositiveButton("Continuar", (dialog, which) -> {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("https://employee-portal.example/portal_colaborador/"));
                            startActivity(i);
                        })
                        .setNegativeButton("Cancelar", null);

                builder.create().show();

                // keep the previously selected item checked
                checkItem(lastSelectedMenuItemPosition);
            } else {
                // display view for selected nav drawer item
                displayView(position);
                // Remembered so a later portal tap can restore this row's highlight.
                lastSelectedMenuItemPosition = position;
            }
        }
    }


    /**
     * Displaying fragment view for selected nav drawer list item
     */
    private void displayView(int position) {
        // update the main content by replacing fragments
        Fragment fragment = null;
        // Positions with no case, including the portal id, leave fragment null and only log an
        // error below.
        switch (position) {
            case JOURNEY_FRAGMENT_ID:
                fragment = new JourneyFragment();
                break;
            case OS_FRAGMENT_ID:
                fragment = new OSListFragment();
                break;
            case MESSAGE_BROADCAST_FRAGMENT_ID:
                fragment = new MessageBroadcastFragment();
                break;
            case FUEL_FRAGMENT_ID:
                fragment = new FuelFragment();

                // getInt returns 0 when the key is missing, so 0 counts as no fuel id.
                Bundle extras = getIntent().getExtras();
                if(extras != null && extras.getInt("fuel_id") != 0)
                {
                    int fuelExternalId = extras.getInt("fuel_id");

                    // fetches its data from the database
                    FuelEntity fuel = TMFuel.getItemExternalId(context, fuelExternalId);
                    if(fuel != null)
                    {
                        String title = "";
                        String message = "";

                        // depending on the state of fuel, we define a message to display to the user
                        NumberFormat format = NumberFormat.getCurrencyInstance();
                        if (fuel.getStatus() == FuelEntity.APPROVED) {
                            title = "Combutível aprovado";
                            message += "Valor Aprovado: " + format.format(fuel.getApproved_value()) + "\n";
                            // Vehicle type 0 is the only case that adds the fleet line to the
                            // message.
                            if (fuel.getVehicle_type() == 0) {
                                message += "Frota: " + fuel.getFleet() + "\n";
                            }
                            // Request and status dates are stored in seconds and multiplied by
                            // 1000L into milliseconds; the long literal keeps large second counts
                            // from overflowing int arithmetic.
                            message += "Solicitado em: " + DateTimeUtils.format(fuel.getRequest_date() * 1000L, TIME_FORMAT) + "\n";
                            message += "Autorizado em: " + DateTimeUtils.format(fuel.getStatus_date() * 1000L, TIME_FORMAT) + "\n";
                        } else if (fuel.getStatus() == FuelEntity.REFUSED) {
                            title = "Combutível reprovado";
                            message += "Motivo: " + fuel.getRefusal_reason() + "\n";
                            if (fuel.getVehicle_type() == 0) {
                                message += "Frota: " + fuel.getFleet() + "\n";
                            }
                            message += "Solicitado em: " + DateTimeUtils.format(fuel.getRequest_date() * 1000L, TIME_FORMAT) + "\n";
                            message += "Reprovado em: " + DateTimeUtils.format(fuel.getStatus_date() * 1000L, TIME_FORMAT) + "\n";
                        }

                        // remove the extra to avoid the dialog from appearing more than once
                        getIntent().removeExtra("fuel_id");

                        // creates a dialog with the message for the user
                        new CustomDialogBuilder(this)
                                .setPositiveButton("Fechar")
                                .setMessage(message)
                                .setTitle(title)
                                .setCancelable(false)
                                .create().show();
                    }
                }
                break;
            case MATERIAL_TRANSFER_FRAGMENT_ID:
                fragment = new MaterialTransferFragment();
                break;
            case REQUEST_FRAGMENT_ID:
                fragment = new RequestFragment();
                break;
            case SCORE_FRAGMENT_ID:
                fragment = new ScoreFragment();
                break;
            default:
                break;
        }
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // replace drops whatever fragment is in the frame, so only one drawer screen is shown
            // at a time.
            fragmentTransaction.replace(R.id.frame_container, fragment).commit();
            // The row is checked only once a fragment exists, so an unknown position leaves the
            // previous highlight and title.
            checkItem(position);
            // close nav drawer
            mDrawerLayout.closeDrawer(mDrawerRelativeLayout);
        } else {
            // error in creating fragment
            Log.e(TAG, "Error in creating fragment");
        }
    }

    private void checkItem(int position){
        mDrawerList.setItemChecked(position, true);

        // position indexes the titles array directly, so it must be between 0 and the number of
        // drawer entries minus one.
        mToolbar.setTitle(navMenuTitles[position]);
    }

    /**
     * Crops the bitmap to a circle. The output is a square as wide as the input; for a 300x400
     * image it is 300x300 and uses only the top 300 rows. The oval is drawn first, then SRC_IN
     * keeps bitmap pixels only where the oval is opaque, leaving the corners transparent.
     */
    public Bitmap getRoundedBitmap(Bitmap bitmap) {
        if(bitmap == null)
            bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.default_profile_pic), 278, 278, false);

        Bitmap circleBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(circleBitmap);
        Paint p = new Paint();
        Rect rect = new Rect(0,0,bitmap.getWidth(),bitmap.getWidth());
        RectF rectF = new RectF(rect);
        p.setAntiAlias(true);
        c.drawARGB(0, 0, 0, 0);
        p.setColor(0xff424242);
        c.drawOval(rectF, p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(bitmap, rect,rect,p);
        return circleBitmap;
    }

    public Bitmap addBordersToBitmap(Bitmap bm){

        // Border width is a twentieth of the width; for a 278-pixel image that is 13 pixels.
        int strokeWidth = bm.getWidth()/20;

        int w = bm.getWidth();
        int h = bm.getHeight();

        int radius = w/2;

        // Adds 4 pixels of margin on each side; a 278x278 input gives a 286x286 output with its
        // circle centred at (143, 143).
        Bitmap output = Bitmap.createBitmap(w + 8,
                h + 8, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setAntiAlias(true);

        Canvas canvas = new Canvas(output);

        canvas.drawARGB(0, 0, 0, 0);
        p.setStyle(Paint.Style.FILL);

        int centerY = h/2;
        // For a 278-pixel image: radius 139, minus 13, gives 126. The stroke is centred on this
        // edge, so the ring spans about 119.5 to 132.5 from the centre.
        float circleRadius = radius - strokeWidth;
        // The centre uses radius for x and h/2 for y. Both equal 139 for a square input, matching
        // the 4-pixel offset used when drawing the bitmap.
        canvas.drawCircle(radius + 4, centerY + 4, circleRadius, p);

        // SRC_IN keeps the picture only inside the filled circle just drawn, which clips it to
        // that radius.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bm, 4, 4, p);

        // Clearing the transfer mode lets the green ring draw over the picture instead of being
        // masked by it.
        p.setXfermode(null);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(getResources().getColor(R.color.green_logo));
        p.setStrokeWidth(strokeWidth);
        p.setAntiAlias(true);

        canvas.drawCircle(radius + 4, centerY + 4, circleRadius, p);

        return output;
    }



    /**
     * Reads profile.jpg from the app-private imageDir; any IOException other than a missing file
     * is logged and also yields null.
     */
    private Bitmap loadProfilePicFromInternalStorage() {

        ContextWrapper cw = new ContextWrapper(this);
        // path to the app's private imageDir
        File dir = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath=new File(dir, "profile.jpg");

        Bitmap b = null;
        try (FileInputStream in = new FileInputStream(mypath))
        {
            // Only a missing file triggers the fallback here. On that path the default is written to disk,
            // but this call still returns null and getRoundedBitmap supplies the default.
            b = BitmapFactory.decodeStream(in);
        }
        catch (FileNotFoundException fre)
        {
            // write the default picture so it can be loaded next time
            fixLoadProfilePicFromInternalStorage(dir, mypath);
        }
        catch (IOException e)
        {
            Log.e(TAG, "Error closing profile picture stream", e);
        }

        return b;
    }

    private void checkJourneyError() {
        // A null message means the intent carries no error, so no dialog is shown.
        String message = getIntent().getStringExtra(ERROR_MESSAGE_EXTRA);
        if(message != null) {
            String member_name = getIntent().getStringExtra(MEMBER_NAME_EXTRA);

            // The member name extra becomes the dialog title; the dialog is not cancelable, so
            // only its button closes it.
            var builder = new CustomDialogBuilder(this)
                    .setMessage(message)
                    .setTitle(member_name)
                    .setCancelable(false)
                    .setPositiveButton("Fechar", null);

            builder.create().show();
        }
    }

    private void checkDisplayView() {
        // Opens the journey screen when the intent names no fragment.
        int fragmentId = getIntent().getIntExtra(FRAGMENT_ID_EXTRA, JOURNEY_FRAGMENT_ID);
        displayView(fragmentId);
    }

    /*
    * ###########################################################################################
    * ############################### APK AVAILABLE CALLS #######################################
    * ###########################################################################################
    * */
    private void showApkAvailableDialog(final InstallAppInfo installAppInfo) {

        // Stops a second dialog while one is already on screen.
        if(isApkDialogShown) return;

        final InstallAppInfo.DownloadInfo downloadInfo = installAppInfo.getDownloadInfo(this);
        // A record with no download info, or one marked downloaded whose file is gone, is deleted
        // so later resumes stop offering it.
        if(downloadInfo == null || (downloadInfo.isDownloaded() && !downloadInfo.getFile().exists())) {
            installAppInfo.delete(this);
            return;
        }

        // A download still in progress shows nothing; the record stays and is checked again on the
        // next resume.
        if(downloadInfo.isDownloaded()) {
            CustomDialogBuilder builder = new CustomDialogBuilder(this);

            // Same package name means an update to this app, which gets the upgrade wording
            // instead of the new-app wording.
            if(installAppInfo.getPackageName().equals(getPackageName())) {
                long expirationMilis = ManagerUtils.getSharedPreferences(context).getLong("appVersionExpirationMilis", 0);
                // Time left before this version expires; for example an expiry at 10:00 checked at
                // 08:00 leaves 7,200,000 ms.
                long timeToExpiration = expirationMilis - DateTimeUtils.now(context);

                // A stored 0 means no expiry is known, and a past expiry gives a non-positive
                // difference; both show the message without a countdown.
                if(expirationMilis > 0 && timeToExpiration > 0) {
                    builder.setMessage(Html.fromHtml("Há uma nova versão do aplicativo, pronta para ser instalada.<br><br>"
                            + "ATENÇÃO: É recomendável realizar a atualização o quanto antes.<br><br>"
                            + "A versão atual do seu app ficará incompatível em <b>" + DateTimeUtils.millisToHoursAndSecondsString(timeToExpiration) + "</b>"));
                } else {
                    builder.setMessage(Html.fromHtml("Há uma nova versão do aplicativo, pronta para ser instalada.<br><br>"
                            + "ATENÇÃO: É recomendável realizar a atualização o quanto antes."));
                }

                builder.setTitle("Nova versão disponível!");
            } else {
                builder.setMessage("Aplicativo " + installAppInfo.getAppName(this) + " está disponível para instalação.");
                builder.setTitle("Novo aplicativo disponível!");
            }

            builder.setPositiveButton("Instalar agora", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cleared before installing so the dialog can be offered again on a later
                    // resume if the install is not completed.
                    isApkDialogShown = false;
                    installAppInfo.installApk(HomeActivity.this);
                }
            });

            builder.setNegativeButton("Mais tarde", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isApkDialogShown = false;
                }
            });

            // Not cancelable, so one of the two buttons must close it, and both reset
            // isApkDialogShown.
            builder.setCancelable(false);
            builder.create().show();
            // Set after show; onResume runs on the main thread, so no second call can slip in
            // between.
            isApkDialogShown = true;
        }
    }

    /**
     * Writes the bundled default picture, scaled to 278x278, to the profile file and decodes it
     * back. imageFile and mypath name the same file. Any exception gives null. The only caller
     * ignores the return value, so the write is what matters.
     */
    private Bitmap fixLoadProfilePicFromInternalStorage(File dir, File mypath)
    {
        // target file for the default profile picture
        File imageFile = new File(dir, "profile.jpg");

        Bitmap bitmap = null;
        try {

            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_profile_pic);

            FileOutputStream output = new FileOutputStream(imageFile);
            // The data is PNG-encoded even though the file is named profile.jpg; BitmapFactory
            // detects the format from the content, so decoding still works. Quality is ignored for
            // PNG.
            Bitmap.createScaledBitmap(bitmap, 278, 278, false).compress(Bitmap.CompressFormat.PNG, 100, output);
            // The stream must be closed before the file is reopened for reading below.
            output.close();

            try (FileInputStream input = new FileInputStream(mypath)) {
                bitmap = BitmapFactory.decodeStream(input);
            }
        }
        catch(Exception e) {
                e.printStackTrace();
                bitmap = null;
        }
        return bitmap;
    }

    /*
   * ##################################################################################################
   * ################################# TEAM MEMBERS DATA EVENT HANDLER ################################
   * ##################################################################################################
   * */
    @Subscribe
    public void onUpdateTeamMembers(SyncTeamMembersEvent event) {
        Log.d(TAG, "Sync'ing team members");
        // Each event enqueues a new team member update through the shared request manager.
        UpdateTeamMembers updateTeamMembers = new UpdateTeamMembers(this, true);
        RequestManager.getInstance(context).enqueue(updateTeamMembers);
    }

    /*
    * ##################################################################################################
    * ################################# CLEAR APP DATA EVENT HANDLING ##################################
    * ##################################################################################################
    * */
    @Subscribe
    public void onClearAppDataEvent(ClearAppData event) {
        Log.i(TAG, "Clearing App Data!");
        // Finishes this activity and any below it in the task that share its affinity.
        finishAffinity();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep the old extras, and checkDisplayView and the
        // fuel branch of displayView would read stale values.
        setIntent(intent);

        VersionExpired.handlePackageInstaller(this, intent);

        // Only intents naming a fragment switch the screen; others leave the current one in place.
        if(intent.hasExtra(FRAGMENT_ID_EXTRA)) {
            checkDisplayView();
        }
    }
}

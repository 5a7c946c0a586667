package br.com.lordetia.esmeralda.manager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.Html;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import br.com.lordetia.esmeralda.MainActivity;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.general.Device;
import br.com.lordetia.esmeralda.manager.permissions.AccessFineLocation;
import br.com.lordetia.esmeralda.manager.permissions.AccessWifiState;
import br.com.lordetia.esmeralda.manager.permissions.GetAccounts;
import br.com.lordetia.esmeralda.manager.permissions.Permission;
import br.com.lordetia.esmeralda.manager.permissions.ReadCallLog;
import br.com.lordetia.esmeralda.manager.permissions.ReadContacts;
import br.com.lordetia.esmeralda.manager.permissions.ReadExternalStorage;
import br.com.lordetia.esmeralda.manager.permissions.ReadMediaImages;
import br.com.lordetia.esmeralda.manager.permissions.ReadMediaVideos;
import br.com.lordetia.esmeralda.manager.permissions.ReadPhoneState;
import br.com.lordetia.esmeralda.manager.permissions.ReadSMS;
import br.com.lordetia.esmeralda.manager.permissions.WriteExternalStorage;
import br.com.lordetia.esmeralda.manager.restrictions.UserRestrictions;
import br.com.lordetia.esmeralda.tempnardoni.NavigationService;
import br.com.lordetia.esmeralda.utils.ListUtils;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import java9.util.stream.Collectors;
import java9.util.stream.StreamSupport;

/**
 * Shown while runtime permissions are missing. Every onResume rechecks; block mode is enabled and
 * the screen closes only once no permission it checks is left.
 */
public class AskForPermissions extends AppCompatActivity {

    //**************************************************************************************************
    //*    INSTANCE VARIABLES
    //**************************************************************************************************
    private static final String TAG = AskForPermissions.class.getName();

    private UserRestrictions userRestrictions;
    private boolean mustEnableRestrictionsBack = false;
    private List<Permission> missingPermissions;

    private Button button;
    private TextView missingPermissionsTextView;
    private TextView imeiTextView;

    //**************************************************************************************************
    //*    ACTIVITY LIFECYCLE
    //**************************************************************************************************
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.activity_ask_for_permissions);

        button = findViewById(R.id.button);
        missingPermissionsTextView = findViewById(R.id.permissions_missing);
        imeiTextView = findViewById(R.id.imei);
        userRestrictions = UserRestrictions.getInstance( this );

        imeiTextView.setText(Device.getIMEI(this) );
    }

    /**
     * Builds the list in display order. Entries depend on the running SDK level, so the list
     * differs between devices.
     */
    private static List<Permission> getNeedPermissions() {
        List<Permission> list = new ArrayList<>();
        list.add(new AccessFineLocation());

        //Permissões somente necessárias para API > 28
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            list.add(new Permission(Manifest.permission.ACCESS_BACKGROUND_LOCATION, "Localização em tempo real"));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            list.add(new Permission(Manifest.permission.POST_NOTIFICATIONS, "Emitir Notificações"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            list.add(new Permission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "Otimização de bateria"));


        //***** Adiciona as permissões de acesso a galeria de fotos *************************
        List<Permission> mediaPermissions = getReadMediaPermissions(true, true);
        // Which media entries appear depends on the SDK level; see getReadMediaPermissions.
        list.addAll(mediaPermissions);

        list.add(new Permission(Manifest.permission.CAMERA, "Câmera"));
        list.add(new ReadCallLog());             //Ler chamadas telefônicas
        list.add(new ReadSMS());                 //Ver as mensagens SMS
        list.add(new ReadContacts());            //Ler os contatos telefônicos

        list.add(new Permission(Manifest.permission.INTERNET,"Acesso à Internet"));            //***** Para acessar a internet *****************
        list.add(new GetAccounts());             //Ver e-mails cadastrados no dispositivo
        list.add(new ReadPhoneState());

        list.add(new Permission(Manifest.permission.WAKE_LOCK, "WAKE_LOCK"));

        list.add(new Permission(Manifest.permission.ACCESS_NETWORK_STATE, "ACCESS_NETWORK_STATE"));

        list.add(new Permission(Manifest.permission.VIBRATE, "VIBRATE"));
        list.add(new Permission(Manifest.permission.RECEIVE_BOOT_COMPLETED, "RECEIVE_BOOT_COMPLETED"));
        list.add(new Permission(Manifest.permission.CHANGE_WIFI_STATE, "CHANGE_WIFI_STATE", false));
        list.add(new AccessWifiState());
        list.add(new Permission("com.google.android.c2dm.permission.RECEIVE", "c2dm.permission.RECEIVE"));

        return list;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Below M, permissions are granted at install, so the check is skipped and the code goes
        // straight to enabling block mode.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            missingPermissions = getMissingPermissions(this, false);
            List<Permission> mandatoryMissingPermissions = ListUtils.filter(getMissingPermissions(this, false), Permission::isMandatory);

            // Block mode stays off while any permission is missing, and the early return keeps
            // finish() from being reached.
            if ( !mandatoryMissingPermissions.isEmpty() ) {
                ManagerUtils.setBlockEnabled( this, false );

                /***************************************************
                 * Se estiver habilitada a restrição de controle de aplicativos,
                 * desabilitá-la temporariamente para que se possa conceder
                 * as permissões.
                 ***************************************************/
                if ( userRestrictions.hasRestriction( UserManager.DISALLOW_APPS_CONTROL ) ) {
                    userRestrictions.changeRestriction( UserManager.DISALLOW_APPS_CONTROL, false );
                    // Records that this screen turned the restriction off, so it is turned back on
                    // only in that case.
                    mustEnableRestrictionsBack = true;
                }

                missingPermissionsTextView.setText(getMissingPermissionsText(missingPermissions));
                // The lambda reads the field when clicked, so the removal of background location
                // below changes what is requested.
                button.setOnClickListener(v -> requestPermissions(missingPermissions));

                // From R on, the system ignores a request that asks for background location
                // together with other permissions. While other permissions are missing, it is
                // dropped from the request. When exactly one is left, a dialog names the settings
                // option labelled by getBackgroundPermissionOptionLabel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Permission backgroundLocationP = findPermissionByName(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    if (backgroundLocationP != null) {
                        if (mandatoryMissingPermissions.size() == 1) {
                            if (backgroundLocationP.shouldShowPermissionRationale(this)) {
                                new CustomDialogBuilder(AskForPermissions.this)
                                        .setMessage(Html.fromHtml("O aplicativo necessita de permissão de <strong>" + backgroundLocationP.getLabel(this) + "</strong> para funcionar corretamente."))
                                        .setPositiveButton(getPackageManager().getBackgroundPermissionOptionLabel(), (dialog, which) -> requestPermissions(mandatoryMissingPermissions))
                                        .create().show();
                            }
                        }
                        else
                            missingPermissions.remove(backgroundLocationP);
                    }
                }

                // The user stays on this screen; the next onResume rechecks after they return from
                // the dialog or Settings.
                return;
            }
        }

        NavigationService.requestLocationUpdates( this );

        //Habilita o modo block
        ManagerUtils.setBlockEnabled( this, true );

        //Se foi desabilitada, religue a restrição.
        if ( mustEnableRestrictionsBack ) {
            userRestrictions.changeRestriction( UserManager.DISALLOW_APPS_CONTROL, true );
            mustEnableRestrictionsBack = false;
        }

        finish();
    }

    /**
     * Shows at most two lines: the first label, then either the second label or a count of the
     * rest. With 5 missing: the first label plus "Outras 4 permissões". The list must not be
     * empty.
     */
    private String getMissingPermissionsText(List<Permission> missingPermissionsList) {
        String s = "- " + missingPermissionsList.get(0).getLabel(this);
        if (missingPermissionsList.size() == 2)
            s += "\n" + "- " + missingPermissionsList.get(1).getLabel(this);
        else if (missingPermissionsList.size() > 2)
            s += "\n" + "- Outras " + (missingPermissionsList.size()-1) + " permissões";
        return s;
    }

    private void requestPermissions(List<Permission> missingPermissionsList)  {
        String[] permissionsMiss = StreamSupport.stream(missingPermissionsList)
                .map(Permission::getName)
                .collect(Collectors.toList())
                .toArray(new String[0]);
        // Results arrive in onRequestPermissionsResult, which handles every result without
        // checking this request code.
        ActivityCompat.requestPermissions(this, permissionsMiss, 1);
    }

    @SuppressLint("GestureBackNavigation") //Caso esteja ativo a nova navegação, ainda assim continua interceptando o Back
    @Override
    public void onBackPressed() {
        //Não chama o super para não permitir o voltar do android
        launchMainActivity();
    }

    /**
     * Reopens MainActivity as a new task with CLEAR_TOP, then closes this screen.
     */
    private void launchMainActivity() {
        new Thread(new Runnable(){
            public void run(){
                Intent intent = new Intent(AskForPermissions.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }).start();
        finish();
    }

    //***********************************************************************************************
    //*     PRIVATE METHODS
    //***********************************************************************************************
    private static List<Permission> getMissingPermissions(Context context, boolean mandatory) {
        return StreamSupport.stream(getNeedPermissions())
                .filter(mandatory ? Permission::isMandatory : p->true)
                .filter(p -> !p.isGranted(context))
                .collect(Collectors.toList());
    }

    /**
     * Checks only mandatory permissions and needs no activity instance.
     */
    public static boolean permissionsAreMissing(Context context) {
        List<Permission> mandatoryMissingPermissionsList = getMissingPermissions(context, true);
        return mandatoryMissingPermissionsList.size() > 0;
    }

    /**
     * The flags only matter from Tiramisu on, and both false then returns an empty list. Below
     * that, one storage permission is returned regardless of them: write up to Q, read up to S_V2.
     */
    public static List<Permission> getReadMediaPermissions(boolean photos, boolean videos) {
        List<Permission> permissions = new ArrayList<>();

        if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q ) {
            permissions.add( new WriteExternalStorage() );

        }
        else if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            permissions.add( new ReadExternalStorage() );
        }
        else {
            //SDK 33 (Tiramisu)
            if ( photos )
                permissions.add( new ReadMediaImages() );

            if ( videos )
                permissions.add( new ReadMediaVideos() );
        }
        return permissions;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Collects mandatory permissions that were denied and whose rationale is no longer
        // offered. After a denial, this means "don't ask again" was chosen and no new request will
        // show a prompt.
        List<Permission> deniedForever = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                Permission deniedPermission = findPermissionByName(permissions[i]);

                if ( deniedPermission.isMandatory() && !deniedPermission.shouldShowPermissionRationale(this) )
                    deniedForever.add( deniedPermission );
            }
        }

        //Se nenhuma permissão obrigatória foi negada permanentemente, apenas saia
        if ( deniedForever.isEmpty() )
            return;

        String permissionsText = getMissingPermissionsText(deniedForever);
        String message = "Você negou ";
        message += deniedForever.size() > 1 ? "as permissões" : "a permissão";
        message += " <b>" + permissionsText+ "</b> e selecionou <b>Não perguntar novamente</b>.<br><br>";
        message += "Agora será necessário ir até o app <b>Configurações</b> e conceder manualmente as permissões necessárias.";

        // The button only opens this app's details page in Settings; onResume decides on return
        // whether to continue.
        new CustomDialogBuilder(AskForPermissions.this)
                .setMessage(Html.fromHtml(message))
                .setPositiveButton("Abrir Configurações", (dialog, which) -> {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }).create().show();
    }

    /**
     * Searches missingPermissions only, not the full list from getNeedPermissions.
     */
    private Permission findPermissionByName(String name) {
        return ListUtils.find(missingPermissions, p -> p.getName().equals(name));
    }
}

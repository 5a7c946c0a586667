/*
 * Downloads device-manager profiles from GET /device-manager.v2 and rebuilds the local profile
 * table from them. send keeps the ProfileList and reports its ack flag. onPost returns early when
 * no credentials are set. Otherwise it captures the current active profile's info and passes it to
 * updateProfiles. updateProfiles replaces the stored profiles, then gives the old and new active
 * profile to ManagerUtils.updateDeviceManager and schedules ProfileChanger's next alarm.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import br.com.lordetia.esmeralda.alarms.ProfileChanger;
import br.com.lordetia.esmeralda.data.DBHelper;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.data.TMProfileList;
import br.com.lordetia.esmeralda.manager.ManagerUtils;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.DeviceManagerInfo;
import br.com.lordetia.esmeralda.rest.models.ProfileList;

import retrofit.http.GET;

public class DeviceManager extends EsmeraldaWebserviceRequest<DeviceManager.Service> implements NormalRequest {
    private static final String TAG = DeviceManager.class.getName();

    private ProfileList response;

    public DeviceManager(Context context) {
        super(context);
    }

    @Override
    public boolean send(Context context, RequestManager.TaskInfo taskInfo, RequestManager.DirectRequest directRequest) {
        response = generateService(context).get();
        return response.isAck();
    }

    @Override
    public void onPost(Context context, RequestManager.TaskInfo info) {
        if (!TMCredentials.isSet(context)) return;

        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        // Read before updateProfiles runs, because deleteProfiles there wipes the table this
        // lookup depends on.
        DeviceManagerInfo oldActiveProfileInfo = TMProfileList.getProfileInfo(db, ManagerUtils
                .getActiveProfile(context));

        updateProfiles(context, db, oldActiveProfileInfo);
    }

    public void updateProfiles(Context context, SQLiteDatabase db, DeviceManagerInfo oldActiveProfileInfo) {
        // Delete-then-insert makes the table mirror the received list exactly, so an empty list
        // leaves no stored profiles.
        TMProfileList.deleteProfiles(db);

        for (DeviceManagerInfo profile : response.getList()) {
            TMProfileList.insertProfile(context, db, profile);
        }

        // Reread after the inserts, so old and new can differ when the server changed the active
        // profile.
        DeviceManagerInfo newActiveProfileInfo = TMProfileList.getActiveProfileInfo(context, db);
        ManagerUtils.updateDeviceManager(context, db, oldActiveProfileInfo, newActiveProfileInfo);
        ProfileChanger.setNextAlarm(context, db, newActiveProfileInfo);
    }

    @Override
    public String description() {
        return null;
    }

    /**
     * Only valid after send has stored a response, because response starts null.
     */
    public boolean isBlockEnabled() {
        return response.isBlockEnabled();
    }

    protected interface Service {
        @GET("/device-manager.v2")
        ProfileList get();
    }
}

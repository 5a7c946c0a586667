/*
 * Sends everything filled in on a service order as one JSON body to POST /summary. The constructor
 * does the work up front. It copies the OS data into small send-only classes and drops items whose
 * quantity is not positive. It also computes and stores distance custom fields, and records a team
 * event locally when an event with a positive id is given. send only wraps these fields in a
 * Request and posts it, so the body reflects the OS as it was when this request was created.
 */
package br.com.lordetia.esmeralda.rest.requests.serviceorder;

import android.content.Context;
import android.location.Location;

import br.com.lordetia.esmeralda.data.TMCustomFields;
import br.com.lordetia.esmeralda.data.TMOSEvents;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.Ack;
import br.com.lordetia.esmeralda.rest.models.OSTeamEventEntity;
import br.com.lordetia.esmeralda.rest.requests.TimedRequest;
import br.com.lordetia.esmeralda.temp_rory.os.Constants;
import br.com.lordetia.esmeralda.temp_rory.os.adapters.CustomFieldsAdapter;
import br.com.lordetia.esmeralda.temp_rory.os.info.ActivityData;
import br.com.lordetia.esmeralda.temp_rory.os.info.CustomDistanceFieldInfoData;
import br.com.lordetia.esmeralda.temp_rory.os.info.CustomEventFieldInfoData;
import br.com.lordetia.esmeralda.temp_rory.os.info.CustomFieldData;
import br.com.lordetia.esmeralda.temp_rory.os.info.Event;
import br.com.lordetia.esmeralda.temp_rory.os.info.ExtraItemData;
import br.com.lordetia.esmeralda.temp_rory.os.info.MaterialData;
import br.com.lordetia.esmeralda.temp_rory.os.info.OSData;
import br.com.lordetia.esmeralda.temp_rory.os.info.PostscriptData;
import br.com.lordetia.esmeralda.temp_rory.os.info.SerialNumber;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

import java9.util.stream.Collectors;
import java9.util.stream.StreamSupport;

import retrofit.http.Body;
import retrofit.http.POST;

public class OSJsonSummary extends ServiceOrderRequest<OSJsonSummary.Service> implements TimedRequest {
    private static final String TAG = OSJsonSummary.class.getName();

    /**
     * transaction, coordinates and event are copied straight into the body; event may be null.
     */
    private int transaction;
    private double latitude;
    private double longitude;
    private Event event;
    private Ack response;

    private List<ActivityInfo> activities;
    private List<MaterialInfo> materials;
    private List<ExtraMaterialInfo> extraMaterials;
    private List<PostscriptData> postscripts;
    private List<ExtraActivityInfo> extraActivity;
    private List<CustomFieldData> customFields;
    private List<CustomEventFieldInfoData> customEventFieldInfo;
    private List<CustomDistanceFieldInfoData> customDistanceFieldInfo;
    private List<MaterialInfo> recoveredMaterials;

    /**
     * location must not be null, since its coordinates are read right away. osData.getMainData()
     * must be set whenever a distance field or an event with a positive id is present.
     */
    public OSJsonSummary(Context context, OSData osData, Event event, Location location, int transaction) {
        super(context);
        this.transaction = transaction;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        this.event = event;

        activities = new ArrayList<>();
        // Items with quantity zero or below are left out; for example, activities with quantities
        // 2, 0 and 1.5 send only the first and last.
        for (ActivityData data : osData.getActivityList()) {
            ActivityInfo info = new ActivityInfo(data);
            if (info.quantity > 0) {
                activities.add(info);
            }
        }

        // Materials are filtered on the source quantity before wrapping, with the same result as
        // for activities.
        materials = new ArrayList<>();
        for (MaterialData data : osData.getMaterialList()) {
            if (data.getQuantity() > 0) {
                materials.add(new MaterialInfo(data));
            }
        }

        // Recovered materials get the same positive-quantity filter, written as a stream, and
        // reuse MaterialInfo.
        recoveredMaterials = StreamSupport.stream(osData.getRecoveredMaterialList())
                .filter((item) -> item.getQuantity() > 0)
                .map(MaterialInfo::new)
                .collect(Collectors.toList());

        extraMaterials = new ArrayList<>();
        for (ExtraItemData data : osData.getExtraMaterialList()) {
            ExtraMaterialInfo info = new ExtraMaterialInfo(data);
            if (info.quantity > 0) {
                extraMaterials.add(info);
            }
        }

        // Postscripts, custom fields and the two custom-field info lists are sent as osData
        // returns them, without filtering.
        postscripts = osData.getPostscriptList();

        extraActivity = new ArrayList<>();
        for (ExtraItemData data : osData.getExtraActivityList()) {
            ExtraActivityInfo info = new ExtraActivityInfo(data);
            if (info.quantity > 0) {
                extraActivity.add(info);
            }
        }

        customFields = osData.getCustomFieldsList();
        // f is an element of customFields itself, so the distance computed here is both saved
        // locally and carried in the request body.
        for(CustomFieldData f : customFields) {
            // campos do tipo distância
            if(f.getType() == Constants.DISTANCE) {
                saveDistanceFieldValue(context, osData, f);
            }
        }
        customEventFieldInfo = osData.getCustomEventFieldInfo();

        customDistanceFieldInfo = osData.getCustomDistanceFieldInfo();

        // Only events with a positive id are recorded in TMOSEvents, stamped with the current time
        // and this request's coordinates; a null event records nothing.
        if(event != null && event.getId() > 0){
            int mainDataId = osData.getMainData().getId();

            TMOSEvents.insert(context, mainDataId, new OSTeamEventEntity(event.getId(), DateTimeUtils.now(context), latitude, longitude));
        }
    }

    /**
     * Each call rebuilds the Request from the stored fields and keeps the returned Ack in
     * response.
     */
    @Override
    Ack send(Context context, RequestManager.TimedTaskInfo taskInfo, Service service) {
        Request request = new Request(transaction, event, latitude, longitude, activities, materials, extraMaterials, postscripts, extraActivity, customFields, customEventFieldInfo, customDistanceFieldInfo, recoveredMaterials);
        response = service.insert(request);
        return response;
    }

    /**
     * A summary carrying an event is never cancellable, and the constructor has already stored
     * that event locally.
     */
    @Override
    public boolean isCancellable() {
        return event == null;
    }

    /**
     * A null result from calculateDistanceFieldValue becomes an empty string, while 1200 is stored
     * as "1200". The field is saved through TMCustomFields before it is sent.
     */
    private void saveDistanceFieldValue(Context context, OSData data, CustomFieldData f) {
        Integer distance = CustomFieldsAdapter.calculateDistanceFieldValue(context, data.getMainData().getId(), f);
        f.setValue(distance != null? distance.toString() : "");
        TMCustomFields.saveField(context, f);
    }

    @Override
    public boolean isUnique() {
        return true;
    }

    @Override
    public String description() {
        return "Envio das informações preenchidas na OS.";
    }

    /**
     * The nested classes keep only what the body needs from each source item: ids or names,
     * quantities, and the serial numbers for materials.
     */
    private class ActivityInfo {
        private int id;
        private float quantity;

        public ActivityInfo(ActivityData data) {
            id = data.getActivityId();
            quantity = data.getQuantity();
        }
    }

    private class MaterialInfo {
        private int id;
        private float quantity;
        private List<SerialNumberInfo> serialNumberList;

        /**
         * Accepts material data with any SerialNumber subtype, so regular and recovered materials
         * share this shape; each serial is reduced to its string.
         */
        public MaterialInfo(MaterialData<? extends SerialNumber> materialData) {
            id = materialData.getMaterialId();
            quantity = materialData.getQuantity();
            serialNumberList = new ArrayList<>();
            for(SerialNumber serial : materialData.getSerialNumberList()){
                serialNumberList.add(new SerialNumberInfo(serial));
            }
        }
    }

    private class ExtraMaterialInfo {
        private String name;
        private float quantity;

        public ExtraMaterialInfo(ExtraItemData data) {
            name = data.getName();
            quantity = data.getQuantity();
        }
    }

    private class ExtraActivityInfo {
        private String name;
        private float quantity;

        public ExtraActivityInfo(ExtraItemData data) {
            name = data.getName();
            quantity = data.getQuantity();
        }
    }

    private class SerialNumberInfo {
        private String serialNumber;

        private SerialNumberInfo(SerialNumber serialNumber) {
            this.serialNumber = serialNumber.serialNumber;
        }
    }

    /**
     * Shape of the posted body. The list initializers are overwritten by the constructor, so a
     * null argument yields a null field.
     */
    private class Request {
        private int transaction;
        private Event event;
        private double latitude;
        private double longitude;
        private List<ActivityInfo> activities = new ArrayList<>();
        private List<MaterialInfo> materials = new ArrayList<>();
        private List<MaterialInfo> recoveredMaterials = new ArrayList<>();
        private List<ExtraMaterialInfo> extraMaterials = new ArrayList<>();
        private List<PostscriptData> postscripts;
        private List<ExtraActivityInfo> extraActivity;
        private final List<CustomFieldData> customFields;
        private final List<CustomEventFieldInfoData> customEventFieldInfo;
        private final List<CustomDistanceFieldInfoData> customDistanceFieldInfo;

        public Request(
                int transaction,
                Event event,
                double latitude,
                double longitude,
                List<ActivityInfo> activities,
                List<MaterialInfo> materials,
                List<ExtraMaterialInfo> extraMaterials,
                List<PostscriptData> postscripts,
                List<ExtraActivityInfo> extraActivity,
                List<CustomFieldData> customFields,
                List<CustomEventFieldInfoData> customEventFieldInfo,
                List<CustomDistanceFieldInfoData> customDistanceFieldInfo,
                List<MaterialInfo> recoveredMaterials
        ) {
            this.transaction = transaction;
            this.event = event;
            this.latitude = latitude;
            this.longitude = longitude;
            this.activities = activities;
            this.materials = materials;
            this.extraMaterials = extraMaterials;
            this.postscripts = postscripts;
            this.extraActivity = extraActivity;
            this.customFields = customFields;
            this.customEventFieldInfo = customEventFieldInfo;
            this.customDistanceFieldInfo = customDistanceFieldInfo;
            this.recoveredMaterials = recoveredMaterials;
        }
    }

    protected interface Service {
        @POST("/summary")
        Ack insert(@Body Request request);
    }
}

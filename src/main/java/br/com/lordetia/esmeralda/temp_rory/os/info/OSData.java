/*
 * Bundles everything loaded for one OS record: its MainData plus lists of activities, materials,
 * postscripts, extra items, photos, attachments, custom fields and their info, recovered
 * materials, interval reasons and team events, with the photo text area and logo. The constructor
 * stores each reference as given, and the getters return those same references, so callers share
 * and can change the lists. updateCustomFieldsList and updateMaterialList replace two lists with
 * fresh results from TMCustomFields and TMMaterialList, keyed by the record id in MainData. getDir
 * gives the base folder that MainData.getOSDir places each record's folder under.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

import android.content.Context;

import br.com.lordetia.esmeralda.data.TMCustomFields;
import br.com.lordetia.esmeralda.data.TMMaterialList;
import br.com.lordetia.esmeralda.rest.models.OSTeamEventEntity;

import java.io.File;
import java.util.List;

public class OSData {
    private MainData mainData;
    private List<ActivityData> activityList;
    private List<UsedMaterialData> materialList;
    private List<PostscriptData> postscriptList;
    private List<ExtraItemData> extraMaterialList;
    private List<ExtraItemData> extraActivityList;
    private List<PhotoData> teamPhotoList;
    private List<AttachmentData> attachmentList;
    private List<CustomFieldData> customFields;
    private List<CustomPhotoFieldInfoData> customPhotoFieldInfo;
    private List<CustomEventFieldInfoData> customEventFieldInfo;
    private List<CustomDistanceFieldInfoData> customDistanceFieldInfo;
    private List<RecoveredMaterialData> recoveredMaterialList;
    private List<IntervalReasonData> intervalReasons;
    private List<OSTeamEventEntity> teamEvents;
    private PhotoTextareaData photoTextarea;
    private PhotoLogoData photoLogo;

    /**
     * Parameter order differs from the field order: attachmentList comes before teamPhotoList,
     * which comes before extraActivityList, so callers must follow this order. Nothing is checked
     * or copied, so null lists are stored as null.
     */
    public OSData(MainData mainData, List<ActivityData> activityList, List<UsedMaterialData> materialList,
                  List<PostscriptData> postscriptList, List<ExtraItemData> extraMaterialList,
                  List<AttachmentData> attachmentList, List<PhotoData> teamPhotoList, List<ExtraItemData> extraActivityList,
                  List<CustomFieldData> customFields,
                  List<CustomPhotoFieldInfoData> customPhotoFieldInfo,
                  List<CustomEventFieldInfoData> customEventFieldInfo,
                  List<CustomDistanceFieldInfoData> customDistanceFieldInfo,
                  PhotoTextareaData photoTextarea, PhotoLogoData photoLogo,
                  List<RecoveredMaterialData> recoveredMaterialList, List<IntervalReasonData> intervalReasons,
                  List<OSTeamEventEntity> teamEvents) {
        this.mainData = mainData;
        this.activityList = activityList;
        this.materialList = materialList;
        this.postscriptList = postscriptList;
        this.extraMaterialList = extraMaterialList;
        this.attachmentList = attachmentList;
        this.teamPhotoList = teamPhotoList;
        this.extraActivityList = extraActivityList;
        this.customFields = customFields;
        this.customPhotoFieldInfo = customPhotoFieldInfo;
        this.customEventFieldInfo = customEventFieldInfo;
        this.customDistanceFieldInfo = customDistanceFieldInfo;
        this.photoTextarea = photoTextarea;
        this.photoLogo = photoLogo;
        this.recoveredMaterialList = recoveredMaterialList;
        this.intervalReasons = intervalReasons;
        this.teamEvents = teamEvents;
    }

    public MainData getMainData() {
        return mainData;
    }

    public List<ActivityData> getActivityList() {
        return activityList;
    }

    public List<UsedMaterialData> getMaterialList() {
        return materialList;
    }

    public List<PostscriptData> getPostscriptList() {
        return postscriptList;
    }

    public List<ExtraItemData> getExtraMaterialList() {
        return extraMaterialList;
    }

    public List<ExtraItemData> getExtraActivityList() {
        return extraActivityList;
    }

    public List<AttachmentData> getAttachmentList() {
        return attachmentList;
    }

    public List<CustomFieldData> getCustomFieldsList() {
        return customFields;
    }

    /**
     * Returns the team photo list.
     */
    public List<PhotoData> getPhotoDataList() {
        return teamPhotoList;
    }

    /**
     * Swaps in a new list rather than filling the old one, so a list fetched earlier through
     * getCustomFieldsList keeps the old contents; mainData must not be null. The query key is the
     * record id, not osId.
     */
    public void updateCustomFieldsList(Context context) {
        customFields = TMCustomFields.getFields(context, mainData.getId());
    }

    /**
     * Replaces the list in the same way as updateCustomFieldsList, keyed by the record id, so
     * references taken earlier from getMaterialList are not updated.
     */
    public void updateMaterialList(Context context) {
        materialList = TMMaterialList.getMaterialList(context, mainData.getId());
    }

    /**
     * Returns the folder named "os" inside the app's private files directory; it only builds the
     * path and does not create the folder.
     */
    public static File getDir(Context context) {
        return new File(context.getFilesDir(), "os");
    }

    public List<CustomPhotoFieldInfoData> getCustomPhotoFieldInfo() {
        return customPhotoFieldInfo;
    }

    public List<CustomEventFieldInfoData> getCustomEventFieldInfo() {
        return customEventFieldInfo;
    }

    public List<CustomDistanceFieldInfoData> getCustomDistanceFieldInfo() {
        return customDistanceFieldInfo;
    }

    public PhotoTextareaData getPhotoTextarea() {
        return photoTextarea;
    }

    public PhotoLogoData getPhotoLogo() {
        return photoLogo;
    }

    public List<RecoveredMaterialData> getRecoveredMaterialList() {
        return recoveredMaterialList;
    }

    public List<IntervalReasonData> getIntervalReasons() {
        return intervalReasons;
    }

    public List<OSTeamEventEntity> getTeamEvents() {
        return teamEvents;
    }
}

/*
 * Holds one OS record and the logic that reads it: status and type codes with their display
 * labels, time checks built on DateTimeUtils, the record's folder on the device, distance to a
 * location, reminder scheduling and a check-in gate. Instances come from the long constructor,
 * which trims most strings, or from the empty one plus setters; most members are plain get/set
 * pairs. The status value drives isOpen, isSLARunning, setAlarms and checkCheckInAllowance.
 * checkCheckInAllowance checks this record against the open list from TMOS, sorted by
 * sortListByPriority, and answers through CheckInAllowanceListener.
 */
package br.com.lordetia.esmeralda.temp_rory.os.info;

import android.content.Context;
import android.location.Location;

import androidx.fragment.app.Fragment;

import br.com.lordetia.esmeralda.alarms.OSEndReminder;
import br.com.lordetia.esmeralda.alarms.OSStartReminder;
import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.temp_rory.os.Utils;
import br.com.lordetia.esmeralda.tempnardoni.NavigationUtils;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;
import br.com.lordetia.esmeralda.utils.ListUtils;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class MainData {
    /**
     * Status codes stored in status; getStatusName maps each of the six below to a label, and
     * OPEN_STATUS picks the ones isOpen treats as open.
     */
    public static final int STATUS_NEW = 1;
    public static final int STATUS_EXECUTING = 2;
    public static final int STATUS_PAUSED = 3;
    public static final int STATUS_FINISHED = 4;
    public static final int STATUS_CANCELED = 5;
    public static final int STATUS_TRAVELING = 6;
    /**
     * Not in OPEN_STATUS and not handled by getStatusName, which returns null for it.
     */
    public static final int STATUS_HAS_CHANGED = 100001;
    /**
     * Type codes matched by the constructor, getTypeName and getSLABasedOnType; matching uses
     * equals, so case and spacing must be exact.
     */
    public final static String TYPE_DADOS = "dados";
    public final static String TYPE_FIX = "rec";
    public final static String TYPE_AT = "at";
    public final static String TYPE_ACEFO = "acefo";
    /**
     * isOpen reads this array on each call, so any change to its contents changes which records
     * count as open.
     */
    public static int[] OPEN_STATUS = {STATUS_NEW, STATUS_TRAVELING, STATUS_EXECUTING, STATUS_PAUSED};
    public final String TAG = "MainData";
    private int id;
    private int osTeamId;
    private int osId;
    private int group;
    private String identifierText;
    private String ticket;
    private String designation;
    private boolean manual;
    private String type;
    private String address;
    private int status;
    private long statusTime;
    /**
     * Compared by isPhaseChanged; only the constructor sets it, since there is no setter.
     */
    private long phaseTime;
    private long startTime;
    /**
     * Forced to 0 by the constructor when the type is TYPE_DADOS, whatever value was passed.
     */
    private long endTime;
    /**
     * A value above zero means the record has an SLA (see hasSLA); zero or negative means none.
     */
    private long slaTime;
    private long startScheduleTime;
    private long endScheduleTime;
    private double latitude;
    private double longitude;
    private int priority;
    private String guidelines;
    private boolean outOfBoundsLocationSent;
    private long accumulatedSLA;
    private int unique_start_alert;
    private String customFieldTitle;
    private int provisioning;
    private boolean materialMandatory;
    private boolean pausable;
    private boolean needJourney;
    private boolean allowScheduleInApp;
    private int geofenceRadius;
    private boolean hasPriority;
    private boolean priorityAndScheduleRestriction;
    private int modelId;
    private boolean travel;
    private boolean hasExtraActivities;
    private boolean hasExtraMaterials;
    private boolean fetchMaterialsFromHand;
    private int teamPhaseId;
    private String teamPhaseName;
    private boolean activityIsMandatory;
    private int maxIntervals;
    private boolean serialNumberMandatory;
    private boolean canCancelOS;

    /**
     * Not set by either constructor; stays 0 until setCurrentDistanceToLocation is called, and
     * getDistanceTo does not update it.
     */
    private float currentDistanceToLocation;

    /**
     * Not a constructor argument; false until setCheckInAvailable is called.
     */
    private boolean checkInAvailable;

    /**
     * Copies every argument into its field, trimming identifierText, designation, type, address
     * and customFieldTitle when they are not null; guidelines and teamPhaseName are stored as
     * given.
     */
    public MainData(int id, int osTeamId, int osId, int group, String ticket, String designation, boolean manual,
                    String type, int status, long statusTime, long phaseTime, long startTime, long endTime, long slaTime,
                    long startScheduleTime, long endScheduleTime, int priority, String guidelines, String address, double latitude,
                    double longitude, boolean outOfBoundsLocationSent, long accumulatedSLA, int unique_start_alert, String customFieldTitle,
                    String identifierText, int provisioning, boolean materialMandatory, boolean pausable, boolean needJourney, boolean allowScheduleInApp,
                    int geofenceRadius, boolean hasPriority, boolean priorityAndScheduleRestriction, int modelId, boolean travel,
                    boolean hasExtraActivities, boolean hasExtraMaterials, boolean fetchMaterialsFromHand, int teamPhaseId, String teamPhaseName,
                    boolean activityIsMandatory, int maxIntervals, boolean serialNumberMandatory, boolean canCancelOS) {
        this.id = id;
        this.osTeamId = osTeamId;
        this.osId = osId;
        this.group = group;
        this.identifierText = (identifierText == null ? null : identifierText.trim());
        // Trimmed without a null check, so ticket must not be null here.
        this.ticket = ticket.trim();
        this.designation = (designation == null ? null : designation.trim());
        this.manual = manual;
        this.type = (type == null ? null : type.trim());
        this.address = (address == null ? null : address.trim());
        this.status = status;
        this.statusTime = statusTime;
        this.phaseTime = phaseTime;
        this.startTime = startTime;
        // Compares the untrimmed argument; for a TYPE_DADOS record any endTime passed in is
        // dropped and 0 is stored.
        if (TYPE_DADOS.equals(type))
            this.endTime = 0;
        else
            this.endTime = endTime;
        this.slaTime = slaTime;
        this.startScheduleTime = startScheduleTime;
        this.endScheduleTime = endScheduleTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.priority = priority;
        this.guidelines = guidelines;
        this.outOfBoundsLocationSent = outOfBoundsLocationSent;
        this.accumulatedSLA = accumulatedSLA;
        this.unique_start_alert = unique_start_alert;
        this.customFieldTitle = (customFieldTitle != null ? customFieldTitle.trim() : null);
        this.provisioning = provisioning;
        this.materialMandatory = materialMandatory;
        this.pausable = pausable;
        this.needJourney = needJourney;
        this.allowScheduleInApp = allowScheduleInApp;
        this.geofenceRadius = geofenceRadius;
        this.hasPriority = hasPriority;
        this.priorityAndScheduleRestriction = priorityAndScheduleRestriction;
        this.modelId = modelId;
        this.travel = travel;
        this.hasExtraActivities = hasExtraActivities;
        this.hasExtraMaterials = hasExtraMaterials;
        this.fetchMaterialsFromHand = fetchMaterialsFromHand;
        this.teamPhaseId = teamPhaseId;
        this.teamPhaseName = teamPhaseName;
        this.activityIsMandatory = activityIsMandatory;
        this.maxIntervals = maxIntervals;
        this.serialNumberMandatory = serialNumberMandatory;
        this.canCancelOS = canCancelOS;
    }

    /**
     * Leaves every field at its Java default: null strings, zero numbers and false flags, so
     * status starts as 0, which matches none of the status codes.
     */
    public MainData() {

    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOSTeamId() {
        return this.osTeamId;
    }

    public void setOSTeamId(int osTeamId) {
        this.osTeamId = osTeamId;
    }

    public int getOSId() {
        return this.osId;
    }

    public void setOSId(int osId) {
        this.osId = osId;
    }

    public String getIdentifierText() {
        return this.identifierText;
    }

    public void setIdentifierText(String identifierText) {
        this.identifierText = identifierText;
    }

    public String getTicket() {
        return this.ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getDesignation() {
        return this.designation;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getStatusTime() {
        return statusTime;
    }

    public void setStatusTime(long statusTime) {
        this.statusTime = statusTime;
    }

    public long getPhaseTime() {
        return phaseTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public void setGuidelines(String guidelines) {
        this.guidelines = guidelines;
    }

    public String getGuidelines() {
        return guidelines;
    }

    public boolean isOutOfBoundsLocationSent() {
        return outOfBoundsLocationSent;
    }

    public void setOutOfBoundsLocationSent(boolean outOfBoundsLocationSent) {
        this.outOfBoundsLocationSent = outOfBoundsLocationSent;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public boolean isManual() {
        return this.manual;
    }

    public boolean isMaterialMandatory() {
        return materialMandatory;
    }

    public boolean isSerialNumberMandatory() {
        return serialNumberMandatory;
    }

    /**
     * Verifica se é necessário marcar a OS como "necessita deslocamento"
     * @return true ou false
     */
    public boolean isJourneyNeeded() {
        return needJourney;
    }

    public boolean isOSCancelable() {
        return canCancelOS;
    }

    public long getAccumulatedSLA() {
        return accumulatedSLA;
    }

    public void setAccumulatedSLA(long accumulatedSLA) {
        this.accumulatedSLA = accumulatedSLA;
    }

    public String getCustomFieldTitle() {
        return customFieldTitle;
    }

    public void setCustomFieldTitle(String customFieldTitle) {
        this.customFieldTitle = customFieldTitle;
    }

    public float getCurrentDistanceToLocation() {
        return currentDistanceToLocation;
    }

    public void setCurrentDistanceToLocation(float distance) {
        this.currentDistanceToLocation = distance;
    }

    /**
     * The cast drops the fraction before formatting, e.g. 12.9 becomes 12.
     */
    public String getFormattedCurrentDistanceToLocation() {
        return Utils.formatDistance((int)currentDistanceToLocation);
    }

    public int getProvisioning() {
        return provisioning;
    }

    public long getSlaTime() {
        return slaTime;
    }

    public void setSlaTime(long slaTime) {
        this.slaTime = slaTime;
    }

    /**
     * Calcula o tempo (em milissegundos) para o SLA da OS acabar
     * @param context Contexto da aplicação
     * @return Tempo restante para o SLA acabar
     */
    public long getTimeToSLA(Context context) {
        return DateTimeUtils.getRelativeTime(context, slaTime);
    }

    /**
     * Returns an empty string when getTimeToSLA gives exactly 0; otherwise returns the humanized
     * text of slaTime.
     */
    public String getHumanizedTimeToSLA(Context context) {
        if (getTimeToSLA(context) == 0)
            return "";

        return DateTimeUtils.getHumanizedTime(context, slaTime);
    }

    public long getStartScheduleTime() {
        return startScheduleTime;
    }

    public void setStartScheduleTime(long startScheduleTime) {
        this.startScheduleTime = startScheduleTime;
    }

    public long getTimeToStartScheduleTime(Context context) {
        return DateTimeUtils.getRelativeTime(context, startScheduleTime);
    }

    /**
     * Returns an empty string when the relative time is exactly 0; otherwise builds a label from
     * the humanized text.
     */
    public String getHumanizedTimeToStartScheduleTime(Context context) {
        if (getTimeToStartScheduleTime(context) == 0)
            return "";

        String timeStart = DateTimeUtils.getHumanizedTime(context, startScheduleTime);

        // When the humanized text is one of these three day words, keeps the word and appends the
        // hour and minute, e.g. "Amanhã" followed by the time; any other text is thrown away and
        // replaced by the full date and time.
        if(Arrays.asList("Ontem","Hoje","Amanhã").contains(timeStart)){
            timeStart = timeStart + DateTimeUtils.format(startScheduleTime, " '"+"à"+"s\' HH:mm");
        }else{
            timeStart = DateTimeUtils.format(startScheduleTime, "dd/MM/yyyy '"+"à"+"s\' HH:mm");
        }

        return timeStart;
    }

    public long getEndScheduleTime() {
        return endScheduleTime;
    }

    public void setEndScheduleTime(long endScheduleTime) {
        this.endScheduleTime = endScheduleTime;
    }

    /**
     * Uses the record id, not osId, as the folder name.
     */
    public File getOSDir(Context context) {
        return getOSDir(context, this.id);
    }

    /**
     * The folder is a child of OSData.getDir named by the decimal id, e.g. id 42 gives a folder
     * "42" inside it.
     */
    public static File getOSDir(Context context, int osId) {
        return new File(OSData.getDir(context), Integer.toString(osId));
    }

    public int getUniqueStartAlert() {
        return this.unique_start_alert;
    }

    public void setUniqueStartAlert(int booBoolean) {
        this.unique_start_alert = booBoolean;
    }

    /**
     * Strictly positive only; the -1 returned by getSLABasedOnType for other types also counts as
     * no SLA.
     */
    public boolean hasSLA() {
        return this.slaTime > 0;
    }

    public boolean isPausable() {
        return this.pausable;
    }

    public boolean hasTravel() {
        return this.travel;
    }

    public void setTravel(boolean travel) {
        this.travel = travel;
    }

    public String getStatusName() {
        return getStatusName(status);
    }

    /**
     * Switching on a null type throws NullPointerException, so type must be set first; codes not
     * listed return null.
     */
    public String getTypeName() {
        switch (this.type) {
            case TYPE_FIX:
                return "Recuperação";

            case TYPE_AT:
                return "Assistência Técnica";

            case TYPE_ACEFO:
                return "Acesso FO";

            case TYPE_DADOS:
                return "Dados";

            default:
                return null;
        }
    }

    /**
     * True when the other record has a later phase time, e.g. this 100 and other 200 gives true;
     * equal times give false.
     */
    public boolean isPhaseChanged(MainData otherOSData) {
        return (this.getPhaseTime() < otherOSData.getPhaseTime());
    }

    /**
     * Only TYPE_FIX and TYPE_AT have a value; every other type gets -1, and a null type throws
     * NullPointerException from the switch.
     */
    public static long getSLABasedOnType(String type) {
        switch (type) {

            case TYPE_FIX:
                return 21600000;
            case TYPE_AT:
                return 10800000;
            default:
                return -1;
        }
    }

    /**
     * Returns null for any code not listed, including STATUS_HAS_CHANGED.
     */
    public static String getStatusName(int status) {
        switch (status) {
            case STATUS_NEW:
                return "Nova OS";
            case STATUS_TRAVELING:
                return "Em Deslocamento";
            case STATUS_EXECUTING:
                return "Em Execução";
            case STATUS_PAUSED:
                return "Pendenciada";
            case STATUS_FINISHED:
                return "Executada";
            case STATUS_CANCELED:
                return "Cancelada";
            default:
                return null;
        }
    }

    /**
     * Procura pelo id de condição correspondente ao status da OS
     * @param status Status da OS
     * @return ID da condição correspondente
     */
    public static int getEventFromStatus(int status) {
        // Builds an Event from each id in this order and returns the id of the first whose
        // getStatus equals the given status, or -1 when none match.
        int ids[] = { 1, 2, 3, 9, 4, 24 };

        for (int i=0; i<ids.length; i++) {
            Event event = new Event(ids[i]);

            if (event.getStatus() == status)
                return event.getId();
        }

        return -1;
    }

    /**
     * Only the exact value 1 allows provisioning; any other value, 0 included, does not.
     */
    public boolean canProvision() {
        return provisioning == 1;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public boolean isAllowedToScheduleInApp() {
        return allowScheduleInApp;
    }

    public int getGeofenceRadius() {
        return geofenceRadius;
    }

    public boolean hasPriority() {
        return hasPriority;
    }

    public void setHasPriority(boolean hasPriority) {
        this.hasPriority = hasPriority;
    }

    public boolean hasPriorityAndScheduleRestriction() {
        return priorityAndScheduleRestriction;
    }

    public void setPriorityAndScheduleRestriction(boolean priorityAndScheduleRestriction) {
        this.priorityAndScheduleRestriction = priorityAndScheduleRestriction;
    }

    public boolean isCheckInAvailable() {
        return checkInAvailable;
    }

    public void setCheckInAvailable(boolean checkInAvailable) {
        this.checkInAvailable = checkInAvailable;
    }

    public int getModelId() {
        return modelId;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    public boolean hasExtraActivities() {
        return hasExtraActivities;
    }

    public boolean hasExtraMaterials() {
        return hasExtraMaterials;
    }

    public boolean canFetchMaterialsFromHand() {
        return fetchMaterialsFromHand;
    }

    public int getTeamPhaseId() {
        return teamPhaseId;
    }

    public String getTeamPhaseName() {
        return teamPhaseName;
    }

    public boolean isActivityMandatory() {
        return activityIsMandatory;
    }

    public int getMaxIntervals() {
        return maxIntervals;
    }

    /**
     * The listener is always called exactly once, either allowed or disallowed, and always on the
     * calling thread.
     */
    public void checkCheckInAllowance(Fragment fragment, CheckInAllowanceListener listener) {
        // só entra aqui se a OS tiver a restrição ativada e ainda estiver como nova
        if (!(hasPriorityAndScheduleRestriction() && getStatus() == STATUS_NEW)) {
            listener.onCheckInAllowed();
            return;
        }

        // The open list comes from TMOS and is sorted in place by sortListByPriority, so it must
        // be a mutable list.
        List<MainData> list = TMOS.getOpenOSList(fragment.requireContext());

        // ordena a lista pela prioridade (1 é maior prioridade)
        MainData.sortListByPriority(list);

        // procura por uma OS com restrição e limita o resultado apenas para ela, se houver
        MainData filteredOS = ListUtils.find(list, MainData::hasPriorityAndScheduleRestriction);

        // uma OS é encontrada e o ID dela é diferente da OS nessa tela? emite um aviso
        if (filteredOS != null && getOSId() != filteredOS.getOSId()) {
            // The message names the osId of the first restricted record in priority order; this
            // record may itself be that one, which is why the ids are compared.
            new CustomDialogBuilder(fragment).create(
                    "Atenção",
                    "Antes de executar essa OS é necessário executar a OS " + filteredOS.getOSId(),
                    "Fechar",
                    null, null, null
            );

            listener.onCheckInDisallowed();
        } else {
            // Also reached when no open record has the restriction, since find then returns null.
            listener.onCheckInAllowed();
        }
    }

    /**
     * A running SLA takes precedence: a new record with slaTime above zero gets the end reminder,
     * not the start one; records that match neither branch get no alarm.
     */
    public void setAlarms(Context context) {
        if (isSLARunning())
            OSEndReminder.setAlarm(context, this);
        else if (status == STATUS_NEW)
            OSStartReminder.setAlarm(context, this);
    }

    /**
     * Builds a temporary Location from the stored latitude and longitude and measures the distance
     * from myLocation through NavigationUtils.
     */
    public float getDistanceTo(Location myLocation) {
        Location osLocation = new Location("");
        osLocation.setLatitude(getLatitude());
        osLocation.setLongitude(getLongitude());

        return NavigationUtils.getDistanceBetween(myLocation, osLocation);
    }

    /**
     * True for an executing record, and also for any status at all once slaTime is above zero,
     * including finished or canceled ones.
     */
    public boolean isSLARunning() {
        return status == STATUS_EXECUTING || hasSLA();
    }

    /**
     * Membership test against OPEN_STATUS, so new, traveling, executing and paused count as open.
     */
    public boolean isOpen() {
        return ArrayUtils.contains(OPEN_STATUS, getStatus());
    }

    /**
     * Sorts in place by ascending priority, so priority 1 comes first; Collections.sort is stable,
     * so equal priorities keep their earlier order.
     */
    public static void sortListByPriority(List<MainData> list) {
        Collections.sort(list, (o1, o2) -> o1.getPriority() - o2.getPriority());
    }

    /**
     * Callback for checkCheckInAllowance; implementers get exactly one of the two calls per check.
     */
    public interface CheckInAllowanceListener {
        void onCheckInAllowed();
        void onCheckInDisallowed();
    }
}

/*
 * Models one team member and drives their work-shift state machine: the status constants cover
 * standard journey, lunch, extra journey, break and standby, and the member's last recorded
 * status, read from TMJourney storage, decides which transitions isJourneyAllowed permits. The
 * JSON journey profile for the weekday of the current journey start, wrapped in the nested
 * JourneyProfile, supplies durations, reminder offsets and automatic-end rules. getLastJourney and
 * getJourneyProfile cache their results in fields, and clearing lastJourney makes both reload on
 * their next call. changeStatus checks a transition, caps its time at any automatic-end moment,
 * stores it locally, enqueues a server report from a coordinates callback, and reschedules
 * reminders and automatic alarms through updateEndOfJourneyReminder.
 */
package br.com.lordetia.esmeralda.rest.models;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import br.com.lordetia.esmeralda.PIConstants;
import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.alarms.AlarmUtils;
import br.com.lordetia.esmeralda.alarms.AutomaticJourneyAlarm;
import br.com.lordetia.esmeralda.alarms.ExtraJourneyEndReminder;
import br.com.lordetia.esmeralda.alarms.JourneyAlarm;
import br.com.lordetia.esmeralda.alarms.JourneyEndReminder;
import br.com.lordetia.esmeralda.alarms.JourneyReminder;
import br.com.lordetia.esmeralda.alarms.LunchEndReminder;
import br.com.lordetia.esmeralda.alarms.LunchStartReminder;
import br.com.lordetia.esmeralda.data.TMExtraJourney;
import br.com.lordetia.esmeralda.data.TMJourney;
import br.com.lordetia.esmeralda.data.TMJourneyCall;
import br.com.lordetia.esmeralda.data.TMJourneyProfile;
import br.com.lordetia.esmeralda.data.TMStandbyScheduling;
import br.com.lordetia.esmeralda.events.RefreshTeamMembersListEvent;
import br.com.lordetia.esmeralda.gson.GsonUtils;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.requests.ReportJourney;
import br.com.lordetia.esmeralda.temp_rory.jornada.TeamMemberExtraFragment;
import br.com.lordetia.esmeralda.temp_rory.jornada.journey_call.JourneyCallItem;
import br.com.lordetia.esmeralda.tempnardoni.NavigationUtils;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import java9.util.stream.StreamSupport;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Equality and hash code depend only on id, so two instances with the same id count as the same
 * member whatever their other fields hold.
 */
public class TeamMembersEntity {

    /**
     * Status codes fall into three groups: 0 to 3 are the standard cycle (out, in, lunch start,
     * lunch end), 10 to 13 repeat that pattern ten higher for the extra journey, and 20 and 21 are
     * standby out and in. The status -1 marks "no record" and is treated as out of journey.
     */
    public static final int BACK_FROM_LUNCH = 3;
    public static final int EXTRA_BACK_FROM_BREAK = 13;
    public static final int EXTRA_IN_JOURNEY = 11;
    public static final int EXTRA_OUT_OF_JOURNEY = 10;
    public static final int EXTRA_START_BREAK = 12;
    public static final int IN_JOURNEY = 1;
    public static final int IN_STANDBY = 21;
    public static final int LUNCHING = 2;
    public static final int OUT_OF_JOURNEY = 0;
    public static final int OUT_OF_STANDBY = 20;
    private static final String TAG = "br.com.lordetia.esmeralda.rest.models.TeamMembersEntity";

    private int id;
    private String name;
    private List<JourneyData> lastCycle;
    private boolean officialMember;
    private boolean canProvision;
    /**
     * Cached profile; null means the next getJourneyProfile(Context) call recomputes it from the
     * last journey start date.
     */
    private JourneyProfile journeyProfile;
    private SpecialJourney blockedJourney;
    private SpecialJourney extraJourney;
    /**
     * Cached last status; null makes getLastJourney reload it from TMJourney and also discard the
     * cached profile.
     */
    private JourneyData lastJourney;
    private UserEntity user;
    private boolean intermittent;
    private List<StandbySchedulingEntity> standbyScheduling;
    /**
     * Read by getStandbyLimitErrorMessage, where 0 blocks standby outright.
     */
    private int monthlyStandbyLimit;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the text before the first space, or the whole name when it holds no space; a name
     * that starts with a space yields an empty string.
     */
    public String getFirstName() { return name.split(" ")[0]; }

    public void setName(String name) {
        this.name = name;
    }

    public List<JourneyData> getLastCycle() {
        return lastCycle;
    }

    public boolean isOfficialMember() {
        return officialMember;
    }

    public void setOfficialMember(boolean officialMember) {
        this.officialMember = officialMember;
    }

    public boolean canProvision() {
        return canProvision;
    }

    public void setCanProvision(boolean canProvision) {
        this.canProvision = canProvision;
    }

    /**
     * Lazily computed and cached. The weekday comes from the start of the current journey when one
     * exists and from the current time otherwise, so a shift that began before midnight keeps the
     * previous day's profile.
     */
    public JourneyProfile getJourneyProfile(Context context) {
        if (journeyProfile != null)
            return journeyProfile;
        long now = DateTimeUtils.now(context);
        Date date = getLastJourneyStartDate(context);
        // Calling getLastJourneyStartDate can itself clear journeyProfile through getLastJourney,
        // which is why the result is assigned after that call rather than checked again.
        journeyProfile = getJourneyProfile(context, date == null ? now : date.getTime());
        return journeyProfile;
    }

    /**
     * The weekday is taken from Calendar in the device's default time zone, so the same epoch can
     * map to different profiles on devices in different zones.
     */
    public JourneyProfile getJourneyProfile(Context context, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return getJourneyProfile(context, calendar.get(Calendar.DAY_OF_WEEK));
    }

    public JourneyProfile getJourneyProfile(Context context, int dayOfWeek) {
        // Minus binds tighter than shift, so this is 1 << (dayOfWeek - 1): Calendar's SUNDAY (1)
        // gives bit value 1, MONDAY (2) gives 2, and SATURDAY (7) gives 64, a one-bit weekday mask
        // for the profile lookup.
        String profile = TMJourneyProfile.getProfileOptions(context, id, 1 << dayOfWeek - 1);
        return new JourneyProfile(profile);
    }

    /**
     * Loads and caches the last stored status; every reload also drops the cached profile so it is
     * rebuilt against the new status.
     */
    public JourneyData getLastJourney(Context context) {
        if (lastJourney == null) {
            journeyProfile = null; // reset profile
            lastJourney = TMJourney.getLastJourneyData(context, id);
            if (lastJourney == null) {
                Log.d(TAG, "journey is null");
                // With no stored record the sentinel status -1 at epoch -1 is used, which
                // isOutOfJourney treats as out of journey.
                lastJourney = new JourneyData(-1, -1);
            } else if (lastJourney.isIntervalStart()) {
                long maximumIntervalDuration = getJourneyProfile(context).getMaximumIntervalDuration();
                if (maximumIntervalDuration != -1) {
                    // Minutes become milliseconds. Example: lunch started at 12:00 with the
                    // default 240 minutes gives a cutoff of 16:00; at 16:05 the status becomes 0
                    // (OUT_OF_JOURNEY) stamped 16:00. The replacement lives only in this field;
                    // nothing here writes it to storage.
                    long homeOfficeEndEpoch = lastJourney.getEpoch() + maximumIntervalDuration * 60000;
                    if (DateTimeUtils.now(context) > homeOfficeEndEpoch) {
                        lastJourney = new JourneyData(0, homeOfficeEndEpoch);
                        // The journey start basis changed, since status 0 has no start date, so
                        // the profile is cleared and recomputed from the current time on next use.
                        journeyProfile = null;
                    }
                }
            }
        }
        return lastJourney;
    }

    public UserEntity getUser() {
        return user;
    }

    public SpecialJourney getBlockedJourney() {
        return blockedJourney;
    }

    public SpecialJourney getExtraJourney() {
        return extraJourney;
    }

    /**
     * True when any of three sources holds: the profile configures an extra-journey length, the
     * member is in an extra journey or its break right now, or storage holds a future extra
     * journey.
     */
    public boolean hasExtraJourney(Context context) {
        return getJourneyProfile(context).getExtraJourneyTime() != -1
                || getLastJourney(context).isInExtraJourney()
                || TMExtraJourney.hasFutureExtraJourney(context, id);
    }

    /**
     * Decides whether moving from the last recorded status to desiredStatus is permitted.
     * Profile-based limits are checked first, then the transition table below.
     */
    public boolean isJourneyAllowed(Context context, int desiredStatus) {
        JourneyProfile journeyProfile = getJourneyProfile(context);

        // When the profile restricts standby to scheduled windows, starting standby outside a
        // stored scheduling is rejected.
        if (desiredStatus == IN_STANDBY) {
            if (journeyProfile.hasStandbyOnlyWhenInSchedulingParam()
                    && !TMStandbyScheduling.isInStandbySchedulingRightNow(context, getId())) {
                return false;
            }
        }

        // Profile limits are in hours and the elapsed time is in milliseconds, so the limit is
        // scaled by 3,600,000; the default of 2 hours allows up to 7,200,000 ms since the last
        // record before an extra journey is refused.
        if (desiredStatus == EXTRA_IN_JOURNEY
                && TMJourney.getTimeSinceLastJourney(context, getId()) >
                journeyProfile.getMaxTimeIntervalToStartThirdShift() * 3600000L)
            return false;

        // Same scaling for the second limit, measured from the last conventional journey; the
        // default of 12 hours means 43,200,000 ms.
        if (desiredStatus == EXTRA_IN_JOURNEY
                && TMJourney.getTimeSinceLastConventionalJourney(context, getId()) >
                journeyProfile.getLimitTimeToExtendJourney() * 3600000L)
            return false;

        JourneyData lastJourney = getLastJourney(context);

        int lastStatus = lastJourney.getStatus();
        // Start statuses. From standby, only the standard and extra journey starts may follow, so
        // standby cannot be entered twice in a row. Otherwise the member must be out of journey,
        // except that an extra journey may start directly from an active standard journey. From
        // LUNCHING, for instance, no start is accepted.
        if (desiredStatus == IN_JOURNEY
                || desiredStatus == EXTRA_IN_JOURNEY
                || desiredStatus == IN_STANDBY) {
            if (lastJourney.isInStandBy()) {
                if (desiredStatus == IN_STANDBY)
                    return false;
            } else if (!lastJourney.isOutOfJourney()
                    && !(desiredStatus == EXTRA_IN_JOURNEY && lastJourney.isActiveStandardJourney())) {
                return false;
            }

            // Even a valid transition needs the profile to contain a hasJourney object.
            return journeyProfile.hasJourney();
        } else if (desiredStatus == OUT_OF_JOURNEY) {
            // Each remaining status needs one specific predecessor: ending the standard journey
            // needs IN_JOURNEY or BACK_FROM_LUNCH (not LUNCHING), the extra end needs an active
            // extra journey, and each interval end needs its matching interval start.
            return lastJourney.isActiveStandardJourney();
        } else if (desiredStatus == EXTRA_OUT_OF_JOURNEY) {
            return lastJourney.isActiveExtraJourney();
        } else if (desiredStatus == LUNCHING) {
            return lastStatus == IN_JOURNEY && journeyProfile.hasLunch();
        } else if (desiredStatus == EXTRA_START_BREAK) {
            return lastStatus == EXTRA_IN_JOURNEY;
        } else if (desiredStatus == BACK_FROM_LUNCH) {
            return lastStatus == LUNCHING;
        } else if (desiredStatus == EXTRA_BACK_FROM_BREAK) {
            return lastStatus == EXTRA_START_BREAK;
        } else if (desiredStatus == OUT_OF_STANDBY) {
            return lastStatus == IN_STANDBY;
        }
        // Any code outside the ten constants is refused.
        return false;
    }

    /**
     * Decides whether an extra journey may start now, independent of isJourneyAllowed.
     */
    public boolean isExtraJourneyAllowed(Context context) {
        JourneyData lastJourney = getLastJourney(context);
        // Statuses listed by the extra-journey screen are accepted immediately, before any time
        // check.
        if (TeamMemberExtraFragment.ALLOWED_IN_JOURNEY_STATUSES.contains(lastJourney.status))
            return true;
        // Apart from those, only out-of-journey (including the -1 sentinel) and standby may
        // precede an extra journey.
        if (!lastJourney.isOutOfJourney() && !lastJourney.isInStandBy())
            return false;

        long timeSinceLast = TMJourney.getTimeSinceLastJourney(context, getId());
        // A -1 elapsed time means no previous record and refuses the extra journey. The profile
        // value is in hours; with 8 it allows elapsed times under 28,800,000 ms, and with the
        // default of 0 no non-negative elapsed time passes.
        return timeSinceLast != -1 && timeSinceLast < getJourneyProfile(context).getTimeBetweenJourney();
    }

    /**
     * Reports whether a reload from storage changes the status or the profile, for example after
     * another component wrote a new record.
     */
    public boolean updateStatus(Context context) {
        JourneyData lastJourney = getLastJourney(context);
        JourneyProfile oldProfile = getJourneyProfile(context);

        // updates journeyProfile
        this.lastJourney = null;
        // The old profile was read before the reset so that both snapshots were taken under the
        // same lookup rules; profiles are compared through their JSON text.
        JourneyData newLastJourney = getLastJourney(context);
        JourneyProfile newProfile = getJourneyProfile(context);
        return newLastJourney.getStatus() != lastJourney.getStatus() || !newProfile.toString().equals(oldProfile.toString());
    }

    /**
     * Cancels every alarm registered for this member and then removes the member's ongoing
     * notification.
     */
    public void clearAlarms(Context context) {
        AlarmUtils.clearJourneyAlarms(context, id);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification for this member is posted under its id offset by
        // JOURNEY_NOTIFICATION_PREFIX.
        notificationManager.cancel(id + PIConstants.JOURNEY_NOTIFICATION_PREFIX);
    }

    /**
     * Reconciles reminders and automatic-end alarms with the current status, and is called after
     * every status change made through changeStatus.
     */
    public void updateEndOfJourneyReminder(Context context) {
        JourneyData lastJourney = getLastJourney(context);
        JourneyProfile journeyProfile = getJourneyProfile(context);

        // Codes not listed here, such as the -1 sentinel, leave existing alarms untouched.
        switch (lastJourney.status) {
            case OUT_OF_JOURNEY:
            case EXTRA_OUT_OF_JOURNEY:
                clearAlarms(context);
                break;
            // A started standard journey gets an end reminder and an automatic end; when a second
            // period exists it also gets the automatic lunch start, plus a lunch reminder when the
            // profile configures one.
            case IN_JOURNEY:
                setStandardJourneyEndAlarm(context);
                setAutomaticJourneyAlarm(context, OUT_OF_JOURNEY);
                if (journeyProfile.hasLunch()) {
                    if (journeyProfile.getIntervalAlarmTime() != -1) {
                        setLunchStartAlarm(context);
                    }

                    setAutomaticJourneyAlarm(context, LUNCHING);
                }
                break;
            // During lunch the end-of-journey reminder and automatic alarm are cancelled, because
            // the remaining working time no longer counts down; they are set again on
            // BACK_FROM_LUNCH.
            case LUNCHING:
                JourneyReminder.cancelAlarm(context, id, JourneyEndReminder.class);
                JourneyAlarm.cancelAlarm(context, id, AutomaticJourneyAlarm.class);

                if (journeyProfile.getIntervalAlarmTime() != -1) {
                    setLunchEndAlarm(context);
                }

                break;
            // The lunch-start reminder is now obsolete, and the end alarms are recomputed with the
            // elapsed working time.
            case BACK_FROM_LUNCH:
                JourneyReminder.cancelAlarm(context, id, LunchStartReminder.class);
                setStandardJourneyEndAlarm(context);
                setAutomaticJourneyAlarm(context, OUT_OF_JOURNEY);
                break;
            // Both extra states that count working time schedule the extra end reminder and its
            // automatic end.
            case EXTRA_IN_JOURNEY:
            case EXTRA_BACK_FROM_BREAK:
                setExtraJourneyEndAlarm(context);
                setAutomaticJourneyAlarm(context, EXTRA_OUT_OF_JOURNEY);
                break;
            // The break mirrors lunch: extra-end alarms are cancelled until the break ends.
            case EXTRA_START_BREAK:
                JourneyReminder.cancelAlarm(context, id, ExtraJourneyEndReminder.class);
                JourneyAlarm.cancelAlarm(context, id, AutomaticJourneyAlarm.class);
                break;
            // Standby has no reminder, only the automatic end taken from the profile or the
            // standby scheduling.
            case IN_STANDBY:
                setAutomaticJourneyAlarm(context, OUT_OF_STANDBY);
                break;
            case OUT_OF_STANDBY:
                JourneyAlarm.cancelAlarm(context, id, AutomaticJourneyAlarm.class);
                break;
        }
    }

    /**
     * Remaining extra time is the extra journey length minus elapsed time; -1 comes back when no
     * extra journey record is found.
     */
    private void setExtraJourneyEndAlarm(Context context) {
        long timeUntilStatus = getTimeUntilStatus(context, EXTRA_OUT_OF_JOURNEY);
        setJourneyAlarm(context, timeUntilStatus, ExtraJourneyEndReminder.class);
    }

    private void setLunchStartAlarm(Context context) {
        setLunchAlarm(context, LUNCHING, LunchStartReminder.class);
    }

    private void setLunchEndAlarm(Context context) {
        setLunchAlarm(context, BACK_FROM_LUNCH, LunchEndReminder.class);
    }

    /**
     * Schedules a reminder the profile's interval-alarm offset before desiredStatus is due.
     */
    private void setLunchAlarm(Context context, int desiredStatus, Class<? extends JourneyReminder> reminderClass) {
        long startLunchTime = getTimeUntilStatus(context, desiredStatus);
        // Nothing is scheduled when the time is already up or unknown. Example: a 4-hour first
        // period with 3 hours worked leaves 3,600,000 ms; a 15-minute offset (900,000) sets the
        // reminder 2,700,000 ms ahead.
        if (startLunchTime > 0) {
            JourneyReminder.setSingleAlarm(context, id,
                    startLunchTime - getJourneyProfile(context).getIntervalAlarmTime(), reminderClass);
        }
    }

    private void setStandardJourneyEndAlarm(Context context) {
        long workingTimeLeft = getWorkingTimeLeft(context);
        setJourneyAlarm(context, workingTimeLeft, JourneyEndReminder.class);
    }

    /**
     * No alarm is set when getAutomaticJourney finds no rule, which includes every case where the
     * last record is of TYPE_AFD.
     */
    private void setAutomaticJourneyAlarm(Context context, int status) {
        AutomaticJourney automaticJourney = getAutomaticJourney(context, status);
        if (automaticJourney == null)
            return;
        AutomaticJourneyAlarm.setAlarm(context, id, status, automaticJourney.getTimeUntilAlarm());
    }

    /**
     * Chooses between a one-shot and a repeating reminder from the profile.
     */
    private void setJourneyAlarm(Context context, long alarmTime, Class<? extends JourneyReminder> reminderClass) {
        JourneyProfile journeyProfile = getJourneyProfile(context);
        long endJourneyReminderTime = journeyProfile.getJourneyEndReminderTime();
        long repeatingTime = journeyProfile.getRepeatingTime();

        // The one-shot fires endJourneyReminderTime before the end. Example: 1,800,000 ms left and
        // a 10-minute notice (600,000) gives 1,200,000 ms. When no notice is set or no time is
        // left, the repeating reminder starts at alarmTime and repeats every repeatingTime.
        if ((endJourneyReminderTime != -1) && (alarmTime > 0))
            JourneyReminder.setSingleAlarm(context, id, alarmTime - endJourneyReminderTime, reminderClass);
        else if (repeatingTime != -1)
            JourneyReminder.setRepeatingAlarm(context, id, alarmTime, repeatingTime, reminderClass);
    }

    /**
     * Parses an "HH:mm" string into the minute count DateTimeUtils returns; a parse failure is
     * reported and yields -1.
     */
    private static int convertTimeToMinutes(String time) {
        try {
            return DateTimeUtils.convertTimeToMinutes(time, "HH:mm");
        } catch (ParseException e) {
            ACRA.getErrorReporter().handleException(e);
        }
        return -1;
    }

    public long getWorkingTimeLeft(Context context) {
        return getTimeUntilStatus(context, OUT_OF_JOURNEY);
    }

    /**
     * Milliseconds left before the given status is due, computed as the configured duration minus
     * the time already spent; the result is negative once overdue.
     */
    public long getTimeUntilStatus(Context context, int status) {
        JourneyProfile journeyProfile = getJourneyProfile(context);

        long timeInJourney;
        long totalTime = -1;
        // Ending statuses use the journey's elapsed time. Example: periods 08:00 to 12:00 and
        // 13:00 to 17:00 give 28,800,000 ms of working time; after 6 hours (21,600,000) the result
        // is 7,200,000.
        if (status == OUT_OF_JOURNEY || status == EXTRA_OUT_OF_JOURNEY) {
            timeInJourney = TMJourney.getElapsedTime(context, id);
            if (status == OUT_OF_JOURNEY) {
                totalTime = journeyProfile.getWorkingTime(context);
            } else {
                SpecialJourney extraJourney = getCurrentExtraJourney(context);
                if (extraJourney == null) {
                    // Without an extra journey record the length is unknown; the failure is
                    // reported and -1 is returned.
                    ACRA.getErrorReporter().handleException(new NullPointerException("Extra journey not found!"));
                    return -1;
                } else {
                    // The extra length is the stored record's span in milliseconds.
                    totalTime = extraJourney.getEndDate() - extraJourney.getStartDate();
                }
            }
        } else if (status == LUNCHING || status == BACK_FROM_LUNCH) {
            // Lunch statuses count from the last record instead: lunch start is measured against
            // the first period's length and lunch end against the gap between periods.
            timeInJourney = TMJourney.getTimeSinceLastJourney(context, id);
            if (status == LUNCHING) {
                totalTime = journeyProfile.getPeriodTime(context, JourneyProfile.FIRST_PERIOD);
            } else {
                totalTime = journeyProfile.getLunchTime();
            }
        } else {
            // Other statuses have no duration, so totalTime stays -1 and the method returns -1.
            timeInJourney = 0;
        }

        return totalTime - timeInJourney;
    }

    /**
     * Finds or creates the extra journey record that covers the last EXTRA_IN_JOURNEY start.
     */
    public SpecialJourney getCurrentExtraJourney(Context context) {
        Date lastExtraJourneyStart = TMJourney.getLastSpecificJourneyStatusTime(context, id, EXTRA_IN_JOURNEY);
        if (lastExtraJourneyStart == null) {
            return null;
        }

        // A stored record for that start is preferred over the profile.
        SpecialJourney extraJourney = TMExtraJourney.getCurrentExtraJourney(context, id, lastExtraJourneyStart.getTime());
        if (extraJourney != null) {
            return extraJourney;
        }

        // The profile is chosen by the weekday of the extra start, not of today, and its length is
        // in milliseconds.
        long extraJourneyTime = getJourneyProfile(context, lastExtraJourneyStart.getTime()).getExtraJourneyTime();
        if (extraJourneyTime == -1) {
            return null;
        }

        // The record spans from the extra start to start plus length, for example 18:00 plus
        // 7,200,000 ms gives 20:00, and both ends are stored in the database UTC format.
        TMExtraJourney.insert(context, getId(),
                DateTimeUtils.formatUTCDatabase(lastExtraJourneyStart.getTime()),
                DateTimeUtils.formatUTCDatabase(lastExtraJourneyStart.getTime() + extraJourneyTime));

        // The result is whatever the repeated lookup finds after the insert.
        return TMExtraJourney.getCurrentExtraJourney(context, id, lastExtraJourneyStart.getTime());
    }

    /**
     * sendLocationOnlyInJourney returns the negation of the profile flag and true when the flag is
     * absent. So with the flag false or absent this returns true in every status, and with the
     * flag true it returns true only while the member is in a standard or extra journey or its
     * interval.
     */
    public boolean shouldSendLocation(Context context) {
        JourneyProfile journeyProfile = getJourneyProfile(context);
        return journeyProfile.sendLocationOnlyInJourney() || getLastJourney(context).isInJourney();
    }

    /**
     * Date on which the current journey started, or null when none is running; this drives the
     * weekday used for the profile.
     */
    private Date getLastJourneyStartDate(Context context) {
        JourneyData lastJourney = getLastJourney(context);
        // Start statuses, standby included, carry the start time themselves.
        if (lastJourney.isJourneyStart()) {
            return new Date(lastJourney.epoch);
        }

        int journeyStartStatus;
        // For an interval status, the start is the last record of the status that opened that kind
        // of journey; out-of-journey statuses and the sentinel give null.
        if (lastJourney.isLunchStatus())
            journeyStartStatus = IN_JOURNEY;
        else if (lastJourney.isBreakStatus())
            journeyStartStatus = EXTRA_IN_JOURNEY;
        else
            return null;

        return TMJourney.getLastSpecificJourneyStatusTime(context, id, journeyStartStatus);
    }

    /**
     * Records a new status when the transition is allowed, and returns false without side effects
     * otherwise.
     */
    public boolean changeStatus(Context context, int status, long epoch, String observation,
                                boolean justified, String description) {
        if (!isJourneyAllowed(context, status))
            return false;

        // Geolocation rules are read before lastJourney changes, so they come from the profile of
        // the journey as it stood.
        GeolocationData geolocationData = getJourneyProfile(context).getGeolocationData();

        // When an automatic end would happen before the requested time, the request is pulled back
        // to that moment and marked justified, and the user's observation and description are
        // dropped. Example: an automatic end due in 30 minutes and a request 45 minutes ahead
        // store the 30-minute time.
        AutomaticJourney automaticJourney = getAutomaticJourney(context, status);
        if (automaticJourney != null) {
            long automaticEpoch = DateTimeUtils.now(context) + automaticJourney.getTimeUntilAlarm();
            if (epoch > automaticEpoch) {
                observation = null;
                justified = true;
                description = null;
                epoch = automaticEpoch;
            }
        }

        // Lambdas may only capture effectively final locals, and the parameters above may have
        // been reassigned.
        final long finalEpoch = epoch;
        final String finalObservation = observation;
        final boolean finalJustified = justified;
        final String finalDescription = description;
        // The cache is overwritten directly, so later calls see the new status at once, while the
        // cached profile is kept because lastJourney is not cleared first.
        final JourneyData reportedJourney = new JourneyData(status, finalEpoch);
        lastJourney = reportedJourney;

        // Runs when NavigationUtils delivers coordinates, and queues the server report with the
        // request time it supplies.
        NavigationUtils.getCoordinates(context, (location, requestTime) -> {
            long maxDistance = -1;
            boolean allowOS = false;
            // Distance limits apply only when geolocation is configured, and apply to lunch
            // statuses only when checkLunch is set and to extra statuses only when
            // checkExtraJourney is set; otherwise the report carries -1 and false.
            if (geolocationData != null &&
                    (!reportedJourney.isLunchStatus() || geolocationData.checkLunch()) &&
                    (!reportedJourney.isExtraJourneyStatus() || geolocationData.checkExtraJourney())) {
                maxDistance = geolocationData.getMaxDistance();
                allowOS = geolocationData.allowOS();
            }

            ReportJourney request = new ReportJourney(context, finalEpoch, id, status,
                    location.getLatitude(), location.getLongitude(),
                    location.getAccuracy(), finalObservation, maxDistance, allowOS,
                    finalJustified, finalDescription);
            // Requests are queued by type and member id in RequestManager rather than sent here.
            RequestManager.getInstance(context).enqueue(RequestManager.JOURNEY_TYPE, id, requestTime, request);
        });

        // The local insert, list refresh event and reminder update are issued by this method
        // itself, not by the coordinates callback.
        TMJourney.insert(context, id, lastJourney);
        MyApplication.bus.post(new RefreshTeamMembersListEvent());
        updateEndOfJourneyReminder(context);
        return true;
    }

    /**
     * Maps a status to the profile period bound it corresponds to, so callers can read the
     * scheduled time and allowed window.
     */
    public PeriodPart getPeriodPart(Context context, int status) {
        String periodName, periodBound;
        switch (status) {
            case IN_JOURNEY:
                periodName = JourneyProfile.FIRST_PERIOD;
                periodBound = JourneyProfile.START;
                break;
            case LUNCHING:
                periodName = JourneyProfile.FIRST_PERIOD;
                periodBound = JourneyProfile.FINISH;
                break;
            case BACK_FROM_LUNCH:
                periodName = JourneyProfile.SECOND_PERIOD;
                periodBound = JourneyProfile.START;
                break;
            case OUT_OF_JOURNEY:
                // Ending straight from IN_JOURNEY means no lunch was taken, so the first period's
                // finish applies; otherwise the second period's finish does.
                periodName = getLastJourney(context).getStatus() == IN_JOURNEY ?
                        JourneyProfile.FIRST_PERIOD : JourneyProfile.SECOND_PERIOD;
                periodBound = JourneyProfile.FINISH;
                break;
            default:
                return null;
        }

        return getJourneyProfile(context).getPeriodPart(periodName, periodBound);
    }

    /**
     * Returns the first period in list order that contains the minute of day of the given time, or
     * null for an empty list or no match.
     */
    public AllowedStandbyPeriod getAllowedStandbyPeriodOfGivenTime(
            List<AllowedStandbyPeriod> allowedStandbyPeriods, long time) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Minute of day in the device's default time zone, for example 23:30 gives 1410.
        int currentTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

        for (AllowedStandbyPeriod row : allowedStandbyPeriods) {
            int start = DateTimeUtils.parseTimeToMinutes(row.getStart());
            int end = DateTimeUtils.parseTimeToMinutes(row.getEnd());
            // Start is inclusive and end exclusive. When start exceeds end the window wraps
            // midnight: for 22:00 to 06:00 (1320, 360), 23:30 and 05:00 match but 12:00 does not.
            // A window with equal start and end matches nothing.
            if (start <= end && currentTime >= start && currentTime < end ||
                    start > end && (currentTime >= start || currentTime < end)) {
                return row;
            }
        }
        return null;
    }

    public AllowedStandbyPeriod getCurrentAllowedStandbyPeriod(Context context,
                                                               List<AllowedStandbyPeriod> allowedStandbyPeriods) {
        long now = DateTimeUtils.now(context);
        return getAllowedStandbyPeriodOfGivenTime(allowedStandbyPeriods, now);
    }

    /**
     * True when the current time falls in any of the given periods.
     */
    public boolean allowedStandbyPeriodsIncludesNow(Context context,
                                                    List<AllowedStandbyPeriod> allowedStandbyPeriods) {
        return getCurrentAllowedStandbyPeriod(context, allowedStandbyPeriods) != null;
    }

    /**
     * Builds the automatic-end rule for a status, or null when none applies.
     */
    public AutomaticJourney getAutomaticJourney(Context context, int status) {
        // Records of TYPE_AFD never get automatic transitions.
        if (getLastJourney(context).getTypeId() == JourneyData.TYPE_AFD)
            return null;

        // These three statuses add the profile's grace minutes to the time left before the status
        // is due.
        if (status == LUNCHING)
            return getMinutesAfterAutomaticJourney(context, status, "automaticInterval");
        else if (status == OUT_OF_JOURNEY)
            return getMinutesAfterAutomaticJourney(context, status, "automaticEndOfJourney");
        else if (status == EXTRA_OUT_OF_JOURNEY)
            return getMinutesAfterAutomaticJourney(context, status, "automaticEndOfExtraJourney");
        else if (status == OUT_OF_STANDBY) {
            // Standby has two possible sources: a fixed time of day from the profile and the end
            // of the stored standby scheduling.
            JourneyProfile journeyProfile = getJourneyProfile(context);
            AutomaticJourney fromAutomaticJourneyParam = journeyProfile
                    .getAutomaticJourneyFromAutomaticEndOfStandbyParam(context, getId());

            AutomaticJourney fromStandbyScheduling = getAutomaticJourneyFromStandbyScheduling(context);
            Log.d("JOURNEY_DEBUG","fromStandbyScheduling is null: " + (fromStandbyScheduling == null));
            // Without a scheduling end, the profile rule is used even when it is itself null.
            if (fromStandbyScheduling == null) {
                return fromAutomaticJourneyParam;
            }
            // The earlier of the two wins, and a tie goes to the profile rule. Example: profile
            // end in 2 hours and scheduling end in 1 hour selects the scheduling.
            if (fromAutomaticJourneyParam != null
                    && fromStandbyScheduling.timeUntilAlarm >= fromAutomaticJourneyParam.timeUntilAlarm) {
                Log.d("JOURNEY_DEBUG","using fromAutomaticJourneyParam");
                return fromAutomaticJourneyParam;
            }
            Log.d("JOURNEY_DEBUG","using fromStandbyScheduling");
            return fromStandbyScheduling;
        }

        return null;
    }

    /**
     * Creates an {@link AutomaticJourney} that ends at the end of the standby scheduling
     * in effect when the last standby started.
     *
     * @param context context
     * @return the object, or null if there is no matching standby scheduling
     */
    private AutomaticJourney getAutomaticJourneyFromStandbyScheduling(Context context) {
        Date lastSobreavisoStart = TMJourney.getLastSpecificJourneyStatusTime(context, id, IN_STANDBY);
        if (lastSobreavisoStart == null) {
            return null;
        }

        long startTime = lastSobreavisoStart.getTime();

        StandbySchedulingEntity row = TMStandbyScheduling.getStandbySchedulingInGivenTime(context, getId(), startTime);
        if (row == null) {
            return null;
        }
        long endTime;
        try {
            // An unparseable end is reported and yields null, so the caller falls back to the
            // profile rule.
            endTime = DateTimeUtils.convertToUTCTime(row.getEndDatetime());
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e);
            return null;
        }

        AutomaticJourney automaticJourney = new AutomaticJourney();
        // Remaining time is the scheduling end minus the current time after getTimeWithOffset; it
        // is negative once the scheduling has ended.
        automaticJourney.timeUntilAlarm = endTime - DateTimeUtils.getTimeWithOffset(DateTimeUtils.now(context));
        automaticJourney.message = "Fim do período de sobreaviso";
        return automaticJourney;
    }

    public List<StandbySchedulingEntity> getStandbyScheduling() {
        return standbyScheduling;
    }

    public int getMonthlyStandbyLimit() {
        return monthlyStandbyLimit;
    }

    public void setMonthlyStandbyLimit(int monthlyStandbyLimit) {
        this.monthlyStandbyLimit = monthlyStandbyLimit;
    }

    /**
     * Returns the error text when standby is over the monthly limit, or null when it is allowed.
     */
    public String getStandbyLimitErrorMessage(Context context) {
        int standbyLimit = getMonthlyStandbyLimit();
        int monthlyDays = TMJourney.getStandbyDaysInCurrentMonthExcludingToday(context, getId());
        // A limit of 0 always blocks. Otherwise days already used this month, today excluded, are
        // compared: with a limit of 5, using 5 blocks and using 4 allows.
        if (standbyLimit == 0 || monthlyDays >= standbyLimit) {
            return "Limite mensal de sobreaviso excedido. Caso necessário, solicite o aumento do limite.";
        }
        return null;
    }

    /**
     * Obtains the time in minutes from the given parameter.<br><br>
     * JsonSample:
     * <br> "automaticEndOfJourney":
     * <br> {
     * <br> "time": 30
     * <br> "message": "De acordo com a sua escala ..."
     * <br> }
     *
     * @param context context
     * @param status  status
     * @param param   name of the parameter
     * @return message and remaining time
     */
    private AutomaticJourney getMinutesAfterAutomaticJourney(Context context, int status, String param) {
        // The remaining time may be negative when the status is overdue, so the automatic moment
        // can land before the grace period fully elapses from now.
        long timeUntilStatus = getTimeUntilStatus(context, status);
        JourneyProfile journeyProfile = getJourneyProfile(context);
        return journeyProfile.getMinutesAfterAutomaticJourney(param, timeUntilStatus);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TeamMembersEntity))
            return false;
        TeamMembersEntity otherTeamMember = (TeamMembersEntity) other;
        return id == otherTeamMember.getId();
    }

    /**
     * Consistent with equals, since both use id alone.
     */
    @Override
    public int hashCode() {
        return id;
    }

    public boolean isIntermittent() {
        return intermittent;
    }

    /**
     * Verifies if an accepted journey call exists for the current day
     *
     * @param context context
     * @return boolean
     */
    public boolean hasAcceptedJourneyCallToday(Context context) {
        // True when any ACCEPTED call lists a date whose formatted form equals today's under
        // DateTimeUtils.formatDate; an empty call list gives false. Today is recomputed for each
        // date compared.
        return StreamSupport.stream(TMJourneyCall.getList(context, id)).anyMatch(j ->
                j.getStatus() == JourneyCallItem.Status.ACCEPTED
                        && StreamSupport.stream(j.getDateList()).anyMatch(d ->
                        d.getFormatted().equals(DateTimeUtils.formatDate(DateTimeUtils.now(context)))));
    }

    public void setIntermittent(boolean intermittent) {
        this.intermittent = intermittent;
    }

    /**
     * Read-only view of the member's profile JSON. Every getter walks a key path through nested
     * objects and falls back to a default on any missing key or wrong type, so a sparse profile
     * never throws. Most settings sit under hasJourney and then registerJourneyInAppAllowed.
     */
    public static class JourneyProfile {
        public static final String START = "start";
        public static final String FINISH = "finish";
        public static final String FIRST_PERIOD = "firstPeriod";
        public static final String SECOND_PERIOD = "secondPeriod";

        /**
         * Never null after construction; an empty object stands for "no profile".
         */
        private JSONObject profile;

        /**
         * Null input gives an empty profile; malformed JSON is reported and also gives an empty
         * one, so every getter then returns its default.
         */
        public JourneyProfile(String profile) {
            try {
                if (profile != null)
                    this.profile = new JSONObject(profile);
                else
                    this.profile = new JSONObject();
            } catch (JSONException e) {
                this.profile = new JSONObject();
                ACRA.getErrorReporter().handleException(e);
            }
        }

        @Override
        public String toString() {
            return profile.toString();
        }

        public boolean exists() {
            return profile.length() > 0;
        }

        private Object getProfileInfo(OnJsonRetrievedCallback callback, List<String> path) {
            return getProfileInfo(callback, path, null);
        }

        /**
         * Walks the path with getJSONObject, so each step must be an object, and hands the last
         * node to the callback. Any JSONException, whether from the walk or raised inside the
         * callback, yields defaultValue; the two-argument form yields null.
         */
        private Object getProfileInfo(OnJsonRetrievedCallback callback, List<String> path, Object defaultValue) {
            try {
                JSONObject rootNode = profile;
                for (String name : path) {
                    rootNode = rootNode.getJSONObject(name);
                }
                return callback.onJsonRetrieved(rootNode);
            } catch (JSONException e) {
                return defaultValue;
            }
        }

        /**
         * Reads a profile time of day at which standby ends and converts it into time remaining,
         * measured from the last standby start.
         */
        public AutomaticJourney getAutomaticJourneyFromAutomaticEndOfStandbyParam(Context context, int teamMemberId) {
            return (AutomaticJourney) getProfileInfo(new OnJsonRetrievedCallback() {
                @Override
                public AutomaticJourney onJsonRetrieved(final JSONObject node) throws JSONException {
                    // With no standby start recorded the callback returns null, so no rule comes
                    // from the profile.
                    Date lastSobreavisoStart = TMJourney.getLastSpecificJourneyStatusTime(context, teamMemberId, IN_STANDBY);
                    if (lastSobreavisoStart == null) {
                        return null;
                    }

                    long startTime = lastSobreavisoStart.getTime();

                    // 'autoEndTime' and 'currentTime' assume the same date as the last IN_STANDBY status
                    long autoEndTime = DateTimeUtils.convertToStartOfDay(
                            DateTimeUtils.getTimeWithOffset(lastSobreavisoStart.getTime()))
                            + convertTimeToMinutes(node.getString("time")) * 60000L;

                    long currentTime = DateTimeUtils.getTimeWithOffset(lastSobreavisoStart.getTime());

                    // If the alarm time is earlier than the start time, this means that the alarm should be scheduled to tomorrow.
                    // (Ex. Start: 10:00, Alarm: 05:00)
                    if (currentTime > autoEndTime) {
                        autoEndTime += 24 * 3600 * 1000L; // one day ahead
                    }

                    AutomaticJourney automaticJourney = new AutomaticJourney();
                    // Time left is measured against the current time after the same
                    // getTimeWithOffset shift and turns negative once the end has passed. Example:
                    // standby from 22:00 with time "06:00" ends at 06:00 the next day.
                    automaticJourney.timeUntilAlarm = autoEndTime - DateTimeUtils.getTimeWithOffset(DateTimeUtils.now(context));
                    automaticJourney.message = node.getString("message");
                    return automaticJourney;
                }
            }, Arrays.asList("hasJourney",
                    "registerJourneyInAppAllowed",
                    "hasStandbyJourney",
                    "automaticEndOfStandby"));
        }

        private AutomaticJourney getMinutesAfterAutomaticJourney(String param, long baseTime) {
            return (AutomaticJourney) getProfileInfo(new OnJsonRetrievedCallback() {
                @Override
                public AutomaticJourney onJsonRetrieved(JSONObject node) throws JSONException {
                    // The JSON "time" is in minutes after the base time: 600,000 ms left plus 30
                    // minutes gives 2,400,000 ms.
                    long timeLeft = baseTime + node.getInt("time") * 60000L;
                    AutomaticJourney automaticJourney = new AutomaticJourney();
                    automaticJourney.timeUntilAlarm = timeLeft;
                    automaticJourney.message = node.getString("message");
                    return automaticJourney;
                }
            }, Arrays.asList("hasJourney",
                    "registerJourneyInAppAllowed",
                    param));
        }

        public boolean hasStandbyJourney() {
            return (boolean) getProfileInfo(new OnJsonRetrievedCallback() {
                @Override
                public Boolean onJsonRetrieved(final JSONObject node) throws JSONException {
                    // Existence check only: a missing or non-object hasStandbyJourney throws,
                    // which yields the default false.
                    node.getJSONObject("hasStandbyJourney");
                    return true;
                }
            }, Arrays.asList("hasJourney",
                    "registerJourneyInAppAllowed"), false);
        }

        @SuppressWarnings({"unchecked", "RedundantCast"})
        private Object getProfileInfoObject(List<String> path, Class<Object> class1) {
            return getProfileInfo(new OnJsonRetrievedCallback() {
                @Override
                public Object onJsonRetrieved(JSONObject node) throws JSONException {
                    return GsonUtils.json2Object(node.toString(), class1);
                }
            }, path);
        }

        /**
         * A missing "time" at the bound makes the whole lookup return null; the restriction is
         * optional, and each of its sides defaults to -1.
         */
        private PeriodPart getPeriodPart(String period, String part) {
            return (PeriodPart) getProfileInfo(new OnJsonRetrievedCallback() {
                @Override
                public PeriodPart onJsonRetrieved(JSONObject node) throws JSONException {
                    PeriodPart periodPart = new PeriodPart();
                    periodPart.time = node.getString("time");
                    JSONObject restriction = node.optJSONObject("restriction");
                    if (restriction != null) {
                        periodPart.restriction = new Restriction();
                        periodPart.restriction.before = restriction.optInt("before", -1);
                        periodPart.restriction.after = restriction.optInt("after", -1);
                    }

                    return periodPart;
                }
            }, Arrays.asList("hasJourney", period, part));
        }

        /**
         * Reads the justify flag under everyExtra; false when it or its path is missing.
         */
        public boolean canJustifyExtraJourney() {
            return (boolean) getProfileInfo(new OnJsonRetrievedCallback() {
                @Override
                public Boolean onJsonRetrieved(JSONObject node) throws JSONException {
                    return node.getBoolean("justify");
                }
            }, Arrays.asList("hasJourney", "registerJourneyInAppAllowed", "everyExtra"), false);
        }

        /**
         * A missing period falls back to the same default at both ends, so its start and finish
         * cancel and it adds 0.
         */
        public long getWorkingTime(Context context) {
            return getPeriodTime(context, FIRST_PERIOD) + getPeriodTime(context, SECOND_PERIOD);
        }

        /**
         * Example: start 22:00 (1320) and finish 06:00 (360) flagged nextDay gives (360 - 1320) *
         * 60,000 = -57,600,000, plus one day (86,400,000), which is 28,800,000 ms or 8 hours.
         */
        public long getPeriodTime(Context context, String period) {
            int startTime = getTimeInMinutes(period, START, 0);
            int endTime = getTimeInMinutes(period, FINISH, 0);
            long timeDiffMillis = (endTime - startTime) * 60000L;
            // A day is added only when exactly one bound is flagged next-day; when both or neither
            // are flagged, the plain difference stands.
            if (journeyIsOnNextDay(period, START) != journeyIsOnNextDay(period, FINISH)) {
                timeDiffMillis += 24 * 3600 * 1000L;
            }
            return timeDiffMillis;
        }

        /**
         * The default is given in minutes and formatted as "HH:mm" so that it goes through the
         * same parser as a real value.
         */
        private int getTimeInMinutes(String period, String part, int defaultEpoch) {
            String timeString = getTime(period, part,
                    DateTimeUtils.formatUTC(defaultEpoch * 60000, "HH:mm"));
            return convertTimeToMinutes(timeString);
        }

        public int getJourneyStartInMinutes() {
            return getTimeInMinutes(FIRST_PERIOD, START, 0);
        }

        /**
         * Falls back to "23:59" only when neither period defines a finish.
         */
        public int getJourneyEndInMinutes() {
            return convertTimeToMinutes(getJourneyEndTime("23:59"));
        }

        /**
         * The empty-string default marks a missing second finish; the first period's finish and
         * then defaultTime are tried after it.
         */
        private String getJourneyEndTime(String defaultTime) {
            String endTime = getTime(SECOND_PERIOD, FINISH, "");
            if (endTime.isEmpty()) {
                endTime = getTime(FIRST_PERIOD, FINISH, defaultTime);
            }
            return endTime;
        }

        /**
         * Notification settings directly under registerJourneyInAppAllowed.
         */
        public NotificationData getJourneyNotification() {
            return getNotification(Arrays.asList("hasJourney", "registerJourneyInAppAllowed"));
        }

        /**
         * Monitoring is on exactly when an unrealizedJourney object exists; its notification can
         * still be null when that object lacks one.
         */
        public UnrealizedJourney getUnrealizedJourney() {
            boolean monitorJourney = (boolean) getProfileInfo(new OnJsonRetrievedCallback() {
                        @Override
                        public Boolean onJsonRetrieved(JSONObject node) throws JSONException {
                            return true;
                        }
                    },
                    Arrays.asList("hasJourney", "registerJourneyInAppAllowed", "unrealizedJourney"), false);
            return new UnrealizedJourney(getNotification(Arrays.asList("hasJourney", "registerJourneyInAppAllowed", "unrealizedJourney")), monitorJourney);
        }

        private NotificationData getNotification(List<String> path) {
            // The copy is needed because callers pass Arrays.asList lists, which are fixed-size
            // and throw on add.
            List<String> path2 = new ArrayList<>(path);
            path2.add("notification");
            return (NotificationData) getProfileInfo(new OnJsonRetrievedCallback<NotificationData>() {
                @Override
                public NotificationData onJsonRetrieved(JSONObject node) throws JSONException {
                    // Voice defaults to false and a missing message to an empty string.
                    return new NotificationData(node.optBoolean("voice", false), node.optString("message"));
                }
            }, path2);
        }

        /**
         * All four keys are required; if any is missing the result is null and changeStatus
         * applies no distance check.
         */
        public GeolocationData getGeolocationData() {
            return (GeolocationData) getProfileInfo(new OnJsonRetrievedCallback() {
                @Override
                public GeolocationData onJsonRetrieved(JSONObject node) throws JSONException {
                    return new GeolocationData(node.getLong("maxDistance"),
                            node.getBoolean("allowOS"),
                            node.getBoolean("checkLunch"),
                            node.getBoolean("checkExtraJourney"));
                }
            }, Arrays.asList("hasJourney", "registerJourneyInAppAllowed", "geolocationVerify"));
        }

        /**
         * Reads a top-level key, not one under hasJourney, and returns its negation: true in the
         * JSON gives false, false gives true, and a missing key gives true.
         */
        public boolean sendLocationOnlyInJourney() {
            return (boolean) getProfileInfo(new OnJsonRetrievedCallback() {
                @Override
                public Boolean onJsonRetrieved(JSONObject node) throws JSONException {
                    return !node.getBoolean("sendLocationOnlyInJourney");
                }
            }, Collections.emptyList(), true);
        }

        /**
         * Whether the given bound falls on the day after the journey start; false when unset.
         */
        public boolean journeyIsOnNextDay(String period, String part) {
            return (boolean) getProfileInfo(new OnJsonRetrievedCallback() {
                @Override
                public Boolean onJsonRetrieved(JSONObject node) throws JSONException {
                    return node.getBoolean("nextDay");
                }
            }, Arrays.asList("hasJourney", period, part), false);
        }

        public boolean canExecuteJourneyInApp() {
            return (boolean) getProfileInfo(new OnJsonRetrievedCallback() {
                @Override
                public Boolean onJsonRetrieved(JSONObject node) throws JSONException {
                    // True only when the key exists and is not a literal boolean (for example an
                    // object of settings); true, false or a missing key all give false.
                    return !(node.get("registerJourneyInAppAllowed") instanceof Boolean);
                }
            }, Collections.singletonList("hasJourney"), false);
        }

        /**
         * Minutes become milliseconds (10 gives 600,000); -1 means no reminder before the end.
         */
        public long getJourneyEndReminderTime() {
            return (long) getProfileInfo(new OnJsonRetrievedCallback() {
                @Override
                public Long onJsonRetrieved(JSONObject node) throws JSONException {
                    return node.getLong("timeBefore") * 60000L;
                }
            }, Arrays.asList("hasJourney", "registerJourneyInAppAllowed", "notificationBeforeEndJourney"), -1L);
        }

        /**
         * Interval of the repeating reminder, in milliseconds; -1 when not configured.
         */
        public long getRepeatingTime() {
            return (long) getProfileInfo(new OnJsonRetrievedCallback() {
                @Override
                public Long onJsonRetrieved(JSONObject node) throws JSONException {
                    return node.getLong("repeatTime") * 60000L;
                }
            }, Arrays.asList("hasJourney", "registerJourneyInAppAllowed", "notificationAfterEndJourney"), -1L);
        }

        /**
         * Offset of the lunch reminders before the lunch start or end, in milliseconds; -1
         * disables them.
         */
        public long getIntervalAlarmTime() {
            return (long) getProfileInfo(new OnJsonRetrievedCallback() {
                @Override
                public Long onJsonRetrieved(JSONObject node) throws JSONException {
                    return node.getLong("time") * 60000L;
                }
            }, Arrays.asList("hasJourney", "registerJourneyInAppAllowed", "notificationBetweenPeriods"), -1L);
        }

        /**
         * Unlike the others, the scaling happens after the lookup, so the default 0 stays 0 and a
         * value of 5 gives 300,000 ms.
         */
        public long getTimeBetweenMarkings() {
            return (long) getProfileInfo(new OnJsonRetrievedCallback() {
                @Override
                public Long onJsonRetrieved(JSONObject node) throws JSONException {
                    return node.getLong("timeBetweenMarkings");
                }
            }, Arrays.asList("hasJourney", "registerJourneyInAppAllowed"), 0L) * 60000L;
        }

        public boolean needBiometry(final int status) {
            return (boolean) getProfileInfo(new OnJsonRetrievedCallback() {
                @Override
                public Boolean onJsonRetrieved(JSONObject node) throws JSONException {
                    // A throwaway JourneyData with epoch -1 only reuses its status classification.
                    JourneyData journeyData = new JourneyData(status, -1);
                    JSONObject biometry = node.getJSONObject("biometry");
                    if (journeyData.isIntervalStatus()) {
                        return biometry.getBoolean("biometryBetweenPeriods");
                    } else if (journeyData.isStandbyStatus()) {
                        return biometry.getBoolean("standbyBiometry");
                    }

                    // Statuses that are neither interval nor standby always require biometry once
                    // the biometry object exists; without it the result is false.
                    return true;
                }
            }, Arrays.asList("hasJourney", "registerJourneyInAppAllowed"), false);
        }

        /**
         * Inverts noFinishWithOs, which counts as false when absent, but the whole result is false
         * when the path itself is missing.
         */
        public boolean canFinishWithRunningOS() {
            return (boolean) getProfileInfo(new OnJsonRetrievedCallback() {
                @Override
                public Boolean onJsonRetrieved(JSONObject node) throws JSONException {
                    return !node.optBoolean("noFinishWithOs", false);
                }
            }, Arrays.asList("hasJourney", "registerJourneyInAppAllowed"), false);
        }

        public long getMaximumIntervalDuration() {
            return (long) getProfileInfo(new OnJsonRetrievedCallback<Long>() {
                @Override
                public Long onJsonRetrieved(JSONObject node) throws JSONException {
                    // Minutes; 240 applies when hasJourney exists without the key, while -1 (no
                    // limit) applies when hasJourney is missing.
                    return node.optLong("maxIntervalDuration", 240L);
                }
            }, Collections.singletonList("hasJourney"), -1L);
        }

        /**
         * Hours become milliseconds held in an int: 2 gives 7,200,000. -1 means no extra journey
         * is configured.
         */
        public int getExtraJourneyTime() {
            return (int) getProfileInfo(new OnJsonRetrievedCallback() {
                @Override
                public Integer onJsonRetrieved(JSONObject node) throws JSONException {
                    return node.getInt("time") * 3600 * 1000;
                }
            }, Arrays.asList("hasJourney", "registerJourneyInAppAllowed", "everyExtra"), -1);
        }

        /**
         * True when hasJourney is an object, whatever it contains.
         */
        public boolean hasJourney() {
            return (boolean) getProfileInfo(new OnJsonRetrievedCallback() {
                @Override
                public Boolean onJsonRetrieved(JSONObject node) throws JSONException {
                    return true;
                }
            }, Collections.singletonList("hasJourney"), false);
        }

        /**
         * A second period start means the journey is split by lunch.
         */
        public boolean hasLunch() {
            return !getTime(SECOND_PERIOD, START, "").isEmpty();
        }

        /**
         * Gap between the first finish and the second start. Example: 12:00 and 13:00 give 60
         * minutes, which is 3,600,000 ms; a day is added when only one of the two bounds is
         * flagged next-day.
         */
        public long getLunchTime() {
            int startTime = getTimeInMinutes(SECOND_PERIOD, START, 0);
            int endTime = getTimeInMinutes(FIRST_PERIOD, FINISH, 0);
            long timeDiffMillis = (startTime - endTime) * 60000L;
            if (journeyIsOnNextDay(FIRST_PERIOD, FINISH) != journeyIsOnNextDay(SECOND_PERIOD, START)) {
                timeDiffMillis += 24 * 3600 * 1000;
            }
            return timeDiffMillis;
        }

        /**
         * Raw "HH:mm" string of a period bound, or defaultTime when missing.
         */
        private String getTime(String period, String part, String defaultTime) {
            return (String) getProfileInfo(new OnJsonRetrievedCallback() {
                @Override
                public String onJsonRetrieved(JSONObject node) throws JSONException {
                    return node.getString("time");
                }
            }, Arrays.asList("hasJourney", period, part), defaultTime);
        }

        /**
         * Hours scaled after the lookup, so the default stays 0.
         */
        public long getTimeBetweenJourney() {
            return (long) getProfileInfo(new OnJsonRetrievedCallback() {
                @Override
                public Long onJsonRetrieved(JSONObject node) throws JSONException {
                    return node.getLong("minTimeBetweenJourneyInApp");
                }
            }, Arrays.asList("hasJourney", "registerJourneyInAppAllowed"), 0L) * 3600000L;
        }

        /**
         * When true, standby may only start inside a stored standby scheduling.
         */
        public boolean hasStandbyOnlyWhenInSchedulingParam() {
            return (boolean) getProfileInfo(new OnJsonRetrievedCallback<Boolean>() {
                @Override
                public Boolean onJsonRetrieved(JSONObject node) throws JSONException {
                    return node.getBoolean("onlyWhenInStandbyScheduling");
                }
            }, Arrays.asList("hasJourney", "registerJourneyInAppAllowed", "hasStandbyJourney"), false);
        }

        /**
         * Hours; isJourneyAllowed scales this to milliseconds.
         */
        public int getMaxTimeIntervalToStartThirdShift() {
            return (int) getProfileInfo(new OnJsonRetrievedCallback<Integer>() {
                @Override
                public Integer onJsonRetrieved(JSONObject node) throws JSONException {
                    return node.getInt("maxIntervalToStartThirdShift");
                }
            }, Arrays.asList("hasJourney", "registerJourneyInAppAllowed"), 2);
        }

        /**
         * Hours since the last conventional journey within which an extra journey may still extend
         * it.
         */
        public int getLimitTimeToExtendJourney() {
            return (int) getProfileInfo(new OnJsonRetrievedCallback<Integer>() {
                @Override
                public Integer onJsonRetrieved(JSONObject node) throws JSONException {
                    return node.getInt("limitTimeToExtendJourney");
                }
            }, Arrays.asList("hasJourney", "registerJourneyInAppAllowed"), 12);
        }
    }

    /**
     * Pairs the unrealized-journey notification with the flag that says whether monitoring is
     * configured.
     */
    public static class UnrealizedJourney {
        private NotificationData notification;
        private boolean shouldMonitorUnrealizedJourney;

        public UnrealizedJourney(NotificationData notification, boolean shouldMonitorUnrealizedJourney) {
            this.notification = notification;
            this.shouldMonitorUnrealizedJourney = shouldMonitorUnrealizedJourney;
        }

        public NotificationData getNotification() {
            return notification;
        }

        public boolean shouldBeMonitored() {
            return shouldMonitorUnrealizedJourney;
        }
    }

    public static class NotificationData {
        private boolean voice;
        private String message;

        /**
         * Private, so only code inside TeamMembersEntity and its nested classes can create it.
         */
        private NotificationData(boolean voice, String message) {
            this.voice = voice;
            this.message = message;
        }

        public boolean hasVoice() {
            return voice;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Distance rules attached to a status report; checkLunch and checkExtraJourney choose which
     * status kinds they apply to.
     */
    public static class GeolocationData {
        private long maxDistance;
        private boolean allowOS;
        private boolean checkLunch;
        private boolean checkExtraJourney;

        private GeolocationData(long maxDistance, boolean allowOS, boolean checkLunch, boolean checkExtraJourney) {
            this.maxDistance = maxDistance;
            this.allowOS = allowOS;
            this.checkLunch = checkLunch;
            this.checkExtraJourney = checkExtraJourney;
        }

        public long getMaxDistance() {
            return maxDistance;
        }

        public boolean allowOS() {
            return allowOS;
        }

        public boolean checkLunch() {
            return checkLunch;
        }

        public boolean checkExtraJourney() {
            return checkExtraJourney;
        }
    }

    /**
     * Receives the node at the end of a profile path; throwing JSONException makes getProfileInfo
     * return its default.
     */
    private interface OnJsonRetrievedCallback<T> {
        T onJsonRetrieved(JSONObject node) throws JSONException;
    }

    /**
     * A scheduled "HH:mm" time with an optional window of minutes around it.
     */
    public static class PeriodPart {
        private String time;
        private Restriction restriction;

        public Restriction getRestriction() {
            return restriction;
        }

        public int getTimeInMinutes() {
            return convertTimeToMinutes(time);
        }

        public int getLowerBound() {
            return getBound(false);
        }

        public int getUpperBound() {
            return getBound(true);
        }

        /**
         * Lower bound is time minus before, upper is time plus after. Example: 08:00 (480) with
         * before 15 and after 10 gives 465 and 490. Returns -1 with no restriction, with the side
         * unset, or when the time does not parse.
         */
        private int getBound(boolean isUpperBound) {
            try {
                if (restriction != null) {
                    int timeGap;
                    int signal;
                    if (isUpperBound) {
                        timeGap = restriction.after;
                        signal = 1;
                    } else {
                        timeGap = restriction.before;
                        signal = -1;
                    }
                    if (timeGap != -1) {
                        return DateTimeUtils.convertTimeToMinutes(time, "HH:mm") + timeGap * signal;
                    }
                }
            } catch (ParseException e) {
                ACRA.getErrorReporter().handleException(e);
            }
            return -1;
        }
    }

    /**
     * Minutes allowed around a period bound; -1 marks a side as unset, making getBound return -1.
     */
    public static class Restriction {
        private int before;
        private int after;
    }

    /**
     * One status record: its code, its epoch in milliseconds and its record type.
     */
    public static class JourneyData {
        public static final int TYPE_ORIGINAL = 1;
        /**
         * Last records of this type disable every automatic transition in getAutomaticJourney.
         */
        public static final int TYPE_AFD = 4;

        private long epoch;
        private int status;
        private int typeId;

        public JourneyData(int status, long epoch) {
            this(status, epoch, TYPE_ORIGINAL);
        }

        public JourneyData(int status, long epoch, int typeId) {
            this.status = status;
            this.epoch = epoch;
            this.typeId = typeId;
        }

        public long getEpoch() {
            return epoch;
        }

        public int getStatus() {
            return status;
        }

        public int getTypeId() {
            return typeId;
        }

        /**
         * Active means working time is running, so LUNCHING and EXTRA_START_BREAK are excluded
         * here but included in the isIn* checks below.
         */
        public boolean isActiveJourney() {
            return isActiveStandardJourney() || isActiveExtraJourney();
        }

        public boolean isActiveStandardJourney() {
            return status == IN_JOURNEY || status == BACK_FROM_LUNCH;
        }

        public boolean isActiveExtraJourney() {
            return status == EXTRA_IN_JOURNEY || status == EXTRA_BACK_FROM_BREAK;
        }

        public boolean isInStandardJourney() {
            return status == IN_JOURNEY || isLunchStatus();
        }

        public boolean isInExtraJourney() {
            return status == EXTRA_IN_JOURNEY || isBreakStatus();
        }

        public boolean isInStandBy() {
            return status == IN_STANDBY;
        }

        public boolean isInJourney() {
            return isInStandardJourney() || isInExtraJourney();
        }

        /**
         * Includes the -1 status used when no record exists.
         */
        public boolean isOutOfJourney() {
            return status == OUT_OF_STANDBY || status == OUT_OF_JOURNEY || status == EXTRA_OUT_OF_JOURNEY || status == -1;
        }

        /**
         * Standby counts as a start, so getLastJourneyStartDate returns its own epoch.
         */
        public boolean isJourneyStart() {
            return status == IN_JOURNEY || status == EXTRA_IN_JOURNEY || status == IN_STANDBY;
        }

        public boolean isIntervalStart() {
            return status == LUNCHING || status == EXTRA_START_BREAK;
        }

        private boolean isExtraJourneyStatus() {
            return isBreakStatus() || status == EXTRA_IN_JOURNEY || status == EXTRA_OUT_OF_JOURNEY;
        }

        public boolean isIntervalStatus() {
            return isLunchStatus() || isBreakStatus();
        }

        private boolean isBreakStatus() {
            return status == EXTRA_START_BREAK || status == EXTRA_BACK_FROM_BREAK;
        }

        private boolean isLunchStatus() {
            return status == LUNCHING || status == BACK_FROM_LUNCH;
        }

        public boolean isStandbyStatus() {
            return status == IN_STANDBY || status == OUT_OF_STANDBY;
        }

        /**
         * Checked in order, so out-of-journey, including -1, takes precedence; codes outside every
         * group get an empty label.
         */
        public String getStatusLabel() {
            if (isOutOfJourney()) {
                return "Fora de jornada";
            } else if (isActiveStandardJourney()) {
                return "Em jornada";
            } else if (status == LUNCHING) {
                return "Em horário de almoço";
            } else if (isActiveExtraJourney()) {
                return "Em terceiro turno";
            } else if (status == EXTRA_START_BREAK) {
                return "Em intervalo";
            } else if (isInStandBy()) {
                return "Sobreaviso";
            } else {
                return "";
            }
        }
    }

    /**
     * An extra or blocked journey span with epoch-millisecond bounds; getTimeUntilStatus uses
     * endDate minus startDate as the extra journey length.
     */
    public static class SpecialJourney {
        private int id;
        private long endDate;
        private long startDate;

        public SpecialJourney(int id, long startDate, long endDate) {
            this.id = id;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public int getId() {
            return id;
        }

        public long getEndDate() {
            return endDate;
        }

        public long getStartDate() {
            return startDate;
        }
    }

    /**
     * Fields are set directly by the outer class; timeUntilAlarm is milliseconds from now and may
     * be negative.
     */
    public static class AutomaticJourney {
        private String message;
        private long timeUntilAlarm;

        public long getTimeUntilAlarm() {
            return timeUntilAlarm;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Time-of-day bounds parsed by DateTimeUtils.parseTimeToMinutes; a start later than the end
     * means the window crosses midnight.
     */
    public static class AllowedStandbyPeriod {
        private final String start;
        private final String end;

        public AllowedStandbyPeriod(String start, String end) {
            this.start = start;
            this.end = end;
        }

        public String getStart() {
            return start;
        }

        public String getEnd() {
            return end;
        }
    }

}

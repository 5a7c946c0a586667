/*
 * Downloads the team roster and mirrors it into local storage, one member at a time. send() reads
 * the stored member list before wiping the team table, then rebuilds it. For each member it stores
 * user data, resyncs the journey cycle when the server has something newer, stores or clears a
 * blocked journey, queues journey-call requests for intermittent members and syncs standby
 * scheduling. Afterwards it removes users by the collected ids and queues a profile request when
 * new members appeared. onPost then posts a refresh event on the bus so list screens reload.
 */
package br.com.lordetia.esmeralda.rest.requests;

import android.content.Context;
import android.util.Log;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.alarms.LastJourney;
import br.com.lordetia.esmeralda.data.TMBlockedJourney;
import br.com.lordetia.esmeralda.data.TMCredentials;
import br.com.lordetia.esmeralda.data.TMExtraJourney;
import br.com.lordetia.esmeralda.data.TMJourney;
import br.com.lordetia.esmeralda.data.TMStandbyScheduling;
import br.com.lordetia.esmeralda.data.TMTeam;
import br.com.lordetia.esmeralda.data.TMUser;
import br.com.lordetia.esmeralda.events.RefreshTeamMembersListEvent;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.AuthEntity;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;
import br.com.lordetia.esmeralda.rest.models.UserEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit.http.GET;

public class UpdateTeamMembers extends EsmeraldaWebserviceRequest<UpdateTeamMembers.Service> implements NormalRequest {

    private static final String TAG = UpdateTeamMembers.class.getCanonicalName();

    /**
     * Passed on to every JourneyCallList queued for intermittent members; the one-argument
     * constructor sets it to false.
     */
    private boolean notifyNewJourneyCallItems;

    public UpdateTeamMembers (Context context) {
        this(context, false);
    }

    public UpdateTeamMembers (Context context, boolean notifyNewJourneyCallItems) {
        super(context);
        this.notifyNewJourneyCallItems = notifyNewJourneyCallItems;
    }

    @Override
    public boolean send (Context context, RequestManager.TaskInfo taskInfo, RequestManager.DirectRequest directRequest) {
        List<TeamMembersEntity> teamMembers = generateService(context).
            get();

        // Must be read before TMTeam.delete below, otherwise the list would be empty and every
        // member would count as new.
        List<TeamMembersEntity> previousTeamMembers = TMTeam.getMemberList(context);
        TMTeam.delete(context, true);
        List<Integer> userIds = new ArrayList<>();

        AuthEntity auth = TMCredentials.get(context);
        int newMembers = 0;
        for (TeamMembersEntity teamMember : teamMembers) {
            // The logged-in user is never inserted into the team table and gets no LastJourney
            // alarm; only its flags are copied into the saved credentials. The steps after this
            // branch still run for it.
            if (teamMember.getId() == auth.getId()) {
                auth.setIntermittent(teamMember.isIntermittent());
                auth.setCanProvision(teamMember.canProvision());
                auth.setMonthlyStandbyLimit(teamMember.getMonthlyStandbyLimit());
                TMCredentials.save(context, auth, false);
            } else {
                // Relies on TeamMembersEntity's equality through contains. Only members other than
                // the logged-in user are counted, and a positive count later queues a
                // JourneyProfileRequest.
                if (!previousTeamMembers.contains(teamMember)) {
                    newMembers++;
                }
                Log.d("MONTHLY_LIMIT_DEBUG", "2monthlyLimit=" + teamMember.getMonthlyStandbyLimit());
                TMTeam.insert(context, teamMember.getId(), teamMember.getName(), true, teamMember.isIntermittent(), teamMember.canProvision(), teamMember.getMonthlyStandbyLimit());
                LastJourney.setAlarm(context, teamMember.getId());
            }

            //user data
            UserEntity user = teamMember.getUser();
            if (user != null) {
                user.setTeamId(teamMember.getId());
                TMUser.insertOrUpdate(context, user);
                // Collects the ids of the users received in this response, which are handed to
                // TMUser.delete after the loop.
                userIds.add(user.getId());
            }

            TeamMembersEntity.JourneyData lastApiJourney = findLastJourney(teamMember.getLastCycle());
            Long lastDbJourney = TMJourney.getStatusDateEpoch(context, teamMember.getId());


            // Only a journey newer than the stored status date triggers the destructive resync.
            // For example, an API epoch of 100 against a stored 100 does nothing, while 101
            // resyncs.
            if (isSyncNeeded(lastApiJourney, lastDbJourney)) {
                Log.d(TAG, "Sync is needed");
                syncMembersAndJourney(context, teamMember);
            }

            boolean isAJourneyBlockedBeingSent = teamMember.getBlockedJourney() != null;

            if (isAJourneyBlockedBeingSent) {
                // Divides the end date by 1000 and truncates it to int, so 90500 becomes 90.
                int unblockHour = (int) (teamMember.getBlockedJourney().getEndDate() / 1000L);
                TMBlockedJourney.insert(context, teamMember.getId(), unblockHour);
                Log.d(TAG, "[BlockedJourney] Updating endDate=" + unblockHour + " memberId=" + teamMember.getId());
            }

            // A stored block is removed only when the server sent none for this member. A block
            // inserted just above always has isAJourneyBlockedBeingSent true and so survives.
            if (TMBlockedJourney.isJourneyBlockedRightNow(context, teamMember.getId()) && !isAJourneyBlockedBeingSent) {
                TMBlockedJourney.delete(context, teamMember.getId());
                Log.d(TAG, "[BlockedJourney] Deleting memberId=" + teamMember.getId());
            }


            if (teamMember.isIntermittent()) {
                //if member is an intermittent, request JourneyCall every time update user
                RequestManager.getInstance(context).enqueue(new JourneyCallList(context, teamMember.getId(), notifyNewJourneyCallItems));
            }

            TMStandbyScheduling.sync(context, teamMember.getId(), teamMember.getStandbyScheduling());

        }
        TMUser.delete(context, userIds);

        if (newMembers > 0) {
            RequestManager.getInstance(context).enqueue(new JourneyProfileRequest(context));
        }
        return true;
    }

    /**
     * Formats epoch milliseconds as a UTC wall-clock string, so 0 becomes "1970-01-01 00:00:00"
     * whatever the device's time zone.
     */
    private String convertToUTCDate(long time) {
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatDate.format(time);
    }

    @Override
    public void onPost (Context context, RequestManager.TaskInfo taskInfo) {
        MyApplication.bus.post(new RefreshTeamMembersListEvent());
    }

    @Override
    public String description () {
        return null;
    }

    @Override
    public boolean isUnique () {
        return true;
    }

    protected interface Service {
        @GET("/team_members.v2")
        List<TeamMembersEntity> get ();
    }

    /**
     * Returns null for a null or empty list. Ties keep the earliest element because the comparison
     * is strict: epochs 5, 9, 9 yield the first 9.
     */
    private TeamMembersEntity.JourneyData findLastJourney (List<TeamMembersEntity.JourneyData> journeys) {
        if (journeys == null) {
            return null;
        }
        
        TeamMembersEntity.JourneyData journey = null;

        for (TeamMembersEntity.JourneyData j : journeys) {
            if (journey == null || j.getEpoch() > journey.getEpoch()) {
                journey = j;
            }
        }

        return journey;
    }

    /**
     * A missing API journey never triggers a sync. A missing stored date always does, as long as
     * the API sent a journey.
     */
    private boolean isSyncNeeded (TeamMembersEntity.JourneyData lastApiJourney, Long lastDbTime) {
        return lastApiJourney != null &&
                (lastDbTime == null || lastApiJourney.getEpoch() > lastDbTime);
    }

    private void syncMembersAndJourney (Context context, TeamMembersEntity teamMember) {
        // Never receives null here, because isSyncNeeded only passes when findLastJourney found a
        // journey, which requires a non-null list.
        List<TeamMembersEntity.JourneyData> lastCycle = sortLastCycle(teamMember.getLastCycle());

        // Stored journeys and alarms are cleared before reinsertion, so the rebuilt cycle fully
        // replaces the old one.
        TMJourney.delete(context, teamMember.getId());

        teamMember.clearAlarms(context);
        for (TeamMembersEntity.JourneyData journeyData : lastCycle) {
            TMJourney.insert(context, teamMember.getId(), journeyData);
        }

        if (teamMember.getExtraJourney() != null) {
            TMExtraJourney.insert(context, teamMember.getId(), convertToUTCDate(teamMember.getExtraJourney().getStartDate()), convertToUTCDate(teamMember.getExtraJourney().getEndDate()));
        }

        // Runs after the inserts so that the reminder reflects the newly stored cycle.
        teamMember.updateEndOfJourneyReminder(context);
    }

    /**
     * Sorts the member's own list in place, ascending by epoch, and returns that same list.
     */
    private List<TeamMembersEntity.JourneyData> sortLastCycle (List<TeamMembersEntity.JourneyData> lastCycle) {
        Collections.sort(lastCycle, new Comparator<TeamMembersEntity.JourneyData>() {
            @Override
            public int compare (TeamMembersEntity.JourneyData lhs, TeamMembersEntity.JourneyData rhs) {
                return Long.valueOf(lhs.getEpoch()).compareTo(Long.valueOf(rhs.getEpoch()));
            }
        });

        return lastCycle;
    }

    private boolean canAddExtraJourney (Context context, int teamId, TeamMembersEntity.SpecialJourney specialJourney) {
        Date lastExtraJourney = TMJourney.getLastSpecificJourneyStatusTime(context, teamId, 11);

        return lastExtraJourney == null  || lastExtraJourney.getTime() < specialJourney.getStartDate();
    }
}

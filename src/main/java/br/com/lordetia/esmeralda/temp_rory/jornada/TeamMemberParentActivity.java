package br.com.lordetia.esmeralda.temp_rory.jornada;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.camera.facedetection.Constants;
import br.com.lordetia.esmeralda.camera.facedetection.OpenCV;
import br.com.lordetia.esmeralda.data.TMBlockedJourney;
import br.com.lordetia.esmeralda.data.TMTeam;
import br.com.lordetia.esmeralda.events.JourneyTeamMemberTabChanged;
import br.com.lordetia.esmeralda.gcm.JourneyEditionRequestNotificationUtils;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;
import br.com.lordetia.esmeralda.temp_rory.BaseActivity;
import br.com.lordetia.esmeralda.temp_rory.jornada.journey_edition_requests.TeamMemberJourneyEditionRequestsPageItem;
import br.com.lordetia.esmeralda.temp_rory.jornada.journey_history.TeamMemberJourneyHistoryPageItem;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen of one team member: a tab per journey page (standard, extra shift and standby when
 * the member has them), the journey history and the journey edition requests. Its pages mark
 * journeys through startFaceDetectActivity, which runs the face check first when the journey
 * profile asks for it.
 */
public class TeamMemberParentActivity extends BaseActivity
{
    private static final String TAG = TeamMemberParentActivity.class.getSimpleName();

    public static final String EXTRA_MEMBER_ID = "EXTRA_MEMBER_ID";
    /**
     * Id of the edition request a notification points at. It may come as an int or, as push data
     * does, as a string.
     */
    public static final String EXTRA_JOURNEY_EDITION_REQUEST_ID = "journey_edition_request_id";

    private static final int REQUEST_FACE_DETECTION = 1;
    private static final String STATE_PENDING_OTHER_MEMBER_IDS = "pending_other_member_ids";

    private int memberId;
    private TeamMembersEntity mMember;
    private ViewPager mViewPager;
    private TeamMemberFragmentPagerAdapter mAdapter;
    /**
     * Members marked together with this one once the face check returns. Only ids are kept, so
     * they survive the activity being recreated meanwhile.
     */
    private int[] pendingOtherMemberIds = new int[0];

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        memberId = getIntent().getIntExtra(EXTRA_MEMBER_ID, -1);
        if (getMember() == null) {
            Toast.makeText(this, "Membro da equipe não localizado.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (savedInstanceState != null && savedInstanceState.getIntArray(STATE_PENDING_OTHER_MEMBER_IDS) != null) {
            pendingOtherMemberIds = savedInstanceState.getIntArray(STATE_PENDING_OTHER_MEMBER_IDS);
        }

        setContentView(R.layout.activity_team_member_parent);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mMember.getName());
        updateSubtitle();

        // The list order sets the tab order.
        mAdapter = new TeamMemberFragmentPagerAdapter(getSupportFragmentManager(), this);
        mAdapter.addItem(new TeamMemberStandardPageItem());
        if (mMember.hasExtraJourney(this)) {
            mAdapter.addItem(new TeamMemberExtraPageItem());
        }
        if (mMember.getJourneyProfile(this).hasStandbyJourney()) {
            mAdapter.addItem(new TeamMemberStandbyPageItem());
        }
        mAdapter.addItem(new TeamMemberJourneyHistoryPageItem());
        mAdapter.addItem(new TeamMemberJourneyEditionRequestsPageItem());

        mViewPager = findViewById(R.id.viewpager);
        mViewPager.setAdapter(mAdapter);

        TabLayout tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(mViewPager);

        // Opened for an edition request: start on its tab. A recreated activity keeps its page.
        if (savedInstanceState == null) {
            selectJourneyEditionRequestsTabIfTargeted();
        }

        // Added after the first selection, so every event below reaches fragments that exist.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                postTabChanged(position);
            }
        });

        // The first page gets no onPageSelected. The pager builds its fragments, which register
        // on the bus, in its first layout, and a posted runnable runs after that layout.
        mViewPager.post(() -> postTabChanged(mViewPager.getCurrentItem()));
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if (intent.getIntExtra(EXTRA_MEMBER_ID, -1) != memberId) {
            // Another member has other tabs: open a screen of its own.
            finish();
            startActivity(intent);
            return;
        }

        setIntent(intent);
        selectJourneyEditionRequestsTabIfTargeted();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putIntArray(STATE_PENDING_OTHER_MEMBER_IDS, pendingOtherMemberIds);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_team_member, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the member again from the team list, so it reflects the last marks. TMTeam.getMember
     * is not used: it returns the credentials entity with only id and name changed. If the member
     * is gone from the list, the last one read is returned.
     */
    public TeamMembersEntity getMember()
    {
        for (TeamMembersEntity member : TMTeam.getFullMemberList(this)) {
            if (member != null && member.getId() == memberId) {
                mMember = member;
                break;
            }
        }
        return mMember;
    }

    /**
     * The other members (each once) who may mark the status now: the profile lets them mark in
     * the app, their last mark allows the status, their journey is not suspended, and for standby
     * their profile has standby and their monthly limit is not reached.
     */
    public List<TeamMembersEntity> getOtherMembersThatCanExecuteJourney(int status)
    {
        List<TeamMembersEntity> others = new ArrayList<>();
        List<Integer> seenIds = new ArrayList<>();
        long now = DateTimeUtils.now(this);

        for (TeamMembersEntity member : TMTeam.getFullMemberList(this)) {
            if (member == null || member.getId() == memberId || seenIds.contains(member.getId())) {
                continue;
            }
            seenIds.add(member.getId());

            if (!member.getJourneyProfile(this).canExecuteJourneyInApp()
                    || !member.isJourneyAllowed(this, status)
                    || now < TMBlockedJourney.getEndTime(this, member.getId())) {
                continue;
            }
            if (status == TeamMembersEntity.IN_STANDBY && (!member.getJourneyProfile(this).hasStandbyJourney()
                    || member.getStandbyLimitErrorMessage(this) != null)) {
                continue;
            }
            others.add(member);
        }
        return others;
    }

    /**
     * Marks the status for this member and the others. When the profile asks for biometry for
     * the status, the face check (OpenCV) runs first and onActivityResult marks with its photo;
     * otherwise the marks are made at once, without a photo.
     */
    public void startFaceDetectActivity(int status, List<TeamMembersEntity> others, String justification)
    {
        if (others == null) {
            others = new ArrayList<>();
        }

        if (!getMember().getJourneyProfile(this).needBiometry(status)) {
            registerJourney(status, others, null, justification);
            return;
        }

        pendingOtherMemberIds = new int[others.size()];
        for (int i = 0; i < others.size(); i++) {
            pendingOtherMemberIds[i] = others.get(i).getId();
        }

        Intent intent = new Intent(this, OpenCV.class);
        intent.putExtra(Constants.EXTRA_STATUS_ID, status);
        intent.putExtra(Constants.EXTRA_JUSTIFICATION, justification);
        startActivityForResult(intent, REQUEST_FACE_DETECTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != REQUEST_FACE_DETECTION) {
            return;
        }

        List<TeamMembersEntity> others = findMembers(pendingOtherMemberIds);
        pendingOtherMemberIds = new int[0];

        if (resultCode == RESULT_OK && data != null) {
            registerJourney(data.getIntExtra(Constants.EXTRA_STATUS_ID, -1), others,
                    data.getStringExtra(Constants.EXTRA_IMAGE_PATH),
                    data.getStringExtra(Constants.EXTRA_JUSTIFICATION));
        } else if (resultCode == Constants.RESULT_ERROR) {
            Toast.makeText(this, "Não foi possível salvar a foto. A jornada não foi registrada.", Toast.LENGTH_LONG).show();
        }
    }

    public boolean isJourneyEditionRequestsTabSelected()
    {
        if (mViewPager == null || mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        CharSequence title = mAdapter.getPageTitle(mViewPager.getCurrentItem());
        return title != null && TeamMemberJourneyEditionRequestsPageItem.title.equals(title.toString());
    }

    /**
     * Returns the edition request id the screen was opened for, once: the extra is removed, so a
     * later load does not scroll again. 0 when there is none.
     */
    public int consumeJourneyEditionRequestId()
    {
        int requestId = peekJourneyEditionRequestId();
        getIntent().removeExtra(EXTRA_JOURNEY_EDITION_REQUEST_ID);
        return requestId;
    }

    private int peekJourneyEditionRequestId()
    {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return 0;
        }

        Object value = extras.get(EXTRA_JOURNEY_EDITION_REQUEST_ID);
        Integer requestId = null;
        if (value instanceof Number) {
            requestId = ((Number) value).intValue();
        } else if (value instanceof String) {
            requestId = JourneyEditionRequestNotificationUtils.parsePositiveInteger((String) value);
        }
        return requestId != null && requestId > 0 ? requestId : 0;
    }

    private void selectJourneyEditionRequestsTabIfTargeted()
    {
        if (peekJourneyEditionRequestId() <= 0 || mViewPager == null) {
            return;
        }
        for (int position = 0; position < mAdapter.getCount(); position++) {
            CharSequence title = mAdapter.getPageTitle(position);
            if (title != null && TeamMemberJourneyEditionRequestsPageItem.title.equals(title.toString())) {
                mViewPager.setCurrentItem(position, false);
                return;
            }
        }
    }

    private void postTabChanged(int position)
    {
        if (isFinishing() || isDestroyed() || position < 0 || position >= mAdapter.getCount()) {
            return;
        }
        MyApplication.bus.post(new JourneyTeamMemberTabChanged(mAdapter.getPageTitle(position).toString()));
    }

    private List<TeamMembersEntity> findMembers(int[] ids)
    {
        List<TeamMembersEntity> members = new ArrayList<>();
        List<Integer> foundIds = new ArrayList<>();
        for (TeamMembersEntity member : TMTeam.getFullMemberList(this)) {
            if (member == null || foundIds.contains(member.getId())) {
                continue;
            }
            for (int id : ids) {
                if (member.getId() == id) {
                    foundIds.add(id);
                    members.add(member);
                    break;
                }
            }
        }
        return members;
    }

    /**
     * Marks the status at the same moment for this member and for each of the others. The photo
     * path (null without face check) and the justification go with every mark.
     */
    private void registerJourney(int status, List<TeamMembersEntity> others, String imagePath, String justification)
    {
        long now = DateTimeUtils.now(this);

        boolean registered = getMember().changeStatus(this, status, now, imagePath, false, justification);
        for (TeamMembersEntity other : others) {
            other.changeStatus(this, status, now, imagePath, false, justification);
        }

        Toast.makeText(this, registered
                ? "Jornada registrada com sucesso."
                : "Não foi possível registrar a jornada.", Toast.LENGTH_LONG).show();

        updateSubtitle();
        refreshJourneyPages();
    }

    private void updateSubtitle()
    {
        if (getSupportActionBar() != null && mMember != null) {
            getSupportActionBar().setSubtitle(mMember.getLastJourney(this).getStatusLabel());
        }
    }

    /**
     * Rebuilds the views of the journey card pages, so their cards are enabled or dimmed again
     * for the new last mark. Detach and attach go in separate transactions, or the view would be
     * kept.
     */
    private void refreshJourneyPages()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof TeamMemberFragment && fragment.isAdded() && !fragment.isDetached()) {
                fragmentManager.beginTransaction().detach(fragment).commitNowAllowingStateLoss();
                fragmentManager.beginTransaction().attach(fragment).commitNowAllowingStateLoss();
            }
        }
    }
}

/*
 * Shows the main page of one service order and drives its status changes: identifiers, status,
 * start time, schedule window, SLA limit date, distance to the address, and a set of action
 * buttons shown or hidden by the order's current status. mainData is assigned only in refreshView,
 * and onResume, the button handlers and onNewPosition all read it. onCreateView builds the
 * EventButton list, and updateButtonsVisibility walks it after each refresh or status change.
 * Local status changes go through updateStatus, parameter-bearing events go to
 * ChangeOSParametersActivity through startRequest, and server calls such as rescheduling and
 * cancellation go through sendRequest, which wraps them in a progress dialog and an error dialog.
 * Bus registration follows whether the order has an address and feeds onNewPosition, which sets
 * the isWithinBounds flag that check-in reads.
 */
package br.com.lordetia.esmeralda.temp_rory.os.pagefragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.lordetia.esmeralda.MyApplication;
import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.alarms.OSStartReminder;
import br.com.lordetia.esmeralda.data.TMJourney;
import br.com.lordetia.esmeralda.data.TMMaterialList;
import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.data.TMOSEvents;
import br.com.lordetia.esmeralda.data.TMTeam;
import br.com.lordetia.esmeralda.events.NewPositionAcquired;
import br.com.lordetia.esmeralda.events.RequestOSSchedulingPhoto;
import br.com.lordetia.esmeralda.manager.LocationManager;
import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;
import br.com.lordetia.esmeralda.rest.requests.MaterialsInHand;
import br.com.lordetia.esmeralda.rest.requests.TimedRequest;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSCancel;
import br.com.lordetia.esmeralda.rest.requests.serviceorder.OSUpdateScheduleTime;
import br.com.lordetia.esmeralda.temp_rory.PhotoUtils;
import br.com.lordetia.esmeralda.temp_rory.os.OSPageActivity;
import br.com.lordetia.esmeralda.temp_rory.os.Utils;
import br.com.lordetia.esmeralda.temp_rory.os.activities.ChangeOSParametersActivity;
import br.com.lordetia.esmeralda.temp_rory.os.dialog.IntervalReasonDialog;
import br.com.lordetia.esmeralda.temp_rory.os.dialog.ProvisionDialog;
import br.com.lordetia.esmeralda.temp_rory.os.info.ActivityData;
import br.com.lordetia.esmeralda.temp_rory.os.info.Event;
import br.com.lordetia.esmeralda.temp_rory.os.info.IntervalReasonData;
import br.com.lordetia.esmeralda.temp_rory.os.info.MainData;
import br.com.lordetia.esmeralda.temp_rory.os.info.OSData;
import br.com.lordetia.esmeralda.temp_rory.os.info.PhotoData;
import br.com.lordetia.esmeralda.temp_rory.os.info.UsedMaterialData;
import br.com.lordetia.esmeralda.temp_rory.os.interfaces.ActivityCommunicator;
import br.com.lordetia.esmeralda.tempnardoni.NavigationUtils;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;
import br.com.lordetia.esmeralda.utils.Helpers;
import br.com.lordetia.esmeralda.utils.ListUtils;
import br.com.lordetia.esmeralda.widgets.CustomChronometer;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;
import br.com.lordetia.esmeralda.widgets.DateTimePickerDialog;
import br.com.lordetia.esmeralda.widgets.HelpButton;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import java9.util.stream.StreamSupport;

/**
 * Relies on the inherited getServiceOrder for the order's data and overrides refreshView, which is
 * where the fragment loads mainData.
 */
public class OSItemMainFragment extends OSItemFragment {
    /**
     * The quoted 's' keeps that letter literal rather than a pattern letter; the start date, both
     * schedule ends and the SLA date are all formatted with this pattern.
     */
    private static final String TIME_FORMAT = "dd/MM/yyyy \u00e0's' HH:mm";

    private MainData mainData;
    private TextView mOSIdView;
    private TextView mStatusView;
    private CustomChronometer mChronometer;
    private TextView mTicketView;
    /**
     * Written only by onNewPosition and false until a position arrives, so a check-in attempted
     * before any position is known is handled as out of bounds by startCheckIn.
     */
    private boolean isWithinBounds;
    private TextView mScheduleTime;
    private Button mEditScheduleTime;
    private LinearLayout mFieldListLinearLayout;
    private ActivityCommunicator activityCommunicator;
    private TextSwitcher mDistanceView;
    private HelpButton startReturnTravelButton;
    private HelpButton finishReturnTravelButton;

    /**
     * onNewPosition compares the distance after truncating it to int, so 1000.9 m becomes 1000 and
     * still counts as within bounds, while 1001.2 m does not.
     */
    private static final int MAXIMUM_CHECKIN_DISTANCE = 1000; // meters

    /**
     * onActivityResult matches this code to route the file chooser's result to the cancel dialog;
     * other request codes are ignored there.
     */
    private final int CANCEL_OS_ATTACHMENT_REQUEST_CODE = 1;
    /**
     * Non-null only while the cancel dialog exists: it is inflated when the dialog opens and
     * nulled by the dismiss listener, and onCancelOSAttachmentSelected drops picked files when it
     * is null.
     */
    private View cancelOSDialogView;
    private Button addAttachmentButton;
    /**
     * Holds the picked image URIs only while the cancel dialog is open; the dismiss listener
     * clears it, and the URIs are turned into compressed files only when the cancellation is
     * confirmed.
     */
    private final List<Uri> cancelOSAttachedImageURIList = new ArrayList<>();
    private final boolean isFinished = false;
    private TextView mIdentifierTextView;
    private LinearLayout mIdentifierTextWrapper;
    private TextView mLimitDate;
    private LinearLayout mLimitDateWrapper;
    /**
     * Mirrors whether this fragment is currently on the bus, so changeBus can skip calls that
     * would register twice or unregister when not registered.
     */
    private boolean busRegistered = false;
    /**
     * In-flight flag for a return travel report: while set, both return travel buttons are
     * disabled and further taps are dropped until the report's callback clears it.
     */
    private boolean isReportingReturnTravel = false;

    /**
     * Built in onCreateView; each entry owns one view together with its event id and visibility
     * condition.
     */
    private List<EventButton> eventButtons;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Leaving the bus here stops onNewPosition from writing into views that no longer exist.
        unregisterBus();
    }

    @Override
    public void onResume() {
        super.onResume();
        long timeToSLA = mainData.getAccumulatedSLA();
        String format = "Faltam %s para a";
        int color = getResources().getColor(R.color.green_background);
        boolean start = true;

        if (mainData.getStatus() != MainData.STATUS_FINISHED) {
            // For an order that is not finished, the value becomes the time elapsed since the
            // start time, negative while the start lies ahead; for example, a start five minutes
            // away gives -300000 ms, the threshold 0 lets updateCountDown apply the countdown text
            // in green, and the chronometer receives 300000.
            timeToSLA = DateTimeUtils.now(getContext()) - mainData.getStartTime();
        } else {
            // already finished
            start = false;

            // The accumulated value is kept as it is. Anything within one second either way counts
            // as exactly on time. Values from 1000 ms up keep the default "Faltam" text, and
            // updateCountDown then ignores them because they are above 999.
            if (timeToSLA < 1000) {
                if (timeToSLA > -1000) {
                    // small window to indicate that the task was finished exactly on time
                    format = "Executado exatamente na";
                } else {
                    format = "Executado %s antes da";
                }
            }
        }

        // A running order uses threshold 0, so only a start still in the future (or exactly now)
        // changes the chronometer's color, direction and text; once the start has passed, the
        // value is positive and updateCountDown leaves the chronometer as configured.
        updateCountDown(timeToSLA, true, format.concat(" Data de Início"), color, start ? 0 : 999);
        // Both sides of the start time end up as a positive base; whether it is time left or time
        // passed is carried only by the count-down setting and the text applied above.
        mChronometer.setBase(Math.abs(timeToSLA));

        if (start) {
            // Only an order that is not finished ticks; onPause stops it again.
            mChronometer.start();
        }

        // Both texts are rebuilt on every resume because their colors depend on the current time
        // relative to the schedule start and the SLA.
        initScheduleTime();
        initLimitDate();
    }

    @Override
    public void onPause() {
        super.onPause();
        mChronometer.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The cast requires the root of fragment_os_main to be a LinearLayout.
        LinearLayout rootView = (LinearLayout) inflater.inflate(
                R.layout.fragment_os_main, container, false);

        mOSIdView = rootView.findViewById(R.id.osId);

        mTicketView =  rootView.findViewById(R.id.ticket);
        mIdentifierTextWrapper = rootView.findViewById(R.id.os_main_identifier_text_wrapper);
        mIdentifierTextView = rootView.findViewById(R.id.os_main_identifier_text);
        mStatusView = rootView.findViewById(R.id.status);
        mScheduleTime = rootView.findViewById(R.id.os_main_schedule_time);
        mEditScheduleTime = rootView.findViewById(R.id.os_main_edit_schedule_time);

        mLimitDateWrapper = rootView.findViewById(R.id.os_main_limit_date_wrapper);
        mLimitDate = rootView.findViewById(R.id.os_main_limit_date);

        mChronometer = rootView.findViewById(R.id.chronometer);

        mFieldListLinearLayout = rootView.findViewById(R.id.os_main_field_list);

        eventButtons = new ArrayList<>();
        startReturnTravelButton = rootView.findViewById(R.id.start_return_travel_button);
        finishReturnTravelButton = rootView.findViewById(R.id.finish_return_travel_button);
        // Both return travel buttons start hidden; updateReturnTravelButtonsVisibility shows them
        // from the stored return travel state, not from an EventButton condition.
        startReturnTravelButton.setVisibility(View.GONE);
        finishReturnTravelButton.setVisibility(View.GONE);
        startReturnTravelButton.setOnClickListener(v -> reportReturnTravelEvent(Event.RETURN_TRAVEL_STARTED));
        finishReturnTravelButton.setOnClickListener(v -> reportReturnTravelEvent(Event.RETURN_TRAVEL_FINISHED));

        // Uses -1 as its event id because provisioning is not a status event; its listener opens
        // ProvisionDialog and does not read the id.
        eventButtons.add(new EventButton(rootView, R.id.provision_button, -1, b ->
                ProvisionDialog.show(getActivity(), mainData), new Condition() {
            @Override
            public int[] getAllowedStatuses() {
                return new int[]{MainData.STATUS_EXECUTING};
            }

            @Override
            public boolean isFulfilled(MainData mainData) {
                // The anonymous Conditions add an order-specific check and then call the default
                // isFulfilled through Condition.super, so the button needs both the extra check
                // and one of the listed statuses.
                return canProvision() && Condition.super.isFulfilled(mainData);
            }
        }));

        // Cancellation first asks the server whether it may proceed, through
        // cancelOSButtonListener, before the reason dialog opens.
        eventButtons.add(new EventButton(rootView, R.id.cancel_os_button, Event.CANCELED, this::cancelOSButtonListener, new Condition() {
            @Override
            public int[] getAllowedStatuses() {
                return new int[]{MainData.STATUS_NEW};
            }

            @Override
            public boolean isFulfilled(MainData mainData) {
                return mainData.isOSCancelable() && Condition.super.isFulfilled(mainData);
            }
        }));

        // Shares the FINISHED event with the normal finish button, but it is shown only when at
        // least one activity of the order is marked unproductive, and it passes unproductive =
        // true to ChangeOSParametersActivity.
        eventButtons.add(new EventButton(rootView, R.id.unproductive_button, Event.FINISHED, b ->
                finishServiceOrder(true), new Condition() {
            @Override
            public int[] getAllowedStatuses() {
                return new int[]{MainData.STATUS_EXECUTING};
            }

            @Override
            public boolean isFulfilled(MainData mainData) {
                return hasUnproductiveActivity() && Condition.super.isFulfilled(mainData);
            }
        }));
        // A lambda works as the Condition because getAllowedStatuses is its only abstract method;
        // isFulfilled keeps its default status match.
        eventButtons.add(new EventButton(rootView, R.id.finish_button, Event.FINISHED, b ->
                finishServiceOrder(false), () -> new int[]{MainData.STATUS_EXECUTING}));
        // Starting a travel is offered from NEW or PAUSED, and only for orders that have travel;
        // the tap runs the same validation chain as check-in before the status changes.
        eventButtons.add(new EventButton(rootView, R.id.start_travel, Event.TRAVEL_STARTED, this::startTravel,
                new Condition() {
            @Override
            public int[] getAllowedStatuses() {
                return new int[]{MainData.STATUS_NEW, MainData.STATUS_PAUSED};
            }

            @Override
            public boolean isFulfilled(MainData mainData) {
                return mainData.hasTravel() && Condition.super.isFulfilled(mainData);
            }
        }));
        eventButtons.add(new EventButton(rootView, R.id.cancel_travel, Event.TRAVEL_CANCELED,
                this::cancelTravel, () -> new int[]{MainData.STATUS_TRAVELING}));
        // Check-in first runs validateCheckIn and only then startCheckIn, which does the distance
        // check; the allowed statuses are rebuilt on every call, so a change in hasTravel is
        // picked up on the next refresh.
        eventButtons.add(new EventButton(rootView, R.id.checkin_button, Event.CHECKED_IN,
                (b) -> validateCheckIn(success -> {
                    if (!success) {
                        return;
                    }
                    startCheckIn(b);
                }),
                () -> {
                    // With travel, check-in is allowed only from TRAVELING; without travel, it is
                    // allowed from TRAVELING, NEW or PAUSED.
                    List<Integer> checkinAllowedStatuses = new ArrayList<>();
                    checkinAllowedStatuses.add(MainData.STATUS_TRAVELING);
                    if (!mainData.hasTravel()) {
                        checkinAllowedStatuses.add(MainData.STATUS_NEW);
                        checkinAllowedStatuses.add(MainData.STATUS_PAUSED);
                    }

                    return ListUtils.toIntArray(checkinAllowedStatuses, i -> i);
                }));
        // Pausing first checks the interval limit, then location freshness, then either sends
        // PAUSED directly when the order has no interval reasons or lets the user pick a reason in
        // IntervalReasonDialog.
        eventButtons.add(new EventButton(rootView, R.id.pause_button, Event.PAUSED, b ->
                validateMaxInterval(o -> {
                    if (NavigationUtils.isLocationTooOld(getActivity())) {
                        return;
                    }
                    List<IntervalReasonData> intervalReasonDataList = getServiceOrder().getIntervalReasons();

                    if (intervalReasonDataList.isEmpty()) {
                        startRequest(Event.PAUSED);
                    } else {
                        IntervalReasonDialog.show(this, intervalReasonDataList);
                    }
                }), new Condition() {
            @Override
            public int[] getAllowedStatuses() {
                return new int[]{MainData.STATUS_EXECUTING};
            }

            @Override
            public boolean isFulfilled(MainData mainData) {
                return mainData.isPausable() && Condition.super.isFulfilled(mainData);
            }
        }));

        // The default color is captured before any countdown styling changes it. The tick listener
        // passes it back with threshold 999, so whenever getBase() reports 999 or less, counting
        // down is turned off, the text format is cleared and the original color returns.
        int defaultTextColor = mChronometer.getCurrentTextColor();
        mChronometer.setOnChronometerTickListener(cArg -> updateCountDown(mChronometer.getBase(), false, null, defaultTextColor, 999));

        mDistanceView = rootView.findViewById(R.id.distance);
        // The TextSwitcher needs this factory to create the two TextViews it swaps between when
        // the distance text changes.
        mDistanceView.setFactory(() -> {
            TextView distanceView = new TextView(getActivity());
            distanceView.setTextAppearance(getActivity(), R.style.ChildText);

            return distanceView;
        });

        Animation in = AnimationUtils.loadAnimation(getActivity(),
                android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(getActivity(),
                android.R.anim.slide_out_right);

        mDistanceView.setInAnimation(in);
        mDistanceView.setOutAnimation(out);

        rootView.findViewById(R.id.navigation_button).setOnClickListener(view -> {
            // Locale.US keeps '.' as the decimal separator in the coordinates whatever the device
            // locale is; a comma would break the query parameters.
            String locationUri = String.format(Locale.US, "google.navigation:q=%f,%f",
                    mainData.getLatitude(), mainData.getLongitude());
            String wazeLocationUri = String.format(Locale.US, "waze://?ll=%f,%f&navigate=yes",
                    mainData.getLatitude(), mainData.getLongitude());

            Intent mainNavigationIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(locationUri));
            Intent wazeNavigationIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(wazeLocationUri));

            mainNavigationIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    new Intent[] { wazeNavigationIntent });
            // The chooser lists handlers for the first navigation URI, and EXTRA_INITIAL_INTENTS
            // adds the second scheme's intent as an extra option at the top.
            Intent chooser = Intent.createChooser(mainNavigationIntent,
                    "Navegar com:");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    new Intent[] { wazeNavigationIntent});

            startActivity(chooser);
        });

        return rootView;
    }

    /**
     * Splits the full team into members in a journey and members without an active one, and calls
     * back true at once when nobody is missing. When nobody at all is in a journey, a dialog with
     * only a close button blocks execution and the callback is not called. Otherwise the missing
     * names are listed and the callback receives true or false only from the two dialog buttons.
     */
    private void validateIfMembersAreInJourney(Helpers.GenericCallback<Boolean> callback) {
        List<String> membersWithoutActiveJourney = new ArrayList<>();
        List<String> membersInJourney = new ArrayList<>();

        for (TeamMembersEntity member : TMTeam.getFullMemberList(getActivity())) {
            TeamMembersEntity.JourneyData journeyData;
            boolean hasJourney = member.getJourneyProfile(getContext()).hasJourney();

            // A member whose journey profile has no journey counts as in journey; only members
            // with a profile have their last journey looked up, and a missing record counts as no
            // active journey.
            if (!hasJourney || ((journeyData = TMJourney.getLastJourneyData(getActivity(),
                    member.getId())) != null && journeyData.isActiveJourney())) {
                membersInJourney.add(member.getName());
            } else {
                membersWithoutActiveJourney.add(member.getName());
            }
        }

        if (membersWithoutActiveJourney.isEmpty()) {
            callback.callback(true);
            return;
        }

        CustomDialogBuilder dialogBuilder = new CustomDialogBuilder(this);

        if (membersInJourney.isEmpty()) {
            dialogBuilder.setMessage(Html.fromHtml("Não é possível executar a OS porque" +
                    " você não iniciou a <b>jornada</b>."))
                    .setPositiveButton("Fechar", null);
        } else {
            StringBuilder pendingMessage = new StringBuilder("Os seguintes colaboradores não" +
                    " iniciaram jornada:<br>");

            for (String name : membersWithoutActiveJourney) {
                pendingMessage.append("<br>- <b>").append(name).append("</b><br>");
            }

            pendingMessage.append("<br>Deseja continuar mesmo assim?");


            dialogBuilder.setMessage(Html.fromHtml(pendingMessage.toString()))
                    .setPositiveButton("Continuar mesmo assim", (dialog, which) ->
                            callback.callback(true))
                    .setNegativeButton("Cancelar", (dialog, which) ->
                            callback.callback(false));
        }

        dialogBuilder.create().show();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hosting activity must implement ActivityCommunicator, or this cast throws;
        // updateStatus uses it to report main data changes.
        activityCommunicator = (ActivityCommunicator) getActivity();
    }

    @Override
    public void refreshView() {
        // Every later step of this method, and every other reader of mainData in the fragment,
        // depends on this assignment.
        mainData = getServiceOrder().getMainData();
        ((TextView) getView().findViewById(R.id.type)).setText(mainData.getTypeName());
        mOSIdView.setText(String.valueOf(mainData.getOSId()));
        mTicketView.setText(mainData.getTicket());
        mStatusView.setText(mainData.getStatusName());
        ((TextView) getView().findViewById(R.id.start_date)).setText(DateTimeUtils.format(mainData.getStartTime(),
                TIME_FORMAT));

        // isInJourney is set only when an address exists, so it always ends up equal to hasAddress
        // and controls the address and distance panes together.
        boolean isInJourney = false, hasAddress = mainData.getAddress() != null;

        if (hasAddress) {
            isInJourney = true;
            TextView addressLabel = getView().findViewById(R.id.address);
            addressLabel.setText(mainData.getAddress());

            // when we open the app, the position is not fetched,
            // so the distance text is still not set
            // when refreshing the data, it should.. so let's do it
            Location location = LocationManager.getLastConfirmedLocation(getActivity());
            // Passing the last confirmed location through onNewPosition also sets isWithinBounds,
            // so check-in can be decided before a new bus position arrives.
            onNewPosition(new NewPositionAcquired(location));
        }

        // Only orders with an address listen for new positions; changeBus ignores repeat calls
        // with the same value.
        changeBus(hasAddress);

        int distanceVisibility = isInJourney ? View.VISIBLE : View.GONE;
        ((ViewGroup) getView().findViewById(R.id.address_pane).getParent()).setVisibility(distanceVisibility);
        ((ViewGroup) getView().findViewById(R.id.distance_pane).getParent()).setVisibility(distanceVisibility);

        updateButtonsVisibility();
        setGuidelinesText();
        initIdentifierText();
        initScheduleTime();
        initLimitDate();
        // Runs after the visibility changes above because the striping skips children that are
        // GONE.
        setGreyLines();
    }

    /**
     * Public so it can be called from outside this fragment; updateStatus also calls it after each
     * local status change.
     */
    public void updateButtonsVisibility() {
        for (EventButton eventButton : eventButtons) {
            eventButton.updateVisibility();
        }
        updateReturnTravelButtonsVisibility();
    }

    private void updateReturnTravelButtonsVisibility() {
        // May run before the views exist or after the fragment is detached, so it returns when
        // views, data or context are missing.
        if (startReturnTravelButton == null || finishReturnTravelButton == null
                || mainData == null || getContext() == null) {
            return;
        }

        boolean isReturnTravelOpen = TMOSEvents.hasOpenReturnTravel(requireContext(), mainData.getId());
        boolean canStartReturnTravel = TMOS.canStartReturnTravel(requireContext(), mainData);
        startReturnTravelButton.setVisibility(canStartReturnTravel ? View.VISIBLE : View.GONE);
        finishReturnTravelButton.setVisibility(isReturnTravelOpen ? View.VISIBLE : View.GONE);
        startReturnTravelButton.setEnabled(!isReportingReturnTravel);
        finishReturnTravelButton.setEnabled(!isReportingReturnTravel);
    }

    /**
     * The guard drops taps while a report is in flight. The stored state is checked again because
     * the visible buttons may be stale; if the event no longer applies, only the buttons are
     * refreshed. The flag is cleared in the callback before the isAdded check, and the page closes
     * only while the fragment is still attached.
     */
    private void reportReturnTravelEvent(int eventId) {
        if (isReportingReturnTravel) {
            return;
        }
        if (!isReturnTravelEventAllowed(eventId)) {
            updateReturnTravelButtonsVisibility();
            return;
        }
        isReportingReturnTravel = true;
        updateReturnTravelButtonsVisibility();

        Utils.reportReturnTravelEvent(requireContext(), mainData.getId(), eventId, () -> {
            isReportingReturnTravel = false;
            if (!isAdded()) {
                return;
            }
            ((OSPageActivity) requireActivity()).backToParentActivity();
        });
    }

    /**
     * Start events are allowed only when TMOS says a return travel can start, finish events only
     * while one is open, and any other event id is refused.
     */
    private boolean isReturnTravelEventAllowed(int eventId) {
        boolean isReturnTravelOpen = TMOSEvents.hasOpenReturnTravel(requireContext(), mainData.getId());
        if (Event.isReturnTravelStart(eventId)) {
            return TMOS.canStartReturnTravel(requireContext(), mainData);
        }
        if (Event.isReturnTravelFinish(eventId)) {
            return isReturnTravelOpen;
        }
        return false;
    }

    /**
     * Stops when the last location is too old; otherwise ChangeOSParametersActivity gathers the
     * finishing parameters, with the unproductive flag passed through.
     */
    private void finishServiceOrder(boolean unproductive) {
        if (NavigationUtils.isLocationTooOld(getActivity())) {
            return;
        }

        startRequest(new Event(Event.FINISHED), unproductive);
    }

    public void startRequest(int status) {
        startRequest(new Event(status));
    }

    public void startRequest(Event event) {
        startRequest(event, false);
    }


    /**
     * ChangeOSParametersActivity receives the internal id (getId), not the number shown on screen
     * (getOSId), together with the event and the unproductive flag.
     */
    public void startRequest(Event event, boolean unproductive) {
        Intent changeParametersIntent = new Intent(getActivity(), ChangeOSParametersActivity.class);
        changeParametersIntent.putExtra(ChangeOSParametersActivity.OS_ID, getServiceOrder().getMainData().getId());
        changeParametersIntent.putExtra(ChangeOSParametersActivity.EVENT, event);
        changeParametersIntent.putExtra(ChangeOSParametersActivity.UNPRODUCTIVE, unproductive);
        ((OSPageActivity) requireActivity()).launchPageActivity(changeParametersIntent);
    }



    private void sendAlert() {
        sendAlert("Você está longe demais do destino final para executar esta ação.");
    }

    private void sendAlert(String message) {
        Dialog dialog = new CustomDialogBuilder(this).create("Atenção", message, "Fechar",
                null, null, null);
        dialog.show();
    }

    /**
     * Re-checks the button's condition because the status may have changed since the button was
     * drawn. The new status is set on mainData at once, and the time is taken before the
     * coordinate lookup, so the reported time is the moment of the tap rather than the moment the
     * location arrives. After the coordinates come back, the status is reported, the action bar,
     * status text and buttons are refreshed, and the activity is notified before the optional
     * callback runs.
     */
    private void updateStatus(EventButton eventButton, NavigationUtils.OnPositionAcquiredListener callback) {
        if (!eventButton.isAllowed()) {
            return;
        }

        // Event maps the button's event id to the order status it leads to; for example, the
        // check-in button's CHECKED_IN id yields whatever status Event assigns to it.
        final int newStatus = new Event(eventButton.getEventId()).getStatus();
        mainData.setStatus(newStatus);
        final long statusTime = DateTimeUtils.now(getActivity());
        NavigationUtils.getCoordinates(getActivity(), (location, type) -> {
            mainData.setStatusTime(statusTime);

            Utils.reportStatus(getActivity(), mainData.getId(), eventButton.getEventId(), statusTime, location);

            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(mainData.getStatusName());
            mStatusView.setText(mainData.getStatusName());
            updateButtonsVisibility();
            activityCommunicator.notifyMainDataChange(true);

            if (callback != null) {
                callback.onSuccess(location, type);
            }
        });
    }

    private void startCheckIn(EventButton eventButton) {
        final DialogInterface.OnClickListener listener = (dialog, which) ->
                updateStatus(eventButton, (coordinate, type) -> {
                    // Runs only after the check-in status has been reported: it cancels the start
                    // reminder alarm for this order, fetches the team's materials in hand and
                    // confirms to the user.
                    OSStartReminder.cancelAlarm(requireActivity(), mainData.getId(), OSStartReminder.class);
                    addNewMaterialsInHand();
                    sendAlert("Check-in realizado com sucesso!");
                });

        // The distance limit applies only to orders with an address and only to types other than
        // "rec" and "acefo". An out-of-bounds "at" order may continue after confirming, for
        // approval by a manager, while any other type gets the distance alert and stops. For
        // example, a type "at" order 1500 m away shows the confirmation dialog, and one 800 m away
        // checks in directly.
        if (!isWithinBounds && mainData.getAddress() != null && !mainData.getType().equals("rec") && !mainData.getType().equals("acefo")) {
            if (mainData.getType().equals("at")) {
                new CustomDialogBuilder(this)
                        .setMessage("Você está tentando fazer check-in em um lugar fora do seu destino final. Seu gestor deverá aprovar seu check-in. Deseja continuar?")
                        .setPositiveButton("Sim", listener).setNegativeButton("Não", null).create().show();
                return;
            }

            sendAlert();
            return;
        }

        // Calls the listener directly; the null dialog and 0 button are never read by it.
        listener.onClick(null, 0);
    }

    @Subscribe
    public void onNewPosition(NewPositionAcquired event) {
        Location coordinate = event.getLocation();
        float distance = mainData.getDistanceTo(coordinate);
        mDistanceView.setText(Utils.formatDistance((int) distance));

        isWithinBounds = (int) distance <= MAXIMUM_CHECKIN_DISTANCE;
    }

    private void setScheduleTimeText() {
        Spanned scheduleTime = Html.fromHtml("Não Agendado");
        long tssTime = mainData.getStartScheduleTime();

        // A start of 0 or less counts as unscheduled and keeps the "Não Agendado" text; otherwise
        // the string resource receives the formatted start and end.
        if (tssTime > 0) {
            scheduleTime = Html.fromHtml(getResources().getString(R.string.os_main_schedule_time,
                    DateTimeUtils.format(tssTime, TIME_FORMAT),
                    DateTimeUtils.format(mainData.getEndScheduleTime(), TIME_FORMAT)));
        }

        mScheduleTime.setText(scheduleTime);

        long timeDiff = mainData.getTimeToStartScheduleTime(getContext());
        // Red when getTimeToStartScheduleTime is negative, black otherwise.
        int color = timeDiff < 0 ? R.color.dark_red : R.color.black;
        mScheduleTime.setTextColor(getResources().getColor(color));

    }

    private void initScheduleTime() {
        setScheduleTimeText();

        // INVISIBLE rather than GONE keeps the button's space in the layout. A finished order, or
        // one not allowed to schedule in the app, returns here before any listener is set.
        if (!mainData.isAllowedToScheduleInApp() || mainData.getStatus() == MainData.STATUS_FINISHED) {
            mEditScheduleTime.setVisibility(View.INVISIBLE);
            return;
        }

        mEditScheduleTime.setOnClickListener(v -> {
            OSData osItem = TMOS.getOSItem(getActivity(), mainData.getId());
            if (osItem != null) {
                long now = DateTimeUtils.now(getActivity());
                // Rescheduling needs a photo of the order taken within the last ten minutes: a
                // photo taken 9 minutes ago passes, one taken 11 minutes ago posts
                // RequestOSSchedulingPhoto and stops. When the order is not found locally, the
                // check is skipped.
                if (!StreamSupport.stream(osItem.getPhotoDataList())
                        .anyMatch(p -> now - p.getImageTime() < DateUtils.MINUTE_IN_MILLIS * 10)) {
                    MyApplication.bus.post(new RequestOSSchedulingPhoto());
                    return;
                }
            }

            long startScheduleTime = mainData.getStartScheduleTime();
            // An unscheduled order opens the picker at the current time instead of the zero value.
            if (startScheduleTime == 0L) {
                startScheduleTime = DateTimeUtils.now(getContext());
            }

            DateTimePickerDialog.create(getActivity(), startScheduleTime, time -> {
                // The end of the window is always the picked start plus 30 minutes; for example, a
                // pick of 14:00 sends a 14:00 to 14:30 window.
                long endTime = time + TimeUnit.MINUTES.toMillis(30);

                sendRequest(callback -> new OSUpdateScheduleTime(getContext(), mainData.getOSId(),
                        time, endTime) {

                    @Override
                    public void onPost(Context context, RequestManager.TimedTaskInfo result) {
                        // The callback comes first so the progress dialog closes; only then are
                        // the new times kept in memory, shown, and written to TMOS, so a failed
                        // request leaves the old schedule untouched everywhere.
                        callback.onResult(true, result);

                        mainData.setStartScheduleTime(time);
                        mainData.setEndScheduleTime(endTime);

                        setScheduleTimeText();
                        TMOS.updateScheduleTime(getContext(), mainData.getId(), mainData.getStartScheduleTime(),
                                mainData.getEndScheduleTime());
                    }

                    @Override
                    public void onFailure(Context context, RequestManager.TimedTaskInfo result) {
                        callback.onResult(false, result);
                    }

                    @Override
                    public boolean isUnique() {
                        return true;
                    }
                });
            });
        });
    }

    private void initLimitDate() {
        long slaTime = mainData.getSlaTime();
        // An SLA time of 0 means the order has no limit date, and the whole row is hidden.
        if (slaTime == 0) {
            mLimitDateWrapper.setVisibility(View.GONE);
            return;
        }

        mLimitDateWrapper.setVisibility(View.VISIBLE);

        mLimitDate.setText(getResources()
                .getString(R.string.os_main_limit_date,
                        DateTimeUtils.format(slaTime, TIME_FORMAT),
                        mainData.getHumanizedTimeToSLA(getContext())));

        long timeDiff = mainData.getTimeToSLA(getContext());
        // Red once getTimeToSLA is negative, meaning the limit has passed, black otherwise.
        int color = timeDiff < 0 ? R.color.dark_red : R.color.black;
        mLimitDate.setTextColor(getResources().getColor(color));
    }

    private void initIdentifierText() {
        String identifierText = mainData.getIdentifierText();

        // A null or empty identifier hides its row rather than showing a blank label.
        if (identifierText == null || identifierText.isEmpty()) {
            mIdentifierTextWrapper.setVisibility(View.GONE);
            return;
        }

        mIdentifierTextWrapper.setVisibility(View.VISIBLE);

        mIdentifierTextView.setText(identifierText);
    }

    /**
     * Tints every other visible row that has a background, starting with the first. For example,
     * with rows A (background), B (none), C (background but GONE), D and E (both with
     * backgrounds), A is tinted, B and C are skipped, D is left untinted and E is tinted.
     */
    private void setGreyLines() {
        boolean draw = true;
        for (int i = 0; i < mFieldListLinearLayout.getChildCount(); i++) {
            View child = mFieldListLinearLayout.getChildAt(i);

            if (child.getBackground() == null || child.getVisibility() == View.GONE) {
                continue;
            }

            if (!draw) {
                draw = true;
                continue;
            }

            child.getBackground().setColorFilter(getResources()
                            .getColor(R.color.quantum_grey100),
                    PorterDuff.Mode.MULTIPLY);
            draw = false;
        }
    }

    private void cancelOSButtonListener(EventButton eventButton) {
        // The first OSCancel call only checks whether cancellation is possible (justCheck = true,
        // empty reason, no images); the reason dialog opens only when that call succeeds.
        sendOSCancelRequest(true, "", null, () -> {

            cancelOSDialogView = getLayoutInflater().inflate(R.layout.dialog_cancel_os, null);

            EditText cancelReasonField = cancelOSDialogView.findViewById(R.id.cancel_os_reason);

            addAttachmentButton = cancelOSDialogView.findViewById(R.id.cancel_os_add_attachment);
            addAttachmentButton.setOnClickListener(view ->
                    PhotoUtils.showFileChooser(requireActivity(), OSItemMainFragment.this, CANCEL_OS_ATTACHMENT_REQUEST_CODE)
            );

            updateAttachmentsUI();

            AlertDialog.Builder dialogBuilder = new CustomDialogBuilder(this)
                    .setTitle("Cancelar a OS " + mainData.getOSId())
                    .setView(cancelOSDialogView)
                    .setPositiveButton("Confirmar Cancelamento", null)
                    .setNegativeButton("Voltar", null);

            // Closing the dialog in any way discards the picked images and marks the dialog as
            // gone for onCancelOSAttachmentSelected.
            dialogBuilder.setOnDismissListener(dialog -> {
                cancelOSAttachedImageURIList.clear();
                cancelOSDialogView = null;
            });

            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
            // Replacing the positive listener after show() keeps the dialog open on click, so it
            // stays visible when the request fails and is closed only by onOSCancelConfirm's
            // success path.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
                // Checked again because the order's status may have changed while the dialog was
                // open.
                if (!eventButton.isAllowed()) {
                    return;
                }

                List<File> attachedImages = new ArrayList<>();

                // Each picked URI is compressed into a new file in the order's directory, named
                // from the current time, and only these files are sent with the reason.
                for (Uri uri: cancelOSAttachedImageURIList) {
                    File image = PhotoData.getImageFile(mainData.getOSDir(requireActivity()),
                            DateTimeUtils.now(requireActivity()));
                    PhotoUtils.saveCompressedImage(requireActivity(), uri, image);
                    attachedImages.add(image);
                }

                onOSCancelConfirm(dialog, cancelReasonField.getText().toString(), attachedImages);
            });
        });
    }

    /**
     * The success callback runs only from onPost; failures reach sendRequest's callback, which
     * shows the error dialog instead.
     */
    private void sendOSCancelRequest(boolean justCheck, String cancelReason, List<File> attachedImages, RequestSuccessCallback callback) {
        sendRequest(generationCallback -> new OSCancel(requireActivity(), mainData.getOSId(),
                DateTimeUtils.now(requireActivity()), cancelReason, justCheck, attachedImages) {
            @Override
            public void onPost(Context context, RequestManager.TimedTaskInfo result) {
                generationCallback.onResult(true, result);
                callback.success();
            }

            @Override
            public void onFailure(Context context, RequestManager.TimedTaskInfo result) {
                generationCallback.onResult(false, result);
            }

            @Override
            public boolean isUnique() {
                return true;
            }
        });
    }

    interface RequestSuccessCallback {
        void success();
    }

    /**
     * An empty activity list returns false, which keeps the unproductive finish button hidden.
     */
    private boolean hasUnproductiveActivity() {
        for (ActivityData activityData: getServiceOrder().getActivityList()) {
            if (activityData.isUnproductive()) {
                return true;
            }
        }
        return false;
    }

    private void onCancelOSAttachmentSelected(int resultCode, Intent data) {
        // Results that arrive after the cancel dialog closed, canceled picks, and results without
        // a URI are all ignored.
        if (resultCode != Activity.RESULT_OK || cancelOSDialogView == null || data.getData() == null) {
            return;
        }

        cancelOSAttachedImageURIList.add(data.getData());
        updateAttachmentsUI();
    }

    /**
     * Rebuilds the whole attachment list on every change. Labels are numbered from 1 by position,
     * so removing the first of three images renumbers the rest as 1 and 2. Removal is by URI, so
     * if the same URI was added twice, the first match is removed.
     */
    private void updateAttachmentsUI() {
        ScrollView scrollLayout = cancelOSDialogView.findViewById(R.id.scroll_view_cancel_images);
        scrollLayout.setVisibility(View.GONE);
        LinearLayout attachmentsContainer = cancelOSDialogView.findViewById(R.id.cancel_os_attachments_container);
        attachmentsContainer.removeAllViews();

        String label = "ANEXAR IMAGEM";
        if (!cancelOSAttachedImageURIList.isEmpty()) {
            label = "ANEXAR OUTRA IMAGEM";
        }
        addAttachmentButton.setText(label);

        if (cancelOSAttachedImageURIList.isEmpty()) {
            return;
        }

        scrollLayout.setVisibility(View.VISIBLE);

        for (int i = 0; i < cancelOSAttachedImageURIList.size(); i++) {
            Uri image = cancelOSAttachedImageURIList.get(i);
            View attachmentView = LayoutInflater.from(requireActivity())
                    .inflate(R.layout.cancel_photo_attachment, attachmentsContainer, false);

            ImageView preview = attachmentView.findViewById(R.id.attachment_preview);
            TextView attachmentLabel = attachmentView.findViewById(R.id.attachment_label);
            ImageView removeButton = attachmentView.findViewById(R.id.attachment_remove);

            preview.setImageURI(image);
            attachmentLabel.setText("Imagem " + (i + 1));

            removeButton.setOnClickListener(v -> {
                cancelOSAttachedImageURIList.remove(image);
                updateAttachmentsUI();
            });
            attachmentsContainer.addView(attachmentView);
        }
    }

    /**
     * On success, the dialog is closed and the user goes back to the parent screen, since a
     * canceled order has nothing more to show here.
     */
    private void onOSCancelConfirm(AlertDialog alertDialog, String cancelReason, List<File> attachedImages) {
        sendOSCancelRequest(false, cancelReason, attachedImages, () -> {
            alertDialog.dismiss();
            ((OSPageActivity) requireActivity()).backToParentActivity();
        });

    }

    /**
     * Lets the caller build a TimedRequest that reports back through a RequestCallback supplied by
     * sendRequest, which closes the progress dialog.
     */
    interface RequestGenerationCallback {
        TimedRequest generate(RequestCallback callback);
    }

    interface RequestCallback {
        void onResult(boolean success, RequestManager.Task<?> result);
    }

    /**
     * Opens a progress dialog, builds the request with a callback that closes it, and sends the
     * request under OS_TYPE and the order's internal id. On failure, the error dialog appears only
     * while the activity is alive, and a missing error is replaced with a generic exception so its
     * message can be shown.
     */
    private void sendRequest(RequestGenerationCallback callback) {
        Dialog osPhotoDialog = CustomDialogBuilder.progressDialog(getActivity(), "Aguarde...");

        TimedRequest request = callback.generate((success, result) -> {
            osPhotoDialog.dismiss();

            if (!success && getActivity() != null && !getActivity().isDestroyed()) {
                if (result.error == null) {
                    result.error = new Exception("Um erro inesperado ocorreu.");
                }
                new CustomDialogBuilder(this).create("Erro", result.error.getMessage(), "Fechar", null,
                        null , null).show();
            }
        });

        RequestManager.getInstance(requireActivity()).send(RequestManager.OS_TYPE, mainData.getId(), request, null);
    }

    /**
     * Both the order and at least one team member must allow provisioning; an empty team yields
     * false.
     */
    private boolean canProvision() {
        if (!mainData.canProvision()) {
            return false;
        }

        for (TeamMembersEntity member : TMTeam.getFullMemberList(getActivity())) {
            if (member.canProvision()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Applies color, direction and format only when timeToSLA is at most `above`; larger values
     * leave the chronometer as it is. onResume passes 0 for a running OS and 999 for a finished
     * one, and the tick listener passes 999.
     */
    private void updateCountDown(long timeToSLA, boolean start, String format, int color, int above) {
        if (timeToSLA > above) {
            return;
        }

        mChronometer.setTextColor(color);
        mChronometer.setCountDown(start);
        mChronometer.setFormat(format);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CANCEL_OS_ATTACHMENT_REQUEST_CODE:
                onCancelOSAttachmentSelected(resultCode, data);
                break;
        }
    }

    /**
     * Runs in this order: location freshness, no other running order or open return travel,
     * MainData's own allowance check, and then the team journey check when the order needs one.
     * Each failed step reports false, and only after all of them pass does the callback receive
     * true. Both check-in and start travel use it.
     */
    private void validateCheckIn(Helpers.GenericCallback<Boolean> callback) {
        if (NavigationUtils.isLocationTooOld(getActivity())) {
            callback.callback(false);
            return;
        }

        if (anotherOSIsRunning()) {
            callback.callback(false);
            return;
        }

        mainData.checkCheckInAllowance(this, new MainData.CheckInAllowanceListener() {
            @Override
            public void onCheckInDisallowed() {
                callback.callback(false);
            }

            @Override
            public void onCheckInAllowed() {
                if (mainData.isJourneyNeeded()) {
                    validateIfMembersAreInJourney(success -> {
                        callback.callback(success);
                    });
                    return;
                }

                callback.callback(true);
            }
        });
    }

    private void addNewMaterialsInHand() {
        // The order's id is copied into osId before the request, so the result is stored under the
        // order the check-in was made for. The materials are fetched by the order's team id,
        // inserted into TMMaterialList, and the in-memory order reloads its material list when it
        // still exists.
        if (!mainData.canFetchMaterialsFromHand()) {
            return;
        }

        int osId = mainData.getId();

        RequestManager.getInstance(requireActivity()).send(new MaterialsInHand(getActivity(), mainData.getOSTeamId()) {
            @Override
            public void onPost(Context context, RequestManager.TaskInfo result) {
                super.onPost(context, result);

                List<UsedMaterialData> materialsInHand = response.getMaterialsInHand();
                TMMaterialList.insert(context, osId, materialsInHand);

                OSData osData = getServiceOrder();
                if (osData != null) {
                    osData.updateMaterialList(getActivity());
                }
            }
        }, null);
    }

    /**
     * The running order is compared by getOSId, while the open return travel is compared by
     * internal id (getId); either match with a different order shows its own alert and blocks.
     */
    private boolean anotherOSIsRunning() {
        MainData runningOS = TMOS.getRunningOS(getActivity());

        if (runningOS != null && runningOS.getOSId() != mainData.getOSId()) {
            sendAlert("Já há uma OS em execução! Se quiser fazer check-in em outra OS," +
                    " deve parar a que está em execução primeiro.");
            return true;
        }

        TMOS.OpenReturnTravel openReturnTravel = TMOS.getOpenReturnTravel(getActivity());
        if (openReturnTravel != null && openReturnTravel.getOSInternalId() != mainData.getId()) {
            sendAlert(getOpenReturnTravelBlockingMessage(openReturnTravel));
            return true;
        }

        return false;
    }

    private String getOpenReturnTravelBlockingMessage(TMOS.OpenReturnTravel openReturnTravel) {
        return "Existe um deslocamento de retorno em andamento. Finalize esse retorno antes de prosseguir.";
    }

    /**
     * Uses the same validation as check-in, then changes the status with no follow-up action.
     */
    private void startTravel(EventButton eventButton) {
        validateCheckIn(success -> {
            if (!success) {
                return;
            }

            updateStatus(eventButton, null);
        });
    }

    /**
     * Cancels the travel only after the user confirms; "Voltar" closes the dialog without a status
     * change.
     */
    private void cancelTravel(EventButton eventButton) {
        new CustomDialogBuilder(this)
                .create("Atenção", "Deseja realmente Cancelar o Deslocamento?", "Sim",
                        (dialog, which) -> updateStatus(eventButton, null),
                        "Voltar", null)
                .show();
    }

    /**
     * Counts the PAUSED events among the team events. With maxIntervals 3, a count of 2 shows a
     * last-interval warning and proceeds on "Entendi", a count of 3 or more is blocked, and a
     * count of 0 or 1 proceeds directly. With maxIntervals 0, every pause is blocked. The warning
     * check comes first, but a count of max - 1 is always below the maximum, so it never hides a
     * block.
     */
    private void validateMaxInterval(Helpers.GenericCallback<Void> callback) {
        final int maxIntervals = mainData.getMaxIntervals();
        final long intervalCount = StreamSupport.stream(
                getServiceOrder().getTeamEvents())
                .filter(evt -> evt.getType() == Event.PAUSED)
                .count();

        boolean cantInterval = (intervalCount >= maxIntervals);
        String alert = null;

        if (intervalCount == (maxIntervals - 1)) {
            alert = "Esse é o último pendenciamento possível de ser realizado nessa OS.";
        }

        if (alert != null) {
            new CustomDialogBuilder(this)
                    .create("Atenção", alert, "Entendi", (dialog, which) -> callback.callback(null), null, null)
                    .show();
            return;
        }

        String message = null;

        if (cantInterval) {
            // The plural "s" is added only when the maximum is greater than 1.
            message = "Não é possível proceder pois a quantidade máxima de " + maxIntervals + " pendenciamento" + (maxIntervals > 1 ? "s" : "")+ " foi atingida.";
        }

        if (message != null) {
            new CustomDialogBuilder(this)
                    .create("Pendenciamento não permitido", message, "Fechar", null, null, null)
                    .show();
            return;
        }

        callback.callback(null);
    }

    private void setGuidelinesText() {
        String guidelines = mainData.getGuidelines();

        int visibility = View.VISIBLE;
        // A null or empty text hides the pane and resets the text, so earlier guidelines do not
        // stay behind.
        if (guidelines == null || guidelines.isEmpty()) {
            visibility = View.GONE;
            guidelines = "";
        }

        requireView().findViewById(R.id.guidelines_pane).setVisibility(visibility);
        ((TextView) requireView().findViewById(R.id.guidelines)).setText(guidelines);
    }

    private void unregisterBus() {
        changeBus(false);
    }

    /**
     * Registers or unregisters only when the requested state differs from busRegistered, so each
     * registration is matched by exactly one unregistration.
     */
    private void changeBus(boolean register) {
        if (busRegistered == register) {
            return;
        }

        if (register) {
            MyApplication.bus.register(this);
        } else {
            MyApplication.bus.unregister(this);
        }

        busRegistered = register;
    }

    /**
     * The default check matches the order's current status against the allowed list; an empty list
     * never matches, so the button stays hidden.
     */
    private interface Condition {
        int[] getAllowedStatuses();

        default boolean isFulfilled(MainData mainData) {
            for (int status : getAllowedStatuses()) {
                if (mainData.getStatus() == status) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Passes the EventButton itself, not the view, so handlers can re-check isAllowed and read the
     * event id.
     */
    private interface OnClickListener {
        void onClick(EventButton eventButton);
    }

    /**
     * The click handler re-checks the condition, so a button whose visibility is stale cannot
     * start its action.
     */
    private class EventButton {
        private final HelpButton button;
        private final int eventId;
        private final Condition condition;

        public EventButton(View view, int id, int eventId, OnClickListener listener, Condition condition) {
            button = view.findViewById(id);
            this.eventId = eventId;
            button.setOnClickListener(l -> {
                if (!isAllowed()) {
                    return;
                }

                listener.onClick(EventButton.this);
            });

            this.condition = condition;
        }

        public void updateVisibility() {
            this.button.setVisibility(isAllowed() ? View.VISIBLE : View.GONE);
        }

        /**
         * Reads the outer mainData at call time, so the result follows the latest refresh or local
         * status change.
         */
        public boolean isAllowed() {
            return this.condition.isFulfilled(mainData);
        }

        public int getEventId() {
            return eventId;
        }
    }
}

/*
 * Base screen where a team member records journey markings by tapping status cards. Subclasses
 * supply the layout and a list of card-to-status pairs. onResume loads the member from the host,
 * which must be a TeamMemberParentActivity, and enables only the allowed cards. A tap runs
 * executeJourney, a chain of guard checks in which the first failing check shows a toast or dialog
 * and stops. When every check passes, the flow may ask which other members to include and whether
 * to close an open return travel, then hands off to the host's startFaceDetectActivity.
 */
package br.com.lordetia.esmeralda.temp_rory.jornada;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.data.TMBlockedJourney;
import br.com.lordetia.esmeralda.data.TMEarlyJourney;
import br.com.lordetia.esmeralda.data.TMExtraJourney;
import br.com.lordetia.esmeralda.data.TMJourney;
import br.com.lordetia.esmeralda.data.TMOS;
import br.com.lordetia.esmeralda.rest.models.TeamMembersEntity;
import br.com.lordetia.esmeralda.temp_rory.os.Utils;
import br.com.lordetia.esmeralda.temp_rory.os.info.Event;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class TeamMemberFragment extends Fragment
{
    public static final String TAG = "TeamMemberFragment";

    /**
     * Set in onCreateView; every card lookup reads it, so card methods only work once the view
     * exists.
     */
    protected View mView;
    /**
     * Reloaded from the host on every onResume and null before the first one; executeJourney and
     * its helpers all read it.
     */
    protected TeamMembersEntity mTeamMember;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(getLayoutId(), container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        mTeamMember = ((TeamMemberParentActivity) this.getActivity()).getMember();

        // Rerun on every resume so card states follow the member's current status after returning
        // from another screen.
        for (Pair<Integer, Integer> journeyCard : getJourneyCardMap()) {
            if (mTeamMember.isJourneyAllowed(getActivity(), journeyCard.second)) {   // verifica se está permitida a jornada
                // The listener is replaced on each resume; a card disabled later keeps its old
                // listener, but setClickable(false) stops taps from reaching it.
                activateCard(journeyCard.first).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        executeJourney(journeyCard.second);
                    }
                });
            } else {
                disableCard(journeyCard.first);
            }
        }
    }

    protected abstract int getLayoutId();

    /**
     * Disabled cards stay visible but are dimmed to 30% opacity.
     */
    protected void disableCard(Integer cardId) {
        CardView card = (CardView) mView.findViewById(cardId);
        card.setClickable(false);
        card.setAlpha(0.3f);
    }

    /**
     * Returns the card so the caller can attach its click listener.
     */
    protected CardView activateCard(int cardId) {
        CardView card = (CardView) mView.findViewById(cardId);
        card.setClickable(true);
        card.setAlpha(1f);
        return card;
    }

    /**
     * Each pair holds a card view id first and a journey status id second.
     */
    protected abstract List<Pair<Integer, Integer>> getJourneyCardMap();

    /**
     * Guards run in a fixed order: app permission, intermittent call, suspension, standby limit,
     * time window, running OS, extra-shift rules, and minimum interval. The first failure shows
     * its message and returns, so later checks never run.
     */
    protected void executeJourney(int statusId)
    {
        TeamMembersEntity.JourneyProfile jp = mTeamMember.getJourneyProfile(getContext());

        if (!jp.canExecuteJourneyInApp()) {// verifica se pode executar a jornada pelo app
            new CustomDialogBuilder(this)
                    .setTitle("Alerta")
                    .setMessage("Conforme seu perfil de Jornada você não pode executar jornada no aplicativo, se dirija até um relógio ponto.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        // Intermittent members need an accepted call for today only when starting a regular or
        // extra journey; other markings skip this check.
        if (mTeamMember.isIntermittent() && !mTeamMember.hasAcceptedJourneyCallToday(getActivity())
                && (statusId == TeamMembersEntity.IN_JOURNEY || statusId == TeamMembersEntity.EXTRA_IN_JOURNEY)) {
            Toast.makeText(getActivity(), "Você não possui nenhuma convocação aceita para hoje.", Toast.LENGTH_LONG).show();
            return;
        }

        long blockedEndTime = TMBlockedJourney.getEndTime(getActivity(), mTeamMember.getId());
        // The suspension holds while now is strictly before the stored end time, so a marking made
        // exactly at the end time passes.
        if (DateTimeUtils.now(getContext()) < blockedEndTime) {
            String formattedTime = DateTimeUtils.format(blockedEndTime, "dd/MM/yyyy HH:mm");
            Toast.makeText(getActivity(), "Jornada suspensa até " + formattedTime, Toast.LENGTH_LONG).show();
            return;
        }

        // The standby limit applies only to entering standby; a non-null message means the limit
        // is reached.
        if (statusId == TeamMembersEntity.IN_STANDBY) {
            String standbyLimitError = mTeamMember.getStandbyLimitErrorMessage(getActivity());
            if (standbyLimitError != null) {
                new CustomDialogBuilder(getActivity())
                        .setTitle("Limite de Sobreaviso")
                        .setMessage(standbyLimitError)
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }
        }

        // verifica a restrição de horário da marcação
        TeamMembersEntity.PeriodPart periodPart = mTeamMember.getPeriodPart(getActivity(), statusId);
        // Bounds are minute counts read as a time of day, and -1 means there is no bound on that
        // side. Both ends are inclusive.
        if (periodPart != null && periodPart.getRestriction() != null) {
            int currentMinutes = DateTimeUtils.getCurrentTimeMinutes(getContext());
            int lowerBound = periodPart.getLowerBound();
            if (lowerBound != -1 && currentMinutes < lowerBound) {
                // Multiplying by 60000L keeps the math in long, and formatting in UTC turns the
                // offset into a time of day, e.g. 480 → 28,800,000 ms → "08:00".
                Toast.makeText(getActivity(), "Aguarde até as " + DateTimeUtils.formatUTC(lowerBound * 60000L, "HH:mm") + " para " + this.getJourneyText(statusId), Toast.LENGTH_LONG).show();
                return;
            }

            int upperBound = periodPart.getUpperBound();
            if (upperBound != -1 && currentMinutes > upperBound) {
                Toast.makeText(getActivity(), "Não é possível " + getJourneyText(statusId) + " após as " + DateTimeUtils.formatUTC(upperBound * 60000L, "HH:mm"), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Thanks to short-circuiting, the running OS is looked up only when ending a journey whose
        // profile forbids an open OS.
        if (statusId == TeamMembersEntity.OUT_OF_JOURNEY && !jp.canFinishWithRunningOS() && TMOS.getRunningOS(getActivity()) != null) {
            // verifica se pode terminar jornada com OS aberta
            Toast.makeText(getActivity(), "Não é possível finalizar a jornada com OS em execução!", Toast.LENGTH_LONG).show();
            return;
        }

        // With an extra journey time configured (not -1), a conventional journey must come first
        // and a justification may be requested. Otherwise a scheduled extra journey must exist and
        // its start time must have arrived.
        if (statusId == TeamMembersEntity.EXTRA_IN_JOURNEY) {
            if (jp.getExtraJourneyTime() != -1) {
                if (!mTeamMember.isExtraJourneyAllowed(getActivity())) {
                    Toast.makeText(getActivity(), "Não é possível iniciar o Terceiro Turno antes de realizar uma Jornada Convencional", Toast.LENGTH_LONG).show();
                    return;
                }
                // The justification path calls the host directly with an empty member list,
                // skipping the interval check and the return-travel prompt below.
                if (jp.canJustifyExtraJourney()) {
                    final EditText justificationField;
                    AlertDialog justifyDialog;
                    CustomDialogBuilder builder = new CustomDialogBuilder(getActivity());
                    LayoutInflater inflater = requireActivity().getLayoutInflater();
                    View content = inflater.inflate(R.layout.dialog_justify_extra_journey, null);
                    justificationField = (EditText) content.findViewById(R.id.justification);
                    builder.setView(content)
                            .setPositiveButton("Justificar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ((TeamMemberParentActivity) getActivity()).startFaceDetectActivity(statusId, new ArrayList<TeamMembersEntity>(), justificationField.getText().toString());
                                }
                            })
                            .setNegativeButton("Cancelar", null);
                    justifyDialog = builder.create();
                    // Opens the keyboard along with the dialog so the justification field can be
                    // typed into at once.
                    justifyDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    justifyDialog.show();
                    return;
                }
            } else {
                TeamMembersEntity.SpecialJourney journey = TMExtraJourney.getNextExtraJourney(getActivity(), mTeamMember.getId());

                if (journey == null) {// não achou terceiro turno para executar
                    Toast.makeText(getActivity(), "Terceiro turno não encontrado!", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // A positive diff means the shift has not started yet, e.g. 5,400,000 ms left
                    // is shown as "Aguarde 1 hora, 30 minutos".
                    long diff = journey.getStartDate() - DateTimeUtils.now(getContext());
                    if (diff > 0) {
                        this.toastMilisToReadableTime(diff);
                        return;
                    }
                }
            }
        }

        // The interval check applies only when a last journey exists (status not -1), except for a
        // journey start when an early journey is recorded.
        if (mTeamMember.getLastJourney(getContext()).getStatus() != -1 &&
            (statusId != TeamMembersEntity.IN_JOURNEY || !TMEarlyJourney.hasEarlyJourney(getActivity(), mTeamMember.getId()))
        ) {// se tiver lastJourney e não for primeira entrada de jornada
            long minTime = this.getMinimumTimeSinceLastJourney(statusId);
            if (minTime > 0) {// se houver tempo mínimo para validar, vai validar
                long timeSinceLastJourney = TMJourney.getTimeSinceLastJourney(getActivity(), mTeamMember.getId());
                // A -1 elapsed time skips the check, and equal or greater times pass. E.g. min
                // 3,600,000 with 3,000,000 elapsed waits 600,000 → "Aguarde 10 minutos".
                if (timeSinceLastJourney != -1 && timeSinceLastJourney < minTime) {// se não passou o temp mínimo
                    this.toastMilisToReadableTime(minTime - timeSinceLastJourney);
                    return;
                }
            }
        }

        List<TeamMembersEntity> otherMembers;
        // Entering standby with eligible colleagues opens a selection dialog. Leaving standby
        // brings along every eligible colleague without asking, and any other status involves this
        // member alone.
        if (statusId == TeamMembersEntity.IN_STANDBY) {
            otherMembers = ((TeamMemberParentActivity) getActivity()).getOtherMembersThatCanExecuteJourney(TeamMembersEntity.IN_STANDBY);
            if (otherMembers.size() > 0) {
                this.startMultiSelectDialog(statusId, otherMembers);

                return;
            }
        } else if (statusId == TeamMembersEntity.OUT_OF_STANDBY) {
            otherMembers = ((TeamMemberParentActivity) getActivity()).getOtherMembersThatCanExecuteJourney(TeamMembersEntity.OUT_OF_STANDBY);
        } else {
            otherMembers = new ArrayList<TeamMembersEntity>();
        }

        this.startJourneyAfterReturnTravelValidation(statusId, otherMembers, null);
    }

    /**
     * Splits the duration into hours, minutes and seconds, drops zero parts and leftover
     * milliseconds, and adds a plural "s" above 1. E.g. 3,723,000 → "Aguarde 1 hora, 2 minutos, 3
     * segundos". Under one second it shows just "Aguarde ".
     */
    protected void toastMilisToReadableTime(long milis) {
        long hours = TimeUnit.MILLISECONDS.toHours(milis);
        milis -= TimeUnit.HOURS.toMillis(hours);

        String message = "";

        if (hours > 0) {
            message += hours + " hora";
            if (hours > 1) {
                message += "s";
            }
        }

        long minutes = TimeUnit.MILLISECONDS.toMinutes(milis);
        if (minutes > 0) {
            if (!message.equals("")) message += ", ";
            message += minutes + " minuto";
            if (minutes > 1) {
                message += "s";
            }
        }

        milis -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milis);
        if (seconds > 0) {
            if (!message.equals("")) message += ", ";
            message += seconds + " segundo";
            if (seconds > 1) {
                message += "s";
            }
        }

        Toast.makeText(this.getActivity(), "Aguarde " + message, Toast.LENGTH_LONG).show();
    }

    /**
     * A journey start uses the gap between journeys, and the listed markings use the gap between
     * markings. Any other status, such as IN_STANDBY or EXTRA_IN_JOURNEY, returns -1, and callers
     * treat any value of zero or less as no minimum.
     */
    private long getMinimumTimeSinceLastJourney(int statusId) {
        TeamMembersEntity.JourneyProfile jp = mTeamMember.getJourneyProfile(getContext());

        if (statusId == TeamMembersEntity.IN_JOURNEY) {// entrada de jornada
            return jp.getTimeBetweenJourney();
        } else if (statusId == TeamMembersEntity.LUNCHING
                || statusId == TeamMembersEntity.BACK_FROM_LUNCH
                || statusId == TeamMembersEntity.OUT_OF_JOURNEY
                || statusId == TeamMembersEntity.EXTRA_START_BREAK
                || statusId == TeamMembersEntity.EXTRA_BACK_FROM_BREAK
                || statusId == TeamMembersEntity.EXTRA_OUT_OF_JOURNEY
                || statusId == TeamMembersEntity.OUT_OF_STANDBY
        ) {
            return jp.getTimeBetweenMarkings();
        }

        return -1;
    }

    /**
     * Takes the card's first child label, lowercased, to fill in messages; falls back to "executar
     * jornada" when there is no mapped card or no TextView child.
     */
    private String getJourneyText(int statusId) {
        CardView card = this.getCardViewFromJourney(statusId);
        if (card != null) {
            View tx = card.getChildAt(0);

            if (tx != null && tx instanceof TextView) {
                return ((TextView) tx).getText().toString().toLowerCase();
            }
        }

        return "executar jornada";
    }

    /**
     * Returns null when the status has no pair, or when its first matching pair's view is not a
     * CardView.
     */
    private CardView getCardViewFromJourney(int statusId) {
        for (Pair<Integer, Integer> journeyCard : getJourneyCardMap()) {
            if (journeyCard.second == statusId) {
                View v = mView.findViewById(journeyCard.first);
                if (v instanceof CardView) {
                    return (CardView) v;
                } else {
                    return null;
                }
            }
        }

        return null;
    }

    // seleciona os outros membros que também devem executar a jornada
    private void startMultiSelectDialog(final int statusId, List<TeamMembersEntity> teamMembers) {
        final List<TeamMembersEntity> selectedMembers = new ArrayList<>();
        String[] items = new String[teamMembers.size()];
        boolean[] itemsChecked = new boolean[teamMembers.size()];
        for (int i = 0; i < teamMembers.size(); i++) {
            items[i] = teamMembers.get(i).getName();
            itemsChecked[i] = true;
            selectedMembers.add(teamMembers.get(i));
        }

        TypedValue typedValue = new TypedValue();
        // The header padding comes from the theme's dialogPreferredPadding so it lines up with the
        // dialog's own content.
        getActivity().getTheme().resolveAttribute(com.google.android.material.R.attr.dialogPreferredPadding, typedValue, true);
        int dialogPadding = TypedValue.complexToDimensionPixelSize(typedValue.data, getActivity().getResources().getDisplayMetrics());

        TextView headerTxtView = new TextView(getActivity());
        headerTxtView.setPadding(dialogPadding, dialogPadding, dialogPadding, 0);
        headerTxtView.setTypeface(null, Typeface.BOLD);
        headerTxtView.setTextColor(Color.BLACK);
        headerTxtView.setTextSize(15);
        headerTxtView.setText("Selecione os membros que também devem " + this.getJourneyText(statusId));

        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.MultiChoiceAlertDialog);

        AlertDialog.Builder builder = new CustomDialogBuilder(this)
                .setCustomTitle(headerTxtView)
                .setCancelable(false)
                .setMultiChoiceItems(items, itemsChecked, (dialog, which, isChecked) -> {
                    // Checking appends and unchecking removes by equals; the contains test avoids
                    // removing an entry that is not there.
                    if (isChecked) {
                        // If the user checked the item, add it to the selected items
                        selectedMembers.add(teamMembers.get(which));
                    } else if (selectedMembers.contains(teamMembers.get(which))) {
                        // Else, if the item is already in the array, remove it
                        selectedMembers.remove(teamMembers.get(which));
                    }
                })
                .setPositiveButton("OK", (dialog, id) -> {
                    // An empty selection still goes ahead, with no other members.
                    startJourneyAfterReturnTravelValidation(statusId, selectedMembers, null);
                    dialog.dismiss();
                })
                .setNeutralButton("Cancelar", (dialog, id) -> {
                    dialog.dismiss();
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only the two end-of-journey statuses look for an open return travel; all other statuses, and
     * the case with none open, go straight to face detection.
     */
    private void startJourneyAfterReturnTravelValidation(int statusId, List<TeamMembersEntity> selectedMembers, String justification) {
        if (!this.mustFinishReturnTravelBeforeJourney(statusId)) {
            this.startFaceDetectActivity(statusId, selectedMembers, justification);
            return;
        }

        TMOS.OpenReturnTravel lastReturn = TMOS.getOpenReturnTravel(getActivity());
        if (lastReturn == null) {
            this.startFaceDetectActivity(statusId, selectedMembers, justification);
            return;
        }

        new CustomDialogBuilder(this)
                .setTitle("Atenção")
                .setMessage("Existe uma OS em deslocamento de retorno. Deseja encerrar esse deslocamento antes de encerrar a jornada?")
                .setCancelable(false)
                .setPositiveButton("Encerrar deslocamento e jornada", (dialog, id) -> {
                    // The journey continues only after the return-travel event is reported.
                    // isAdded stops the callback if the fragment was detached in the meantime,
                    // when getActivity would be null.
                    Utils.reportReturnTravelEvent(requireContext(), lastReturn.getOSInternalId(), Event.RETURN_TRAVEL_FINISHED, () -> {
                        if (!TeamMemberFragment.this.isAdded()) {
                            return;
                        }

                        this.startFaceDetectActivity(statusId, selectedMembers, justification);
                    });
                })
                .setNegativeButton("Encerrar jornada", (dialog, id) -> {
                    // This choice ends the journey and leaves the return travel open.
                    this.startFaceDetectActivity(statusId, selectedMembers, justification);
                })
                .show();
    }

    /**
     * Every path of executeJourney ends here, except the extra-shift justification dialog, which
     * calls the host itself.
     */
    private void startFaceDetectActivity(int statusId, List<TeamMembersEntity> selectedMembers, String justification) {
        ((TeamMemberParentActivity) getActivity()).startFaceDetectActivity(statusId, selectedMembers, justification);
    }

    private boolean mustFinishReturnTravelBeforeJourney(int statusId) {
        return statusId == TeamMembersEntity.OUT_OF_JOURNEY || statusId == TeamMembersEntity.EXTRA_OUT_OF_JOURNEY;
    }
}

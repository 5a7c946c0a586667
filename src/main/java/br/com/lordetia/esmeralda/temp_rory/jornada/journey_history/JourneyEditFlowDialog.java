/*
 * Runs a two-step Android dialog flow that requests edits to journey markings. First comes a form
 * where each entry gets a new date and time from a picker and a reason is typed, then a review
 * dialog whose confirm button sends a JourneyEditionRequest built from the draft. The static open
 * method validates the timezone and builds the draft before any UI appears. The instance observes
 * the hosting fragment's lifecycle. A request result that arrives while the fragment is not
 * resumed is parked in the pending fields and delivered from onResume, and onDestroy tears the
 * flow down. The flags flowCleaned, sending and terminalResultHandled together make cleanup run
 * once and let one result per send be handled.
 */
package br.com.lordetia.esmeralda.temp_rory.jornada.journey_history;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import br.com.lordetia.esmeralda.rest.RequestManager;
import br.com.lordetia.esmeralda.rest.models.JourneyEditionRequestEntity;
import br.com.lordetia.esmeralda.rest.requests.JourneyEditionRequest;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;
import br.com.lordetia.esmeralda.widgets.DateTimePickerDialog;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.TimeZone;

public final class JourneyEditFlowDialog implements JourneyEditionRequest.Callback, DefaultLifecycleObserver {

    /**
     * Records which request result is parked while the UI cannot show it. NONE means nothing is
     * waiting.
     */
    private enum PendingResult {
        NONE,
        SUCCESS,
        FAILURE
    }

    /**
     * Weak reference, so every use goes through getFragment and must handle null once the fragment
     * is gone.
     */
    private final WeakReference<Fragment> fragment;

    private JourneyEditDraft draft;
    private Runnable onConfirmed;
    private WeakReference<FragmentActivity> pickerActivity;

    private AlertDialog formDialog;
    private AlertDialog reviewDialog;
    private EditText reasonInput;
    private Button confirmButton;

    /**
     * True from a send until its result is dispatched or the flow is cleaned. It blocks double
     * sends and stops the dismiss listeners from cleaning up while a request is in flight.
     */
    private boolean sending;
    /**
     * Set by the Voltar button, so the review dialog's dismiss listener can tell going back to the
     * form apart from closing the flow.
     */
    private boolean reviewReturningToForm;
    /**
     * Once true the flow is finished: the UI entry points return early and cleanupFlow does
     * nothing more.
     */
    private boolean flowCleaned;
    /**
     * Cleared at the start of each send. While it is true, further onSuccess and onFailure calls
     * are ignored.
     */
    private boolean terminalResultHandled;

    private PendingResult pendingResult = PendingResult.NONE;
    private JourneyEditionRequestEntity pendingSuccess;
    private String pendingFailure;

    private JourneyEditFlowDialog(
            Fragment fragment,
            JourneyEditDraft draft,
            Runnable onConfirmed
    ) {
        this.fragment = new WeakReference<>(fragment);
        this.draft = draft;
        this.onConfirmed = onConfirmed;
        // Registering here lets onResume and onDestroy reach this object until cleanupFlow removes
        // it.
        fragment.getLifecycle().addObserver(this);
    }

    public static void open(
            Fragment fragment,
            int teamMemberId,
            String teamMemberName,
            String employeeTimezone,
            List<JourneyHistoryItem> items,
            Runnable onConfirmed
    ) {
        // Checked before the draft exists, so an unusable timezone shows only a toast and no
        // observer is registered.
        if (!JourneyTimezoneValidator.isValidIanaTimezone(employeeTimezone)) {
            Toast.makeText(
                    fragment.requireContext(),
                    "O fuso oficial do colaborador ainda não está disponível.",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        JourneyEditDraft draft = new JourneyEditDraft(
                teamMemberId,
                teamMemberName,
                employeeTimezone,
                items
        );
        // Empty when no item was both selected and selectable. In that case the flow object is
        // never created.
        if (draft.getEntries().isEmpty()) {
            Toast.makeText(
                    fragment.requireContext(),
                    "Selecione ao menos uma marcação.",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        new JourneyEditFlowDialog(fragment, draft, onConfirmed).showForm();
    }

    private void showForm() {
        Fragment currentFragment = getFragment();
        if (flowCleaned || draft == null || currentFragment == null || !currentFragment.isAdded()) return;

        Context context = currentFragment.requireContext();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(context, 16);
        content.setPadding(padding, 0, padding, 0);
        TextView header = text(context, "Altere a data e o horário de cada marcação selecionada.");
        header.setPadding(0, padding, 0, padding);
        content.addView(header);

        for (JourneyEditDraft.Entry entry : draft.getEntries()) {
            addEntryRow(content, entry);
        }

        TextView reasonTitle = text(context, "Motivo (obrigatório)");
        reasonTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        content.addView(reasonTitle);

        reasonInput = new EditText(context);
        reasonInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        reasonInput.setGravity(Gravity.TOP | Gravity.START);
        reasonInput.setMinLines(3);
        reasonInput.setHint("Informe o motivo da solicitação");
        content.addView(reasonInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(content);

        // The positive button is given a null listener here and its real one in the show listener.
        // Builder button listeners dismiss the dialog, whereas the overridden click lets the form
        // stay open when the reason is blank.
        formDialog = new AlertDialog.Builder(context)
                .setTitle("Solicitar edição")
                .setView(scrollView)
                .setNegativeButton("Cancelar", (dialog, which) -> cleanupFlow())
                .setPositiveButton("Revisar", null)
                .create();
        formDialog.setOnShowListener(dialog -> formDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> reviewForm()));
        formDialog.setOnCancelListener(dialog -> cleanupFlow());
        // Moving on to review does not dismiss the form, because the review opens on top of it. A
        // dismiss here therefore means the user left, unless a send or a parked result is pending,
        // which the flow must keep so the result can still be handled.
        formDialog.setOnDismissListener(dialog -> {
            if (!flowCleaned && !sending && pendingResult == PendingResult.NONE) {
                cleanupFlow();
            }
        });
        formDialog.show();
    }

    private void addEntryRow(LinearLayout parent, JourneyEditDraft.Entry entry) {
        Context context = parent.getContext();
        LinearLayout block = new LinearLayout(context);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setPadding(0, dp(context, 8), 0, dp(context, 12));

        TextView title = text(context, "Data: " + formatLocalDate(entry));
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        block.addView(title);
        block.addView(text(context, "Anterior: " + formatLocalDateTime(entry)));
        block.addView(text(context, "Somente a data e o horário poderão ser alterados."));

        Button button = new Button(context);
        button.setText("Escolher nova data e horário");
        TextView newValue = text(context, "Novo: não informado");
        // Entries without an original UTC instant cannot be edited. showDateTimePicker repeats the
        // check.
        button.setEnabled(entry.getOldTimeUtc() != null);
        button.setOnClickListener(view -> showDateTimePicker(entry, newValue, button));

        block.addView(button);
        block.addView(newValue);
        parent.addView(block);
    }

    private void showDateTimePicker(
            JourneyEditDraft.Entry entry,
            TextView newValue,
            Button button
    ) {
        Fragment currentFragment = getFragment();
        if (flowCleaned || draft == null || currentFragment == null || !currentFragment.isAdded()) return;

        if (entry.getOldTimeUtc() == null) {
            Toast.makeText(
                    currentFragment.requireContext(),
                    "O instante UTC original não está disponível para esta marcação.",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        FragmentActivity activity = currentFragment.requireActivity();
        // Remembered so cleanupFlow can close the picker's fragments even after the fragment
        // reference is gone.
        pickerActivity = new WeakReference<>(activity);
        DateTimePickerDialog.create(
                activity,
                entry.getOldTimeUtc() * 1000L,
                TimeZone.getTimeZone(draft.getEmployeeTimezone()),
                selectedMillis -> {
                    // The picker may answer after the flow ended or while the fragment is paused.
                    // The selection is then dropped.
                    if (flowCleaned || !isUiActive()) return;

                    // Integer division back to seconds drops the sub-second part, so 90500 ms
                    // becomes 90.
                    entry.setNewTimeUtc(selectedMillis / 1000L);
                    newValue.setText("Novo: " + formatLocalDateTime(entry.getNewTimeUtc()));
                    button.setText("Alterar data e horário");
                },
                this::showDateTimePickerError
        );
    }

    /**
     * Only the reason is checked here. Missing new times are caught later by
     * validateForConfirmation inside confirm.
     */
    private void reviewForm() {
        if (flowCleaned || draft == null || reasonInput == null) return;

        draft.setReason(reasonInput.getText().toString());
        if (draft.getReason().trim().isEmpty()) {
            reasonInput.setError("Informe o motivo da solicitação.");
            return;
        }
        showReview();
    }

    private void showDateTimePickerError(String message) {
        Fragment currentFragment = getFragment();
        if (currentFragment == null || !isUiActive()) return;

        Toast.makeText(
                currentFragment.requireContext(),
                message == null || message.trim().isEmpty()
                        ? "Não foi possível converter a data e o horário no fuso oficial."
                        : message,
                Toast.LENGTH_LONG
        ).show();
    }

    private void showReview() {
        Fragment currentFragment = getFragment();
        if (flowCleaned || draft == null || currentFragment == null || !currentFragment.isAdded()) return;

        Context context = currentFragment.requireContext();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(context, 16);
        content.setPadding(padding, 0, padding, 0);

        for (JourneyEditDraft.Entry entry : draft.getEntries()) {
            TextView title = text(context, "Data: " + formatLocalDate(entry));
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            content.addView(title);
            String newValue = entry.getNewTimeUtc() == null
                    ? "não informado"
                    : formatLocalDateTime(entry.getNewTimeUtc());
            content.addView(text(context, "Anterior: " + formatLocalDateTime(entry)));
            content.addView(text(context, "Novo: " + newValue));
            content.addView(text(context, "\n"));
        }

        TextView reason = text(context, "Motivo:\n" + draft.getReason());
        reason.setPadding(0, padding, 0, padding);
        content.addView(reason);

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(content);

        reviewDialog = new AlertDialog.Builder(context)
                .setTitle("Revisar solicitação")
                .setView(scrollView)
                .setNegativeButton("Voltar", (dialog, which) -> {
                    // Must be set before dismiss, because the dismiss listener reads it
                    // synchronously.
                    reviewReturningToForm = true;
                    dialog.dismiss();
                })
                .setPositiveButton("Confirmar", null)
                .create();
        reviewDialog.setOnShowListener(dialog -> {
            confirmButton = reviewDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            confirmButton.setOnClickListener(view -> confirm());
        });
        reviewDialog.setOnCancelListener(dialog -> cleanupFlow());
        // After Voltar only the review references are dropped and the form underneath stays
        // usable. Any other dismiss ends the flow unless a send is in flight.
        reviewDialog.setOnDismissListener(dialog -> {
            if (reviewReturningToForm) {
                reviewReturningToForm = false;
                confirmButton = null;
                reviewDialog = null;
                return;
            }
            if (!flowCleaned && !sending) cleanupFlow();
        });
        reviewDialog.show();
    }

    private void confirm() {
        Fragment currentFragment = getFragment();
        // isUiActive also requires the RESUMED state, so a tap that arrives while the fragment is
        // pausing does nothing.
        if (flowCleaned || draft == null || reasonInput == null
                || sending || currentFragment == null || !isUiActive()) return;

        // Reads the text again so the request carries what is in the field at confirmation time.
        draft.setReason(reasonInput.getText().toString());
        String validationError = draft.validateForConfirmation();
        if (validationError != null) {
            Toast.makeText(currentFragment.requireContext(), validationError, Toast.LENGTH_LONG).show();
            return;
        }

        // Reopens the result gate so this send's callback is accepted. A failed earlier attempt
        // left the flag true.
        terminalResultHandled = false;
        setSending(true);
        try {
            RequestManager.getInstance(currentFragment.requireActivity()).send(
                    new JourneyEditionRequest(currentFragment.requireContext(), draft, this),
                    currentFragment.requireActivity()
            );
        } catch (RuntimeException exception) {
            // A synchronous exception takes the same parked-result path as a network failure,
            // which re-enables the buttons and shows the message.
            onFailure(exception.getMessage());
        }
    }

    /**
     * While a send runs, Confirmar is disabled and relabelled, Voltar is disabled, and back-key
     * and outside-touch cancel are turned off. Passing false restores all four.
     */
    private void setSending(boolean value) {
        sending = value;
        if (confirmButton != null) {
            confirmButton.setEnabled(!value);
            confirmButton.setText(value ? "Enviando..." : "Confirmar");
        }
        if (reviewDialog != null) {
            Button backButton = reviewDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (backButton != null) backButton.setEnabled(!value);
            reviewDialog.setCancelable(!value);
            reviewDialog.setCanceledOnTouchOutside(!value);
        }
    }

    /**
     * Results and picker selections are shown only when the fragment is attached and at least
     * RESUMED.
     */
    private boolean isUiActive() {
        Fragment currentFragment = getFragment();
        return currentFragment != null
                && currentFragment.isAdded()
                && !currentFragment.isDetached()
                && currentFragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    @Override
    public void onSuccess(JourneyEditionRequestEntity entity) {
        // The first result wins. A second callback is dropped while one is parked or after one was
        // handled.
        if (terminalResultHandled || pendingResult != PendingResult.NONE) return;
        pendingSuccess = entity;
        pendingResult = PendingResult.SUCCESS;
        dispatchPendingResult();
    }

    @Override
    public void onFailure(String message) {
        if (terminalResultHandled || pendingResult != PendingResult.NONE) return;
        pendingFailure = message;
        pendingResult = PendingResult.FAILURE;
        dispatchPendingResult();
    }

    /**
     * There are three outcomes. If the fragment is gone, the result is discarded and marked
     * handled. If it is present but not resumed, the result stays parked for onResume. Otherwise
     * it is consumed exactly once.
     */
    private void dispatchPendingResult() {
        if (pendingResult == PendingResult.NONE) return;

        if (getFragment() == null) {
            discardPendingResult();
            terminalResultHandled = true;
            sending = false;
            return;
        }

        if (!isUiActive()) return;

        PendingResult result = pendingResult;
        JourneyEditionRequestEntity entity = pendingSuccess;
        String message = pendingFailure;

        // Cleared before the handlers run, so a re-entrant dispatch finds nothing to deliver.
        pendingResult = PendingResult.NONE;
        pendingSuccess = null;
        pendingFailure = null;
        terminalResultHandled = true;
        setSending(false);

        if (result == PendingResult.SUCCESS) {
            handleSuccess(entity);
        } else {
            handleFailure(message);
        }
    }

    private void handleSuccess(JourneyEditionRequestEntity entity) {
        Fragment currentFragment = getFragment();
        if (currentFragment == null || !isUiActive()) return;

        Toast.makeText(
                currentFragment.requireContext(),
                "Solicitação enviada para análise.",
                Toast.LENGTH_LONG
        ).show();
        // cleanupFlow nulls onConfirmed, so the callback is copied first and runs only after the
        // dialogs are closed.
        Runnable callback = onConfirmed;
        cleanupFlow();
        if (callback != null) callback.run();
    }

    /**
     * Dialogs stay open and setSending(false) already re-enabled the buttons, so the user can fix
     * the problem and confirm again.
     */
    private void handleFailure(String message) {
        Fragment currentFragment = getFragment();
        if (currentFragment == null || !isUiActive()) return;

        Toast.makeText(
                currentFragment.requireContext(),
                formatFailureMessage(message),
                Toast.LENGTH_LONG
        ).show();
    }

    @NonNull
    private CharSequence formatFailureMessage(String message) {
        String safeMessage = message == null || message.trim().isEmpty()
                ? "Não foi possível enviar a solicitação."
                : message;

        // The message is parsed as HTML, so markup in a server message is rendered. API 24 and
        // later use the flag overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(safeMessage, Html.FROM_HTML_MODE_LEGACY);
        }

        //noinspection deprecation
        return Html.fromHtml(safeMessage);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        dispatchPendingResult();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Uses the owner's lifecycle directly so the observer is removed even if the weak fragment
        // reference no longer resolves.
        cleanupFlow(owner.getLifecycle());
    }

    private void cleanupFlow() {
        Fragment currentFragment = getFragment();
        cleanupFlow(currentFragment == null ? null : currentFragment.getLifecycle());
    }

    private void cleanupFlow(@Nullable Lifecycle lifecycle) {
        if (flowCleaned) return;

        // The flags are set before any dialog is dismissed, so the dismiss listeners fired below
        // see flowCleaned and do not re-enter cleanup.
        flowCleaned = true;
        sending = false;
        terminalResultHandled = true;
        discardPendingResult();

        if (lifecycle != null) {
            lifecycle.removeObserver(this);
        }

        // Closes the picker first, then the review dialog, then the form beneath it.
        dismissDateTimePickerSafely();
        dismissDialogSafely(reviewDialog);
        dismissDialogSafely(formDialog);

        reasonInput = null;
        confirmButton = null;
        reviewDialog = null;
        formDialog = null;
        pickerActivity = null;
        // Dropping the draft means formatLocalDateTime and formatLocalDate must not run after
        // cleanup, since they read the timezone from it.
        draft = null;
        onConfirmed = null;
    }

    private void dismissDateTimePickerSafely() {
        FragmentActivity activity = (pickerActivity == null) ? null : pickerActivity.get();
        if (activity == null) return;

        try {
            FragmentManager manager = activity.getSupportFragmentManager();
            // Looks up possible picker fragments by these two tags. Only those that are
            // DialogFragments are dismissed.
            dismissDialogFragmentSafely(manager.findFragmentByTag("timePicker"));
            dismissDialogFragmentSafely(manager.findFragmentByTag("dateTimePicker"));
        } catch (IllegalArgumentException | IllegalStateException ignored) {
        }
    }

    private void dismissDialogFragmentSafely(@Nullable Fragment picker) {
        if (picker instanceof DialogFragment) {
            ((DialogFragment) picker).dismissAllowingStateLoss();
        }
    }

    private void dismissDialogSafely(@Nullable AlertDialog dialog) {
        try {
            // The window may already be gone when this runs, so those exceptions are swallowed.
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (IllegalArgumentException | WindowManager.BadTokenException ignored) {
        }
    }

    private void discardPendingResult() {
        pendingResult = PendingResult.NONE;
        pendingSuccess = null;
        pendingFailure = null;
    }

    @Nullable
    private Fragment getFragment() {
        return fragment.get();
    }

    private TextView text(Context context, String value) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(14f);
        return view;
    }

    /**
     * Without a UTC instant, the entry's raw date and display strings are used instead, each with
     * a fallback when blank.
     */
    private String formatLocalDateTime(JourneyEditDraft.Entry entry) {
        if (entry.getOldTimeUtc() == null) {
            return safe(entry.getDate(), "data não disponível")
                    + " "
                    + safe(entry.getOldTimeDisplay(), "horário não disponível");
        }
        return formatLocalDateTime(entry.getOldTimeUtc());
    }

    private String formatLocalDateTime(long utcTimeSeconds) {
        // Converts seconds to milliseconds and formats in the employee's timezone, so every screen
        // shows the same wall-clock time.
        return DateTimeUtils.format(
                utcTimeSeconds * 1000L,
                "dd/MM/yyyy HH:mm",
                draft.getEmployeeTimezone()
        );
    }

    private String formatLocalDate(JourneyEditDraft.Entry entry) {
        if (entry.getOldTimeUtc() != null) {
            return DateTimeUtils.format(
                    entry.getOldTimeUtc() * 1000L,
                    "dd/MM/yyyy",
                    draft.getEmployeeTimezone()
            );
        }
        return safe(entry.getDate(), "data não disponível");
    }

    private String safe(String value, String fallback) {
        // Treats blank values like null, so whitespace-only text also gets the fallback.
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    private int dp(Context context, int value) {
        // Converts dp to pixels rounded to nearest: 12 dp at density 2.625 gives 31.5, plus 0.5 is
        // 32.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}

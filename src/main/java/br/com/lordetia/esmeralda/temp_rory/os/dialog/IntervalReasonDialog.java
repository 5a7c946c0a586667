/*
 * Asks for an interval reason and, for the "other" reason, a justification, then has the fragment
 * start a PAUSED event with them. The reasons appear in a spinner with a placeholder first. The
 * confirm handler looks the chosen text back up in the reason list and validates it before closing
 * the dialog and sending the request.
 */
package br.com.lordetia.esmeralda.temp_rory.os.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.temp_rory.os.info.Event;
import br.com.lordetia.esmeralda.temp_rory.os.info.IntervalReasonData;
import br.com.lordetia.esmeralda.temp_rory.os.pagefragments.OSItemMainFragment;
import br.com.lordetia.esmeralda.utils.ListUtils;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;

import java.text.Collator;
import java.util.List;

public class IntervalReasonDialog {

    private List<IntervalReasonData> intervalReasons;
    private OSItemMainFragment fragment;
    private Spinner reason;
    private EditText justification;
    private AlertDialog dialog;

    public static void show(OSItemMainFragment fragment, List<IntervalReasonData> intervalReasons) {
        var dialog = new IntervalReasonDialog();
        dialog.fragment = fragment;
        dialog.intervalReasons = intervalReasons;
        dialog.show();
    }

    private void show() {
        var dialogLayout = fragment.getActivity().getLayoutInflater().inflate(R.layout.interval_dialog, null);

        setupReasonView(dialogLayout);
        justification = dialogLayout.findViewById(R.id.justification);

        dialog = new CustomDialogBuilder(fragment)
                .setView(dialogLayout)
                .setPositiveButton(R.string.confirm, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        // Opens the spinner's dropdown as soon as the dialog appears, so the reason is picked
        // first.
        dialog.setOnShowListener(dialogInterface -> reason.performClick());
        // A tap outside the dialog cannot discard the input; only the buttons close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();

        // Attached after show, so a failed check leaves the dialog open instead of letting the
        // button close it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> startInterval());
    }

    private void sendAlert(String msg) {
        var activity = fragment.getActivity();
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }

    //region Interval Reason Setup

    private IntervalReasonDialog setupReasonView(View dialogLayout) {
        reason = dialogLayout.findViewById(R.id.reason);

        var collator = Collator.getInstance();
        // IDENTICAL strength makes descriptions that differ only in accents or case compare as
        // unequal.
        collator.setStrength(Collator.IDENTICAL);

        // the "other" reason always goes last
        var reasons = ListUtils.sort(intervalReasons, (e1, e2) -> {
            // Returns 0 when both are "other", and a positive value to place e1 after e2.
            if (e1.reasonId == IntervalReasonData.REASON_OTHER)
                return e2.reasonId == IntervalReasonData.REASON_OTHER ? 0 : 1;
            if (e2.reasonId == IntervalReasonData.REASON_OTHER)
                return -1;
            return collator.compare(e1.description, e2.description);
        });
        List<String> options = ListUtils.map(reasons, e -> e.description);
        // The placeholder at position 0 matches no reason description, so confirming while it is
        // selected triggers the missing-reason alert.
        options.add(0, "Selecione o Motivo");

        var adapter = new ArrayAdapter<>(fragment.getActivity(), android.R.layout.simple_spinner_dropdown_item, options.toArray());
        reason.setAdapter(adapter);

        return this;
    }

    //endregion

    private void startInterval() {
        String reasonText = (String) reason.getSelectedItem();
        // The reason is recovered by its description, not by spinner position, because the sort
        // and the placeholder make positions differ from the list's order.
        var intervalReason = ListUtils.find(intervalReasons, e -> e.description.equals(reasonText));
        if (intervalReason == null) {
            sendAlert("Selecione o Motivo.");
            return;
        }

        String justificationText = justification.getText().toString();
        // Only the "other" reason requires a justification; for any other reason the text is sent
        // as typed, possibly empty.
        if (intervalReason.reasonId == IntervalReasonData.REASON_OTHER && justificationText.length() == 0) {
            sendAlert("Preencha a Justificativa.");
            return;
        }

        // Closes the dialog before the request starts, so the request callbacks never see this
        // dialog open.
        dialog.cancel();
        fragment.startRequest(new Event(Event.PAUSED, intervalReason.reasonId, justificationText));
    }
}

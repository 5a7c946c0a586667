/*
 * Shows a dialog for editing a quantity item's name and quantity and, for materials with serial
 * numbers, one serial per unit. The static show sets the options first, then builds the view
 * through inflate, so inflate reads fields that are already set. The quantity picker decides how
 * many serial rows the adapter exposes. The confirm button checks the serials and the name, then
 * passes them to the caller's callback, whose return value decides whether the dialog closes.
 */
package br.com.lordetia.esmeralda.temp_rory.os.dialog;

import android.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.temp_rory.os.adapters.SerialNumberAdapter;
import br.com.lordetia.esmeralda.temp_rory.os.info.MaterialData;
import br.com.lordetia.esmeralda.temp_rory.os.info.QuantityItem;
import br.com.lordetia.esmeralda.temp_rory.os.info.SerialNumber;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;
import br.com.lordetia.esmeralda.widgets.FloatNumberPicker;

import java.util.ArrayList;
import java.util.List;

public class EditableItemDialog {

    private final static String TAG = EditableItemDialog.class.getName();

    private boolean nameIsEditable;
    private String quantityLabel;
    private boolean mandatory;
    private Fragment fragment;
    private TextView nameTextView;
    private EditText nameEditText;
    private FloatNumberPicker quantityPicker;
    private QuantityItem quantityItem;
    private RecyclerView serialListView;
    private OnDialogConfirm onDialogConfirm;
    /**
     * Null unless the item is a MaterialData with serial numbers. Both the serial list's
     * visibility and the serial checks on confirm depend on it.
     */
    private SerialNumberAdapter serialNumberAdapter;

    public interface OnDialogConfirm {
        /**
         * Returning true closes the dialog; returning false leaves it open with the entered
         * values.
         */
        boolean result(String name, float quantity, List<? extends SerialNumber> list);
    }

    public static void show(Fragment fragment, QuantityItem quantityItem, boolean nameIsEditable,
                            String quantityLabel, OnDialogConfirm onDialogConfirm, boolean mandatory) {
        var dialog = new EditableItemDialog(fragment, quantityItem);
        dialog.nameIsEditable = nameIsEditable;
        dialog.quantityLabel = quantityLabel;
        dialog.onDialogConfirm = onDialogConfirm;
        dialog.mandatory = mandatory;
        dialog.show();
    }

    private EditableItemDialog(Fragment fragment, QuantityItem quantityItem) {
        this.fragment = fragment;
        this.quantityItem = quantityItem;

        // Only a MaterialData whose hasSerialNumber is true gets an adapter; any other
        // QuantityItem is edited without serials.
        if (quantityItem instanceof MaterialData) {
            var materialData = (MaterialData) quantityItem;
            if (materialData.hasSerialNumber())
                serialNumberAdapter = new SerialNumberAdapter(fragment.requireContext(), materialData);
        }
    }

    private View inflate() {
        var context = fragment.requireContext();
        var inflater = LayoutInflater.from(context);
        var dialogView = inflater.inflate(R.layout.quantity_dialog, null);

        nameEditText = dialogView.findViewById(R.id.nameEditText);
        nameTextView = dialogView.findViewById(R.id.nameTextView);
        nameEditText.setText(quantityItem.getName());
        nameTextView.setText(quantityItem.getName());
        // Exactly one of the two name views is visible, and the confirm handler reads the name
        // from that same view.
        nameEditText.setVisibility(nameIsEditable ? View.VISIBLE : View.GONE);
        nameTextView.setVisibility(nameIsEditable ? View.GONE : View.VISIBLE);

        var quantityLabelTextView = (TextView) dialogView.findViewById(R.id.quantityLabel);
        quantityPicker = dialogView.findViewById(R.id.numberPicker);
        quantityLabelTextView.setText(quantityLabel);
        // Quantities are bounded to 0 through 100000, and the decimal part is hidden when the item
        // has zero decimal places.
        quantityPicker.setMaxValue(100_000);
        quantityPicker.setMinValue(0);
        if (quantityItem.getDecimalPlaces() == 0)
            quantityPicker.setDecimalVisibility(View.GONE);

        serialListView = dialogView.findViewById(R.id.serialNumberList);
        if (serialNumberAdapter == null) {
            ((ViewGroup) serialListView.getParent()).setVisibility(View.GONE);
        } else {
            serialListView.setAdapter(serialNumberAdapter);
            serialListView.setLayoutManager(new LinearLayoutManager(context));

            // Each quantity change resizes the serial rows to the whole part of the new value,
            // e.g. 3.7 gives 3 rows. Focus inside the list is cleared first, so no row field stays
            // focused while rows are added or removed.
            quantityPicker.setOnValueChangedListener((oldVal, newVal) -> {
                int intValue = (int) newVal;
                var currentFocus = serialListView.findFocus();
                if (currentFocus != null)
                    currentFocus.clearFocus();
                serialNumberAdapter.setItemCount(intValue);
            });
        }
        quantityPicker.setValue(quantityItem.getQuantity());

        return dialogView;
    }

    private void show() {
        var dialogView = inflate();

        // The positive button gets no handler here; the real one is attached after show, because
        // an AlertDialog's buttons exist only then. A handler attached that way does not close the
        // dialog when validation fails.
        var builder = new CustomDialogBuilder(fragment)
                .setPositiveButton("Confirmar", null)
                .setNegativeButton("Cancelar", null)
                .setView(dialogView);

        var dialog = builder.create();
        if (nameIsEditable)
            nameEditText.requestFocus();
        else
            quantityPicker.getUnitEditText().requestFocus();
        // Keeps the keyboard open for the field focused above, and resizes the window so the
        // dialog stays visible above it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();

        var positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(v -> {
            var name = (nameIsEditable ? nameEditText.getText().toString() : nameTextView.getText().toString()).trim();
            var quantity = quantityPicker.getValue();
            List<? extends SerialNumber> serialNumberList = new ArrayList<>();
            if (serialNumberAdapter != null) {
                serialNumberList = serialNumberAdapter.getList();
            }

            List<String> serials = new ArrayList<>();
            // Walks backwards so that removing a blank entry at i does not shift entries still to
            // be visited. For example, with non-mandatory serials ["A", "", "A"]: index 2 adds
            // "A", index 1 is removed, and index 0 repeats "A", so the duplicate error stops the
            // confirm.
            for (int i = serialNumberList.size() - 1; i >= 0; i--) {
                var serial = serialNumberList.get(i).serialNumber;

                if (serial.isEmpty()) {
                    // When serials are mandatory, one blank entry aborts the whole confirm;
                    // otherwise blank entries are dropped from the list passed to the callback.
                    if (mandatory) {
                        error("É necessário informar o serial de todos os materiais adicionados.");
                        return;
                    } else {
                        serialNumberList.remove(i);
                        continue;
                    }
                }

                if (serials.contains(serial)) {
                    // The serial is HTML-escaped because error renders its message as HTML.
                    error("O serial <b>" + TextUtils.htmlEncode(serial) + "</b> foi incluído mais de uma vez, mas deve ser único.");
                    return;
                }
                serials.add(serial);
            }

            // Serials are checked before the name, so a serial error is reported first even when
            // the name is blank.
            if (name.isEmpty()) {
                new CustomDialogBuilder(fragment)
                        .create("Erro", "Insira o nome", "Fechar", null, null, null)
                        .show();
            } else if (onDialogConfirm.result(name, quantity, serialNumberList)) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Parses msg as HTML, so callers must escape any user text they embed in it.
     */
    private void error(String msg) {
        new CustomDialogBuilder(fragment)
                .create("Erro", Html.fromHtml(msg), "Fechar", null, null, null)
                .show();
    }
}

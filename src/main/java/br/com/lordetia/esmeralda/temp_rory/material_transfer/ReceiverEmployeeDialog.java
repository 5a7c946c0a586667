/*
 * Shows a modal picker in which the user types an employee name, chooses from server suggestions
 * and confirms the choice as the receiver of a transfer. The static show stores the host fragment
 * and listener in a fresh instance, then builds the view, wiring the typeahead to a
 * ReceiverEmployeeAdapter, and opens the dialog. Confirm resolves the typed text back to a
 * MaterialTransferReceiver through the adapter and only then calls the listener and closes; empty
 * or unmatched text raises an error dialog and leaves the picker open.
 */
package br.com.lordetia.esmeralda.temp_rory.material_transfer;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.rest.models.MaterialTransferReceiver;
import br.com.lordetia.esmeralda.widgets.CustomDialogBuilder;
import br.com.lordetia.esmeralda.widgets.DelayAutoCompleteTextView;

public class ReceiverEmployeeDialog {
    private Fragment fragment;
    private DelayAutoCompleteTextView employeeTypeahead;
    private ProgressBar loadingIndicator;
    private ReceiverEmployeeAdapter adapter;
    private OnEmployeeSelectedListener listener;

    public interface OnEmployeeSelectedListener {
        void onEmployeeSelected(MaterialTransferReceiver employee);
    }

    /**
     * The fields must be set before the instance's show runs, since it and setupViews read
     * fragment and listener.
     */
    public static void show(Fragment fragment, OnEmployeeSelectedListener listener) {
        ReceiverEmployeeDialog dialog = new ReceiverEmployeeDialog();
        dialog.fragment = fragment;
        dialog.listener = listener;
        dialog.show();
    }

    private void show() {
        View view = LayoutInflater.from(fragment.requireContext()).inflate(R.layout.receiver_employee_dialog, null);
        
        // Must run before the dialog is built so employeeTypeahead and adapter exist when the
        // confirm handler reads them.
        setupViews(view);

        final AlertDialog dialog = new CustomDialogBuilder(fragment)
                .setView(view)
                .setPositiveButton("Confirmar", null)
                .setNegativeButton("Cancelar", null)
                .create();
        
        // Opens the keyboard together with the dialog and lets the window resize so the suggestion
        // dropdown stays reachable above it.
        dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();

        // Buttons can be fetched only after show; replacing the positive button's listener here
        // means a click no longer closes the dialog by itself, so only the explicit dismiss below
        // does.
        final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(view1 -> {
            String selectedName = employeeTypeahead.getText().toString().trim();
            
            if (selectedName.isEmpty()) {
                new CustomDialogBuilder(fragment)
                        .create("Erro", "Selecione um colaborador para receber o repasse", "Fechar", null, null, null)
                        .show();
                return;
            }
            
            // The text must equal a suggestion's name exactly; text the user typed without
            // choosing from the list, or that matches a placeholder, resolves to null.
            MaterialTransferReceiver selectedEmployee = adapter.getFromName(selectedName);
            if (selectedEmployee == null) {
                new CustomDialogBuilder(fragment)
                        .create("Erro", "Colaborador inválido. Selecione um colaborador da lista", "Fechar", null, null, null)
                        .show();
                return;
            }
            
            // With no listener the choice is discarded but the dialog still closes.
            if (listener != null) {
                listener.onEmployeeSelected(selectedEmployee);
            }
            
            dialog.dismiss();
        });

        employeeTypeahead.requestFocus();
    }

    private void setupViews(View view) {
        employeeTypeahead = view.findViewById(R.id.employee_typeahead);
        loadingIndicator = view.findViewById(R.id.employee_loading);
        
        adapter = new ReceiverEmployeeAdapter(fragment.requireContext());
        employeeTypeahead.setAdapter(adapter);
        // The indicator is passed to the typeahead widget, which is left to show and hide it
        // around searches.
        employeeTypeahead.setLoadingIndicator(loadingIndicator);
        employeeTypeahead.setThreshold(2); // Start searching after 2 characters
    }
}

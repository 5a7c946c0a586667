/*
 * A compound view that shows the chosen items of an option list as comma-joined text and opens a
 * multi-choice dialog when that text is tapped. Selection is kept in two forms: selectedOptions, a
 * set of option strings, and selectedOptionsArray, checked flags by index into optionArray. After
 * a change, selectedOptionsChanged refreshes the text and notifies the listener. Call setOptions
 * before setSelectedOptions, because selections are matched against the current optionArray and
 * strings not in it are dropped. In read-only mode the dialog's list is disabled and no clear
 * button is added.
 */
package br.com.lordetia.esmeralda.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.lordetia.esmeralda.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MultiSelect extends LinearLayout {

    /**
     * Shown as the dialog title unless setDialogTitle replaces it.
     */
    private String dialogTitle = "Título do Campo Customizado";
    private String[] optionArray = new String[0];
    /**
     * Checked flags parallel to optionArray, index for index, given to the dialog as its initial
     * check state.
     */
    private boolean[] selectedOptionsArray = new boolean[0];
    private final Set<String> selectedOptions = new HashSet<>();
    private OnSelectedOptionsChangeListener onSelectedOptionsChangeListener;
    private OnClickWhenReadOnly onClickWhenReadOnly;
    private boolean readOnly = false;
    private TextView mText;
    private AlertDialog dialog;

    public MultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.component_multi_select, this);

        mText = findViewById(R.id.selected_options_text);
        mText.setOnClickListener((view) -> {
            // A new dialog is built on each tap, so it picks up the current title, options, flags
            // and read-only state.
            CustomDialogBuilder builder = new CustomDialogBuilder(view.getContext());

            builder.setTitle(dialogTitle);
            builder.setMultiChoiceItems(optionArray, selectedOptionsArray, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // which is the index into optionArray, so the tapped string is added to or
                    // removed from the set.
                    String optionSelected = optionArray[which];
                    if(isChecked) selectedOptions.add(optionSelected);
                    else selectedOptions.remove(optionSelected);
                    selectedOptionsChanged();
                }
            });
            builder.setPositiveButton("OK", null);
            if(!readOnly) builder.setNegativeButton("Limpar Tudo", null);

            dialog = builder.show();

            // Fires after the dialog is shown, letting the owner react when a locked field is
            // tapped.
            if (readOnly && this.onClickWhenReadOnly != null) {
                this.onClickWhenReadOnly.callback();
            }

            // Replacing the button's listener after show keeps the dialog open on press; clearing
            // resets the flags, the visible check marks and the set together.
            Button clearButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            clearButton.setOnClickListener((clearView) -> {
                for(int i = 0; i < optionArray.length; i++) {
                    selectedOptionsArray[i] = false;
                    dialog.getListView().setItemChecked(i, false);
                }
                selectedOptions.clear();
                selectedOptionsChanged();
            });

            // Reapplied now that dialog refers to the new dialog, so its list is disabled when
            // read-only.
            this.setReadOnly(this.readOnly);
        });
        this.updateTextView();

    }

    private void selectedOptionsChanged() {
        updateTextView();
        if(onSelectedOptionsChangeListener != null) {
            onSelectedOptionsChangeListener.onSelectedOptionsChange(selectedOptions);
        }
    }

    private void updateTextView() {
        // The set is a HashSet, so the joined order need not follow optionArray; for example,
        // {"A","B"} may show as "B, A".
        String text = (selectedOptions.size() == 0) ? "" : String.join(", ", selectedOptions);
        mText.setText(text);
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public void setOptions(Set<String> options) {
        // The new options start with all-false flags, one per option in the given set.
        this.optionArray = options.toArray(new String[0]);
        this.selectedOptionsArray = new boolean[optionArray.length];
        selectedOptionsChanged();
    }

    public void setSelectedOptions(Set<String> selectedOptions) {
        this.selectedOptions.clear();
        Arrays.fill(this.selectedOptionsArray, false);
        for(String option:selectedOptions) {
            // A linear search per option; a string missing from optionArray gets index -1 and is
            // skipped, so it is never selected.
            int optionIndex = Arrays.asList(this.optionArray).indexOf(option);
            if(optionIndex == -1) continue;
            this.selectedOptionsArray[optionIndex] = true;
            this.selectedOptions.add(option);
        }
        selectedOptionsChanged();
    }

    public interface OnSelectedOptionsChangeListener {
        void onSelectedOptionsChange(Set<String> selectedOptions);
    }

    public void setOnSelectedOptionsChangeListener(OnSelectedOptionsChangeListener onSelectedOptionsChangeListener) {
        this.onSelectedOptionsChangeListener = onSelectedOptionsChangeListener;
    }

    public void setReadOnly(boolean isReadOnly) {
        // also applied to the list of every dialog opened later
        this.readOnly = isReadOnly;
        if(dialog != null) {
            dialog.getListView().setEnabled(!isReadOnly);
        }
    }

    public interface OnClickWhenReadOnly {
        void callback();
    }

    public void setCallbackOnClickWhenReadOnly(OnClickWhenReadOnly callback) {
        this.onClickWhenReadOnly = callback;
    }

}

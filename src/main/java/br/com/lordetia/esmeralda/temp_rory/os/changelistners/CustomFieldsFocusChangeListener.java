/*
 * Reacts to focus changes on a custom-field EditText. Losing focus runs the field's validators,
 * which show any error on the view. Gaining focus tells the adapter which position is selected and
 * moves the cursor to the end of the text. changeFieldData must be called before focus changes so
 * that fieldData and position match the row currently bound.
 */
package br.com.lordetia.esmeralda.temp_rory.os.changelistners;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import br.com.lordetia.esmeralda.temp_rory.os.adapters.CustomFieldsAdapter;
import br.com.lordetia.esmeralda.temp_rory.os.info.CustomFieldData;

import java.text.ParseException;

import org.json.JSONException;

public class CustomFieldsFocusChangeListener implements View.OnFocusChangeListener {
    private final Context context;
    /**
     * Set only by changeFieldData, not by the constructor, so it is null until that call.
     */
    private CustomFieldData fieldData;
    private boolean unproductive;
    private CustomFieldsAdapter adapter;
    private int position;

    public CustomFieldsFocusChangeListener(Context context, CustomFieldsAdapter adapter, boolean unproductive) {
        this.context = context;
        this.adapter = adapter;
        this.unproductive = unproductive;
    }

    public void changeFieldData(CustomFieldData fieldData, int position) {
        this.fieldData = fieldData;
        this.position = position;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == null) {
            return;
        }
        if (!hasFocus) {
            // A new validator is created on each focus loss from the current fieldData. JSON and
            // parse errors are only logged, which leaves the view's error unchanged.
            CustomFieldsValidators validators = new CustomFieldsValidators(context, fieldData, unproductive);
            try {
                validators.validate(v);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            adapter.setSelectedPosition(position);
            // The cast requires this listener to be set only on EditText views.
            EditText edit = ((EditText) v);
            try {
                edit.setSelection(edit.length());
            } catch (IllegalArgumentException ex) {
                // Seleção inválida é ignorada
            }
        }
    }
}

/*
 * Keeps a custom field's stored value in step with its EditText as the user types, and revalidates
 * after each change. onTextChanged copies the text into fieldData, and afterTextChanged then runs
 * the validators on the view given to the constructor. changeFieldData must be called before any
 * text change, because both callbacks use fieldData.
 */
package br.com.lordetia.esmeralda.temp_rory.os.changelistners;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import br.com.lordetia.esmeralda.temp_rory.os.info.CustomFieldData;

import java.text.ParseException;

import org.json.JSONException;

public class CustomFieldsTextChangeListener implements TextWatcher {
    private CustomFieldData fieldData;
    private View v;
    private boolean unproductive;

    public CustomFieldsTextChangeListener(View v, boolean unproductive) {
        this.v = v;
        this.unproductive = unproductive;
    }

    public void changeFieldData(CustomFieldData fieldData) {
        this.fieldData = fieldData;
    }

    @Override
    public void afterTextChanged(Editable s) {
        CustomFieldsValidators validators = new CustomFieldsValidators(v.getContext(), fieldData, unproductive);
        try {
            validators.validate(v);
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // This runs before afterTextChanged for the same edit, so fieldData already holds the new
        // text when validation runs.
        fieldData.setValue(s.toString());
    }
}

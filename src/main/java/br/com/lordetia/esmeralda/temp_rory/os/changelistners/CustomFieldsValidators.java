/*
 * Checks a custom field's value against its JSON options and returns a Portuguese error message,
 * or null. The View overload reads the EditText's text and shows the result as the view's error.
 * The boolean overload validates the value stored in fieldData, and setName adds the field name to
 * messages. Each check of a visible field first saves the field through TMCustomFields.saveField.
 * When unproductive is true, an empty required field is accepted.
 */
package br.com.lordetia.esmeralda.temp_rory.os.changelistners;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import br.com.lordetia.esmeralda.data.TMCustomFields;
import br.com.lordetia.esmeralda.temp_rory.os.Constants;
import br.com.lordetia.esmeralda.temp_rory.os.info.CustomFieldData;

import java.text.NumberFormat;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Valida o valor de um campo do complemento de acordo com as opções jsonOptions do campo:
 * minRange, maxRange e fieldRequired.
 */

public class CustomFieldsValidators {
    private final Context context;
    private CustomFieldData fieldData;
    private boolean unproductive;

    public CustomFieldsValidators(Context context, CustomFieldData fieldData, boolean unproductive) {
        this.context = context;
        this.fieldData = fieldData;
        this.unproductive = unproductive;
    }

    public void changeFieldData(CustomFieldData fieldData) {
        this.fieldData = fieldData;
    }

    public void validate(View v) throws JSONException, ParseException {
        EditText etField = (EditText) v;
        String value = etField.getText().toString();
        // A null result clears any previous error on the view.
        etField.setError(this.validate(value, false));
    }

    public String validate(final boolean setName) throws JSONException, ParseException {
        final String value = fieldData.getValue();
        return validate(value, setName);
    }

    public String validate(final String fieldValue, final boolean setName) throws JSONException {

        if (!fieldData.isVisible())
            return null;

        // Parsing throws JSONException if the options are not valid JSON. Missing keys fall back
        // to defaults: ranges to -1, which disables the range checks below, and fieldRequired to
        // false.
        JSONObject jsonObject = new JSONObject(fieldData.getJsonOptions());

        String nameError = fieldData.getName();
        double minRange = jsonObject.optDouble("minRange", -1);
        double maxRange = jsonObject.optDouble("maxRange", -1);
        boolean fieldRequired = jsonObject.optBoolean("fieldRequired");
        final int type = fieldData.getType();

        // The field is saved on every validation of a visible field, whether or not the value
        // passes.
        TMCustomFields.saveField(context, fieldData);

        // The emptiness check and the text-length check both use this trimmed value.
        String fieldValueLocal = fieldValue.trim();
        String extraText = "";

        // Campo vazio só é recusado se for obrigatório
        if (fieldValueLocal.isEmpty()) {
            if (fieldRequired && !unproductive) {
                // With setName the message reads "Campo <name> é obrigatório."; without it, "Campo
                // obrigatório.".
                return "Campo " + (setName ? nameError + " é " : extraText) + "obrigatório.";
            }
            return null;
        }

        switch (type) {
            case Constants.INTEGER: // número inteiro
            case Constants.DECIMAL: // número decimal
                if (setName) {
                    extraText = " para o campo " + nameError + " é";
                }

                try {
                    double doubleValue = Double.parseDouble(fieldValue);
                    String[] text = {"mínimo", "máximo"};
                    double[] minMaxRange = {minRange, maxRange};
                    // The sign flips the comparison: index 0 fails when value < min, and index 1
                    // fails when value > max. For example, with maxRange 10 and value 12, -12 <
                    // -10, so the maximum message is returned. Only positive bounds are checked,
                    // so a bound of 0 or below is ignored.
                    int[] otherSignal = {1, -1};
                    for (int i = 0; i < 2; i++) {
                        double range = minMaxRange[i];
                        String sRange = Double.toString(range);
                        if (type == Constants.INTEGER) {
                            // For INTEGER fields the bound is shown truncated, so 5.0 displays as
                            // "5".
                            sRange = Integer.toString((int) range);
                        }
                        if (range > 0.0 &&
                                (otherSignal[i] * doubleValue) < (otherSignal[i] * range)) {
                            return "Valor " + text[i] + " permitido" + extraText + ": " + sRange;
                        }
                    }
                    return null;
                } catch (NumberFormatException e) {
                    return "Valor em formato inválido.";
                }

            case Constants.TEXT: // texto
                String requiredMessage = setName ? "O campo " + nameError : "Este campo";

                // Length is counted after trimming, so "  ab " counts as 2 characters.
                if (minRange > 0.0 && fieldValueLocal.length() < minRange) {
                    return requiredMessage + " necessita de pelo menos " + (int) minRange + " caracteres.";
                }
                return null;

            default:
                return null;
        }
    }

    /**
     * Converte um número decimal escrito no formato do locale padrão para o formato com ponto
     *
     * @param value String com número decimal no formato do locale padrão
     * @return Número formatado com ponto decimal
     */
    private String comma2dot(final String value) throws ParseException {
        return NumberFormat.getInstance().parse(value).toString();
    }
}

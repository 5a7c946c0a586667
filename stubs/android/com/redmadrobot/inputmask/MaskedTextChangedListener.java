// Stand-in for the input-mask-android library (com.redmadrobot:input-mask-android), which no
// registry serves: only the members this app calls.
package com.redmadrobot.inputmask;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.redmadrobot.inputmask.helper.AffinityCalculationStrategy;
import com.redmadrobot.inputmask.helper.Mask;
import com.redmadrobot.inputmask.model.Notation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * TextWatcher that formats an EditText's text with a mask as the user types (see Mask for the
 * format syntax). Among the primary format and the affine formats it applies the one with the
 * highest affinity for the text, the primary one on a tie, and tells the ValueListener whether the
 * mask is filled, the extracted value and the formatted text.
 */
public class MaskedTextChangedListener implements TextWatcher, View.OnFocusChangeListener {

    public interface ValueListener {
        void onTextChanged(boolean maskFilled, @NonNull String extractedValue, @NonNull String formattedValue);
    }

    private final Mask primaryMask;
    private final List<Mask> affineMasks = new ArrayList<>();
    private final AffinityCalculationStrategy affinityCalculationStrategy;
    private final boolean autocomplete;
    private final WeakReference<EditText> field;
    private final TextWatcher listener;
    private final ValueListener valueListener;

    private String afterText = "";
    private int caretPosition = 0;

    public MaskedTextChangedListener(String primaryFormat, List<String> affineFormats, boolean autocomplete,
                                     EditText field, TextWatcher listener, ValueListener valueListener) {
        this(primaryFormat, affineFormats, Collections.<Notation>emptyList(),
                AffinityCalculationStrategy.WHOLE_STRING, autocomplete, field, listener, valueListener);
    }

    public MaskedTextChangedListener(String primaryFormat, List<String> affineFormats, List<Notation> customNotations,
                                     AffinityCalculationStrategy affinityCalculationStrategy, boolean autocomplete,
                                     EditText field, TextWatcher listener, ValueListener valueListener) {
        this.primaryMask = new Mask(primaryFormat, customNotations);
        if (affineFormats != null) {
            for (String format : affineFormats) {
                affineMasks.add(new Mask(format, customNotations));
            }
        }
        this.affinityCalculationStrategy = affinityCalculationStrategy;
        this.autocomplete = autocomplete;
        this.field = new WeakReference<>(field);
        this.listener = listener;
        this.valueListener = valueListener;
    }

    /**
     * Formats text with the mask and puts it in the field, caret at the end. A null text counts as
     * empty.
     */
    public Mask.Result setText(String text) {
        EditText editText = field.get();
        if (editText == null) {
            return null;
        }
        String value = text == null ? "" : text;
        Mask.Result result = pickMask(value, value.length(), false, autocomplete)
                .apply(value, value.length(), false, autocomplete);
        afterText = result.getFormattedText();
        caretPosition = result.getCaretPosition();
        editText.setText(afterText);
        editText.setSelection(Math.min(caretPosition, editText.length()));
        notifyValue(result);
        return result;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (listener != null) {
            listener.beforeTextChanged(s, start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence text, int cursorPosition, int before, int count) {
        boolean deletion = before > 0 && count == 0;
        boolean useAutocomplete = !deletion && autocomplete;
        int caret = deletion ? cursorPosition : cursorPosition + count;
        String value = text.toString();

        Mask.Result result = pickMask(value, caret, deletion, useAutocomplete)
                .apply(value, caret, deletion, useAutocomplete);
        afterText = result.getFormattedText();
        caretPosition = result.getCaretPosition();
        notifyValue(result);

        if (listener != null) {
            listener.onTextChanged(text, cursorPosition, before, count);
        }
    }

    @Override
    public void afterTextChanged(Editable edit) {
        EditText editText = field.get();
        // Detached while the text is replaced, so the replacement does not come back here.
        if (editText != null) editText.removeTextChangedListener(this);
        if (edit != null && !afterText.contentEquals(edit)) {
            edit.replace(0, edit.length(), afterText);
        }
        if (editText != null) {
            editText.setSelection(Math.min(caretPosition, editText.length()));
            editText.addTextChangedListener(this);
        }
        if (listener != null) {
            listener.afterTextChanged(edit);
        }
    }

    /**
     * With autocomplete on, gaining focus formats the text again, adding the separators that
     * follow it.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        EditText editText = field.get();
        if (!autocomplete || !hasFocus || editText == null) {
            return;
        }
        String value = editText.getText().toString();
        Mask.Result result = pickMask(value, value.length(), false, true).apply(value, value.length(), false, true);
        afterText = result.getFormattedText();
        caretPosition = result.getCaretPosition();
        editText.setText(afterText);
        editText.setSelection(Math.min(caretPosition, editText.length()));
        notifyValue(result);
    }

    private void notifyValue(Mask.Result result) {
        if (valueListener != null) {
            valueListener.onTextChanged(result.isComplete(), result.getExtractedValue(), result.getFormattedText());
        }
    }

    private Mask pickMask(String text, int caret, boolean deletion, boolean useAutocomplete) {
        if (affineMasks.isEmpty()) {
            return primaryMask;
        }
        Mask best = primaryMask;
        int bestAffinity = affinity(primaryMask, text, caret, deletion, useAutocomplete);
        for (Mask mask : affineMasks) {
            int affinity = affinity(mask, text, caret, deletion, useAutocomplete);
            // Strictly greater: the primary mask, then the earlier affine mask, wins a tie.
            if (affinity > bestAffinity) {
                best = mask;
                bestAffinity = affinity;
            }
        }
        return best;
    }

    private int affinity(Mask mask, String text, int caret, boolean deletion, boolean useAutocomplete) {
        return affinityCalculationStrategy.calculateAffinityOfMask(mask, text, caret, deletion, useAutocomplete);
    }
}

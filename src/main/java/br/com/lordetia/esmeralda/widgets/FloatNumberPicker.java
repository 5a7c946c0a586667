/*
 * Lets the user pick a decimal number with two NumberPickers side by side, one for the whole part
 * and one for hundredths (0 to 99), separated by a comma. configure wires the inner EditText of
 * each picker, and typed changes in either field, as well as setValue, funnel into onValueChanged,
 * which recomputes mCurrentValue and notifies the listener. onUnitValueChanged narrows the
 * hundredths range when the whole part sits at its minimum or maximum, using bounds that
 * setMinValue and setMaxValue store, so those setters should run before setValue.
 */
package br.com.lordetia.esmeralda.widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

public class FloatNumberPicker extends LinearLayout {
    private static final String TAG = FloatNumberPicker.class.getCanonicalName();

    private NumberPicker mUnitPicker;
    private NumberPicker mDecimalPicker;

    private EditText mUnitInputText;
    private EditText mDecimalInputText;
    private TextView mSeparator;

    /**
     * Last value reported, built from both pickers; onValueChanged compares against it to skip
     * notifications when nothing changed.
     */
    private float mCurrentValue = 0;

    /**
     * Hundredths of the configured maximum and minimum; both stay 0 until setMaxValue or
     * setMinValue stores them.
     */
    private int mDecMaxValue;
    private int mDecMinValue;

    public interface OnValueChangedListener {
        void onValueChanged(float oldValue, float newValue);
    }

    private OnValueChangedListener mListener;

    public FloatNumberPicker(Context context) {
        super(context);
        configureNumberPicker();
    }

    public FloatNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureNumberPicker();
    }

    public FloatNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configureNumberPicker();
    }

    public FloatNumberPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configureNumberPicker();
    }

    /**
     * Finds the picker's internal text field by scanning its direct children, returning null when
     * no child is an EditText.
     */
    private EditText findInputText(NumberPicker np) {
        for (int i = 0; i < np.getChildCount(); i++)
            if (np.getChildAt(i) instanceof EditText)
                return (EditText) np.getChildAt(i);
        return null;
    }

    /**
     * Rebinds the hundredths range for a whole part. Example with min 1.25 and max 3.50: unit 2
     * allows 0 to 99, unit 3 allows 0 to 50 and unit 1 allows 25 to 99; with min 1.25 and max 1.50
     * the shared unit 1 allows 25 to 50.
     */
    private void onUnitValueChanged(int newVal) {
        if (newVal < mUnitPicker.getMaxValue() && newVal > mUnitPicker.getMinValue()) {
            mDecimalPicker.setMaxValue(99);
            mDecimalPicker.setMinValue(0);
        } else if(mUnitPicker.getMaxValue() == mUnitPicker.getMinValue()){
            mDecimalPicker.setMaxValue(mDecMaxValue);
            mDecimalPicker.setMinValue(mDecMinValue);
        } else if (newVal == mUnitPicker.getMaxValue()) {
            mDecimalPicker.setMaxValue(mDecMaxValue);
            mDecimalPicker.setMinValue(0);
        } else if (newVal == mUnitPicker.getMinValue()) {
            mDecimalPicker.setMinValue(mDecMinValue);
            mDecimalPicker.setMaxValue(99);
        }
    }

    private void configure(NumberPicker numberPicker, EditText editText) {
        // Any scroll-state change hides the soft keyboard.
        numberPicker.setOnScrollListener((picker, scrollState) -> {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(picker.getWindowToken(), 0);
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An emptied field keeps the picker's previous value; for the decimal field the
                // focus-loss handler later turns empty into 0 or the minimum.
                if (s.length() == 0)
                    return;

                int newValue = Integer.parseInt(s.toString());
                numberPicker.setValue(newValue);

                // For the decimal picker the typed number is scaled by ten before the minimum
                // check, so a lone digit counts as tens. Example with minimum 25: typing 2 gives
                // 20 and turns red, typing 3 gives 30 and stays black.
                int compval = numberPicker == mDecimalPicker ? newValue * 10 : newValue;

                if (compval >= numberPicker.getMinValue()) {
                    editText.setTextColor(Color.BLACK);
                } else {
                    editText.setTextColor(Color.RED);
                }

                // Runs on every keystroke that reaches here, so listeners also hear partial
                // values.
                FloatNumberPicker.this.onValueChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }


    private void configureNumberPicker() {
        mUnitPicker = new NumberPicker(getContext());
        mUnitInputText = findInputText(mUnitPicker);
        configure(mUnitPicker, mUnitInputText);

        mDecimalPicker = new NumberPicker(getContext());
        mDecimalInputText = findInputText(mDecimalPicker);
        configure(mDecimalPicker, mDecimalInputText);

        mDecimalPicker.setMaxValue(99);
        // Full hundredths range, in force until bounds are set.
        mDecimalPicker.setMinValue(00);

        // Pads to two digits, so 5 shows as 05, except while the decimal field is empty.
        mDecimalPicker.setFormatter(val -> mDecimalInputText.getText().length() == 0 ? Integer.toString(val) : String.format("%02d", val));

        // Only the whole-part picker has a wheel listener, used to rebind the hundredths range.
        mUnitPicker.setOnValueChangedListener((picker, oldVal, newVal) ->
                onUnitValueChanged(newVal));

        // On the done action, hand over to the decimal picker when it is visible
        mUnitInputText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && mDecimalPicker.getVisibility() == View.VISIBLE) {
                // Triggers the decimal picker's long-click path and consumes the action; when the
                // decimal part is hidden the default Done handling runs instead.
                mDecimalPicker.performLongClick();
                return true;
            }
            return false;
        });

        // Allows only digits in the decimal field, and only results that can still land inside the
        // picker's current range.
        mDecimalInputText.setFilters(new InputFilter[]{new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
            }

            @Override
            public int getInputType() {
                return android.text.InputType.TYPE_CLASS_TEXT;
            }

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                int minval, maxval;
                // The superclass drops non-digits; null from it means the source is accepted
                // unchanged, so the source slice is used.
                CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);
                if (filtered == null)
                    filtered = source.subSequence(start, end);

                // Rebuilds the field as it would read after the edit, so the whole result is
                // checked rather than the typed characters alone.
                String result = "" + dest.subSequence(0, dstart) + filtered + dest.subSequence(dend, dest.length());

                // Returning "" replaces the edit with nothing. A deletion that empties the field
                // therefore goes through, while a third digit is dropped and a selection it was
                // typed over is kept.
                if (result.length() == 0)
                    return "";
                if (result.length() > 2)
                    return dest.subSequence(dstart, dend);

                // A single digit is checked as the span of two-digit values it can begin. Example
                // with range 25 to 99: 1 spans 10 to 19 and is refused, 2 spans 20 to 29 and is
                // accepted, then 20 is refused and 27 accepted.
                if (result.length() == 1) {
                    minval = Integer.parseInt(result + "0");
                    maxval = Integer.parseInt(result + "9");
                } else {
                    minval = maxval = Integer.parseInt(result);
                }

                // Refusal returns the replaced part of dest, which leaves the field as it was.
                if (minval <= mDecimalPicker.getMaxValue() && maxval >= mDecimalPicker.getMinValue()) {
                    return filtered;
                } else
                    return dest.subSequence(dstart, dend);
            }
        }});

        mDecimalInputText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Selecting everything lets the next digit replace the old value.
                mDecimalInputText.selectAll();
            } else {
                mDecimalInputText.setSelection(0, 0);

                // Normalises the text on focus loss: one digit means tens, so 5 becomes 50; empty
                // becomes 0; values below the minimum are then raised to it, so 1 with minimum 25
                // becomes 25.
                int newVal = 0;
                Editable s = mDecimalInputText.getText();

                if (s.length() == 1)
                    newVal = Integer.parseInt(s.toString()) * 10;
                if (s.length() == 2)
                    newVal = Integer.parseInt(s.toString());
                if (newVal < mDecimalPicker.getMinValue())
                    newVal = mDecimalPicker.getMinValue();

                // Writing the padded text passes through the filter and fires the TextWatcher,
                // which updates the picker and calls onValueChanged; the next line then sets the
                // clamped value on the picker directly.
                mDecimalInputText.setText(String.format("%02d", newVal));
                mDecimalPicker.setValue(newVal);
            }
        });

        mSeparator = new TextView(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        mSeparator.setLayoutParams(layoutParams);
        mSeparator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        mSeparator.setText(",");

        // Laid out left to right as whole part, comma, hundredths.
        this.setOrientation(HORIZONTAL);
        this.addView(mUnitPicker);
        this.addView(mSeparator);
        this.addView(mDecimalPicker);
    }

    /**
     * Splits a float into whole part and hundredths. Example: 3.456 gives 3 and round(45.6) = 46;
     * the cast truncates toward zero, so -1.25 gives -1 and -25.
     */
    private int[] getUnitDecimal(float num) {
        int unit, decimal;

        int[] unitDecimal = new int[2];

        // Casting abandons the decimal portion
        unit = (int) num;

        // Subtracting the unit portion leaves the fraction, rounded to hundredths as an int
        decimal = Math.round((num - unit) * 100);

        unitDecimal[0] = unit;
        unitDecimal[1] = decimal;

        return unitDecimal;
    }

    /**
     * The decimal range is rebound for the new unit before the decimal part is set.
     */
    public void setValue(float newVal) {
        int[] unitDecimal = getUnitDecimal(newVal);

        // NumberPicker.setValue does not notify its value-changed listener, so the range is
        // rebound here by hand from the value the picker actually kept.
        mUnitPicker.setValue(unitDecimal[0]);
        onUnitValueChanged(mUnitPicker.getValue());
        mDecimalPicker.setValue(unitDecimal[1]);

        // Recomputes mCurrentValue and notifies only if it changed.
        onValueChanged();
    }

    private void onValueChanged() {
        float value = mCurrentValue;
        mCurrentValue = formatValue();

        // Drops repeated reports, such as two edits that end on the same value.
        if (value == mCurrentValue)
            return;

        int[] oldUnitDecimal = getUnitDecimal(value);
        int[] newUnitDecimal = getUnitDecimal(mCurrentValue);

        // A changed whole part rebinds the hundredths range, which covers typed units that never
        // pass through the wheel listener.
        if (oldUnitDecimal[0] != newUnitDecimal[0]) {
            onUnitValueChanged(newUnitDecimal[0]);
        }

        if (mListener != null)
            mListener.onValueChanged(value, mCurrentValue);
    }

    /**
     * Example: 10.5 sets the unit maximum to 10 and stores 50 as the hundredths cap, applied now
     * only if the current unit already sits at 10, and otherwise later by onUnitValueChanged.
     */
    public void setMaxValue(float max) {
        int[] unitDecimal = getUnitDecimal(max);

        mUnitPicker.setMaxValue(unitDecimal[0]);

        if (mUnitPicker.getValue() == mUnitPicker.getMaxValue())
            mDecimalPicker.setMaxValue(unitDecimal[1]);

        mDecMaxValue = unitDecimal[1];
    }

    /**
     * Mirrors setMaxValue for the lower bound.
     */
    public void setMinValue(float min) {
        int[] unitDecimal = getUnitDecimal(min);

        mUnitPicker.setMinValue(unitDecimal[0]);

        if (mUnitPicker.getValue() == mUnitPicker.getMinValue())
            mDecimalPicker.setMinValue(unitDecimal[1]);

        mDecMinValue = unitDecimal[1];
    }

    public EditText getUnitEditText() {
        return mUnitInputText;
    }

    public EditText getDecimalEditText() {
        return mDecimalInputText;
    }

    public float getValue() {
        // Clearing focus runs the decimal field's focus-loss handler, which commits half-typed
        // text before the value is read.
        clearFocus();

        return mCurrentValue;
    }

    private float formatValue() {
        // Example: unit 3 and decimal 5 give 3.05.
        return mUnitPicker.getValue() + mDecimalPicker.getValue() / 100.0f;
    }

    public float getMinValue() {
        // Uses the decimal picker's current minimum, which depends on where the unit sits, so this
        // matches the configured minimum only while the unit is at its minimum.
        return mUnitPicker.getMinValue() + mDecimalPicker.getMinValue() / 100.0f;
    }

    public void setDecimalVisibility(int visibility) {
        mDecimalPicker.setVisibility(visibility);
        // The comma hides along with the decimal picker, and the Done handoff reads this
        // visibility.
        mSeparator.setVisibility(visibility);
    }

    public void setOnValueChangedListener(OnValueChangedListener onChangedListener) {
        // Holds a single listener: a new one replaces the old, and null stops notifications.
        mListener = onChangedListener;
    }
}

/*
 * A horizontal row with a single-line EditText and a scan icon. Tapping the icon starts the
 * BarcodeScanner activity and writes the scanned code into the text field. The code comes back as
 * an app-internal broadcast with action ACTION_BARCODE_SCANNED, caught by the receiver in the
 * static field, so one scan is awaited at a time across all instances. The listener gets the old
 * and new text only when the text really changes. Detaching the view unregisters the receiver if
 * it is still the one this instance registered.
 */
package br.com.lordetia.esmeralda.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.R;
import androidx.core.content.ContextCompat;

import br.com.lordetia.esmeralda.camera.barcode.BarcodeScanner;
import br.com.lordetia.esmeralda.temp_rory.os.Utils;

public class ScannableEditText extends LinearLayout {
    /**
     * Static so that a scan started from any instance first removes the receiver left by an
     * earlier scan, keeping at most one registered.
     */
    private static BroadcastReceiver receiver;
    private OnTextChangedListener mListener;
    private EditText mText;
    private ImageView mScanButton;
    private String currentText = "";
    /**
     * The receiver this instance registered, compared on detach so one instance does not
     * unregister a receiver another instance is waiting on.
     */
    private BroadcastReceiver mPendingReceiver;

    public ScannableEditText(Context context) {
        super(context);
        this.configureEditText(null);
    }

    public ScannableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.configureEditText(attrs);
    }

    public ScannableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.configureEditText(attrs);
    }

    public ScannableEditText (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.configureEditText(attrs);
    }

    private void configureEditText(AttributeSet attrs) {
        // The layout attributes are passed to the inner EditText as well as to the row.
        mText = new EditText(getContext(), attrs);
        // This id comes from androidx.core.R, imported as R here, which is why the app's own R is
        // written out in full below.
        mText.setId(R.id.text);
        mText.setSingleLine(true);
        mText.setHint("Clique no ícone ao lado para escanear ou preencha manualmente");
        mText.setHintTextColor(Color.parseColor("#80000000"));
        mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)  {
                // Runs on every edit, including setText; updateTextChanged filters out edits that
                // leave the text the same.
                updateTextChanged();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        mScanButton = new ImageView(getContext());
        mScanButton.setImageResource(br.com.lordetia.esmeralda.R.drawable.barcode_scanner_24px);
        TypedValue tv = new TypedValue();
        // Resolves the theme's selectable background so the icon shows touch feedback.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
        mScanButton.setBackgroundResource(tv.resourceId);
        mScanButton.setOnClickListener((view) -> {

            // Removes a receiver still waiting from an earlier tap, so repeated taps do not stack
            // receivers.
            if (receiver != null) getContext().getApplicationContext().unregisterReceiver(receiver);
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // One-shot: it unregisters itself before reading the code, so later broadcasts
                    // are not heard, and a broadcast without EXTRA_DISPLAY_VALUE leaves the text
                    // unchanged.
                    getContext().getApplicationContext().unregisterReceiver(receiver);
                    receiver = null;
                    String code = intent.getStringExtra("EXTRA_DISPLAY_VALUE");
                    if (code == null) return;
                    // This is the setText of the instance whose button created the receiver, so
                    // the code lands in that field.
                    setText(code);
                }
            };

            // Registered before the scanner starts, so its broadcast can't arrive unheard.
            // RECEIVER_NOT_EXPORTED accepts only broadcasts from this app. The flag-taking
            // overload exists from Android O on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                getContext().getApplicationContext().registerReceiver(receiver, new IntentFilter("ACTION_BARCODE_SCANNED"), Context.RECEIVER_NOT_EXPORTED);
            else
                getContext().getApplicationContext().registerReceiver(receiver, new IntentFilter("ACTION_BARCODE_SCANNED"));
            mPendingReceiver = receiver;
            Intent intent = new Intent(getContext(), BarcodeScanner.class);
            getContext().startActivity(intent);
        });
        this.setVerticalGravity(Gravity.CENTER_VERTICAL);
        this.setOrientation(LinearLayout.HORIZONTAL);
        // Width 0 with weight 1 makes the text take whatever width the 50dp button leaves, minus a
        // 10dp gap.
        LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        textParams.weight = 1;
        textParams.rightMargin = Utils.dp2pixels(getContext(), 10);
        this.addView(mText, textParams);
        int buttonSize = Utils.dp2pixels(getContext(), 50);
        LayoutParams buttonParams = new LayoutParams(buttonSize, buttonSize);
        this.addView(mScanButton, buttonParams);
    }

    private void updateTextChanged() {
        // For example, with currentText "ab", typing "c" calls the listener with ("ab", "abc");
        // setting "abc" again makes no call.
        String oldText = currentText;
        currentText = mText.getText().toString();
        if (currentText.equals(oldText)) return;
        if (mListener == null) return;
        mListener.onTextChanged(oldText, currentText);
    }

    public void setText(CharSequence c) {
        mText.setText(c);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The static field is cleared only when it still holds this instance's receiver; a newer
        // scan started from another instance is left alone.
        if (receiver != null && receiver == mPendingReceiver) {
            getContext().getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
        mPendingReceiver = null;
    }

    public EditText getEditText() {
        return mText;
    }

    public void setEditable(boolean editable) {
        // When not editable, the text is disabled and the scan button is removed from the layout
        // with GONE, which frees its space.
        int visibility = (editable) ? View.VISIBLE : View.GONE;
        mText.setEnabled(editable);
        mScanButton.setVisibility(visibility);
    }

    public interface OnTextChangedListener {
        void onTextChanged(String oldValue, String newValue);
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        this.mListener = listener;
    }
}

/*
 * Pairs an inflated button with a tooltip icon. Tapping the icon tints it yellow and shows a
 * TooltipWindow anchored to the button, with the button's content description as its text;
 * dismissing it restores a white tint. setTooltipText stores its text as that content description,
 * so the tooltip reads whatever value is current at tap time. Clicks set on this view go to the
 * inner button, and XML attributes supply the text, background, tooltip and icon drawable.
 */
package br.com.lordetia.esmeralda.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import br.com.lordetia.esmeralda.R;

public class HelpButton extends RelativeLayout {
    private static final String TAG = HelpButton.class.getCanonicalName();

    private Button mButton;
    protected ImageView mTooltipButton;

    private OnClickListener buttonListener;

    public HelpButton(Context context) {
        super(context);
        initializeViews(context, null);
    }

    public HelpButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context, attrs);
    }

    public HelpButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context, attrs);
    }

    public HelpButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initializeViews(context, attrs);
    }

    /**
     * Expects the help_button layout to supply both ids below; the setters that follow rely on
     * mButton being non-null.
     */
    protected void initializeViews(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.help_button, this);

        mButton = findViewById(R.id.button);
        mTooltipButton = findViewById(R.id.tooltip);

        // One tooltip instance per view, reused on every tap.
        TooltipWindow tooltip = new TooltipWindow(getContext());

        mTooltipButton.setOnClickListener(view -> {
            mTooltipButton.setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
            tooltip.setText(mButton.getContentDescription());
            tooltip.showToolTip(mButton);
        });

        tooltip.setOnDismissListener(() ->
                mTooltipButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY));

        // Applies any listener that setOnClickListener stored before inflation; otherwise this
        // passes null.
        mButton.setOnClickListener(buttonListener);

        if (attrs != null) {
            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.HelpButton);
            setButtonText(styledAttributes.getString(R.styleable.HelpButton_button_text));
            // The background falls back to opaque light grey, 0xffcccccc, when the attribute is
            // absent.
            setBackgroundColor(styledAttributes.getColor(R.styleable.HelpButton_background_color, 0xffcccccc));
            setTooltipText(styledAttributes.getString(R.styleable.HelpButton_tooltip_text));
            setDrawable(styledAttributes.getDrawable(R.styleable.HelpButton_drawable));
            styledAttributes.recycle();
        }
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // The listener goes to the inner button, not to this layout; the stored field lets
        // initializeViews apply a listener that arrived before mButton was assigned, which the
        // null check allows.
        this.buttonListener = listener;
        if (mButton != null) {
            mButton.setOnClickListener(listener);
        }
    }

    public void setButtonText(CharSequence text) {
        mButton.setText(text);
    }

    @Override
    public void setTooltipText(CharSequence text) {
        // Same guard against early calls as setOnClickListener, but here text sent before
        // inflation is not kept.
        if (mButton == null) {
            return;
        }
        // Stores the text as the button's content description, which the tooltip icon shows on
        // tap, instead of using the platform tooltip.
        mButton.setContentDescription(text);
    }

    public void setDrawable(Drawable drawable) {
        mButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        // Sets 30 pixels of left padding and zeroes the other three sides, overriding any padding
        // from the layout.
        mButton.setPadding(30, 0, 0, 0);
    }
}

/*
 * Shows text clipped to a set number of lines with an end ellipsis, plus a toggle link below it
 * that expands to unlimited lines and collapses back. configureLayout builds both TextViews in
 * code and wires the toggle, flipping isExpanded on each click. setText then waits for a layout
 * pass before deciding whether the toggle is needed, because ellipsis data exists only once the
 * text is laid out. maxLines holds the collapsed limit that both paths share.
 */
package br.com.lordetia.esmeralda.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.lordetia.esmeralda.R;

public class ExpandableTextView extends LinearLayout {
    private static final String TAG = ExpandableTextView.class.getCanonicalName();

    private TextView mDisplayTextView;
    private TextView mExpandCollapseView;

    /**
     * Tracks which label the toggle shows: false means collapsed, with the see-more label.
     */
    private boolean isExpanded = false;

    /**
     * Collapsed line limit; it stays 1 unless the maxLines attribute overrides it.
     */
    private int maxLines = 1;

    private SpannableString mSeeMore = new SpannableString("Ver mais");
    private SpannableString mSeeLess = new SpannableString("Ver menos");

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public ExpandableTextView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        configureLayout(attr);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configureLayout(attrs);
    }

    private void configureLayout(AttributeSet attrs) {
        // Creating main TextView
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
        maxLines = attributes.getInt(R.styleable.ExpandableTextView_maxLines, maxLines);
        attributes.recycle();

        mDisplayTextView = new TextView(getContext());
        mDisplayTextView.setMaxLines(maxLines);
        mDisplayTextView.setEllipsize(TextUtils.TruncateAt.END);
        if (attrs != null) {
            Log.i(TAG, "[defStyleAttr] " + attrs.getStyleAttribute());
            // Applies the style resource named in the XML style attribute as the text appearance
            // of the inner TextView.
            mDisplayTextView.setTextAppearance(getContext(), attrs.getStyleAttribute());
        }

        // Creating TextView to indicate whether to expand or collapse the text.
        mExpandCollapseView = new TextView(getContext());
        // Stays hidden until setText finds the text truncated.
        mExpandCollapseView.setVisibility(GONE);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }
        };
        mSeeMore.setSpan(clickableSpan, 0, mSeeMore.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }
        };
        mSeeLess.setSpan(clickableSpan, 0, mSeeLess.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mExpandCollapseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapsing restores the configured limit, which brings the ellipsis back;
                // expanding raises the limit to Integer.MAX_VALUE so every line shows.
                if (isExpanded) {
                    mExpandCollapseView.setText(mSeeMore);
                    mDisplayTextView.setMaxLines(maxLines);
                } else {
                    mExpandCollapseView.setText(mSeeLess);
                    mDisplayTextView.setMaxLines(Integer.MAX_VALUE);
                }
                isExpanded = !isExpanded;
            }
        });

        // Defining ExpandableTextView layout parameters.
        this.setOrientation(VERTICAL);
        // The text fills the width, so its line breaks follow the parent's width; the toggle sits
        // below, sized to its label.
        this.addView(mDisplayTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.addView(mExpandCollapseView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(CharSequence text) {
        mDisplayTextView.setText(text);

        // Deferred with post because the new text's layout and line counts may not exist until the
        // view has been laid out again.
        mDisplayTextView.post(new Runnable() {
            @Override
            public void run() {
                // Once laid out, show "see more" if the text got ellipsized, hide the toggle if it fits.
                if (isEllipsized()) {
                    mExpandCollapseView.setVisibility(VISIBLE);
                    mExpandCollapseView.setText(mSeeMore);
                } else {
                    // Text that is not ellipsized may still be expanded: while expanded, a line
                    // count above maxLines keeps the toggle visible so the user can collapse
                    // again. Example with maxLines 2: five lines while expanded leave the toggle
                    // shown, one line hides it.
                    if (mDisplayTextView.getLineCount() <= maxLines)
                        mExpandCollapseView.setVisibility(GONE);
                }
            }
        });
    }

    public boolean isEllipsized() {
        Layout layout = mDisplayTextView.getLayout();

        // The layout is null before the first layout pass, and then this reports false.
        if (layout != null) {
            int lines = layout.getLineCount();
            if (lines > 0) {
                // Only the last visible line is checked, since TruncateAt.END puts the ellipsis
                // there; a count of zero means the text fit.
                int ellipsisCount = layout.getEllipsisCount(lines - 1);
                if (ellipsisCount > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the paint of the displayed text, not of the toggle.
     */
    public Paint getPaint() {
        return mDisplayTextView.getPaint();
    }
}

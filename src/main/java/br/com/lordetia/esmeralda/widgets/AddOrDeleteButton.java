package br.com.lordetia.esmeralda.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import br.com.lordetia.esmeralda.R;

/**
 * A HelpButton whose side icon is a trash toggle instead of a tooltip: the button adds (its click
 * listener is set through setOnClickListener, as in HelpButton) and each tap on the icon switches
 * delete mode on or off and tells the AddOrDeleteListener. The icon is tinted red while delete mode
 * is on.
 */
public class AddOrDeleteButton extends HelpButton {

    // No initializers: initializeViews runs from the super constructor, before they would apply.
    private boolean deleteActivated;
    private AddOrDeleteListener deleteListener;

    public AddOrDeleteButton(Context context) {
        super(context);
    }

    public AddOrDeleteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddOrDeleteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AddOrDeleteButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void initializeViews(Context context, AttributeSet attrs) {
        super.initializeViews(context, attrs);

        mTooltipButton.setImageResource(R.drawable.ic_trash_round_200dp);
        mTooltipButton.setContentDescription("Alternar modo de remoção");
        updateIcon();
        // Replaces the tooltip listener set by HelpButton.
        mTooltipButton.setOnClickListener(view -> setDeleteActivated(!deleteActivated));
    }

    public void setOnDeleteListener(AddOrDeleteListener listener) {
        this.deleteListener = listener;
    }

    public boolean isDeleteActivated() {
        return deleteActivated;
    }

    /**
     * Switches delete mode and tells the listener when the mode really changed.
     */
    public void setDeleteActivated(boolean activated) {
        if (deleteActivated == activated) {
            return;
        }
        deleteActivated = activated;
        updateIcon();
        if (deleteListener != null) {
            deleteListener.onDeleteButtonChange();
        }
    }

    private void updateIcon() {
        mTooltipButton.setColorFilter(deleteActivated ? Color.RED : Color.WHITE, PorterDuff.Mode.MULTIPLY);
    }
}

package br.com.lordetia.esmeralda.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * View helpers.
 */
public class LayoutUtils {

    /**
     * Gives the view the theme's selectable background, so it shows touch feedback (a ripple on
     * current systems).
     */
    public static void setBackgroundToRippleEffect(Context context, View view) {
        int[] attrs = {android.R.attr.selectableItemBackground};
        TypedArray typedArray = context.obtainStyledAttributes(attrs);
        Drawable backgroundDrawable = typedArray.getDrawable(0);
        // The TypedArray must be recycled after the drawable is read.
        typedArray.recycle();
        view.setBackground(backgroundDrawable);
    }
}

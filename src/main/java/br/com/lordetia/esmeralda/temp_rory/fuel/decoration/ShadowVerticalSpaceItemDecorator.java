/*
 * Draws a caller-chosen drawable under each visible RecyclerView row, running from a left inset to
 * the parent's right padding edge. The drawable is loaded once in the constructor, and its bounds
 * are reset for each child in every onDraw pass. The offset is in dp and defaults to 50 unless the
 * three-argument constructor supplies it.
 */
package br.com.lordetia.esmeralda.temp_rory.fuel.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class ShadowVerticalSpaceItemDecorator extends RecyclerView.ItemDecoration {

    private Context context;
    private int mOffset = 50;

    private Drawable divider;

    public ShadowVerticalSpaceItemDecorator(Context context, int shadowResource) {
        this.context = context;
        divider = ContextCompat.getDrawable(context, shadowResource);
    }

    public ShadowVerticalSpaceItemDecorator(Context context, int shadowResource, int offset) {
        this(context, shadowResource);
        this.mOffset = offset;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        int offset = mOffset;
        float density = context.getResources().getDisplayMetrics().density;
        int offsetInPixel = Math.round(offset * density);

        // Inset in pixels: an offset of 16 at density 3.0 gives 48 px added to the left padding,
        // so the bar starts past it.
        int left = parent.getPaddingLeft() + offsetInPixel;
        int right = parent.getWidth() - parent.getPaddingRight();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The bar's top sits just below the child's bottom margin, and its height is the
            // drawable's intrinsic height.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}

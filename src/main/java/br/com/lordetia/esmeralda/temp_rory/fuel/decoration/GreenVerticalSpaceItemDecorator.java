/*
 * Draws a green bar under each visible RecyclerView row. The bar is 50 dp wide and starts at the
 * list's left padding. The constructor loads and recolors the drawable once, and onDraw reuses it,
 * moving its bounds for every child on each frame.
 */
package br.com.lordetia.esmeralda.temp_rory.fuel.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.R;

public class GreenVerticalSpaceItemDecorator extends RecyclerView.ItemDecoration {

    private Context context;

    private GradientDrawable divider;

    public GreenVerticalSpaceItemDecorator(Context context) {
        this.context = context;
        // The cast needs the drop_shadow resource to be a GradientDrawable, because setColor below
        // exists only on that type.
        divider = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.drop_shadow);
        divider.setColor(context.getResources().getColor(R.color.green_background));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        int offset = 50;
        float density = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels: at density 2.0 the 50 becomes 100 px, and at 1.5 it becomes 75.
        int offsetInPixel = Math.round(offset * density);

        int left = parent.getPaddingLeft();
        int right = left + offsetInPixel;

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}

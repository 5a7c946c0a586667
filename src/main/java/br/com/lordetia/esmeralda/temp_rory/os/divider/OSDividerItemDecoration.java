/*
 * Draws a horizontal divider below each attached row of a RecyclerView, spanning the list width
 * inside its left and right padding. The drawable is loaded once in the constructor, then moved
 * with setBounds and painted for every child on each onDrawOver pass, so it is drawn over the row
 * content.
 */
package br.com.lordetia.esmeralda.temp_rory.os.divider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lordetia.esmeralda.R;

public class OSDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable mDivider;

    public OSDividerItemDecoration(Context context) {
        mDivider = context.getResources().getDrawable(R.drawable.os_divider);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts just past the row's bottom margin; a child bottom of 200 with
            // margin 4 puts its top at 204.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}

/*
 * Shows a text popup whose arrow points at an anchor view. The constructor inflates tooltip_layout
 * into a PopupWindow and reads the arrow size and display metrics once. showToolTip measures the
 * content and places it below the anchor, or above it when it would pass the bottom of the screen.
 * It then clamps the popup horizontally and moves the visible arrow to the anchor's centre. Any
 * touch on the popup dismisses it.
 */
package br.com.lordetia.esmeralda.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import br.com.lordetia.esmeralda.R;

public class TooltipWindow {

    @SuppressWarnings("unused")
    private static final String TAG = TooltipWindow.class.getCanonicalName();

    private PopupWindow tipWindow;
    private View contentView;
    private TextView tipTextView;
    private DisplayMetrics screenMetrics = new DisplayMetrics();
    private ImageView arrow_up;
    private ImageView arrow_down;
    private int arrow_offset;

    public TooltipWindow(Context context) {
        tipWindow = new PopupWindow(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.tooltip_layout, null);

        tipWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        tipWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        tipWindow.setOutsideTouchable(true);
        tipWindow.setTouchable(true);
        tipWindow.setFocusable(true);
        // The interceptor dismisses the popup on any touch and consumes the event, so touches
        // never reach the content views.
        tipWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tipWindow.dismiss();
                return true;
            }
        });
        tipWindow.setBackgroundDrawable(new BitmapDrawable());
        tipWindow.setContentView(contentView);
        tipWindow.setAnimationStyle(android.R.style.Animation_Dialog);

        tipTextView = contentView.findViewById(R.id.tooltip_text);
        arrow_up = contentView.findViewById(R.id.tooltip_nav_up);
        arrow_down = contentView.findViewById(R.id.tooltip_nav_down);
        // The popup is shifted toward the anchor by 60% of the arrow height, so the arrow overlaps
        // it. Example: a 50 px arrow gives an offset of 30.
        arrow_offset = (int)(arrow_up.getLayoutParams().height * 0.6);

        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(screenMetrics);
    }

    public void showToolTip(View anchor) {

        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);

        Rect rect = new Rect(loc[0], loc[1], loc[0] + anchor.getWidth(), loc[1] + anchor.getHeight());

        // UNSPECIFIED specs give the content's natural size before the popup is shown, since it
        // has not been laid out yet.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int measureLinearLayoutHeight = contentView.getMeasuredHeight();
        int measureLinearLayoutWidth = contentView.getMeasuredWidth();

        int xPos = rect.centerX() - measureLinearLayoutWidth / 2;
        int yPos = rect.bottom - arrow_offset;

        ImageView arrow;

        // Placing the popup below the anchor is the default; if its bottom would pass the screen
        // height, it goes above and the down arrow is used. Example: anchor 1700–1800, offset 30,
        // height 200, screen 1920: 1770+200 > 1920, so yPos = 1700-200+30 = 1530.
        if (yPos + measureLinearLayoutHeight > screenMetrics.heightPixels) {
            yPos = rect.top - measureLinearLayoutHeight + arrow_offset;
            arrow_up.setVisibility(View.GONE);
            arrow_down.setVisibility(View.VISIBLE);
            arrow = arrow_down;

        } else {
            arrow_up.setVisibility(View.VISIBLE);
            arrow_down.setVisibility(View.GONE);
            arrow = arrow_up;
        }

        // The centred popup is pulled back inside the screen edge it crosses. Example: screen
        // 1080, anchor centre 1000, width 400: 800+400 > 1080, so xPos = 1080-400 = 680.
        if (xPos + measureLinearLayoutWidth > screenMetrics.widthPixels) {
            xPos = screenMetrics.widthPixels - measureLinearLayoutWidth;

        } else if (xPos < 0) {
            xPos = 0;
        }

        // The arrow's left margin is the anchor centre measured from the popup's left edge, minus
        // half the arrow width. Continuing the example with a 40 px arrow: 1000-680-20 = 300.
        int arrowXPos = rect.centerX() - xPos - arrow.getLayoutParams().width / 2;

        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
        marginParams.leftMargin = arrowXPos;

        // requestLayout makes the new margin take effect in the popup's layout.
        arrow.requestLayout();

        tipWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    public boolean isTooltipShown() {
        // The null check sits alongside isShowing, and dismissTooltip relies on this method to do
        // nothing while the popup is hidden.
        return tipWindow != null && tipWindow.isShowing();
    }

    public void dismissTooltip() {
        if (isTooltipShown())
            tipWindow.dismiss();
    }

    public void setText(CharSequence text) {
        tipTextView.setText(text);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener dismissListener) {
        tipWindow.setOnDismissListener(dismissListener);
    }

}

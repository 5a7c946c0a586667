package br.com.lordetia.esmeralda.widgets;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseLongArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose children fade in when their group expands, whether by a tap on the
 * group or by expandGroup. The animation needs an AnimatedExpandableListAdapter, which supplies the
 * rows through the getReal* methods.
 */
public class AnimatedExpandableListView extends ExpandableListView {
    private static final long ANIMATION_DURATION = 250;

    private AnimatedExpandableListAdapter adapter;
    private OnGroupExpandListener userExpandListener;

    public AnimatedExpandableListView(Context context) {
        super(context);
        init();
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        super.setOnGroupExpandListener(groupPosition -> {
            if (adapter != null) {
                adapter.startExpandAnimation(groupPosition);
            }
            if (userExpandListener != null) {
                userExpandListener.onGroupExpand(groupPosition);
            }
        });
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter is shown without the animation.
        this.adapter = adapter instanceof AnimatedExpandableListAdapter
                ? (AnimatedExpandableListAdapter) adapter : null;
    }

    /**
     * The listener is called after the list has started the group's animation.
     */
    @Override
    public void setOnGroupExpandListener(OnGroupExpandListener onGroupExpandListener) {
        userExpandListener = onGroupExpandListener;
    }

    /**
     * Adapter for AnimatedExpandableListView. Subclasses write getRealGroupView, getRealChildView
     * and getRealChildrenCount instead of the plain getters, which this class keeps for the
     * animation.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {
        // Group position to the uptime at which it was expanded.
        private final SparseLongArray expandTimes = new SparseLongArray();

        public abstract View getRealGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent);

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        void startExpandAnimation(int groupPosition) {
            expandTimes.put(groupPosition, SystemClock.uptimeMillis());
        }

        @Override
        public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            return getRealGroupView(groupPosition, isExpanded, convertView, parent);
        }

        /**
         * Rows of a group expanded less than an animation ago fade in; the others show at once.
         */
        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);

            long expandedAt = expandTimes.get(groupPosition, -1);
            if (expandedAt >= 0) {
                long elapsed = SystemClock.uptimeMillis() - expandedAt;
                if (elapsed < ANIMATION_DURATION) {
                    Animation fadeIn = new AlphaAnimation(0f, 1f);
                    fadeIn.setDuration(ANIMATION_DURATION - elapsed);
                    view.startAnimation(fadeIn);
                } else {
                    expandTimes.delete(groupPosition);
                }
            }
            return view;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}

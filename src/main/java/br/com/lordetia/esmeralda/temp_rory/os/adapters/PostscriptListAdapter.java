/*
 * Adapts a list of postscripts into ListView rows. Each row has a timestamp header with a status
 * icon and an expandable body text. getView reuses a row's ViewHolder through the view tag. On the
 * first inflation it measures a run of non-breaking spaces that is then appended to every body
 * text. The shared measurements in mPadding and mDrawableSize are computed once per adapter and
 * reused for all later rows, so they follow the text sizes of the first inflated row.
 */
package br.com.lordetia.esmeralda.temp_rory.os.adapters;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.temp_rory.os.Utils;
import br.com.lordetia.esmeralda.temp_rory.os.info.PostscriptData;
import br.com.lordetia.esmeralda.utils.DateTimeUtils;
import br.com.lordetia.esmeralda.widgets.ExpandableTextView;

import java.util.List;

public class PostscriptListAdapter extends BaseAdapter {
    /**
     * Used to format each header timestamp, and also, as a literal string, to estimate the
     * header's width when sizing the padding.
     */
    private static final String TIME_FORMAT = "dd/MM HH:mm";

    /**
     * Null until the first row is inflated; after that it holds the non-breaking-space suffix
     * appended to every body text.
     */
    private String mPadding = null;
    /**
     * Pixel size of the header icon, set together with mPadding to 1.5 times the header text size.
     */
    private int mDrawableSize;

    static class ViewHolder {
        TextView header;
        ExpandableTextView content;
    }

    private List<PostscriptData> postscriptList;

    public PostscriptListAdapter(List<PostscriptData> postscriptList) {
        this.postscriptList = postscriptList;
    }

    @Override
    public int getCount() {
        return this.postscriptList.size();
    }

    @Override
    public Object getItem(int i) {
        return this.postscriptList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inf = LayoutInflater.from(parent.getContext());
            convertView = inf.inflate(R.layout.postscript_item, parent, false);
            holder = new ViewHolder();
            holder.header = (TextView) convertView.findViewById(R.id.header);
            holder.content = (ExpandableTextView) convertView.findViewById(R.id.content);

            if(mPadding == null) {
                float icon_size = holder.header.getTextSize() * 1.5f;
                mDrawableSize = (int) icon_size;
                float cutText = holder.content.getPaint().measureText("\u00A0");
                // Number of non-breaking spaces whose combined width roughly covers the icon, the
                // timestamp pattern and the icon gap. For example, an 18px icon plus 60px of text
                // plus 6px of padding, divided by 7px per space, gives 12 spaces.
                int max_rows = (int) (
                        (
                        icon_size +
                        holder.header.getPaint().measureText(TIME_FORMAT) +
                        holder.header.getCompoundDrawablePadding()
                        ) / cutText
                );

                mPadding = "";
                for(int i = 0; i < max_rows; i++)
                    mPadding += "\u00A0";
            }


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PostscriptData postscript = (PostscriptData) getItem(pos);
        String timeStamp = DateTimeUtils.format(postscript.getTime(), TIME_FORMAT);
        holder.header.setText(timeStamp);
        // The body text is always followed by the measured space suffix, which relies on mPadding
        // having been set during this or an earlier inflation.
        holder.content.setText(postscript.getText() + mPadding);

        // Padding is recomputed on every bind from dp values: 5dp on the left, top and bottom, and
        // 30dp on the right.
        int padding = Utils.dp2pixels(parent.getContext(), 5);
        int padding30 = Utils.dp2pixels(parent.getContext(), 30);

        convertView.setPadding(padding, padding, padding30, padding);

        int icon;

        // Unsent postscripts get a tinted background and an edit icon
        if(!postscript.isSent()) {
            Resources res = parent.getResources();
            // Unsent rows tint the background shape with the created-postscript color, while sent
            // rows use the same shape untinted through setBackgroundResource.
            Drawable background = parent.getResources().getDrawable(R.drawable.postscript_right);
            background.setColorFilter(res.getColor(R.color.created_postscript), PorterDuff.Mode.SRC_IN);
            convertView.setBackground(background);
            icon = android.R.drawable.ic_menu_edit;
        } else {
            convertView.setBackgroundResource(R.drawable.postscript_right);
            icon = android.R.drawable.ic_menu_info_details;
        }

        Drawable img = parent.getContext().getResources().getDrawable(icon);
        // setCompoundDrawables draws at the drawable's own bounds, so they are set to the measured
        // icon size before the icon is placed at the header's right.
        img.setBounds(0, 0, mDrawableSize, mDrawableSize);
        holder.header.setCompoundDrawables(null, null, img, null);

        return convertView;
    }
}

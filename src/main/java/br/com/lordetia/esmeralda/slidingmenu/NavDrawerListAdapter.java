/*
 * Feeds a list of NavDrawerItem into the navigation drawer's ListView. Each row is built from
 * list_item_drawer and shows the item's icon and title. A header block inside the row is visible
 * only on the first row.
 */
package br.com.lordetia.esmeralda.slidingmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.lordetia.esmeralda.R;

import java.util.ArrayList;

public class NavDrawerListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<NavDrawerItem> navDrawerItems;

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems){
		this.context = context;
		this.navDrawerItems = navDrawerItems;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {        
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order rather than the items
		// themselves.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row is reused, and only a missing one is inflated.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater)
					context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing the parent gives the row its layout params, and false leaves attaching it to
			// the ListView.
			convertView = mInflater.inflate(R.layout.list_item_drawer, parent,false);
		}

		ImageView imgIcon = convertView.findViewById(R.id.icon);
		TextView txtTitle = convertView.findViewById(R.id.title);

		imgIcon.setImageResource(navDrawerItems.get(position).getIcon());        
		txtTitle.setText(navDrawerItems.get(position).getTitle());

		RelativeLayout drawerListItemHeader = convertView.findViewById(R.id.drawer_list_item_header);

		// Visibility is set on both branches because a recycled view may come from row 0 and still
		// show the header.
		if (position == 0) {
			drawerListItemHeader.setVisibility(View.VISIBLE);

		} else {
			drawerListItemHeader.setVisibility(View.GONE);
		}

		return convertView;
	}

}

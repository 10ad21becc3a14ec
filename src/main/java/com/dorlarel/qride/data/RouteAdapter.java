/*
 * Binds Route objects to rows of the row layout, showing each route's icon, name and enabled state
 * in a checkbox. Rows come from the list given to the two-argument constructor. The one-argument
 * form leaves that list null, so the adapter then shows no rows.
 */
package com.dorlarel.qride.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlarel.qride.R;

import java.util.ArrayList;

public class RouteAdapter extends ArrayAdapter<Route> {
	Context mContext;
	ArrayList<Route> routes;

	public RouteAdapter(Context context) {
		super(context, R.layout.row);
		this.mContext = context;
	}

	public RouteAdapter(Context context, ArrayList<Route> objects) {
		super(context, R.layout.row, objects);
		this.routes = objects;
		this.mContext = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		RouteHolder holder;
		
		// A fresh row is inflated and its three views are looked up once and stored as the tag;
		// recycled rows reuse that holder and skip findViewById.
		if(rowView==null){
			rowView = LayoutInflater.from(mContext).inflate(R.layout.row, null);
			holder = new RouteHolder();
			
			holder.imgIcon = rowView.findViewById(R.id.row_icon);
			holder.txtTitle = rowView.findViewById(R.id.row_title);
			holder.checkbox_active = rowView.findViewById(R.id.row_check);
			
			rowView.setTag(holder);
		}
		else
			holder = (RouteHolder) rowView.getTag();

		// Position indexes the routes field directly; getCount uses the same list, so requested
		// positions stay within its size.
		String routeFullName = routes.get(position).getRouteName();
		boolean routeEnabled = routes.get(position).getEnabled();
		 
		holder.imgIcon.setImageDrawable(routes.get(position).getRouteDrawable());
		holder.txtTitle.setText(routeFullName);
		holder.checkbox_active.setChecked(routeEnabled);
		return rowView;
		
	}

	@Override
	public int getCount() {
		// Returns 0 when routes is null, as after the one-argument constructor, so no rows are
		// requested.
		return routes!= null ? routes.size() : 0;
	}

	/**
	 * View holder for a route entry in the list. Includes caching of UI objects.
	 * 
	 */
	static class RouteHolder {
		ImageView imgIcon;
		TextView txtTitle;
		CheckBox checkbox_active;
	}

}

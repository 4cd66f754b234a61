/*
 * Renders an array of dive sites as list rows, filling each row with the site's icon,
 * remote-storage ribbon, name, state and country in the layout given at construction. getView
 * reuses a recycled row when it carries a ViewHolder tag; otherwise it inflates the layout and
 * caches the child views in a new holder. The icon comes from the global log filter when one is
 * set and returns a bitmap, and falls back to a flag drawable.
 */
package com.galrelin.common.divelog.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.util.StreamUtil;

/**
 * Adapter for DiveSite's.
 */
public class DiveSiteAdapter extends ArrayAdapter<DiveSite> {
	/**
	 * Caches the row's child views so that a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder {
		public ImageView icon;
		public ImageView ribbon;
		public TextView title;
		public TextView state;
		public TextView country;
	}
	
	private Context context;
	/** Will be displayed */
	private DiveSite[] sites = null;
	private int layoutId = 0; 
	
	/**
	 * The context must be an Activity, because getView casts it to get the layout inflater. viewId
	 * is both the layout passed to the superclass and the layout inflated in getView.
	 */
	public DiveSiteAdapter(Context context, int viewId, DiveSite[] sites){
		super(context, viewId, sites);
		this.sites = sites;
		this.layoutId = viewId;
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View rowView = convertView;

		// A position at or past the end of the array returns a null row instead of a view.
		if(position< sites.length){
			ViewHolder holder;
			// Reuse views
			if (rowView != null && rowView.getTag() != null) {
				holder = (ViewHolder)rowView.getTag();
			}else{
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				rowView =  inflater.inflate(this.layoutId, parent, false);

				holder = new ViewHolder();
				holder.icon = (ImageView) rowView.findViewById(R.id.img_icon);
				holder.ribbon = (ImageView) rowView.findViewById(R.id.img_ribbon);
				holder.title = (TextView) rowView.findViewById(R.id.lbl_title);
				holder.state = (TextView) rowView.findViewById(R.id.lbl_state);
				holder.country = (TextView) rowView.findViewById(R.id.lbl_country);
				rowView.setTag(holder);
			}
			
			DiveSite divesite = sites[position];
			// A null entry leaves the row's views as they were last bound.
			if(divesite!=null){
				Bitmap color = null;
				if(DiveLogGlobals.logFilter!=null){
					color = DiveLogGlobals.logFilter.loadIcon(divesite, getContext());
				}
				if(color!=null){
					holder.icon.setImageBitmap(color);
				}else{
					holder.icon.setImageResource(R.drawable.ic_diveflag);
				}		
				
				// Mark sites that are not stored locally
				if(divesite.getLocalId()>=0){
					holder.ribbon.setVisibility(View.GONE);
				}
				else{
					holder.ribbon.setVisibility(View.VISIBLE);
					holder.ribbon.setImageResource(R.drawable.ic_ribbon_remote);
				}
				
				holder.title.setText(divesite.getName());
				
				if(StreamUtil.isEmpty(divesite.getState())){
					holder.state.setText(R.string.label_loginfo_location_none);
				}else{
					holder.state.setText(divesite.getState());
				}
				
				if(StreamUtil.isEmpty(divesite.getCountry())){
					holder.country.setText(R.string.label_loginfo_location_none);
				}else{
					holder.country.setText(divesite.getCountry());
				}
			}
		}else{
			rowView = null;
		}
		return rowView;
	}
}

/*
 * Shows tank specifications by name in a spinner-style list, inflating one layout for the selected
 * view and another for the drop-down. Both views reuse a recycled row's TextHolder and read the
 * spec from the list passed at construction. addItems and addAll add through the superclass and
 * then notify observers, while clear empties both the superclass data and that list.
 * setDropDownViewResource must be called before the drop-down is shown, because until then the
 * drop-down layout id is 0.
 */
package com.galrelin.common.divelog.widgets;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galrelin.common.simulation.tank.TankSpec;

import java.util.ArrayList;

public class TankArrayAdapter extends ArrayAdapter<TankSpec> {
	private Context context; 
	private ArrayList<TankSpec> items = null;
	private int viewResource; 
	private int dropDownViewResource;
	
	/**
	 * Holds the text1 label so that recycled rows skip the view lookup.
	 */
	static class TextHolder {
		public TextView label;
	}
	
	/**
	 * The context must be an Activity, because both view methods cast it to get the layout
	 * inflater.
	 */
	public TankArrayAdapter(Context context, int resource, ArrayList<TankSpec> objects) {
		super(context, resource, objects);
		this.viewResource = resource;
		this.context = context;
		this.items = objects;
	}
	
	/**
	 * Add items to list
	 * @param tankSpecs
	 */
	public void addItems(TankSpec... tankSpecs){
		super.addAll(tankSpecs);
		this.notifyDataSetChanged();
	}
		
	@Override
	public void addAll(TankSpec... items){
		// Routes through addItems so that every bulk add ends with a change notification.
		addItems(items);
	}
	
	@Override
	public void clear() {
		super.clear();
		this.items.clear();
		this.notifyDataSetChanged();
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent){
		View row = convertView;
		
		TextHolder holder;
		// Reuse views
		if (row == null) {
			LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();
			row =  inflater.inflate(this.dropDownViewResource, parent, false);
			
			holder = new TextHolder();
			holder.label = (TextView) row.findViewById(android.R.id.text1);
			
			row.setTag(holder);
		}else{
			holder = (TextHolder) row.getTag();
		}
		
		// Rows are read by position from the list passed to the constructor, not through getItem.
		TankSpec spec = items.get(position);
		holder.label.setText(spec.name);
		
		return row;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View row = convertView;
		
		TextHolder holder;
		// Reuse views
		if (row == null) {
			LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();
			row =  inflater.inflate(this.viewResource, parent, false);
			
			holder = new TextHolder();
			holder.label = (TextView) row.findViewById(android.R.id.text1);
			row.setTag(holder);
		}else{
			holder = (TextHolder) row.getTag();
		}
				
		TankSpec spec = items.get(position);
		holder.label.setText(spec.name);
		
		return row;
	}
	
	@Override
	public void setDropDownViewResource(int resource){
		super.setDropDownViewResource(resource);
		this.dropDownViewResource = resource;
	}
}

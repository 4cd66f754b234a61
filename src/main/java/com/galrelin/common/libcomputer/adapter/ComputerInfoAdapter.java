/*
 * Binds an array of ComputerInfo records to list rows inflated from the layout id that is passed
 * as textViewResourceId. getView reuses recycled rows through a ViewHolder kept in each row's tag,
 * so findViewById runs only when a row is first inflated. It then fills the icon, name,
 * manufacturer, price and expiry text from the record at that position. The context must be an
 * Activity, because its layout inflater is obtained by casting.
 */
package com.galrelin.common.libcomputer.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrelin.common.libcomputer.ComputerInfo;
import com.galrelin.common.libcomputer.R;

import java.text.DateFormat;

public class ComputerInfoAdapter extends ArrayAdapter<ComputerInfo>
{
	Context context;
	
	ComputerInfo[] computers = null;
	
	/**
	 * Layout resource inflated for each new row. It is the same id given to ArrayAdapter as its
	 * text view resource.
	 */
	int layoutId;
	
	public ComputerInfoAdapter(Context context, int textViewResourceId, ComputerInfo[] computers) 
	{
		super(context, textViewResourceId, computers);
		this.layoutId = textViewResourceId;
		this.context = context;
		this.computers = computers;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View row = convertView;
		ViewHolder holder;
		
		// Only a freshly inflated row needs its child views looked up. Recycled rows take them
		// from the holder stored in the tag.
		if (row == null)
		{
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutId, parent, false);
			holder = new ViewHolder();
			holder.computerIcon = (ImageView)row.findViewById(R.id.img_computericon);
			holder.expandIcon = (ImageView)row.findViewById(R.id.img_icon_expand);
			holder.name = (TextView)row.findViewById(R.id.txt_computername);
			holder.manufacturer = (TextView)row.findViewById(R.id.txt_computermanufacturer);
			holder.price = (TextView)row.findViewById(R.id.txt_computerprice);
			holder.expiration = (TextView)row.findViewById(R.id.txt_computerexipration);
			
			row.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)row.getTag();
		}
		
		ComputerInfo computer = computers[position];
		// When there is no bitmap icon, the rank field is used as a drawable resource id.
		if (computer.icon != null)
		{
			holder.computerIcon.setImageBitmap(computer.icon);
		}
		else
		{
			holder.computerIcon.setImageResource(computer.rank);
		}
		holder.expandIcon.setImageResource(R.drawable.ic_button_right_pointer);
		holder.name.setText(computer.gearName);
		holder.manufacturer.setText(computer.gearManufacturer);
		// A price of zero or less shows the not-available text instead of a formatted price.
		if (computer.price > 0)
		{
			holder.price.setText(String.format(getContext().getString(R.string.format_computer_buyfor_short), computer.price));
		}
		else
		{
			holder.price.setText(R.string.computer_buyfor_short_notavail);
		}
		// Unowned computers show a buy prompt. Owned computers with no end date show that they
		// never expire. Otherwise the end date is shown in the locale's short date format.
		if (computer.owned == false)
		{
			holder.expiration.setText(getContext().getString(R.string.computer_expires_buynow));
		}
		else
		{
			if (computer.endUse == null)
			{
				holder.expiration.setText(getContext().getString(R.string.computer_expires_never));
			}
			else
			{
				holder.expiration.setText(String.format(getContext().getString(R.string.format_computer_expires_when), DateFormat.getDateInstance(DateFormat.SHORT).format(computer.endUse)));
			}
		}
		
		return row;
	}
	
	/**
	 * Holds a row's child views so that rebinding a recycled row needs no view lookups.
	 */
	static class ViewHolder
	{
		ImageView computerIcon;
		ImageView expandIcon;
		TextView name;
		TextView manufacturer;
		TextView price;
		TextView expiration;
	}
}

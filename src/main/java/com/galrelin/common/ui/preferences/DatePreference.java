/*
 * Edits one date in a dialog built around a DatePicker and stores it as a yyyy-MM-dd string. The
 * chosen date lives in selectedDate: onSetInitialValue fills it by parsing the stored string,
 * onCreateDialogView seeds the picker from it, onDateChanged replaces it on each picker change,
 * and onDialogClosed either saves it or clears both it and the stored string.
 */
package com.galrelin.common.ui.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.galrelin.common.ui.UiResources;
import com.galrelin.common.util.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Custom Date picker preference
 *
 */
public class DatePreference extends DialogPreference implements DatePicker.OnDateChangedListener {

	private DatePicker picker;
	private SimpleDateFormat dateFormat;
	/**
	 * Null means no date is set; it stays null until a stored string parses, the dialog opens or
	 * the picker reports a change.
	 */
	private DateTime selectedDate;
	private Context context;
	
	public DatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		// The same pattern both writes the stored string and parses it back, so the two stay
		// compatible.
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		// Set button texts
		this.setNegativeButtonText(UiResources.StringRes.clear);
		
	}
	
	public DateTime getSelectedDate() {
		return this.selectedDate;
	}
	
	@Override
    protected View onCreateDialogView() {
		this.picker = new DatePicker(this.context);

		// With no date yet, a default-constructed DateTime seeds the picker so init has fields to
		// read.
		if (this.selectedDate == null) {
			this.selectedDate = new DateTime();
		}

		picker.init(
			this.selectedDate.getField(Calendar.YEAR), 
			this.selectedDate.getField(Calendar.MONTH), 
			this.selectedDate.getField(Calendar.DAY_OF_MONTH), 
			this);

		return this.picker;
	}
    
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
    	// The picker's month value is passed through unchanged, in the same Calendar.MONTH
    	// numbering that onCreateDialogView reads.
    	this.selectedDate = new DateTime(year, monthOfYear, dayOfMonth);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        if (shouldPersist())
        {
		    if (positiveResult)
		    {
	    		this.dateFormat.setCalendar(this.selectedDate.getCalendar());
	    		persistString(this.dateFormat.format(this.selectedDate.toDate()));
		    }
		    else
		    {
		    	// The negative button is labelled as a clear action in the constructor, so closing
		    	// this way removes the stored date instead of keeping the old one.
		    	this.selectedDate = null;
		    	persistString(null);
		    }
        }
        
        // Runs whether or not persistence is on, and its return value is ignored; after a clear
        // the listener receives null.
        callChangeListener(this.selectedDate);
        
        super.onDialogClosed(positiveResult);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        super.onSetInitialValue(restoreValue, defaultValue);
        
        String dateStr = null;
        
    	if (restoreValue)
    	{
    		if (shouldPersist())
    		{
    			dateStr = getPersistedString(null);
    		}
    	}

    	if (dateStr != null)
    	{
			try {
				// An unparsable string is ignored and leaves selectedDate as it was.
				Date date = this.dateFormat.parse(dateStr);
				this.selectedDate = new DateTime(date);
			} catch (ParseException e) {
			}
    	}
    }
}

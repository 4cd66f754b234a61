/*
 * Lets the user pick a whole number between a minimum and a maximum in a dialog with a value
 * label, minus and plus buttons and a SeekBar, and stores it as an int. The bar's progress is the
 * value minus minValue, so the bar runs from 0 to max minus min. currentValue is shared by all
 * parts: loaded from storage when the dialog opens, rewritten by onProgressChanged, stepped by the
 * buttons through setCurrentValue, and saved on a positive close if the change listener accepts
 * it.
 */
package com.galrelin.common.ui.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Custom seek-bar dialog-preference
 *
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private SeekBar seekBar;
	private TextView valueText;
	private Context context;
	private Button increaseButton;
	private Button decreaseButton;
	
	private int minValue;
	private int maxValue;
	private int defaultValue;
	private int currentValue;
	private String textFormat;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		// min is read without a namespace, while max and defaultValue come from the standard
		// android attribute namespace; missing attributes fall back to 0, 100 and 0.
		this.minValue = attrs.getAttributeIntValue(null, "min", 0);
		this.maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
		this.defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
		this.currentValue = this.defaultValue;
		
		// text is a string resource id; when present its string is the format applied to the
		// value, otherwise the label shows the bare number.
		int id = attrs.getAttributeResourceValue(null, "text", 0);
		if (id == 0) {
			this.textFormat = null;
		}
		else {
			this.textFormat = context.getString(id);
		}
	}
	
	public int getCurrentValue() {
		return this.currentValue;
	}

	public void setMaxValue(int value) {
		this.maxValue = value;
	}

	public void setMinValue(int value) {
		this.minValue = value;
	}
	
	public void setCurrentValue(int value) {
		this.currentValue = value;
		if (this.seekBar != null) {
			// Moves the bar only once the dialog view exists; when the progress changes the bar
			// calls onProgressChanged, which refreshes the label.
			this.seekBar.setProgress(this.currentValue-this.minValue);
		}
	}

	@Override 
	protected View onCreateDialogView() {
		LinearLayout.LayoutParams params;
		LinearLayout mainLayout = new LinearLayout(this.context);
		
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setPadding(6,6,6,6);
		
		FrameLayout seekLayout = new FrameLayout(this.context);
		
		if (this.shouldPersist())
		{
			// Reloads the stored int on every open, replacing any value set earlier through
			// setCurrentValue.
			this.currentValue = this.getPersistedInt(this.defaultValue);
		}

		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		valueText = new TextView(this.context);
		valueText.setGravity(Gravity.CENTER_HORIZONTAL);
		valueText.setTextSize(32);
		if (textFormat == null) {
			valueText.setText(String.valueOf(this.currentValue));
		}
		else {
			// The format receives one integer argument, so it needs a matching placeholder such as
			// %d.
			valueText.setText(String.format(textFormat, this.currentValue));
		}

		decreaseButton = new Button(this.context);
		decreaseButton.setGravity(Gravity.CENTER);
		decreaseButton.setText("-");
		decreaseButton.setOnClickListener(decrementListener);
		decreaseButton.setTextSize(32);
		
		increaseButton = new Button(this.context);
		increaseButton.setGravity(Gravity.CENTER);
		increaseButton.setText("+");
		increaseButton.setOnClickListener(incrementListener);
		increaseButton.setTextSize(32);
		
		FrameLayout.LayoutParams decFrameParams = new FrameLayout.LayoutParams((int) (48 * this.context.getResources().getDisplayMetrics().density),
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);

		// Buttons are 48 density-independent pixels wide, converted to pixels, and pinned left and
		// right around the centred label.
		seekLayout.addView(decreaseButton, decFrameParams);
		FrameLayout.LayoutParams valueFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		seekLayout.addView(valueText, valueFrameParams);
		FrameLayout.LayoutParams incFrameParams = new FrameLayout.LayoutParams((int) (48 * this.context.getResources().getDisplayMetrics().density),
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		
		seekLayout.addView(increaseButton, incFrameParams);
		
		seekLayout.setPadding(16, 0, 16, 0);
		mainLayout.addView(seekLayout, params);

		// SeekBar layout
        this.seekBar = new SeekBar(this.context);
        mainLayout.addView(this.seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
        	LinearLayout.LayoutParams.WRAP_CONTENT));
		// Example: min 10 and max 50 give a bar maximum of 40, and a value of 25 sets progress 15.
		this.seekBar.setMax(this.maxValue-this.minValue);
		this.seekBar.setProgress(this.currentValue-this.minValue);
		// Attached after the initial progress is set, so building the view does not trigger
		// onProgressChanged.
		this.seekBar.setOnSeekBarChangeListener(this);
		
		return mainLayout;
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		// Handle seekbar dialog close
		if (positiveResult)
		{
			// Saved only if the change listener accepts the value; a negative close stores nothing
			// but leaves currentValue holding the unsaved value.
			if (this.callChangeListener(this.currentValue))
			{
				this.persistInt(this.currentValue);
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch)
	{
		// Handle seekbar value change (progress)
		this.currentValue = this.minValue+newValue;
		if (textFormat == null) {
			valueText.setText(String.valueOf(this.currentValue));
		}
		else {
			valueText.setText(String.format(textFormat, this.currentValue));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) 
	{
		// Don't really care about this event
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) 
	{
		// Don't really care about this event
	}
    
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        super.onSetInitialValue(restoreValue, defaultValue);
        
    	if (restoreValue)
    	{
    		// Restores the stored int, or the defaultValue attribute read in the constructor if
    		// nothing is stored.
    		this.currentValue = this.getPersistedInt(this.defaultValue);
    	}
    	else
    	{
    		this.currentValue = (Integer)defaultValue;
    		this.persistInt(this.currentValue);
    	}
    }
    
	private View.OnClickListener decrementListener = new View.OnClickListener() {
		public void onClick(View v) 
		{
			// Steps down by one only while above minValue, so the buttons cannot take the value
			// below it.
			if (currentValue > minValue)
	        {
	            setCurrentValue(currentValue-1);
	        }
		}
	};    
	
	private View.OnClickListener incrementListener = new View.OnClickListener() {
		public void onClick(View v) 
		{
			// Steps up by one only while below maxValue.
			if (currentValue < maxValue)
	        {
	            setCurrentValue(currentValue+1);
	        }
		}
	};
}

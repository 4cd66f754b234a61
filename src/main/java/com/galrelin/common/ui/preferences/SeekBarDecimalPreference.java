/*
 * Lets the user pick a decimal number between a minimum and a maximum in a dialog with a value
 * label, minus and plus buttons and a SeekBar, and stores it as a float. A SeekBar only handles
 * integers, so a value is mapped to progress by subtracting minValue and multiplying by scale,
 * which is 10 to the power of precision. currentValue is the shared state: loaded from storage
 * when the dialog opens, rewritten by onProgressChanged, stepped by the buttons through
 * setCurrentValue, and saved on a positive close if the change listener accepts it.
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
public class SeekBarDecimalPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener 
{
	private SeekBar seekBar;
	private TextView valueText;
	private Context context;
	private Button increaseButton;
	private Button decreaseButton;
	
	private int precision;
	/**
	 * Progress units per whole value; with precision 2 the scale is 100, so one progress step is
	 * 0.01.
	 */
	private int scale;
	private float minValue;
	private float maxValue;
	private float defaultValue;
	private float currentValue;
	private String textFormat;

	public SeekBarDecimalPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.context = context;
		
		// Bounds, default and format are read from attributes without a namespace; a missing
		// attribute falls back to the given default.
		this.minValue = attrs.getAttributeFloatValue(null, "min", 0);
		this.maxValue = attrs.getAttributeFloatValue(null, "max", 100);
		this.defaultValue = attrs.getAttributeFloatValue(null, "defaultValue", 0);
		this.currentValue = this.defaultValue;
		// A null format makes the label show plain fixed-point text with precision decimals.
		this.textFormat = attrs.getAttributeValue(null, "text");
		this.setPrecision(attrs.getAttributeIntValue(null, "precision", 1));
	}
	
	/**
	 * Turns a progress count back into an offset above minValue, e.g. progress 25 at scale 10
	 * gives 2.5.
	 */
	private float progressToValue(int progress) {
		return (float)progress/scale;
	}

	private int valueToProgress(float value) {
		// Rounds to the nearest progress step so float error in value times scale cannot drop a
		// step.
		return Math.round(value*scale);
	}

	public void setMaxValue(float value) {
		this.maxValue = value;
	}
	
	public void setPrecision(int precision) {
		this.precision = precision;
		// The bar's maximum is computed only when the dialog view is built, so a new precision
		// reaches the bar the next time the dialog opens.
		this.scale = (int)Math.pow(10, precision);
	}

	public void setMinValue(float value) {
		this.minValue = value;
	}
	
	public void setCurrentValue(float value) {
		this.currentValue = value;
		if (this.seekBar != null) {
			// Moves the bar only once the dialog view exists; when the progress changes the bar
			// calls onProgressChanged, which recomputes currentValue from the rounded progress and
			// refreshes the label.
			this.seekBar.setProgress(valueToProgress(this.currentValue-this.minValue));
		}
	}

	@Override 
	protected View onCreateDialogView() 
	{
		LinearLayout.LayoutParams params;
		LinearLayout mainLayout = new LinearLayout(this.context);
		
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setPadding(6,6,6,6);
		
		FrameLayout seekLayout = new FrameLayout(this.context);
		
        // Get current value from preferences
		if (this.shouldPersist()) {
			// Reloads the stored value on every open, replacing any value set earlier through
			// setCurrentValue.
			this.currentValue = this.getPersistedFloat(this.defaultValue);
		}
		
        // Setup layout
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		valueText = new TextView(this.context);
		valueText.setGravity(Gravity.CENTER_HORIZONTAL);
		valueText.setTextSize(32);
		if (textFormat == null) {
			// Builds a pattern such as %.1f for precision 1.
			valueText.setText(String.format("%."+precision+"f", this.currentValue));
		}
		else {
			valueText.setText(String.format(textFormat, this.currentValue));
		}

		// Decrease Button
		decreaseButton = new Button(this.context);
		decreaseButton.setGravity(Gravity.CENTER);
		decreaseButton.setText("-");
		decreaseButton.setOnClickListener(decrementListener);
		decreaseButton.setTextSize(32);
		
		// Increase button
		increaseButton = new Button(this.context);
		increaseButton.setGravity(Gravity.CENTER);
		increaseButton.setText("+");
		increaseButton.setOnClickListener(incrementListener);
		increaseButton.setTextSize(32);
		
		// Decrease button layout
		FrameLayout.LayoutParams decFrameParams = new FrameLayout.LayoutParams((int) (48 * this.context.getResources().getDisplayMetrics().density),
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
		
		// Buttons are 48 density-independent pixels wide, converted to pixels by the screen
		// density, and pinned to the left and right edges around the centred label.
		seekLayout.addView(decreaseButton, decFrameParams);
		
		// Value text layout
		FrameLayout.LayoutParams valueFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		seekLayout.addView(valueText, valueFrameParams);
		
		// Increase button layout
		FrameLayout.LayoutParams incFrameParams = new FrameLayout.LayoutParams((int) (48 * this.context.getResources().getDisplayMetrics().density),
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		
		seekLayout.addView(increaseButton, incFrameParams);
		
		seekLayout.setPadding(16, 0, 16, 0);
		mainLayout.addView(seekLayout, params);

		// SeekBar layout
        this.seekBar = new SeekBar(this.context);
        mainLayout.addView(this.seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
        	LinearLayout.LayoutParams.WRAP_CONTENT));
		// Example: min 0, max 100 and precision 1 give a bar maximum of 1000, and a current value
		// of 2.5 gives progress 25.
		this.seekBar.setMax(valueToProgress(this.maxValue-this.minValue));
		this.seekBar.setProgress(valueToProgress(this.currentValue-this.minValue));
		// Attached after the initial progress is set, so building the view does not rewrite
		// currentValue.
		this.seekBar.setOnSeekBarChangeListener(this);
		
		return mainLayout;
	}

	@Override
	public void onDialogClosed(boolean positiveResult) 
	{
		// Handle seekbar dialog close
		if (positiveResult) {
			// Saved only if the change listener accepts the value; a negative close stores
			// nothing, and currentValue keeps the unsaved value until it is next reloaded.
			if (this.callChangeListener(this.currentValue)) {
				this.persistFloat(this.currentValue);
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch)
	{
		// Handle seekbar value change (progress)
		this.currentValue = this.minValue+this.progressToValue(newValue);
		if (textFormat == null) {
			valueText.setText(String.format("%."+precision+"f", this.currentValue));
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
    		// Restores the stored float, falling back to the defaultValue attribute read in the
    		// constructor.
    		this.currentValue = this.getPersistedFloat(this.defaultValue);
    	}
    	else
    	{
    		this.currentValue = (Integer)defaultValue;
    		this.persistFloat(this.currentValue);
    	}
    }
    
	private View.OnClickListener decrementListener = new View.OnClickListener() {
		public void onClick(View v) 
		{
			// Steps down by one progress unit, 1/scale; the bar clamps the resulting progress to
			// its range.
			if (currentValue > minValue) {
				setCurrentValue(currentValue-progressToValue(1));
			}
		}
	};    
	
	private View.OnClickListener incrementListener = new View.OnClickListener() {
		public void onClick(View v) 
		{
			// Mirror of the decrement: one step of 1/scale up while below maxValue.
			if (currentValue < maxValue)
	        {
	            setCurrentValue(currentValue+progressToValue(1));
	        }
		}
	};
}

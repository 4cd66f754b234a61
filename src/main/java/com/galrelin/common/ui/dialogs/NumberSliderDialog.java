/*
 * Lets the user choose a float between a minimum and a maximum, in steps of one unit in the last
 * of a fixed number of decimals, using a SeekBar, plus and minus buttons and a text label. The
 * seek bar works on integer progress equal to (value - min) * 10^decimals, and progressToValue and
 * valueToProgress convert between the two. Every change goes through setValue, which clamps the
 * value and then updates the label and the bar. OK re-reads the bar, notifies the listener and
 * dismisses the dialog; Cancel closes it without notifying.
 */
package com.galrelin.common.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrelin.common.ui.UiResources;

public class NumberSliderDialog extends Dialog {

	public static interface OnValueSetListener {
		public abstract void onValueSet(View picker, float value);
	}

	private OnValueSetListener listener;
	private Button okButton;
	private Button cancelButton;
	private Button plusButton;
	private Button minusButton;
	private TextView label;
	private SeekBar seekBar;
	private float value;
	private float maxValue, minValue;
	private int decimals;
	/**
	 * Equals 10^decimals; one progress unit, and each press of plus or minus, moves the value by
	 * 1/scale.
	 */
	private float scale;
	private String format;
	
	  private View.OnClickListener okClickListener = new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		      // Re-reading the bar snaps the reported value to the step grid, even when the
		      // initial value fell between steps.
		      if (NumberSliderDialog.this.listener != null) {
		    	if (NumberSliderDialog.this.seekBar != null){
		    		setValue(progressToValue(NumberSliderDialog.this.seekBar.getProgress()));
		    	}
		        NumberSliderDialog.this.listener.onValueSet(NumberSliderDialog.this.seekBar, NumberSliderDialog.this.value);
		      }
		      NumberSliderDialog.this.dismiss();
		    }
		  };

		  private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		      NumberSliderDialog.this.cancel();
		    }
		  };

	/**
	 * Example: min 1 and decimals 1 (scale 10) turn progress 25 into 2.5 + 1 = 3.5.
	 */
	private float progressToValue(int progress) {
		return (float)progress/scale + minValue;
	}

	/**
	 * Rounds to the nearest step: min 1, scale 10 and value 3.54 give round(25.4) = 25.
	 */
	private int valueToProgress(float value) {
		return Math.round((value - minValue) * scale);
	}

	public NumberSliderDialog(Context context, OnValueSetListener listener, float value, float minValue, float maxValue, int decimals){
		super(context);
		initViews();
		this.listener = listener;
		this.maxValue = maxValue;
		this.minValue = minValue;
		this.decimals = decimals;
		// minValue has to be set before this point, because valueToProgress subtracts it when the
		// bar's maximum is computed.
		this.scale = (float)Math.pow(10, this.decimals);
		// The doubled percent sign yields a literal one, so 2 decimals produce the pattern "%.2f".
		this.format = String.format("%%.%df", this.decimals);
		if (seekBar != null){
			// The progress range runs from 0 to (max - min) * scale; min 1, max 5 and 1 decimal
			// give a maximum of 40.
			seekBar.setMax(valueToProgress(maxValue));
		}
		setValue(value);
	}
	
	private void initViews(){
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
	    setContentView(UiResources.Layout.dialog_number_slider);
	    setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
	    this.okButton = (Button)findViewById(UiResources.Id.btn_ok);
	    this.cancelButton = (Button)findViewById(UiResources.Id.btn_cancel);
	    this.seekBar = (SeekBar)findViewById(UiResources.Id.picker_number);
	    this.plusButton = (Button)findViewById(UiResources.Id.btn_plus);
	    this.minusButton = (Button)findViewById(UiResources.Id.btn_minus);
	    this.label = (TextView)findViewById(UiResources.Id.label_number);
	    this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// setValue calls setProgress, which reports the change with fromUser false;
				// skipping those calls stops a programmatic value from being replaced by its
				// rounded progress.
				if (fromUser){
					setValue(progressToValue(progress));
				}
			}
		});
	    this.plusButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Adds one step and relies on setValue to clamp, so pressing plus at the maximum
				// leaves the value unchanged.
				setValue(value + 1.0f/scale);
			}
		});

	    this.minusButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setValue(value - 1.0f/scale);
			}
		});

	    this.okButton.setOnClickListener(this.okClickListener);
	    this.cancelButton.setOnClickListener(this.cancelClickListener);
	}

	/**
	 * Clamps first, so the label and the bar always show a value within the range.
	 */
	private void setValue(float value){
		if (value < this.minValue){
			value = this.minValue;
		}
		else if (value > this.maxValue){
			value = this.maxValue;
		}
		this.value = value;
		if (this.label != null){
			this.label.setText(String.format(this.format, this.value));
		}
		if (this.seekBar != null){
			this.seekBar.setProgress(valueToProgress(value));
		}
	}
}

/*
 * Wraps a NumberPicker in a dialog that reports a clamped integer to a listener when OK is
 * pressed. The constructor inflates the views first, then sets the range on both the fields and
 * the picker, and only then applies the initial value, so setValue clamps against the real bounds.
 * OK copies the picker's value through the same clamp, notifies the listener and dismisses the
 * dialog. Cancel closes the dialog without notifying anyone.
 */
package com.galrelin.common.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.galrelin.common.ui.UiResources;

public class NumberPickerDialog extends Dialog {

	/**
	 * Receives the picker and the value after clamping to the dialog's range.
	 */
	public static interface OnValueSetListener {
		public abstract void onValueSet(NumberPicker picker, int value);
	}

	private OnValueSetListener listener;
	private Button okButton;
	private Button cancelButton;
	private NumberPicker picker;
	private EditText textField;
	private int value;
	private int minValue;
	private int maxValue;
	
	  /**
	   * The picker is read only when a listener exists, but the dialog is dismissed in every case.
	   */
	  private View.OnClickListener okListener = new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		      if (NumberPickerDialog.this.listener != null) {
		    	if (NumberPickerDialog.this.picker != null){
		    		setValue(NumberPickerDialog.this.picker.getValue());
		    	}
		        NumberPickerDialog.this.listener.onValueSet(NumberPickerDialog.this.picker, NumberPickerDialog.this.value);
		      }
		      NumberPickerDialog.this.dismiss();
		    }
		  };

		  private View.OnClickListener cancelListener = new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		      NumberPickerDialog.this.cancel();
		    }
		  };

	
	/**
	 * The bounds must be stored before setValue runs; with bounds still 0, any initial value would
	 * clamp to 0. Example: value_ 150 with range 1 to 100 becomes 100.
	 */
	public NumberPickerDialog(Context context, OnValueSetListener listener, int value_, int minValue, int maxValue){
		super(context);
		initViews();
		this.listener = listener;
		this.minValue = minValue;
		this.maxValue = maxValue;
		if (picker != null){
			picker.setMinValue(minValue);
			picker.setMaxValue(maxValue);
		}
		setValue(value_);
	}
	
	private void initViews(){
		// The window feature has to be requested before setContentView, because Android rejects
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
	    setContentView(UiResources.Layout.dialog_number_picker);
	    setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
	    this.okButton = (Button)findViewById(UiResources.Id.btn_ok);
	    this.cancelButton = (Button)findViewById(UiResources.Id.btn_cancel);
	    this.picker = (NumberPicker)findViewById(UiResources.Id.picker_number);
	    this.okButton.setOnClickListener(this.okListener);
	    this.cancelButton.setOnClickListener(this.cancelListener);
	}

	/**
	 * Clamps to the stored range; for example, -5 with range 0 to 10 becomes 0.
	 */
	private void setValue(int value){
		if (value < this.minValue){
			value = this.minValue;
		}
		else if (value > this.maxValue){
			value = this.maxValue;
		}
		this.value = value;
		if (this.textField != null){
			int selStart = this.textField.getSelectionStart();
			int selEnd = this.textField.getSelectionEnd();
			if (this.value == 0) selStart = selEnd = 1;
			this.textField.setText(String.format("%d", this.value));
			selStart = Math.min(selStart, this.textField.getText().length());
			selEnd = Math.min(selEnd, this.textField.getText().length());
			this.textField.setSelection(selStart, selEnd);
		}
		if (this.picker != null){
			this.picker.setValue(value);
		}
	}
}

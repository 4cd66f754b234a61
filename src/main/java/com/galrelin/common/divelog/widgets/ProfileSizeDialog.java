/*
 * Keeps one shared dialog in which the user edits a profile's depth and duration. setup stores the
 * depth in meters and the time in seconds, builds the dialog only when none exists or the context
 * has changed, and loads the values into a 24-hour time picker and a depth field shown in meters
 * or feet. The OK button checks that the depth parses before it dismisses the dialog, and
 * getValues then reads the fields back, converting feet to meters. setup must run before the
 * listener setters, show or getValues, because the dialog and its views are created there.
 */
package com.galrelin.common.divelog.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Locale;

import com.galrelin.common.divelog.R;
import com.galrelin.common.units.UnitConverter;

public class ProfileSizeDialog {
	
	/**
	 * Shared instance, created lazily by getInstance with no synchronization.
	 */
	private static ProfileSizeDialog instance = null;
	private Dialog dialog;
	
	private Button okButton;
	private Button cancelButton;
	private EditText depthInput;
	private TextView depthLabel;
	private TimePicker timePicker;
	
	private boolean metric;
	private float depth;
	private float time;
	private Context context;
	
	
	private ProfileSizeDialog() {}
	public static ProfileSizeDialog getInstance() {
		if(instance==null) {
			instance = new ProfileSizeDialog();
		}
		return instance;
	}
	
	/**
	 * A negative depth or time returns at once and leaves the fields and dialog from the previous
	 * call.
	 */
	public void setup(Context context, float depth, float time, boolean metricUnits, int theme) {
		if(time<0 || depth<0) return;
		this.context = context;
		this.depth = depth;
		this.time = time;
		this.metric = metricUnits;
		
		// The listener fields are initialized when the instance is constructed, so they already
		// exist when they are attached here.
		if(dialog==null || dialog.getContext()!=this.context) {
			dialog = new Dialog(this.context,theme);
			dialog.setContentView(R.layout.dialog_profile_size);
			
			okButton     = (Button) dialog.findViewById(R.id.btn_ok);
			cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
			depthInput   = (EditText) dialog.findViewById(R.id.txt_depth);
			timePicker   = (TimePicker) dialog.findViewById(R.id.pick_time);
			depthLabel   = (TextView) dialog.findViewById(R.id.lbl_depth);
			
			okButton.setOnClickListener(okListener);
			cancelButton.setOnClickListener(cancelListener);
			timePicker.setIs24HourView(true);
		}
		
		// The time in seconds splits into hours, capped at 23, and minutes modulo 60. For example,
		// 5400 gives 1 hour and 90 % 60 = 30 minutes.
		timePicker.setCurrentHour((int) Math.min(time/3600.0f, 23.0f));
		timePicker.setCurrentMinute(((int) (time/60.0f))%60);
		if(metricUnits) {
			depthInput.setText(String.format(Locale.US, "%.1f", depth));
			depthLabel.setText(R.string.dialog_edit_profile_depth_metric);
		}
		else {
			depthInput.setText(String.format("%.0f",UnitConverter.toFeet(depth)));
			depthLabel.setText(R.string.dialog_edit_profile_depth_imperial);
		}
		dialog.setTitle(R.string.dialog_edit_profile_title);
	}
	
	private View.OnClickListener okListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An unparseable depth shows an alert and returns, so the dialog stays open for
			// correction.
			if(dialog.isShowing()) {
				try {
					Float.parseFloat(depthInput.getText().toString());
				}
				catch(NumberFormatException e) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(R.string.dialog_edit_profile_invaliddepth);
					builder.show();
					return;
				}
				timePicker.clearFocus();
				dialog.dismiss();
			}
		}
	};
		
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(dialog.isShowing()) {
				dialog.cancel();
			}
		}
	};
	
	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		dialog.setOnCancelListener(listener);
	}
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		dialog.setOnDismissListener(listener);
	}
	public void show() {
		dialog.show();
	}
	/**
	 * Returns time in seconds as x and depth in meters as y. An unparseable depth falls back to
	 * the depth passed to setup, and a picker reading of 0:00 falls back to the time passed to
	 * setup.
	 */
	public PointF getValues() {
		float _depth;
		try {
			_depth = Float.parseFloat(this.depthInput.getText().toString());
			if(!metric) _depth = UnitConverter.toMeters(_depth);
		}
		catch(NumberFormatException e) {
			_depth = depth;
		}
		float _time = timePicker.getCurrentHour()*3600 + timePicker.getCurrentMinute()*60;
		if(_time<=0) _time = time;
		return new PointF(_time,_depth);
	}
}

/*
 * Shows a header label next to a single value that can be picked through dialogs and stored as
 * text, numbers, a date or arbitrary data. Construction reads the header text, editability, range,
 * precision and value type from XML attributes. When dialogOpener handles a click it opens a
 * picker matched to the value type. The picker's listener writes the result into the shared Value
 * holder and calls one of the setValue methods, which render it through the optional Format into
 * value.text. Dismissing any of these dialogs clears the row's focus.
 */
package com.galrelin.common.ui.valuerow;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galrelin.common.ui.UiResources;
import com.galrelin.common.ui.dialogs.NumberPickerDialog;
import com.galrelin.common.ui.dialogs.NumberSliderDialog;
import com.galrelin.common.util.DateTime;

import java.text.Format;
import java.text.MessageFormat;
import java.util.Calendar;

public class ValueRow extends FrameLayout {
	protected TextView header;
	protected boolean editable;
	/**
	 * Shared holder written by every listener and setter below; getValue hands out this same
	 * object, so callers see later changes without asking again.
	 */
	protected Value value;
	protected ValueType valueType;
	/**
	 * Bounds passed to the number dialogs; init resets them to 0 and 100 before any XML attribute
	 * can override them.
	 */
	protected int minimum;
	protected int maximum;
	protected int precision;
	/**
	 * Optional renderer for the numeric and date setters: null means a built-in default, and a
	 * MessageFormat is given its arguments as an Object array.
	 */
	protected Format format;

	protected enum ValueType {
		StringSingleLine, StringMultiLine, WholeNumber, DecimalNumber, Date,
		TimeOfDay, TimeSpan, DateTime, ComboList, UserData
	}

	/**
	 * Several fields can describe the same value: the numeric setters always write both intValue
	 * and floatValue.
	 */
	public class Value {
		public String text;
		public DateTime date;
		public int intValue;
		public float floatValue;
		public Object userData;
	}

	public ValueRow(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// The row's own attribute set is also handed to the header, so styling attributes in it
		// (text size, colour) apply to the header label.
		header = new TextView(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	public ValueRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new TextView(context, attrs);
		init(context, attrs);
	}

	/**
	 * Only this constructor sets editable and valueType before init, because init skips the
	 * attribute block when attrs is null.
	 */
	public ValueRow(Context context) {
		super(context);
		header = new TextView(context);
		editable = false;
		valueType = ValueType.StringSingleLine;
		init(context, null);
	}

	/**
	 * Must run after header has been created, since it adds the header as a child and sets its
	 * text.
	 */
	protected void init(Context context, AttributeSet attrs) {
		minimum = 0;
		maximum = 100;
		value = new Value();

		header.setId(View.NO_ID);
		header.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT));
		// A header that is not clickable, focusable or long-clickable does not consume touches, so
		// taps on it reach the row itself.
		header.setClickable(false);
		header.setFocusable(false);
		header.setLongClickable(false);
		addView(header);
		header.setGravity(Gravity.TOP | Gravity.LEFT);

		if (attrs != null && context != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, UiResources.Styleable.text_row);
			String headerText = a.getString(UiResources.Styleable.text_row_row_header);
			if (headerText != null) {
				header.setText(headerText);
			}
			setEditable(a.getBoolean(UiResources.Styleable.text_row_row_editable, false), true);
			// Each attribute falls back to the field's current value, so an absent attribute keeps
			// the default set just above.
			minimum = a.getInteger(UiResources.Styleable.text_row_min_value, minimum);
			maximum = a.getInteger(UiResources.Styleable.text_row_max_value, maximum);
			precision = a.getInteger(UiResources.Styleable.text_row_precision, precision);

			// Each textual type accepts two spellings, for example "int" or "whole_number"; a
			// missing attribute means a single-line string, and any unrecognised name means
			// UserData.
			String valType = a.getString(UiResources.Styleable.text_row_valuetype);
			if (valType == null) {
				valueType = ValueType.StringSingleLine;
			} else if (valType.equals("multiline_string") || valType.equals("string_multiline")) {
				valueType = ValueType.StringMultiLine;
			} else if (valType.equals("singleline_string") || valType.equals("string_singleline")) {
				valueType = ValueType.StringSingleLine;
			} else if (valType.equals("whole_number") || valType.equals("int")) {
				valueType = ValueType.WholeNumber;
			} else if (valType.equals("decimal_number") || valType.equals("float")) {
				valueType = ValueType.DecimalNumber;
			} else if (valType.equals("date")) {
				valueType = ValueType.Date;
			} else if (valType.equals("time_of_day")) {
				valueType = ValueType.TimeOfDay;
			} else if (valType.equals("time_span")) {
				valueType = ValueType.TimeSpan;
			} else if (valType.equals("date_time")) {
				valueType = ValueType.DateTime;
			} else {
				valueType = ValueType.UserData;
			}
		}
	}

	protected View.OnClickListener dialogOpener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Dialog dialog = null;
			// String, DateTime, ComboList and UserData have no case here, so dialog stays null and
			// nothing opens for them.
			switch (valueType) {
			case Date:
				// Date and TimeOfDay seed the picker from value.date, so a date has to be set (for
				// example through setValueDate) before the first click.
				dialog = new DatePickerDialog(getContext(), dateSetListener, value.date.getField(Calendar.YEAR), value.date.getField(Calendar.MONTH),
						value.date.getField(Calendar.DAY_OF_MONTH));
				break;


			case TimeOfDay:
				dialog = new TimePickerDialog(getContext(), timeSetListener, value.date.getField(Calendar.HOUR_OF_DAY), value.date
						.getField(Calendar.MINUTE), DateFormat.is24HourFormat(getContext()));
				break;

			case TimeSpan:
				// A span always opens at 0:00 in 24-hour mode, so hours range over 0 to 23
				// whatever the device's clock setting.
				dialog = new TimePickerDialog(getContext(), timeSetListener, 0, 0, true);
				break;

			case WholeNumber:
				dialog = new NumberPickerDialog(getContext(), wholeNumberListener, value.intValue, minimum, maximum);
				break;
			case DecimalNumber:
				dialog = new NumberSliderDialog(getContext(), decimalListener, value.floatValue, minimum, maximum, precision);
				break;
			}

			if (dialog != null) {
				// The dialog's title repeats the header text, and every dialog shares the same
				// dismiss handling.
				dialog.setTitle(header.getText());
				dialog.setOnDismissListener(dismissListener);
				dialog.show();
			}

		}

	};

	protected DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface arg0) {
			// Runs on any dismissal, whether the value was confirmed or the dialog was cancelled.
			ValueRow.this.clearFocus();
		}
	};

	protected TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hour, int minute) {
			// Shared by TimeOfDay and TimeSpan; the year, month and day fields are zero, so only
			// hour and minute carry information.
			value.date = new DateTime(0, 0, 0, hour, minute);
			setValueDate(value.date);
		}
	};

	protected DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The month is passed on exactly as DatePicker reports it, which is zero-based
			// (January is 0).
			value.date = new DateTime(year, month, day, 0, 0);
			setValueDate(value.date);
		}
	};

	@SuppressLint("NewApi")
	protected NumberPickerDialog.OnValueSetListener wholeNumberListener = new NumberPickerDialog.OnValueSetListener() {

		@Override
		public void onValueSet(NumberPicker picker, int value2) {
			// A whole number reaching this listener under another value type is kept as a float
			// instead, so 7 becomes floatValue 7.0, rendered by setValueFloat.
			if (valueType == ValueType.WholeNumber) {
				value.intValue = value2;
				setValueInt(value.intValue);
			} else {
				value.floatValue = value2;
				setValueFloat(value2);
			}

		}

	};

	private NumberSliderDialog.OnValueSetListener decimalListener = new NumberSliderDialog.OnValueSetListener() {

		@Override
		public void onValueSet(View picker, float value2) {
			value.floatValue = value2;
			setValueFloat(value2);

		}

	};

	protected TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Copies the text after every edit without formatting, so value.text always mirrors
			// the edited string.
			value.text = s.toString();
		}
	};

	protected CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// A checked state becomes 1 and an unchecked one 0; with no format set the text
			// becomes "1" or "0".
			if (isChecked) {
				value.intValue = 1;
			} else {
				value.intValue = 0;
			}
			setValueInt(value.intValue);
		}
	};

	public void setEditable(boolean editable, boolean notify) {
		this.editable = editable;
	}

	public boolean isEditable() {
		return editable;
	}

	public Value getValue() {
		// Returns the live holder rather than a snapshot.
		return this.value;
	}

	public String getValueText() {
		return this.value.text;
	}

	public void setFormat(Format format) {
		this.format = format;
	}

	public void setHint(int resource) {
	}

	public void setHint(String hint) {
	}

	public void setMaximum(int maximum) {
		this.maximum = maximum;
	}

	public void setMinimum(int minimum) {
		this.minimum = minimum;
	}

	/**
	 * Tries in order: null gives empty text, a MessageFormat gets a Calendar as argument {0}, any
	 * other Format gets a java.util.Date, otherwise DateTime's own toString.
	 */
	public void setValueDate(DateTime date) {
		value.date = date;
		try {
			if (date == null) {
				setValueText("");
			} else if (format instanceof MessageFormat) {
				setValueText(format.format(new Object[] { date.getCalendar() }));
			} else if (format != null) {
				setValueText(format.format(date.toDate()));
			} else {
				setValueText(date.toString());
			}
		} catch (IllegalArgumentException e) {
			setValueText(getContext().getString(UiResources.StringRes.value_row_format_error));
		}
	}

	public void setValueFloat(float value) {
		this.value.floatValue = value;
		// The int copy is truncated toward zero: 3.7 gives 3 and -3.7 gives -3.
		this.value.intValue = (int) value;

		try {
			if (format instanceof MessageFormat) {
				setValueText(format.format(new Object[] { value }));
			} else if (format != null) {
				setValueText(format.format(value));
			} else {
				// "%f" prints six decimals using the default locale, so 2.5 becomes "2.500000" (or
				// "2,500000" in locales with a comma separator).
				setValueText(String.format("%f", value));
			}
		} catch (IllegalArgumentException e) {
			setValueText(getContext().getString(UiResources.StringRes.value_row_format_error));
		}
	}

	public void setValueInt(int value) {
		this.value.intValue = value;
		this.value.floatValue = value;

		try {
			if (format instanceof MessageFormat) {
				setValueText(format.format(new Object[] { value }));
			} else if (format != null) {
				setValueText(format.format(value));
			} else {
				setValueText(String.format("%d", value));
			}
		} catch (IllegalArgumentException e) {
			setValueText(getContext().getString(UiResources.StringRes.value_row_format_error));
		}
	}

	/**
	 * A MessageFormat receives every element, so [3, 5] with "{0} of {1}" gives "3 of 5"; other
	 * formats see only the first element. A null or empty array leaves intValue unchanged and
	 * formats the previous number.
	 */
	public void setValueInt(int[] values) {
		if (values != null && values.length > 0) {
			this.value.intValue = values[0];
			this.value.floatValue = values[0];
		}

		try {
			if (format instanceof MessageFormat) {
				if (values != null) {
					Object vals[] = new Object[values.length];
					for (int i = 0; i < values.length; i++) {
						vals[i] = values[i];
					}
					setValueText(format.format(vals));
				} else {
					setValueText(format.format(new Object[] {}));
				}
			} else if (format != null) {
				setValueText(format.format(this.value.intValue));
			} else {
				// Without a format this hands the first element to the single-int overload, which
				// renders it with "%d".
				setValueInt(this.value.intValue);
			}
		} catch (IllegalArgumentException e) {
			setValueText(getContext().getString(UiResources.StringRes.value_row_format_error));
		}
	}

	public void setValueText(String val) {
		// Every setter above ends here, and it only stores the string in the holder.
		value.text = val;
	}

	public void setValueUserData(Object val) {
		if (val == null) {
			// A null value is shown as "N/A"; the text is set before userData is replaced.
			setValueText("N/A");
		} else {
			setValueText(val.toString());
		}
		value.userData = val;
	}
}

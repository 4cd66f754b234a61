/*
 * Shows a value as a label when read-only and as an EditText when editable. init builds both
 * children and sets them up by value type. The two string types take typed input watched by the
 * base class's textWatcher; other types get a non-focusable, dropdown-styled field and a GMT date
 * or time formatter. setEditable switches the children and can copy text between them, onMeasure
 * resizes both on each pass, and setValueText writes both plus the stored value.
 */
package com.galrelin.common.ui.valuerow;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galrelin.common.util.DateTime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class TextValueRow extends ValueRow {

    private EditText editText;
    private TextView labelView;
    /**
     * The layout params are kept as fields so onMeasure can change their widths in place.
     */
    private FrameLayout.LayoutParams labelLayoutParams, editLayoutParams;

    public TextValueRow(Context context) {
        super(context);
        valueType = ValueType.StringSingleLine;
    }

    public TextValueRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        valueType = ValueType.StringSingleLine;
    }

    public TextValueRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        valueType = ValueType.StringSingleLine;
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        if (attrs == null) {
            editText = new EditText(context);
            labelView = new TextView(context);
        } else {
            labelView = new TextView(context, attrs);
            editText = new EditText(context, attrs);
        }
        labelView.setId(-1);
        editText.setId(-1);
        // Both children start at two thirds of the display width, e.g. 1080 pixels gives 720,
        // until onMeasure sets the real width.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) (context.getSystemService(Context.WINDOW_SERVICE));
        windowManager.getDefaultDisplay().getMetrics(metrics);
        float phoneScreenWidth = metrics.widthPixels;
        labelLayoutParams = new FrameLayout.LayoutParams((int) (2 * phoneScreenWidth / 3.0f),
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        editLayoutParams = new FrameLayout.LayoutParams((int) (2 * phoneScreenWidth / 3.0f),
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        labelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        labelView.setLayoutParams(labelLayoutParams);
        editText.setLayoutParams(editLayoutParams);
        labelView.setFocusable(false);
        labelView.setClickable(false);
        labelView.setLongClickable(false);
        addView(labelView);
        addView(editText);
        // Without XML attributes the row starts in read-only mode.
        if ((attrs == null) || (context == null)) {
            labelView.setVisibility(View.VISIBLE);
            editText.setVisibility(View.GONE);
        }
        super.init(context, attrs);
        switch (valueType) {
        // Both string types clear format and report edits through textWatcher; they differ only in
        // single- or multi-line entry.
        case StringSingleLine:
            editText.setSingleLine();
            editText.addTextChangedListener(textWatcher);
            format = null;
            break;
        case StringMultiLine:
            editText.setSingleLine(false);
            editText.addTextChangedListener(textWatcher);
            format = null;
            break;
        // For the other types the field can't take keyboard focus and uses the platform dropdown
        // background. Date uses a short date, DateTime a short date and time, and TimeSpan and
        // TimeOfDay the same short time. All use GMT so values aren't shifted by the local offset.
        default:
            editText.setSingleLine();
            editText.setFocusable(false);
            editText.setBackgroundResource(android.R.drawable.btn_dropdown);
            switch (valueType) {
            case Date:
                format = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
                ((SimpleDateFormat) format).setTimeZone(DateTime.GMT);
                break;
            case DateTime:
                format = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT,
                        DateFormat.SHORT);
                ((SimpleDateFormat) format).setTimeZone(DateTime.GMT);
                break;
            case TimeSpan:
                format = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT);
                ((SimpleDateFormat) format).setTimeZone(DateTime.GMT);
                break;
            case TimeOfDay:
                format = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT);
                ((SimpleDateFormat) format).setTimeZone(DateTime.GMT);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void setEditable(boolean newEditable, boolean transferValues) {
        super.setEditable(newEditable, transferValues);
        if ((labelView != null) && (editText != null)) {
            if (editable) {
                labelView.setVisibility(View.GONE);
                editText.setVisibility(View.VISIBLE);
                // Null or empty text is copied as "". With transferValues false the shown child
                // keeps its own text.
                if (transferValues) {
                    CharSequence oldLabelText = labelView.getText();
                    if ((oldLabelText != null) && (oldLabelText.length() > 0))
                        editText.setText(oldLabelText.toString());
                    else
                        editText.setText("");
                }
            } else {
                labelView.setVisibility(View.VISIBLE);
                editText.setVisibility(View.GONE);
                if (transferValues) {
                    CharSequence oldEditText = editText.getText();
                    if ((oldEditText != null) && (oldEditText.length() > 0))
                        labelView.setText(oldEditText.toString());
                    else
                        labelView.setText("");
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after super.onMeasure so that the measured widths are available. Example: measured
        // width 900 with a header 200 wide gives both children min(700, 600) = 600.
        int newWidth = Math.min(getMeasuredWidth() - header.getMeasuredWidth(),
                2 * getMeasuredWidth() / 3);
        editLayoutParams.width = newWidth;
        editText.setLayoutParams(editLayoutParams);
        labelLayoutParams.width = newWidth;
        labelView.setLayoutParams(labelLayoutParams);
    }

    public void setHint(int id) {
        labelView.setHint(id);
        editText.setHint(id);
    }

    public void setHint(String text) {
        labelView.setHint(text);
        editText.setHint(text);
    }

    /**
     * Sets both children as well as the stored value, so the text is current whichever child is
     * visible.
     */
    @Override
    public void setValueText(String newValue) {
        labelView.setText(newValue);
        editText.setText(newValue);
        super.setValueText(newValue);
    }

}

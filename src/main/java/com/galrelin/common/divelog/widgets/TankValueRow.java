/*
 * Edits one tank of a dive log as a value row with two stacked layouts, a read-only summary and an
 * edit form, and setEditable toggles which is visible. setValueUserData takes a copy of a
 * TankInformation and fills both layouts; entering edit mode loads the copy into the fields and
 * enables the mix fields allowed by the access level from the billing client. Leaving edit mode
 * parses the fields, clamps invalid values, writes them into the copy, shows one toast listing the
 * problems and refreshes the summary. Pressures are held in bar; the metric flag only picks the
 * units shown and parsed and the order of the tank spinner. getValue hands the edited copy back as
 * the row's user data.
 */
package com.galrelin.common.divelog.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.license.level.AccessLevel;
import com.galrelin.common.simulation.tank.TankInformation;
import com.galrelin.common.simulation.tank.TankSpec;
import com.galrelin.common.ui.valuerow.ValueRow;
import com.galrelin.common.units.UnitConverter;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * A value row customized to handle tanks and mix.
 */
public class TankValueRow extends ValueRow {

    /**
     * Both are children of this row with FrameLayout params; exactly one is visible at a time.
     */
    private LinearLayout editLayout;
    private LinearLayout displayLayout;

    private TextView mixLabel;
    private TextView sizeLabel;
    private TextView pressureLabel;

    private EditText o2Edit;
    private EditText heEdit;
    private EditText startPressureEdit;
    private EditText endPressureEdit;

    private Spinner tankSpinner;
    private TankArrayAdapter sizeAdapter;

    /**
     * Order of the spinner's items; loadEdit turns an index in this array into a spinner
     * selection, so the array and the adapter are always set together.
     */
    private TankSpec[] tankSizes;

    /**
     * Pressures in tankInfo stay in bar; this flag only chooses psi or bar for display and for
     * parsing edits.
     */
    private boolean metric;

    /**
     * Private copy from setValueUserData, so edits reach the caller only through getValue.
     */
    private TankInformation tankInfo;

    /**
     * Starts as Tech in init and is replaced from the billing client each time editing begins.
     */
    private AccessLevel mixType;

    /**
     * The string used to format the mix, with some parameters for O2 and He.
     */
    protected MessageFormat mixFormat;

    /**
     * The string used to format the pressure, with parameters for the value and the unit.
     */
    protected MessageFormat pressureFormat;

    /**
     * Create a ValueRow with the specified context.
     *
     * @param context Context that will be used to provide resources.
     */
    public TankValueRow(Context context) {
        super(context);
    }

    /**
     * Create a ValueRow with the specified context and attributes.
     *
     * @param context Context that will be used to provide resources.
     * @param attrs   The attributes that specified layout options.
     */
    public TankValueRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Create a ValueRow with the specified context and attributes.
     *
     * @param context  Context that will be used to provide resources.
     * @param attrs    The attributes that specified layout options.
     * @param defStyle The reference to the style to use for this row.
     */
    public TankValueRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Enable the mix fields allowed by the current access level.
     */
    private void updateMixFields() {

        // Tech enables both gas fields, Nitrox only O2, and any other level locks both so the mix
        // cannot be edited.
        if (mixType == AccessLevel.Tech) {
            heEdit.setEnabled(true);
            o2Edit.setEnabled(true);
        } else if (mixType == AccessLevel.Nitrox) {
            heEdit.setEnabled(false);
            o2Edit.setEnabled(true);
        } else {
            heEdit.setEnabled(false);
            o2Edit.setEnabled(false);
        }
    }

    /**
     * Update the display controls based on the currently-specified tank info.
     */
    private void updateDisplay() {

        if (tankInfo != null) {

            // Choice index for the mix pattern: 2 when there is any helium, 1 when O2 differs from
            // 0.21 by more than 0.001, else 0; e.g. O2 0.32 and He 0 give {32, 0, 1}.
            int mix;
            if (tankInfo.heFraction > 0f)
                mix = 2;
            else if (Math.abs(tankInfo.o2Fraction - 0.21f) > 0.001f)
                mix = 1;
            else
                mix = 0;

            if (mixFormat != null) {
                // Casting truncates, so an O2 fraction of 0.319 shows as 31.
                mixLabel.setText(mixFormat.format(new Object[]{(int) (tankInfo.o2Fraction * 100f),
                        (int) (tankInfo.heFraction * 100f), mix}));
            } else {
                // Used only when the format pattern could not be parsed in init.
                mixLabel.setText(String.format("%f", tankInfo.o2Fraction * 100f));
            }

            sizeLabel.setText(tankInfo.getName());

            if (pressureFormat != null) {
                if (metric) {
                    // The second argument picks the unit in the pattern: 0 for bar, 1 for psi.
                    pressureLabel.setText(pressureFormat.format(new Object[]{(int) tankInfo.endPressure, 0}));
                } else {
                    pressureLabel.setText(pressureFormat.format(new Object[]{
                            (int) UnitConverter.toPsi(tankInfo.endPressure), 1}));
                }
            } else {
                if (metric) {
                    pressureLabel.setText(String.format("%f", tankInfo.endPressure));
                } else {
                    pressureLabel.setText(String.format("%f", UnitConverter.toPsi(tankInfo.endPressure)));
                }
            }
        }
    }

    /**
     * Save the specified data from the edit controls into the currently-specified tank info.
     * Do some validation on the data while trying to keep as much of the original information
     * as possible.  If anything is invalid then correct it and display an error message.
     */
    private void saveFromEdit() {

        if (tankInfo != null) {

            // Bit mask of corrected fields: 1 O2, 2 helium, 4 start pressure, 8 end pressure; 3
            // means both gas fields.
            int problems = 0;

            // apply the selected tank type
            TankSpec selected = (TankSpec) tankSpinner.getSelectedItem();
            // With no spinner selection the current spec is kept; it is applied first so the
            // pressure cap below uses the chosen tank.
            if (selected != null) {
                tankInfo.setTankSpec(selected);
            }

            // determine and validate the new o2 fraction
            try {
                // Example: "32" becomes 0.32; under Nitrox a value of 45 is clamped to 0.40 and 15
                // to 0.21, each flagged as an O2 problem.
                tankInfo.o2Fraction = (float) Integer.parseInt(o2Edit.getText().toString()) / 100f;
                if (mixType == AccessLevel.Nitrox) {
                    if (tankInfo.o2Fraction < 0.21f) {
                        tankInfo.o2Fraction = 0.21f;
                        problems |= 1;
                    } else if (tankInfo.o2Fraction > 0.40f) {
                        tankInfo.o2Fraction = 0.40f;
                        problems |= 1;
                    }
                }
            } catch (NumberFormatException nfe) {
                // An empty or non-numeric field falls back to 0.21 O2.
                tankInfo.o2Fraction = 0.21f;
                problems |= 1;
            }

            // determine and validate the new helium fraction
            try {
                tankInfo.heFraction = (float) Integer.parseInt(heEdit.getText().toString()) / 100f;
            } catch (NumberFormatException nfe) {
                tankInfo.heFraction = 0f;
                problems |= 2;
            }

            // determine the new start pressure, converting to bar if the current display is imperial
            try {
                if (metric) {
                    tankInfo.startPressure = Integer.parseInt(startPressureEdit.getText().toString());
                } else {
                    // Imperial input is typed in psi and converted to bar before it is stored.
                    tankInfo.startPressure = UnitConverter.toBar(Integer.parseInt(startPressureEdit.getText().toString()));
                }
            } catch (NumberFormatException nfe) {
                tankInfo.startPressure = 0f;
                problems |= 4;
            }

            // determine the new end pressure, converting to bar if the current display is imperial
            try {
                if (metric) {
                    tankInfo.endPressure = Integer.parseInt(endPressureEdit.getText().toString());
                } else {
                    tankInfo.endPressure = UnitConverter.toBar(Integer.parseInt(endPressureEdit.getText().toString()));
                }
            } catch (NumberFormatException nfe) {
                tankInfo.endPressure = 0f;
                problems |= 8;
            }

            // Integer parsing accepts a leading minus sign, so negative fractions are caught here,
            // after parsing.
            if (tankInfo.o2Fraction < 0) {
                tankInfo.o2Fraction = 0.21f;
                problems |= 1;
            }

            if (tankInfo.heFraction < 0) {
                tankInfo.heFraction = 0f;
                problems |= 2;
            }

            // Over 100% is scaled down in proportion: O2 60 and He 60 give a total of 1.2 and
            // become 0.5 each, flagging both gas bits.
            float total = tankInfo.o2Fraction + tankInfo.heFraction;
            if (total > 1f) {
                tankInfo.o2Fraction = tankInfo.o2Fraction / total;
                tankInfo.heFraction = tankInfo.heFraction / total;
                problems |= 3;
            }

            // Start pressure is capped at 105% of the tank's working pressure; e.g. a 200 bar tank
            // allows at most 210 bar.
            if (tankInfo.startPressure < 0) {
                tankInfo.startPressure = 0f;
                problems |= 4;
            } else if (tankInfo.startPressure > tankInfo.getWorkingPressure() * 1.05f) {
                tankInfo.startPressure = tankInfo.getWorkingPressure() * 1.05f;
                problems |= 4;
            }

            // Runs after the start clamp, so end pressure can never exceed the final start
            // pressure.
            if (tankInfo.endPressure < 0) {
                tankInfo.endPressure = 0f;
                problems |= 8;
            } else if (tankInfo.endPressure > tankInfo.startPressure) {
                tankInfo.endPressure = tankInfo.startPressure;
                problems |= 8;
            }

            if (problems != 0) {

                String message = "";

                // When both gas bits are set a single mix message replaces the separate O2 and
                // helium messages.
                if ((problems & 3) == 3) {
                    message += getContext().getString(AppResources.Strings.toast_error_invalid_tank_mix);
                } else if ((problems & 3) == 1) {
                    message += getContext().getString(AppResources.Strings.toast_error_invalid_tank_o2);
                } else if ((problems & 3) == 2) {
                    message += getContext().getString(AppResources.Strings.toast_error_invalid_tank_he);
                }

                if ((problems & 4) == 4)
                    message += getContext().getString(AppResources.Strings.toast_error_invalid_tank_pstart);

                if ((problems & 8) == 8)
                    message += getContext().getString(AppResources.Strings.toast_error_invalid_tank_pend);

                if (message.length() > 0) {
                    // The collected messages are wrapped in the general invalid-tank string before
                    // being shown.
                    message = String.format(getContext().getString(AppResources.Strings.toast_error_invalid_tank),
                            1, message);
                    Toast t = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
                    t.show();
                }
            }
        }
    }

    /**
     * Load the currently-specified tank info into the edit controls so that it can be
     * modified before saving back to the tank info.
     */
    private void loadEdit() {

        if (tankInfo != null) {

            // Fractions show as truncated whole percents, so a round trip can lose precision:
            // 0.325 is shown as 32 and saved back as 0.32.
            o2Edit.setText(String.format("%d", (int) (tankInfo.o2Fraction * 100f)));
            heEdit.setText(String.format("%d", (int) (tankInfo.heFraction * 100f)));

            if (metric) {
                startPressureEdit.setText(String.format("%d", (int) tankInfo.startPressure));
                endPressureEdit.setText(String.format("%d", (int) tankInfo.endPressure));
            } else {
                startPressureEdit.setText(String.format("%d", (int) UnitConverter.toPsi(tankInfo.startPressure)));
                endPressureEdit.setText(String.format("%d", (int) UnitConverter.toPsi(tankInfo.endPressure)));
            }

            // Selects the first spec whose type matches the tank's archetype; with no match the
            // spinner keeps its current selection.
            if (tankSizes != null) {
                TankSpec.TankType type = tankInfo.getArchetype();
                for (int i = 0; i < tankSizes.length; i++) {
                    if (tankSizes[i].type == type) {
                        tankSpinner.setSelection(i);
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {

        // The layouts and their children are created before super.init, and setEditable skips its
        // work while either layout is null.
        mixType = AccessLevel.Tech;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        displayLayout = (LinearLayout) inflater.inflate(AppResources.Layouts.valuerow_tank_view, null);
        editLayout = (LinearLayout) inflater.inflate(AppResources.Layouts.valuerow_tank_edit, null);

        addView(displayLayout);
        addView(editLayout);

        displayLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT));
        editLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT));

        mixLabel = displayLayout.findViewById(AppResources.Ids.lbl_mix);
        sizeLabel = displayLayout.findViewById(AppResources.Ids.lbl_size);
        pressureLabel = displayLayout.findViewById(AppResources.Ids.lbl_pressure);

        o2Edit = editLayout.findViewById(AppResources.Ids.txt_o2mix);
        heEdit = editLayout.findViewById(AppResources.Ids.txt_hemix);
        startPressureEdit = editLayout.findViewById(AppResources.Ids.txt_pstart);
        endPressureEdit = editLayout.findViewById(AppResources.Ids.txt_pend);
        tankSpinner = editLayout.findViewById(AppResources.Ids.spin_tanksize);

        super.init(context, attrs);

        // Applies the base class's editable flag to layout visibility without loading or saving
        // any data.
        setEditable(editable, false);

        // MessageFormat throws on a malformed pattern; both formats are then null and
        // updateDisplay uses the plain number fallbacks.
        try {
            mixFormat = new MessageFormat(context.getString(AppResources.Strings.format_tank_mix));
            pressureFormat = new MessageFormat(context.getString(AppResources.Strings.format_tank_pressure));
        } catch (IllegalArgumentException e) {
            mixFormat = null;
            pressureFormat = null;
        }

        o2Edit.setSingleLine();
        heEdit.setSingleLine();
        endPressureEdit.setSingleLine();
        startPressureEdit.setSingleLine();

        o2Edit.setHint(AppResources.Strings.header_divelog_tank_o2);
        heEdit.setHint(AppResources.Strings.header_divelog_tank_he);

        sizeAdapter = new TankArrayAdapter(context, // Context
                AppResources.Layouts.valuerow_tank_spinner,
                new ArrayList<TankSpec>()
        );
        sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tankSpinner.setAdapter(sizeAdapter);

        // Fills the spinner and the pressure hints now that the adapter and edit fields exist.
        setMetricDisplay(metric);
    }

    @Override
    public void setEditable(boolean editable, boolean updateDisplay) {

        super.setEditable(editable, updateDisplay);

        if (displayLayout != null && editLayout != null) {
            // Reads the flag the base class just stored rather than the parameter.
            if (this.editable) {

                if (DiveLogGlobals.billingClient != null) {
                    mixType = DiveLogGlobals.billingClient.getConfig();
                    updateMixFields();
                }

                displayLayout.setVisibility(View.GONE);
                editLayout.setVisibility(View.VISIBLE);
                // Edit fields are loaded only when asked; on leaving edit mode the save runs
                // before the refresh so the summary shows the clamped values.
                if (updateDisplay) {
                    loadEdit();
                }
            } else {
                displayLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                if (updateDisplay) {
                    saveFromEdit();
                    updateDisplay();
                }
            }
        }
    }

    @Override
    public Value getValue() {
        // Calls the base setter directly, because this class's override would replace tankInfo
        // with a new copy and reload the edit fields.
        super.setValueUserData(tankInfo);
        return super.getValue();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Both layouts are offset past the header's measured width plus 20 pixels so they sit to
        // the right of the row's label.
        int padding = header.getMeasuredWidth() + 20;

        FrameLayout.LayoutParams displayParams = (FrameLayout.LayoutParams) editLayout.getLayoutParams();
        displayParams.leftMargin = padding;

        FrameLayout.LayoutParams editParams = (FrameLayout.LayoutParams) displayLayout.getLayoutParams();
        editParams.leftMargin = padding;
    }

    /**
     * Set the row to display tank pressures in metric (true) or standard (false) units.
     *
     * @param display true for metric and false for standard units.
     */
    public void setMetricDisplay(boolean display) {

        // Metric lists tanks with the EU specs first and uses bar hints; otherwise standard specs
        // come first with psi hints.
        metric = display;

        if (metric) {
            tankSizes = TankSpec.getEuFirstTanks();
            if (startPressureEdit != null)
                startPressureEdit.setHint(AppResources.Strings.header_divelog_tank_press_met);
            if (endPressureEdit != null)
                endPressureEdit.setHint(AppResources.Strings.header_divelog_tank_press_met);
        } else {
            tankSizes = TankSpec.getStandardFirstTanks();
            if (startPressureEdit != null)
                startPressureEdit.setHint(AppResources.Strings.header_divelog_tank_press_imp);
            if (endPressureEdit != null)
                endPressureEdit.setHint(AppResources.Strings.header_divelog_tank_press_imp);
        }

        // The adapter is null until init creates it; clearing before adding keeps it matching
        // tankSizes.
        if (sizeAdapter != null) {
            sizeAdapter.clear();
            sizeAdapter.addItems(tankSizes);
        }
    }

    @Override
    public void setValueUserData(Object userData) {
        // Non-tank data clears the tank; either way both the summary and the edit fields are
        // refreshed.
        if (userData instanceof TankInformation) {
            tankInfo = ((TankInformation) userData).copy();
        } else {
            tankInfo = null;
        }
        updateDisplay();
        loadEdit();
    }
}

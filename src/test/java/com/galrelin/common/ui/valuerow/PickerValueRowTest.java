/*
 * Builds a PickerValueRow from an attribute set (decimal number, editable, range 1 to 5, precision
 * 1), opens its picker dialog and steps the value with the plus button. After OK it checks that
 * the row's float value and its button text both carry the dialog's final value.
 */
package com.galrelin.common.ui.valuerow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.galrelin.common.ui.UiResources;
import com.galrelin.divecomputertraining.suunto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PickerValueRowTest {

    @Test
    public void sliderDialogHandsTheValueBackToTheRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PickerValueRow row = new PickerValueRow(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.valuetype, "decimal_number")
                .addAttribute(R.attr.row_editable, "true")
                .addAttribute(R.attr.min_value, "1")
                .addAttribute(R.attr.max_value, "5")
                .addAttribute(R.attr.precision, "1")
                .build());
        // 2.5 is inside the 1 to 5 range, so the plus steps below are not clamped.
        row.setValueFloat(2.5f);

        // The picker is taken as child 2, so this test depends on the order in which the row adds
        // its children.
        Button picker = (Button) row.getChildAt(2);
        picker.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(UiResources.Id.btn_plus).performClick();
        dialog.findViewById(UiResources.Id.btn_plus).performClick();
        // Two plus clicks take 2.5 to 2.7, so with precision 1 each step is 0.1 and the label
        // shows one decimal.
        assertEquals("2.7", ((TextView) dialog.findViewById(UiResources.Id.label_number)).getText().toString());
        dialog.findViewById(UiResources.Id.btn_ok).performClick();

        assertEquals(2.7f, row.getValue().floatValue, 1e-4f);
        // The button text is expected in String.format's %f form, six decimals in the default
        // locale (for example 2.700000), unlike the one-decimal label in the dialog.
        assertEquals(String.format("%f", 2.7f), picker.getText().toString());
    }
}

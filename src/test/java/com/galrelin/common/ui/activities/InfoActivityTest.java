/*
 * Checks the about screen's homepage label. Its shown text must equal the homepage-name string
 * resource, and it must carry exactly one URL span whose target is the homepage-link resource, so
 * the label's text and its link target are checked separately.
 */
package com.galrelin.common.ui.activities;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.galrelin.common.ui.UiResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void aboutScreenShowsTheHomepageLink() {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        TextView link = (TextView) activity.findViewById(UiResources.IdRes.lbl_homepage_text);

        assertEquals(activity.getString(UiResources.StringRes.app_homepage_name), link.getText().toString());
        // The text is cast to Spanned, so the label must hold styled text; a plain String there
        // would fail the cast before any span is counted.
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.getText().length(), URLSpan.class);
        assertEquals(1, spans.length);
        assertEquals(activity.getString(UiResources.StringRes.app_homepage_link), spans[0].getURL());
    }
}

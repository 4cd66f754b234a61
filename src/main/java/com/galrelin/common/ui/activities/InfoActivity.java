/*
 * Shows an info screen whose homepage label is a tappable link built from two string resources,
 * with home-up enabled in the action bar.
 */
package com.galrelin.common.ui.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;
import android.support.v7.app.AppCompatActivity;

import com.galrelin.common.ui.UiResources;
import com.galrelin.common.util.ActivityUtil;

public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(UiResources.LayoutRes.activity_info);

        TextView linkTv = (TextView) findViewById(UiResources.IdRes.lbl_homepage_text);
        // The name is wrapped in an anchor whose href is the link resource and parsed as HTML; the
        // LinkMovementMethod set next is what lets the anchor respond to taps.
        linkTv.setText(Html.fromHtml("<a href=\"" + getString(UiResources.StringRes.app_homepage_link) + "\">" + getString(UiResources.StringRes.app_homepage_name) + "</a>"));
        linkTv.setMovementMethod(LinkMovementMethod.getInstance());
        ActivityUtil.enableHomeUp(this);
    }
}

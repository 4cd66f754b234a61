package com.galrelin.common.ui.activities;

import android.app.ListActivity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.h;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ListActivity that sends its content and lifecycle calls to the object returned by
 * getDelegate().
 */
public class DelegatingListActivity extends ListActivity {

	private h getDelegate;
	
	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().b(view, params);
	}

	/**
	 * Created on first use, so whichever override runs first creates it; one instance per
	 * activity.
	 */
	protected h getDelegate() {
		if (getDelegate == null) {
			getDelegate = h.a(this, null);
		}
		return getDelegate;
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getDelegate().b();
	}

	@Override
	public void invalidateOptionsMenu() {
		getDelegate().f();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().a(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The delegate is called before super.onCreate here; in the other callbacks super runs
		// first.
		getDelegate().i(); 
		getDelegate().a(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().g();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().b(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().e();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().d();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		getDelegate().a(title);
	}

	@Override
	public void setContentView(int layoutResID) {
		getDelegate().b(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getDelegate().a(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().a(view, params);
	}
}

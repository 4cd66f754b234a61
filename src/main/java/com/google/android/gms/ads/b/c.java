/*
 * A frame layout that keeps child a present and on top. Adding a view, fronting another child or
 * clearing all children each brings a back to the front or re-adds it, and removeView ignores
 * requests to remove a. setNativeAd forwards the value from nativeAd.a(), cast to
 * com.google.android.gms.a.c, to b_3; a RemoteException is logged rather than thrown.
 */
package com.google.android.gms.ads.b;

import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.b.my;

public abstract class c extends FrameLayout {

    private FrameLayout a;

    private my b_3;

    protected c() {
        super(null);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        super.bringChildToFront(this.a);
    }

    @Override
    public void bringChildToFront(View child) {
        super.bringChildToFront(child);
        if (this.a != child) {
            super.bringChildToFront(this.a);
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        super.addView(this.a);
    }

    @Override
    public void removeView(View view) {
        // Removing a is silently ignored, so it can only leave through removeAllViews, which adds
        // it straight back.
        if (this.a != view) {
            super.removeView(view);
        }
    }

    public void setNativeAd(final a_2 nativeAd) {
        try {
            this.b_3.a((com.google.android.gms.a.c) nativeAd.a());
        }
        catch (RemoteException e) {
            com.google.android.gms.ads.internal.util.client.b.b("Unable to call setNativeAd on delegate", e);
        }
    }




}

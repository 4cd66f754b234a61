// Stand-in for Google Maps (com.google.android.gms.maps.MapFragment): a fragment with an empty
// view whose GoogleMap is handed to each OnMapReadyCallback once the view exists.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is an empty FrameLayout, so no map is ever drawn.
        View view = new FrameLayout(inflater.getContext());
        map = new GoogleMap(inflater.getContext().getApplicationContext(), view);
        for (OnMapReadyCallback callback : pending) deliver(callback);
        pending.clear();
        return view;
    }

    /** The map once the view exists (the older API's synchronous getter), else null. */
    public GoogleMap getMap() {
        return map;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) pending.add(callback);
        else deliver(callback);
    }

    private void deliver(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}

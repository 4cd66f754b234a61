/*
 * Keeps every discovered device in one list and derives a second list, shown, which is what the
 * ListView reads. Each mutator (clear, addDevice, updateRssi, setRssiFilter) changes the full list
 * or the filter settings and then calls refresh, which rebuilds shown and notifies observers.
 * getCount, getItem and getView all index into shown, so positions never refer to hidden devices.
 */
package com.galrelin.common.bluebuddy.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.R;
import com.galrelin.common.bluebuddy.model.DiscoveredDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rows of discovered devices, each showing name and signal strength. With the RSSI filter on,
 * devices weaker than the threshold are kept but not listed.
 */
public class ScanResultAdapter extends BaseAdapter {
    private final Context context;
    private final int layoutRes;
    private final List<DiscoveredDevice> devices;
    private final List<DiscoveredDevice> shown = new ArrayList<DiscoveredDevice>();
    /**
     * Starts false, so every device is listed until setRssiFilter is called.
     */
    private boolean filterEnabled;
    private int threshold;

    public ScanResultAdapter(Context context, int layoutRes, DiscoveredDevice[] devices) {
        this.context = context;
        this.layoutRes = layoutRes;
        // Copied into a new ArrayList because Arrays.asList returns a fixed-size list, on which
        // clear and add would throw.
        this.devices = new ArrayList<DiscoveredDevice>(Arrays.asList(devices));
        refresh();
    }

    public void clear() {
        devices.clear();
        refresh();
    }

    public void addDevice(DiscoveredDevice device) {
        devices.add(device);
        refresh();
    }

    /**
     * Every device with a matching address is updated, not just the first; devices whose address
     * is null are never matched.
     */
    public void updateRssi(String address, short rssi) {
        for (DiscoveredDevice device : devices) {
            if (device.address != null && device.address.equals(address)) {
                device.rssi = rssi;
            }
        }
        refresh();
    }

    public void setRssiFilter(boolean enabled, int threshold) {
        this.filterEnabled = enabled;
        this.threshold = threshold;
        refresh();
    }

    private void refresh() {
        shown.clear();
        for (DiscoveredDevice device : devices) {
            // The threshold is inclusive: with a threshold of -80, a device at -80 dBm is shown
            // and one at -81 dBm is hidden.
            if (!filterEnabled || device.rssi >= threshold) {
                shown.add(device);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(layoutRes, parent, false);
        DiscoveredDevice device = shown.get(position);
        ((TextView) row.findViewById(R.id.lbl_name)).setText(device.name != null ? device.name : device.address);
        ((TextView) row.findViewById(R.id.lbl_rssi)).setText(device.rssi + " dBm");
        return row;
    }
}

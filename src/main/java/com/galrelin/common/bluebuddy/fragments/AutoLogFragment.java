/*
 * Drives the AutoLog screen from the shared BuddyCommsService instance. onCreate registers this
 * fragment as a sample and setting listener and asks for the AutoLogInProgress setting. When the
 * reply arrives, onSettingChanged switches between the start layout and the progress layout and
 * turns the water sample monitor on or off to match. While the monitor runs, onSample shows depth
 * and temperature, and it asks for the setting again once the computed depth is 1 or less.
 * onDetach stops the monitor and removes both registrations.
 */
package com.galrelin.common.bluebuddy.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.R;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService;
import com.galrelin.common.bluebuddy.model.Reading;
import com.galrelin.common.units.UnitConverter;

import java.text.MessageFormat;

/**
 * A fragment representing the UI for AutoLog mode. Shows a start button and, while an
 * auto log is in progress, the current depth and temperature.
 *
 */
public class AutoLogFragment
    extends Fragment
    implements BuddyCommsService.DataRecordingListener, BuddyCommsService.SampleListener {

    private BuddyCommsService diveLink;
    private View rootView;
    private Button startButton;
    private View startLayout;
    private View progressLayout;
    private TextView depthText;
    private TextView temperatureText;
    /**
     * Last AutoLogInProgress value seen. It is -1 until the first reply, 0 when no log is running,
     * and any other value while a log is in progress.
     */
    private int lastState;
    /**
     * Makes sure requestSetting is sent only once per state change, not on every depth sample.
     */
    private boolean autoLogStarted;
    private boolean useMetric = false;

    /**
     * Click listener for the start button.
     */
    private View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only sends the start request. The layouts change later, when the service reports a
            // new AutoLogInProgress value through onSettingChanged.
            diveLink.startAutoLog();
        }
    };

    /** {@inheritDoc} */
    @Override
    public void onSettingChanged(BuddyCommsService.Setting setting, int value) {
        if (setting == BuddyCommsService.Setting.AutoLogInProgress) {
            // Comparing with lastState turns a repeated report of the same value into a no-op, so
            // the monitor is not started or stopped twice. Clearing autoLogStarted lets onSample
            // send one more request in the new state.
            if (value != lastState) {
                lastState = value;
                autoLogStarted = false;
                if (value == 0) {
                    startLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    startButton.setEnabled(true);
                    diveLink.stopWaterSampleMonitor();
                }else {
                    startLayout.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.VISIBLE);
                    startButton.setEnabled(false);
                    diveLink.startWaterSampleMonitor();
                }
            }
        }
    }

    /**
     * Set the UI units to metric or US standard.
     * @param useMetric true or false.
     */
    public void setUseMetric(boolean useMetric) {
        this.useMetric = useMetric;
    }

    /** {@inheritDoc} */
    @Override
    public void onSample(Reading depth) {
        // The displayed depth is rawDepth divided by 100, minus 10. For example, a rawDepth of
        // 1200 gives 12 - 10 = 2. The feet branch converts this same value with toFeet.
        float nd = (depth.rawDepth / 100) - 10;
        if (useMetric) {
            depthText.setText(MessageFormat.format(getActivity().getString(R.string.format_depth_meters), nd));
            // The temperature label takes depth.depth, and the non-metric branch passes that value
            // through toFahrenheit.
            temperatureText.setText(MessageFormat.format(getActivity().getString(R.string.format_temp_cels), depth.depth));
        }else {
            depthText.setText(MessageFormat.format(getActivity().getString(R.string.format_depth_feet), UnitConverter.toFeet(nd)));
            temperatureText.setText(MessageFormat.format(getActivity().getString(R.string.format_temp_faren), UnitConverter.toFahrenheit(depth.depth)));
        }
        // At a computed depth of 1 or less, for example a rawDepth of 1100, which gives 1, the
        // current state is requested. The flag allows only one such request until onSettingChanged
        // sees a different value.
        if (nd <= 1) {
            if (!autoLogStarted) {
                diveLink.requestSetting(BuddyCommsService.Setting.AutoLogInProgress);
                autoLogStarted = true;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting at -1 means the first reported value, whether 0 or not, always differs from
        // lastState and is applied. It also makes onCreateView disable the start button until that
        // reply arrives.
        lastState = -1;
        diveLink = BuddyCommsService.getInstance();
        diveLink.registerSampleListener(this);
        diveLink.registerDataRecordingListener(this);
        diveLink.requestSetting(BuddyCommsService.Setting.AutoLogInProgress);
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_autolog, container, false);
        startLayout = rootView.findViewById(R.id.layout_autolog_start);
        startButton = (Button) startLayout.findViewById(R.id.btn_start_autodive);
        progressLayout = rootView.findViewById(R.id.layout_autolog_progress);
        depthText = (TextView) progressLayout.findViewById(R.id.lbl_depth_value);
        temperatureText = (TextView) progressLayout.findViewById(R.id.lbl_temperature_value);
        startButton.setOnClickListener(startClickListener);
        depthText.setText("");
        temperatureText.setText("");
        // When the view is rebuilt, the layout follows lastState. A value above 0 shows the
        // progress layout. Otherwise the start layout is shown, with its button disabled while the
        // state is still unknown (-1).
        if (lastState > 0) {
            startLayout.setVisibility(View.GONE);
        }else {
            progressLayout.setVisibility(View.GONE);
            if (lastState < 0) {
                startButton.setEnabled(false);
            }
        }
        return rootView;
    }

    /**
     * Stops the water sample monitor if active and unregisters the listeners.
     */
    @Override
    public void onDetach() {
        // Once the listeners are gone, onSettingChanged can no longer stop the monitor, so it is
        // stopped here.
        if (diveLink.isWaterSampleMonitorActive()) {
            diveLink.stopWaterSampleMonitor();
        }
        diveLink.unregisterSampleListener(this);
        diveLink.unregisterDataRecordingListener(this);
        super.onDetach();
    }
}

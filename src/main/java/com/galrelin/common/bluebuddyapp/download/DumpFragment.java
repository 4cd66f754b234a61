/*
 * Lets the user pick a recently used device and a memory size, reads that much raw memory from the
 * connected unit through a background dump task, writes it to a timestamped file in the external
 * cache directory and offers it for sending by email. onCreateView picks a layout by connection
 * state. When connected, it wires the buttons and fills the device spinner. Selecting a device
 * rebuilds the size choices, and the download button checks storage permission before calling
 * startDump. startDump builds a request from the selected device and size, locks the controls and
 * shows a progress dialog, and the task's listener unlocks them and handles the result. The
 * devices and sizes arrays are shared state that must be filled before startDump indexes them by
 * spinner position.
 */
package com.galrelin.common.bluebuddyapp.download;

import android.Manifest;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DeviceProfile;
import com.galrelin.common.bluebuddy.communication.dcbuddy.MemoryDumpTask;
import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.bluebuddyapp.AppResources;
import com.galrelin.common.bluebuddyapp.dcdownload.DeviceCatalog;
import com.galrelin.common.bluebuddyapp.dcdownload.DeviceCatalog.DeviceType;
import com.galrelin.common.bluebuddyapp.dcdownload.MemoryLayout;
import com.galrelin.common.util.ActivityUtil;
import com.galrelin.common.util.PermissionUtil;
import com.galrelin.common.util.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class DumpFragment extends Fragment {

	/**
	 * Obtained in onCreate from the shared instance, then used to read the connection state when
	 * building the view and to activate the link before a dump.
	 */
	protected DcBuddyCommunicationManager communicationManager;
	/**
	 * The single dump in flight: startDump cancels any earlier one before replacing it, and the
	 * progress dialog's cancel handler cancels it too.
	 */
	private MemoryDumpTask readTask;

	private View rootView;
	protected Button downloadAllButton;
	protected Button deviceAllButton;
	protected Spinner deviceSpinner, amountSpinner;
	protected View deviceLabel;
	/**
	 * Parallel with deviceNames, so deviceNames[i] is the display name of devices[i] and device
	 * spinner positions index straight into this array.
	 */
	private DeviceType[] devices;
	private String[] deviceNames;
	/**
	 * Byte counts for each amount spinner position, with sizeLabels holding the matching text;
	 * both are rebuilt on every device selection.
	 */
	private int[] sizes;
	private String[] sizeLabels;

	/**
	 * Kept so it can be attached to deviceAllButton either at once in setClickListener or later
	 * when onCreateView finds the button.
	 */
	private View.OnClickListener clickListener;
	// Starts the dump once storage access is granted
	protected View.OnClickListener downloadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The dump starts here only when the permission call returns true; otherwise this
			// handler does nothing more.
			if (PermissionUtil.requestPermissionsWithRationale(getActivity(),
					AppResources.StringResources.dialog_rationale_disk_access_export,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
				startDump();
			}
		}
	};


	private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
			// Positions outside the devices array fall back to the empty state through
			// onNothingSelected.
			if (position < devices.length && position >= 0) {
				// Set the possible sizes
				switch (devices[position]) {
					case SuuntoD4:
					case SuuntoD6:
					case SuuntoD9:
					case SuuntoVyperAir:
					case SuuntoHelo2:
					case SuuntoCobra2:
					case SuuntoCobra3:
						sizes = new int[5];
						break;
					case SuuntoD4i:
					case SuuntoD6i:
					case SuuntoD9TX:
					case SuuntoDX:
					case SuuntoZoopNovo:
						sizes = new int[6];
						break;
					case SuuntoCobra:
					case SuuntoVytec:
					case SuuntoZoop:
					case SuuntoVyper:
						sizes = new int[3];
						break;

					case AerisA300:
					case AerisA300Xt:
					case TusaElement2:
					case TusaZen:
					case OceanicOc1:
					case OceanicOci:
					case OceanicOcs:
					case OceanicVT4:
					case OceanicVeo2:
					case OceanicGeo:
					case OceanicGeo2:
					case OceanicAtom3:
					case OceanicVeo3:
					case AqualungI300:
					case AerisA300Ai:
					case AerisManta:
						sizes = new int[7];
						break;
					case OceanicVT3:
					case OceanicProPlus21:
					case OceanicProPlus3:
					case SherwoodInsight2:
					case SherwoodWisdom2:
					case SherwoodWisdom3:
					case AerisEliteT3:
					case AerisAtmosAi2:
					case SherwoodAmphos:
					case SherwoodAmphosAir:
					case TusaTalis:
					case TusaZenAir:
						sizes = new int[6];
						break;
					case MaresPuck:
						sizes = new int[4];
						break;
					case AerisXR2:
					case SherwoodInsight:
					case OceanicVeo250:
					case AerisAtmosAi:
					case GenesisReactPro:
					case MaresPuckAir:
						sizes = new int[5];
						break;

					case MaresPuck2:
						sizes = new int[8];
						break;
					default:
						sizes = new int[1];
				}
				// Now set the sizes in slots
				sizes[0] = 2048;
				// Each slot doubles the previous one from 2048 bytes, so five slots give 2048,
				// 4096, 8192, 16384 and 32768 bytes.
				for (int i=1; i < sizes.length; i++) {
					sizes[i] = 2 * sizes[i-1];
				}

				// Set the labels
				sizeLabels = new String[sizes.length];
				for (int i=0; i < sizes.length; i++) {
					// Integer division by 1024 gives whole kilobytes, e.g. 32768 becomes "32k".
					sizeLabels[i] = "" + sizes[i] / 1024 + "k";
				}

				// The earlier amount position is re-selected only when the new list is long enough
				// to hold it.
				int old = amountSpinner.getSelectedItemPosition();
				amountSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, sizeLabels));
				if (old < sizes.length) {
					amountSpinner.setSelection(old);
				}
			} else {
				onNothingSelected(adapter);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapter) {
			// Replaces the amount list with a single placeholder entry and disables the device
			// spinner.
			amountSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, new String[] {getString(AppResources.StringResources.lbl_dc_device_none)}));
			deviceSpinner.setEnabled(false);
		}
	};

	/**
	 * Reads the recent devices from preferences and maps each one to its model name. With none,
	 * the device spinner shows a single placeholder and the download button and both spinners are
	 * disabled, so no dump can start without a device.
	 */
	private void populateDevices() {
		devices = AppPreferences.getRecentDevices(getActivity());
		deviceNames = new String[devices.length];
		for (int i=0; i < devices.length; i++) {
			deviceNames[i] = DeviceCatalog.getModelName(devices[i]);
		}

		if (devices.length > 0) {
			deviceSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, deviceNames));
			downloadAllButton.setEnabled(true);
			deviceSpinner.setEnabled(true);
			amountSpinner.setEnabled(true);
		} else {
			deviceSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, new String[] {getString(AppResources.StringResources.lbl_dc_device_none)}));
			downloadAllButton.setEnabled(false);
			deviceSpinner.setEnabled(false);
			amountSpinner.setEnabled(false);
		}
	}

	protected void startDump() {
		// Cancelling before replacing keeps at most one dump from this fragment running.
		if (readTask != null) {
			readTask.cancel(true);
		}
		readTask = new MemoryDumpTask();

		// Null checks are needed because onCreateView sets both buttons to null for the
		// disconnected layout.
		if (downloadAllButton != null) {
			downloadAllButton.setEnabled(false);
		}
		if (deviceAllButton != null) {
			deviceAllButton.setEnabled(false);
		}
		deviceSpinner.setEnabled(false);
		amountSpinner.setEnabled(false);

		// Keep the screen on
		ActivityUtil.keepScreenOn(getActivity());

		MemoryDumpTask.DumpRequest request = readTask.createRequest();

		// Figure what we are downloading
		final DeviceType device;
		// The spinner position maps directly into devices, and a position outside the array yields
		// a null device.
		int index = deviceSpinner.getSelectedItemPosition();
		if (index >= 0 && index < devices.length) {
			device = devices[index];
		} else {
			device = null;
		}

		// Set up based upon device type
		final DeviceProfile prefs = DeviceCatalog.getDeviceProfile(device);
		// Chooses the wire protocol per device group, using the same groups as the size selection;
		// any device not listed maps to Unknown.
		switch(device) {
			case SuuntoD4:   // Set Modern Suunto
			case SuuntoD6:
			case SuuntoD9:
			case SuuntoVyperAir:
			case SuuntoHelo2:
			case SuuntoCobra2:
			case SuuntoCobra3:
				request.format = MemoryDumpTask.Protocol.SuuntoModern;
				break;
			case SuuntoD9TX:
			case SuuntoD4i:
			case SuuntoD6i:
			case SuuntoDX:
			case SuuntoZoopNovo:
				request.format = MemoryDumpTask.Protocol.SuuntoModern;
				break;
			case SuuntoCobra:
			case SuuntoVytec:
			case SuuntoZoop:
			case SuuntoVyper:
				request.format = MemoryDumpTask.Protocol.SuuntoOld;
				break;
			case MaresPuck2:
				request.format = MemoryDumpTask.Protocol.MaresPuck2;
				break;

			case AerisXR2:
			case SherwoodInsight:
			case OceanicVeo250:
			case GenesisReactPro:
				request.format = MemoryDumpTask.Protocol.OceanicVeo250;
				break;
			case AerisAtmosAi:
				request.format = MemoryDumpTask.Protocol.OceanicAtmosAI;
				break;

			case AerisA300:         // Oceanic deck
			case TusaElement2:
			case TusaZen:
			case AerisA300Xt:
			case OceanicOc1:
			case OceanicOcs:
			case OceanicOci:
			case OceanicVT4:
			case OceanicVeo2:
			case OceanicGeo:
			case OceanicGeo2:
			case OceanicVeo3:
				request.format = MemoryDumpTask.Protocol.OceanicOcx;
				break;

			case OceanicVT3:
			case OceanicProPlus21:
			case OceanicAtom3:
			case OceanicProPlus3:
			case SherwoodInsight2:
			case SherwoodWisdom2:
			case SherwoodWisdom3:
			case AqualungI300:
			case AerisA300Ai:
			case AerisEliteT3:
			case TusaTalis:
			case TusaZenAir:
			case AerisAtmosAi2:
			case SherwoodAmphos:
			case SherwoodAmphosAir:
			case AerisManta:
				request.format = MemoryDumpTask.Protocol.OceanicOcx;
				break;

			case MaresPuck:
			case MaresPuckAir:
				request.format = MemoryDumpTask.Protocol.MaresOld;
				break;
			default:
				request.format = MemoryDumpTask.Protocol.Unknown;
		}

		// Common settings
		request.start = 0;
		// The end address is the byte count at the selected amount position, e.g. position 2 gives
		// 8192.
		request.end = sizes[amountSpinner.getSelectedItemPosition()];

		// Protocol specific settings
		switch (request.format) {
			// Each protocol sets its read step, link delay and paging. Three of them also clamp
			// end to the device's memory limit from MemoryLayout.
			case SuuntoModern:
				request.step = 0x78;
				request.linkDelay = 500;
				request.paging = false;
				break;
			case SuuntoOld:
				request.step = 0x78;
				request.linkDelay = 2000;
				request.paging = false;
				break;
			case OceanicOcx:
				request.step = 0xa0;
				request.linkDelay = 2000;
				request.paging = true;
				// Clamping example: with 32768 selected and a limit of 16384, end becomes 16384,
				// and the progress maximum follows.
				request.end = Math.min(request.end, MemoryLayout.forDevice(device).limit);
				break;
			case OceanicAtmosAI:
				request.step = 16;
				request.linkDelay = 2000;
				request.paging = false;
				request.end = Math.min(request.end, MemoryLayout.forDevice(device).limit);
				break;
			case OceanicVeo250:
				request.step = 256;
				request.linkDelay = 2000;
				request.paging = false;
				request.end = Math.min(request.end, MemoryLayout.forDevice(device).limit);
				break;
			case MaresOld:
				request.step = 0x20;
				request.linkDelay = 500;
				request.paging = false;
				break;
			// An unknown protocol reads one byte per step.
			default:
				request.step = 1;
				request.linkDelay = 1000;
				request.paging = false;
		}

		// Computed after clamping, so the progress bar's maximum matches the bytes actually
		// requested.
		final int total = request.end - request.start;
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Starting Read");
		progressDialog.setTitle(AppResources.StringResources.title_dumping);

		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(total);
		progressDialog.setCancelable(true);
		// Cancelling the dialog cancels the task and re-enables the buttons and spinners.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Throw the cancel to the download task
				readTask.cancel(true);

				// Clear disable status
				downloadAllButton.setEnabled(true);
				deviceAllButton.setEnabled(true);
				deviceSpinner.setEnabled(true);
				amountSpinner.setEnabled(true);
			}
		});
		progressDialog.show();

		request.listener = new MemoryDumpTask.Listener() {

			@Override
			public void onProgress(MemoryDumpTask.Progress progress) {
				progressDialog.setMessage(String.format("Currently Reading: 0x%X", progress.address));
				// The task reports a fraction that is scaled onto total, e.g. 0.25 of 16384 sets
				// progress to 4096.
				progressDialog.setProgress((int)(total * progress.fraction));
				progressDialog.setIndeterminate(false);
			}

			@Override
			public void onResult(MemoryDumpTask.Result result) {
				// Done
				progressDialog.hide();
				if (downloadAllButton != null) {
					downloadAllButton.setEnabled(true);
				}
				if (deviceAllButton != null) {
					deviceAllButton.setEnabled(true);
				}
				deviceSpinner.setEnabled(true);
				amountSpinner.setEnabled(true);
				// isAdded guards the calls that need the hosting activity, since the result can
				// arrive after the fragment is detached.
				if (isAdded()) {
					ActivityUtil.allowScreenOff(getActivity());
				}
				if (result.success) {
					try {
						String name = DeviceCatalog.getModelName(device);
						// Falls back to "unknown" when no model name comes back, such as for a
						// null device.
						if (StreamUtil.isEmpty(name)) {
							name = "unknown";
						}

						// Create a unique filename with the timestamp
						File file = File.createTempFile(
								name.replace(' ', '_') +"_dump_" + DateFormat.format("yyyy-MM-dd_HH.mm.ss", new Date()),
								".bin",
								getActivity().getExternalCacheDir());

						// Writes the whole result buffer at once; if an IOException occurs, the
						// catch below shows its message and nothing is sent.
						OutputStream stream = new FileOutputStream(file);
						stream.write(result.data);
						stream.close();
						// Email the file
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("text/html");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"customer.service@support.example"});
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, name + " Memory Dump " + new Date().toString());
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, result.info);

						// Attach the dump file
						emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

						startActivity(Intent.createChooser(emailIntent, getString(AppResources.StringResources.title_send_email)));

						// Show a toast indicating completion
						if (isAdded()) {
							Toast.makeText(getActivity(), getString(AppResources.StringResources.toast_download_complete), Toast.LENGTH_LONG).show();
						}

					} catch (IOException e) {
						// Show a toast indicating failure
						if (isAdded()) {
							Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Show a toast indicating failure
					if (isAdded()) {
						Toast.makeText(getActivity(), result.errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			}
		};

		// Activate the dive computer link and kick off the dump
		communicationManager.setDiveComputerLinkActivePreset(prefs, false);
		// The link preset for the device's profile is applied before the task runs, and afterwards
		// the device is passed to saveRecentDevice.
		readTask.execute(request);

		// Remember the selected device
		AppPreferences.saveRecentDevice(device, getActivity());
	}

	/**
	 * Works whether or not the view exists yet: the stored listener is also applied in
	 * onCreateView when the button is found.
	 */
	public void setClickListener(View.OnClickListener clickListener){
		this.clickListener = clickListener;
		if(deviceAllButton != null)
			deviceAllButton.setOnClickListener(clickListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched here so it is ready before onCreateView checks the connection state.
		communicationManager = DcBuddyCommunicationManager.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When not connected, the disconnected layout is shown, its settings button is hidden and
		// both buttons are nulled. The spinners are not looked up in that case, so startDump and
		// the selection listener rely on the connected layout.
		if (communicationManager.getConnectionState() != BasicBuddyCommManager.ConnectionState.Connected) {
			rootView = inflater.inflate(AppResources.LayoutResources.fragment_download_disconnected, container, false);
			// Hide settings button
			View v = rootView.findViewById(AppResources.IdResources.btn_settings);
			if (v != null) {
				v.setVisibility(View.GONE);
			}
			downloadAllButton = null;
			deviceAllButton = null;
		} else {
			rootView = inflater.inflate(AppResources.LayoutResources.fragment_diagnostic_dc, container, false);
			downloadAllButton = (Button) rootView.findViewById(AppResources.IdResources.btn_download_all);
			deviceAllButton = (Button) rootView.findViewById(AppResources.IdResources.btn_device_all);
			deviceSpinner = (Spinner) rootView.findViewById(AppResources.IdResources.spin_device);
			deviceLabel = rootView.findViewById(AppResources.IdResources.lbl_device);
			amountSpinner = (Spinner) rootView.findViewById(AppResources.IdResources.spin_amount);

			downloadAllButton.setOnClickListener(downloadClickListener);
			deviceAllButton.setOnClickListener(clickListener);
			deviceSpinner.setOnItemSelectedListener(itemSelectedListener);

			// Must run after the views are found and the listeners are set, since it enables those
			// views and gives the device spinner the adapter whose selection drives the size list.
			populateDevices();
		}
		return rootView;
	}
}

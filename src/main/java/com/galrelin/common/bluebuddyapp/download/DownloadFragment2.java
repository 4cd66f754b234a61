/*
 * Downloads dive logs through DcBuddyCommunicationManager and saves the new ones locally.
 * onCreateView inflates either a disconnected layout, which is handed to bindConnectionInfo, or a
 * connected layout with a spinner of recently used devices. A download button calls startDownload,
 * which builds a downloader for the selected device and registers this fragment as its listener.
 * The downloader then reports through onInfo, onProgress and onResult, and finishes with
 * onComplete or onError. onComplete sorts the collected packets, decodes them and stores each dive
 * whose fingerprint record is not already cached.
 */
package com.galrelin.common.bluebuddyapp.download;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.bluebuddyapp.AppResources.IdResources;
import com.galrelin.common.bluebuddyapp.AppResources.LayoutResources;
import com.galrelin.common.bluebuddyapp.AppResources.StringResources;
import com.galrelin.common.bluebuddyapp.dcdownload.DcBuddyDownloader;
import com.galrelin.common.bluebuddyapp.dcdownload.DeviceCatalog;
import com.galrelin.common.bluebuddyapp.dcdownload.DeviceCatalog.DeviceType;
import com.galrelin.common.bluebuddyapp.dcdownload.DownloadPacket;
import com.galrelin.common.bluebuddyapp.dcdownload.LogRecord;
import com.galrelin.common.bluebuddyapp.decoder.DecoderBase;
import com.galrelin.common.bluebuddyapp.decoder.DecoderFactory;
import com.galrelin.common.bluebuddyapp.log.FingerprintRecord;
import com.galrelin.common.bluebuddyapp.log.LocalDiveLogStore;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.util.ActivityUtil;
import com.galrelin.common.util.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownloadFragment2 extends BaseDownloadFragment implements DcBuddyDownloader.DcDownloadListener {
	
	protected ProgressBar progressBar;
	protected TextView statusText;
	protected Button downloadAllButton;
	protected Button downloadNewButton;
	protected Button deviceButton;
	protected Spinner deviceSpinner;
	protected View deviceLabel;

	protected DcBuddyCommunicationManager communicationManager;
	/**
	 * Static, so one downloader outlives a single view. startDownload releases any earlier one.
	 * onComplete and onError release it and set it to null, and onDetach treats a non-null value
	 * as a download still running.
	 */
	protected static DcBuddyDownloader downloader = null;
	private DeviceType[] devices;
	private String[] deviceNames;
	private boolean finished;
	/**
	 * Replaced with a fresh list by each startDownload. onResult appends to it and onComplete
	 * consumes it.
	 */
	private List<DownloadPacket> downloadItems;
	private OnClickListener deviceClickListener;
	
	private SimpleDateFormat dateFormat;
	
	protected OnClickListener downloadAllListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// startDownload must run first so that the static downloader exists before parsing is
			// started on it.
			startDownload();
			downloader.restartParsing();
		}
	};
	
	protected OnClickListener downloadNewListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			startDownload();
			// The cast requires logCache to be a LocalDiveLogStore. With no cache loaded, this
			// falls back to the same full parse as the download-all button.
			if(DiveLogGlobals.logCache != null) {
				downloader.processLog(((LocalDiveLogStore)DiveLogGlobals.logCache).getCache());				
			}
			else {
				downloader.restartParsing();
			}
		}
	};

	/**
	 * Uses deviceSpinner and both download buttons without null checks, so it may only run after
	 * the connected layout was inflated. With no recent devices, a single placeholder entry is
	 * shown and the controls are disabled.
	 */
	private void populateDevices() {
		devices = AppPreferences.getRecentDevices(getActivity());
		deviceNames = new String[devices.length];
		for(int i = 0; i < devices.length; i++) {
			deviceNames[i] = DeviceCatalog.getModelName(devices[i]);
		}
		if(devices.length > 0) {
			deviceSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, deviceNames));
			downloadAllButton.setEnabled(true);
			downloadNewButton.setEnabled(true);
			deviceSpinner.setEnabled(true);
		}
		else {
			deviceSpinner.setEnabled(false);
			deviceSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, 
				new String[] { getString(StringResources.lbl_dc_device_none) }));
			downloadAllButton.setEnabled(false);
			downloadNewButton.setEnabled(false);
			deviceSpinner.setEnabled(false);
		}
	}
	
	@Override
	public void onComplete() {
		// Read before release, because the field is cleared next. It becomes the serial of every
		// fingerprint record.
		String id = downloader.getDescription();
		downloader.release(getActivity());
		downloader = null;
		
		LocalDiveLogStore cache = ((LocalDiveLogStore)DiveLogGlobals.logCache);
		DateTime prevDate = new DateTime(0L);
		
		// Packets are ordered by their log entries' compareWith, so each decoded dive is measured
		// against the one before it in that order.
		Collections.sort(downloadItems, new Comparator<DownloadPacket>() {
			public int compareDownloads(DownloadPacket lhs, DownloadPacket rhs) {
				return lhs.logRecord.entry.compareWith(rhs.logRecord.entry);
			}
			
			@Override
			public int compare(DownloadPacket lhs, DownloadPacket rhs) {
				return compareDownloads(lhs, rhs);
			}
		});
		
		for(int i = 0; i < downloadItems.size(); i++) {
			DownloadPacket pkt = downloadItems.get(i);
			DecoderBase decoder = DecoderFactory.create(pkt);
			// Packets with no decoder are skipped and leave prevDate unchanged.
			if(decoder != null) {
				DiveLogHeader header = decoder.parse(getActivity());
				FingerprintRecord rec = new FingerprintRecord();
				rec.make = pkt.type;
				rec.model = pkt.state;
				rec.serial = id;
				rec.fingerprint = pkt.logRecord.header;
				rec.logTimeMillis = pkt.logRecord.entry.toMillis();

				// Calculate surface interval and store in profile
				long current = header.getDiveDate().toMillis();
				// prevDate starts at millisecond 0, so the first dive gets a huge difference and
				// no interval. For example, a dive at 10:00 after one at 08:30 gives 5,400,000 ms,
				// which is under the one-day limit of 86,400,000 ms and is stored as 5400 seconds.
				long diff = current - prevDate.toMillis();
				if(diff < 24 * 60 * 60 * 1000) {
					header.getProfile().setSurfaceInterval(diff / 1000.0f);
				}
				prevDate = header.getUserData().getDiveDateLocal();
				
				header.setUserDataField("DiveLogHeader.computer_id", rec.getVendorCode());
				// Only records not yet cached are written. logId is read from the header after
				// saveHeader and removeHeader have run.
				if(!cache.getCache().containsRecord(rec)) {
					DiveLogGlobals.logCache.saveHeader(header);
					DiveLogGlobals.logCache.removeHeader(getActivity(), header);
					rec.logId = header.getLocalId();
					cache.getCache().save(rec);
				}
			}
		}
		
		this.statusText.setText(StringResources.toast_download_complete);
		this.progressBar.setVisibility(View.INVISIBLE);
		deviceSpinner.setVisibility(View.INVISIBLE);
		
		Toast toast = Toast.makeText(this.getActivity(), getActivity().getString(StringResources.toast_download_complete), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		
		// Lets isFinished report that this screen's download has ended, whether it succeeded or
		// failed.
		this.finished = true;
		
		// The store is reopened after the headers and fingerprint records above have been written.
		DiveLogGlobals.logCache.openStore(getActivity());
	
		// Disconnect from the device if configured
		if(AppPreferences.isAutoDisconnect(getActivity())) {
			DcBuddyCommunicationManager.getInstance().disconnect();
		}
		
	}

	@Override
	public void onProgress(int total, int max) {
		// onInfo sets the bar to indeterminate, and real counts switch it back to determinate.
		progressBar.setIndeterminate(false);
		progressBar.setMax(max);
		progressBar.setProgress(total);
	}

	public void setDeviceClickListener(OnClickListener listener) {
		deviceClickListener = listener;
		if(deviceButton != null) {
			deviceButton.setOnClickListener(deviceClickListener);
		}
	}
	
	@Override
	public void onResult(DownloadPacket result) {
		downloadItems.add(result);
	}

	@Override
	public void onInfo(LogRecord entry) {
		// dateFormat is set in onResume, so this relies on a resume happening before the first log
		// info arrives.
		statusText.setText(String.format(getString(StringResources.lbl_progress_dc_log), entry.size, dateFormat.format(entry.entry.toDate())));
		progressBar.setIndeterminate(true);
	}

	@Override
	public void onError(String message) {
		// Unlike onComplete, this checks for a null downloader. It always disconnects, whereas
		// onComplete disconnects only when auto-disconnect is enabled.
		if(downloader != null) {
			downloader.release(getActivity());
			downloader = null;
		}
		this.statusText.setText(StringResources.toast_download_error);
		this.progressBar.setVisibility(View.INVISIBLE);
		deviceSpinner.setVisibility(View.INVISIBLE);

		if(getActivity() != null) {
			Toast toast = Toast.makeText(this.getActivity(), message, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

		this.finished = true;
		
		// Disconnect from the device
		DcBuddyCommunicationManager.getInstance().disconnect();
	}
	
	/**
	 * Returns null when the spinner position is out of range, for example -1 or when the device
	 * list is empty. The chosen device is saved as recent so it stays in the list.
	 */
	protected DcBuddyDownloader createDownloader() {
		DcBuddyDownloader downloader = null;
		int selection = deviceSpinner.getSelectedItemPosition();
		if(selection >= 0 && selection < devices.length) {
			DeviceType device = devices[selection];
			AppPreferences.saveRecentDevice(device, getActivity());
			downloader = DeviceCatalog.createDownloader(device, DcBuddyCommunicationManager.getInstance());
		}
		return downloader;
	}
	
	/**
	 * Releases any running downloader before creating the next one. All buttons are hidden and the
	 * spinner is locked until the result arrives, and the screen is kept on until onDetach allows
	 * it to turn off.
	 */
	protected void startDownload() {
		if(downloader != null) {
			downloader.release(getActivity());
		}
		downloader = createDownloader();
		downloader.setListener(this);
		this.statusText.setVisibility(View.VISIBLE);
		this.progressBar.setVisibility(View.VISIBLE);
		this.statusText.setText(StringResources.lbl_progress_total_count);
		this.progressBar.setIndeterminate(true);
		if(this.downloadNewButton != null) {
			this.downloadNewButton.setEnabled(false);
			this.downloadNewButton.setVisibility(View.GONE);
		}
		if(this.downloadAllButton != null) {
			this.downloadAllButton.setEnabled(false);
			this.downloadAllButton.setVisibility(View.GONE);
		}
		if(this.deviceButton != null) {
			this.deviceButton.setEnabled(false);
			this.deviceButton.setVisibility(View.GONE);
		}
		this.deviceLabel.setVisibility(View.INVISIBLE);
		this.deviceSpinner.setEnabled(false);
		downloadItems = new ArrayList<DownloadPacket>();
		ActivityUtil.keepScreenOn(getActivity());
	}
	
	@Override
	public boolean isFinished() {
		return finished;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched once here because onCreateView needs it to choose a layout.
		communicationManager = DcBuddyCommunicationManager.getInstance();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The layout is chosen from the connection state at inflate time. Clearing the widget
		// fields makes onResume skip populateDevices and makes setDeviceClickListener skip the
		// button.
		if(this.communicationManager.getConnectionState() != BasicBuddyCommManager.ConnectionState.Connected) {
			this.rootView = inflater.inflate(LayoutResources.fragment_download_disconnected, container, false);
			statusText = null;
			progressBar = null;
			downloadAllButton = null;
			downloadNewButton = null;
			deviceButton = null;
			bindConnectionInfo();
		}
		else {
			this.rootView = inflater.inflate(LayoutResources.fragment_download_dc, container, false);
			statusText = (TextView)rootView.findViewById(IdResources.lbl_progress_total);
			progressBar = (ProgressBar)rootView.findViewById(IdResources.pgb_total);
			downloadAllButton = (Button)rootView.findViewById(IdResources.btn_download_all);
			downloadNewButton = (Button)rootView.findViewById(IdResources.btn_download_new);
			deviceButton = (Button)rootView.findViewById(IdResources.btn_device_all);
			deviceSpinner = (Spinner)rootView.findViewById(IdResources.spin_device);
			deviceLabel = rootView.findViewById(IdResources.lbl_device);
			statusText.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			
			downloadAllButton.setOnClickListener(downloadAllListener);
			downloadNewButton.setOnClickListener(downloadNewListener);
			// May be null if setDeviceClickListener has not been called yet. That setter also
			// updates the button once it exists.
			deviceButton.setOnClickListener(deviceClickListener);

			populateDevices();
		}
		
		return this.rootView;
	}

	@Override
	public void onDetach() {
		ActivityUtil.allowScreenOff(getActivity());
		// A downloader that is still set means no completion or error has arrived, so onComplete
		// saves whatever packets were collected before the fragment goes away.
		if(downloader != null) {
			onComplete();
		}
		super.onDetach();
	}


	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on each resume so that dates follow the current locale settings. The device
		// list is reloaded to include devices saved by createDownloader.
		this.dateFormat = DateTime.getMediumFormat(getActivity());
		// Only the connected layout has the device list
		if(downloadAllButton != null) {
			populateDevices();
		}
	}

}

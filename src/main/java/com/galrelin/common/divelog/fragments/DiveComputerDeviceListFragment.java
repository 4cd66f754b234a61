/*
 * Shows a list of dive computers and opens the purchase screen for the one tapped. onCreate picks
 * the source from state set earlier by showMyComputers or setSource: an online request whose
 * results reach loadCallback, the built-in computers alone, or a finish with a no-connection
 * toast. loadCallback hands the list to showComputers, which resolves each entry's icon on a
 * background task and then installs the adapter and click handler. A click either starts the
 * purchase at once or first asks commClient for the product id. The computers field is replaced on
 * the background thread and read by the click handler afterwards.
 */
package com.galrelin.common.divelog.fragments;

import android.app.ListFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.galrelin.common.billing.activities.PurchaseDetailsActivity;
import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.divelog.local.IdiveComputerResources;
import com.galrelin.common.libcomputer.ComputerInfo;
import com.galrelin.common.libcomputer.ComputerListStore;
import com.galrelin.common.libcomputer.adapter.ComputerInfoAdapter;
import com.galrelin.common.networking.ImageLoader;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.util.ImageUtils;
import com.galrelin.common.util.StreamUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class DiveComputerDeviceListFragment extends ListFragment {
	
	private final String tag = "DiveComputerSelectionDeviceListFragment";
	
	/**
	 * True when listing the user's own computers; it also decides whether built-in computers are
	 * appended and whether an empty list still gets an adapter.
	 */
	private boolean showingMine;
	private String selectionKey;
	/**
	 * Filled by the background task in showComputers; click positions index into it, matching the
	 * array given to the adapter.
	 */
	private List<ComputerInfo> computers;
	private ListView listView;
	/**
	 * Used as the activity title and as the manufacturer fallback in startPurchase.
	 */
	private String selectionTitle;

	/**
	 * Builds the purchase intent from the entry at position; rank goes out as the logo resource id
	 * because showComputers stores the bundled drawable id there.
	 */
	private void startPurchase(String productId, int position) {				
		// start the purchase activity
		Intent intent = new Intent(getActivity(), PurchaseDetailsActivity.class);
		intent.putExtra("com.galrelin.common.billing.activities.PRODUCT_ID", productId);
		intent.putExtra("com.galrelin.common.billing.activities.PRODUCT_NAME", computers.get(position).gearName);
		intent.putExtra("com.galrelin.common.billing.activities.PRODUCT_LOGO_RESOURCE_ID", computers.get(position).rank);
		intent.putExtra("com.galrelin.common.billing.activities.PRODUCT_LOGO_RESOURCE_PACKAGE", "com.galrelin.idivecomputer");

		// send the gearId on through as a payload too
		intent.putExtra("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD", computers.get(position).gearId);

		// The start-check flag is set only when this entry's folder equals the simulation computer
		// chosen in preferences.
		String simComputer = DiveLogPrefs.getSimulationComputerToShow(getActivity());

		if (simComputer.equals(computers.get(position).folder)) {
			intent.putExtra("com.galrelin.common.billing.activities.SELECT_START_CHECK_STATE", true);
		}

		// One gear id gets its own promo; every other entry may get the shared promo, chosen by
		// manufacturer.
		if (computers.get(position).gearId.equals("361")) {
			intent.putExtra("com.galrelin.common.billing.activities.PROMO_TEXT_RESOURCE", AppResources.string.label_promo_sdc);
			intent.putExtra("com.galrelin.common.billing.activities.PROMO_TEXT_LINK", "http://www.vendor.example/products/smartdivebuddy");				
		
		} else {
			String man = computers.get(position).gearManufacturer;
			// Entries without a manufacturer take selectionTitle, the title passed to setSource,
			// so the name list below can still match.
			if (StreamUtil.isEmpty(man)) {
				man = selectionTitle;
			}
			
			// Matching is exact and case sensitive, so one name appears in two spellings; man is
			// still null when selectionTitle is null.
			if (man != null &&
					(man.equals("Aeris") ||
							man.equals("Oceanic") ||
							man.equals("Sherwood") ||
							man.equals("Sherwood Scuba") ||
							man.equals("Hollis") ||
							man.equals("Tusa") ||
							man.equals("TUSA") ||
							man.equals("Mares") ||
							man.equals("Suunto"))) {
				intent.putExtra("com.galrelin.common.billing.activities.PROMO_TEXT_RESOURCE", AppResources.string.label_promo_dcbuddy);
				intent.putExtra("com.galrelin.common.billing.activities.PROMO_ICON_RESOURCE", AppResources.DiveIcons.ic_promo_dcbuddy);
				intent.putExtra("com.galrelin.common.billing.activities.PROMO_TEXT_LINK", "http://www.vendor.example/products/dcbuddy");				
			}
		}

		startActivity(intent);	
	}
	
	/**
	 * Receives the online computer list; when the request fails it falls back to the list
	 * ComputerListStore loads locally, so the screen still fills.
	 */
	private ResultCallback<List<ComputerInfo>> loadCallback = new ResultCallback<List<ComputerInfo>>() {

		@Override
		public void onError(String error) {
			showComputers(ComputerListStore.loadComputers(getActivity()));
		}

		@Override
		public void onResult(List<ComputerInfo> computers) {
			// The two branches differ only in the fourth argument, which carries showingMine.
			if (showingMine) {
				showComputers(ComputerListStore.saveAndFilterComputers(
						getActivity(), 
						DiveLogGlobals.billingListener, 
						computers, 
						true, 
						null));
			} else {
				showComputers(ComputerListStore.saveAndFilterComputers(
						getActivity(), 
						DiveLogGlobals.billingListener, 
						computers, 
						false, 
						null));
			}
		}
	};
	
	/**
	 * Appends the built-in computers when showing the user's own, then does the icon work off the
	 * main thread and builds the list in onPostExecute.
	 */
	private void showComputers(List<ComputerInfo> list) {
		// add the built-in computers here
		if (showingMine) {
			try {
				IdiveComputerResources.addGalreLinComputers(getActivity(), list);
			} catch (PackageManager.NameNotFoundException e) {
				Log.w(tag, e.getMessage());
			}
		}
		
		new AsyncTask<Object, Boolean, Boolean>() {
		
			@Override
			protected Boolean doInBackground(Object... params) {
				boolean result = false;
				
				// The list arrives as the single execute argument; any other shape returns false
				// and no adapter is set.
				if (params != null && params.length == 1) {				
					computers = new ArrayList<ComputerInfo>();
					List<ComputerInfo> loaded = (List<ComputerInfo>)params[0];
				
					for (int i = 0; i < loaded.size(); i++) {
						ComputerInfo computer = loaded.get(i);

						// rank 0 means no bundled drawable is known yet: one is looked up by the
						// lowercase folder name, and only if none matches is the gearIcon image
						// downloaded. A failed lookup leaves resId at 0 and leads to the download.
						if (computer.rank == 0) {
							int resId = 0;
							try {
								// detects to see if any of our resources match the name of the computer
								resId = IdiveComputerResources.getDrawableId(getActivity(), computer.folder.toLowerCase());
							} catch (PackageManager.NameNotFoundException e) {
							}
							if (resId != 0) {
								computer.rank = resId;
							} else {
								try {
									computer.icon = ImageLoader.loadBitmap(computer.gearIcon);
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								}
							}
						}

						// An entry with a drawable id but no bitmap gets its icon from the bundled
						// drawable; with neither, the icon stays null.
						if (computer.icon == null) {
							// fall back to the bundled drawable as the icon
							if (computer.rank != 0) {
								try {
									computer.icon = ImageUtils.toBitmap(IdiveComputerResources.getDrawable(getActivity(), computer.rank));
								} catch (PackageManager.NameNotFoundException e) {
								}
							}
						}					
						computers.add(computer);
					}
					result = true;
				}
				
				return result;
			}
			
			@Override
			public void onPostExecute(Boolean result) {
				
				// An empty result still gets an adapter when showing the user's own computers, so
				// the list shows as empty; otherwise no adapter is set.
				if (result && computers != null && (computers.size() > 0 || showingMine)) {					
					ComputerInfo[] array = new ComputerInfo[computers.size()];
					computers.toArray(array);
							
					setListAdapter(new ComputerInfoAdapter(
							getActivity(), 
							AppResources.layout.computer_list, 
							array));
			
					listView = getListView();
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, final int position, long id) {

							// Gear id x goes straight to purchase with x as the product id; any
							// other id asks the server for the product id first, and a failure
							// shows its message as a toast.
							if (computers.get(position).gearId.equals("x")) {
								startPurchase("x", position);
							} else {
								// ask the server what product we should be using
								DiveLogGlobals.commClient.getLogXml(computers.get(position).gearId, new ResultCallback() {
		
									@Override
									public void onResult(Object value) {
										purchaseSelected((String)value);
									}

									@Override
									public void onError(String value) {
										Toast.makeText(getActivity(), value, Toast.LENGTH_LONG).show();
									}
									
									public void purchaseSelected(String productId) {
										startPurchase(productId, position);	
									}
								});
							}
						}
					});
				}
				
				// Runs whether or not an adapter was set, closing the dialog onCreate opened for
				// an online load.
				LoadingDialog.dismissDialog();
			}
		}.execute(list);
	}
	
	public DiveComputerDeviceListFragment() {
		super();
	}
	
	/**
	 * Takes effect only if called before onCreate, which reads showingMine; the title is filled
	 * now if attached, otherwise in onCreate.
	 */
	public void showMyComputers() {
		showingMine = true;
		selectionKey = null;
		
		if (getActivity() != null) {
			selectionTitle = getString(AppResources.string.title_my_computers);
		} else {
			selectionTitle = null;
		}
	}
	
	/**
	 * The key selects what onCreate requests: 0 means built-in computers only, any other non-empty
	 * value is sent to getComputersForModel.
	 */
	public void setSource(String key, String title) {
		selectionKey = key;
		selectionTitle = title;
		
		if (getActivity() != null) {
			getActivity().setTitle(title);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without a comm client nothing can be loaded, so the activity is closed.
		if (DiveLogGlobals.commClient == null) {
			getActivity().finish();
		} else {
			boolean loadOnline = false;
			boolean loadLocal = false;
			
			if (showingMine) {
				// getComputers returns whether the request started; false leads to the
				// no-connection toast below.
				loadOnline = DiveLogGlobals.commClient.getComputers(loadCallback);				
				loadLocal = true;
				
				if (selectionTitle == null) {
					selectionTitle = getString(AppResources.string.title_my_computers);
				}
			} else if (!StreamUtil.isEmpty(selectionKey)) {
				// Key 0 lists only the built-in computers, handed to loadCallback at once; with
				// both flags false no dialog or toast follows.
				if (selectionKey.equals("0")) {
					List<ComputerInfo> list = new ArrayList<ComputerInfo>();
					try {
						IdiveComputerResources.addGalreLinComputers(getActivity(), list);
					} catch (PackageManager.NameNotFoundException e) {
					}
					loadCallback.onResult(list);
					
					loadOnline = false;
					loadLocal = false;
				} else {
					loadOnline = DiveLogGlobals.commClient.getComputersForModel(selectionKey, loadCallback);
					loadLocal = true;
				}
			} else {
				// No source was chosen, so this falls through to the no-connection toast and
				// closes the activity.
				loadOnline = false;
				loadLocal = true;
			}
			
			// The dialog opens only when an online request started; loadLocal without a started
			// request means it failed to start, so the user gets a toast and the activity closes.
			if (loadLocal && loadOnline) {
				LoadingDialog.show(getActivity());
			} else if (loadLocal) {
				Toast.makeText(getActivity(), AppResources.string.toast_error_noconnection, Toast.LENGTH_LONG).show();
				getActivity().finish();
			}
			
			getActivity().setTitle(selectionTitle);
		}
	}
}

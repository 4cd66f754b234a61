/*
 * Shows one dive log header as a scrolling form of sections, each holding value rows that mirror
 * fields of the header's user data and profile. onCreateView inflates the layout once, fills the
 * valueRows array by row constant, and wires each editable section's OK, cancel and tap handlers
 * over a contiguous slice of that array. onResume reads the unit preference, and refreshAll then
 * pushes header values into every row through updateRow. Pressing a section's OK makes
 * valueRowListener copy that section's rows back into the header and call saveHeader, which marks
 * the header for saving in the shared log cache. Photos, the log icon and the signature come back
 * from other activities through onActivityResult, while comments are paged in from the shared comm
 * client; rows are only filled once a header has been set through setHeader.
 */
package com.galrelin.common.divelog.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.galrelin.common.license.level.AccessLevel;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.activities.TimelineActivity;
import com.galrelin.common.divelog.comm.DiveLogCommentList;
import com.galrelin.common.divelog.log.DiveLogChecker;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.divelog.widgets.CommentAdapter;
import com.galrelin.common.divelog.widgets.PhotoThumbnailAdapter;
import com.galrelin.common.divelog.widgets.TankValueRow;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.simulation.tank.TankInformation;
import com.galrelin.common.ui.Signature;
import com.galrelin.common.ui.activities.SignatureEntryActivity;
import com.galrelin.common.ui.valuerow.HideRowsAndNotifyListener;
import com.galrelin.common.ui.valuerow.HideRowsClickListener;
import com.galrelin.common.ui.valuerow.MultiChoiceValueRow;
import com.galrelin.common.ui.valuerow.ShowRowsClickListener;
import com.galrelin.common.ui.valuerow.SpinnerValueRow;
import com.galrelin.common.ui.valuerow.ValueRow;
import com.galrelin.common.ui.valuerow.ValueSelectedListener;
import com.galrelin.common.ui.widgets.SignatureView;
import com.galrelin.common.units.UnitConverter;
import com.galrelin.common.util.DateTime;
import com.galrelin.common.util.ActivityUtil;
import com.galrelin.common.util.StreamUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Displays data inside the {@link DiveLogHeader} in an editable form.
 * 
 * <p>
 * <h3>Intent extras of the hosting activity</h3>
 * <dl>
 * <dt>DiveDetailsFragment.SIMPLIFY_SITES</dt>
 * <dd>Determines whether to hide the site data field and simplify the location section to the user data site name field</dd>
 * <dt>DiveDetailsFragment.SHOW_DEVICE</dt>
 * <dd>Determines whether the section displaying the device data should be visible</dd>
 * <dt>DiveDetailsFragment.SHOW_DIVE_GROUP</dt>
 * <dd>Determines whether the dive group should be displayed in the profile details section</dd>
 * <dt>DiveDetailsFragment.SHOW_SCIENTIFIC</dt>
 * <dd>Determines whether the section displaying the scientific data should be visible</dd>
 * <dt>DiveDetailsFragment.SHOW_LOCATION</dt>
 * <dd>Determines whether the section displaying the location data should be visible</dd>
 * <dt>DiveDetailsFragment.SHOW_CONSUMER</dt>
 * <dd>Determines whether the sections displaying the user data should be visible</dd>
 * </dl>
 * <p>
 * Options can also be sourced from the activity meta-data by using keys "show_scientific", "show_dive_group", "show_personal",
 * "show_device", "show_location" and "simplify_sites".
 */
public class DiveDetailsFragment extends Fragment {

	/**
	 * The available tabs.
	 */
	public static enum Tab {
		/**
		 * Values handed to TabSwitchListener.selectTab: the location section asks for LocationTab
		 * when sites are not simplified, and the profile section asks for ProfileTab.
		 */
		DetailsTab,
		ProfileTab,
		LocationTab
	};

	/**
	 * Listener interface for tab selections.
	 */
	public static interface TabSwitchListener {
		/**
		 * Notifies the listener of the selection of a tab.
		 */
		public abstract void selectTab(Tab newTab);
	}

	/** Request code for picking a gallery photo. */
	private static final int REQ_GALLERY = 513;

	/** Request code for picking the log icon. */
	private static final int REQ_ICON = 514;

	/** Request code for cropping the log icon. */
	private static final int REQ_ICON_CROP = 515;

	/** Request code for entering a signature. */
	private static final int REQ_SIGNATURE = 516;

	// section indices
	private static final int SECTION_GENERAL = 0;
	/**
	 * Section indices address okButtons, cancelButtons, saveCancelLayouts and sectionViews, and
	 * reach valueRowListener as the groupId, so a section's constant must match its case in
	 * onValueSelected; SECTION_COUNT sizes all four arrays.
	 */
	private static final int SECTION_SUMMARY = 1;
	private static final int SECTION_LOCATION = 2;
	private static final int SECTION_CONDITIONS = 3;
	private static final int SECTION_GEAR = 4;
	private static final int SECTION_GALLERY = 5;
	private static final int SECTION_DETAILS = 6;
	private static final int SECTION_COMMENTS = 7;
	private static final int SECTION_PROFILE = 8;
	private static final int SECTION_SIGNATURE = 9;
	private static final int SECTION_SCIENTIFIC = 10;
	private static final int SECTION_COUNT = 11;

	// row indices
	private static final int ROW_GEN_TITLE = 0;
	/**
	 * Row indices address valueRows. Each editable section edits a contiguous run beginning at one
	 * constant, so the relative order of these values is part of the layout wiring; for example,
	 * the general section takes title, number and privacy as indices 0 to 2 and drops privacy when
	 * advanced mode is off.
	 */
	private static final int ROW_GEN_NUMBER = 1;
	private static final int ROW_GEN_PRIV = 2;
	private static final int ROW_GEN_DEVICE = 3;
	private static final int ROW_GEN_DIVER = 4;
	private static final int ROW_COND_DATE = 5;
	/**
	 * ROW_COND_DATE sits directly before ROW_SUM_STARTTIME because the summary section edits
	 * exactly those two rows, 5 and 6, as one run.
	 */
	private static final int ROW_SUM_STARTTIME = 6;
	private static final int ROW_SUM_SURFACEINT = 7;
	private static final int ROW_SUM_ENDTIME = 8;
	private static final int ROW_SUM_BOTTOMTIME = 9;
	private static final int ROW_SUM_MAXDEP = 10;
	private static final int ROW_SUM_AVGDEP = 11;
	private static final int ROW_SUM_WATERTEMP = 12;
	private static final int ROW_SAC_TYPE = 13;
	private static final int ROW_SAC_VALUE = 14;
	private static final int ROW_SITE_TITLE = 15;
	private static final int ROW_SITE_STATE = 16;
	private static final int ROW_SITE_COUNTRY = 17;
	/**
	 * Visibility, water temperature and air temperature (18 to 20) form the three-row run of the
	 * conditions section.
	 */
	private static final int ROW_COND_VIS = 18;
	private static final int ROW_COND_TEMP_WATER = 19;
	private static final int ROW_COND_TEMP_AIR = 20;
	/**
	 * The gear section starts at BCD type (21) and runs seven rows through ROW_GEAR_WEIGHTS (27),
	 * then continues straight into the tank rows.
	 */
	private static final int ROW_GEAR_BCD_TYPE = 21;
	private static final int ROW_GEAR_BCD_BRAND = 22;
	private static final int ROW_GEAR_SUIT_TYPE = 23;
	private static final int ROW_GEAR_SUIT_THICKNESS = 24;
	private static final int ROW_GEAR_SUIT_STYLE = 25;
	private static final int ROW_GEAR_SUIT_BRAND = 26;
	private static final int ROW_GEAR_WEIGHTS = 27;
	/**
	 * Ten tank rows occupy indices 28 through 37, which is why the next constant is 38; updateRow
	 * and the gear handler both iterate exactly these ten slots.
	 */
	private static final int ROW_GEAR_TANK_BASE = 28;
	/**
	 * Buddy, notes, incident and group (38 to 41) are the four-row run of the details section.
	 */
	private static final int ROW_DET_BUDDY = 38;
	private static final int ROW_DET_NOTES = 39;
	private static final int ROW_DET_INCIDENT = 40;
	private static final int ROW_DET_GROUP = 41;
	private static final int ROW_DET_ID = 42;
	private static final int ROW_DET_PHOTOS = 43;
	private static final int ROW_GEN_ICON = 44;
	private static final int ROW_DET_SIGNATURE = 45;
	/**
	 * Purpose, mode, planning, environment and gas (47 to 51) are the five-row run of the
	 * scientific section, even though the environment constant carries a SAC prefix.
	 */
	private static final int ROW_SCIENTIFIC_PRUPOSE = 47;
	private static final int ROW_SCIENTIFIC_MODE = 48;
	private static final int ROW_SCIENTIFIC_PLANNING = 49;
	private static final int ROW_SAC_ENVIRONMENT = 50;
	private static final int ROW_SCIENTIFIC_GAS = 51;
	/**
	 * Sizes valueRows. Indices with no looked-up row, such as 46, stay null and are skipped by
	 * updateRow. The photo, icon and signature indices are also null, but they are handled without
	 * a row.
	 */
	private static final int ROW_COUNT = 52;

	/** The header to show. */
	protected DiveLogHeader header;

	/** The root view containing all UI. */
	protected View rootView;

	/** The value rows. */
	protected ValueRow[] valueRows;

	/** The action buttons. */
	protected Button[] okButtons;

	/** The cancel buttons. */
	protected Button[] cancelButtons;

	/** The save/cancel layouts. */
	protected View[] saveCancelLayouts;

	/** The section containers. */
	protected View[] sectionViews;

	/** Whether to show the scientific based information. */
	protected boolean showScientific;

	/** Whether to show personal information. */
	protected boolean showPersonal;

	/** Whether to show dive group information. */
	protected boolean showDiveGroup;

	/** Whether to simplify the site section to the site name. */
	protected boolean simplifySites;

	/** Whether to show the device section. */
	protected boolean showDevice;

	/** Whether to show the location information. */
	protected boolean showLocation;

	/** Whether to use metric units as determined by preferences. */
	protected boolean metricUnits;

	/** Indicates whether advanced mode is enabled. */
	protected boolean advancedMode;

	/** Listens to tab switch requests. */
	private TabSwitchListener tabListener;

	/** The gallery timeline button. */
	private Button timelineButton;

	/** The comment box. */
	private EditText commentBox;

	/** The comment list. */
	private ListView commentList;

	/** The photo gallery. */
	private GridView galleryGrid;

	/** The signature view. */
	private SignatureView signatureView;

	/** The log icon button. */
	private ImageButton genIconButton;

	/** The container view used in resuming. */
	private FrameLayout container;

	/** The comment loader. */
	private DiveLogCommentList commentLoader;

	/**
	 * Handles touch events on the scroll view.
	 */
	private OnTouchListener scrollTouchListener = new OnTouchListener() {
		// Returning false leaves the touch unconsumed, so the scroll view still scrolls normally.
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	};

	/**
	 * Handles taping on the "add" button in the photo gallery. Without a non-basic access level only the first photo can be added.
	 */
	private OnClickListener galleryAddListener = new OnClickListener() {
		public void onClick(View v) {
			// Picking is allowed with a non-basic access level, or for the first photo at any
			// level. With a billing client and existing photos, an upgrade screen opens instead.
			// With no billing client and at least one photo, the tap does nothing.
			if (((DiveLogGlobals.billingClient != null) && (DiveLogGlobals.billingClient.getConfig() != AccessLevel.Basic)) ||
					(header.getUserData().getPhotoCount() == 0)) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				// The picked image returns through onActivityResult under REQ_GALLERY, where it is
				// appended to the header's photos.
				startActivityForResult(intent, REQ_GALLERY);
			} else if (DiveLogGlobals.billingClient != null) {
				// Opens the billing client's screen for the Full access level instead of the
				// picker.
				Intent intent = DiveLogGlobals.billingClient.createIntent(getActivity(), AccessLevel.Full);
				startActivity(intent);
			}
		}
	};

	/**
	 * Handles taping on the timeline button. Without a non-basic access level it only opens while there are no photos.
	 */
	private OnClickListener timelineListener = new OnClickListener() {
		public void onClick(View v) {
			// Same access gate as the gallery add button: non-basic access, or no photos at all.
			if (((DiveLogGlobals.billingClient != null) && (DiveLogGlobals.billingClient.getConfig() != AccessLevel.Basic)) ||
					(header.getUserData().getPhotoCount() == 0)) {
				Intent intent = new Intent(getActivity(), TimelineActivity.class);
				// The metric preference extra of the hosting activity is copied onto the timeline
				// intent, so the timeline can use the same unit choice.
				if ((getActivity().getIntent() != null) && getActivity().getIntent().hasExtra("com.galrelin.common.divelog.activities.PrefMetric")) {
					intent.putExtra("com.galrelin.common.divelog.activities.PrefMetric",
							getActivity().getIntent().getStringExtra("com.galrelin.common.divelog.activities.PrefMetric"));
				}
				startActivity(intent);
			} else if (DiveLogGlobals.billingClient != null) {
				Intent intent = DiveLogGlobals.billingClient.createIntent(getActivity(), AccessLevel.Full);
				startActivity(intent);
			}
		}
	};

	/**
	 * Handles taping on the "signature" button.
	 */
	private OnClickListener signatureListener = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), SignatureEntryActivity.class);
			// The signature returns through onActivityResult under REQ_SIGNATURE as a parcelable
			// extra.
			startActivityForResult(intent, REQ_SIGNATURE);
		}
	};

	/**
	 * Handles taping on the "comment" button.
	 */
	private OnClickListener commentListener = new OnClickListener() {
		public void onClick(View v) {
			// Trimming means a comment of only whitespace is not sent; nothing is sent either when
			// the shared comm client is absent.
			String text = commentBox.getText().toString().trim();
			if (!StreamUtil.isEmpty(text) && (DiveLogGlobals.commClient != null)) {
				// The loading dialog shown here is dismissed by commentCallback on both the error
				// and the success path.
				LoadingDialog.show(getActivity());
				DiveLogGlobals.commClient.sendLogComment(header.getLogId(), text, commentCallback);
			}
		}
	};

	/**
	 * Handles asynchronous results from posting a comment.
	 */
	private ResultCallback<Void> commentCallback = new ResultCallback<Void>() {
		/**
		 * Shows an error toast message.
		 */
		@Override
		public void onError(String message) {
			// Dismisses the loading dialog before reporting the server's message, so the dialog
			// never stays up after a failure.
			LoadingDialog.dismissDialog();
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
		}

		/**
		 * Reloads the comments from scratch.
		 */
		@Override
		public void onResult(Void result) {
			LoadingDialog.dismissDialog();
			// Resetting before loading refetches the list from its first page, so the new comment
			// appears without duplicating pages already shown.
			commentLoader.reset();
			commentLoader.loadMore();
		}
	};

	/**
	 * Handles taping on the "load gear" button, offering the stored gear sets to apply to the log.
	 */
	private OnClickListener loadGearListener = new OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Exactly three gear slots are offered; loadGearSet takes a 1-based slot number, so
			// array index 0 reads slot 1.
			final DiveLogPrefs.GearSet gearSets[] = new DiveLogPrefs.GearSet[3];
			CharSequence gearSetNames[] = new CharSequence[gearSets.length];

			for (int i = 0; i < gearSets.length; i++) {
				gearSets[i] = DiveLogPrefs.loadGearSet(getActivity(), i + 1);

				// A slot that failed to load, or has an empty name, is listed under its fixed
				// localized slot title, so the dialog always shows three items.
				if ((gearSets[i] != null) && (!StreamUtil.isEmpty(gearSets[i].name))) {
					gearSetNames[i] = gearSets[i].name;
				} else {
					switch (i) {
					case 0:
						gearSetNames[i] = getString(R.string.pref_user_gear_set_one);
						break;
					case 1:
						gearSetNames[i] = getString(R.string.pref_user_gear_set_two);
						break;
					case 2:
						gearSetNames[i] = getString(R.string.pref_user_gear_set_three);
						break;
					}
				}
			}

			builder.setItems(gearSetNames, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped item's position and matches the gearSets index; a slot
					// that loaded as null is ignored when picked.
					if ((which >= 0) && (which < gearSets.length)) {
						DiveLogPrefs.GearSet gearSet = gearSets[which];
						if (gearSet != null) {
							TankInformation tank;

							// Only the first tank is changed. If the profile has no tank yet, one
							// is created, seeded with the set's end pressure and added; an
							// existing first tank keeps its end pressure.
							if (header.getProfile().getTankCount() > 0) {
								tank = header.getProfile().getTank(0);
							} else {
								tank = new TankInformation();
								tank.endPressure = gearSet.endPressure;
								header.getProfile().addTank(tank);
							}

							tank.setTankSpec(gearSet.tank);
							// The set's air mix becomes the tank's oxygen fraction.
							tank.o2Fraction = gearSet.airMix;

							DiveLogUserData userData = header.getUserData();
							userData.setBcdBrand(gearSet.bcdModel);
							userData.setBcdType(gearSet.bcdType);
							userData.setExposureBrand(gearSet.suitBrand);
							userData.setExposureType(gearSet.suitType);
							userData.setSuitStyle(gearSet.suitForm);
							// The set's weight is multiplied by 1000 because the header stores
							// weights at a thousand times the kilogram figure; ROW_GEAR_WEIGHTS
							// divides by 1000 for display.
							userData.setGearWeights(gearSet.weights * 1000.0f);
							userData.setExposureThickness(gearSet.suitThickness);

							// The user data is stored back into the header, the header is marked
							// for saving, and every row is redrawn so the gear and SAC rows show
							// the applied set.
							header.setUserData(userData);
							saveHeader();
							refreshAll();
						}
					}
				}
			});

			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setCancelable(true);
			builder.show();
		}
	};

	/**
	 * Handles taping on the "icon" button.
	 */
	private OnClickListener genIconListener = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			// After picking, onActivityResult sends the image to cropImage, and the crop result
			// under REQ_ICON_CROP becomes the log icon.
			startActivityForResult(intent, REQ_ICON);
		}
	};

	/**
	 * Handles selecting items in the conservatism list.
	 */
	private AdapterView.OnItemSelectedListener conservatismListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			int conservatism = 0;

			// Spinner positions 0, 1 and 2 map to the same conservatism values; any other position
			// leaves 0.
			switch (position) {
			case 0:
				conservatism = 0;
				break;
			case 1:
				conservatism = 1;
				break;
			case 2:
				conservatism = 2;
				break;
			}

			// The header may not be set yet when the spinner reports its initial selection, so a
			// missing header or profile is ignored.
			if ((header != null) && (header.getProfile() != null)) {
				header.getProfile().setConservativism(conservatism);
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Handles tapping items in the gallery.
	 */
	private OnItemClickListener galleryItemListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The tapped position indexes the header's photo array, which is the same array the
			// gallery adapter was built from in updateRow.
			Intent intent = new Intent(Intent.ACTION_VIEW, header.getUserData().getPhotoArray()[position]);
			startActivity(intent);
		}
	};

	/**
	 * Handles starting a custom simple site name edit dialog when simple site names are enabled.
	 */
	private OnClickListener siteNameListener = new OnClickListener() {
		public void onClick(View v) {
			// With simplified sites, the location section edits a single free-text user-data field
			// in a dialog; otherwise it only asks the host to switch to the location tab.
			if (simplifySites) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				View dialogView = inflater.inflate(R.layout.dialog_simple_site_name, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.header_divelog_site_title);
				builder.setView(dialogView);

				final EditText nameEdit = (EditText) dialogView.findViewById(R.id.edit_name);
				// The dialog starts with the stored simple site name.
				nameEdit.setText(header.getUserDataField("DiveLogHeader.simple_site_name"));

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String newValue = nameEdit.getText().toString();
						// The typed text is stored as is, including an empty string. The header is
						// then marked for saving, and only the site title row is redrawn.
						header.setUserDataField("DiveLogHeader.simple_site_name", newValue);

						saveHeader();
						updateRow(ROW_SITE_TITLE);
					}
				});
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.show();
			} else if (tabListener != null) {
				tabListener.selectTab(Tab.LocationTab);
			}
		}
	};

	/**
	 * Handles selecting the profile tab from the link within the profile section.
	 */
	private OnClickListener profileTabListener = new OnClickListener() {
		public void onClick(View v) {
			// Without a registered tab listener, tapping the profile section does nothing.
			if (tabListener != null) {
				tabListener.selectTab(Tab.ProfileTab);
			}
		}
	};

	/**
	 * Handles when a group of value rows has been selected for completion.
	 */
	private ValueSelectedListener valueRowListener = new ValueSelectedListener() {
		/**
		 * Applies the change to the appropriate header.
		 */
		@Override
		public void onValueSelected(int groupId) {
			// groupId is the section index given to HideRowsAndNotifyListener in onCreateView, so
			// each case reads back exactly the rows that section edits.
			switch (groupId) {
			case SECTION_GENERAL: {
				// Title text, dive number and privacy spinner position are written straight into
				// the user data.
				header.getUserData().setSummary(valueRows[ROW_GEN_TITLE].getValue().text);
				header.getUserData().setDiveNumber(valueRows[ROW_GEN_NUMBER].getValue().intValue);
				header.getUserData().setPrivacy(valueRows[ROW_GEN_PRIV].getValue().intValue);
			}
				break;

			case SECTION_SUMMARY: {
				// Keeps the calendar day from the date row and takes only the hour and minute from
				// the start-time row. For example, a date of the 3rd and a start time of 14:35
				// give the 3rd at 14:35.
				DateTime diveDate = valueRows[ROW_COND_DATE].getValue().date;
				DateTime startTime = valueRows[ROW_SUM_STARTTIME].getValue().date;

				diveDate.setField(Calendar.HOUR_OF_DAY, startTime.getField(Calendar.HOUR_OF_DAY));
				diveDate.setField(Calendar.MINUTE, startTime.getField(Calendar.MINUTE));
				header.getUserData().setDiveDate(diveDate);

				// The end-time row is redrawn because it is derived from the dive date just
				// changed.
				updateRow(ROW_SUM_ENDTIME);
			}
				break;

			case SECTION_DETAILS: {
				header.getUserData().setDiveBuddy(valueRows[ROW_DET_BUDDY].getValue().text);
				header.getUserData().setReport(valueRows[ROW_DET_NOTES].getValue().text);
				// The incident switch is stored as the text true or false, which ROW_DET_INCIDENT
				// reads back with Boolean.parseBoolean.
				header.setUserDataField("aaus_incident", String.format("%b", valueRows[ROW_DET_INCIDENT].getValue().intValue != 0));
				header.setUserDataField("sci_group", valueRows[ROW_DET_GROUP].getValue().text);
			}
				break;

			case SECTION_SCIENTIFIC: {
				// Spinner positions are turned into stored values by indexing these resource
				// arrays, so the display arrays set on the spinners must list items in the same
				// order.
				String allowedPurposes[] = getResources().getStringArray(R.array.pref_aaus_purpose_values);
				String allowedModes[] = getResources().getStringArray(R.array.pref_aaus_mode_values);
				String allowedMethods[] = getResources().getStringArray(R.array.pref_aaus_method_values);
				String allowedGases[] = getResources().getStringArray(R.array.pref_aaus_gas_values);
				String allowedLabels[] = getResources().getStringArray(R.array.pref_aaus_environment_values);
				String types = "";
				String selectedValue;
				int selectedId;

				// environment
				for (String label : valueRows[ROW_SAC_ENVIRONMENT].getValue().text.split(";")) {
					if (label.length() > 0) {
						selectedId = Integer.parseInt(label);
						if (types.length() > 0) {
							types += ";";
						}
						types += allowedLabels[selectedId - 1];
					}
				}
				header.setUserDataField("aaus_environment", types);

				// gas
				selectedValue = allowedGases[valueRows[ROW_SCIENTIFIC_GAS].getValue().intValue];
				header.setUserDataField("aaus_gas", selectedValue);

				// mode
				selectedValue = allowedModes[valueRows[ROW_SCIENTIFIC_MODE].getValue().intValue];
				header.setUserDataField("aaus_mode", selectedValue);

				// planning
				selectedValue = allowedMethods[valueRows[ROW_SCIENTIFIC_PLANNING].getValue().intValue];
				header.setUserDataField("aaus_plan", selectedValue);

				// purpose
				selectedValue = allowedPurposes[valueRows[ROW_SCIENTIFIC_PRUPOSE].getValue().intValue];
				header.setUserDataField("aaus_purpose", selectedValue);
			}
				break;

			case SECTION_GEAR: {
				// The tank list is rebuilt from scratch in row order, so removing or reordering
				// tank rows changes the profile's tanks the same way.
				header.getProfile().clearTanks();

				for (int i = ROW_GEAR_TANK_BASE; i < (ROW_GEAR_TANK_BASE + 10); i++) {
					TankInformation info = null;

					// Hidden tank rows, and rows whose value carries no TankInformation, add no
					// tank.
					if (valueRows[i].getVisibility() == View.VISIBLE) {
						Object userData = valueRows[i].getValue().userData;
						if (userData instanceof TankInformation) {
							info = (TankInformation) userData;
						}
					}

					if (info != null) {
						header.getProfile().addTank(info);
					}
				}

				// BCD and suit fields are read as text, or as codes converted with fromCode for
				// the suit type and style.
				header.getUserData().setBcdBrand(valueRows[ROW_GEAR_BCD_BRAND].getValueText());
				header.getUserData().setBcdType(valueRows[ROW_GEAR_BCD_TYPE].getValueText());
				header.getUserData().setExposureType(DiveLogUserData.ExposureType.fromCode(valueRows[ROW_GEAR_SUIT_TYPE].getValue().intValue));
				header.getUserData().setExposureThickness(valueRows[ROW_GEAR_SUIT_THICKNESS].getValue().floatValue);
				header.getUserData().setSuitStyle(DiveLogUserData.SuitStyle.fromCode(valueRows[ROW_GEAR_SUIT_STYLE].getValue().intValue));
				header.getUserData().setExposureBrand(valueRows[ROW_GEAR_SUIT_BRAND].getValueText());

				// The entered weight is multiplied by 1000 to reach the stored scale; in metric,
				// 12.5 kg is stored as 12500. In imperial units, the scaled pound figure is
				// converted with toKilograms.
				float weight = valueRows[ROW_GEAR_WEIGHTS].getValue().floatValue * 1000;
				if (metricUnits) {
					header.getUserData().setGearWeights(weight);
				} else {
					header.getUserData().setGearWeights(UnitConverter.toKilograms(weight));
				}
				// After the profile and user data are brought in line, the gas type and SAC rows
				// are redrawn from the new tank list.
				header.syncProfileWithUserData();

				updateRow(ROW_SAC_TYPE);
				updateRow(ROW_SAC_VALUE);
			}
				break;

			case SECTION_CONDITIONS: {
				// Metric input is stored unchanged; imperial input is converted to Celsius and
				// meters before storing, so the header always holds metric values.
				if (metricUnits) {
					header.getUserData().setWaterTemp(valueRows[ROW_COND_TEMP_WATER].getValue().floatValue);
					header.getUserData().setAirTemp(valueRows[ROW_COND_TEMP_AIR].getValue().floatValue);
					header.getUserData().setWaterVisibility(valueRows[ROW_COND_VIS].getValue().floatValue);
				} else {
					header.getUserData().setWaterTemp(UnitConverter.toCelsius(valueRows[ROW_COND_TEMP_WATER].getValue().floatValue));
					header.getUserData().setAirTemp(UnitConverter.toCelsius(valueRows[ROW_COND_TEMP_AIR].getValue().floatValue));
					header.getUserData().setWaterVisibility(UnitConverter.toMeters(valueRows[ROW_COND_VIS].getValue().floatValue));
				}

				// The summary's water-temperature row shows the same stored value, so it is
				// redrawn here as well.
				updateRow(ROW_SUM_WATERTEMP);
			}
				break;

			default:
				break;
			}

			// Runs for every section, including group ids without a case.
			saveHeader();
		}
	};

	/**
	 * Determines whether to show rows when any section is tapped.
	 */
	private ShowRowsClickListener.Filter valueRowFilter = new ShowRowsClickListener.Filter() {
		@Override
		public boolean accept(ShowRowsClickListener listener) {
			// Rows only open for editing when a header is set and DiveLogChecker accepts it as
			// user data.
			return (header != null) && (DiveLogChecker.isValidFor(header, DiveLogChecker.LogKind.UserData));
		}
	};

	/**
	 * Listens to scrolling changes inside the comment list, loading more comments as scrolling down.
	 */
	private OnScrollListener commentScrollListener = new OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Loads the next page once the last visible item reaches the second-to-last entry. For
			// example, first 5, visible 10 and total 16 give 15 >= 15. The isLoading check keeps
			// repeated scroll events from stacking requests.
			if ((commentLoader != null) && (!commentLoader.isLoading()) &&
					((firstVisibleItem + visibleItemCount) >= (totalItemCount - 1))) {
				commentLoader.loadMore();
			}
		}
	};

	// ------------------------------------------------------
	// INTERNAL UTILITIES
	// ------------------------------------------------------

	/**
	 * Safely parses a {@link MessageFormat} formatter.
	 * 
	 * @param formatString
	 *            the format
	 * @return the parser
	 */
	private MessageFormat parseFormat(String formatString) {
		// Returns null when the pattern is rejected by MessageFormat, and that null is then passed
		// on to the row's setFormat.
		MessageFormat format = null;

		try {
			format = new MessageFormat(formatString);
		} catch (IllegalArgumentException iae) {
			// ignore
		}

		return format;
	}

	/**
	 * Updates the specified row based on internal state.
	 * 
	 * @param rowId
	 *            the row ID
	 */
	private void updateRow(int rowId) {
		// Reads the current header state into one row; callers must have set header, and
		// onCreateView must have filled valueRows.
		ValueRow row = valueRows[rowId];

		// A null row is skipped, except for the photo, icon and signature indices, which update
		// other views and never read row.
		if ((row != null) || (rowId == ROW_DET_PHOTOS) || (rowId == ROW_GEN_ICON) || (rowId == ROW_DET_SIGNATURE)) {
			Bitmap bitmap = null;

			switch (rowId) {
			case ROW_GEN_TITLE:
				// The display name also becomes the activity title.
				row.setValueText(header.getDisplayName());
				getActivity().setTitle(header.getDisplayName());
				break;

			case ROW_GEN_NUMBER:
				row.setValueInt(header.getDiveNumber());
				break;

			case ROW_GEN_PRIV:
				if (row instanceof SpinnerValueRow) {
					((SpinnerValueRow) row).setItems(getResources().getStringArray(R.array.divelog_gen_privacy));
				}
				// Privacy is stored as the spinner position, so the privacy array order is part of
				// the stored meaning.
				row.setValueInt(header.getUserData().getPrivacy());
				break;

			// Builds {type, o2 percent, he percent} for the air-mix format. Type is 3 for more
			// than one tank, 2 when the single tank has helium, 1 when its oxygen differs from
			// 0.21 by more than 0.001, and otherwise 0. For example, one tank at 0.32 oxygen gives
			// {1, 32, 0}. With no tank found, the result stays {0, 21, 0}.
			case ROW_SAC_TYPE: {
				int type = 0;
				int o2 = 21;
				int he = 0;

				if (header.getProfile().getTankCount() > 1) {
					type = 3;
				} else {
					TankInformation tank = header.getProfile().getTank(0);

					if (tank != null) {
						// Percentages are truncated, so 0.325 gives 32.
						o2 = (int) (tank.o2Fraction * 100);

						if (tank.heFraction > 0) {
							he = (int) (tank.heFraction * 100);
							type = 2;
						} else if (Math.abs(tank.o2Fraction - 0.21f) > 0.001f) {
							type = 1;
						}
					}
				}

				row.setFormat(parseFormat(getString(R.string.format_airmix)));
				row.setValueInt(new int[] { type, o2, he });
			}
				break;

			case ROW_SAC_VALUE:
				if (metricUnits) {
					row.setFormat(parseFormat(getString(R.string.format_sac_lt)));
					row.setValueFloat(header.getUserData().getMaxDepth());
				} else {
					row.setFormat(parseFormat(getString(R.string.format_sac_cf)));
					row.setValueFloat(UnitConverter.toCubicFeet(header.getUserData().getMaxDepth()));
				}
				break;

			case ROW_SUM_BOTTOMTIME:
				row.setFormat(parseFormat(getString(R.string.format_minutes)));
				// The stored bottom time is in seconds and is shown as whole minutes, truncated:
				// 2730 seconds shows as 45.
				row.setValueInt((int) (header.getUserData().getBottomTime() / 60.0f));
				break;

			case ROW_SUM_MAXDEP:
				if (metricUnits) {
					row.setFormat(parseFormat(getString(R.string.format_depth_meters)));
					row.setValueFloat(header.getProfile().getDepth());
				} else {
					row.setFormat(parseFormat(getString(R.string.format_depth_feet)));
					row.setValueFloat(UnitConverter.toFeet(header.getProfile().getDepth()));
				}
				break;

			case ROW_SUM_AVGDEP:
				float avgDepth;

				// When the profile reports an average depth of 0, the avg_depth user-data field is
				// parsed instead; a non-numeric field would throw NumberFormatException here.
				avgDepth = header.getProfile().getAverageDepth();
				if (avgDepth == 0) {
					String numeric = header.getUserDataField("avg_depth");
					if (numeric != null) {
						avgDepth = Float.parseFloat(numeric);
					}
				}

				if (metricUnits) {
					row.setFormat(parseFormat(getString(R.string.format_depth_meters)));
					row.setValueFloat(avgDepth);
				} else {
					row.setFormat(parseFormat(getString(R.string.format_depth_feet)));
					row.setValueFloat(UnitConverter.toFeet(avgDepth));
				}
				break;

			case ROW_COND_VIS:
				if (metricUnits) {
					row.setFormat(parseFormat(getString(R.string.format_depth_meters)));
					row.setValueFloat(header.getUserData().getWaterVisibility());
				} else {
					row.setFormat(parseFormat(getString(R.string.format_depth_feet)));
					row.setValueFloat(UnitConverter.toFeet(header.getUserData().getWaterVisibility()));
				}
				break;

			case ROW_SUM_SURFACEINT:
				row.setFormat(parseFormat(getString(R.string.format_minutes)));
				// The surface interval is converted from seconds to truncated minutes, like the
				// bottom time.
				row.setValueInt((int) (header.getProfile().getSurfaceInterval() / 60.0f));
				break;

			// The summary water temperature and the conditions water temperature share one case
			// and show the same stored value.
			case ROW_SUM_WATERTEMP:
			case ROW_COND_TEMP_WATER:
				if (metricUnits) {
					row.setFormat(parseFormat(getString(R.string.format_temp_cels)));
					row.setValueFloat(header.getUserData().getWaterTemp());
				} else {
					row.setFormat(parseFormat(getString(R.string.format_temp_faren)));
					row.setValueFloat(UnitConverter.toFahrenheit(header.getUserData().getWaterTemp()));
				}
				break;

			case ROW_COND_TEMP_AIR:
				if (metricUnits) {
					row.setFormat(parseFormat(getString(R.string.format_temp_cels)));
					row.setValueFloat(header.getUserData().getAirTemp());
				} else {
					row.setFormat(parseFormat(getString(R.string.format_temp_faren)));
					row.setValueFloat(UnitConverter.toFahrenheit(header.getUserData().getAirTemp()));
				}
				break;

			case ROW_SUM_ENDTIME:
				// The end-time row is filled from the local form of the dive date.
				row.setValueDate(header.getUserData().getDiveDateLocal());
				break;

			case ROW_SUM_STARTTIME:
				row.setValueDate(header.getUserData().getDiveDate());
				break;

			case ROW_COND_DATE:
				row.setValueDate(header.getUserData().getDiveDate());
				break;

			case ROW_GEN_DEVICE:
				// The device row shows only when the device option is on; a missing device-name
				// field leaves the row's previous text.
				if (showDevice) {
					row.setVisibility(View.VISIBLE);
					String value = header.getUserDataField("bb_device_name");
					if (value != null) {
						row.setValueText(value);
					}
				} else {
					row.setVisibility(View.GONE);
				}
				break;

			case ROW_GEN_DIVER:
				// The scientific diver id is preferred, and the diver name field is used when the
				// id is empty.
				if (showScientific) {
					row.setVisibility(View.VISIBLE);
					String value = header.getUserDataField("sci_diver_id");
					if (StreamUtil.isEmpty(value)) {
						value = header.getUserDataField("sci_diver");
					}
					if (value != null) {
						row.setValueText(value);
					}
				} else {
					row.setVisibility(View.GONE);
				}
				break;

			case ROW_GEAR_BCD_BRAND:
				// The BCD, suit and weight rows are hidden when personal data is off, so the gear
				// handler's getValue calls then read whatever those rows already hold.
				if (showPersonal) {
					row.setVisibility(View.VISIBLE);
					row.setValueText(header.getUserData().getBcdBrand());
				} else {
					row.setVisibility(View.GONE);
				}
				break;

			case ROW_GEAR_BCD_TYPE:
				if (showPersonal) {
					row.setVisibility(View.VISIBLE);
					row.setValueText(header.getUserData().getBcdType());
				} else {
					row.setVisibility(View.GONE);
				}
				break;

			case ROW_GEAR_SUIT_BRAND:
				if (showPersonal) {
					row.setVisibility(View.VISIBLE);
					row.setValueText(header.getUserData().getExposureBrand());
				} else {
					row.setVisibility(View.GONE);
				}
				break;

			case ROW_GEAR_SUIT_TYPE:
				if (showPersonal) {
					row.setVisibility(View.VISIBLE);
					if (row instanceof SpinnerValueRow) {
						((SpinnerValueRow) row).setItems(getResources().getStringArray(R.array.divelog_gear_suit_type));
					}
					// The suit type is shown by enum ordinal, which must line up with the
					// divelog_gear_suit_type array order.
					row.setValueInt(header.getUserData().getExposureType().ordinal());
				} else {
					row.setVisibility(View.GONE);
				}
				break;

			case ROW_GEAR_SUIT_THICKNESS:
				if (showPersonal) {
					row.setVisibility(View.VISIBLE);
					row.setFormat(parseFormat(getString(R.string.format_thickness)));
					row.setValueFloat(header.getUserData().getExposureThickness());
				} else {
					row.setVisibility(View.GONE);
				}
				break;

			case ROW_GEAR_SUIT_STYLE:
				if (showPersonal) {
					row.setVisibility(View.VISIBLE);
					if (row instanceof SpinnerValueRow) {
						((SpinnerValueRow) row).setItems(getResources().getStringArray(R.array.divelog_gear_suit_form));
					}
					row.setValueInt(header.getUserData().getSuitStyle().ordinal());
				} else {
					row.setVisibility(View.GONE);
				}
				break;

			case ROW_GEAR_WEIGHTS:
				if (showPersonal) {
					row.setVisibility(View.VISIBLE);
					if (metricUnits) {
						row.setFormat(parseFormat(getString(R.string.format_weight_kg)));
						// The stored weight is divided by 1000 to give kilograms, then converted
						// to pounds when imperial units are used.
						row.setValueFloat(header.getUserData().getGearWeights() / 1000.0f);
					} else {
						row.setFormat(parseFormat(getString(R.string.format_weight_lbs)));
						row.setValueFloat(UnitConverter.toPounds(header.getUserData().getGearWeights() / 1000.0f));
					}
				} else {
					row.setVisibility(View.GONE);
				}
				break;

			case ROW_GEAR_TANK_BASE:
			case ROW_GEAR_TANK_BASE + 1:
			case ROW_GEAR_TANK_BASE + 2:
			case ROW_GEAR_TANK_BASE + 3:
			case ROW_GEAR_TANK_BASE + 4:
			case ROW_GEAR_TANK_BASE + 5:
			case ROW_GEAR_TANK_BASE + 6:
			case ROW_GEAR_TANK_BASE + 7:
			case ROW_GEAR_TANK_BASE + 8:
			case ROW_GEAR_TANK_BASE + 9: {
				// The row's offset from ROW_GEAR_TANK_BASE is the tank index; rows past the
				// profile's tank count are hidden, so the gear handler skips them.
				int tankIndex = rowId - ROW_GEAR_TANK_BASE;

				if (tankIndex >= header.getProfile().getTankCount()) {
					row.setVisibility(View.GONE);
				} else {
					((TankValueRow) row).setMetricDisplay(metricUnits);
					// The tank object itself becomes the row's value, and the gear handler reads
					// it back from userData.
					row.setValueUserData(header.getProfile().getTank(tankIndex));
					row.setVisibility(View.VISIBLE);
				}
			}
				break;

			case ROW_GEN_ICON:
				// Tapping the icon is enabled only while personal data is shown.
				genIconButton.setEnabled(showPersonal);

				// A cached header image takes priority; without one, or without a cache, the
				// header's built-in icon resource is used.
				if (DiveLogGlobals.logCache != null) {
					bitmap = DiveLogGlobals.logCache.loadHeaderImage(header, getActivity());
				}
				if (bitmap != null) {
					genIconButton.setImageBitmap(bitmap);
				} else {
					genIconButton.setImageResource(header.getIconResource());
				}
				break;

			case ROW_DET_NOTES:
				row.setValueText(header.getUserData().getReport());
				break;

			case ROW_DET_BUDDY:
				row.setVisibility(View.VISIBLE);
				row.setValueText(header.getUserData().getDiveBuddy());
				break;

			case ROW_DET_INCIDENT:
				if (showScientific) {
					row.setVisibility(View.VISIBLE);
					// A missing incident field leaves the switch as it was.
					String value = header.getUserDataField("aaus_incident");
					if (value != null) {
						row.setValueUserData(Boolean.parseBoolean(value));
					}
				} else {
					row.setVisibility(View.GONE);
				}
				break;

			case ROW_DET_GROUP:
				// The group row follows the dive-group option, not the scientific option.
				if (showDiveGroup) {
					row.setVisibility(View.VISIBLE);
					String value = header.getUserDataField("sci_group");
					if (value != null) {
						row.setValueText(value);
					}
				} else {
					row.setVisibility(View.GONE);
				}
				break;

			case ROW_DET_PHOTOS:
				// Photos are reloaded from the shared cache before the adapter is rebuilt, so the
				// grid reflects stored photos rather than only in-memory ones.
				if (DiveLogGlobals.logCache != null) {
					header.getUserData().setPhotos(DiveLogGlobals.logCache.getHeaderPhotos(header, getActivity()));
				}
				galleryGrid.setAdapter(new PhotoThumbnailAdapter(getActivity(), header.getUserData().getPhotoArray()));

				// measure the grid so it shows at full height inside the scroll view
				int mWidth;
				// Before the first layout, the section has no measured width, so the display size
				// is used instead, taking its height when the rotation is 90 or 270 degrees.
				if (sectionViews[SECTION_GALLERY].getMeasuredWidth() > 0) {
					mWidth = View.MeasureSpec.makeMeasureSpec(sectionViews[SECTION_GALLERY].getMeasuredWidth(), View.MeasureSpec.AT_MOST);
				} else {
					switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
					case Surface.ROTATION_0:
					case Surface.ROTATION_180:
						mWidth = View.MeasureSpec.makeMeasureSpec(getActivity().getWindowManager().getDefaultDisplay().getWidth(), View.MeasureSpec.AT_MOST);
						break;

					case Surface.ROTATION_90:
					case Surface.ROTATION_270:
						mWidth = View.MeasureSpec.makeMeasureSpec(getActivity().getWindowManager().getDefaultDisplay().getHeight(), View.MeasureSpec.AT_MOST);
						break;

					default:
						mWidth = View.MeasureSpec.makeMeasureSpec(getActivity().getWindowManager().getDefaultDisplay().getWidth(), View.MeasureSpec.AT_MOST);
						break;
					}
				}
				ViewGroup.LayoutParams params = galleryGrid.getLayoutParams();
				// A very large AT_MOST height lets the grid measure every row; setting that height
				// on the layout params makes it show in full inside the outer scroll view instead
				// of scrolling on its own.
				int mHeight = View.MeasureSpec.makeMeasureSpec((1 << 29) - 1, View.MeasureSpec.AT_MOST);
				galleryGrid.measure(mWidth, mHeight);
				params.height = galleryGrid.getMeasuredHeight();
				// The timeline is only enabled when at least one photo exists.
				timelineButton.setEnabled((header.getUserData().getPhotoArray() != null) && (header.getUserData().getPhotoArray().length > 0));
				break;

			case ROW_DET_ID:
				// Unlike ROW_GEN_DIVER, this row has no fallback: it stays hidden when the id
				// field is empty.
				if (showScientific && (!StreamUtil.isEmpty(header.getUserDataField("sci_diver_id")))) {
					row.setVisibility(View.VISIBLE);
					String value = header.getUserDataField("sci_diver_id");
					if (value != null) {
						row.setValueText(value);
					}
				} else {
					row.setVisibility(View.GONE);
				}
				break;

			case ROW_DET_SIGNATURE:
				if (DiveLogGlobals.logCache != null) {
					// The signature is reloaded from the cache when one exists, then drawn from
					// the header.
					header.setSignature(DiveLogGlobals.logCache.getHeaderSignature(header, getActivity()));
				}
				signatureView.setSignature(header.getSignature());
				break;

			case ROW_SITE_TITLE:
				// With simplified sites, the title shows the free-text name edited by
				// siteNameListener, and the state and country rows are hidden.
				if (simplifySites) {
					row.setValueText(header.getUserDataField("DiveLogHeader.simple_site_name"));
				} else {
					if (header.getUserData().getSite() != null) {
						row.setValueText(header.getUserData().getSite().getName());
					} else {
						row.setValueText(null);
					}
				}
				break;

			case ROW_SITE_STATE:
				if (simplifySites) {
					row.setVisibility(View.GONE);
				} else {
					row.setVisibility(View.VISIBLE);
					if (header.getUserData().getSite() != null) {
						row.setValueText(header.getUserData().getSite().getState());
					} else {
						row.setValueText(null);
					}
				}
				break;

			case ROW_SITE_COUNTRY:
				if (simplifySites) {
					row.setVisibility(View.GONE);
				} else {
					row.setVisibility(View.VISIBLE);
					if (header.getUserData().getSite() != null) {
						row.setValueText(header.getUserData().getSite().getCountry());
					} else {
						row.setValueText(null);
					}
				}
				break;

			case ROW_SCIENTIFIC_MODE:
				if (row instanceof SpinnerValueRow) {
					((SpinnerValueRow) row).setItems(getResources().getStringArray(R.array.divelog_scient_aaus_mode));
				}
				// The stored mode value is mapped back to its spinner position by a linear search
				// in the value array; an unknown value selects position 0, and a missing field
				// leaves the row unchanged.
				String selectedMode = header.getUserDataField("aaus_mode");
				if (selectedMode != null) {
					String allowedModes[] = getResources().getStringArray(R.array.pref_aaus_mode_values);
					int index = 0;
					for (int i = 0; i < allowedModes.length; i++) {
						if (allowedModes[i].equals(selectedMode)) {
							index = i;
							break;
						}
					}
					row.setValueInt(index);
				}
				break;

			case ROW_SCIENTIFIC_PLANNING:
				if (row instanceof SpinnerValueRow) {
					((SpinnerValueRow) row).setItems(getResources().getStringArray(R.array.divelog_scient_aaus_method));
				}
				// The planning row uses the same value-to-position lookup as the mode row, with
				// the method arrays.
				String selectedPlan = header.getUserDataField("aaus_plan");
				if (selectedPlan != null) {
					String allowedPlans[] = getResources().getStringArray(R.array.pref_aaus_method_values);
					int index = 0;
					for (int i = 0; i < allowedPlans.length; i++) {
						if (allowedPlans[i].equals(selectedPlan)) {
							index = i;
							break;
						}
					}
					row.setValueInt(index);
				}
				break;

			case ROW_SCIENTIFIC_PRUPOSE:
				if (row instanceof SpinnerValueRow) {
					((SpinnerValueRow) row).setItems(getResources().getStringArray(R.array.divelog_scient_aaus_purpose));
				}
				// The purpose row uses the same value-to-position lookup, with the purpose arrays.
				String selectedPurpose = header.getUserDataField("aaus_purpose");
				if (selectedPurpose != null) {
					String allowedPurposes[] = getResources().getStringArray(R.array.pref_aaus_purpose_values);
					int index = 0;
					for (int i = 0; i < allowedPurposes.length; i++) {
						if (allowedPurposes[i].equals(selectedPurpose)) {
							index = i;
							break;
						}
					}
					row.setValueInt(index);
				}
				break;

			case ROW_SCIENTIFIC_GAS:
				if (row instanceof SpinnerValueRow) {
					((SpinnerValueRow) row).setItems(getResources().getStringArray(R.array.divelog_scient_aaus_gas));
				}
				// The gas row uses the same value-to-position lookup, with the gas arrays.
				String selectedGas = header.getUserDataField("aaus_gas");
				if (selectedGas != null) {
					String allowedGases[] = getResources().getStringArray(R.array.pref_aaus_gas_values);
					int index = 0;
					for (int i = 0; i < allowedGases.length; i++) {
						if (allowedGases[i].equals(selectedGas)) {
							index = i;
							break;
						}
					}
					row.setValueInt(index);
				}
				break;

			case ROW_SAC_ENVIRONMENT:
				if (row instanceof MultiChoiceValueRow) {
					((MultiChoiceValueRow) row).setItems(getResources().getStringArray(R.array.divelog_scient_aaus_environment));
				}

				String selectedValue = header.getUserDataField("aaus_environment");

				if (!StreamUtil.isEmpty(selectedValue)) {
					String allowedLabels[] = getResources().getStringArray(R.array.pref_aaus_environment_values);

					// determine names
					String selectedNames[] = selectedValue.split(";");
					int selectedIndices[] = new int[selectedNames.length];

					for (int i = 0; i < selectedIndices.length; i++) {
						for (int j = 0; j < allowedLabels.length; j++) {
							if (allowedLabels[j].equals(selectedNames[i])) {
								selectedIndices[i] = j;
								break;
							}
						}
					}
					row.setValueInt(selectedIndices);
				} else {
					// An empty or missing field clears all choices.
					row.setValueInt(new int[0]);
				}
				break;

			default:
				// A row that is looked up but has no case here shows N/A and is disabled.
				row.setValueText("N/A");
				row.setEnabled(false);
				break;
			}
		}
	}

	/**
	 * Starts a crop activity on the provided image.
	 * 
	 * @param source
	 *            the source image
	 */
	private void cropImage(Uri source) {
		if (source != null) {
			// Asks an external crop activity for a square 64 by 64 image returned inline under the
			// data extra. If no activity can handle the intent, nothing happens, and a null source
			// is ignored.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setType("image/*");
			intent.setData(source);
			intent.putExtra("outputX", 64);
			intent.putExtra("outputY", 64);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);

			if (ActivityUtil.hasActivityFor(getActivity(), intent)) {
				startActivityForResult(intent, REQ_ICON_CROP);
			}
		}
	}

	/**
	 * Marks the header for saving if necessary.
	 */
	private void saveHeader() {
		// Only a header not yet reporting modified, and only when the shared cache exists, is
		// flagged with setActionSave and then passed to the cache's removeHeader.
		if (!header.isModified()) {
			if (DiveLogGlobals.logCache != null) {
				header.setActionSave();
				DiveLogGlobals.logCache.removeHeader(getActivity(), header);
			}
		}
	}

	/**
	 * Loads the comments into the list.
	 */
	private void loadComments() {
		// Requires a list view, a header with a non-empty log id, and an attached activity. It is
		// called from both setHeader and onCreateView, so comments load whichever of the two
		// completes the preconditions last.
		if ((commentList != null) && (header != null) && (getActivity() != null) && (!StreamUtil.isEmpty(header.getLogId()))) {
			// A new loader per call means a changed header gets a fresh comment list rather than
			// more pages of the old one.
			commentLoader = new DiveLogCommentList(DiveLogGlobals.commClient, header.getLogId());

			final CommentAdapter adapter = new CommentAdapter(getActivity(),
					R.layout.list_commentlist_item, R.layout.list_commentlist_loading,
					commentLoader);
			commentList.setAdapter(adapter);

			// After each change, the adapter is reloaded and the list is measured to its full
			// height, as the gallery grid is, because it sits inside the outer scroll view.
			commentLoader.setChangeListener(new Runnable() {
				public void run() {
					adapter.reload();

					int mWidth;
					if (sectionViews[SECTION_COMMENTS].getMeasuredWidth() > 0) {
						mWidth = View.MeasureSpec.makeMeasureSpec(sectionViews[SECTION_COMMENTS].getMeasuredWidth(), View.MeasureSpec.AT_MOST);
					} else {
						switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
						case Surface.ROTATION_0:
						case Surface.ROTATION_180:
							mWidth = View.MeasureSpec.makeMeasureSpec(getActivity().getWindowManager().getDefaultDisplay().getWidth(), View.MeasureSpec.AT_MOST);
							break;

						case Surface.ROTATION_90:
						case Surface.ROTATION_270:
							mWidth = View.MeasureSpec.makeMeasureSpec(getActivity().getWindowManager().getDefaultDisplay().getHeight(), View.MeasureSpec.AT_MOST);
							break;

						default:
							mWidth = View.MeasureSpec.makeMeasureSpec(getActivity().getWindowManager().getDefaultDisplay().getWidth(), View.MeasureSpec.AT_MOST);
							break;
						}
					}
					ViewGroup.LayoutParams params = commentList.getLayoutParams();
					int mHeight = View.MeasureSpec.makeMeasureSpec((1 << 29) - 1, View.MeasureSpec.AT_MOST);
					commentList.measure(mWidth, mHeight);
					params.height = commentList.getMeasuredHeight();
				}
			});

			// Requests the first page; later pages come from commentScrollListener.
			commentLoader.loadMore();
		}
	}

	// ------------------------------------------------------
	// PUBLIC UTILITY
	// ------------------------------------------------------

	/**
	 * Updates all values in the fragment.
	 */
	public void refreshAll() {
		// Calls updateRow for every index up to ROW_COUNT, so it needs header and valueRows set;
		// onResume only calls it when a header exists.
		for (int i = 0; i < valueRows.length; i++) {
			updateRow(i);
		}
	}

	/**
	 * Sets the listener for tab switches.
	 * 
	 * @param newListener
	 *            the new listener
	 */
	public void setTabListener(TabSwitchListener newListener) {
		this.tabListener = newListener;
	}

	/**
	 * Changes the header in the fragment.
	 * 
	 * @param newHeader
	 *            the new header. The existing comments are loaded into the comment list
	 */
	public void setHeader(DiveLogHeader newHeader) {
		header = newHeader;
		// Comments are reloaded at once, but rows are not refreshed here; that happens on the next
		// refreshAll or onResume.
		loadComments();
	}

	// ------------------------------------------------------
	// INHERITED METHODS
	// ------------------------------------------------------

	/** {@inheritDoc} */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code matches one startActivityForResult call above.
		switch (requestCode) {
		case REQ_GALLERY:
		case REQ_ICON:
			super.onActivityResult(requestCode, resultCode, data);
			if (resultCode == Activity.RESULT_OK) {
				// Both REQ_GALLERY and REQ_ICON read the picked image's URI from the result.
				Uri source = data.getData();

				if (requestCode == REQ_GALLERY) {
					// The whole photo list is written back to the shared cache, and the gallery is
					// redrawn.
					header.getUserData().addPhoto(source);
					DiveLogGlobals.logCache.addPhotos(header, new ArrayList<Uri>(header.getUserData().getPhotos()), getActivity());

					updateRow(ROW_DET_PHOTOS);
				} else {
					// The icon is not used directly; it first goes through cropImage, whose result
					// returns under REQ_ICON_CROP.
					cropImage(source);
				}
			}
			break;

		case REQ_ICON_CROP:
			if (resultCode == Activity.RESULT_OK) {
				// The cropped bitmap arrives inline under the data extra requested by cropImage.
				Bitmap icon = (Bitmap) data.getExtras().getParcelable("data");

				// Anything larger than 64 pixels on either side is scaled to exactly 64 by 64. For
				// example, 128 by 96 becomes 64 by 64 without keeping its aspect ratio.
				if ((icon != null) && ((icon.getWidth() > 64) || (icon.getHeight() > 64))) {
					icon = Bitmap.createScaledBitmap(icon, 64, 64, true);
				}

				if (DiveLogGlobals.logCache != null) {
					// The icon is stored through the cache, followed by openStore, before the icon
					// button is redrawn from the cache.
					DiveLogGlobals.logCache.addHeaderPhoto(header, icon, getActivity());
					DiveLogGlobals.logCache.openStore(getActivity());
				}

				updateRow(ROW_GEN_ICON);
			}
			break;

		case REQ_SIGNATURE:
			if (resultCode == Activity.RESULT_OK) {
				// The signature travels under the extra key used by the signature entry activity.
				Signature signature = data.getParcelableExtra("com.galrelin.common.widges.EXTRA_SIGNATURE");

				header.setSignature(signature);
				if (DiveLogGlobals.logCache != null) {
					DiveLogGlobals.logCache.saveSignature(header, signature, getActivity());
					DiveLogGlobals.logCache.openStore(getActivity());
				}

				updateRow(ROW_DET_SIGNATURE);
			}
			// falls through so the superclass also receives the result
		default:
			// Signature results reach this call by falling through from the case above, as do all
			// other request codes.
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item order values 0 and 1 are assigned in onCreateContextMenu: 0 makes the pressed
		// photo the log icon through cropImage, and 1 removes it.
		if (item.getOrder() == 0) {
			int index = ((AdapterContextMenuInfo) item.getMenuInfo()).position;
			Uri photos[] = header.getUserData().getPhotoArray();

			// The position is checked against the current photo count, since the list may have
			// changed while the menu was open.
			if (index < photos.length) {
				cropImage(photos[index]);
			}

			return true;
		} else if (item.getOrder() == 1) {
			int index = ((AdapterContextMenuInfo) item.getMenuInfo()).position;

			if (index < header.getUserData().getPhotoCount()) {
				header.getUserData().removePhoto(index);
				// After removal, the remaining list replaces the cached photos and the grid is
				// redrawn.
				DiveLogGlobals.logCache.addPhotos(header, new ArrayList<Uri>(header.getUserData().getPhotos()), getActivity());
				updateRow(ROW_DET_PHOTOS);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A header set before onCreate that still matches the server copy and is unmodified is
		// marked for saving right away.
		if ((header != null) && (header.getSyncState() == DiveLogHeader.SyncState.Server) && (!header.isModified())) {
			saveHeader();
		}

		try {
			// intent extras first, then activity meta-data, then defaults
			Intent intent = getActivity().getIntent();
			ActivityInfo activity = getActivity().getPackageManager().getActivityInfo(getActivity().getComponentName(), PackageManager.GET_META_DATA);
			Bundle meta = activity.metaData;

			if ((intent != null) && intent.hasExtra("DiveDetailsFragment.SHOW_SCIENTIFIC")) {
				showScientific = intent.getBooleanExtra("DiveDetailsFragment.SHOW_SCIENTIFIC", false);
			} else if ((meta != null) && meta.containsKey("show_scientific")) {
				showScientific = meta.getBoolean("show_scientific");
			} else {
				showScientific = false;
			}

			if ((intent != null) && intent.hasExtra("DiveDetailsFragment.SHOW_DIVE_GROUP")) {
				showDiveGroup = intent.getBooleanExtra("DiveDetailsFragment.SHOW_DIVE_GROUP", false);
			} else if ((meta != null) && meta.containsKey("show_dive_group")) {
				showDiveGroup = meta.getBoolean("show_dive_group");
			} else {
				showDiveGroup = false;
			}

			if ((intent != null) && intent.hasExtra("DiveDetailsFragment.SHOW_CONSUMER")) {
				// Personal data and location default to shown; every other option defaults to off.
				showPersonal = intent.getBooleanExtra("DiveDetailsFragment.SHOW_CONSUMER", true);
			} else if ((meta != null) && meta.containsKey("show_personal")) {
				showPersonal = meta.getBoolean("show_personal");
			} else {
				showPersonal = true;
			}

			if ((intent != null) && intent.hasExtra("DiveDetailsFragment.SHOW_DEVICE")) {
				showDevice = intent.getBooleanExtra("DiveDetailsFragment.SHOW_DEVICE", false);
			} else if ((meta != null) && meta.containsKey("show_device")) {
				showDevice = meta.getBoolean("show_device");
			} else {
				showDevice = false;
			}

			if ((intent != null) && intent.hasExtra("DiveDetailsFragment.SHOW_LOCATION")) {
				showLocation = intent.getBooleanExtra("DiveDetailsFragment.SHOW_LOCATION", true);
			} else if ((meta != null) && meta.containsKey("show_location")) {
				showLocation = meta.getBoolean("show_location");
			} else {
				showLocation = true;
			}

			if ((intent != null) && intent.hasExtra("DiveDetailsFragment.SIMPLIFY_SITES")) {
				simplifySites = intent.getBooleanExtra("DiveDetailsFragment.SIMPLIFY_SITES", false);
			} else if ((meta != null) && meta.containsKey("simplify_sites")) {
				simplifySites = meta.getBoolean("simplify_sites");
			} else {
				simplifySites = false;
			}
		} catch (PackageManager.NameNotFoundException nnfe) {
			// If the activity's own info cannot be found, every option falls back to the same
			// defaults as above.
			showScientific = false;
			showPersonal = true;
			showDevice = false;
			showDiveGroup = false;
			showLocation = true;
			simplifySites = false;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.contextmenu_gallery_title);
		// Both items get order values that onContextItemSelected uses to tell them apart.
		menu.add(Menu.NONE, v.getId(), 0, R.string.contextmenu_gallery_iconify);
		menu.add(Menu.NONE, v.getId(), 1, R.string.contextmenu_gallery_remove);
	}

	/** {@inheritDoc} */
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// Advanced mode is on for the Full, Nitrox and Tech levels, or whenever no billing client
		// exists; it controls the privacy row and the conservatism spinner.
		if (DiveLogGlobals.billingClient != null) {
			switch (DiveLogGlobals.billingClient.getConfig()) {
			case Full:
			case Nitrox:
			case Tech:
				advancedMode = true;
				break;

			default:
				advancedMode = false;
				break;
			}
		} else {
			advancedMode = true;
		}

		// The view tree is built only once per fragment instance. On later calls it is detached
		// from the old wrapper and wrapped again, so all listeners and rows set up below persist.
		if (rootView != null) {
			this.container.removeView(rootView);
		} else {
			// container here is the method parameter, not the wrapper field assigned at the end.
			rootView = inflater.inflate(R.layout.fragment_log_details, container, false);

			ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
			scrollView.setOnTouchListener(scrollTouchListener);

			Button addButton = (Button) rootView.findViewById(R.id.button_gallery_add);
			addButton.setOnClickListener(galleryAddListener);

			timelineButton = (Button) rootView.findViewById(R.id.button_gallery_timeline);
			timelineButton.setOnClickListener(timelineListener);

			Intent timelineIntent = new Intent(getActivity(), TimelineActivity.class);
			// The timeline button is hidden when no activity can handle the timeline intent.
			if (!ActivityUtil.hasActivityFor(getActivity(), timelineIntent)) {
				timelineButton.setVisibility(View.GONE);
			}

			Button signatureButton = (Button) rootView.findViewById(R.id.button_signature);
			signatureButton.setOnClickListener(signatureListener);

			commentBox = (EditText) rootView.findViewById(R.id.txt_comment_box);

			Button commentButton = (Button) rootView.findViewById(R.id.button_comment);
			commentButton.setOnClickListener(commentListener);

			// Commenting needs a server log id, so it is disabled for a header without one at
			// creation time.
			if ((header == null) || StreamUtil.isEmpty(header.getLogId())) {
				commentButton.setEnabled(false);
				commentBox.setEnabled(false);
			}

			Button gearButton = (Button) rootView.findViewById(R.id.button_load_gear);
			gearButton.setOnClickListener(loadGearListener);

			commentList = (ListView) rootView.findViewById(R.id.list_comments);
			commentList.setOnScrollListener(commentScrollListener);
			// The list is kept from acting as a scroll container because the outer scroll view
			// does the scrolling.
			commentList.setScrollContainer(false);

			loadComments();

			galleryGrid = (GridView) rootView.findViewById(R.id.grid_gallery);
			galleryGrid.setOnItemClickListener(galleryItemListener);
			// The long-press menu on gallery photos comes from onCreateContextMenu.
			registerForContextMenu(galleryGrid);

			signatureView = (SignatureView) rootView.findViewById(R.id.sign_signature);
			signatureView.setSignatureStrokeBaseline(5);

			genIconButton = (ImageButton) rootView.findViewById(R.id.btn_gen_icon);
			genIconButton.setOnClickListener(genIconListener);

			// Adding photos and changing the icon need a header that DiveLogChecker accepts as
			// user data.
			if (header != null) {
				addButton.setEnabled(DiveLogChecker.isValidFor(header, DiveLogChecker.LogKind.UserData));
				genIconButton.setEnabled(DiveLogChecker.isValidFor(header, DiveLogChecker.LogKind.UserData));
			} else {
				addButton.setEnabled(false);
				genIconButton.setEnabled(false);
			}

			Spinner conservatismSpinner = (Spinner) rootView.findViewById(R.id.cmb_profile_conservatism);
			int conservatism = 0;
			if (header != null) {
				conservatism = header.getProfile().getConservativism();
			}
			// The stored conservatism is only applied when it fits the spinner's item count;
			// otherwise the spinner keeps its default position.
			if ((conservatism >= 0) && (conservatism < conservatismSpinner.getCount())) {
				int spinnerIndex = 0;

				switch (conservatism) {
				case 0:
					spinnerIndex = 0;
					break;
				case 1:
					spinnerIndex = 1;
					break;
				case 2:
					spinnerIndex = 2;
					break;
				}

				conservatismSpinner.setSelection(spinnerIndex);
			}
			conservatismSpinner.setOnItemSelectedListener(conservatismListener);

			// Only indices with a layout row are filled; the rest stay null.
			valueRows = new ValueRow[ROW_COUNT];
			valueRows[ROW_GEN_TITLE] = (ValueRow) rootView.findViewById(R.id.row_gen_title);
			valueRows[ROW_GEN_NUMBER] = (ValueRow) rootView.findViewById(R.id.row_gen_number);
			valueRows[ROW_GEN_PRIV] = (ValueRow) rootView.findViewById(R.id.row_gen_priv);
			valueRows[ROW_GEN_DIVER] = (ValueRow) rootView.findViewById(R.id.row_gen_diver);
			valueRows[ROW_GEN_DEVICE] = (ValueRow) rootView.findViewById(R.id.row_gen_device);
			valueRows[ROW_SUM_STARTTIME] = (ValueRow) rootView.findViewById(R.id.row_sum_starttime);
			valueRows[ROW_SUM_ENDTIME] = (ValueRow) rootView.findViewById(R.id.row_sum_endtime);
			valueRows[ROW_SUM_BOTTOMTIME] = (ValueRow) rootView.findViewById(R.id.row_sum_bottomtime);
			valueRows[ROW_SUM_MAXDEP] = (ValueRow) rootView.findViewById(R.id.row_sum_maxdep);
			valueRows[ROW_SUM_AVGDEP] = (ValueRow) rootView.findViewById(R.id.row_sum_avgdep);
			valueRows[ROW_SUM_WATERTEMP] = (ValueRow) rootView.findViewById(R.id.row_sum_watertemp);
			valueRows[ROW_COND_DATE] = (ValueRow) rootView.findViewById(R.id.row_sum_date);
			valueRows[ROW_SUM_SURFACEINT] = (ValueRow) rootView.findViewById(R.id.row_sum_surfaceint);
			valueRows[ROW_SAC_TYPE] = (ValueRow) rootView.findViewById(R.id.row_sum_airtype);
			valueRows[ROW_SAC_VALUE] = (ValueRow) rootView.findViewById(R.id.row_sum_sac);
			valueRows[ROW_SITE_TITLE] = (ValueRow) rootView.findViewById(R.id.row_site_title);
			valueRows[ROW_SITE_STATE] = (ValueRow) rootView.findViewById(R.id.row_site_state);
			valueRows[ROW_SITE_COUNTRY] = (ValueRow) rootView.findViewById(R.id.row_site_country);
			valueRows[ROW_COND_VIS] = (ValueRow) rootView.findViewById(R.id.row_cond_vis);
			valueRows[ROW_COND_TEMP_WATER] = (ValueRow) rootView.findViewById(R.id.row_cond_temp_water);
			valueRows[ROW_COND_TEMP_AIR] = (ValueRow) rootView.findViewById(R.id.row_cond_temp_air);
			valueRows[ROW_GEAR_TANK_BASE] = (ValueRow) rootView.findViewById(R.id.row_gear_tank_0);
			valueRows[ROW_GEAR_TANK_BASE + 1] = (ValueRow) rootView.findViewById(R.id.row_gear_tank_1);
			valueRows[ROW_GEAR_TANK_BASE + 2] = (ValueRow) rootView.findViewById(R.id.row_gear_tank_2);
			valueRows[ROW_GEAR_TANK_BASE + 3] = (ValueRow) rootView.findViewById(R.id.row_gear_tank_3);
			valueRows[ROW_GEAR_TANK_BASE + 4] = (ValueRow) rootView.findViewById(R.id.row_gear_tank_4);
			valueRows[ROW_GEAR_TANK_BASE + 5] = (ValueRow) rootView.findViewById(R.id.row_gear_tank_5);
			valueRows[ROW_GEAR_TANK_BASE + 6] = (ValueRow) rootView.findViewById(R.id.row_gear_tank_6);
			valueRows[ROW_GEAR_TANK_BASE + 7] = (ValueRow) rootView.findViewById(R.id.row_gear_tank_7);
			valueRows[ROW_GEAR_TANK_BASE + 8] = (ValueRow) rootView.findViewById(R.id.row_gear_tank_8);
			valueRows[ROW_GEAR_TANK_BASE + 9] = (ValueRow) rootView.findViewById(R.id.row_gear_tank_9);
			valueRows[ROW_GEAR_BCD_BRAND] = (ValueRow) rootView.findViewById(R.id.row_gear_bcd_brand);
			valueRows[ROW_GEAR_BCD_TYPE] = (ValueRow) rootView.findViewById(R.id.row_gear_bcd_type);
			valueRows[ROW_GEAR_SUIT_TYPE] = (ValueRow) rootView.findViewById(R.id.row_gear_exposure_type);
			valueRows[ROW_GEAR_SUIT_STYLE] = (ValueRow) rootView.findViewById(R.id.row_gear_exposure_form);
			valueRows[ROW_GEAR_SUIT_THICKNESS] = (ValueRow) rootView.findViewById(R.id.row_gear_exposure_thickness);
			valueRows[ROW_GEAR_SUIT_BRAND] = (ValueRow) rootView.findViewById(R.id.row_gear_exposure_brand);
			valueRows[ROW_GEAR_WEIGHTS] = (ValueRow) rootView.findViewById(R.id.row_gear_weights);
			valueRows[ROW_DET_NOTES] = (ValueRow) rootView.findViewById(R.id.row_det_notes);
			valueRows[ROW_DET_BUDDY] = (ValueRow) rootView.findViewById(R.id.row_det_buddy);
			valueRows[ROW_DET_INCIDENT] = (ValueRow) rootView.findViewById(R.id.row_det_incident);
			valueRows[ROW_DET_GROUP] = (ValueRow) rootView.findViewById(R.id.row_det_group);
			valueRows[ROW_DET_ID] = (ValueRow) rootView.findViewById(R.id.row_det_id);
			valueRows[ROW_SCIENTIFIC_PRUPOSE] = (ValueRow) rootView.findViewById(R.id.row_scientific_prupose);
			valueRows[ROW_SCIENTIFIC_MODE] = (ValueRow) rootView.findViewById(R.id.row_scientific_mode);
			valueRows[ROW_SCIENTIFIC_GAS] = (ValueRow) rootView.findViewById(R.id.row_scientific_gas);
			valueRows[ROW_SCIENTIFIC_PLANNING] = (ValueRow) rootView.findViewById(R.id.row_scientific_planning);
			valueRows[ROW_SAC_ENVIRONMENT] = (ValueRow) rootView.findViewById(R.id.row_scientific_environment);

			okButtons = new Button[SECTION_COUNT];
			cancelButtons = new Button[SECTION_COUNT];
			saveCancelLayouts = new View[SECTION_COUNT];
			sectionViews = new View[SECTION_COUNT];

			okButtons[SECTION_GENERAL] = (Button) rootView.findViewById(R.id.section_general).findViewById(R.id.btn_ok);
			cancelButtons[SECTION_GENERAL] = (Button) rootView.findViewById(R.id.section_general).findViewById(R.id.btn_cancel);
			saveCancelLayouts[SECTION_GENERAL] = rootView.findViewById(R.id.section_general).findViewById(R.id.layout_savecancel);
			sectionViews[SECTION_GENERAL] = rootView.findViewById(R.id.section_general);

			okButtons[SECTION_SUMMARY] = (Button) rootView.findViewById(R.id.section_summary).findViewById(R.id.btn_ok);
			cancelButtons[SECTION_SUMMARY] = (Button) rootView.findViewById(R.id.section_summary).findViewById(R.id.btn_cancel);
			saveCancelLayouts[SECTION_SUMMARY] = rootView.findViewById(R.id.section_summary).findViewById(R.id.layout_savecancel);
			sectionViews[SECTION_SUMMARY] = rootView.findViewById(R.id.section_summary);

			okButtons[SECTION_LOCATION] = (Button) rootView.findViewById(R.id.section_location).findViewById(R.id.btn_ok);
			cancelButtons[SECTION_LOCATION] = (Button) rootView.findViewById(R.id.section_location).findViewById(R.id.btn_cancel);
			saveCancelLayouts[SECTION_LOCATION] = rootView.findViewById(R.id.section_location).findViewById(R.id.layout_savecancel);
			sectionViews[SECTION_LOCATION] = rootView.findViewById(R.id.section_location);

			okButtons[SECTION_CONDITIONS] = (Button) rootView.findViewById(R.id.section_conditions).findViewById(R.id.btn_ok);
			cancelButtons[SECTION_CONDITIONS] = (Button) rootView.findViewById(R.id.section_conditions).findViewById(R.id.btn_cancel);
			saveCancelLayouts[SECTION_CONDITIONS] = rootView.findViewById(R.id.section_conditions).findViewById(R.id.layout_savecancel);
			sectionViews[SECTION_CONDITIONS] = rootView.findViewById(R.id.section_conditions);

			okButtons[SECTION_GEAR] = (Button) rootView.findViewById(R.id.section_gear).findViewById(R.id.btn_ok);
			cancelButtons[SECTION_GEAR] = (Button) rootView.findViewById(R.id.section_gear).findViewById(R.id.btn_cancel);
			saveCancelLayouts[SECTION_GEAR] = rootView.findViewById(R.id.section_gear).findViewById(R.id.layout_savecancel);
			sectionViews[SECTION_GEAR] = rootView.findViewById(R.id.section_gear);

			okButtons[SECTION_SCIENTIFIC] = (Button) rootView.findViewById(R.id.section_scientific).findViewById(R.id.btn_ok);
			cancelButtons[SECTION_SCIENTIFIC] = (Button) rootView.findViewById(R.id.section_scientific).findViewById(R.id.btn_cancel);
			saveCancelLayouts[SECTION_SCIENTIFIC] = rootView.findViewById(R.id.section_scientific).findViewById(R.id.layout_savecancel);
			sectionViews[SECTION_SCIENTIFIC] = rootView.findViewById(R.id.section_scientific);

			// The gallery, comments, signature and profile sections get no OK or cancel buttons,
			// only a container view.
			sectionViews[SECTION_GALLERY] = rootView.findViewById(R.id.section_gallery);

			sectionViews[SECTION_COMMENTS] = rootView.findViewById(R.id.section_comments);

			sectionViews[SECTION_SIGNATURE] = rootView.findViewById(R.id.section_signature);

			okButtons[SECTION_DETAILS] = (Button) rootView.findViewById(R.id.section_details).findViewById(R.id.btn_ok);
			cancelButtons[SECTION_DETAILS] = (Button) rootView.findViewById(R.id.section_details).findViewById(R.id.btn_cancel);
			saveCancelLayouts[SECTION_DETAILS] = rootView.findViewById(R.id.section_details).findViewById(R.id.layout_savecancel);
			sectionViews[SECTION_DETAILS] = rootView.findViewById(R.id.section_details);

			sectionViews[SECTION_PROFILE] = rootView.findViewById(R.id.section_profile);

			// For each section, the save and cancel bar is hidden. The section is then either
			// hidden or, if it has rows, given handlers over its slice of valueRows.
			for (int i = 0; i < SECTION_COUNT; i++) {
				int startRow;
				boolean hideSection;
				int rowCount;
				View titleView;

				if (saveCancelLayouts[i] != null) {
					saveCancelLayouts[i].setVisibility(View.GONE);
				}

				startRow = 0;
				hideSection = false;
				rowCount = 0;
				titleView = null;

				switch (i) {
				case SECTION_GENERAL:
					startRow = ROW_GEN_TITLE;
					// Without advanced mode, only title and number are editable, and privacy is
					// left out.
					rowCount = advancedMode ? 3 : 2;
					break;

				case SECTION_SUMMARY:
					startRow = ROW_COND_DATE;
					rowCount = 2;
					break;

				case SECTION_LOCATION:
					startRow = ROW_SITE_TITLE;
					// The location section has no editable slice; it is handled by
					// siteNameListener.
					rowCount = 0;
					hideSection = !showLocation;
					titleView = rootView.findViewById(R.id.lbl_location_title);
					break;

				case SECTION_CONDITIONS:
					startRow = ROW_COND_VIS;
					rowCount = 3;
					hideSection = !showPersonal;
					titleView = rootView.findViewById(R.id.lbl_conditions_title);
					break;

				case SECTION_GEAR:
					startRow = ROW_GEAR_BCD_TYPE;
					// Seven fixed gear rows plus one per tank in the profile at this moment.
					rowCount = 7;
					if ((header != null) && (header.getProfile() != null)) {
						rowCount += header.getProfile().getTankCount();
					}
					break;

				case SECTION_GALLERY:
					startRow = 0;
					rowCount = 0;
					hideSection = !showPersonal;
					titleView = rootView.findViewById(R.id.lbl_gallery_title);
					break;

				case SECTION_COMMENTS:
					startRow = 0;
					rowCount = 0;
					hideSection = !showPersonal;
					titleView = rootView.findViewById(R.id.lbl_comments_title);
					break;

				case SECTION_SIGNATURE:
					startRow = 0;
					rowCount = 0;
					hideSection = !showPersonal;
					titleView = rootView.findViewById(R.id.lbl_signature_title);
					break;

				case SECTION_PROFILE:
					startRow = 0;
					rowCount = 0;
					break;

				case SECTION_DETAILS:
					startRow = ROW_DET_BUDDY;
					rowCount = 4;
					break;

				case SECTION_SCIENTIFIC:
					startRow = ROW_SCIENTIFIC_PRUPOSE;
					rowCount = 5;
					hideSection = !showScientific;
					titleView = rootView.findViewById(R.id.lbl_scientific_title);
					break;
				}

				if (hideSection) {
					// Every section that can be hidden sets a title view, so titleView is non-null
					// here.
					sectionViews[i].setVisibility(View.GONE);
					titleView.setVisibility(View.GONE);
				} else if (rowCount > 0) {
					ValueRow rows[] = new ValueRow[rowCount];
					// Copies rowCount references starting at startRow. For example, the summary
					// section copies indices 5 and 6.
					System.arraycopy(valueRows, startRow, rows, 0, rowCount);

					// OK hides the bar and reports section i to valueRowListener; cancel only
					// hides the bar; tapping the section shows the bar and rows when
					// valueRowFilter accepts.
					okButtons[i].setOnClickListener(new HideRowsAndNotifyListener(saveCancelLayouts[i], rows, valueRowListener, i));
					cancelButtons[i].setOnClickListener(new HideRowsClickListener(saveCancelLayouts[i], rows));
					sectionViews[i].setOnClickListener(new ShowRowsClickListener(saveCancelLayouts[i], rows, valueRowFilter));
				}

				sectionViews[SECTION_LOCATION].setOnClickListener(siteNameListener);

				if (sectionViews[SECTION_PROFILE] != null) {
					sectionViews[SECTION_PROFILE].setOnClickListener(profileTabListener);
				}

				// Conservatism can only be changed in advanced mode.
				conservatismSpinner.setEnabled(advancedMode);
			}
		}

		// A fresh wrapper is returned on each call; it is stored so a later call can detach
		// rootView from it.
		this.container = new FrameLayout(getActivity());
		this.container.addView(rootView);

		return this.container;
	}

	/** {@inheritDoc} */
	@Override
	public void onResume() {
		super.onResume();

		// The unit preference is read on every resume, and all rows are then redrawn in the chosen
		// units.
		metricUnits = DiveLogPrefs.isFlagEnabled(getActivity(), getActivity().getIntent(), "com.galrelin.common.divelog.activities.PrefMetric");

		if (header != null) {
			refreshAll();
		}
	}
}

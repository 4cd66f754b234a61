/*
 * Shows one section of a training class and moves the user between sections. Content comes from
 * bundled raw XML for tutorial classes or from DctServerCommunicator otherwise, and every load
 * ends in contentCallback. That callback either starts the activity type that fits the section,
 * updates this page in place, or handles a blocked section by showing a message and falling back
 * to the section kept in position. Views are bound in onPostCreate, after the subclass has set its
 * layout. shouldFinish makes the activity finish on the next pause unless an external launch has
 * cleared it.
 */
package com.galrelin.common.divecomputertraining.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrelin.common.license.LicenseUtils;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.divecomputertraining.DctClass;
import com.galrelin.common.divecomputertraining.DctClassSectionContent;
import com.galrelin.common.divecomputertraining.DctServerCommunicator;
import com.galrelin.common.divecomputertraining.R;
import com.galrelin.common.networking.login.LoginActivity;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.xml.XmlDomArchive;
import com.galrelin.common.ui.dialogs.ClassNavigationDialog;
import com.galrelin.common.util.ActivityUtil;

import java.util.Locale;

/**
 * Generic section viewer, shared by the video, quiz and other section pages.
 */
public abstract class ClassSectionActivity extends AppCompatActivity {
	
	protected WebView webView;
	protected Button nextButton;
	protected Button previousButton;
	protected View enrollLayout;
	protected Button enrollButton;
	protected TextView titleView;
	protected ProgressBar progressBar;

	/**
	 * The section shown now. Its next and prev ids drive the navigation buttons and their enabled
	 * state.
	 */
	protected DctClassSectionContent sectionContent;
	protected DctClass dctClass;
	/**
	 * Module/section pair to fall back to when a requested section is refused. loadSection keeps
	 * it updated and onPostCreate starts it at (1,1).
	 */
	protected Pair<Integer,Integer> position;
	/**
	 * When true, the next onPause finishes this activity. onPause sets it back to true after a
	 * pause it skipped.
	 */
	protected boolean shouldFinish;
	
	/**
	 * Set by cancelListener so that dismissListener knows the navigation dialog was cancelled
	 * rather than confirmed.
	 */
	private boolean dismissCancelled = false;
	
    /**
     * Receives section content from both the local tutorial path and the server path, and decides
     * where the user goes next.
     */
    private ResultCallback<DctClassSectionContent> contentCallback = new ResultCallback<DctClassSectionContent>() {

		// Only the loading dialog is closed, so the page keeps showing its previous content.
		@Override public void onError(String error) {
			LoadingDialog.dismissDialog();
		}

		@Override
		public void onResult(DctClassSectionContent sectionContent) {
			
			Toast footerToast = null;
			Handler handler = new Handler();
			
			Class<?> current = ClassSectionActivity.this.getClass();
			Class<?> next;
			
			// Video-like and quiz-like types map to their activity pages. Access problems map to
			// the purchase or login page with a message. Blocking results leave next null so the
			// fallback below runs.
			switch(sectionContent.sectionType) {
			case TUTORIAL:
			case VIDEO:
			case CLOSING:
				next = ClassVideoActivity.class;
				break;
			case QUIZ:
			case TEST:
			case SPEC:
				next = ClassQuizActivity.class;
				break;
			case RENEW:
				footerToast = Toast.makeText(getBaseContext(), R.string.error_class_renew, Toast.LENGTH_LONG);
				next = ClassDetailsPurchaseActivity.class;
				break;
			case ENROLL:
				footerToast = Toast.makeText(getBaseContext(), R.string.error_class_enroll, Toast.LENGTH_LONG);
				next = ClassDetailsPurchaseActivity.class;
				break;
			case LOGIN:
				footerToast = Toast.makeText(getBaseContext(), R.string.error_class_login, Toast.LENGTH_LONG);
				next = LoginActivity.class;
				break;
			// Liability returns early without a toast and without closing the loading dialog. The
			// release text is fetched and handled by liabilityCallback.
			case LIABILITY:
				handler.post(new Runnable() { @Override public void run() { DctServerCommunicator.getInstance().loadLiabilityRelease(dctClass.classId, liabilityCallback);	} });
				return;
			case TEST_NOT_PASSED:
				footerToast = Toast.makeText(getBaseContext(), R.string.error_class_test, Toast.LENGTH_LONG);
				footerToast.getView().setBackgroundColor(Color.RED);
				next = null;
				break;
			case ALL_REQUIRED:
				footerToast = Toast.makeText(getBaseContext(), R.string.error_class_viewall, Toast.LENGTH_LONG);
				footerToast.getView().setBackgroundColor(Color.RED);
				next = null;
				break;
			default:
				footerToast = Toast.makeText(getBaseContext(), R.string.error_class_unknowntype, Toast.LENGTH_LONG);
				footerToast.getView().setBackgroundColor(Color.RED);
				next = null;
				break;
			}
			
			// Every case that sets a toast passes here. When no page is chosen and a fallback is
			// known, the previous section is reloaded. Its ids are written to dctClass now, so
			// when the posted loadSection runs, position equals the current ids and is reset to
			// (1,1). Example: m2s3 is shown and m2s4 answers ALL_REQUIRED, so position becomes
			// (2,3) and then (1,1) after the reload.
			if (footerToast != null) {
				footerToast.setGravity(Gravity.CENTER, 0, 0);
				footerToast.show();
				
				if (position != null && next == null) {
					handler.post(new Runnable() { @Override public void run() { loadSection(position.first, position.second); } });
					dctClass.currentModuleId = position.first;
					dctClass.currentSectionId = position.second;
				} else
					LoadingDialog.dismissDialog();
			}
			// A null next never equals the current class, so blocked results skip both branches.
			// Only a real target starts an activity, and only the same page type updates in place.
			if (!current.equals(next)) {
				if (next != null) {
					Intent intent = new Intent(getBaseContext(), next);
					intent.putExtra("com.galrelin.common.divecomputertraining.Class", dctClass);
					intent.putExtra("com.galrelin.common.divecomputertraining.ClassContents", sectionContent);
					startActivity(intent);
					LoadingDialog.dismissDialog();
					ClassSectionActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			} else {
				ClassSectionActivity.this.sectionContent = sectionContent;
				// Progress is the section position scaled to percent, for example 0.35 gives 35.
				if (dctClass != null)
					ClassSectionActivity.this.dctClass.progress = (int)(sectionContent.position * 100);

				updateViews();
				// A false result closes the loading dialog here. A true result leaves it up for
				// something else, such as onPageFinished, to close.
				if (!prepareContent())
					LoadingDialog.dismissDialog();
			}
		}
    };
    
    /**
     * Handles the liability release text. Errors show a red toast and fall back to the section
     * kept in position.
     */
    private ResultCallback<String> liabilityCallback = new ResultCallback<String>() {

		@Override public void onError(String error) {
			Toast footerToast = Toast.makeText(getBaseContext(), error, Toast.LENGTH_LONG);
			footerToast.getView().setBackgroundColor(Color.RED);
			footerToast.setGravity(Gravity.CENTER, 0, 0);
			footerToast.show();
			new Handler().post(new Runnable() { @Override public void run() { loadSection(position.first, position.second); } });
		}

		@Override public void onResult(String liabilityText) {
			showDialog(liabilityText);
		}
		
		// OK signs the release with the device id and continues in liabilityAcceptCallback. Cancel
		// shows a red message and reloads the fallback section.
		public void showDialog(final String liabilityText) {
			
			final Handler handler = new Handler();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ClassSectionActivity.this);
			builder.setTitle(getString(R.string.liability_title));
			builder.setMessage(liabilityText);
		    // add a button
		    builder.setPositiveButton(R.string.liability_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					handler.post(new Runnable() { @Override public void run() { DctServerCommunicator.getInstance().signLiability(dctClass.classId, LicenseUtils.getDeviceId2(ClassSectionActivity.this), liabilityAcceptCallback); }});	
				}
		    });
		    
		    builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {					

					Toast footerToast = Toast.makeText(getBaseContext(), R.string.error_class_liability, Toast.LENGTH_LONG);
					footerToast.getView().setBackgroundColor(Color.RED);
					footerToast.setGravity(Gravity.CENTER, 0, 0);
					footerToast.show();
					handler.post(new Runnable() { @Override public void run() { loadSection(position.first, position.second); } });
				}
			});
		    
		    // create and show the alert dialog
		    builder.show();	
		}   	
    };
    
    /**
     * After signing, the current ids still point at the section that asked for the release, so
     * reloading them retries it. A failure takes the same path as a failed text load.
     */
    private ResultCallback<Object> liabilityAcceptCallback = new ResultCallback<Object>() {

		@Override public void onError(String error) {
			liabilityCallback.onError(error);
		}

		@Override public void onResult(Object value) {
			new Handler().post(new Runnable() { public void run() { loadSection(dctClass.currentModuleId, dctClass.currentSectionId); } });	
		}
    };
	
	/**
	 * Enables JavaScript and, from API 17, lets media start without a user gesture. It installs
	 * webViewClient, which reveals the view once the page loads.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void setWebView(WebView webView) {
		this.webView = webView;
		if (this.webView != null) {
			this.webView.getSettings().setJavaScriptEnabled(true);
			
			if (ActivityUtil.getSdkVersion() >= 17) {
				this.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
			}
			
			this.webView.setWebViewClient(webViewClient);
			this.webView.setWebChromeClient(new WebChromeClient());
		}
	}	
	
	/**
	 * Closes the loading dialog whether the page loads or fails. A failed page is hidden and its
	 * error description is shown as a toast.
	 */
	protected WebViewClient webViewClient = new WebViewClient () {
	    @Override
	    public void onPageFinished(WebView view, String url) {
       		if (webView != null)
       			webView.setVisibility(WebView.VISIBLE);
       		LoadingDialog.dismissDialog();
	     }

	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
    		Toast.makeText(ClassSectionActivity.this,description , Toast.LENGTH_SHORT).show();
    		LoadingDialog.dismissDialog();
    		if (webView != null)
    			webView.setVisibility(WebView.INVISIBLE);
	    }
	};
		
	/**
	 * Opens the purchase page with the current class and section, the same extras contentCallback
	 * uses for RENEW and ENROLL.
	 */
	private View.OnClickListener enrollClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getBaseContext(), ClassDetailsPurchaseActivity.class);
			intent.putExtra("com.galrelin.common.divecomputertraining.Class", dctClass);
			intent.putExtra("com.galrelin.common.divecomputertraining.ClassContents", sectionContent);
			startActivity(intent);
			ClassSectionActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		};
	
	/**
	 * Does nothing until both the class and its section content are known. Otherwise it shows the
	 * loading dialog and requests the next section.
	 */
	private View.OnClickListener nextClickListener = new View.OnClickListener() {
	@Override
	public void onClick(View v) {		
		if (dctClass != null && sectionContent != null) {
				LoadingDialog.show(ClassSectionActivity.this);
				loadSection(sectionContent.nextModuleId, sectionContent.nextSectionId);
			}
		}
	};
	
	protected View.OnClickListener previousClickListener = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		if (dctClass != null && sectionContent != null) {
			LoadingDialog.show(ClassSectionActivity.this);
			loadSection(sectionContent.prevModuleId, sectionContent.prevSectionId);
		}
		}
	};
			
	/**
	 * Records the fallback position, makes the requested ids current, then loads. Tutorial content
	 * is parsed from a raw resource and passed to contentCallback synchronously before returning
	 * true. Otherwise the server's return value is passed on. It returns false when there is no
	 * class, no matching resource or no server instance.
	 */
	protected boolean loadSection(int moduleId, int sectionId) {		
		if (dctClass == null)
			return false;
		
		// Normally the fallback is the section shown before this request. If the fallback already
		// equals the current ids, it resets to module 1, section 1.
		if (position != null && position.first == dctClass.currentModuleId && position.second == dctClass.currentSectionId)
			position = new Pair<Integer,Integer>(1, 1);
		else
			position = new Pair<Integer,Integer>(dctClass.currentModuleId, dctClass.currentSectionId);
		dctClass.currentModuleId = moduleId;
		dctClass.currentSectionId = sectionId;
				
		if (dctClass.tutorial) {
			// For module 2, section 3 the name is tutorial_contents_m2s3. Locale.US keeps the
			// digits ASCII so the resource name matches.
			String path = String.format(Locale.US, "tutorial_contents_m%ds%d", moduleId, sectionId);
			
			int resid = getResources().getIdentifier(path, "raw", getPackageName());
			if (resid > 0) {
				PropertyStore archive = new XmlDomArchive(getResources().openRawResource(resid));
				DctClassSectionContent content = new DctClassSectionContent();
				archive.readObject("class", content);
				contentCallback.onResult(content);
				return true;
			}
		} else {
			DctServerCommunicator dctServer = DctServerCommunicator.getInstance();
			if (dctServer != null)
				return dctServer.loadClass(dctClass.classId, moduleId, sectionId, LicenseUtils.getDeviceId2(this), contentCallback);
		}
		
		return false;
	}
	
	/**
	 * prepareContent's result decides whether contentCallback closes the loading dialog.
	 * onNavigate runs right after the navigation dialog is shown, and onNavigationDismissed runs
	 * after it closes, whether or not a section was chosen.
	 */
	protected abstract boolean prepareContent();
	protected abstract void onNavigate();
	protected abstract void onNavigationDismissed();
	
	/**
	 * Each view may be null, so subclass layouts can leave any of them out. The enroll bar appears
	 * only for classes with a positive cost. Next and previous are disabled when the target ids
	 * equal the current ids.
	 */
	protected void updateViews() {
		if (this.sectionContent != null) {
			if (titleView != null)
				titleView.setText(sectionContent.getTitle());
			if (progressBar != null)
				progressBar.setProgress((int)(sectionContent.position * 100));
			if (enrollLayout != null && enrollButton != null && dctClass.cost > 0) {
				switch (sectionContent.enrollmentStatus) {
				case ENROLLED:
					enrollLayout.setVisibility(View.GONE);
					break;
				case LOGIN_REQ:
					enrollLayout.setVisibility(View.VISIBLE);
					enrollButton.setText(R.string.button_login);
					break;
				case ENROLL_REQ:
					enrollLayout.setVisibility(View.VISIBLE);
					enrollButton.setText(R.string.button_enrollnow);
					break;
				case RENEW_REQ:
					enrollLayout.setVisibility(View.VISIBLE);
					enrollButton.setText(R.string.button_renewnow);
					break;
				default:
					enrollLayout.setVisibility(View.GONE);
					break;
				}
			}
		}
		
		if (dctClass != null)
			setTitle(dctClass.className);
		
		if (dctClass != null && sectionContent != null) {
			if (nextButton != null)
				nextButton.setEnabled(dctClass.currentModuleId != sectionContent.nextModuleId || dctClass.currentSectionId != sectionContent.nextSectionId);
			if (previousButton != null)
				previousButton.setEnabled(dctClass.currentModuleId != sectionContent.prevModuleId || dctClass.currentSectionId != sectionContent.prevSectionId);
		}
	}
	
	/**
	 * Content passed in the intent is shown directly without a request. Views are not bound yet at
	 * this point, so onPostCreate calls updateViews again.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (intent.hasExtra("com.galrelin.common.divecomputertraining.Class"))
			dctClass = intent.getParcelableExtra("com.galrelin.common.divecomputertraining.Class");
		if (intent.hasExtra("com.galrelin.common.divecomputertraining.ClassContents")) {
			sectionContent = intent.getParcelableExtra("com.galrelin.common.divecomputertraining.ClassContents");
			updateViews();
			prepareContent();			
		} else if (dctClass != null) {
			LoadingDialog.show(ClassSectionActivity.this);
			loadSection(dctClass.currentModuleId, dctClass.currentSectionId);
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Notes entries are hidden for tutorial classes.
    	getMenuInflater().inflate(R.menu.class_menu, menu);

    	// disable the notes option for tutorials:
    	if (dctClass.tutorial)
    		menu.setGroupVisible(R.id.menugroup_classnotes, false);
    	
    	return true;
    }	
	
	@Override
	protected void onDestroy() {
		// Loads a blank page so the section's page, including any media, is unloaded with the
		// activity.
		if (webView != null)
			webView.loadUrl("about:blank");
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = true;
		// Opens the class folder's dive computer file in the companion app, passing the stored
		// user, hashed password and any manufacturer limits found in resources. If the app is
		// missing, its store page opens instead. Either way shouldFinish is cleared, so this
		// activity survives the pause.
		if (item.getItemId() == R.id.mnu_idc) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setDataAndType(Uri.parse("content://com.galrelin.idivecomputer/computer/galrelin/" + this.dctClass.folder + ".dvcp"), "vnd.android.cusror.item/vnd.galrelin.divecomputer");
			intent.setPackage("com.galrelin.idivecomputer");
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String user = prefs.getString("user", null);
			String password = prefs.getString("hashed_password", null);
			
			if (user != null && password != null) {
				intent.putExtra("com.galrelin.idivecomputer.Login", user);
				intent.putExtra("com.galrelin.idivecomputer.HashedPassword", password);
			}
			
			int limit_mfr_name = getResources().getIdentifier("limit_mfr_name", "string", getPackageName());
			int limit_mfr_idc_id = getResources().getIdentifier("limit_mfr_idc_id", "string", getPackageName());
			int limit_mfr_name_list = getResources().getIdentifier("limit_mfr_name_list", "array", getPackageName());
			int limit_mfr_idc_id_list = getResources().getIdentifier("limit_mfr_idc_id_list", "array", getPackageName());
			if (limit_mfr_name > 0 && limit_mfr_idc_id > 0) {
				intent.putExtra("com.galrelin.idivecomputer.ManufacturerName", getString(limit_mfr_name));
				intent.putExtra("com.galrelin.idivecomputer.ManufacturerID", getString(limit_mfr_idc_id));
			} else if (limit_mfr_name_list > 0 && limit_mfr_idc_id_list > 0) {
				intent.putExtra("com.galrelin.idivecomputer.ManufacturerNameList", getResources().getStringArray(limit_mfr_name_list));
				intent.putExtra("com.galrelin.idivecomputer.ManufacturerIDList", getResources().getStringArray(limit_mfr_idc_id_list));
			}
			
			try {
				startActivity(intent);
				shouldFinish = false;
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galrelin.idivecomputer")));
				shouldFinish = false;
			}
			
		} else if (item.getItemId() == R.id.mnu_nav) {
			// Fills the shared navigator with the current position. Tutorials use the bundled
			// module list and other classes use 0. dismissCancelled is reset before showing so
			// only a cancel during this session blocks navigation.
			ClassNavigationDialog.Selection selection = navigator.new Selection();
    		selection.key = dctClass.classId;
    		selection.title = dctClass.className;
    		selection.module = dctClass.currentModuleId;
    		selection.section = dctClass.currentSectionId;
    		if (dctClass.tutorial)
    			selection.resId = R.raw.tutorial_modules;
    		else
    			selection.resId = 0;

			navigator.bind(this, selection, DctServerCommunicator.getInstance());
			navigator.setOnCancelListener(cancelListener);
			navigator.setOnDismissListener(dismissListener);
            dismissCancelled = false;
            navigator.show();
            this.onNavigate();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
    
    /**
     * Leaving the page finishes it, except after one cleared launch, which only re-arms the flag.
     * Any loading dialog is closed either way.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	if (shouldFinish)
    		finish();
    	else
    		shouldFinish = true;
    	
    	if (LoadingDialog.isShowing())
        	LoadingDialog.dismissDialog();
    }
	
	/**
	 * Runs after the subclass has set its layout, so the views can be found by id here. The
	 * fallback position defaults to the first section.
	 */
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		titleView = (TextView)findViewById(R.id.lbl_classtitle);
		progressBar = (ProgressBar)findViewById(R.id.pgb_classprogress);
		
		setWebView((WebView)findViewById(R.id.web_classcontent));
		
		nextButton = (Button)findViewById(R.id.btn_next);
		previousButton = (Button)findViewById(R.id.btn_previous);
		enrollLayout = findViewById(R.id.layout_enrollbutton);
		enrollButton = (Button)findViewById(R.id.btn_enrollbutton);
		
		if (nextButton != null)
			nextButton.setOnClickListener(nextClickListener);
		if (previousButton != null)
			previousButton.setOnClickListener(previousClickListener);
		if (enrollButton != null)
			enrollButton.setOnClickListener(enrollClickListener);
		
		position = new Pair<Integer, Integer>(1, 1);
		updateViews();
		shouldFinish = true;
	}
	
	/**
	 * Static, so one dialog is shared by every section page. Its listeners are set again each time
	 * it is opened.
	 */
	protected static final ClassNavigationDialog navigator = new ClassNavigationDialog();
	
	 private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
	        
			@Override public void onCancel(DialogInterface dialog) {
	        	dismissCancelled = true;
			}
	    };
	    
	 private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

			// Loads the chosen section unless the dialog was cancelled. onNavigationDismissed is
			// called in both cases.
			@Override public void onDismiss(DialogInterface dialog) {
				if (!dismissCancelled) {
					Pair<Integer, Integer> selection = navigator.getSelection();
					LoadingDialog.show(ClassSectionActivity.this);
					loadSection(selection.first, selection.second);
				}
				
				onNavigationDismissed();
			}
	    };
}

/*
 * Shows one dive log across tabs for details, profile and location, swapping the matching fragment
 * into R.id.content as tabs change. The log arrives through the static lastPlannedLog, which
 * onResume hands to every fragment. A change of log reloads the adjacent headers for analysis and
 * returns to the first tab, and a null log closes the screen. The profile tab toggles between an
 * analysis graph and an edit graph, and leaving edit mode passes the header back to the shared log
 * cache. Menus build a share submenu from the registry, start a site search, and open planning
 * with the selected headers passed through a static field.
 */
package com.galrelin.common.divelog.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import com.galrelin.common.billing.Billing.BillingLauncher;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.fragments.DiveDetailsFragment;
import com.galrelin.common.divelog.fragments.EditGraphFragment;
import com.galrelin.common.divelog.fragments.GraphAnalysisFragment;
import com.galrelin.common.divelog.fragments.SiteDetailsFragment;
import com.galrelin.common.divelog.local.DiveLogStore;
import com.galrelin.common.divelog.log.DiveLogChecker;
import com.galrelin.common.divelog.log.DiveLogChecker.LogKind;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.divelog.share.ShareCallback;
import com.galrelin.common.divelog.share.ShareItem;
import com.galrelin.common.divelog.share.ShareProvider;
import com.galrelin.common.divelog.share.ShareRegistry;
import com.galrelin.common.license.level.AccessLevel;
import com.galrelin.common.ui.activities.TabActivity;
import com.galrelin.common.util.ActivityUtil;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class DiveLogCompoundActivity extends TabActivity implements DiveDetailsFragment.TabSwitchListener, ShareCallback
{
  /**
   * Shared handoff slot: DivePlanningActivity stores a saved plan here, and onResume reads it on
   * every resume to decide which log to show.
   */
  public static DiveLogHeader lastPlannedLog = null;

  /**
   * Index into tabFragments of the fragment last put in place by onTabSelected. onTabSelected
   * replaces nothing for an index equal to this one, and it starts at 0, so onCreate puts the
   * details fragment for tab 0 in place directly.
   */
  private int currentTab;
  /**
   * Filled once in onCreate in a fixed order: 0 details, 1 analysis graph, 2 site, 3 edit graph.
   * Index 3 has no tab of its own and is reached only through editSwapped on tab 1.
   */
  private List<Fragment> tabFragments = new ArrayList<Fragment>();
  private DiveDetailsFragment detailsFragment;
  private GraphAnalysisFragment profileFragment;
  private EditGraphFragment statsFragment;
  private SiteDetailsFragment locationFragment;
  private boolean hasProfile;
  /**
   * True while the edit graph stands in for the analysis graph on tab 1. It is reset to false on
   * each resume and flipped by the edit menu item.
   */
  private boolean editSwapped;
  /**
   * Result meant for a fragment, held back by onActivityResult until the next onResume posts it.
   */
  private Runnable pendingResult;
  private DiveLogHeader currentHeader;
  /**
   * Headers around the current log, taken from the cache. selectedHeaders starts as the same array
   * and is replaced with the graph fragment's selection before planning.
   */
  private DiveLogHeader[] analysisHeaders;
  private DiveLogHeader[] selectedHeaders;

  /**
   * Replaces whatever sits in R.id.content with incoming and commits at once, without adding a
   * back stack entry.
   */
  private void swapFragment(Fragment outgoing, Fragment incoming)
  {
    FragmentTransaction trans = getFragmentManager().beginTransaction();
    trans.replace(R.id.content, incoming);
    trans.commit();
  }

  /**
   * Maps a tab index to its fragment, and only tab 1 differs. With a valid profile, tab 1 returns
   * the edit graph when editSwapped is set. The flag is forced on when the log has no profile or a
   * profile with at most one point, so a single-point profile always opens in edit mode. Other
   * indices map straight into tabFragments.
   */
  private Fragment fragmentForTab(int tabIndex)
  {
    switch(tabIndex)
    {
      case 1:
        if(hasProfile)
        {
          if(currentHeader == null || currentHeader.getProfile() == null || currentHeader.getProfile().getPointCount() <= 1)
            editSwapped = true;

          return (editSwapped) ? tabFragments.get(3) : tabFragments.get(1);
        }
        else
        {
          return tabFragments.get(tabIndex);
        }
      default:
        return tabFragments.get(tabIndex);
    }
  }
  
  /**
   * Does nothing without a billing client. The access level picks how many adjacent headers to
   * request: Full 5, Nitrox 10, Tech -1, any other 0. The result is handed to the analysis graph
   * as its selection.
   */
  private void loadAnalysisHeaders()
  {
    if(DiveLogGlobals.billingClient != null)
    {
      int selectionCount = 0;
      if(DiveLogGlobals.billingClient.getConfig() == AccessLevel.Full)
        selectionCount = 5;
      else if(DiveLogGlobals.billingClient.getConfig() == AccessLevel.Nitrox)
        selectionCount = 10;
      else if(DiveLogGlobals.billingClient.getConfig() == AccessLevel.Tech)
        selectionCount = -1;

      analysisHeaders = DiveLogGlobals.logCache.getAdjacentHeaders(currentHeader, selectionCount);
      
      // By default the fragment will have all selected
      selectedHeaders = analysisHeaders;
      profileFragment.setHeaders(selectedHeaders);
    }
  }

  /**
   * Opens the site search under request code 12, forwarding the metric preference extra when this
   * activity was started with one. The reply comes back in onActivityResult.
   */
  private void startSiteSearch()
  {
    Intent i = new Intent(getBaseContext(), DiveSiteSearchActivity.class);
    String metric = null;
    if(getIntent() != null && getIntent().hasExtra("com.galrelin.common.divelog.activities.PrefMetric"))
      metric = getIntent().getStringExtra("com.galrelin.common.divelog.activities.PrefMetric");
    if(metric != null)
      i.putExtra("com.galrelin.common.divelog.activities.PrefMetric", metric);
    startActivityForResult(i, 12);
  }

  /**
   * Swaps fragments only for a new, in-range index, so reselecting the current tab keeps its
   * fragment.
   */
  @Override
  protected void onTabSelected(int tabIndex, FragmentTransaction ftrans)
  {
    // Swap out the fragment, if needed
    if(tabIndex != currentTab && tabIndex >= 0 && tabIndex < tabFragments.size())
    {
      Fragment incoming = fragmentForTab(tabIndex);
      ftrans.replace(R.id.content, incoming);
      
      currentTab = tabIndex;
    }
    
    // The location tab of a log without a site goes straight to the site search
    if(tabIndex == 2 && currentHeader != null && currentHeader.getUserData() != null && currentHeader.getUserData().getSite() == null)
      startSiteSearch();
  }

  /**
   * Maps the details fragment's tab requests to indices 0, 1 and 2, the order in which onCreate
   * adds the tabs.
   */
  @Override
  public void selectTab(DiveDetailsFragment.Tab tab)
  {
    switch(tab)
    {
      case LocationTab:
        selectTab(2);
        break;
      case ProfileTab:
        selectTab(1);
        break;
      case DetailsTab:
        selectTab(0);

        break;
    }
  }

  @Override
  public void onShared(String eventString)
  {
    Toast.makeText(this, String.format(getString(R.string.toast_share_failed), eventString), Toast.LENGTH_LONG).show();
  }

  @Override
  public void onCancelled()
  {
    Toast.makeText(this, R.string.toast_share_success, Toast.LENGTH_LONG).show();
    
    // Skipped when no cache is set. Otherwise the header goes to removeHeader and then openStore
    // runs on the same cache.
    if(DiveLogGlobals.logCache != null)
    {
      DiveLogStore cache = DiveLogGlobals.logCache;
      cache.removeHeader(this, currentHeader);
      cache.openStore(this);
    }
  }

  @Override
  public void onFailed(String eventString)
  {
    Toast.makeText(this, String.format(getString(R.string.toast_share_warning), eventString), Toast.LENGTH_LONG).show();
  }

  /**
   * Request code 12 is the site search started by startSiteSearch. Every other code is passed to
   * the superclass and the Facebook session, then queued for the fragment of the current tab.
   */
  @Override
  public void onActivityResult(int requestCode, final int responseCode, final Intent data)
  {
    if(requestCode == 12)
    {
      if(responseCode == RESULT_OK)
      {
        // A RESULT_OK reply is expected to carry the chosen site under this extra key. The site is
        // set on the site fragment at index 2 and on the header, which is then passed to the
        // cache.
        DiveSite site = data.getParcelableExtra("com.galrelin.common.divelog.activities.log");
        SiteDetailsFragment siteFragment = (SiteDetailsFragment) tabFragments.get(2);
        siteFragment.setSite(site);

        if(currentHeader != null)
        {
          currentHeader.setSite(site);

          if(DiveLogGlobals.logCache != null)
            DiveLogGlobals.logCache.removeHeader(this, currentHeader);
        }
      }
      else
      {
        // No site was picked and the log still has none: reset the tracked tab
        if(currentHeader != null && currentHeader.getUserData() != null && currentHeader.getUserData().getSite() == null)
          currentTab = 0;
      }
    }
    else
    {
      super.onActivityResult(requestCode, responseCode, data);

      if(Session.getActiveSession() != null)
        Session.getActiveSession().onActivityResult(this, requestCode, responseCode, data);
      // Keeps only the low 16 bits of the request code before it reaches the fragment, e.g.
      // 0x10003 becomes 3.
      final int rCode = 0xFFFF & requestCode;
      // The runnable reads currentTab when it runs, not now, so it targets whichever tab is
      // current after onResume.
      pendingResult = new Runnable()
      {
        @Override
        public void run()
        {
          tabFragments.get(currentTab).onActivityResult(rCode, responseCode, data);
        }
      };
    }
  }
  
  /**
   * Back from any tab other than the first returns to the details tab; only from that tab does it
   * leave the activity.
   */
  @Override
  public void onBackPressed()
  {
    if(getSelectedTab() != 0)
      selectTab(0);
    else
      super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    boolean showLocation = true;
    boolean simplifySites = false;
    // Intent extras take precedence over manifest meta-data. If neither holds a key, location is
    // shown and sites are not simplified.
    try
    {
      Intent i = getIntent();
      PackageManager pm = getPackageManager();
      ComponentName cn = getComponentName();
      Bundle b = pm.getActivityInfo(cn, PackageManager.GET_META_DATA).metaData;
      
      if(i != null && i.hasExtra("DiveDetailsFragment.SHOW_LOCATION"))
        showLocation = i.getBooleanExtra("DiveDetailsFragment.SHOW_LOCATION", true);
      else if(b != null && b.containsKey("show_location"))
        showLocation = b.getBoolean("show_location");

      if(i != null && i.hasExtra("DiveDetailsFragment.SIMPLIFY_SITES"))
        simplifySites = i.getBooleanExtra("DiveDetailsFragment.SIMPLIFY_SITES", false);
      else if(b != null && b.containsKey("simplify_sites"))
        simplifySites = b.getBoolean("simplify_sites");
    }
    catch (PackageManager.NameNotFoundException e)
    {
      // If the activity info cannot be read, both defaults stay and creation goes on.
      e.printStackTrace();
    }

    // Create the fragments for each of the tabs
    detailsFragment = new DiveDetailsFragment();
    profileFragment = new GraphAnalysisFragment();
    locationFragment = new SiteDetailsFragment();
    statsFragment = new EditGraphFragment();
    // The add order fixes the indices used by fragmentForTab, selectTab, onActivityResult and the
    // edit menu item.
    tabFragments.add(detailsFragment);
    tabFragments.add(profileFragment);
    tabFragments.add(locationFragment);
    tabFragments.add(statsFragment);

    addTab(R.string.tab_view_log);
    addTab(R.string.tab_view_profile);

    // With the location tab left out only tabs 0 and 1 exist, though the site fragment still sits
    // at index 2 of tabFragments.
    if(showLocation && !simplifySites)
      addTab(R.string.tab_location);

    // The details view takes one edit row per tank of the log it is created with, so it gets the
    // log before its view exists (onResume hands it again).
    detailsFragment.setHeader(lastPlannedLog);
    // Swap in the details fragment
    swapFragment(null, detailsFragment);

    // Restores the tab that onSaveInstanceState stored under the key "tab".
    if(savedInstanceState != null)
      selectTab(savedInstanceState.getInt("tab"));
    else
      selectTab(0);
    ActivityUtil.enableHomeUp(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.menu_share_log, menu);
    inflater.inflate(R.menu.menu_log, menu);

    // Initialize the share submenu
    MenuItem mi = menu.findItem(R.id.menuitem_share_log);
    SubMenu sm = mi.getSubMenu();
    // Each share entry visible for the current header gets this activity as its callback and
    // context. Its menu item uses the resource label and icon when both are non-zero, otherwise a
    // title and icon when both are non-null. An entry with neither pair gets no item.
    for(ShareItem si : ShareRegistry.getInstance().getItems())
    {
      if(si.isVisibleFor(currentHeader))
      {
        MenuItem item = null;
        final ShareProvider provider = si.provider;
        provider.setCallback(this);
        provider.setContext(this);
        if(si.labelRes != 0 && si.iconRes != 0)
        {
          item = sm.add(si.labelRes).setIcon(si.iconRes);
        }
        else if(si.title != null && si.icon != null)
        {
          item = sm.add(si.title).setIcon(si.icon);
        }
        
        if(item != null)
        {
          item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
          {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
              // Reads currentHeader at tap time, so the share uses the log shown at that moment.
              provider.share(currentHeader);             
              return true;
            }
          });
        }
      }
    }

    // With no visible entries the submenu stays empty, so the share item is dropped.
    if(sm.size() == 0)
      menu.removeItem(R.id.menuitem_share_log);

    if(DiveLogGlobals.activityHelper != null)
      DiveLogGlobals.activityHelper.populateMenu(this, menu);

    if(!ActivityUtil.hasActivityFor(this, new Intent(this, DivePlanningActivity.class)))
      menu.removeItem(R.id.menuitem_plan);
    
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    boolean handled = true;

    // The global activity helper gets the first chance at every item. The cases below run only
    // when it is absent or declines the item.
    if(DiveLogGlobals.activityHelper == null || !DiveLogGlobals.activityHelper.handleMenuItem(this, item))
    {
      // Ignored without a valid profile. Toggles between the analysis graph at index 1 and the
      // edit graph at index 3. Leaving edit mode marks the header for saving, refreshes its
      // children and passes it to the cache.
      if(itemId == R.id.menuitem_edit && hasProfile)
      {
        Fragment outgoing, incoming;
        if(editSwapped)
        {
          outgoing = tabFragments.get(3);
          incoming = tabFragments.get(1);
        }
        else
        {
          outgoing = tabFragments.get(1);
          incoming = tabFragments.get(3);
        }
        
        swapFragment(outgoing, incoming);
        editSwapped = !editSwapped;

        if(!editSwapped && currentHeader != null && DiveLogGlobals.logCache != null)
        {
          currentHeader.setActionSave();
          currentHeader.refreshChildren();

          DiveLogGlobals.logCache.removeHeader(this, currentHeader);
        }
      }
      else if(itemId == R.id.menuitem_search_site)
      {
        startSiteSearch();
      }
      else if(itemId == R.id.menuitem_remove_site)
      {
        if(currentHeader != null)
        {
          // The cast selects the DiveSite overload of setSite for the null argument.
          currentHeader.setSite((DiveSite) null);
          
          if(DiveLogGlobals.logCache != null)
            DiveLogGlobals.logCache.removeHeader(this, currentHeader);
        }
        
        selectTab(DiveDetailsFragment.Tab.DetailsTab);
      }
      else if(item.getItemId() == R.id.menuitem_plan)
      {
        BillingLauncher client = DiveLogGlobals.billingClient;
        // Planning needs an access level above Basic. Otherwise the billing client's intent for
        // the Full level is started, along with an explanatory toast.
        if(client != null && AccessLevel.toInt(client.getConfig()) > AccessLevel.toInt(AccessLevel.Basic))
        {
          Intent i = new Intent(this, DivePlanningActivity.class);
          if(getIntent() != null && getIntent().hasExtra("com.galrelin.common.divelog.activities.PrefMetric"))
            i.putExtra("com.galrelin.common.divelog.activities.PrefMetric", getIntent().getStringExtra("com.galrelin.common.divelog.activities.PrefMetric"));

          // Takes the graph's current selection. If it is null or empty, only the log on screen
          // goes to planning through the static plannedHeaders, which DivePlanningActivity reads
          // in onCreate.
          if(profileFragment != null)
            selectedHeaders = profileFragment.getSelectedHeaders();
          
          DivePlanningActivity.plannedHeaders = (selectedHeaders != null && selectedHeaders.length != 0)
              ? selectedHeaders : new DiveLogHeader[]{currentHeader};
          startActivity(i);
        }
        else
        {
          Intent i = client.createIntent(this, AccessLevel.Full);
          Toast.makeText(this, R.string.toast_error_insufficient_license_analysis, Toast.LENGTH_LONG).show();
          startActivity(i);
        }
      }
      else
      {
        // Items not handled here fall to the superclass, and its answer is returned.
        handled = super.onOptionsItemSelected(item);
      }
    }
    
    return handled;
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();

    // Hand the current log to all fragments
    detailsFragment.setHeader(lastPlannedLog);
    profileFragment.setHeader(lastPlannedLog);
    statsFragment.setHeader(lastPlannedLog);
    locationFragment.setLogHeader(lastPlannedLog);
    detailsFragment.setTabListener(this);

    if(lastPlannedLog != null && lastPlannedLog.getUserData() != null)
      locationFragment.setSite(lastPlannedLog.getUserData().getSite());
    
    // Compares by reference. A plan saved in DivePlanningActivity is a new object, so returning
    // from it reloads the analysis headers and goes back to tab 0.
    if(lastPlannedLog != currentHeader)
    {
      currentHeader = lastPlannedLog;
      loadAnalysisHeaders();

      // Only reset the tab when the log changes
      selectTab(0);
      
      // A null log leaves nothing to show, so the activity closes after the fragments have been
      // handed null.
      if(currentHeader == null)
      {
        finish();
        return;
      }
    }
    
    // Recomputed on each resume from the current header. editSwapped is cleared so tab 1 starts on
    // the analysis graph unless fragmentForTab forces edit mode.
    hasProfile = DiveLogChecker.isValidFor(currentHeader, LogKind.Profile);
    editSwapped = false;

    // Deliver a held-back activity result now that the fragments have their data
    if(pendingResult != null)
    {
      // Posting to a Handler defers the delivery until after onResume returns.
      Handler h = new Handler();
      h.post(pendingResult);
      pendingResult = null;
    }
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Only the tab index is saved; the log itself comes back through lastPlannedLog.
    outState.putInt("tab", getSelectedTab());
  }
}

/*
 * Plans a dive from the preferences on a settings screen, then shows the plan as an analysis table
 * or a custom edit graph. The logs the plan follows come in through the static plannedHeaders,
 * copied to inputHeaders in onCreate; the last of them supplies the start time offset and the
 * site. Starting first checks the oxygen partial pressure at the planned depth. showPlanRunnable
 * then builds a fresh header and pushes its view on the back stack. Saving asks for a summary,
 * passes the header to the cache, stores it in DiveLogCompoundActivity.lastPlannedLog and
 * finishes, so that screen shows the plan when it resumes.
 */
package com.galrelin.common.divelog.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.fragments.EditGraphFragment;
import com.galrelin.common.divelog.fragments.GraphAnalysisFragment;
import com.galrelin.common.divelog.fragments.PlanSettingsFragment;
import com.galrelin.common.divelog.log.DiveLogFactory;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.simulation.DiveSiteAttributes;
import com.galrelin.common.simulation.tank.TankInformation;
import com.galrelin.common.simulation.tank.TankSpec;
import com.galrelin.common.util.ActivityUtil;
import com.galrelin.common.util.DateTime;

import java.util.Calendar;

public class DivePlanningActivity extends AppCompatActivity
{
  /**
   * Set by the caller before this activity starts and copied once in onCreate.
   */
  public static DiveLogHeader[] plannedHeaders = null;
  
  private DiveLogHeader planHeader;
  private DiveLogHeader[] inputHeaders;
  private PlanSettingsFragment planFragment;
  private EditGraphFragment customFragment;
  private GraphAnalysisFragment tableFragment;
  /**
   * Made visible only while a plan view is on the back stack.
   */
  private MenuItem saveItem;
  
  /**
   * Given to the settings fragment as its start listener. Plan type "time" skips the check. Other
   * types compare the oxygen partial pressure at maximum depth against a limit chosen by
   * conservatism, and ask before going on when it is exceeded. Every path returns false.
   */
  private Preference.OnPreferenceClickListener planClickListener = new Preference.OnPreferenceClickListener()
  {
    public boolean onPreferenceClick(Preference pref)
    {
      String type = DiveLogPrefs.getPlanType(DivePlanningActivity.this);
      
      if(!type.equals("time"))
      {
        float maxDepth = DiveLogPrefs.getPlanMaxDepth(DivePlanningActivity.this);
        int conservatism = DiveLogPrefs.getPlanConservatism(DivePlanningActivity.this);
        // The gas mix preference is a percentage, e.g. 32 becomes 0.32.
        float o2Fraction = DiveLogPrefs.getPlanGasMix(DivePlanningActivity.this) / 100.0f;
        float maxPPO2;

        // Highest allowed oxygen partial pressure for the conservatism setting
        switch(conservatism)
        {
          case 0:
            maxPPO2 = 1.4f;
            break;
          case 1:
            maxPPO2 = 1.2f;
            break;
          default:
            maxPPO2 = 1.6f;
            break;
        }

        // For example, a pressure of 4.0 with a 32% mix gives 1.28. That is over the 1.2 limit of
        // conservatism 1, so the warning is shown.
        float ppo2AtDepth = buildPlanSite().pressureAt(maxDepth) * o2Fraction;
        if(ppo2AtDepth > maxPPO2)
        {
          AlertDialog.Builder alert = new AlertDialog.Builder(DivePlanningActivity.this);
          String warningMessage = DivePlanningActivity.this.getString(R.string.dialog_planning_maxpo2_high);
          alert.setMessage(String.format(warningMessage, ppo2AtDepth));
          alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              showPlanRunnable.run();
            }
          });

          alert.setNegativeButton(android.R.string.no, null);
          alert.show();

          // The plan is only opened if the user accepts the warning
          return false;
        }
      }
      
      showPlanRunnable.run();
      return false;
    }
  };

  /**
   * Builds a new header from the saved gear set and the planning preferences. Type "depth" sets
   * only the depth, "time" sets only the time, and any other type sets both. When one side is left
   * unset, the profile gets setAutoPlanSquare(true).
   */
  private DiveLogHeader buildPlanHeader()
  {
    // Generate a blank template for the given units
    DiveLogPrefs.GearSet gearSet = DiveLogPrefs.loadDefaultGearSet(this);
    DiveLogHeader header = DiveLogFactory.createHeader(2, this);
    DiveLogProfile profile = DiveLogFactory.createProfile(this, gearSet);
    DiveLogUserData userData = DiveLogFactory.createUserData(2, gearSet);

    String type = DiveLogPrefs.getPlanType(this);
    if(!type.equals("depth"))
      profile.setTime(60 * DiveLogPrefs.getPlanMaxTime(this));
    else
      profile.setAutoPlanSquare(true);

    // Set the planned depth and dive time (if needed)
    if(!type.equals("time"))
      profile.setDepth(DiveLogPrefs.getPlanMaxDepth(this));
    else
      profile.setAutoPlanSquare(true);

    // Apply the rest of the common planning parameters (surface interval and gas mix)
    int surfaceInterval = DiveLogPrefs.getPlanSurfaceInterval(this);
    int gasMix = DiveLogPrefs.getPlanGasMix(this);
    // Stored in seconds like the dive time, while the minute value is kept for the date offset
    // below.
    profile.setSurfaceInterval(surfaceInterval * 60);

    // Guarantees a tank 0 for the gas mix below when the gear set supplies none; the fallback tank
    // is an AL80.
    if(profile.getTankCount() == 0)
    {
      TankInformation tank = new TankInformation();
      tank.setArchetype(TankSpec.TankType.AL80);
      profile.addTank(tank);
    }

    // Plan gas is oxygen from the percentage with zero helium.
    profile.getTank(0).o2Fraction = gasMix / 100.0f;
    profile.getTank(0).heFraction = 0.0f;
    
    // Basic algorithm modes
    profile.setConservativism(DiveLogPrefs.getPlanConservatism(this));
    
    // The plan starts after the last input log: that log's date plus the surface interval plus its
    // dive time in whole minutes. E.g. a 2730 second dive and a 60 minute interval add 60 + 45 =
    // 105 minutes, because the cast drops the half minute.
    if(plannedHeaders != null && plannedHeaders.length > 0)
    {
      DiveLogHeader lastHeader = plannedHeaders[plannedHeaders.length - 1];
      if(lastHeader != null && lastHeader.getProfile() != null)
      {
        DateTime diveDate = new DateTime(lastHeader.getDiveDate().getCalendar());

        // Correct for time needed to complete planned dive
        diveDate.addToField(Calendar.MINUTE, surfaceInterval + (int)(lastHeader.getProfile().getTime() / 60.0f)); // time in minutes
        userData.setDiveDate(diveDate);
      }
    }
    
    header.setProfile(profile);
    header.setUserData(userData);
    header.setSite(buildPlanSite());
    
    return header;
  }
  
  /**
   * Takes the site of the last input log when that log has user data. With no input, no user data
   * or a null site, it returns a new salt-water site.
   */
  private DiveSite buildPlanSite()
  {
    DiveSite site = new DiveSite();
    if(inputHeaders != null && inputHeaders.length > 0 && inputHeaders[inputHeaders.length - 1].getUserData() != null)
      site = inputHeaders[inputHeaders.length - 1].getUserData().getSite();
    
    if(site == null)
    {
      site = new DiveSite();
      site.setWaterType(DiveSiteAttributes.WaterType.Salt);
    }

    return site;
  }
  
  /**
   * Hides save once the back stack is empty, which is the settings screen.
   */
  public void onBackPressed()
  {
    super.onBackPressed();
    
    // If we pop backwards beyond the top of this stack, then
    // make sure the 'save' menu item doesn't appear
    saveItem.setVisible(getFragmentManager().getBackStackEntryCount() > 0);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    FragmentManager fm = getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    
    // If the back stack is dirty, reset it before anything else
    if(fm.getBackStackEntryCount() > 0)
      fm.popBackStackImmediate();
        
    // Remove any dangling fragments in the content container
    Fragment outgoing = fm.findFragmentById(android.R.id.content);
    if(outgoing != null)
      ft.remove(outgoing);
    
    // Added without a back stack entry, so the settings screen is the base and save stays hidden
    // there.
    planFragment = new PlanSettingsFragment();
    planFragment.setStartClickListener(planClickListener);
    ft.replace(android.R.id.content, planFragment);
    ft.commit();
    ActivityUtil.enableHomeUp(this);
    // Copied once, so a later assignment to plannedHeaders does not reach this screen.
    inputHeaders = plannedHeaders;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.menu_plan, menu);
    saveItem = menu.findItem(R.id.menuitem_save);
    saveItem.setVisible(getFragmentManager().getBackStackEntryCount() > 0);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
    
    // Cycles between the two plan views. The first presses create whichever view is missing. Once
    // both exist, it pops back to the first view when there are two back stack entries, and
    // otherwise pushes the view that is not added. E.g. for a custom plan, press one pushes the
    // table (two entries), press two pops back to the custom view, and press three pushes the
    // table again.
    if(item.getItemId() == R.id.menuitem_edit) // Change to edit by table or profile
    {
      if(tableFragment == null)
      {
        FragmentManager fm = getFragmentManager();
        tableFragment = new GraphAnalysisFragment();
        tableFragment.setHeader(planHeader);
        tableFragment.setHeaders(inputHeaders);
        fm.beginTransaction().replace(android.R.id.content, tableFragment).addToBackStack(null).commit();
        return handled;
      }
      else if(customFragment == null)
      {
        FragmentManager fm = getFragmentManager();
        customFragment = new EditGraphFragment();
        customFragment.setHeader(planHeader);
        fm.beginTransaction().replace(android.R.id.content, customFragment).addToBackStack(null).commit();
        return handled;
      }
      else if(getFragmentManager().getBackStackEntryCount() == 2)
      {
        getFragmentManager().popBackStack();
        return handled;
      }
      else
      {
        FragmentManager fm = getFragmentManager();
        if(tableFragment.isAdded())
        {
          customFragment.setHeader(planHeader);
          fm.beginTransaction().replace(android.R.id.content, customFragment).addToBackStack(null).commit();
          return handled;
        }
        else if(customFragment.isAdded())
        {
          tableFragment.setHeader(planHeader);
          tableFragment.setHeaders(inputHeaders);
          fm.beginTransaction().replace(android.R.id.content, tableFragment).addToBackStack(null).commit();
          return handled;
        }
      }
    }
    else if(item.getItemId() == R.id.menuitem_save)
    {
      // Asks for a summary text. On save the plan gets that summary, goes to the cache's
      // removeHeader and becomes the compound activity's lastPlannedLog, and this activity
      // finishes so that screen resumes with the plan.
      final EditText input = new EditText(this);
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      alert.setTitle(R.string.dialog_plan_title);
      alert.setView(input);
      alert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int isChecked)
        {
          if(planHeader != null)
          {
            planHeader.getUserData().setSummary(input.getText().toString());
            if(DiveLogGlobals.logCache != null)
              DiveLogGlobals.logCache.removeHeader(getApplicationContext(), planHeader);
            
            DiveLogCompoundActivity.lastPlannedLog = planHeader;
            finish();
          }
        }
      });
      
      alert.setNegativeButton(android.R.string.cancel, null);
      alert.show();
    }

    handled = super.onOptionsItemSelected(item);
    
    return handled;
  }
  
  /**
   * Builds a fresh header on each run, so settings changed between starts take effect. Plan type
   * "custom" opens the edit graph; every other type opens the table, which also gets the input
   * logs. The view is pushed on the back stack and save is shown.
   */
  private Runnable showPlanRunnable = new Runnable()
  {
    public void run()
    {
      FragmentManager fm = getFragmentManager();
      planHeader = buildPlanHeader();

      Fragment fragment;
      String type = DiveLogPrefs.getPlanType(DivePlanningActivity.this);
      if(type.equals("custom"))
      {
        customFragment = new EditGraphFragment();
        customFragment.setHeader(planHeader);

        fragment = customFragment;
      }
      else
      {
        tableFragment = new GraphAnalysisFragment();
        tableFragment.setHeader(planHeader);
        tableFragment.setHeaders(inputHeaders);

        fragment = tableFragment;
      }
      
      fm.beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit();
      saveItem.setVisible(true);
    }
  };
}

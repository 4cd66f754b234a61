/*
 * Saves per-organization UploadRules in the app's default SharedPreferences and loads them back.
 * Each rule is one boolean under a key prefixed with the organization id, plus a base flag
 * recording that a ruleset exists. saveRuleset writes the same key suffixes that loadRuleset
 * reads, so both methods must change together or saved rules read back as the default true.
 */
package com.galrelin.common.dsocloud.ruleset;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrelin.common.dsocloud.model.UploadRules;
import com.galrelin.common.util.StreamUtil;

public class RulesetStore
{
    /**
     * Returns null when organization is empty or nothing was saved for it. Rules missing from
     * storage default to true (required). Example: organization "42" reads its location flag from
     * "com.galrelin.common.dsocloud.RULESET.42.loc".
     */
    public static UploadRules loadRuleset(String organization, Context ctx)
    {
        if (!StreamUtil.isEmpty(organization))
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

            String baseKey = "com.galrelin.common.dsocloud.RULESET." + organization;

            // The base key marks that a ruleset has been stored for this organization
            if (prefs.getBoolean(baseKey, false))
            {
                UploadRules rules = new UploadRules();

                rules.organizationId = organization;
                rules.surfaceIntervalRequired = prefs.getBoolean(baseKey+".surf_int", true);
                rules.locationRequired = prefs.getBoolean(baseKey+".loc", true);
                rules.gasMixRequired = prefs.getBoolean(baseKey+".gas_mix", true);
                rules.waterVisibilityRequired = prefs.getBoolean(baseKey+".vis", true);
                rules.diveGroupRequired = prefs.getBoolean(baseKey+".group_id", true);
                rules.diveBuddiesRequired = prefs.getBoolean(baseKey+".buddies", true);
                rules.diverIdRequired = prefs.getBoolean(baseKey+".diver_id", true);
                rules.autoIncidentRequired = prefs.getBoolean(baseKey+".auto_incident", true);
                rules.alwaysRequiresProfile = prefs.getBoolean(baseKey+".profile", true);

                return rules;
            }
        }

        return null;
    }

    /**
     * Skips null rules or an empty organization id. Otherwise it sets the base flag and all nine
     * rule flags in one editor, replacing any earlier ruleset for that organization. commit writes
     * them synchronously, so a later loadRuleset sees the saved values.
     */
    public static void saveRuleset(UploadRules rules, Context ctx)
    {
        if ((rules != null) && !StreamUtil.isEmpty(rules.organizationId))
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

            String baseKey = "com.galrelin.common.dsocloud.RULESET." + rules.organizationId;

            prefs.edit().putBoolean(baseKey, true)
                .putBoolean(baseKey+".surf_int", rules.surfaceIntervalRequired)
                .putBoolean(baseKey+".loc", rules.locationRequired)
                .putBoolean(baseKey+".gas_mix", rules.gasMixRequired)
                .putBoolean(baseKey+".vis", rules.waterVisibilityRequired)
                .putBoolean(baseKey+".group_id", rules.diveGroupRequired)
                .putBoolean(baseKey+".buddies", rules.diveBuddiesRequired)
                .putBoolean(baseKey+".diver_id", rules.diverIdRequired)
                .putBoolean(baseKey+".auto_incident", rules.autoIncidentRequired)
                .putBoolean(baseKey+".profile", rules.alwaysRequiresProfile)
                .commit();
        }
    }
}

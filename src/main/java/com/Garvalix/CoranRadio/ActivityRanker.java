/*
 * Recomputes a weight for each activity from a list of records whenever both lists change, then
 * sorts the activity list in place. Activities are indexed by package name, and records are
 * matched to them by the package name of their activity.
 */
package com.Garvalix.CoranRadio;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ActivityRanker implements DualListListener {

    private ActivityRanker(ActivityRankingModel model) {
        owner = model;
        weights = new HashMap();
    }

    ActivityRanker(ActivityRankingModel model, byte unused) {
        this(model);
    }

    @Override
    public final void onListsChanged(List activities, List records) {
        Map map;
        int count;
        map = weights;
        map.clear();
        count = activities.size();
        // Every weight is reset to zero first. If two activities share a package name, the later
        // one replaces the earlier one in the map, so only it collects weight.
        for(int l = 0; l < count; l++) {
            RankedActivity ranked = (RankedActivity)activities.get(l);
            ranked.weight = 0.0F;
            map.put(ranked.resolveInfo.activityInfo.packageName, ranked);
        }

        // newer records count more; each older one is weighted down by 0.95
        float decay = 1.0F;
        int index = records.size() - 1;
        while(index >= 0)  {
            ActivityRecord record = (ActivityRecord)records.get(index);
            RankedActivity ranked = (RankedActivity)map.get(record.activity.getPackageName());
            if(ranked != null) {
                ranked.weight = ranked.weight + record.weight * decay;
                // The decay advances only on matched records. Three matching records of weight 1,
                // read newest first, add 1, 0.95 and 0.9025; a record with no matching activity
                // costs nothing.
                decay *= 0.95F;
            }
            index--;
        }
        Collections.sort(activities);
    }

    private final Map weights;
    final ActivityRankingModel owner;

}

/*
 * Helpers for views: one adds the light navigation bar flag to a view's system UI flags, and one
 * sizes a container to the summed height of its list's items.
 */
package com.velnenor.smartcharger.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ViewUtils {

    public static final String TAG = "SmartChargeRadioButtonListFragment.ViewUtils";

    public static void useOpaqueLightNavigationBar(View view) {
        int uiVisibility = view.getSystemUiVisibility();
        // OR-ing the flag in keeps any other system UI flags already set.
        uiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        view.setSystemUiVisibility(uiVisibility);
    }

    /**
     * The height is set on the passed view, not on the list, and a missing adapter leaves the
     * height at 0.
     */
    public static void updateListLayoutParams(View view) {
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        ListAdapter listAdapter = listView.getAdapter();
        int totalHeight = 0;
        if (listAdapter != null) {
            // AT_MOST the list's current width; before layout getWidth() is 0.
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // A null convertView makes the adapter build a fresh row for each measurement.
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = totalHeight;
        view.setLayoutParams(params);
    }

}

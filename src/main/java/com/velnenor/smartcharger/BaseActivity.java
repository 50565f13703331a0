/*
 * Base activity that requests an action bar, lays the content out edge to edge and, when the
 * Settings app's launcher icon can be loaded, uses it as the action bar logo; pressing Up finishes
 * the screen. All of this window setup runs before super.onCreate, so subclasses call
 * super.onCreate first and only then set their content view. The content root is padded only on
 * the left, top and right, so subclasses add any bottom padding they need.
 */
package com.velnenor.smartcharger;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.velnenor.smartcharger.util.LogUtil;

public class BaseActivity extends Activity {

    private static final String TAG = BaseActivity.class.getSimpleName();

    // The action bar logo is taken from the Settings app.
    private static final String SETTINGS_PACKAGE_NAME = "com.android.settings";
    private static final String SETTINGS_ICON_RESOURCE_TYPE = "mipmap";
    private static final String SETTINGS_ICON_RESOURCE_NAME = "ic_launcher_settings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first because window features must be requested before any content is added, and
        // getActionBar in prepareActionBar depends on this feature.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setupEdgeToEdge();
        prepareActionBar();
        super.onCreate(savedInstanceState);
    }

    /**
     * The logo and zero elevation are applied only when the icon loads; Up navigation and the
     * custom-view bit are set either way.
     */
    private void prepareActionBar() {
        ActionBar actionBar = getActionBar();

        Drawable drawable = getSettingsIconDrawable();
        if (drawable != null) {
            actionBar.setLogo(drawable);
            actionBar.setElevation(0);
        }

        actionBar.setDisplayHomeAsUpEnabled(true);
        // Because the mask equals the value, only the custom-view bit is turned on and the other
        // display options keep their current values.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    /**
     * Returns null on each failure path: Settings package not found, icon name not resolved
     * (getIdentifier gives 0), or the id not resolving to a drawable. Each failure is only logged
     * as a warning.
     */
    private Drawable getSettingsIconDrawable() {
        PackageManager packageManager = getPackageManager();
        Resources settingsResource = null;
        if (packageManager != null) {
            try {
                settingsResource = packageManager.getResourcesForApplication(
                        SETTINGS_PACKAGE_NAME);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.w("BatteryCare", TAG, "get() : " + e);
            }
        }
        if (settingsResource != null) {
            int resourceId = settingsResource.getIdentifier(
                    SETTINGS_ICON_RESOURCE_NAME,
                    SETTINGS_ICON_RESOURCE_TYPE,
                    SETTINGS_PACKAGE_NAME);
            if (resourceId != 0) {
                try {
                    return settingsResource.getDrawable(resourceId);
                } catch (Resources.NotFoundException e) {
                    // There is no icon in resource.
                    LogUtil.w("BatteryCare", TAG, "get() : " + e);
                }
            }
        }

        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupEdgeToEdge() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // System bar insets become left, top and right padding on the content root, with bottom
        // fixed at 0. Returning CONSUMED keeps the insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, 0);
            return WindowInsetsCompat.CONSUMED;
        });
    }
}

/*
 * Tip screen that extends Activity directly and performs BaseActivity's window setup itself. That
 * setup requests the action bar before super.onCreate, pads the content edge to edge on left, top
 * and right, uses the Settings icon as the logo when it is available, and lets Up finish the
 * screen. Got-it finishes the screen, and go-to-setting opens SmartChargeSettings tagged
 * "charging_use_tips". Each creation increments "during_charging_notif_tap_num".
 */
package com.velnenor.smartcharger;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.velnenor.smartcharger.util.LogUtil;
import com.velnenor.smartcharger.util.PrefUtil;
import com.velnenor.smartcharger.util.ThemeUtil;

public class BatteryTipsActivity extends Activity implements View.OnClickListener {

    // The action bar logo is taken from the Settings app.
    private static final String SETTINGS_PACKAGE_NAME = "com.android.settings";
    private static final String SETTINGS_ICON_RESOURCE_TYPE = "mipmap";
    private static final String SETTINGS_ICON_RESOURCE_NAME = "ic_launcher_settings";
    private static final String TAG = BatteryTipsActivity.class.getSimpleName();
    private TextView mGotIt;
    private TextView mGoToSetting;
    private RelativeLayout mBatteryTipsBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must precede super.onCreate and setContentView, since window features can't be requested
        // after content is added; getActionBar in prepareActionBar relies on it.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setupEdgeToEdge();
        prepareActionBar();
        super.onCreate(savedInstanceState);
        // The layout is set after setupEdgeToEdge, so it fills the content root that already
        // carries the inset listener.
        setContentView(R.layout.activity_battery_tips);

        mGotIt = (TextView) findViewById(R.id.got_it);
        mGoToSetting = (TextView) findViewById(R.id.go_to_setting);
        mBatteryTipsBtn = findViewById(R.id.battery_tips_btn);

        // In portrait only, the bottom padding equals the navigation bar height, because the inset
        // listener leaves bottom at 0.
        if (ThemeUtil.isScreenPortrait(this) && (mBatteryTipsBtn != null)) {
            mBatteryTipsBtn.setPadding(mBatteryTipsBtn.getPaddingLeft(),
                mBatteryTipsBtn.getPaddingTop(),
                mBatteryTipsBtn.getPaddingRight(),
                ThemeUtil.getNavigationBarHeight(this));
        }

        // got_it and go_to_setting are used without null checks, so the layout must provide both.
        mGotIt.setOnClickListener(this);
        mGoToSetting.setOnClickListener(this);

        // Count how often the during-charging notification is tapped.
        PrefUtil.applyValue(this, "during_charging_notif_tap_num",
                PrefUtil.getValue(this, "during_charging_notif_tap_num", 0) + 1);
    }

    /**
     * The logo and zero elevation are applied only when the Settings icon loads. Up and the
     * custom-view bit are always set, and because the mask equals the value, the other display
     * options are left untouched.
     */
    private void prepareActionBar() {
        ActionBar actionBar = getActionBar();

        Drawable drawable = getSettingsIconDrawable();
        if (drawable != null) {
            actionBar.setLogo(drawable);
            actionBar.setElevation(0);
        }

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
    }
    /**
     * Returns null when the Settings package is missing, when getIdentifier returns 0, or when the
     * drawable lookup throws; each failure is only logged.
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

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.got_it) {
            finish();
        } else if (id == R.id.go_to_setting) {
            Intent intent = new Intent(this, SmartChargeSettings.class);
            intent.putExtra("launched_from",
                    "charging_use_tips");
            // setFlags replaces existing flags; SINGLE_TOP reuses a SmartChargeSettings instance
            // already on top instead of creating another.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    private void setupEdgeToEdge() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // System bar insets become left, top and right padding on the content root, with bottom at
        // 0; CONSUMED keeps them from child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, 0);
            return WindowInsetsCompat.CONSUMED;
        });
    }
}

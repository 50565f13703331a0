/*
 * Tip screen with two actions: close finishes it, and go-to-setting opens SmartChargeSettings
 * tagged with launched_from "long_charge_tips". Each creation increments the stored
 * "recommend_notif_tap_num" counter. In portrait, the button area gets bottom padding equal to the
 * navigation bar height, since the inherited inset listener sets none.
 */
package com.velnenor.smartcharger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.smartcharger.util.PrefUtil;
import com.velnenor.smartcharger.util.ThemeUtil;

public class BatteryRecommendTipsActivity extends BaseActivity implements View.OnClickListener {
    private TextView mClose;
    private TextView mGoToSetting;
    private RelativeLayout mBatteryTipsBtn;
    private static final String TAG = "BatteryRecommendTipsActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_recommend_tips);

        mClose = (TextView) findViewById(R.id.close);
        mGoToSetting = (TextView) findViewById(R.id.go_to_setting);
        mBatteryTipsBtn = findViewById(R.id.battery_tips_btn);

        if (ThemeUtil.isScreenPortrait(this) && (mBatteryTipsBtn != null)) {
            mBatteryTipsBtn.setPadding(mBatteryTipsBtn.getPaddingLeft(),
                mBatteryTipsBtn.getPaddingTop(),
                mBatteryTipsBtn.getPaddingRight(),
                ThemeUtil.getNavigationBarHeight(this));
        }

        // Both views are used without null checks, so the layout must contain close and
        // go_to_setting.
        mClose.setOnClickListener(this);
        mGoToSetting.setOnClickListener(this);

        // Count how often the recommendation notification is tapped.
        PrefUtil.applyValue(this, "recommend_notif_tap_num",
                PrefUtil.getValue(this, "recommend_notif_tap_num", 0) + 1);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.close) {
            finish();
        } else if (id == R.id.go_to_setting) {
            Intent intent = new Intent(this, SmartChargeSettings.class);
            intent.putExtra("launched_from",
                "long_charge_tips");
            // setFlags replaces any flags already on the intent. SINGLE_TOP reuses a
            // SmartChargeSettings instance that is already at the top instead of stacking a new
            // one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }
}

/*
 * Shows a battery hint and increments the stored "battery_tips_open_num" counter each time
 * onCreate runs.
 */
package com.velnenor.smartcharger;

import android.os.Bundle;
import android.widget.TextView;

import com.velnenor.smartcharger.util.PrefUtil;
import com.velnenor.smartcharger.util.ThemeUtil;

public class BatteryHintActivity extends BaseActivity {

    private TextView mTvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_hint);

        // Count how often the hint is opened.
        PrefUtil.applyValue(this, "battery_tips_open_num",
                PrefUtil.getValue(this, "battery_tips_open_num", 0) + 1);

        mTvContent = findViewById(R.id.tv_content);

        // In portrait only, the text gets bottom padding equal to the navigation bar height,
        // because the inherited inset listener leaves bottom at 0; the other paddings keep their
        // layout values.
        if (ThemeUtil.isScreenPortrait(this) && (mTvContent != null)) {
            mTvContent.setPadding(mTvContent.getPaddingLeft(),
            mTvContent.getPaddingTop(),
            mTvContent.getPaddingRight(),
            ThemeUtil.getNavigationBarHeight(this));
        }
    }
}

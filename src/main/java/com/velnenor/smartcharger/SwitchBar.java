/*
 * Inflates its own layout and keeps the switch and its label. Every check change, whether from the
 * switch, a tap on the bar or setChecked, goes through onCheckedChanged. There the text and
 * background are updated and each registered listener is told.
 */
package com.velnenor.smartcharger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The on/off bar at the top of the settings screen: a text that says on or off and a switch. A tap
 * anywhere on the bar toggles the switch, and each change reaches every listener.
 */
public class SwitchBar extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    public interface OnSwitchChangeListener {
        void onSwitchChanged(Switch switchView, boolean isChecked);
    }

    /**
     * Duplicates are not filtered, so a listener added twice is called twice for each change.
     */
    private final ArrayList<OnSwitchChangeListener> mListeners = new ArrayList<>();
    private Switch mSwitch;
    private TextView mTextView;

    public SwitchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.switch_bar, this);
        mSwitch = (Switch) findViewById(R.id.switch_widget);
        mTextView = (TextView) findViewById(R.id.switch_text);
        mSwitch.setOnCheckedChangeListener(this);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle flips the checked state, and onCheckedChanged then updates the text, the
                // colour and the listeners.
                mSwitch.toggle();
            }
        });
        // Only the text matches the inflated state at first. The background colour is set the
        // first time the state changes.
        updateText(mSwitch.isChecked());
    }

    public void addOnSwitchChangeListener(OnSwitchChangeListener listener) {
        mListeners.add(listener);
    }

    public void setChecked(boolean checked) {
        mSwitch.setChecked(checked);
        // A compound button calls its listener only when the value actually changes. This call
        // keeps the text right when setChecked is given the current value.
        updateText(checked);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mSwitch.setEnabled(enabled);
        mTextView.setEnabled(enabled);
    }

    /** The activated colour while on, the plain one while off. */
    public void setBackground(boolean activated) {
        setBackgroundColor(getContext().getColor(activated
                ? R.color.switch_bar_background_activated : R.color.switch_bar_background));
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateText(isChecked);
        setBackground(isChecked);
        // The loop runs over a copy, so a listener can add another listener during the callback
        // without breaking the iteration.
        for (OnSwitchChangeListener listener : new ArrayList<>(mListeners)) {
            listener.onSwitchChanged(mSwitch, isChecked);
        }
    }

    private void updateText(boolean checked) {
        mTextView.setText(checked ? R.string.battery_care_strings_on_txt
                : R.string.battery_care_strings_off_txt);
    }
}

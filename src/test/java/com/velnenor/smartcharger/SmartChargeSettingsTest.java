package com.velnenor.smartcharger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.Switch;

import com.velnenor.smartcharger.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartChargeSettingsTest {

    @Test
    public void opensWithSwitchBarAndModes() throws Exception {
        Device device = new Device();
        device.exec("open SmartChargeSettings");
        SmartChargeSettings settings = (SmartChargeSettings) device.top();
        SwitchBar bar = settings.findViewById(R.id.switch_bar);
        assertTrue(((Switch) bar.findViewById(R.id.switch_widget)).isChecked());
        PreferenceFragment modes = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.fragment_placeholder);
        assertTrue(((CheckBoxPreference) modes.findPreference("mode_auto")).isChecked());
        assertNotNull(modes.findPreference("mode_maunal"));
        assertEquals(false, ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.fragment_placeholder_time)).findPreference("start_time").isEnabled());
    }
}

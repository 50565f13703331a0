package com.velnenor.smartcharger.device;

import android.os.BatteryManager;

import vendor.semc.hardware.aidlcharger.ICharger;

/**
 * Stand-in for the phone's charger HAL service: it keeps the action and the off-mode settings the
 * app sends and answers them back; charger type and power follow the plug the Device set.
 */
public class ChargerHal extends ICharger.Stub {
    public int action;
    public boolean offModeEnabled;
    public int offModeStopLevel;
    /** BatteryManager's EXTRA_PLUGGED value of the plug, 0 when unplugged. */
    public int plugged;

    @Override public void setSmartChargeAction(int action) { this.action = action; }
    @Override public int getSmartChargeAction() { return action; }
    @Override public void setOffModeSmartChargeEnabled(boolean enabled) { offModeEnabled = enabled; }
    @Override public boolean getOffModeSmartChargeEnabled() { return offModeEnabled; }
    @Override public void setOffModeSmartChargeStopLevel(int level) { offModeStopLevel = level; }
    @Override public int getOffModeSmartChargeStopLevel() { return offModeStopLevel; }
    @Override public int getChargerType() { return plugged; }
    @Override public boolean isPDCharerUsed() { return plugged == BatteryManager.BATTERY_PLUGGED_AC; }

    /** Watts: 18 from a wall charger, 10 wireless, 5 over USB. */
    @Override public int getChargerPower() {
        switch (plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC: return 18;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS: return 10;
            case BatteryManager.BATTERY_PLUGGED_USB: return 5;
            default: return 0;
        }
    }

    @Override public boolean isFastestCharging() { return false; }
    @Override public boolean isDecentCharging() { return false; }

    @Override
    public String toString() {
        return "charger HAL: action " + action + ", off-mode " + (offModeEnabled ? "on" : "off")
                + " at " + offModeStopLevel + " %";
    }
}

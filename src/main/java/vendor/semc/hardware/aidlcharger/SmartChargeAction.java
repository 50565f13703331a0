/*
 * Integer codes for smart-charge actions, grouped under an annotation type.
 */
package vendor.semc.hardware.aidlcharger;

public @interface SmartChargeAction {
    public static final int ACTIVATE = 1;
    public static final int DEACTIVATE = 0;
    public static final int RESUME = 3;
    public static final int SUSPEND = 2;
}

package de.dordatia.homecharger.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;

import de.dordatia.homecharger.R;

/**
 * Device and product dependent values for the screens.
 */
public class DeviceInformation {

    /** Lowest and highest charging current in amperes that the pickers offer. */
    private static final int MIN_CHARGE_CURRENT = 6;
    private static final int MAX_CHARGE_CURRENT = 32;

    /**
     * Built once, so every call returns the same entries and a picker index stays valid between
     * setting up a picker and reading it back.
     */
    private static final String[] MAX_CHARGE_VALUES = new String[MAX_CHARGE_CURRENT - MIN_CHARGE_CURRENT + 1];

    static {
        for (int i = 0; i < MAX_CHARGE_VALUES.length; i++) {
            MAX_CHARGE_VALUES[i] = String.valueOf(MIN_CHARGE_CURRENT + i);
        }
    }

    private DeviceInformation() {
    }

    /**
     * The charging currents in amperes that a picker offers, "6" to "32"; the picker index selects
     * the entry.
     */
    public static String[] getMaxChargeValues() {
        return MAX_CHARGE_VALUES;
    }

    public static boolean isBlackBerryZ10Device() {
        return "BlackBerry".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL != null && Build.MODEL.contains("Z10");
    }

    /**
     * Height in pixels taken at the top of the screen by the status bar and the action bar.
     */
    public static int getReservedHeightTop(Activity activity) {
        Rect visibleFrame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        int reserved = visibleFrame.top;

        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null && actionBar.isShowing()) {
            reserved += actionBar.getHeight();
        }
        return reserved;
    }

    /**
     * Drawable id of the product picture for an SSDP product type. The app holds one product
     * picture, which stands for every product type.
     */
    public static int getImage(int productType) {
        return R.drawable.garage_amtron;
    }
}

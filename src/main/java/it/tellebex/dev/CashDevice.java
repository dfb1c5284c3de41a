/*
 * Reads a tablet flag and an orientation from resources, so both follow resource qualifiers, and
 * requests that orientation only when it differs from the current request.
 */
package it.tellebex.dev;

import android.app.Activity;
import android.content.Context;

final class CashDevice {
    static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.cash_tablet);
    }

    static void lockOrientation(Activity activity) {
        int orientation = activity.getResources().getInteger(R.integer.cash_orientation);
        if (activity.getRequestedOrientation() != orientation) activity.setRequestedOrientation(orientation);
    }
}

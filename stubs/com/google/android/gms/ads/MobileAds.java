/* Stand-in for Google Play services (not served here): only the members that PatientList calls; it shows and sends nothing. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}

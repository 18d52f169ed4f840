/* Stand-in for Google Play services (not served here): only the members that PatientList calls; it shows and sends nothing. */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}

/* Stand-in for the Google Mobile Ads SDK (not served by Maven Central): serves no ad. */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
    @Override
    public String toString() {
        return "stand-in: no adapters";
    }
}

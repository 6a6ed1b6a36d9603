/* Stand-in for Google User Messaging Platform (not served by Maven Central). */
package com.google.android.ump;

public interface ConsentInformation {
    boolean canRequestAds();
}

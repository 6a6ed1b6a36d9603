/* Stand-in for Google User Messaging Platform (not served by Maven Central). */
package com.google.android.ump;

import android.content.Context;

/** No consent form is shown; ads may be requested only after a caller records consent. */
public class UserMessagingPlatform {
    private static boolean consentGiven;
    private static final ConsentInformation INFO = () -> consentGiven;

    public static ConsentInformation getConsentInformation(Context context) {
        return INFO;
    }

    public static void recordConsent(boolean given) {
        consentGiven = given;
    }
}

/* Stand-in for the InMobi SDK (not served by Maven Central): initialises nothing. */
package com.inmobi.sdk;

import android.content.Context;

public class InMobiSdk {
    public static void initFromContentProvider(Context context) {
    }
}

/* Stand-in for the AppLovin MAX SDK (not served by Maven Central): serves no ad. */
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}

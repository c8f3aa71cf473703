// Stand-in for the AdMob mediation adapter (play-services-ads, not on Maven Central): the app uses
// only its class, as the key of its network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}

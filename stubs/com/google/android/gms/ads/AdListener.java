// Stand-in for the Google Mobile Ads listener (play-services-ads up to 19.x, not on Maven Central):
// the callback the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {}
}

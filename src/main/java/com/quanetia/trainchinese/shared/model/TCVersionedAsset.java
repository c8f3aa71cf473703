package com.quanetia.trainchinese.shared.model;

import com.quanetia.trainchinese.platform.TCPlatformContext;

/**
 * Assets which might change over time.
 */
public interface TCVersionedAsset {
    /**
     * Return the approximate size of the asset once it is in its final form.
     */
    public long getApproximateFinalSize();
    
    
    /**
     * Return the latest version, if known.
     */
    public String getLatestVersion();
    
    
    /**
     * Return the path to the asset.
     */
    public String getPathToAsset();
    
    
    /**
     * Called when the final path of the asset has been determined or has changed.
     */
    public boolean finalPathDeterminedOrChanged(TCPlatformContext ctx, String localPath);
}

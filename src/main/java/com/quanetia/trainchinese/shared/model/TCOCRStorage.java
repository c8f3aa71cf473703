/*
 * Lazily created singleton that describes a downloadable OCR data asset by a fixed version, file
 * name and approximate size. It also records the final path passed to
 * finalPathDeterminedOrChanged; getPathToOCRData returns null until that call.
 */
package com.quanetia.trainchinese.shared.model;

import com.quanetia.trainchinese.platform.TCPlatformContext;

public class TCOCRStorage implements TCVersionedAsset {

    private static TCOCRStorage shared;
    private String path;


    public static TCOCRStorage getShared() {
        if (shared == null) {
            shared = new TCOCRStorage();
        }
        return shared;
    }


    public String getLatestVersion() {
        return "1.1";
    }


    public String getPathToAsset() {
        return "chi_sim.mp3";
    }


    public long getApproximateFinalSize() {
        return 41427474;
    }


    public String getPathToOCRData() {
        return path;
    }


    public boolean finalPathDeterminedOrChanged(TCPlatformContext platformContext, String path) {
        this.path = path;
        return true;
    }

}

/* Stand-in for Play's asset-pack library, which no registry serves: only what the bridge calls. */
package com.google.android.play.core.assetpacks;

public final class AssetPackLocation {
    private final String assetsPath;

    AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    /** The folder that holds the installed pack's files. */
    public String assetsPath() {
        return assetsPath;
    }
}

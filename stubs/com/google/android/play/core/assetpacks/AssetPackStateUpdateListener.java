/* Stand-in for Play's asset-pack library, which no registry serves: only what the bridge calls. */
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}

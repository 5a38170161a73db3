/*
 * Checks that a requested pack stays unknown when the bridge has no manager, both before any init
 * and after init with a null activity; the pack is placed in the store first so its absence cannot
 * be the cause.
 */
package com.valvara.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in its own JVM (see pom.xml), so the bridge has no manager yet. */
@RunWith(RobolectricTestRunner.class)
public class PadAssetDeliveryBridgeBeforeInitTest {
    @Rule
    public TemporaryFolder store = new TemporaryFolder();

    /**
     * Idles the main looper after the request so any posted update would already be visible before
     * the asserts.
     */
    private static void assertIdle(String pack) {
        PadAssetDeliveryBridge.requestPack(pack);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PadAssetDeliveryBridge.isPackDownloaded(pack));
        assertEquals(-1, PadAssetDeliveryBridge.getPackStatus(pack));
        assertNull(PadAssetDeliveryBridge.getPackPath(pack));
    }

    @Test
    public void callsAnswerNothingWithoutManager() throws Exception {
        store.newFolder("level1");
        System.setProperty("assetpacks.store", store.getRoot().getPath());
        assertIdle("level1");
        // A null activity still leaves the bridge answering -1, false and null.
        PadAssetDeliveryBridge.init(null);
        assertIdle("level1");
    }
}

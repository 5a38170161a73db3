/*
 * Points the store setting at a fresh temporary folder, inits the bridge with a Robolectric
 * Activity, then requests packs and polls status, progress, error code and path as the game does.
 * Progress depends on idling the main looper, because the manager posts state updates to the main
 * handler. Other tests cover packs missing from the store and the mobile-data wait that
 * showConfirmation ends.
 */
package com.valvara.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Calls the bridge as the game does, against packs written into a temporary store folder. */
@RunWith(RobolectricTestRunner.class)
public class PadAssetDeliveryBridgeTest {
    @Rule
    public TemporaryFolder store = new TemporaryFolder();

    @Before
    public void setUp() {
        // The manager reads this setting on each fetch and state query, so every test's new folder
        // takes effect.
        System.setProperty("assetpacks.store", store.getRoot().getPath());
        PadAssetDeliveryBridge.init(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /** The manager and its states outlive a test, so each test stores a pack of its own name. */
    private String storePack(String name) throws Exception {
        File pack = store.newFolder(name);
        // The two files total 18 bytes, 4 and 14.
        Files.writeString(new File(pack, "map.txt").toPath(), "ants");
        Files.writeString(new File(pack, "units.txt").toPath(), "soldier worker");
        return name;
    }

    /** Polls as the game does each frame until the pack leaves the given status or ends. */
    private static int pollWhile(String pack, int status) throws InterruptedException {
        // Gives up after about 500 polls of 10 ms, that is 5 seconds, and returns whatever status
        // is current.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            int now = PadAssetDeliveryBridge.getPackStatus(pack);
            // Statuses 0 and 1 count as still moving, so they never end the wait.
            if (now != status && now != 0 && now != 1) {
                return now;
            }
            Thread.sleep(10);
        }
        return PadAssetDeliveryBridge.getPackStatus(pack);
    }

    @Test
    public void requestPackEndsAvailable() throws Exception {
        String pack = storePack("requested");
        PadAssetDeliveryBridge.requestPack(pack);
        assertEquals(2, pollWhile(pack, -1));
        // The delta of 0 requires progress to be exactly 1.0 once copying is done.
        assertEquals(1.0f, PadAssetDeliveryBridge.getPackProgress(pack), 0f);
        assertEquals(0, PadAssetDeliveryBridge.getPackErrorCode(pack));
    }

    @Test
    public void isPackDownloadedOnlyAfterFetch() throws Exception {
        String pack = storePack("checked");
        assertFalse(PadAssetDeliveryBridge.isPackDownloaded(pack));
        PadAssetDeliveryBridge.requestPack(pack);
        pollWhile(pack, -1);
        assertTrue(PadAssetDeliveryBridge.isPackDownloaded(pack));
    }

    @Test
    public void getPackPathNamesTheCopiedFiles() throws Exception {
        String pack = storePack("located");
        assertNull(PadAssetDeliveryBridge.getPackPath(null));
        // Before a fetch the manager gives no location, so the path is null.
        assertNull(PadAssetDeliveryBridge.getPackPath(pack));
        PadAssetDeliveryBridge.requestPack(pack);
        pollWhile(pack, -1);
        File path = new File(PadAssetDeliveryBridge.getPackPath(pack));
        // Reading a copied file's text shows the path points at the installed copy, not merely at
        // an existing folder.
        assertEquals("soldier worker", Files.readString(new File(path, "units.txt").toPath()));
    }

    @Test
    public void mobileDataWaitsForConfirmation() throws Exception {
        String pack = storePack("mobile");
        // The manager checks this setting when the copy starts, so it must be set before the
        // request.
        System.setProperty("assetpacks.mobileData", "true");
        try {
            PadAssetDeliveryBridge.requestPack(pack);
            assertEquals(6, pollWhile(pack, -1));
            // The second poll, 100 ms later, shows the wait does not end by itself.
            Thread.sleep(100);
            assertEquals(6, pollWhile(pack, -1));
            PadAssetDeliveryBridge.showConfirmation();
            // Polls while the status is still 6 until the released copy finishes.
            assertEquals(2, pollWhile(pack, 6));
        } finally {
            // Clears the setting even when an assert fails, so later fetches in this JVM do not
            // stop to wait.
            System.clearProperty("assetpacks.mobileData");
        }
    }

    @Test
    public void packMissingFromStoreFails() throws Exception {
        // level9 is never written to the store, so the manager's fetch fails at once.
        PadAssetDeliveryBridge.requestPack("level9");
        assertEquals(5, pollWhile("level9", -1));
        assertEquals(-1, PadAssetDeliveryBridge.getPackErrorCode("level9"));
    }
}

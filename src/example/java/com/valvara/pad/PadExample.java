/*
 * Plays the Unity game's part under Robolectric, Android's host here: init once, requestPack for
 * each name in -Dpacks, then poll the bridge as a game does each frame. Not part of the test run.
 */
package com.valvara.pad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs as a Robolectric test only so that a real Activity and main looper exist for the bridge; it
 * asserts nothing and prints each pack's state as it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class PadExample {
    @Test
    public void run() throws Exception {
        // Sends Robolectric's android.util.Log output to stdout, so log lines appear among the
        // status lines printed below.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PadAssetDeliveryBridge.init(activity);
        // split drops trailing empty strings but keeps one empty name when -Dpacks is unset, so a
        // request is still made for the name "".
        String[] packs = System.getProperty("packs", "").split(",");
        for (String pack : packs) {
            PadAssetDeliveryBridge.requestPack(pack);
        }
        Map<String, String> seen = new HashMap<>();
        // After 30 seconds the run prints a note and returns normally rather than failing.
        long deadline = System.currentTimeMillis() + 30_000;
        // Keeps polling until every requested name has a line and every last line shows status 2
        // or 5.
        while (seen.size() < packs.length || !allEnded(seen)) {
            if (System.currentTimeMillis() > deadline) {
                System.out.println("gave up waiting");
                return;
            }
            // Runs the callbacks that the manager posts to the main handler; without this its
            // listener updates never arrive.
            shadowOf(Looper.getMainLooper()).idle();
            for (String pack : packs) {
                int status = PadAssetDeliveryBridge.getPackStatus(pack);
                String line = "status=" + status + " progress=" + PadAssetDeliveryBridge.getPackProgress(pack)
                        + " error=" + PadAssetDeliveryBridge.getPackErrorCode(pack);
                // put returns the previous line, so only first sightings and changes are printed
                // and acted on.
                if (line.equals(seen.put(pack, line))) {
                    continue;
                }
                System.out.println(pack + ": " + line);
                // Each new line with status 6 or 7 calls showConfirmation again, as a game would
                // on seeing it.
                if (status == 6 || status == 7) {
                    PadAssetDeliveryBridge.showConfirmation();
                } else if (status == 2) {
                    String path = PadAssetDeliveryBridge.getPackPath(pack);
                    System.out.println(pack + ": downloaded=" + PadAssetDeliveryBridge.isPackDownloaded(pack) + " path=" + path);
                    for (String file : new File(path).list()) {
                        System.out.println(pack + ":   " + file);
                    }
                }
            }
            Thread.sleep(50);
        }
    }

    /**
     * The trailing space in each prefix keeps a status such as 20 from matching 2.
     */
    private static boolean allEnded(Map<String, String> seen) {
        for (String line : seen.values()) {
            if (!line.startsWith("status=2 ") && !line.startsWith("status=5 ")) {
                return false;
            }
        }
        return true;
    }
}
